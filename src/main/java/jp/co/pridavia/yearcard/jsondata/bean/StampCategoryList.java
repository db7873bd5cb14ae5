/*
 * Reads a list of stamp-category file names, then loads each named file into an ImageStampList.
 * fromJson only records the names. parseCategory must be called next to read each file and copy
 * its category, name and icon into the matching Data. Until then those three fields and the
 * ImageStampList are null.
 */
package jp.co.pridavia.yearcard.jsondata.bean;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.co.pridavia.yearcard.files.JsonUtils;
import jp.co.pridavia.yearcard.files.ParameterSync;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StampCategoryList {

	/** JSONファイル名 */
	public static final String JSON_FILE_NAME = "StampCategoryList.json";

	// スタンプのカテゴリのJSONのキー
	private static final String KEY_LIST = "List";

	// スタンプのカテゴリのJSONのキー
	private static final String KEY_JSON = "json";

	/**スタンプのカテゴリのリスト */
	public static class Data  implements Serializable {
		/**
		 * File name of the category's JSON, and the only field that equals compares.
		 */
		public String json;
		public String name;
		public String category;
		public String icon;

		public Data() {

		}
		/**
		 * Used by fromJson, which reads List as an array of plain strings.
		 */
		private Data(String json) {
			this.json = json;
		}

		private Data(JSONObject jsonObject) throws JSONException {
			json = jsonObject.getString(KEY_JSON);
		}

		ImageStampList imageStampList;

		/**
		 * Copies the three display fields out of the parsed list and keeps the list itself for
		 * getImageStampList.
		 */
		void setImageStampList(ImageStampList imageStampList) {
			this.category = imageStampList.category;
			this.name = imageStampList.name;
			this.icon = imageStampList.icon;
			this.imageStampList = imageStampList;
		}

		public ImageStampList getImageStampList() {
			return imageStampList;
		}

		@Override
		public boolean equals(Object o) {
			if (o == null || getClass() != o.getClass()) return false;
			// Two entries are equal when their file names match, whatever their loaded contents.
			return json.equals(((Data) o).json);
		}
	}
	private List<Data> categoryList;


	/**
	 * スタンプのカテゴリ情報取得
	 * @param json json
	 * @return クラス
	 */
	public static StampCategoryList fromJson(JSONObject json) {
		StampCategoryList stampCategoryList = null;

		if (json != null) {
			stampCategoryList = new StampCategoryList();
			List<Data> categoryList = new ArrayList<>();
			try {
				JSONArray jsonArray = json.getJSONArray(KEY_LIST);
				for (int i = 0; i < jsonArray.length(); i++) {
					// On a failure part-way through, the names read so far are kept and the object
					// is still returned.
					categoryList.add(new Data(jsonArray.getString(i)));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			stampCategoryList.categoryList = categoryList ;
		}
		return stampCategoryList;
	}

	/**
	 * カテゴリリスト取得
	 * @return リスト
	 */
	public List<Data> getCategoryList() {
		List<Data> result = new ArrayList<>();
		// A fresh list over the same Data objects: reordering it leaves this object intact, but
		// changes to an entry are shared.
		result.addAll(this.categoryList);
		return result;
	}

	public StampCategoryList parseCategory(Context context) {


		for (Data data : categoryList) {
			// The synced parameter copy is preferred; only when it yields null is the bundled
			// asset under parameters/ read.
			JSONObject json = ParameterSync.loadParameters(context, data.json);
			if (json == null) {
				json = JsonUtils.readAssetJson(context,
						"parameters/" + data.json);
			}
			data.setImageStampList(ImageStampList.fromJson(json));
		}
		// Returns itself so the call can be chained after fromJson.
		return this;
	}

}
