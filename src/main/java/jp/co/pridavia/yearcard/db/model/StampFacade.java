/*
 * Lists stamp rows for a Context-holding caller by borrowing the shared YCDatabaseHelper, running
 * StampQuery and releasing the helper in finally. A failed query yields null.
 */
package jp.co.pridavia.yearcard.db.model;

import android.content.Context;

import java.util.List;

import jp.co.pridavia.yearcard.db.entity.DBStamp;
import jp.co.pridavia.yearcard.db.tools.YCDatabaseHelper;

/*
 * スタンプテーブルに対するfacade 
 *
 */
public class StampFacade {
	private final Context context;
	
	/*
	 * スタンプ情報の取得クエリー 
	 */
    public StampFacade(final Context context) {
		this.context = context;		
	}

	/**
	 * 全てのスタンプ一式を取得します。
	 * @param columns 取得したいカラム。指定しない場合は全カラムを対象
	 * @return スタンプ情報
	 */
	public List<DBStamp> findStamps(final String ... columns) {		
		try {
			final YCDatabaseHelper helper = YCDatabaseHelper.getInstance(this.context);
			return new StampQuery(helper).queryStamps(columns);
		} finally {
			YCDatabaseHelper.release();		
		}
	}
}
