/*
 * Gives Context-holding callers access to a content table of type T. Each method borrows the
 * shared YCDatabaseHelper and builds a fresh GenericDao from it and the array stored at
 * construction. It then performs one operation and releases the helper in finally. Between calls
 * the facade keeps no database state, only the Context and that array.
 */
package jp.co.pridavia.yearcard.db.model;

import android.content.Context;

import java.util.List;
import java.util.Map;

import jp.co.pridavia.yearcard.db.entity.DBContents;
import jp.co.pridavia.yearcard.db.tools.YCDatabaseHelper;

/*
 * コンテンツテーブルに対するfacade 
 *
 */
public class PhotoContentsFacade<T extends DBContents> {
	/**
	 * Holds the varargs array received by the constructor, which is passed to each GenericDao the
	 * facade creates.
	 */
	private final T [] contentsarray;
	private final Context context;

	/*
	 * コンテンツのfacadeを生成します。
	 * 
	 */
	public PhotoContentsFacade(final Context context, final T ... qClass) {
		this.context = context;
		this.contentsarray = qClass;		
    }

	/*
	 * 対象コンテンツ一式を削除します。
	 */
	public void deleteContents(final String photoIdentifier) {
		try {
			final YCDatabaseHelper helper = YCDatabaseHelper.getInstance(this.context);
			new GenericDao<T>(helper, this.contentsarray).deleteByIdentifier(photoIdentifier);
		} finally {
			YCDatabaseHelper.release();		
		}
	}

	/**
	 * 一覧のコンテンツ一式を取得します。
	 * @param columns 取得したいカラム。指定しない場合は全カラムを対象
	 * @return フォト情報
	 */
	public List<T> findContents(final String ... columns) {		
		try {
			final YCDatabaseHelper helper = YCDatabaseHelper.getInstance(this.context);
			// The list comes straight from GenericDao.queryColumns, and the release in finally
			// runs after that return value has been computed.
			return new GenericDao<T>(helper, this.contentsarray).queryColumns(columns);
		} finally {
			YCDatabaseHelper.release();		
		}
	}

	/**
	 * 対象コンテンツ一式を取得します。
	 * @param columns 取得したいカラム。指定しない場合は全カラムを対象
	 * @return フォト情報
	 */
	public T findContent(final String photoIdentifier, final String ... columns) {		
		try {
			final YCDatabaseHelper helper = YCDatabaseHelper.getInstance(this.context);
			return new GenericDao<T>(helper, this.contentsarray).findByIdentifier(photoIdentifier, columns);
		} finally {
			YCDatabaseHelper.release();		
		}
	}
	
	/*
	 * コンテンツ数を取得します。
	 */
	public long countContents() {		
		try {
			final YCDatabaseHelper helper = YCDatabaseHelper.getInstance(this.context);
			// The count is computed by GenericDao.count over the same table, with the helper
			// released before the value reaches the caller.
			return new GenericDao<T>(helper, this.contentsarray).count();
		} finally {
			YCDatabaseHelper.release();		
		}
	}
	
	/*
	 * コンテンツ情報の保存
	 */
	public void saveContents(final T photoContents) {
		try {
			final YCDatabaseHelper helper = YCDatabaseHelper.getInstance(this.context);
			new GenericDao<T>(helper, this.contentsarray).save(photoContents);
		} finally {
			YCDatabaseHelper.release();		
		}
	}

	/*
	 * 指定した識別子のコンテンツを更新します。
	 */
	public void updateContents(final String identifier, final Map<String, Object> diff) {
		try {
			final YCDatabaseHelper helper = YCDatabaseHelper.getInstance(this.context);
			new GenericDao<T>(helper, this.contentsarray).updateByIdentifier(identifier, diff);
		} finally {
			YCDatabaseHelper.release();		
		}
	}
}
