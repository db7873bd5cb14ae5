/*
 * Lists stamp rows through an ORMLite DAO taken from the helper given at construction, with no
 * filter and no ordering.
 */
package jp.co.pridavia.yearcard.db.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

import jp.co.pridavia.yearcard.db.entity.DBStamp;
import jp.co.pridavia.yearcard.db.tools.YCDatabaseHelper;

/*
 * スタンプテーブルに対するクエリー
 * 
 */
public class StampQuery {
	private final YCDatabaseHelper databaseHelper;

	/**
	 * スタンプのクエリー操作オブジェクトを生成します。
	 * @param helper ヘルパー
	 */
    public StampQuery(final YCDatabaseHelper helper) {
		this.databaseHelper = helper;
	}

	/**
	 * 全てのスタンプ一式を取得します。
	 * @param columns 取得したいカラム。指定しない場合は全カラムを対象
	 * @return スタンプ情報
	 */
	public List<DBStamp> queryStamps(final String ... columns) {
		List<DBStamp> result = null;
		try {
			final Dao<DBStamp, Integer> dao = this.databaseHelper.getDao(DBStamp.class);
			final QueryBuilder<DBStamp, Integer> builder;
			// A null or empty column list selects all columns; otherwise only the named columns
			// are filled in each DBStamp. A SQLException makes the method return null.
			if (columns == null || columns.length == 0) {
				builder = dao.queryBuilder();
			} else {
				builder = dao.queryBuilder().selectColumns(columns);
			}
	
			result = dao.query(builder.prepare());
		} catch (final SQLException e) {
			e.printStackTrace();
		}
		return result;
	}
}
