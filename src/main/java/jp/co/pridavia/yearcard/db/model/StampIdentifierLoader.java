/*
 * Returns the distinct stamp IDs of type 0 image stamps by borrowing the shared YCDatabaseHelper
 * for StampIdentifierQuery and releasing it in finally. A null result means the query failed.
 */
package jp.co.pridavia.yearcard.db.model;

import android.content.Context;

import java.util.Set;

import jp.co.pridavia.yearcard.db.tools.YCDatabaseHelper;

/*
 * 画像スタンプ識別子の取得ローダ
 * 
 */
public class StampIdentifierLoader {

	private final Context context;

	/**
	 * ローダを生成します。
	 * @param context 依存するコンテキスト
	 */
	public StampIdentifierLoader(final Context context) {
		this.context = context;
	}

	/*
	 * 画像スタンプ識別子一覧を取得します。
	 */
	public Set<String> getStampIdentifiers() {
		Set<String> result = null;
		try {
			final YCDatabaseHelper helper = YCDatabaseHelper.getInstance(this.context);
			result = new StampIdentifierQuery(helper).queryStampIdentifiers();
		} finally {
			YCDatabaseHelper.release();
		}
		return result;
	}

}
