/*
 * Records and maintains which photo files have been used, on top of UsedPhotoQuery. Saving checks
 * each path for an existing record and then either creates one or re-saves the stored one. Cleanup
 * drops records from the last four months whose file no longer exists. Listing reads the records
 * updated since a cutoff. Every database call borrows the shared YCDatabaseHelper and releases it
 * in finally.
 */
package jp.co.pridavia.yearcard.db.model;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jp.co.pridavia.yearcard.SelectPhotoImageItem;
import jp.co.pridavia.yearcard.db.entity.DBUsedPhoto;
import jp.co.pridavia.yearcard.db.tools.YCDatabaseHelper;

/*
 * 使用済フォトテーブルに対するfacade 
 *
 */
public class UsedPhotoFacade {
	private final Context context;
	
	// コンストラクタ
    public UsedPhotoFacade(final Context context) {
    	this.context = context;
    }
    
	// 使用済フォトテーブルの直近4ヶ月の基準日時を算出
	public static Date getRecentUsageCutoffDate() {
		// Example: at 14:30 on 15 June the cutoff is 00:00:00.000 local time on 15 February.
		// Starting from 30 June, Calendar clamps the day to the last day of February.
		final Calendar now = Calendar.getInstance();
		now.add(Calendar.MONTH, -4);
		now.add(Calendar.DAY_OF_MONTH, 0);
		now.set(Calendar.HOUR_OF_DAY, 0);
		now.set(Calendar.MINUTE, 0);
		now.set(Calendar.SECOND, 0);
		now.set(Calendar.MILLISECOND, 0);
		return now.getTime();
	}

	/*
	 * 使用済フォト情報を保存します(すでに存在する場合は上書き)
	 */
	public void saveUsedPhotos(final List<SelectPhotoImageItem> usedPhotoInfos){
		saveUsedPhotosWithOption(usedPhotoInfos, true);
	}
	
	/*
	 * 使用済フォト情報を保存します。
	 * 
	 * 上書き保存オプションを付与 (古い画像を上書き更新するか、そのまま無視するか)
	 */
	public void saveUsedPhotosWithOption(final List<SelectPhotoImageItem> usedPhotoInfos, final boolean doCreateOrOverwrite){
		// A null or empty list returns at once, without touching the database.
		if(null == usedPhotoInfos || usedPhotoInfos.isEmpty()) {
			return;
		}
		
		// 逆順に並べ替えて保存
		final List<SelectPhotoImageItem> reversePhotos = new ArrayList<SelectPhotoImageItem>();
		reversePhotos.addAll(usedPhotoInfos);
		// Saving in reverse gives the first input item the latest (or an equal) lastUpdateDate.
		// Queries sort on that column newest first, so listings follow the input order.
		Collections.reverse(reversePhotos);		
		
		//保存処理
		try {
			final YCDatabaseHelper helper = YCDatabaseHelper.getInstance(this.context);
			final UsedPhotoQuery photoQuery = new UsedPhotoQuery(helper);
			for(final SelectPhotoImageItem item : reversePhotos) {
				DBUsedPhoto storePhoto = null;
				// A path already in use is either skipped, when overwriting is off, or has its
				// stored record re-saved, which refreshes its lastUpdateDate. If that lookup fails
				// and returns null, nothing is saved for the item.
				if(isPhotoUsed(item.path)) {
					if(!doCreateOrOverwrite) {
						// 既存画像の上書きをしない場合は無視
						continue;
					}
					storePhoto = photoQuery.findByAssetIdentifier(item.path);
				} else {
					// 未登録の場合は新規レコードを作成
					storePhoto = new DBUsedPhoto();
					storePhoto.assetIdentifier = item.path;
				}
				
				// レコードが取得できていれば保存
				if(null != storePhoto) {
					photoQuery.save(storePhoto);
				}
			}
		} finally {
			YCDatabaseHelper.release();		
		}
	}
	
	/*
	 * 使用済リスト上に存在するが
	 * 実際にデータが存在しない場合の結び付けを削除します。
	 */
	public void removeMissingUsedPhotos() {
		// 4カ月分の使用済みファイルを取得
		final List<DBUsedPhoto> usedPhotoInfos = findRecentUsedPhotos();
		if(null == usedPhotoInfos) {
			return;
		}
		
		final List<String> deletePhotoIdList = new ArrayList<String>();

		// 対象写真が見つからず、実データがない場合は削除します。
		for (final DBUsedPhoto usedPhotoInfo : usedPhotoInfos) {
			// The assetIdentifier is treated as a file path. Only records from the last four
			// months are checked, so older records are never removed here.
			final File photoFile = new File(usedPhotoInfo.assetIdentifier);
			if (!photoFile.exists()) {
				deletePhotoIdList.add(usedPhotoInfo.identifier);
			}
		}
		
		// 該当なしの場合スキップ
		if(deletePhotoIdList.isEmpty()) {
			return;
		}
					
		//DBから削除処理
		try {
			final YCDatabaseHelper helper = YCDatabaseHelper.getInstance(this.context);
			// All missing records are removed in one call, matched by record identifier rather
			// than by path.
			new UsedPhotoQuery(helper).deleteByIdentifiers(deletePhotoIdList);
		} finally {
			YCDatabaseHelper.release();		
		}
	}
	
	/*
	 * 対象写真が使用済かどうか判断します。
	 */
	public boolean isPhotoUsed(final String assetIdentifier) {	
		try {
			final YCDatabaseHelper helper = YCDatabaseHelper.getInstance(this.context);
			// 該当データがあればtrue
			return (new UsedPhotoQuery(helper).existsByAssetIdentifier(assetIdentifier));
			
		} finally {
			YCDatabaseHelper.release();		
		}
	}

	/*
	 * 直近4ヶ月の使用済写真テーブル結び付を取得
	 */
	public List<DBUsedPhoto> findRecentUsedPhotos() {
		return findUsedPhotosSince(getRecentUsageCutoffDate());
	}

	/*
	 * 指定日時以降の使用済写真テーブル結び付を取得
	 */
	public List<DBUsedPhoto> findUsedPhotosSince(final Date cutoffDate) {
		try {
			final YCDatabaseHelper helper = YCDatabaseHelper.getInstance(this.context);
			return (new UsedPhotoQuery(helper).findUsedPhotosSince(cutoffDate));
		} finally {
			YCDatabaseHelper.release();		
		}
	}
}
