/*
 * Reads product guidance settings: two display flags, an optional detail HTML file name, and a
 * title and subtitle for the print and silver services. Prices do not come from this JSON.
 * fromJson looks up the template's order info through ParameterLoader and copies its print and
 * silver prices in, so it needs a Context and a template number that has order info. Type ties the
 * numeric ids 2, 1 and 0 to Print, Silver and None, and PostcardParamList also uses it to choose a
 * map.
 */
package jp.co.pridavia.yearcard.jsondata.bean;

import android.content.Context;

import jp.co.pridavia.yearcard.jsonutil.template.ParameterLoader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品案内用JSONデータ
 *
 */
public class ProductList {

	/** JSONファイル名 */
	public static final String JSON_FILE_NAME = "ProductList.json";

	/** 商品案内のリスト */
	private static final String KEY_LIST = "List";
	/** プリント */
	private static final String KEY_PRINT = "print";
	/** 画像ストーン */
	private static final String KEY_SILVER = "silver";

	/** タイトルのJSONキー */
	private static final String KEY_TITLE = "title";
	/** サブ タイトルのJSONキー */
	private static final String KEY_SUB_TITLE = "subtitle";

	/** 定価表示するフラグ */
	private static final String KEY_SHOW_PRICE = "showPrice";

	/** 商品詳細表示するフラグ */
	private static final String KEY_SHOW_PRODUCT_DETAIL = "showProductDetail";
	
	/** 商品詳細(HTML)タイトルのJSONキー */
	private static final String KEY_SHOW_PRODUCT_DETAIL_HTML = "showProductDetailHtml";
	
	
	public enum Type {
		Print(2),
		Silver(1),
		None(0),
		;

		/**
		 * Numeric id matched by findType and returned by getTypeId.
		 */
		int type;

		private Type(int i){
			type = i;
		}

		/**
		 * Linear search over the constants; an id other than 2, 1 or 0, such as 5, yields None
		 * instead of null.
		 */
		public static Type findType(int i){
			for(Type t : Type.values()){
				if(i == t.type){
					return t;
				}
			}
			return Type.None;
		}

		public int getTypeId(){
			return type;
		}
	}

	public static class ProductData {
		/** 写真のタイトル */
		public String title;
		/** 写真のサブタイトル */
		public String subTitle;
		/** 商品の定価 */
		public int price;
		/** タイプ */
		public Type type;

		/**
		 * Leaves type unset; fromJson assigns it right after construction.
		 */
		ProductData(String title, String subTitle, int price){
			this.title = title;
			this.subTitle = subTitle;
			this.price = price;
		}

		ProductData(JSONObject json, int price) throws JSONException{
			// Title and subtitle are required keys; the price is supplied by the caller.
			this(json.getString(KEY_TITLE), json.getString(KEY_SUB_TITLE), price);
		}
	}

	/** プリントの商品サービスの表示内容 */
	public ProductData print;
	/** 画像ストーンの商品サービスの表示内容 */
	public ProductData silver;

	/** 参考価格を表示するか */
	public boolean showPrice;
	
	/** 商品詳細を表示するか */
	public boolean showProductDetail;
	
	/** 商品詳細(HTML)のファイル名 */
	public String showProductDetailHtml;
	

	/**
	 * 商品案内情報取得
	 * @param json json
	 * @param context コンテキスト
	 * @param templateNo テンプレート番号
	 * @return クラス
	 */
	public static ProductList fromJson(JSONObject json, Context context, String templateNo) {
		ProductList pl = null;
		if (json != null) {
			pl = new ProductList();
			try {
				pl.showPrice = json.getBoolean(KEY_SHOW_PRICE);
				pl.showProductDetail = json.getBoolean(KEY_SHOW_PRODUCT_DETAIL);
				// The HTML file name is optional and stays null when its key is absent, while both
				// flags above are required.
				if (json.has(KEY_SHOW_PRODUCT_DETAIL_HTML)) {
					pl.showProductDetailHtml = json.getString(KEY_SHOW_PRODUCT_DETAIL_HTML);
				}
				// If a key is missing from here on, print or silver or both stay null, but the
				// flags already read are kept.
				TemplateOrderList.OrderInfoItem orderInfoItem = 
						ParameterLoader.getTemplateOrderList(context).getOrderInfoItemByTemplateNo(templateNo);
				JSONObject listObj = json.getJSONObject(KEY_LIST);
				pl.print = new ProductData(listObj.getJSONObject(KEY_PRINT), orderInfoItem.pricePrint);
				// Set after construction because neither ProductData constructor takes a type.
				pl.print.type = Type.Print;
				pl.silver = new ProductData(listObj.getJSONObject(KEY_SILVER), orderInfoItem.priceSilver);
				pl.silver.type = Type.Silver;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return pl;
	}

}
