/*
 * Extends ContentDownloadInfo with a template ID. convertJson writes the ID out and the JSONObject
 * constructor reads it back, both through the templateID key. createS3Info builds an S3-typed
 * instance directly, and fromJson(String) parses text into one.
 */
package jp.co.pridavia.yearcard.jsondata.bean;

import jp.co.pridavia.yearcard.amazonaws.S3Util;

import org.json.JSONException;
import org.json.JSONObject;

public class TemplateDownloadInfo extends ContentDownloadInfo {

	// テンプレートIDのキー
	protected static final String KEY_TEMPLATE_ID = "templateID";

	private String templateID;

	@Override
	public JSONObject convertJson() {
		JSONObject json = super.convertJson();
		try {
			// Adds the ID to the JSON produced by the parent class.
			json.put(KEY_TEMPLATE_ID,templateID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	@Override
	public String getBase() {
		return base;
	}

	@Override
	public String getName() {
		return name;
	}

	public String getTemplateID() {
		return templateID;
	}

	@Override
	public String getType() {
		return type;
	}

	public TemplateDownloadInfo() {

	}

	public static TemplateDownloadInfo createS3Info(String base, String name, String templateID) {
		TemplateDownloadInfo result = new TemplateDownloadInfo();
		result.type = "s3";
		// A null base is replaced with the S3 bucket path for template bases; any other base is
		// kept as given.
		if (base == null) {
			base = S3Util.getBucketPath(S3Util.BucketType.JSON_TEMPLATES_BASES);
		}
		result.base = base;
		result.name = name;
		result.templateID = templateID;
		return result;
	}

	public TemplateDownloadInfo(JSONObject data) {
		super(data);
		// optString does not throw when the key is absent, so JSON without an ID still loads.
		templateID = data.optString(KEY_TEMPLATE_ID);
	}


	public static TemplateDownloadInfo fromJson(String json) {
		TemplateDownloadInfo result = null;
		try {
			// Callers must check for null; the parse error is not logged.
			result = new TemplateDownloadInfo(new JSONObject(json));
		} catch (JSONException e) {
			// エラーはnullで返す、
		}
		return result;
	}
}
