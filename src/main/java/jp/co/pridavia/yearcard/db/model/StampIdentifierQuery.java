/*
 * Reads the distinct stampID values of image stamp rows with type 0 through an ORMLite DAO taken
 * from the helper given at construction.
 */
package jp.co.pridavia.yearcard.db.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jp.co.pridavia.yearcard.db.entity.DBImageStamp;
import jp.co.pridavia.yearcard.db.tools.YCDatabaseHelper;

/*
 * 画像スタンプテーブルに対するクエリー
 * 
 */
public class StampIdentifierQuery {
	private final YCDatabaseHelper databaseHelper;

	/**
	 * データベース操作オブジェクトを生成します。
	 * @param dbHelper データベースの依存するヘルパーオブジェクト
	 */
    public StampIdentifierQuery(final YCDatabaseHelper dbHelper) {
		this.databaseHelper = dbHelper;
	}

	/*
	 * 種別 0 の画像スタンプから、重複のないスタンプID一覧を取得します。
	 */
	public Set<String> queryStampIdentifiers() {
		Set<String> result = null;
		try {
			final Dao<DBImageStamp, Integer> dao = this.databaseHelper
					.getDao(DBImageStamp.class);
			// Selecting and grouping on stampID alone returns one row per ID, with only that field
			// filled in.
			final QueryBuilder<DBImageStamp, Integer> builder = dao.queryBuilder().selectColumns("stampID")
					.groupBy("stampID");
			builder.where().eq("type", 0);

			final List<DBImageStamp> backgrounds = dao.query(builder.prepare());
			// The LinkedHashSet keeps the row order and is empty when nothing matches, while a
			// SQLException leaves the result null.
			result = new LinkedHashSet<String>();
			for (DBImageStamp b : backgrounds) {
				result.add(b.stampID);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}

}
