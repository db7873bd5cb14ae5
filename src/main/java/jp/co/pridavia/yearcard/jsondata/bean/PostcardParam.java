/*
 * Parses the postcard catalogue JSON into an ordered list of Data entries, each with a title,
 * sample image name and URL, and a number. fromJson fills the list, and get then finds an entry by
 * that number. PostcardParamList relies on get to turn arrays of numbers into entry lists.
 */
package jp.co.pridavia.yearcard.jsondata.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 年賀状用パラメータ
 *
 */
public class PostcardParam {
	/** JSONファイル名 */
	public static final String JSON_FILE_NAME = "PostcardParam.json";

	/** 各々のキー */
	private static final String KEY_PREFIX = "Postcard_%d";


	/**
	 * 年賀状情報データ
	 *
	 */
	public static class Data {
		/** タイトル */
		public String title;
		/** サンプル画像 */
		public String sampleImage;
		/** サンプル画像URL */
		public String sampleImageUrl;
		/** 内部字面用番号 */
		public int number;

		@Override
		public String toString() {
			return "{" + number + "," + title + "}";
		}

		/**
		 * All four keys are required; a missing key or wrong type throws, which ends the caller's
		 * loop.
		 */
		private Data(JSONObject json) throws JSONException {
			this.title = json.getString("title");
			this.sampleImage = json.getString("sample_image");
			this.sampleImageUrl = json.getString("sample_image_url");
			this.number = json.getInt("number");
		}
	}

	/**
	 * 年賀状情報リスト
	 */
	private List<Data> postcardParamList;


	/**
	 * 年賀状パラメーター取得
	 * @param json　json
	 * @return クラス
	 */
	public static PostcardParam fromJson(JSONObject json) {
		PostcardParam param = null;

		if (json != null) {
			param = new PostcardParam();
			List<Data> list = new ArrayList<PostcardParam.Data>();
			try {
				JSONObject ListObj = json.getJSONObject("List");
				// Entries are read by position, not by iterating keys: with three keys under List
				// it reads Postcard_0, Postcard_1 and Postcard_2. A missing Postcard_1 throws, and
				// only Postcard_0 is kept.
				for (int i = 0; i < ListObj.length(); i++) {
					JSONObject postCardObj = ListObj.getJSONObject(String.format(KEY_PREFIX, i));
					Data data = new Data(postCardObj);
					list.add(data);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Assigned even after a failure, so a non-null result holds a list, possibly empty or
			// partial.
			param.postcardParamList = list;
		}
		return param;
	}

	/**
	 * 年賀状取得
	 * @param number 内部字面用番
	 * @return クラス
	 */
	Data get(int number) {
		// Linear scan in list order; if two entries share a number the first one wins, and no
		// match gives null.
		for (Data data : postcardParamList) {
			if (data.number == number) {
				return data;
			}
		}
		return null;
	}
}
