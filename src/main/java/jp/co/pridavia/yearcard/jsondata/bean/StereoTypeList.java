/*
 * Reads two string arrays, a style list and a validation list, into public lists.
 */
package jp.co.pridavia.yearcard.jsondata.bean;

import java.util.List;

import jp.co.pridavia.yearcard.files.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class StereoTypeList {
	/** JSONファイル名 */
	public static final String JSON_FILE_NAME = "StereoTypeList.json";

	// スタイルのJSONのキー
	private static final String KEY_LIST = "List";

	private static final String KEY_VALIDATE_LIST = "ValidateList";

	public List<String> list;

	public List<String> validateList;

	/**
	 * スタイル情報取得
	 * @param json JSONObject
	 * @return クラス
	 */
	public static StereoTypeList fromJson(JSONObject json) {
		StereoTypeList stereoTypeList = null;

		if (json != null) {
			stereoTypeList = new StereoTypeList();
			try {
				// スタイルリストをセット
				stereoTypeList.list = JsonUtils.getStringList(json.getJSONArray(KEY_LIST));
				stereoTypeList.validateList =JsonUtils.getStringList(json.getJSONArray(KEY_VALIDATE_LIST));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return stereoTypeList;
	}
}
