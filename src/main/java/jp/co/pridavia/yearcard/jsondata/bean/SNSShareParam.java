/*
 * Holds the text and switches for sharing through Twitter, Facebook, LINE, mail and messaging,
 * read from one flat JSON object. Headers and footers are strings. The LINE, mail and message
 * enable switches are stored as ints exactly as read, not as booleans.
 */
package jp.co.pridavia.yearcard.jsondata.bean;

import org.json.JSONException;
import org.json.JSONObject;

public class SNSShareParam {
	/** JSONファイル名 */
	public static final String JSON_FILE_NAME = "SNSShareParam.json";


	private static final String KEY_TWITTER_POST_HEADER = "twitterPostHeader";
	/**
	 * The Twitter, Facebook and mail footers use keys with an _Android suffix, while the message
	 * footer key has none.
	 */
	private static final String KEY_TWITTER_POST_FOOTER_ANDROID = "twitterPostFooter_Android";

	private static final String KEY_FACEBOOK_POST_HEADER = "facebookPostHeader";
	private static final String KEY_FACEBOOK_POST_FOOTER_ANDROID = "facebookPostFooter_Android";

	private static final String KEY_LINE_POST_ENABLE = "linePostEnable";

	private static final String KEY_MAIL_POST_ENABLE = "mailPostEnable";
	private static final String KEY_MAIL_POST_HEADER = "mailPostHeader";
	private static final String KEY_MAIL_POST_FOOTER_ANDROID = "mailPostFooter_Android";

	private static final String KEY_MESSAGE_POST_ENABLE = "messagePostEnable";
	private static final String KEY_MESSAGE_POST_HEADER = "messagePostHeader";
	private static final String KEY_MESSAGE_POST_FOOTER = "messagePostFooter";

	public String twitterPostHeader;
	public String twitterPostFooterAndroid;
	public String facebookPostHeader;
	public String facebookPostFooterAndroid;
	public int linePostEnable;
	public int mailPostEnable;
	public String mailPostHeader;
	public String mailPostFooterAndroid;
	public int messagePostEnable;
	public String messagePostHeader;
	public String messagePostFooter;

	public static SNSShareParam fromJson(JSONObject json) {
		SNSShareParam param = null;
		if (json != null) {
			param = new SNSShareParam();
			try {
					// Every key is required, and fields are set in this order. A missing or
					// mistyped key stops parsing, so later fields keep null or 0 while earlier
					// ones are kept. For example, a missing linePostEnable leaves the Twitter and
					// Facebook texts set and everything from LINE onward empty.
					param.twitterPostHeader = json.getString(KEY_TWITTER_POST_HEADER);
					param.twitterPostFooterAndroid = json.getString(KEY_TWITTER_POST_FOOTER_ANDROID);
					param.facebookPostHeader = json.getString(KEY_FACEBOOK_POST_HEADER);
					param.facebookPostFooterAndroid = json.getString(KEY_FACEBOOK_POST_FOOTER_ANDROID);
					// The enable values must be numbers; a JSON true or false here makes getInt
					// throw.
					param.linePostEnable = json.getInt(KEY_LINE_POST_ENABLE);
					param.mailPostEnable = json.getInt(KEY_MAIL_POST_ENABLE);
					param.mailPostHeader = json.getString(KEY_MAIL_POST_HEADER);
					param.mailPostFooterAndroid = json.getString(KEY_MAIL_POST_FOOTER_ANDROID);
					param.messagePostEnable = json.getInt(KEY_MESSAGE_POST_ENABLE);
					param.messagePostHeader = json.getString(KEY_MESSAGE_POST_HEADER);
					param.messagePostFooter = json.getString(KEY_MESSAGE_POST_FOOTER);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return param;
	}
}
