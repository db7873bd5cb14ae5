/*
 * Reads four fixed blocks, Type1 to Type4, each holding a label and the title, message and two
 * button captions of an alert. fromJson fills type1 to type4 in that order through getTypeData.
 */
package jp.co.pridavia.yearcard.jsondata.bean;

import org.json.JSONException;
import org.json.JSONObject;

public class ReviewParam {
	/** JSONファイル名 */
	public static final String JSON_FILE_NAME = "ReviewParam.json";

	private static final String KEY_LABEL = "__Label";
	private static final String KEY_ALERT_MESSAGE = "AlertMessage";
	private static final String KEY_ALERT_TITLE = "AlertTitle";
	private static final String KEY_ALERT_OK_BUTTON = "AlertOKButton";
	private static final String KEY_ALERT_LATER_BUTTON = "AlertLaterButton";

	private static final String KEY_TYPE1 = "Type1";
	private static final String KEY_TYPE2 = "Type2";
	private static final String KEY_TYPE3 = "Type3";
	private static final String KEY_TYPE4 = "Type4";

	public static class TypeData {
		public String label;
		public String alertMessage;
		public String alertTitle;
		public String alertOKButton;
		public String alertLaterButton;
	}

	public TypeData type1;
	public TypeData type2;
	public TypeData type3;
	public TypeData type4;

	public static ReviewParam fromJson(JSONObject json) {
		ReviewParam rp = null;

		if (json != null) {
			rp = new ReviewParam();
			try {
				// Each block is required. A missing or malformed block stops parsing there,
				// leaving that field and later ones null: a bad Type3 keeps only type1 and type2.
				rp.type1 = getTypeData(json.getJSONObject(KEY_TYPE1));
				rp.type2 = getTypeData(json.getJSONObject(KEY_TYPE2));
				rp.type3 = getTypeData(json.getJSONObject(KEY_TYPE3));
				rp.type4 = getTypeData(json.getJSONObject(KEY_TYPE4));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return rp;
	}

	/**
	 * All five string keys are required; the result is null only when the argument itself is null.
	 */
	private static TypeData getTypeData(JSONObject json) throws JSONException {
		TypeData td = null;
		if(json != null){
			td = new TypeData();
			td.label = json.getString(KEY_LABEL);
			td.alertTitle = json.getString(KEY_ALERT_TITLE);
			td.alertMessage = json.getString(KEY_ALERT_MESSAGE);
			td.alertOKButton = json.getString(KEY_ALERT_OK_BUTTON);
			td.alertLaterButton = json.getString(KEY_ALERT_LATER_BUTTON);
		}
		return td;
	}
}
