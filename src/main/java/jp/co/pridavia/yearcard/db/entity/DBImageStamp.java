/*
 * Maps one placed image stamp on a card as an ORMLite row. It holds the stamp id, a type code, a
 * path, and the stamp's scale, center and rotation. The copying constructor builds a row from an
 * ImageStampItem, and the card link is set separately.
 */
package jp.co.pridavia.yearcard.db.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import jp.co.pridavia.yearcard.ImageStampItem;

@DatabaseTable
public class DBImageStamp extends DBContents implements Serializable
{
	public static final String COLUMN_NAME_CARD = "card";
	public static final String COLUMN_NAME_STAMP_ID = "stampID";
	public static final String COLUMN_NAME_TYPE = "type";
	public static final String COLUMN_NAME_PATH = "path";
	public static final String COLUMN_NAME_SCALE = "scale";
	public static final String COLUMN_NAME_CENTER_X = "centerX";
	public static final String COLUMN_NAME_CENTER_Y = "centerY";
	public static final String COLUMN_NAME_ROTATION = "rotation";

	/**
	 * Transient, so serialization skips it. foreignAutoRefresh loads the full card whenever the
	 * stamp is queried.
	 */
	@DatabaseField( foreign = true, foreignAutoRefresh = true, columnName = COLUMN_NAME_CARD )
	public transient DBCard card;
	
	@DatabaseField( columnName = COLUMN_NAME_STAMP_ID )
	public String stampID;
	
	@DatabaseField( columnName = COLUMN_NAME_TYPE )
	public int type;
	
	@DatabaseField( columnName = COLUMN_NAME_PATH )
	public String path;
	
	@DatabaseField( columnName = COLUMN_NAME_SCALE )
	public double scale;
	
	@DatabaseField( columnName = COLUMN_NAME_CENTER_X )
	public double centerX;
	
	@DatabaseField( columnName = COLUMN_NAME_CENTER_Y )
	public double centerY;
	
	@DatabaseField( columnName = COLUMN_NAME_ROTATION )
	public double rotation;
	
	/**
	 * ORMLite needs this no-argument constructor to build rows it reads.
	 */
	public DBImageStamp() {}
	/**
	 * Copies every stored value from the item except identifier and card. Both must be assigned
	 * before the row is saved, because identifier is the primary key and card ties the row to its
	 * card.
	 */
	public DBImageStamp( ImageStampItem item )
	{
		this.stampID = item.stampID;
		this.type = item.type;
		this.path = item.path;
		this.scale = item.scale;
		this.centerX = item.centerX;
		this.centerY = item.centerY;
		this.rotation = item.rotation;
	}
}
