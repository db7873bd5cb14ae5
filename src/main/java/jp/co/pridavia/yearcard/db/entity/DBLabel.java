/*
 * Maps one text label on a card as an ORMLite row. It holds the text, a modified flag, position
 * and size floats, alignment, orientation, a shadow value, three ints named r, g and b, and a font
 * name, all linked to its card.
 */
package jp.co.pridavia.yearcard.db.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable
public class DBLabel extends DBContents implements Serializable
{
	public static final String COLUMN_NAME_CARD = "card";
	public static final String COLUMN_NAME_MODIFIED = "modified";
	public static final String COLUMN_NAME_TEXT = "text";
	
	/**
	 * Transient, so serialization skips it. foreignAutoRefresh loads the card along with each
	 * label.
	 */
	@DatabaseField( foreign = true, foreignAutoRefresh = true, columnName = COLUMN_NAME_CARD )
	public transient DBCard card;
	
	@DatabaseField( columnName = COLUMN_NAME_MODIFIED )
	public boolean modified;
	
	@DatabaseField( columnName = COLUMN_NAME_TEXT )
	public String text;
	
	/**
	 * Fields declared without columnName are stored under their Java field names. Renaming one of
	 * these fields therefore renames its column.
	 */
	@DatabaseField
	public int alignment;
	
	@DatabaseField
	public float fontSize;
	
	@DatabaseField
	public float height;
	
	@DatabaseField
	public float width;
	
	@DatabaseField
	public float x;
	
	@DatabaseField
	public float y;
	
	@DatabaseField
	public double shadow;
	
	@DatabaseField
	public int r;
	
	@DatabaseField
	public int b;
	
	@DatabaseField
	public int g;
	
	@DatabaseField
	public int orientation;
	
	@DatabaseField
	public String fontName;
}
