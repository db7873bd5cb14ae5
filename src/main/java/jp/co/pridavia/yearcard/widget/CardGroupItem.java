/*
 * Holds one template group's thumbnail state and ties it to the application's shared LruCache.
 * Premium entries all use one fixed key; every other entry is keyed by its template name.
 * renderPreview produces the bitmap: a bundled drawable for premium, otherwise a local template
 * load with a network sample download as a fallback. matchesBitmap stores that bitmap, and
 * getPreviewBitmap and isReady read it back. The application is held only weakly, so the cache
 * methods return null or false once it is gone.
 */
package jp.co.pridavia.yearcard.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.collection.LruCache;

import io.fogl.nenga.R;

import java.lang.ref.WeakReference;

import jp.co.pridavia.yearcard.Cancellable;
import jp.co.pridavia.yearcard.app.CardPreviewHost;
import jp.co.pridavia.yearcard.app.YearCardApplication;
import jp.co.pridavia.yearcard.graphics.TemplateBitmapLoader;
import jp.co.pridavia.yearcard.jsondata.bean.ChildCategoryList;
import jp.co.pridavia.yearcard.jsondata.bean.GroupParam;
import jp.co.pridavia.yearcard.jsonutil.template.ParameterLoader;
import jp.co.pridavia.yearcard.net.ConnectivityManagerUtil;

public class CardGroupItem implements CardPreviewHost {
	private final WeakReference<YearCardApplication> applicationRef;
	public int position;
	public String templateName;

	public boolean premium;

	public boolean loaded;
	// サンプル画像を取得中かどうか
	public boolean decoding;
	public boolean loading;
	public boolean hidden;
	public boolean pinned;
	public String groupName;
	//グループのパラメータを表す変数
	private GroupParam groupParam;

	public CardGroupItem(YearCardApplication application) {
		applicationRef = new WeakReference<YearCardApplication>(application);
	}

	/**
	 * Every premium item shares the single "PRESENT" entry and so shows the same thumbnail; any
	 * other template name maps to its own key, e.g. "A1" becomes "ST:A1".
	 */
	private String cacheKey() {
		return premium ? "PRESENT" : String.format("ST:%1$s", templateName);
	}

	@Override
	public void setAnimating(boolean loaded) {
		this.loaded = loaded;
	}

	@Override
	public boolean isReady() {
		// A recycled bitmap can no longer be drawn, so its entry is removed and loaded is cleared,
		// and the item reports not ready until a new bitmap is stored.
		if (getPreviewBitmap() != null && getPreviewBitmap().isRecycled()) {
			YearCardApplication cache = applicationRef.get();
			LruCache<String, Bitmap> bitmapCache = cache != null ? cache.getBitmapCache() : null;
			if (bitmapCache != null) {
				bitmapCache.remove(cacheKey());
			}
			loaded = false;
		}

		return loaded;
	}

	@Override
	public boolean matchesBitmap(Bitmap bitmap) {
		YearCardApplication cache = applicationRef.get();
		// Nothing is cached without an application, without a key source (no template name and not
		// premium) or without a bitmap; otherwise the result of cacheBitmap is returned as is.
		if(cache != null && (templateName != null || premium) && bitmap != null) {
			return cache.cacheBitmap(cacheKey(), bitmap);
		} else {
			return false;
		}
	}

	@Override
	public boolean hasChanged() {
		return pinned;
	}

	@Override
	public Bitmap renderPreview(final Context context, final Cancellable cancellable) {
		if (premium) {
			return BitmapFactory.decodeResource(
				context.getResources(), R.drawable.premium_card_no_review_thumbnail);
		}

		Bitmap bitmap = null;

		// The template load and any sample download run while holding this item's monitor, so two
		// renders of the same item never overlap.
		synchronized (this) {
			// テンプレート名からテンプレートIDを取得
			String templateId = ChildCategoryList.getTemplateIdFromName(templateName);

			bitmap = TemplateBitmapLoader.loadBitmap(
				context, templateName, 3, -1, cancellable);

			if (bitmap == null) {
				// A sample is downloaded only when the local load returned null and the device
				// reports a network connection.
				if (ConnectivityManagerUtil.isConnected(context) && !decoding) {
					decoding = true;

					bitmap = TemplateBitmapLoader.downloadSample(
						context, groupName, templateId);

					decoding = false;
				}
			}
		}

		return bitmap;
	}

	@Override
	public void setDirty(boolean dirty) {
		this.pinned = dirty;
	}

	@Override
	public String getLabel(Context context, int index) {
		// The index is split into a pair, e.g. index 5 gives (5 / 2, 5 % 2) = (2, 1).
		return TemplateListAdapter.makeImageTag(index / 2, index % 2);
	}

	@Override
	public Bitmap getPreviewBitmap() {
		final YearCardApplication cache = applicationRef.get();
		final LruCache<String, Bitmap> bitmapCache;
		if(cache != null) {
			bitmapCache = cache.getBitmapCache();
		} else {
			bitmapCache = null;
		}

		if (bitmapCache == null)
			return null;

		// A non-premium item with no template name has no cache key, so nothing is looked up.
		if (templateName == null && !premium)
			return null;

		return bitmapCache.get(cacheKey());
	}

	//グループのパラメータを取得するメソッド
	public GroupParam getGroupParam() {
		// The parameters are loaded from the template ID on first use and kept; a null result is
		// retried on the next call.
		if(groupParam == null) {
			String templateId = ChildCategoryList.getTemplateIdFromName(templateName);
			YearCardApplication application = applicationRef.get();
			groupParam = ParameterLoader.getGroupParam(application, templateId);
		}
		return groupParam;
	}
}
