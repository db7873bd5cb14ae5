/*
 * Maps one order record as an ORMLite row. It holds pricing, shipping, delivery and event fields,
 * a packed cardLog string, and the card itself as bytes. The original image digest and URL are
 * private byte arrays that are reached only through Blowfish encrypt and decrypt helpers, which
 * share one key. getCardLog parses the slash-separated cardLog text into a new CardLog object on
 * each call. getProductType derives the product kind from articleID.
 */
package jp.co.pridavia.yearcard.db.entity;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

import jp.co.pridavia.yearcard.api.YearCardUtils;
import jp.co.pridavia.yearcard.crypto.CryptoUtil;
import jp.co.pridavia.yearcard.jsondata.bean.ProductList;

@DatabaseTable
public class DBOrderStatusInfo extends DBContents
{
	/**
	 * Two named integer values, 0 and 1. Nothing in this class reads or writes them.
	 */
	public static final int ORDER_PROCESS_STATUS_PROCESSING = 0;
	public static final int ORDER_PROCESS_STATUS_COMPLETED = 1;
	
	/**
	 * A plain holder that getCardLog fills. Each field keeps the default written here when its
	 * slot is missing from the stored text.
	 */
	public static class CardLog
	{
		public String cardIdentifier = null;
		/**
		 * This default string is kept when the stored log has fewer than two slots.
		 */
		public String templateNo = "-2";
		public String categoryName = null;
		public String stampLabel = null;
		public boolean enhanced = false;
		public String[] imageStamps = null;
		public boolean usePetaPhoto = false;
	}
	
	/**
	 * Both Blowfish helpers use this key. Bytes written under one key cannot be read back with a
	 * different one.
	 */
	private static final String CIPHER_KEY = "CIPHER_KEY_PLACEHOLDER";
	
	public static final String COLUMN_NAME_ORDER_TYPE = "orderType";
	public static final String COLUMN_NAME_ORIGINAL_MD5 = "originalMD5";
	public static final String COLUMN_NAME_ORIGINAL_URL = "originalURL";
	public static final String COLUMN_NAME_CARD_LOG = "cardLog";
	public static final String COLUMN_NAME_TEMPLATE_ID = "templateId";
	public static final String COLUMN_NAME_TEMPLATE_STRING_ID = "templateStringId";
	public static final String COLUMN_NAME_YEAR = "year";
	public static final String COLUMN_NAME_CARD_TYPE = "cardType";
	public static final String COLUMN_NAME_NON_PREVIEW = "nonPreview";
	public static final String COLUMN_NAME_IS_EVENT = "isEvent";
	public static final String COLUMN_NAME_HIDDEN_BANNER = "hiddenBanner";
	public static final String COLUMN_NAME_ORDER_STATUS = "orderStatus";
	public static final String COLUMN_NAME_ORDER_PROCESS_STATUS = "orderProcessStatus";
	public static final String COLUMN_NAME_THUMBNAIL_IDENTIFIER = "thumbnailIdentifier";
	public static final String COLUMN_NAME_CARD_BYTES = "cardBytes";
	public static final String COLUMN_NAME_PHOTOS_BYTES = "photosBytes";
	public static final String COLUMN_NAME_PHOTO_EDIT_INFOS_BYTES = "photoEditInfosBytes";
	public static final String COLUMN_NAME_SELECTED_PHOTOS_BYTES = "selectedPhotosBytes";
	public static final String COLUMN_NAME_LABELS_BYTES = "labelsBytes";
	public static final String COLUMN_NAME_STAMPS_BYTES = "stampsBytes";
	public static final String COLUMN_NAME_SHIP_TYPE = "shipType";
	public static final String COLUMN_NAME_DELIVERY_STATUS = "deliveryStatus";
	public static final String COLUMN_NAME_DELIVERY_TRACKING_NUMBER = "deliveryTrackingNumber";
	public static final String COLUMN_NAME_QUANTITY = "quantity";
	public static final String COLUMN_NAME_PRICE_TABLE = "priceTable";
	public static final String COLUMN_NAME_ARTICLE_ID = "articleID";
	public static final String COLUMN_NAME_COUPON_ID = "couponID";
	public static final String COLUMN_NAME_SESSION = "session";
	public static final String COLUMN_NAME_APP_ID = "appID";
	public static final String COLUMN_NAME_ORDER_COMPLETE_URL = "orderCompleteUrl";
	public static final String COLUMN_NAME_EVENT_NAME = "eventName";
	public static final String COLUMN_NAME_F_TAG_1 = "fTag1";
	public static final String COLUMN_NAME_F_TAG_2 = "fTag2";
	public static final String COLUMN_NAME_F_TAG_3 = "fTag3";
	public static final String COLUMN_NAME_TOTAL = "total";
	public static final String COLUMN_NAME_PRINT_TOTAL = "printTotal";
	public static final String COLUMN_NAME_PAYMENT_FEE = "paymentFee";
	public static final String COLUMN_NAME_SHIP_FEE = "shipFee";
	public static final String COLUMN_NAME_ORDER_DATE = "orderDate";
	public static final String COLUMN_NAME_DELIVERY_DATE = "deliveryDate";
	public static final String COLUMN_NAME_ORDER_SHIP_DATE = "orderShipDate";
	
	/**
	 * Private, so callers must go through setOriginalMD5WithEncrypt and getOriginalMD5WithDecrypt
	 * rather than touching the raw ciphertext.
	 */
	@DatabaseField( dataType = DataType.BYTE_ARRAY, columnName = COLUMN_NAME_ORIGINAL_MD5 )
	private byte[] originalMD5;
	
	/**
	 * Encrypted the same way as originalMD5, with the same key.
	 */
	@DatabaseField( dataType = DataType.BYTE_ARRAY, columnName = COLUMN_NAME_ORIGINAL_URL )
	private byte[] originalURL;
	
	/**
	 * A slash-separated record read by getCardLog. The slot order is identifier, template number,
	 * category, stamp label, enhanced flag, comma-separated image stamps, and the peta-photo flag.
	 */
	@DatabaseField( columnName = COLUMN_NAME_CARD_LOG )
	public String cardLog;
	
	@DatabaseField( columnName = COLUMN_NAME_TEMPLATE_ID )
	public int templateId;
	
	@DatabaseField( columnName = COLUMN_NAME_TEMPLATE_STRING_ID )
	public String templateStringId;
	
	@DatabaseField( columnName = COLUMN_NAME_YEAR )
	public String year;
	
	@DatabaseField( columnName = COLUMN_NAME_CARD_TYPE )
	public int cardType;
	
	@DatabaseField( columnName = COLUMN_NAME_NON_PREVIEW )
	public int nonPreview;
	
	@DatabaseField( columnName = COLUMN_NAME_IS_EVENT )
	public boolean isEvent;
	
	@DatabaseField( columnName = COLUMN_NAME_HIDDEN_BANNER )
	public boolean hiddenBanner;
	
	@DatabaseField( columnName = COLUMN_NAME_ORDER_STATUS )
	public int orderStatus;
	
	@DatabaseField( columnName = COLUMN_NAME_ORDER_PROCESS_STATUS )
	public int orderProcessStatus;
	
	@DatabaseField( columnName = COLUMN_NAME_THUMBNAIL_IDENTIFIER )
	public String thumbnailIdentifier;
	
	/**
	 * The card stored as a BYTE_ARRAY blob.
	 */
	@DatabaseField( dataType = DataType.BYTE_ARRAY, columnName = COLUMN_NAME_CARD_BYTES )
	public byte[] cardBytes;
	
	@DatabaseField( columnName = COLUMN_NAME_SHIP_TYPE )
	public int shipType;
	
	@DatabaseField( columnName = COLUMN_NAME_DELIVERY_STATUS )
	public int deliveryStatus;
	
	@DatabaseField( columnName = COLUMN_NAME_DELIVERY_TRACKING_NUMBER )
	public String deliveryTrackingNumber;
	
	@DatabaseField( columnName = COLUMN_NAME_QUANTITY )
	public int quantity;
	
	@DatabaseField( columnName = COLUMN_NAME_PRICE_TABLE )
	public int priceTable;
	
	@DatabaseField( columnName = COLUMN_NAME_ARTICLE_ID )
	public int articleID;
	
	@DatabaseField( columnName = COLUMN_NAME_COUPON_ID )
	public String couponID;
	
	@DatabaseField( columnName = COLUMN_NAME_SESSION )
	public String session;
	
	@DatabaseField( columnName = COLUMN_NAME_APP_ID )
	public String appID;
	
	@DatabaseField( columnName = COLUMN_NAME_ORDER_COMPLETE_URL )
	public String orderCompleteUrl;
	
	@DatabaseField( columnName = COLUMN_NAME_EVENT_NAME )
	public String eventName;
	
	@DatabaseField( columnName = COLUMN_NAME_F_TAG_1 )
	public String fTag1;
	
	@DatabaseField( columnName = COLUMN_NAME_F_TAG_2 )
	public String fTag2;
	
	@DatabaseField( columnName = COLUMN_NAME_F_TAG_3 )
	public String fTag3;
	
	@DatabaseField( columnName = COLUMN_NAME_TOTAL )
	public int total;
	
	@DatabaseField( columnName = COLUMN_NAME_PRINT_TOTAL )
	public int printTotal;
	
	@DatabaseField( columnName = COLUMN_NAME_PAYMENT_FEE )
	public int paymentFee;
	
	@DatabaseField( columnName = COLUMN_NAME_SHIP_FEE )
	public int shipFee;
	
	/**
	 * DATE_LONG stores the date as a long of epoch milliseconds rather than as a formatted string.
	 */
	@DatabaseField( columnName = COLUMN_NAME_ORDER_DATE, dataType = DataType.DATE_LONG )
	public Date orderDate;
	
	@DatabaseField( columnName = COLUMN_NAME_DELIVERY_DATE, dataType = DataType.DATE_LONG )
	public Date deliveryDate;
	
	@DatabaseField( columnName = COLUMN_NAME_ORDER_SHIP_DATE, dataType = DataType.DATE_LONG )
	public Date orderShipDate;
	
	@DatabaseField( columnName = COLUMN_NAME_ORDER_TYPE )
	public int orderType;
	
	/**
	 * Returns the Silver type id when YearCardUtils.isSilverCode accepts articleID and the Print
	 * type id otherwise. The result depends only on articleID, not on cardType or orderType.
	 */
	public int getProductType()
	{
		return ( YearCardUtils.isSilverCode( articleID ) ? ProductList.Type.Silver : ProductList.Type.Print ).getTypeId();
	}
	
	/**
	 * Decrypts the stored bytes with the shared key, so its result is whatever string was last
	 * passed to setOriginalMD5WithEncrypt.
	 */
	public String getOriginalMD5WithDecrypt()
	{
		return CryptoUtil.decryptBlowfish( CIPHER_KEY, originalMD5 );
	}
	
	public void setOriginalMD5WithEncrypt( String raw )
	{
		this.originalMD5 = CryptoUtil.encryptBlowfish( CIPHER_KEY, raw );
	}
	
	/**
	 * Returns null when no log is stored. Otherwise it builds a fresh CardLog on each call,
	 * without caching.
	 */
	public CardLog getCardLog()
	{
		if( cardLog == null ) {
			return null;
		}
		
		CardLog log = new CardLog();
		
		// fields are separated by "/" in a fixed order
		String[] contents = cardLog.split( "/" );
		for( int i = 0; i < contents.length; i++ ) {
			String val = contents[i];
			try {
				switch( i ) {
				case 0:
					log.cardIdentifier = val;
					break;
				case 1:
					log.templateNo = val;
					break;
				case 2:
					log.categoryName = val;
					break;
				case 3:
					log.stampLabel = val;
					break;
				case 4:
					// Only the number 1 sets enhanced. A non-numeric value such as "x" throws
					// NumberFormatException, which is caught below, so enhanced stays false and
					// parsing goes on with the next slot.
					log.enhanced = Integer.parseInt( val ) == 1 ? true : false;
					break;
				case 5:
					// An empty slot leaves imageStamps null rather than setting a one-element
					// array holding "". For example, "a,b" gives two entries.
					if( !val.isEmpty() ) {
						log.imageStamps = val.split( "," );
					}
					break;
				case 6:
					// Boolean.valueOf is true only for "true", in any letter case. Any other text
					// gives false.
					log.usePetaPhoto = Boolean.valueOf( val );
					break;
				// Slots past the seventh are ignored.
				default:
					break;
				}
			} catch( NumberFormatException e ) {
				e.printStackTrace();
			}
		}
		
		return log;
	}
	
	public String getOriginalURLWithDecrypt()
	{
		return CryptoUtil.decryptBlowfish( CIPHER_KEY, originalURL );
	}
	
	/**
	 * Overwrites the stored ciphertext. getOriginalURLWithDecrypt reverses this with the same key.
	 */
	public void setOriginalURLWithEncrypt( String raw )
	{
		this.originalURL = CryptoUtil.encryptBlowfish( CIPHER_KEY, raw );
	}
}
