/*
 * Shared base that gives every subclass table a String primary key in the identifier column. The
 * key is not generated, so callers assign it.
 */
package jp.co.pridavia.yearcard.db.entity;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

public abstract class DBContents implements Serializable
{
	public static final String COLUMN_NAME_IDENTIFIER = "identifier";
	
	@DatabaseField( id = true, columnName = COLUMN_NAME_IDENTIFIER )
	public String identifier;
	
	protected DBContents() {}
}
