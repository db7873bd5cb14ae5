/*
 * Queries and saves used-photo rows through ORMLite by extending GenericDao with an empty entity
 * array and overriding save. Whether a photo exists is decided by a count on assetIdentifier. Save
 * relies on that check to give new rows an identifier and creation date before createOrUpdate.
 * Listing returns the rows updated at or after a cutoff, newest first. A SQLException is printed
 * and turned into false, an empty list or null rather than thrown.
 */
package jp.co.pridavia.yearcard.db.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import jp.co.pridavia.yearcard.db.entity.DBUsedPhoto;
import jp.co.pridavia.yearcard.db.tools.YCDatabaseHelper;

/*
 * 使用済フォトテーブルに対するクエリー
 * 
 */
public class UsedPhotoQuery extends GenericDao<DBUsedPhoto> {
	private final YCDatabaseHelper databaseHelper;

	/**
	 * 使用済写真のクエリー操作オブジェクトを生成します。
	 * @param helper ヘルパー
	 */
    public UsedPhotoQuery(final YCDatabaseHelper helper) {
    	super(helper, new DBUsedPhoto[0]);
	    this.databaseHelper = helper;
	}

	/**
	 * 指定日時以降の使用済フォトテーブルクエリー（日時が null の場合は全写真）
	 * @param dao ＤＡＯ
	 * @param cutoffDate カットオフ日時
	 * @return クエリー
	 * @throws SQLException SQL例外
	 */
	private PreparedQuery<DBUsedPhoto> buildRecentQuery(final Dao<DBUsedPhoto,Integer> dao, final Date cutoffDate) throws SQLException {
		// This always builds a row query rather than a count, so dao.query receives full rows.
		return buildUsedPhotoQuery(dao, cutoffDate, false);
	}
	
    /**
     * 使用済み写真テーブルに対するクエリーを生成します。
     * @param dao ＤＡＯ
     * @param targetUsageDate 使用日
     * @param isCountQuery カウントクエリか否か
     * @return クエリー
     * @throws SQLException SQL例外
     */
    private PreparedQuery<DBUsedPhoto> buildUsedPhotoQuery(final Dao<DBUsedPhoto, Integer> dao, final Date targetUsageDate, final boolean isCountQuery) throws SQLException {
        final QueryBuilder<DBUsedPhoto, Integer> builder = dao.queryBuilder();
        // A null date leaves out the where clause and returns every row. Otherwise the bound is
        // inclusive, so a row updated exactly at the cutoff is kept.
        if (targetUsageDate != null) {
            builder.where().ge("lastUpdateDate", targetUsageDate);
        }
        // 更新日時の降順で返します。
        builder.orderBy("lastUpdateDate", false);
        // ORMLite 5.1's setCountOf(boolean) counts whatever the flag; its String form takes null
        // for a plain row query.
        builder.setCountOf(isCountQuery ? "*" : null);
        return builder.prepare();
    }
    
    /**
     * アセット識別子が同一のものが存在するか判断します。
     * @param assetIdentifier アセット識別子
     * @return アセットが同一のものがあればtrue
     */
    public boolean existsByAssetIdentifier(final String assetIdentifier) {
    	boolean result = false;
    	try {
            final Dao<DBUsedPhoto, Integer> dao = this.databaseHelper.getDao(DBUsedPhoto.class);
            final QueryBuilder<DBUsedPhoto, Integer> builder;
            builder = dao.queryBuilder();
            // The count form is what dao.countOf needs. Any positive count means the path is
            // already recorded, and a SQLException yields false.
            builder.setCountOf(true);
            final Where<DBUsedPhoto, Integer> where = builder.where();
            where.eq("assetIdentifier", assetIdentifier);
	        result = (dao.countOf(builder.prepare()) > 0);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * アセットが同一のものが存在するか判断します。
     * @param photo 使用済写真
     * @return アセットが同一のものがあればtrue
     */
    public boolean exists(final DBUsedPhoto photo) {
    	// Only the photo's assetIdentifier is checked, so a different record with the same path
    	// also counts as existing.
    	return existsByAssetIdentifier(photo.assetIdentifier);
    }
    
    /**
     * 使用日付以降の使用済写真一覧を取得します。
     * @param cutoffDate カットオフ日時
     * @return 使用済写真一覧
     */
    public List<DBUsedPhoto> findUsedPhotosSince(final Date cutoffDate) {
        try {
            final Dao<DBUsedPhoto, Integer> dao = this.databaseHelper.getDao(DBUsedPhoto.class);
            // On a SQLException this returns an empty list rather than null.
            return dao.query(buildRecentQuery(dao, cutoffDate));
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return Collections.emptyList();
    }
    
    /**
     * アセット識別子が合致する使用済写真を取得します。
     * @param assetIdentifier アセット識別子
     */
    public DBUsedPhoto findByAssetIdentifier(final String assetIdentifier) {
        try {
            final Dao<DBUsedPhoto, Integer> dao = this.databaseHelper.getDao(DBUsedPhoto.class);
            final QueryBuilder<DBUsedPhoto, Integer> builder;
            builder = dao.queryBuilder();
            // アセット識別子が同じものを対象とする
            final Where<DBUsedPhoto, Integer> where = builder.where();
            where.eq("assetIdentifier", assetIdentifier);
	        // No ordering is set, so with duplicate paths whichever row the database returns first
	        // wins. Null means no match or a failure.
	        return dao.queryForFirst(builder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void save(final DBUsedPhoto photo) {
        try {
            // Only a photo whose path is not yet recorded gets a random UUID identifier (if it has
            // none) and a fresh creationDate. A photo already recorded keeps the values it
            // carries.
            if (!exists(photo)) {
	            if (photo.identifier == null) {
	                photo.identifier = UUID.randomUUID().toString();
	            }
	            photo.creationDate = new Date();
            }
            
            // 更新日時は、いつでも上書きします。
            photo.lastUpdateDate = new Date();
            final Dao<DBUsedPhoto, Integer> dao = this.databaseHelper
                    .getDao(DBUsedPhoto.class);
            // createOrUpdate chooses between insert and update by the entity's id field, so the
            // dates set above are written either way.
            dao.createOrUpdate(photo);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
