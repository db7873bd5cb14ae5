package jp.co.pridavia.yearcard.db.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import jp.co.pridavia.yearcard.db.entity.DBContents;
import jp.co.pridavia.yearcard.db.tools.YCDatabaseHelper;

/**
 * 型引数として指定したクラスを、DBへの永続化クラスとして扱う。
 * 
 * @param <T> DBへ永続化する型
 */
public class GenericDao<T extends DBContents> {
	private final YCDatabaseHelper helper;
	private final Class<T> dataClass;

	@SuppressWarnings("unchecked")
	public GenericDao(YCDatabaseHelper helper, T... t) {
		this.helper = helper;
		// The table class is the element type of the varargs array, and its contents are ignored.
		// Callers pass an empty typed array such as new DBStamp[0] so that the class is known at
		// runtime.
		dataClass = (Class<T>) t.getClass().getComponentType();
	}

	/**
	 * DB内の identifier カラムに対し、引数 identifier 変数の内容に一致する最初の行を取得する。
	 * 取得操作は 「SELECT columnName FROM tbl WHERE identifier = identifier;」 と同じ (columnName 未指定時は *)。
	 * 
	 * @param identifier クエリの where 句に使用する文字列
	 * @param columnName 取得するカラム名
	 * @return 条件に一致した最初の行、条件に一致する行がない場合 null
	 */
	public T findByIdentifier(String identifier, String... columnName) {
		try {
			Dao<T, String> d = helper.getDao(dataClass);
			QueryBuilder<T, String> queryBuilder;
			// A null or empty columnName selects every column. Otherwise only the named columns
			// are filled in the returned object.
			if (columnName == null || columnName.length == 0) {
				queryBuilder = d.queryBuilder();
			} else {
				queryBuilder = d.queryBuilder().selectColumns(columnName);
			}
			Where<T, String> where = queryBuilder.where();
			where.eq("identifier", identifier);
			List<T> res = d.query(where.prepare());
			if (res == null || res.size() == 0) {
				return null;
			} else {
				// Only the first of possibly several matching rows is returned. No ORDER BY is
				// set, so which row comes first is not fixed here.
				return res.get(0);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// A SQLException is only printed, so null means either no matching row or a failed query.
		return null;
	}

	/**
	 * シンプルカウント。
	 * @return テーブルの行数
	 */
	public long count() {
		try {
			return helper.getDao(dataClass).countOf();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// A failed count also returns 0, which looks the same as an empty table.
		return 0;
	}

	/**
	 * 行を作成する。同じ id の行が既にある場合は更新する。
	 * 
	 * @param content 保存する値
	 */
	public void save(T content) {
		try {
			Dao<T, String> d = helper.getDao(dataClass);
			// createOrUpdate matches on the entity's id field, not on the identifier column used
			// by the other methods.
			d.createOrUpdate(content);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * DB内の identifier カラムに対し、引数 identifier 変数の内容に一致する行 (※複数該当可能) をすべて更新する。
	 * 更新操作は 「UPDATE tbl SET parameters=value WHERE identifier=identifier;」 と同じ。
	 * 
	 * @param identifier クエリの where 句に使用する文字列
	 * @param parameters where句に該当する行の中でも、本メソッドにより更新させるカラム。<br>
	 *            map.get("カラム名") -> map.get("カラムの値")
	 */
	public void updateByIdentifier(String identifier, Map<String, Object> parameters) {
		try {
			Dao<T, String> d = helper.getDao(dataClass);
			UpdateBuilder<T, String> updateBuilder = d.updateBuilder();
			Where<T, String> where = updateBuilder.where();
			/** WHERE identifier=identifier; */
			where.eq("identifier", identifier);

			// 以下は UPDATE tbl SET parameters=value WHERE identifier=identifier; の
			// parameters の部分に相当する。
			Iterator<Entry<String, Object>> ite = parameters.entrySet().iterator();
			while (ite.hasNext()) {
				Entry<String, Object> p = ite.next();
				String column = p.getKey();
				Object value = p.getValue();
				updateBuilder.updateColumnValue(column, value);
			}
			updateBuilder.update();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * DB内の identifier カラムに対し、引数 identifier 変数の内容に一致する行をすべて削除する。
	 * 削除操作は 「DELETE FROM tbl WHERE identifier = identifier」 と同じ。
	 * 
	 * @param identifier クエリの where句に使用する文字列
	 */
	public void deleteByIdentifier(String identifier) {
		try {
			Dao<T, String> d = helper.getDao(dataClass);
			DeleteBuilder<T, String> deleteBuilder = d.deleteBuilder();
			Where<T, String> where = deleteBuilder.where();
			where.eq("identifier", identifier);
			d.delete(deleteBuilder.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void deleteByIdentifiers(String... identifiers) {
		// Null or empty input returns without querying, so no IN clause with no values is built.
		if (identifiers == null || identifiers.length == 0) {
			return;
		}
		try {
			Dao<T, String> d = helper.getDao(dataClass);
			DeleteBuilder<T, String> deleteBuilder = d.deleteBuilder();
			Where<T, String> where = deleteBuilder.where();
			where.in("identifier", identifiers);
			d.delete(deleteBuilder.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void deleteByIdentifiers(List<String> adminMediaIds) {
		// adminMediaIds must not be null. An empty list deletes nothing.
		deleteByIdentifiers(adminMediaIds.toArray(new String[0]));
	}

	/**
	 * The arguments are passed to selectColumns, so they name columns, not identifier values. With
	 * none given, every row is returned with all columns. Returns null on failure.
	 */
	public List<T> queryColumns(String... identifiers) {
		try {
			Dao<T, String> d = helper.getDao(dataClass);
			if (identifiers == null || identifiers.length == 0) {
				return d.queryForAll();
			} else {
				QueryBuilder<T, String> qb = d.queryBuilder().selectColumns(identifiers);
				return d.query(qb.prepare());
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}
}
