/*
 * Order submission body built in code and serialized by field name. The top level carries session
 * and flags plus a list of Articles, each with its image Files and optional postcard-specific
 * info.
 */
package jp.co.pridavia.yearcard.api.data;

import java.util.ArrayList;
import java.util.List;

public class SendOrderInfoRequest {
	public int DeliveryForce;
	public int CarrierPaymentForce;
	public String Session;
	public String OrderCompleteUrl;

	/**
	 * Starts empty rather than null, so articles can be added directly and an empty order
	 * serializes as an empty array.
	 */
	public List<Article> Articles = new ArrayList<Article>();
	
	/*
	 * 注文APIリクエスト 商品セット情報
	 */
	public static class Article {
		public int ArticleID;
		public int PriceTable;
		public int Quantity;
		
		public String Year;
		
		public String fTag1;
		public String fTag2;
		public String fTag3;
		
		public int I2Flg;

        public int Option1;
        public int Option2;

		
		public List<File> Files = new ArrayList<File>();
		/**
		 * Null unless assigned, in which case default Gson omits the key.
		 */
		public PostCardSpecificInfo PostCardSpecificInfo;
	}
	
	
	/*
	 * 注文APIリクエスト 画像データ
	 */
	public static class File {
		public int FileID;
		
		public String OrgType;
		public String OrgUrl;
		public String OrgMD5;
		
		public String ThumbType;
		public String ThumbUrl;
	}

	/*
	 * 注文APIリクエスト はがき固有の情報
	 */
	public static class PostCardSpecificInfo {
		public int CooperationType;
		
		public int OrderType;
		public int CardType;
		public int NonPreview;
		
		public int AddExtQty;
		public int AddNonExtQty;

	}
	
}
