/*
 * Loads the distinct background pattern names by borrowing the shared YCDatabaseHelper, running
 * BackgroundPatternQuery and releasing the helper in finally, so the release also runs when the
 * query throws; a null result means the query failed.
 */
package jp.co.pridavia.yearcard.db.model;

import android.content.Context;

import java.util.Set;

import jp.co.pridavia.yearcard.db.tools.YCDatabaseHelper;

/*
 * 背景パターンの取得ローダ
 * 
 */
public class BackgroundPatternLoader {

	private final Context context;

	/**
	 * ローダを生成します。
	 * @param context 依存するコンテキスト
	 */
	public BackgroundPatternLoader(final Context context) {
		this.context = context;
	}

	/*
	 * 背景パターン一覧を取得します。
	 */
	public Set<String> getBackgroundPatterns() {
		Set<String> result = null;
		try {
			final YCDatabaseHelper helper = YCDatabaseHelper.getInstance(this.context);
			result = new BackgroundPatternQuery(helper).queryBackgroundPatterns();
		} finally {
			YCDatabaseHelper.release();
		}
		return result;
	}

}
