/*
 * Maps the edit state of one photo as an ORMLite row: scale, a long rotation, an enhanced flag,
 * and a translation kept as a string. getTranslationPoint turns that string into an Android Point
 * through IntPairParser.
 */
package jp.co.pridavia.yearcard.db.entity;

import android.graphics.Point;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import jp.co.pridavia.yearcard.files.IntPairParser;

@DatabaseTable
public class DBPhotoEditInfo extends DBContents implements Serializable
{
	public static final String COLUMN_NAME_PHOTO = "photo";
	public static final String COLUMN_NAME_SCALE = "scale";
	public static final String COLUMN_NAME_ROTATION = "rotation";
	public static final String COLUMN_NAME_TRANSLATION = "translation";
	public static final String COLUMN_NAME_ENHANCED = "enhanced";
	
	/**
	 * foreignAutoRefresh loads the owning photo when this row is queried, and that photo then
	 * loads its own card in turn.
	 */
	@DatabaseField( foreign = true, foreignAutoRefresh = true, columnName = COLUMN_NAME_PHOTO )
	public transient DBPhoto photo;
	
	@DatabaseField( columnName = COLUMN_NAME_SCALE )
	public double scale;
	
	@DatabaseField( columnName = COLUMN_NAME_ROTATION )
	public long rotation;
	
	@DatabaseField( columnName = COLUMN_NAME_TRANSLATION )
	public String translation;
	
	@DatabaseField( columnName = COLUMN_NAME_ENHANCED )
	public boolean enhanced;
	
	/**
	 * Parses translation with IntPairParser and uses the first two parsed ints as x and y. When
	 * the parser yields no values, it returns the origin (0, 0).
	 */
	public Point getTranslationPoint()
	{
		IntPairParser pairParser = new IntPairParser( translation, 0 );
		pairParser.parse();
		
		int[] values = pairParser.getValues();
		if( values == null ) {
			return new Point( 0, 0 );
		}
		
		return new Point( values[0], values[1] );
	}
}
