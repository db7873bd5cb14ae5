/*
 * Decides whether a card being edited differs from the card saved in the database under the same
 * identifier. The stored DBCard is loaded through ORMLite, and its template, photos, labels,
 * stamp, selected photos, image stamps and background are compared in that order with the editor's
 * values, returning true at the first difference. Collections are compared first by size and then
 * by position, so the saved collections are expected to iterate in the same order as the editor
 * lists. A card with no identifier, or any SQLException, counts as changed, while an identifier
 * with no saved row counts as unchanged.
 */
package jp.co.pridavia.yearcard.util;

import android.content.Context;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import jp.co.pridavia.yearcard.CardEditBackgroundItem;
import jp.co.pridavia.yearcard.CardEditCardInfo;
import jp.co.pridavia.yearcard.CardEditImageItem;
import jp.co.pridavia.yearcard.CardEditImageStampItem;
import jp.co.pridavia.yearcard.CardEditLabelItem;
import jp.co.pridavia.yearcard.CardEditStampItem;
import jp.co.pridavia.yearcard.ImageStampItem;
import jp.co.pridavia.yearcard.SelectPhotoImageItem;
import jp.co.pridavia.yearcard.db.entity.DBBackground;
import jp.co.pridavia.yearcard.db.entity.DBCard;
import jp.co.pridavia.yearcard.db.entity.DBImageStamp;
import jp.co.pridavia.yearcard.db.entity.DBLabel;
import jp.co.pridavia.yearcard.db.entity.DBPhoto;
import jp.co.pridavia.yearcard.db.entity.DBPhotoContent;
import jp.co.pridavia.yearcard.db.entity.DBPhotoEditInfo;
import jp.co.pridavia.yearcard.db.entity.DBSelectedPhoto;
import jp.co.pridavia.yearcard.db.entity.DBStamp;
import jp.co.pridavia.yearcard.db.tools.YCDatabaseHelper;
import jp.co.pridavia.yearcard.jsondata.bean.ProductList;

/**
 * カードの状態が変更されているかをチェックするクラス
 */

public class CardChangeChecker {
    /**
     * Cardの状態が変更されているかをチェックする。
     *
     * @param context     Context
     * @param identifier  Cardのidentifier
     * @param cardInfo    カード編集情報
     * @param templateStringId     CardのTemplate
     * @param photos      Cardの写真
     * @param labels      Cardのラベル
     * @param stampInfo   Cardのスタンプ
     * @param selectPhoto Cardの選択写真
     * @param imageStamps Cardの画像スタンプ
     * @param background  Cardの背景
     * @param type        商品種別
     * @return 変更されていればtrue
     */

    public static boolean isCardChanged(Context context, String identifier, CardEditCardInfo cardInfo,
                                        String templateStringId, ArrayList<CardEditImageItem> photos,
                                        ArrayList<CardEditLabelItem> labels, CardEditStampItem stampInfo,
                                        ArrayList<SelectPhotoImageItem> selectPhoto, ArrayList<CardEditImageStampItem> imageStamps,
                                        CardEditBackgroundItem background, ProductList.Type type) {
        // A null identifier means the card has never been stored, so there is nothing to compare
        // against and it is treated as changed.
        if (identifier == null) {
            return true;
        }
        try {
            boolean ischanged = false;
            OrmLiteSqliteOpenHelper database = YCDatabaseHelper.getInstance(context);
            Dao<DBCard, Object> dao = database.getDao(DBCard.class);
            QueryBuilder<DBCard, Object> cardQueryBuilder = dao.queryBuilder();
            Where<DBCard, Object> where = cardQueryBuilder.where();
            where.eq("identifier", identifier);
            // Only the first row for the identifier is used; an empty result returns false, not
            // true.
            List<DBCard> cardList = dao.query(where.prepare());
            if (cardList == null || cardList.size() == 0) return false;
            DBCard cardinfo = cardList.get(0);

            // テンプレートに変更があればtrueを返す。
            if (!TextFormatUtil.equalsSafe(cardinfo.templateStringID, templateStringId) || cardinfo.enhanced != cardInfo.allDay || cardinfo.productType != type.getTypeId()) {
                return true;
            }

            // 写真
            // サイズ比較
            int sizePhoto = (cardinfo.photos != null) ? cardinfo.photos.size() : 0;
            // Null collections count as size 0, so null and empty are treated as equal.
            int addphotos = (photos != null) ? photos.size() : 0;
            if (sizePhoto != addphotos) {
                return true;
            }
            // ファイル名
            if (addphotos > 0) {
                // The saved collection is copied into a list so it can be indexed in step with the
                // editor's list.
                List<DBPhoto> proList = new ArrayList<DBPhoto>();
                for (DBPhoto entity : cardinfo.photos) {
                    proList.add(entity);
                }
                for (int i = 0; i < photos.size(); i++) {
                    DBPhoto photo = proList.get(i);
                    // Only the first edit info of each saved photo is compared, so each saved
                    // photo must have at least one.
                    DBPhotoEditInfo photoEditInfo = photo.photoEditInfos.iterator().next();
                    CardEditImageItem photosTemp = photos.get(i);
                    // A slot where both the asset identifier and the path are null is skipped
                    // entirely, including its edit values.
                    if (photo.assetIdentifier != null || photosTemp.path != null) {
                        if ((photo.assetIdentifier == null && photosTemp.path != null)
                                ||
                                (photo.assetIdentifier != null && photosTemp.path == null)
                                ||
                                !photo.assetIdentifier.equals(photosTemp.path)) {
                            return true;
                        }
                        // 回転値,倍率,色調補正,位置 rotation, scale, enhanced, translation
                        if (photoEditInfo.rotation != photosTemp.rotation
                                || photoEditInfo.scale != photosTemp.scale
                                || photoEditInfo.enhanced != photosTemp.enhanced
                                || !photoEditInfo.translation.equals(String.format("{%1$d,%2$d}",
										photosTemp.getTranslationX(), photosTemp.getTranslationY()))) {
                            return true;
                        }
                    }
                }
            }

            // テキスト
            // サイズ比較
            int database_text = (cardinfo.labels != null) ? cardinfo.labels.size() : 0;
            int template_text = (labels != null) ? labels.size() : 0;
            if (database_text != template_text) {
                return true;
            }
            // プロパティ
            if (template_text > 0) {
                // The saved labels are walked with an iterator alongside the index into the editor
                // list; the sizes were already checked equal above.
                Iterator<DBLabel> labelIterator = cardinfo.labels.iterator();
                for (int i = 0; i < labels.size(); i++) {
                    DBLabel label = labelIterator.next();
                    CardEditLabelItem next = labels.get(i);
                    // text, modified, r, g, b, orientation, alignment, x, y,
                    // height, width, fontSize, shadow, fontName
                    if (!label.text.equals(next.text)
                            || label.modified != next.modified
                            || label.r != next.r
                            || label.g != next.g
                            || label.b != next.b
							|| label.orientation != next.orientation
                            || label.alignment != next.alignment
                            || label.x != next.x
                            || label.y != next.y
                            || label.height != next.height
                            || label.width != next.width
                            || label.fontSize != next.fontSize
                            || label.shadow != next.shadow
                            || !next.fontName.equals(label.fontName)) {
                        return true;
                    }
                }
            }
            // スタンプ
            DBStamp database_stamp_info = null;
            // Only the first saved stamp is compared; any further stamps are ignored.
            if (cardinfo.stamps.iterator().hasNext()) {
                database_stamp_info = cardinfo.stamps.iterator().next();
            }
            if (database_stamp_info != null && stampInfo != null) {
                if (database_stamp_info.type != stampInfo.type
                        || database_stamp_info.alpha != stampInfo.alpha
                        || database_stamp_info.scale != stampInfo.scale
                        || database_stamp_info.centerX != stampInfo.centerX
                        || database_stamp_info.centerY != stampInfo.centerY
                        || !Arrays.equals(database_stamp_info.address, database_stamp_info.encrypt(stampInfo.address))
                        || !Arrays.equals(database_stamp_info.name, database_stamp_info.encrypt(stampInfo.name))
                        || !Arrays.equals(database_stamp_info.telNumber, database_stamp_info.encrypt(stampInfo.telNumber))
                        || !Arrays.equals(database_stamp_info.zipCode, database_stamp_info.encrypt(stampInfo.zipCode))
                        || database_stamp_info.r != stampInfo.r
                        || database_stamp_info.g != stampInfo.g
                        || database_stamp_info.b != stampInfo.b
                        || database_stamp_info.shadow != stampInfo.shadow
                        || ((stampInfo.fontName != null) && !stampInfo.fontName.equals(database_stamp_info.fontName))) {
                    return true;
                }
            } else if ((database_stamp_info == null && stampInfo != null)
                    || (database_stamp_info != null && stampInfo == null)) {
                return true;
            }

            // 選択写真
            // サイズ比較
            int database_select_image = cardinfo.selectedPhotos != null ? cardinfo.selectedPhotos.size() : 0;
            int template_select_image = selectPhoto != null ? selectPhoto.size() : 0;
            if (database_select_image != template_select_image) {
                return true;
            }
            // ファイル名
            if (database_select_image > 0) {
                List<DBSelectedPhoto> proList = new ArrayList<>();
                for (DBSelectedPhoto entity : cardinfo.selectedPhotos) {
                    proList.add(entity);
                }
                for (int i = 0; i < template_select_image; i++) {
                    // Selected photos are compared by asset identifier against path only, with no
                    // edit values.
                    DBPhotoContent select_image = proList.get(i);
                    SelectPhotoImageItem next = selectPhoto.get(i);
                    if (select_image.assetIdentifier != null
                            || next.path != null) {
                        if ((select_image.assetIdentifier == null && next.path != null)
                                ||
                                (select_image.assetIdentifier != null && next.path == null)
                                ||
                                !select_image.assetIdentifier.equals(next.path)) {
                            return true;
                        }
                    }
                }
            }


            // 画像スタンプ
            // サイズ比較
            int database_image_stamps = (cardinfo.imageStamps != null) ? cardinfo.imageStamps.size() : 0;
            int template_image_stamps = (imageStamps != null) ? imageStamps.size() : 0;
            if (database_image_stamps != template_image_stamps) {
                return true;
            }
            // ファイル名
            if (template_image_stamps > 0) {
                List<DBImageStamp> proList = new ArrayList<DBImageStamp>();
                for (DBImageStamp entity : cardinfo.imageStamps) {
                    proList.add(entity);
                }
                for (int i = 0; i < imageStamps.size(); i++) {
                    DBImageStamp imageStamp = proList.get(i);
                    ImageStampItem next = imageStamps.get(i);

                    // A different stamp type is a change before any identity check.
                    if (imageStamp.type != next.type) {
                        return true;
                    }
                    // type 0 はスタンプID、1・2 はパスで比較
                    if (imageStamp.type == 0) {
                        if (!imageStamp.stampID.equals(next.stampID)) {
                            return true;
                        }
                    } else if (imageStamp.type == 1
                            || imageStamp.type == 2) {
                        if (!imageStamp.path.equals(next.path)) {
                            return true;
                        }
                    }

                    // scale, centerX, centerY, rotation
                    if (imageStamp.scale != next.scale
                            || imageStamp.centerX != next.centerX
                            || imageStamp.centerY != next.centerY
                            || imageStamp.rotation != next.rotation) {
                        return true;
                    }
                }
            }

            // 背景
            DBBackground database_background = cardinfo.background;
            if (background != null && cardinfo.background != null) {
                Dao<DBBackground, Object> backgroundDao = database.getDao(DBBackground.class);
                // The background row is reloaded so its columns are filled in before they are
                // read.
                backgroundDao.refresh(cardinfo.background);

                // A null pattern is read as "", so null on one side and "" on the other count as
                // equal.
                String databaseBackgroundPattern = database_background.pattern != null ? database_background.pattern : "";
                String templateBackgroundPattern = background.pattern != null ? background.pattern : "";
                if (database_background.enable != background.enable
                        || database_background.color != background.color
                        || !databaseBackgroundPattern.equals(templateBackgroundPattern)
                        || database_background.type != background.type.getId()) {
                    return true;
                }
            } else if ((background != null || database_background != null)) {
                return true;
            }
            return ischanged;
        } catch (SQLException ignore) {
            // A database error is reported as changed, so the caller errs toward treating the card
            // as unsaved.
            return true;
        }
    }
}
