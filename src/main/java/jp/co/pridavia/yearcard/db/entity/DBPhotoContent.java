/*
 * Abstract base shared by card photos and selected photos. It adds an asset identifier and a
 * temporary image blob to the inherited primary key.
 */
package jp.co.pridavia.yearcard.db.entity;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

public abstract class DBPhotoContent extends DBContents implements Serializable
{
	public static final String COLUMN_NAME_TMP_IMAGE = "tmpImage";
	public static final String COLUMN_NAME_ASSET_IDENTIFIER = "assetIdentifier";
	
	@DatabaseField( columnName = COLUMN_NAME_ASSET_IDENTIFIER )
	public String assetIdentifier;
	
	/**
	 * Stored in the table as a BYTE_ARRAY column but marked transient, so Java serialization of
	 * the entity leaves the image bytes out.
	 */
	@DatabaseField( dataType = DataType.BYTE_ARRAY, columnName = COLUMN_NAME_TMP_IMAGE )
	public transient byte[] tmpImage;
}
