/*
 * Wraps OrderStatusQuery for callers that hold only a Context. Each instance method takes the
 * shared YCDatabaseHelper, runs one query or delete, and releases the helper in finally, so the
 * release also runs when the query throws. Two static helpers work without the database: one
 * builds the slash-separated card log key from a card's selection, and the other compares the card
 * identifiers of two order status records. Query methods pass through the null that
 * OrderStatusQuery returns after a SQLException.
 */
package jp.co.pridavia.yearcard.db.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import jp.co.pridavia.yearcard.CardStampItem;
import jp.co.pridavia.yearcard.ImageStampItem;
import jp.co.pridavia.yearcard.db.entity.DBOrderStatusInfo;
import jp.co.pridavia.yearcard.db.tools.YCDatabaseHelper;
import jp.co.pridavia.yearcard.jsonutil.template.ParameterLoader;
import jp.co.pridavia.yearcard.analytics.format.DayCounter;

/*
 * ORDERステータステーブルに対するfacade 
 *
 */
public class OrderStatusFacade {
	private final Context context;
	
	// コンストラクタ
    public OrderStatusFacade(final Context context) {
    	this.context = context;
    }
    
	/*
	 * カードID、カテゴリ、ステッカー、手書き、画像を含むカードログ キーを組み立てます。
	 */
	public static String buildCardLogKey(final Context context, final String cardIdentifier, final CardTableAccessor.SelectedImageCardImageAndLabelItems cardInfoItem) {
		
		// カテゴリID (選択無し時は、テンプレートNo "-2")
		final String templateNo = ((null == cardInfoItem) ? "-2" : cardInfoItem.templateId);
		// カテゴリ
		final String largecategory = (ParameterLoader.getLargeCategoryList(context)).getCategoryNameByTemplateNo(context, templateNo);
		
		// ステッカー (ステッカー無し時は "none")
		String stickerinfo = "none";
		// The sticker part is the DayCounter-formatted scale, alpha and type of the card stamp. It
		// stays "none" when there is no card info or no stamp.
		if((null != cardInfoItem)&& ((null != cardInfoItem.cardStampItem))){
			final CardStampItem stickerItem = cardInfoItem.cardStampItem;
			if(null != stickerItem){
				stickerinfo = DayCounter.formatStampInfo(stickerItem.getScale(), stickerItem.getAlpha(), stickerItem.getType());
			}
		}
		
		// 手書き機能利用フラグ (利用時 1、それ以外 0)
		int drawinginfo = 0;
		// The drawing flag is 1 only when card info exists and enhanced is true, and 0 in every
		// other case, including a null cardInfoItem.
		if((null != cardInfoItem) && (cardInfoItem.enhanced == true)) {
			drawinginfo = 1;
		}
		
		// 埋め込み画像リスト (画像無しの場合、"0" )  ID1,ID2,ID3,...
		List<String> imageIds = new ArrayList<String>();
		// Image stamps of type 2 only set the zip flag, and type 0 stamps add their stampID in
		// list order. Stamps of any other type are left out of the key.
		boolean iszipContent = false;
		if ((null != cardInfoItem)&& ((null != cardInfoItem.cardImageStampItems) && (!cardInfoItem.cardImageStampItems.isEmpty()))) {
		    for (final ImageStampItem stampItem : cardInfoItem.cardImageStampItems) { 
				if(stampItem.type == 2) {
			        iszipContent = true;
					continue;
				} else
				if(stampItem.type == 0) {
					imageIds.add(stampItem.stampID);
				}
		    }
		}
		// With no type 0 stamp the list becomes the single ID "0", so the image part of the key is
		// never empty.
		if(imageIds.isEmpty()) {
			imageIds.add("0");
		}
		final StringBuilder imageoption = new StringBuilder();
		for (final String imageId : imageIds) {
			if (imageoption.length() > 0) {
				imageoption.append(",");
			}
			imageoption.append(imageId);
		}
		
		// Example: card "C1", template "5", no stamp, not enhanced, and stamps of type 0 "a", 2
		// "z" and 0 "b" give "C1/5/<category>/none/0/a,b/true", where <category> is the name
		// looked up for the template number. A null cardInfoItem gives
		// "C1/-2/<category>/none/0/0/false".
		StringBuilder keySb = new StringBuilder();
		
		//"cardIdentifier/templateNo/largecategory/sticker info/drawing enabled/imagelist/zipContentsFlag"
		keySb.append(cardIdentifier).append("/").append(templateNo).append("/").append(largecategory).append("/")
		     .append(stickerinfo).append("/").append(drawinginfo).append("/")
		     .append(imageoption).append("/").append(iszipContent) ;
		
		final String cardkey = keySb.toString();
		
		return cardkey;
	}
	
	/*
	 * カードの識別情報が一致しているか判断します(CardLogが無い場合は不一致)
	 */
	public static boolean isSameCardLog(final DBOrderStatusInfo targetStatusInfo, final DBOrderStatusInfo destStatusInfo) {
		boolean isSame = false;
		final DBOrderStatusInfo.CardLog targetCardLog = targetStatusInfo.getCardLog();
		final DBOrderStatusInfo.CardLog destCardLog = destStatusInfo.getCardLog();
		// The result is true only when both records carry a card log and their card identifiers
		// are equal strings. A missing log on either side counts as different.
		if((null != targetCardLog) && (null != destCardLog)) {
			isSame = targetCardLog.cardIdentifier.equals(destCardLog.cardIdentifier);
		}
		return isSame;
	}
	
	/*
	 * 直近24時間以内の未処理オーダー(イベント以外)を削除します。
	 */
	public void deleteExpiredOrders() {
		try {
			final YCDatabaseHelper helper = YCDatabaseHelper.getInstance(this.context);
			// Deletes the rows OrderStatusQuery picks as unprocessed, non-event orders dated
			// within the last 24 hours, which is the same set findAllOrderStatuses lists.
			new OrderStatusQuery(helper).deleteOldUnprocessedOrders();
		} finally {
			YCDatabaseHelper.release();		
		}
	}
	
	/**
	 * ORDERステータスの識別情報を元に、ORDER情報を取得します。
	 * @param orderIdentifier ORDERステータスの識別情報
	 * @param columns 取得したいカラム。指定しない場合は全カラムを対象
	 * @return DBORDERステータス情報
	 */
	public DBOrderStatusInfo findOrderStatusByIdentifier(final String orderIdentifier, final String ... columns) {		
		try {
			final YCDatabaseHelper helper = YCDatabaseHelper.getInstance(this.context);
			return new OrderStatusQuery(helper).findOrderStatusByIdentifier(orderIdentifier, columns);
		} finally {
			YCDatabaseHelper.release();		
		}
	}
	
	/*
	 * 処理済みオーダーに対する取得クエリー 
	 */
	public List<DBOrderStatusInfo> findOrderStatuses(final Integer year, final boolean doShippedOnly, final boolean includeCancelItems, final String ... columns) {
		
		try {
			final YCDatabaseHelper helper = YCDatabaseHelper.getInstance(this.context);
			return new OrderStatusQuery(helper).queryOrderStatuses(year, doShippedOnly, includeCancelItems, columns);
			
		} finally {
			YCDatabaseHelper.release();		
		}
	}

	/**
	 * ORDERステータス一式を取得します。
	 * @param columns 取得したいカラム。指定しない場合は全カラムを対象
	 * @return DBORDERステータス情報
	 */
	public List<DBOrderStatusInfo> findDefaultOrderStatuses(final String ... columns) {
		// A null year, no shipped-only filter and cancelled items included select every processed
		// order of any year, newest order date first.
		return findOrderStatuses(null, false, true, columns); // デフォルト取得は、キャンセルを含む全アイテムを対象とする
	}

	/**
	 * ORDERステータス一式(最新24時間、未処理のもの)を取得します。
	 * @param columns 取得したいカラム。指定しない場合は全カラムを対象
	 * @return DBORDERステータス情報
	 */
	public List<DBOrderStatusInfo> findAllOrderStatuses(final String ... columns) {
		try {
			final YCDatabaseHelper helper = YCDatabaseHelper.getInstance(this.context);
			return new OrderStatusQuery(helper).queryRecentOrderStatuses(columns);
		} finally {
			YCDatabaseHelper.release();		
		}
	}
}
