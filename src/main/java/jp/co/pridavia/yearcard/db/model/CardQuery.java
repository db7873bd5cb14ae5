/*
 * Reads card rows through an ORMLite DAO. Both lookups take an optional column list, where null or
 * empty means all columns, sort by lastUpdateDate newest first, and return null after a printed
 * SQLException.
 */
package jp.co.pridavia.yearcard.db.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

import jp.co.pridavia.yearcard.db.entity.DBCard;
import jp.co.pridavia.yearcard.db.tools.YCDatabaseHelper;

/*
 * カードテーブルに対するクエリー
 * 
 */
public class CardQuery {
	private final YCDatabaseHelper databaseHelper;

	/**
	 * カードのクエリー操作オブジェクトを生成します。
	 * @param helper ヘルパー
	 */
    public CardQuery(final YCDatabaseHelper helper) {
		this.databaseHelper = helper;
	}

	/**
	 * カードの識別情報を元に、カード情報を取得します。
	 * @param cardIdentifier カードの識別情報
	 * @param columns 取得したいカラム。指定しない場合は全カラムを対象
	 * @return カード情報
	 */
	public DBCard findCardByIdentifier(final String cardIdentifier, final String ... columns) {
		DBCard result = null;
		try {
			final Dao<DBCard, Integer> dao = this.databaseHelper.getDao(DBCard.class);
			final QueryBuilder<DBCard, Integer> builder;
			if (columns == null || columns.length == 0) {
				builder = dao.queryBuilder();
			} else {
				builder = dao.queryBuilder().selectColumns(columns);
			}
			builder.where().eq("identifier", cardIdentifier);

			// When several rows share the identifier, the descending sort makes queryForFirst
			// return the most recently updated one; when none match it yields null.
			builder.orderBy("lastUpdateDate", false);

			result = dao.queryForFirst(builder.prepare());
		} catch (final SQLException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 全てのカード情報を更新日時の降順で取得します。
	 * @param columns 取得したいカラム。指定しない場合は全カラムを対象
	 * @return カード情報一覧
	 */
	public List<DBCard> findAllCards(final String ... columns) {
		List<DBCard> cards = null;
		try {
			final Dao<DBCard, Integer> dao = this.databaseHelper.getDao(DBCard.class);
			final QueryBuilder<DBCard, Integer> builder;
			if (columns == null || columns.length == 0) {
				builder = dao.queryBuilder();
			} else {
				builder = dao.queryBuilder().selectColumns(columns);
			}
			// No where clause is added, so every card row is returned, most recently updated
			// first.
			builder.orderBy("lastUpdateDate", false);

			cards  = dao.query(builder.prepare());
		} catch (final SQLException e) {
			e.printStackTrace();
		}
		return cards;
	}

}
