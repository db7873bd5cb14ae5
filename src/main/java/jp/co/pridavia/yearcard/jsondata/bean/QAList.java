/*
 * Parses a question-and-answer JSON file into a list of Data pairs in array order.
 */
package jp.co.pridavia.yearcard.jsondata.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QAList {

	public static class Data {
		public String question;
		public String answer;
	}

	/** JSONファイル名 */
	public static final String JSON_FILE_NAME = "QAList.json";

	// JSONのキー
	private static final String KEY_LIST = "List";
	private static final String KEY_QUESTION = "Question";
	private static final String KEY_ANSWER = "Answer";

	public List<Data> list;

	/**
	 * Q&A情報取得
	 * @param json json
	 * @return クラス
	 */
	public static QAList fromJson(JSONObject json) {
		QAList qaList = null;
		if (json != null) {
			qaList = new QAList();
			try {
				// Both keys are required in every element.
				JSONArray array = json.getJSONArray(KEY_LIST);
				List<Data> list = new ArrayList<QAList.Data>();

				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					Data data = new Data();
					data.question = obj.getString(KEY_QUESTION);
					data.answer = obj.getString(KEY_ANSWER);
					list.add(data);
				}
				// Assigned only after every element parses, so any failure leaves list null on the
				// returned object rather than partial.
				qaList.list = list;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return qaList;
	}
}
