/*
 * Maps one ORMLite row holding a card's background choice: an enable flag, a color int, a pattern
 * string and a numeric type code, with a foreign link to its card. set copies these values in from
 * a BackgroundSetting and stores the setting's Type as its integer id. type() turns that stored id
 * back into a Type.
 */
package jp.co.pridavia.yearcard.db.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import jp.co.pridavia.yearcard.BackgroundSetting;

@DatabaseTable
public class DBBackground extends DBContents implements Serializable
{
	public static final String COLUMN_NAME_CARD = "card";
	public static final String COLUMN_NAME_ENABLE = "enable";
	public static final String COLUMN_NAME_COLOR = "color";
	public static final String COLUMN_NAME_PATTERN = "pattern";
	public static final String COLUMN_NAME_TYPE = "type";
	
	/**
	 * Each constant carries the integer written to the type column, so changing an id would make
	 * rows already saved read back as a different constant.
	 */
	public enum Type
	{
		DEFAULT( 0 ),
		COLOR( 1 ),
		PATTERN( 2 ),
		UNKNOWN( -1 );
		
		private int id;
		private Type( int id ) { this.id = id; }
		public int getId() { return this.id; }
	}

	/**
	 * Marked transient, so Java serialization skips the card. foreignAutoRefresh makes ORMLite
	 * load the whole card whenever this row is queried.
	 */
	@DatabaseField( foreign = true, foreignAutoRefresh = true, columnName = COLUMN_NAME_CARD )
	public transient DBCard card;
	
	@DatabaseField( columnName = COLUMN_NAME_TYPE )
	public int type;
	@DatabaseField( columnName = COLUMN_NAME_ENABLE )
	public boolean enable;
	@DatabaseField( columnName = COLUMN_NAME_COLOR )
	public int color;
	@DatabaseField( columnName = COLUMN_NAME_PATTERN )
	public String pattern;

	public void set( BackgroundSetting setting )
	{
		this.enable = setting.enable;
		this.color = setting.color;
		this.pattern = setting.pattern;
		this.type = setting.type.getId();
	}
	
	@Override
	public String toString()
	{
		return String.format( "id:%s type:%d enable:%b color:%d pattern:%s", identifier, type, enable, color, pattern );
	}
	
	/**
	 * Scans the constants for a matching id. For example, a stored 2 gives PATTERN, and a stored 7
	 * matches no constant and gives UNKNOWN.
	 */
	public Type type()
	{
		for( Type bt : Type.values() ) {
			if( bt.getId() == type ) {
				return bt;
			}
		}
		
		return Type.UNKNOWN;
	}
}
