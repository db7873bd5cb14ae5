/*
 * Reads the distinct pattern values of background rows whose type is the pattern type, through an
 * ORMLite DAO taken from the helper given at construction.
 */
package jp.co.pridavia.yearcard.db.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jp.co.pridavia.yearcard.db.entity.DBBackground;
import jp.co.pridavia.yearcard.db.tools.YCDatabaseHelper;

/*
 * 背景テーブルに対するクエリー
 * 
 */
public class BackgroundPatternQuery {
	private final YCDatabaseHelper databaseHelper;

	/**
	 * データベース操作オブジェクトを生成します。
	 * @param dbHelper データベースの依存するヘルパーオブジェクト
	 */
    public BackgroundPatternQuery(final YCDatabaseHelper dbHelper) {
		this.databaseHelper = dbHelper;
	}

	/*
	 * パターン種別の背景から、重複のないパターン一覧を取得します。
	 */
	public Set<String> queryBackgroundPatterns() {
		Set<String> result = null;
		try {
			final Dao<DBBackground, Integer> dao = this.databaseHelper
					.getDao(DBBackground.class);
			// Only the pattern column is selected and grouped on, so each returned DBBackground
			// carries just its pattern and each value comes back once.
			final QueryBuilder<DBBackground, Integer> builder = dao.queryBuilder().selectColumns("pattern")
					.groupBy("pattern");
			builder.where().eq("type", DBBackground.Type.PATTERN.getId());

			final List<DBBackground> backgrounds = dao.query(builder.prepare());
			// The LinkedHashSet keeps the database row order and is empty when no rows match,
			// while a SQLException leaves the method returning null.
			result = new LinkedHashSet<String>();
			for (DBBackground b : backgrounds) {
				result.add(b.pattern);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}

}
