/*
 * Parses startup notices, each with a title, URL, read-tracking switch and optional display
 * window, plus a global enabled switch. fromJson fills the list. existsValidNotices and
 * getValidNotices filter it with Data.valid, which checks the window against the current time. For
 * read-tracked notices, valid also checks whether AppPrefs records the title as read. When enabled
 * is false, both methods return nothing without touching the list.
 */
package jp.co.pridavia.yearcard.jsondata.bean;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.pridavia.yearcard.prefs.AppPrefs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartNoticeList {

	public static class Data {
		public String title;
		public boolean markAsReadEnabled;
		public String url;
		public Date beginDate;
		public Date endDate;

		/**
		 * お知らせの表示可否を判定する
		 * @param context
		 * @return trueの場合は表示が可能
		 */
		public boolean valid(Context context) {
			Date now = new Date();
			// Both bounds are exclusive and a null bound is open: with only endDate set, the
			// notice shows at any time strictly before it.
			boolean isAfterBeginDate = (beginDate == null) || now.after(beginDate);
			boolean isBeforeEndDate = (endDate == null) || now.before(endDate);
			boolean result = isAfterBeginDate && isBeforeEndDate;
			if (result) {
				// The read flag is keyed by title, so two notices with the same title share one
				// read state.
				if (markAsReadEnabled) {
					boolean noticeRead = AppPrefs.isNoticeRead(
							context, title);
					result = !noticeRead;
				}
			}
			return result;
		}


		/**
		 * Not set by fromJson.
		 */
		public String date;
	}

	/** JSONファイル名 */
	public static final String JSON_FILE_NAME = "StartNoticeList.json";

	private static final String KEY_LIST = "List";
	private static final String KEY_TITLE = "title";
	private static final String KEY_MARK_AS_READ_ENABLED = "markAsReadEnabled";
	private static final String KEY_URL = "URL";
	private static final String KEY_BEGIN_DATE = "beginDate";
	private static final String KEY_END_DATE = "endDate";
	/**
	 * Parsed in the device's default time zone and locale, since the formatter is built without
	 * either.
	 */
	private static final String DATE_FORMAT = "yyyy/MM/dd HH:mm";
	private static final String KEY_ENABLED = "enabled";

	public boolean enabled;

	public List<Data> list;

	private static final SimpleDateFormat DATE_FORMATTER =
			new SimpleDateFormat(DATE_FORMAT);

	public static StartNoticeList fromJson(JSONObject json) {
		StartNoticeList startNoticeList = null;
		if (json != null) {
			startNoticeList = new StartNoticeList();
			// enabled is read before the entries and is cleared if an entry fails. The
			// list is assigned only after every entry parses and stays null otherwise.
			try {
				JSONArray array = json.getJSONArray(KEY_LIST);
				List<Data> list = new ArrayList<StartNoticeList.Data>();
				// A missing or non-boolean enabled key also lands in the catch.
				startNoticeList.enabled = json.getBoolean(KEY_ENABLED);
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					Data data = new Data();
					data.title = obj.getString(KEY_TITLE);
					data.markAsReadEnabled = obj.getBoolean(KEY_MARK_AS_READ_ENABLED);
					data.url = obj.getString(KEY_URL);
					// Dates are optional; an absent key and unparseable text both give null, which
					// valid treats as no bound.
					data.beginDate = getDate(obj, KEY_BEGIN_DATE);
					data.endDate = getDate(obj, KEY_END_DATE);
					list.add(data);
				}
				startNoticeList.list = list;
			} catch (JSONException e) {
				e.printStackTrace();
				// This keeps the two query methods from reaching the list, which is still null at
				// this point.
				startNoticeList.enabled = false;
			}
		}
		return startNoticeList;
	}

	private static Date getDate(JSONObject json, String key) throws JSONException {
		Date result = null;
		if (json.has(key)) {
			try {
				result = DATE_FORMATTER.parse(json.getString(key));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * 有効なお知らせが存在するか判定する
	 * @param context
	 * @return trueの場合は有効なお知らせが存在する
	 */
	public boolean existsValidNotices(Context context) {
		if (!enabled) {
			// enable=falseの場合は無効とする
			return false;
		}
		// Stops at the first displayable notice.
		for (Data data : list) {
			if (data.valid(context)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 表示する有効なお知らせリストを取得する
	 * @param context
	 * @return
	 */
	public List<Data> getValidNotices(Context context) {
		// Returns a new list in list order, empty when disabled or when nothing is displayable.
		List<Data> result = new ArrayList<Data>();
		if (enabled) {
			// enable=trueの場合のみお知らせの表示判定を行う
			for (Data data : list) {
				if (data.valid(context)) {
					result.add(data);
				}
			}
		}
		return result;
	}
}
