/*
 * Adds creation and last-update timestamps, as ORMLite Date columns, to the photo content mapped
 * by DBPhotoContent.
 */
package jp.co.pridavia.yearcard.db.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

@DatabaseTable
public class DBUsedPhoto extends DBPhotoContent implements Serializable {
	
	/**
	 * Changing these names renames the mapped columns.
	 */
	public static final String COLUMN_NAME_CREATION_DATE = "creationDate";
	public static final String COLUMN_NAME_LAST_UPDATE_DATE = "lastUpdateDate";
	
	@DatabaseField(columnName = COLUMN_NAME_CREATION_DATE)
	public Date creationDate;
	
	@DatabaseField(columnName = COLUMN_NAME_LAST_UPDATE_DATE)
	public Date lastUpdateDate;
}
