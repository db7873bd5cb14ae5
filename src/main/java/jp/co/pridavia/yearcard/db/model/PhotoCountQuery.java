/*
 * Counts rows of a chosen DBPhotoContent table, optionally filtered by asset identifier, using a
 * count query prepared through ORMLite.
 */
package jp.co.pridavia.yearcard.db.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

import jp.co.pridavia.yearcard.db.entity.DBPhotoContent;
import jp.co.pridavia.yearcard.db.tools.YCDatabaseHelper;

/*
 * フォトコンテンツテーブルに対するカウントクエリー
 * 
 */
public class PhotoCountQuery extends GenericDao<DBPhotoContent> {

	/**
	 * Used to fetch a DAO for whichever photo class the caller passes to countByAssetIdentifier.
	 */
	private final YCDatabaseHelper databaseHelper;

	/**
     * @param databaseHelper YCデータベースヘルパー
     * @param contents コンテンツ
     */
    public PhotoCountQuery(final YCDatabaseHelper databaseHelper, final DBPhotoContent ... contents) {
	    super(databaseHelper, contents);
        this.databaseHelper = databaseHelper;
    }

	/**
	 * アセット識別子に基づくカウントクエリー（アセット識別子が null の場合は全写真）
	 * @param <T> フォトコンテンツ
	 * @param dao ＤＡＯ
	 * @param assetIdentifier アセット識別子
	 * @param isCountQuery カウントクエリーか否か
	 * @return クエリー
	 * @throws SQLException SQL例外
	 */
	private <T extends DBPhotoContent> PreparedQuery<T> buildCountQuery(final Dao<T,Integer> dao, final String assetIdentifier, final boolean isCountQuery) throws SQLException {
		final QueryBuilder<T, Integer> builder = dao.queryBuilder();
		if (assetIdentifier != null) {
			builder.where().eq("assetIdentifier", assetIdentifier);
		}
		// Passing true turns the query into a count, which dao.countOf needs. Without an
		// assetIdentifier every row of the table is counted.
		builder.setCountOf(isCountQuery);
		return builder.prepare();
	}

	/*
	 * 写真のカウントに特化します。
	 */
    public <T extends DBPhotoContent> long countByAssetIdentifier(final String assetIdentifier, final Class<T> qClass) {
        long result = 0;
        try {
            final Dao<T, Integer> dao = this.databaseHelper.getDao(qClass);
    		// A SQLException is printed and leaves the result at 0, which callers cannot tell
    		// apart from a real zero count.
    		result = dao.countOf(buildCountQuery(dao, assetIdentifier, true));
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }
}
