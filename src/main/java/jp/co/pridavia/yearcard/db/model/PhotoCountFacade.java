/*
 * Answers whether a photo asset appears in any of three photo tables by counting matching rows
 * through PhotoCountQuery. The shared helper is borrowed and released separately for each count.
 */
package jp.co.pridavia.yearcard.db.model;

import android.content.Context;

import jp.co.pridavia.yearcard.db.entity.DBPhoto;
import jp.co.pridavia.yearcard.db.entity.DBPhotoContent;
import jp.co.pridavia.yearcard.db.entity.DBSelectedPhoto;
import jp.co.pridavia.yearcard.db.entity.DBUsedPhoto;
import jp.co.pridavia.yearcard.db.tools.YCDatabaseHelper;

/*
 * フォトテーブルに対するカウントfacade 
 *
 */
public class PhotoCountFacade {
	private final Context context;
	
	/*
	 * フォトカウントクエリー
	 * 
	 */
    public PhotoCountFacade(final Context context) {
		this.context = context;		
	}

	/*
	 * フォトID(アセットID)に基づくカウントクエリー
	 */
	public <T extends DBPhotoContent> long countPhotosByAssetIdentifier(final String assetIdentifier, final Class<T> photoClass) {		
		try {
			final YCDatabaseHelper helper = YCDatabaseHelper.getInstance(this.context);
			// 該当件数を返す
			return new PhotoCountQuery(helper).countByAssetIdentifier(assetIdentifier, photoClass);
			
		} finally {
			YCDatabaseHelper.release();		
		}
	}
	
	/*
	 * 対象写真が使用済かどうか判断します。(使用済/未選択/選択済の3テーブルからカウントします)
	 */
	public boolean isPhotoUsed(final String assetIdentifier) {	
		// Tables are checked in the order DBUsedPhoto, DBPhoto, DBSelectedPhoto, and the method
		// stops at the first positive count. A null assetIdentifier removes the filter, so the
		// result is true when any table has rows. A failed count reads as 0.
		final long countDBUsedPhotos = countPhotosByAssetIdentifier(assetIdentifier, DBUsedPhoto.class);
		if (countDBUsedPhotos > 0) {
			return true;
		}
		final long countDBPhotos = countPhotosByAssetIdentifier(assetIdentifier, DBPhoto.class);
		if (countDBPhotos > 0) {
			return true;
		}
		final long countDBSelectedPhotos = countPhotosByAssetIdentifier(assetIdentifier, DBSelectedPhoto.class);
		return countDBSelectedPhotos > 0;
	}
}
