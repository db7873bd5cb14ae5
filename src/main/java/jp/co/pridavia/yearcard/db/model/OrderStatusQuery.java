/*
 * Builds ORMLite queries and one delete against the order status table through the helper given at
 * construction. A private filter selects unprocessed, non-event orders dated within the last 24
 * hours. The delete and the recent-orders query share that filter, so both touch the same rows.
 * The other lookups fetch one row by identifier, or list processed orders with optional year,
 * ship-date and cancellation filters. Every method catches SQLException, prints it, and returns
 * null or does nothing instead of throwing.
 */
package jp.co.pridavia.yearcard.db.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jp.co.pridavia.yearcard.db.entity.DBOrderStatusInfo;
import jp.co.pridavia.yearcard.db.tools.YCDatabaseHelper;

/*
 * ORDERステータステーブルに対するクエリー
 * 
 */
public class OrderStatusQuery {
	private final YCDatabaseHelper databaseHelper;

	/**
	 * ORDERステータスのクエリー操作オブジェクトを生成します。
	 * @param helper ヘルパー
	 */
    public OrderStatusQuery(final YCDatabaseHelper helper) {
		this.databaseHelper = helper;
	}

	// 直近24時間以内、未処理、イベント以外の条件を付与します。
	private Where<DBOrderStatusInfo, Integer> applyRecentUnprocessedFilter(final Where<DBOrderStatusInfo, Integer> where)
			throws SQLException {
		// The cutoff is exactly 24 hours before now: at 10:00 today it is 10:00 yesterday. Only
		// orders dated strictly after it pass the gt condition, and the same Where is returned for
		// further chaining.
		final Calendar now = Calendar.getInstance();
		now.add(Calendar.HOUR, -24);
		final Date targetDate = now.getTime();
		where.gt("orderDate", new SelectArg(targetDate)).and().eq("orderProcessStatus", 0).and()
				.eq("isEvent", false);
		return where;
	}
	/*
	 * orderProcessStatusが「0:未処理」固定のクエリー
	 */
	public void deleteOldUnprocessedOrders() {
		try {
			final Dao<DBOrderStatusInfo, Integer> dao = this.databaseHelper.getDao(DBOrderStatusInfo.class);
			final DeleteBuilder<DBOrderStatusInfo, Integer> builder = dao.deleteBuilder();
			applyRecentUnprocessedFilter(builder.where());
			// Because the delete uses the shared filter, the rows removed here are the ones
			// queryRecentOrderStatuses would list at the same moment.
			dao.delete(builder.prepare());

		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * ORDERステータスの識別情報を元に、ORDER情報を取得します。
	 * @param orderIdentifier ORDERステータスの識別情報
	 * @param columns 取得したいカラム。指定しない場合は全カラムを対象
	 * @return ORDERステータス情報
	 */
	public DBOrderStatusInfo findOrderStatusByIdentifier(final String orderIdentifier, final String ... columns) {
		DBOrderStatusInfo result = null;
		try {
			final Dao<DBOrderStatusInfo, Integer> dao = this.databaseHelper.getDao(DBOrderStatusInfo.class);
			final QueryBuilder<DBOrderStatusInfo, Integer> builder;
			if (columns == null || columns.length == 0) {
				builder = dao.queryBuilder();
			} else {
				builder = dao.queryBuilder().selectColumns(columns);
			}
			
			// No ordering is applied, so with duplicate identifiers whichever row the database
			// returns first wins; null means no match.
			builder.where().eq("identifier", orderIdentifier);
	
			result = dao.queryForFirst(builder.prepare());
		} catch (final SQLException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/*
	 * 処理済みオーダーに対する取得クエリー 
	 */
	public List<DBOrderStatusInfo> queryOrderStatuses(final Integer year, final boolean doShippedOnly, final boolean includeCancelItems, final String ... columns) {
		List<DBOrderStatusInfo> items = null;
		try {
			final Dao<DBOrderStatusInfo, Integer> dao = this.databaseHelper.getDao(DBOrderStatusInfo.class);
			final QueryBuilder<DBOrderStatusInfo, Integer> builder;
			if (columns == null || columns.length == 0) {
				builder = dao.queryBuilder();
			} else {
				builder = dao.queryBuilder().selectColumns(columns);
			}
			
			final Where<DBOrderStatusInfo, Integer> where = builder.where();
			// 処理済みのアイテム(発送状況含む)を対象とする
			where.eq("orderProcessStatus", 1);
			
			// The year is compared in its string form, so the Integer 2024 matches a stored
			// "2024".
			if(year != null){
				where.and().eq("year", year.toString());
			}
			// Each optional condition is joined with and(), so all given filters must hold along
			// with orderProcessStatus 1. Shipped-only keeps orders whose orderShipDate is at or
			// after the current time.
			if(doShippedOnly) {
				// 発送日が現在以降の商品を対象とする
				where.and().ge("orderShipDate", new SelectArg(new Date()));
			}
			if(!includeCancelItems) {
				// キャンセルアイテム以外を対象とする
				where.and().ne("orderStatus", 3);
			}
			// 注文日の降順でソート 
			final PreparedQuery<DBOrderStatusInfo> pQuery = builder.orderBy("orderDate", false).prepare();
			items = dao.query(pQuery);			
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return items;
	}

	/**
	 * オーダーステータス一式を取得します。
	 * (最新24時間、未処理のもの)
	 * @param columns 取得したいカラム。指定しない場合は全カラムを対象
	 * @return ORDERステータス情報
	 */
	public List<DBOrderStatusInfo> queryRecentOrderStatuses(final String ... columns) {
		List<DBOrderStatusInfo> statusInfo = null;
		try {
			final Dao<DBOrderStatusInfo, Integer> dao = this.databaseHelper.getDao(DBOrderStatusInfo.class);
			final QueryBuilder<DBOrderStatusInfo, Integer> builder;
			if (columns == null || columns.length == 0) {
				builder = dao.queryBuilder();
			} else {
				builder = dao.queryBuilder().selectColumns(columns);
			}
			
			// The result is the row set that deleteOldUnprocessedOrders removes, sorted by order
			// date newest first.
			applyRecentUnprocessedFilter(builder.where());

			statusInfo = dao.query(builder.orderBy("orderDate", false).prepare());
		} catch (final SQLException e) {
			e.printStackTrace();
		}
		return statusInfo;
	}
}
