/*
 * Describes where content is downloaded from as a type, a base level and a name under it. It is
 * built either from JSON or by createS3Info. convertJson writes the same three keys the JSON
 * constructor reads, so its output parses back into an equal object.
 */
package jp.co.pridavia.yearcard.jsondata.bean;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentDownloadInfo {
	
	protected static final String KEY_TYPE = "type";
	protected static final String KEY_BASE = "base";
	protected static final String KEY_NAME = "name";
	
	// タイプ
	protected static final String TYPE_S3 = "s3";
	
	/**
	 * ダウンロード元の基準となる階層
	 */
	protected String base;
	
	/**
	 * <code>base</code> 以下のデータ名
	 */
	protected String name;
	
	protected String type;
	
	public ContentDownloadInfo() {
	}
	
	public ContentDownloadInfo(JSONObject jsonObject) {
		// optString yields an empty string for an absent key, so these fields are non-null after
		// this constructor.
		type = jsonObject.optString(KEY_TYPE);
		base = jsonObject.optString(KEY_BASE);
		name = jsonObject.optString(KEY_NAME);
	}
	
	/**
	 * <p>TYPE_S3 のダウンロード情報を作成する。
	 */
	public static ContentDownloadInfo createS3Info(String base, String name) {
		ContentDownloadInfo info = new ContentDownloadInfo();
		info.type = TYPE_S3;
		info.base = base;
		info.name = name;
		
		return info;
	}

	public JSONObject convertJson() {
		JSONObject res = new JSONObject();
		try {
			// A null field, possible after the no-argument constructor, is left out of the output.
			res.put(KEY_TYPE, type);
			res.put(KEY_BASE, base);
			res.put(KEY_NAME, name);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return res;
	}
	
	public String toJson() {
		return convertJson().toString();
	}
	
	public String getBase() {
		return base;
	}
	
	public String getName() {
		return name;
	}
	
	public String getType() {
		return type;
	}
	
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ContentDownloadInfo)) {
			return false;
		}
		
		ContentDownloadInfo right = (ContentDownloadInfo)o;
		// Compares all three fields and needs this object's fields non-null, as the JSON
		// constructor ensures.
		return type.equals(right.type) && base.equals(right.base) && name.equals(right.name);
	}
	
}
