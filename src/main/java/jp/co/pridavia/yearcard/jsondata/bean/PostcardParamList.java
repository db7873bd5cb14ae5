/*
 * Groups postcard entries from an already parsed PostcardParam into two keyed maps, one for print
 * and one for silver, by resolving arrays of numbers against it. fromJson builds both maps through
 * createPostcardParams, so the PostcardParam passed in must be parsed first and must not be null.
 * The get overloads pick a map by product type and return the list stored under a string key.
 */
package jp.co.pridavia.yearcard.jsondata.bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 年賀状用パラメーター
 *
 */
public class PostcardParamList {
	/** JSONファイル名 */
	public static final String JSON_FILE_NAME = "PostcardParamList.json";


	/**
	 * 年賀状情報データ
	 *
	 */
	public static class Data {
		/** プリント用 */
		public Map<String, List<PostcardParam.Data>> print;
		/** 画像ストーン用 */
		public Map<String, List<PostcardParam.Data>> silver;

		@Override
		public String toString() {
			return "print:" + print + " silver:" + silver;
		}
	}

	/**
	 * Set by fromJson; its print or silver map stays null if the matching JSON object fails to
	 * parse.
	 */
	public Data data;

	/**
	 * 年賀状パラメーターリスト取得
	 * @param pp 年賀状
	 * @param json json
	 * @return マップ
	 */
	private static Map<String, List<PostcardParam.Data>> createPostcardParams(
			PostcardParam pp, JSONObject json) throws JSONException {

		// シーズン毎の年賀状リストを作成
		Map<String, List<PostcardParam.Data>> ppMap = new HashMap<String, List<PostcardParam.Data>>();
		// Every key of the object becomes a map key, and each value must be an array of integers.
		Iterator<String> iterator = json.keys();
		while (iterator.hasNext()) {
			String key = iterator.next();
			JSONArray postcardArray = json.getJSONArray(key);
			List<PostcardParam.Data> temp = new ArrayList<PostcardParam.Data>();
			for (int i = 0; i < postcardArray.length(); i++) {
				int num = postcardArray.getInt(i);
				// Numbers with no matching entry are dropped silently: for {"A":[3,7]} where only
				// 3 is known, A maps to a one-element list.
				PostcardParam.Data pd = pp.get(num);
				if (pd != null) {
					temp.add(pd);
				}
			}
			// A key whose numbers all miss still gets an empty list rather than no mapping.
			ppMap.put(key, temp);
		}
		return ppMap;
	}

	/**
	 * 年賀状情報取得
	 * @param pp 年賀状
	 * @param json json
	 * @return クラス
	 */
	public static PostcardParamList fromJson(JSONObject json, PostcardParam pp) {
		PostcardParamList ppl = null;

		if (json != null) {
			ppl = new PostcardParamList();
			Data data = null;
			try {
				data = new Data();
				JSONObject printJson = json.getJSONObject("print");
				// print is parsed before silver, so a failure in print leaves both maps null,
				// while a failure in silver keeps print.
				data.print = createPostcardParams(pp, printJson);
				JSONObject silverJson = json.getJSONObject("silver");
				data.silver = createPostcardParams(pp, silverJson);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			ppl.data = data;
		}
		return ppl;
	}

	/**
	 * 年賀状リスト取得
	 * @param type 画像タイプ
	 * @param number 内部字面用番号
	 * @return リスト
	 */
	public List<PostcardParam.Data> get(int type,String number){
		// Unknown ids become Type.None, which the next overload serves from the silver map: 2
		// selects print, while 1, 0 or any other id selects silver.
		ProductList.Type t = ProductList.Type.findType(type);
		return get(t,number);
	}

	/**
	 * 年賀状リスト取得
	 * @param type 画像タイプ
	 * @param number 内部字面用番号
	 * @return リスト
	 */
	public List<PostcardParam.Data> get(ProductList.Type type, String number) {
		List<PostcardParam.Data> ppList = null;
		// Only Print reads the print map; Silver and None both fall to silver. A key absent from
		// the map returns null, whereas a key whose numbers all missed returns an empty list.
		if (type == ProductList.Type.Print) {
			ppList = data.print.get(number);
		}
		else {
			ppList = data.silver.get(number);
		}
		return ppList;
	}
}
