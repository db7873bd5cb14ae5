/*
 * Maps one photo placed on a card as an ORMLite row, adding a card link, a filter index and a
 * foreign collection of edit-info rows to the asset fields of DBPhotoContent. getPhotoEditInfo
 * treats that collection as holding at most one entry worth reading.
 */
package jp.co.pridavia.yearcard.db.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Collection;

@DatabaseTable
public class DBPhoto extends DBPhotoContent implements Serializable
{
	public static final String COLUMN_NAME_CARD = "card";
	public static final String COLUMN_NAME_FILTER_INDEX = "filterIndex";
	public static final String COLUMN_NAME_PHOTO_EDIT_INFO = "photoEditInfo";
	
	@DatabaseField( foreign = true, foreignAutoRefresh = true, columnName = COLUMN_NAME_CARD )
	public transient DBCard card;
	
	/**
	 * Transient and filled by ORMLite from the DBPhotoEditInfo rows whose photo column refers to
	 * this photo.
	 */
	@ForeignCollectionField
	public transient Collection<DBPhotoEditInfo> photoEditInfos;
	
	@DatabaseField( columnName = COLUMN_NAME_FILTER_INDEX )
	public long filterIndex;
	
	/**
	 * Returns the first edit info in iteration order. It returns null when the collection is null
	 * or empty, and any later entries are ignored.
	 */
	public DBPhotoEditInfo getPhotoEditInfo()
	{
		if( photoEditInfos != null && photoEditInfos.size() > 0 ) {
			for( DBPhotoEditInfo pei : photoEditInfos ) {
				return pei;
			}
		}
		
		return null;
	}
}
