/*
 * Maps one candidate photo chosen for a card as an ORMLite row. It inherits the asset and
 * temporary image fields and adds a card link and a long score.
 */
package jp.co.pridavia.yearcard.db.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable
public class DBSelectedPhoto extends DBPhotoContent implements Serializable
{
	public static final String COLUMN_NAME_CARD = "card";
	public static final String COLUMN_NAME_SCORE = "score";
	
	@DatabaseField( foreign = true, foreignAutoRefresh = true, columnName = COLUMN_NAME_CARD )
	public transient DBCard card;
	
	@DatabaseField( columnName = COLUMN_NAME_SCORE )
	public long score;
}
