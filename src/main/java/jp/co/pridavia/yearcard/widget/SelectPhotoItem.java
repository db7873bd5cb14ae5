/*
 * Represents one photo in the picker grid and ties it to the application's shared bitmap cache
 * under a key built from its file path. renderPreview loads a square-cropped thumbnail from the
 * path and then applies the item's rotation. matchesBitmap stores the result, and getPreviewBitmap
 * and isReady read it back, dropping an entry whose bitmap has been recycled. The adapter's touch
 * handler writes checked directly, and toImageItem converts the item into an image item that
 * carries the path.
 */
package jp.co.pridavia.yearcard.widget;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.collection.LruCache;

import java.lang.ref.WeakReference;

import jp.co.pridavia.yearcard.Cancellable;
import jp.co.pridavia.yearcard.SelectPhotoImageItem;
import jp.co.pridavia.yearcard.app.CardPreviewHost;
import jp.co.pridavia.yearcard.app.ImageItem;
import jp.co.pridavia.yearcard.app.YearCardApplication;
import jp.co.pridavia.yearcard.graphics.BitmapLoader;
import jp.co.pridavia.yearcard.graphics.BitmapUtil;

/**
 * 写真選択アクティビティ用のGridViewのアイテム。
 */
public class SelectPhotoItem implements ImageItem, CardPreviewHost {
	// 対応するファイルのパス
	public String path;
	// 選択済みかどうか
	public boolean checked;
	// キャッシュ参照
	private final WeakReference<YearCardApplication> cacheRef;
	// 回転角
	public float rotation;

	public boolean loaded;
	public boolean pinned;
	public boolean selectable;

	public long lastAccess;

	public SelectPhotoItem(final YearCardApplication cache) {
		cacheRef = new WeakReference<YearCardApplication>(cache);
		checked = false;
		path = null;
		rotation = 0;
		loaded = false;
		selectable = false;
	}

	/**
	 * E.g. the path "/a/b.jpg" gives "SP:/a/b.jpg"; items with the same path share one cache
	 * entry.
	 */
	private String cacheKey() {
		return String.format("SP:%1$s", path);
	}

	/**
	 * 読み込み状態を設定する。
	 *
	 * @param loaded			読み込み状態
	 */
	@Override
	public void setAnimating(final boolean loaded) {
		this.loaded = loaded;
	}

	/**
	 * 画像の読み込みが完了状態かを判定する。
	 *
	 * @return	画像の読み込みが完了状態の場合はtrue
	 */
	@Override
	public boolean isReady() {
		// The recycled entry is dropped from the cache, and clearing loaded marks the item for
		// reloading.
		if (getPreviewBitmap() != null && getPreviewBitmap().isRecycled()) {
			// The application may already be gone, in which case only the loaded flag is cleared.
			YearCardApplication cache = cacheRef.get();
			LruCache<String, Bitmap> bitmapCache = cache != null ? cache.getBitmapCache() : null;
			if (bitmapCache != null) {
				bitmapCache.remove(cacheKey());
			}
			loaded = false;
		}

		return loaded;
	}

	@Override
	public boolean matchesBitmap(final Bitmap bitmap) {
		YearCardApplication cache = cacheRef.get();
		// Nothing is cached without an application, a path or a bitmap.
		if(cache != null && path != null && bitmap != null) {
			return cache.cacheBitmap(cacheKey(), bitmap);
		} else {
			return false;
		}
	}

	@Override
	public boolean hasChanged() {
		return pinned;
	}

	/**
	 * プレビュー画像を作成する
	 */
	@Override
	public Bitmap renderPreview(final Context context, final Cancellable cancellable) {
		// A new loader is made on each call, so concurrent renders share no loader state.
		final BitmapLoader bitmapLoader = new BitmapLoader();
		//BitmapLoaderのセッティング
		//選択した画像のパスからビットマップ画像のロード
		bitmapLoader.setPath(path);
		//デフォルトの回転角度をセット
		bitmapLoader.setRotation(0);
		//スケーリングのための幅のセット
		bitmapLoader.setTargetWidth(255);
		//スケーリングのための高さのセット
		bitmapLoader.setTargetHeight(255);
		//指定のサイズに正方形でクロップするか
		bitmapLoader.setSquareCrop(true);
		//リージョンデコーダを使用する
		bitmapLoader.setUseRegionDecoder(true);
		// The loader's own rotation is turned off and set to 0; the item's rotation field is
		// applied after loading instead.
		bitmapLoader.setAutoRotate(false);
		bitmapLoader.setRawWidth(640);
		bitmapLoader.setRawHeight(640);
		//bitmapLoaderを呼び出してBitmapを生成させる
		bitmapLoader.load();

		Bitmap bitmap = bitmapLoader.getBitmap();
		// A cancelled render returns null even when a bitmap was produced, so the caller never
		// gets a result it no longer wants.
		if(cancellable.isCancelled()) {
			return null;
		} else {
			//画像が生成されたとき
			if(bitmap != null) {
				bitmap = BitmapUtil.rotateBitmap(bitmap, rotation, true);
			}
			return bitmap;
		}
	}

	@Override
	public void setDirty(boolean dirty) {
		pinned = dirty;
	}

	/**
	 * プレビュービットマップのキーを取得する。
	 *
	 * @param context	コンテキスト
	 * @param index		一意のインデクス
	 *
	 * @return			キー
	 */
	@Override
	public String getLabel(final Context context, final int index) {
		// Uses the adapter's image-view tag for this index, so the label matches the tag that
		// SelectPhotoAdapter.getView sets on the image.
		return SelectPhotoAdapter.getImageTag(context, index);
	}

	@Override
	public String getPath() {
		return path;
	}

	@Override
	public Bitmap getPreviewBitmap() {
		final YearCardApplication cache = cacheRef.get();
		final LruCache<String, Bitmap> bitmapCache;
		if(cache != null) {
			bitmapCache = cache.getBitmapCache();
		} else {
			bitmapCache = null;
		}

		if (bitmapCache == null)
			return null;

		// An item with no path has no cache key, so it never has a preview.
		if (path == null)
			return null;

		return bitmapCache.get(cacheKey());
	}

	/**
	 * 選択済みかどうかを得る。
	 *
	 * @return	選択済みの場合はtrue
	 */
	@Override
	public boolean isChecked() {
		return checked;
	}

	/**
	 * SelectPhotoImageItemへ変換する。
	 *
	 * @return	SelectPhotoImageItem
	 */
	public SelectPhotoImageItem toImageItem() {
		// Only the path is carried over; checked state and rotation are not.
		return new SelectPhotoImageItem(path);
	}
}
