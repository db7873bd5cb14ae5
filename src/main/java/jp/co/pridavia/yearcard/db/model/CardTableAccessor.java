/*
 * Reads and deletes a card and the rows attached to it (selected photos, photos with their edit
 * info, labels, stamps, image stamps and background) through ORMLite. Each public method calls
 * YCDatabaseHelper.getInstance and then YCDatabaseHelper.release in a finally block, so release
 * also runs on early returns and exceptions. The delete methods first collect child identifiers
 * from the card's collections, then remove those rows with GenericDao. The load methods turn the
 * rows into card item objects and may write each photo's stored tmpImage bytes to a file cache,
 * depending on a LoadMode value. No transaction is opened here, and a SQLException is printed
 * rather than thrown.
 */
package jp.co.pridavia.yearcard.db.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.Where;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import jp.co.pridavia.yearcard.CardBackgroundItem;
import jp.co.pridavia.yearcard.CardImageItem;
import jp.co.pridavia.yearcard.CardImageStampItem;
import jp.co.pridavia.yearcard.CardLabelItem;
import jp.co.pridavia.yearcard.CardStampItem;
import jp.co.pridavia.yearcard.SelectPhotoImageItem;
import jp.co.pridavia.yearcard.db.entity.DBBackground;
import jp.co.pridavia.yearcard.db.entity.DBCard;
import jp.co.pridavia.yearcard.db.entity.DBContents;
import jp.co.pridavia.yearcard.db.entity.DBImageStamp;
import jp.co.pridavia.yearcard.db.entity.DBLabel;
import jp.co.pridavia.yearcard.db.entity.DBPhoto;
import jp.co.pridavia.yearcard.db.entity.DBPhotoEditInfo;
import jp.co.pridavia.yearcard.db.entity.DBSelectedPhoto;
import jp.co.pridavia.yearcard.db.entity.DBStamp;
import jp.co.pridavia.yearcard.db.tools.YCDatabaseHelper;
import jp.co.pridavia.yearcard.graphics.BitmapUtil;
import jp.co.pridavia.yearcard.jsondata.bean.ProductList;
import jp.co.pridavia.yearcard.storage.FileUtil;

public class CardTableAccessor {

	/**
	 * Used to obtain the database helper and, in the load methods, to check and write cache files.
	 */
	private final Context context;

	public CardTableAccessor(final Context context) {
		this.context = context;
	}

	/**
	 * Filled only by loadCardItems. stampItem is null when the card has no stamps, and productType
	 * comes from ProductList.Type.findType.
	 */
	public static class CardLoadResult {
		public String templateId;
		public ArrayList<CardImageItem> imageItems;
		public ArrayList<CardLabelItem> labelItems;
		public CardStampItem stampItem;
        public ArrayList<CardImageStampItem> imageStampItems;
		public CardBackgroundItem backgroundItem;
		public ProductList.Type productType;
	}


    /**
     * Result of loadSelectedCardItems. On top of what CardLoadResult holds, it adds the selected
     * photos and the card-level enhanced flag.
     */
    public static class SelectedImageCardImageAndLabelItems implements Serializable {
        public String templateId;
        public ArrayList<SelectPhotoImageItem> selectImageItems;
        public ArrayList<CardImageItem> cardImageItems;
        public ArrayList<CardLabelItem> cardLabelItems;
		public CardStampItem cardStampItem;
        public ArrayList<CardImageStampItem> cardImageStampItems;
		public CardBackgroundItem cardBackgroundItem;
		public boolean enhanced;
		public ProductList.Type productType;
	}

    /**
     * 処理モード
     */
    public static class LoadMode {
        /**
         * The load methods compare mode against these values with ==. MODE_ALL rewrites every
         * photo's cache file from tmpImage, and MODE_UNCACHED writes one only when the cache file
         * is missing. MODE_NONE, or any other value, writes none.
         */
        public static int MODE_NONE = -1;
        public static int MODE_ALL = 0;       // 全て
        public static int MODE_UNCACHED = 1;   // キャッシュがまだのアイテムのみ
    }

	/**
	 * Removes the selected photos, photos, photo edit infos, labels and stamps of the card with
	 * this identifier. The card row, its image stamps and its background are kept. An unknown
	 * identifier returns with nothing changed. A SQLException is printed, not thrown, so the
	 * caller cannot tell success from failure.
	 */
	public void deleteCardContents(final String identifier) {
		try {
			YCDatabaseHelper helper = YCDatabaseHelper.getInstance(context);
			Dao dao = helper.getDao(DBCard.class);
			Where where = dao.queryBuilder().where();
			where.eq("identifier", identifier);
			List result = dao.query(where.prepare());
			if (result == null || result.size() == 0) {
				return;
			}
			// If several rows shared the identifier, only the first returned is used.
			DBCard dbCard = (DBCard)result.get(0);

			Collection<DBSelectedPhoto> selectPhotos =
                    dbCard.selectedPhotos;
			// Every identifier list is complete before the first delete runs.
			List<String> selectedPhotoIds = new ArrayList<>();
			for(DBSelectedPhoto
					photo : selectPhotos){
				selectedPhotoIds.add(photo.identifier);
			}
			
			Collection<DBPhoto> dbPhotos =
                    dbCard.photos;
			List<String> photoIds = new ArrayList<>();
            List<String> photoEditInfoIds = new ArrayList<>();
			for(DBPhoto dbPhoto : dbPhotos){
				photoIds.add(dbPhoto.identifier);

				// Edit info is reached only through its photo, so its identifier is read here.
				// Photos without edit info add nothing to photoEditInfoIds.
				DBContents dbContents = dbPhoto.getPhotoEditInfo();

				if (dbContents != null) {
                    photoEditInfoIds.add(dbContents.identifier);
				}
			}
			Collection<DBLabel> dbLabels =
					dbCard.labels;
			List<String> labelIds = new ArrayList<>();
			for(DBLabel label : dbLabels){
				labelIds.add(label.identifier);
			}
			
			Collection<DBStamp> dbStamps =
                    dbCard.stamps;
			List<String> stampIds = new ArrayList<>();
			for(DBStamp stamp : dbStamps){
				stampIds.add(stamp.identifier);
			}


            GenericDao selectedPhotoDao;
            // The zero-length arrays hold no rows; only their element type tells the DAOs apart.
            selectedPhotoDao = new GenericDao<>(helper, new DBSelectedPhoto[0]);
            GenericDao photoDao;
            photoDao = new GenericDao<>(helper, new DBPhoto[0]);
            GenericDao photoEditInfoDao;
            photoEditInfoDao = new GenericDao<>(helper, new DBPhotoEditInfo[0]);
            GenericDao labelDao;
            labelDao = new GenericDao<>(helper, new DBLabel[0]);
            GenericDao stampDao;
            stampDao = new GenericDao<>(helper, new DBStamp[0]);
            // A list can be empty; for example, a card without labels passes an empty labelIds.
            selectedPhotoDao.deleteByIdentifiers(selectedPhotoIds);
            photoDao.deleteByIdentifiers(photoIds);
            photoEditInfoDao.deleteByIdentifiers(photoEditInfoIds);
            labelDao.deleteByIdentifiers(labelIds);
            stampDao.deleteByIdentifiers(stampIds);

            // バックグラウンドはそのまま残す
			
		} catch (SQLException e) {
			// Deletes that completed before the exception stay in effect.
			e.printStackTrace();
		} finally {
			YCDatabaseHelper.release();
		}
	}

	/**
	 * Deletes the card row and all of its children, image stamps included, but keeps the
	 * background. A card with this identifier must exist. With no match, result.get(0) throws
	 * IndexOutOfBoundsException, which is not a SQLException, so it reaches the caller after
	 * release runs.
	 */
	public void deleteCard(final String identifier) {
		try {
			YCDatabaseHelper helper = YCDatabaseHelper.getInstance(context);
			Dao dao = helper.getDao(DBCard.class);
			Where where = dao.queryBuilder().where();
			where.eq("identifier", identifier);
			List result = dao.query(where.prepare());
            DBCard dbCard = (DBCard)result.get(0);
            Collection<DBSelectedPhoto> selectPhotos =
                    dbCard.selectedPhotos;
            List<String> selectedPhotoIds = new ArrayList<>();
            for(DBSelectedPhoto
                    photo : selectPhotos){
                selectedPhotoIds.add(photo.identifier);
            }

            Collection<DBPhoto> dbPhotos =
                    dbCard.photos;
            List<String> photoIds = new ArrayList<>();
            List<String> photoEditInfoIds = new ArrayList<>();
            for(DBPhoto dbPhoto : dbPhotos){
                photoIds.add(dbPhoto.identifier);

                DBContents dbContents = dbPhoto.getPhotoEditInfo();

                if (dbContents != null) {
                    photoEditInfoIds.add(dbContents.identifier);
                }
            }
			Collection<DBLabel> dbLabels =
					dbCard.labels;
            List<String> labelIds = new ArrayList<>();
            for(DBLabel label : dbLabels){
                labelIds.add(label.identifier);
            }

			Collection<DBStamp> dbStamps =
                    dbCard.stamps;
            List<String> stampIds = new ArrayList<>();
            for(DBStamp stamp : dbStamps){
                stampIds.add(stamp.identifier);
            }

            Collection<DBImageStamp> dbImageStamps =
                    dbCard.imageStamps;
            List<String> imageStampIds = new ArrayList<>();
            for(DBImageStamp imageStamp : dbImageStamps){
                imageStampIds.add(imageStamp.identifier);
            }

            GenericDao cardDao;
            cardDao = new GenericDao<>(helper,
                    new DBCard[0]);
            GenericDao selectedPhotoDao;
            selectedPhotoDao = new GenericDao<>(helper,
                    new DBSelectedPhoto[0]);
            GenericDao photoDao;
            photoDao = new GenericDao<>(helper,
                    new DBPhoto[0]);
            GenericDao photoEditInfoDao;
            photoEditInfoDao = new GenericDao<>(helper,
                    new DBPhotoEditInfo[0]);
            GenericDao labelDao;
            labelDao = new GenericDao<>(helper,
                    new DBLabel[0]);
            GenericDao stampDao;
            stampDao = new GenericDao<>(helper,
                    new DBStamp[0]);
            GenericDao imageStampDao;
            imageStampDao = new GenericDao<>(helper,
                    new DBImageStamp[0]);

            // The card row goes first. The child identifiers are already held in lists, so the
            // deletes that follow do not read from the card.
            cardDao.deleteByIdentifier(identifier);
            imageStampDao.deleteByIdentifiers(imageStampIds);
            selectedPhotoDao.deleteByIdentifiers(selectedPhotoIds);
            photoDao.deleteByIdentifiers(photoIds);
            photoEditInfoDao.deleteByIdentifiers(photoEditInfoIds);
            labelDao.deleteByIdentifiers(labelIds);
            stampDao.deleteByIdentifiers(stampIds);

			// バックグラウンドはそのまま残す
			
		} catch (SQLException e) {
			e.printStackTrace();
        } finally {
            YCDatabaseHelper.release();
		}
	}

	/**
	 * 指定されたIdentifierのレコードを取得する。
	 * returnFieldsを指定することで、ロードするカラム名を
	 * 指定できる。
	 *
	 * @param returnFields 取得するカラム名。指定しない場合すべてのカラムが取得される
	 */
	public DBCard findCard(final String id, final String... returnFields) {
		// There is no catch here, so a failure inside CardQuery reaches the caller, while release
		// still runs. Passing no returnFields sends an empty array, which the javadoc says loads
		// every column.
		try {
			YCDatabaseHelper helper = YCDatabaseHelper.getInstance(context);
			CardQuery cardQuery = new CardQuery(helper);
			return cardQuery.findCardByIdentifier(id, returnFields);
        } finally {
			YCDatabaseHelper.release();
        }
	}

	public List<DBCard> findCards(final String... returnFields) {
		// Same pattern as findCard, applied to all cards.
		try {
			YCDatabaseHelper helper = YCDatabaseHelper.getInstance(context);
			CardQuery cardQuery = new CardQuery(helper);
			return cardQuery.findAllCards(returnFields);
        } finally
        {
            YCDatabaseHelper.release();
        }
	}

	/**
	 * Builds a CardLoadResult for the card. It returns null both when no card matches and when a
	 * SQLException occurs, so callers cannot tell the two apart.
	 */
	public CardLoadResult loadCardItems(final String identifier, int mode) {
		CardLoadResult result = null;
		
		Dao dao = null;
		try {
			OrmLiteSqliteOpenHelper helper =
                    YCDatabaseHelper.getInstance(context);
			dao = helper.getDao(DBCard.class);
			Where where = dao.queryBuilder().where();
			where.eq("identifier", identifier);
			List cards = dao.query(where.prepare());
			if (cards == null || cards.size() == 0) {
				return null;
			}
			
			DBCard card = (DBCard)cards.get(0);
			
			
			ArrayList<CardImageItem> cardImageItems = new ArrayList<>();
			Collection<DBPhoto> dbPhotos = card.photos;
			for(DBPhoto dbPhoto : dbPhotos){
				CardImageItem item = new CardImageItem();
				// 写真
				item.photoIdentifier = dbPhoto.identifier;
				item.path = dbPhoto.assetIdentifier;
                // With MODE_UNCACHED, an existing cache file skips the decode and a missing one
                // triggers it. With MODE_ALL, the file is rewritten on every call.
                if (mode == LoadMode.MODE_ALL ||
                        (mode == LoadMode.MODE_UNCACHED &&
                                !FileUtil.cachedFileExists(context,
                                item.getTmpBitmapCacheFileTitle()))) {

                    byte[] imgBuf = dbPhoto.tmpImage;
                    if (imgBuf != null) {
                        // Decodes the stored bytes, writes the bitmap to the native cache under
                        // the item's title, and recycles it at once because nothing else here
                        // keeps it. A photo with null tmpImage gets no cache file.
                        Bitmap bmp = BitmapFactory.decodeByteArray(imgBuf, 0, imgBuf.length);
                        BitmapUtil.saveToNativeCache(context, bmp, item.getTmpBitmapCacheFileTitle());
                        bmp.recycle();
                    }
                }
				// 写真エディット情報
				DBPhotoEditInfo photoEditInfo = dbPhoto.getPhotoEditInfo();
				if (photoEditInfo != null) {
					item.photoEditInfoIdentifier = photoEditInfo.identifier;
					// If the stored rotation has a fraction, the (int) cast truncates toward zero;
					// for example, 89.7 becomes 89 and -0.5 becomes 0.
					item.rotation = (int)photoEditInfo.rotation;
					item.scale = photoEditInfo.scale;
					Point point = photoEditInfo.getTranslationPoint();
					item.translationX = point.x;
					item.translationY = point.y;
					item.enhanced = photoEditInfo.enhanced;
				}
				// A photo without edit info is added with the item's default rotation, scale,
				// translation and enhanced values.
				cardImageItems.add(item);
			}
			// ラベル
			ArrayList<CardLabelItem> cardLabelItems = new ArrayList<>();
			Collection<DBLabel> dbLabels =
                    card.labels;
			for(DBLabel label : dbLabels){
				CardLabelItem item = new CardLabelItem(label);
				item.labelIdentifier = label.identifier;
				item.text = label.text;
				item.modified = label.modified;
				cardLabelItems.add(item);
			}
			// スタンプ
			Collection<DBStamp> dbStamps =
                    card.stamps;
			CardStampItem stampItem;
			// Only one stamp reaches the result: the first one the collection's iterator yields.
			if(dbStamps.size() == 0) {
				stampItem = null;
			} else {
				DBStamp stamp = dbStamps.iterator().next();
				stampItem = new CardStampItem(stamp);
			}
            // 画像スタンプ
            ArrayList<CardImageStampItem> cardImageStampItems = new ArrayList<>();
            Collection<DBImageStamp> dbImageStamps =
                    card.imageStamps;
            for(DBImageStamp stamp : dbImageStamps){
                CardImageStampItem item = new CardImageStampItem(stamp);
                cardImageStampItems.add(item);
            }
			// カード背景
            if (card.background != null) {
                Dao backgroundDao = helper.getDao(DBBackground.class);
                backgroundDao.refresh(card.background);
            }
            CardBackgroundItem backgroundItem =
					new CardBackgroundItem(card.background);

			result = new CardLoadResult();
			result.templateId = card.templateStringID;
			result.imageItems = cardImageItems;
			result.labelItems = cardLabelItems;
			result.stampItem = stampItem;
            result.imageStampItems = cardImageStampItems;
			result.backgroundItem = backgroundItem;
			result.productType = ProductList.Type.findType(card.productType);
		} catch (SQLException e) {
			e.printStackTrace();
        } finally {
			YCDatabaseHelper.release();
		}
		
		// Stays null if no card matched or a SQLException was caught.
		return result;
	}

    /**
     * Loads the same parts as loadCardItems, plus the card's selected photos and its enhanced
     * flag. Here mode governs only the selected-photo cache.
     */
    public SelectedImageCardImageAndLabelItems loadSelectedCardItems(
            final String identifier, int mode) {
        SelectedImageCardImageAndLabelItems result = null;

        Dao dao = null;
        try {
            OrmLiteSqliteOpenHelper helper =
                    YCDatabaseHelper.getInstance(context);
            dao = helper.getDao(DBCard.class);
            Where where = dao.queryBuilder().where();
            where.eq("identifier", identifier);
            List cards = dao.query(where.prepare());
            if (cards == null || cards.size() == 0) {
                return null;
            }
            DBCard card = (DBCard)cards.get(0);
            //厳選写真
            ArrayList<SelectPhotoImageItem> selectImageItems = new ArrayList<>();
            Collection<DBSelectedPhoto> dbSelectPhotos = card.selectedPhotos;
            for(DBSelectedPhoto dbSelectPhoto : dbSelectPhotos){
                SelectPhotoImageItem item = new SelectPhotoImageItem();
                // 写真
                item.photoIdentifier = dbSelectPhoto.identifier;
                item.path = dbSelectPhoto.assetIdentifier;
                if (mode == LoadMode.MODE_ALL ||
                        (mode == LoadMode.MODE_UNCACHED &&
                                !FileUtil.cachedFileExists(context,
                                        item.getTmpBitmapCacheFileTitle()))) {

                    byte[] imgBuf = dbSelectPhoto.tmpImage;
                    if (imgBuf != null) {
                        Bitmap bmp = BitmapFactory.decodeByteArray(imgBuf, 0, imgBuf.length);
                        BitmapUtil.saveToNativeCache(context, bmp, item.getTmpBitmapCacheFileTitle());
                        bmp.recycle();
                    }
                }
                selectImageItems.add(item);
            }
            //加工写真
            ArrayList<CardImageItem> cardImageItems = new ArrayList<>();
            Collection<DBPhoto> dbPhotos = card.photos;
            for(DBPhoto dbPhoto : dbPhotos){
                CardImageItem item = new CardImageItem();
                // 写真
                item.photoIdentifier = dbPhoto.identifier;
                item.path = dbPhoto.assetIdentifier;
                // Unlike in loadCardItems, the processed photos' tmpImage is decoded and cached on
                // every call, whatever mode is given.
                byte[] imgBuf = dbPhoto.tmpImage;
                if (imgBuf != null) {
                    Bitmap bmp = BitmapFactory.decodeByteArray(imgBuf, 0, imgBuf.length);
                    BitmapUtil.saveToNativeCache(context, bmp, item.getTmpBitmapCacheFileTitle());
                    bmp.recycle();
                }
                // 写真エディット情報
                DBPhotoEditInfo photoEditInfo = dbPhoto.getPhotoEditInfo();
                if (photoEditInfo != null) {
                    item.photoEditInfoIdentifier = photoEditInfo.identifier;
                    item.rotation = (int)photoEditInfo.rotation;
                    item.scale = photoEditInfo.scale;
                    Point point = photoEditInfo.getTranslationPoint();
                    item.translationX = point.x;
                    item.translationY = point.y;
                    item.enhanced = photoEditInfo.enhanced;
                }
                cardImageItems.add(item);
            }
            // ラベル
            ArrayList<CardLabelItem> cardLabelItems = new ArrayList<>();
            Collection<DBLabel> dbLabels =
                    card.labels;
            for(DBLabel label : dbLabels){
                CardLabelItem item = new CardLabelItem(label);
                item.labelIdentifier = label.identifier;
                item.text = label.text;
                item.modified = label.modified;
                cardLabelItems.add(item);
            }
            // スタンプ
            Collection<DBStamp> dbStamps =
                    card.stamps;
            CardStampItem stampItem;
            if(dbStamps.size() == 0) {
                stampItem = null;
            } else {
                DBStamp stamp = dbStamps.iterator().next();
                stampItem = new CardStampItem(stamp);
            }
            // 画像スタンプ
            ArrayList<CardImageStampItem> cardImageStampItems = new ArrayList<>();
            Collection<DBImageStamp> dbImageStamps =
                    card.imageStamps;
            for(DBImageStamp stamp : dbImageStamps){
                CardImageStampItem item = new CardImageStampItem(stamp);
                cardImageStampItems.add(item);
            }
            // カード背景
            if (card.background != null) {
                Dao backgroundDao = helper.getDao(DBBackground.class);
                backgroundDao.refresh(card.background);
            }
            CardBackgroundItem cardBackgroundItem = new CardBackgroundItem(card.background);

            result = new SelectedImageCardImageAndLabelItems();
            result.templateId = card.templateStringID;
            // The card-level enhanced flag is copied next to the per-photo flags taken from each
            // edit info.
            result.enhanced = card.enhanced;
            result.selectImageItems = selectImageItems;
            result.cardImageItems = cardImageItems;
            result.cardLabelItems = cardLabelItems;
            result.cardStampItem = stampItem;
            result.cardImageStampItems = cardImageStampItems;
            result.cardBackgroundItem = cardBackgroundItem;
            result.productType = ProductList.Type.findType(card.productType);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            YCDatabaseHelper.release();
        }
        // Null when no card matched or a SQLException was caught.
        return result;
    }
}
