package jp.co.pridavia.yearcard.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.widget.ImageView;

import androidx.collection.e_2;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import io.fogl.nenga.R;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import jp.co.pridavia.yearcard.Cancellable;
import jp.co.pridavia.yearcard.CardEditBackgroundItem;
import jp.co.pridavia.yearcard.CardEditCardInfo;
import jp.co.pridavia.yearcard.CardEditImageItem;
import jp.co.pridavia.yearcard.CardEditImageStampItem;
import jp.co.pridavia.yearcard.CardEditLabelItem;
import jp.co.pridavia.yearcard.CardEditStampItem;
import jp.co.pridavia.yearcard.PhotoImageItem;
import jp.co.pridavia.yearcard.TmpBitmapGenerator;
import jp.co.pridavia.yearcard.app.ProgressDialogs;
import jp.co.pridavia.yearcard.app.YearCardApplication;
import jp.co.pridavia.yearcard.card.CardBitmapFactory;
import jp.co.pridavia.yearcard.card.CardEditImageCache;
import jp.co.pridavia.yearcard.card.CardRenderer;
import jp.co.pridavia.yearcard.cardedit.mapping.ScreenToTemplateMapper;
import jp.co.pridavia.yearcard.enhance.ImageEnhancer;
import jp.co.pridavia.yearcard.jsondata.bean.TemplateParam;
import jp.co.pridavia.yearcard.jsonutil.template.ParameterLoader;
import jp.co.pridavia.yearcard.view.ImageViewUtils;
import jp.co.pridavia.yearcard.view.LockKeyManager;
import jp.co.pridavia.yearcard.view.cardedit.CardEditTextView;

public class CardEditActivity extends BaseActivity {
	// ---- Instance fields ----
	LockKeyManager busyGuard = null;
	volatile int loadState = 0;
	volatile CardEditCardInfo cardInfo = null;
	volatile ArrayList<CardEditImageItem> imageItems = null;
	volatile ArrayList<CardEditLabelItem> labelItems = null;
	volatile CardEditStampItem stampItem = null;
	volatile ArrayList<CardEditImageStampItem> imageStampItems = null;
	volatile CardEditBackgroundItem backgroundItem = null;
	private SparseArray<ItemDragTouchListener> callbackMap = null;
	private int changeTemplateCount = 0;
	private boolean hasCoverImage = false;
	boolean blackHighlightImageVisible = false;

	volatile int dropIndex = -1;

	boolean enhanceEnabled = false;
	boolean backEnabled = true;
	boolean addEnabled = true;
	boolean addressEnabled = true;
	boolean designEditEnabled = true;

	PhotoImageItem card = null;
	List<CardEditTextView> textViews = new ArrayList<>();
	CardEditImageStampItem selectedImageStamp;

	volatile String templateName;
	volatile String templateId;
	volatile int templateType;
	volatile int photoCount;

	protected static final String TAG = CardEditActivity.class.getSimpleName();

	/**
	 * Loader callback for re-rendering one photo slot. It holds the activity only weakly, so a
	 * load running during a configuration change does not keep the old activity alive.
	 */
	private static class TemplateLoaderCallback implements LoaderManager.LoaderCallbacks<TemplateLoader2.TemplateLoadResult> {
		private final WeakReference<CardEditActivity> activityRef;
		private final int imageIndex;
		private final boolean enhance;

		TemplateLoaderCallback(CardEditActivity activity, int imageIndex, boolean enhance) {
			activityRef = new WeakReference<CardEditActivity>(activity);
			this.imageIndex = imageIndex;
			this.enhance = enhance;
		}

		@Override
		public Loader<TemplateLoader2.TemplateLoadResult> onCreateLoader(int id, Bundle args) {
			final CardEditActivity activity = activityRef.get();
			final ImageView view = (ImageView) activity.findViewById(R.id.image_card_edit_template);
			// The bitmap currently shown in the template view is captured here, before work
			// starts. The loader hands this same bitmap back as its result.
			final Bitmap b = ImageViewUtils.getBitmap3(view);

			ProgressDialogs.showProgress(activity.getSupportFragmentManager());

			TemplateLoader2 loader = new TemplateLoader2(activity, imageIndex, b, enhance) {
				@Override
				public void onCanceled(TemplateLoadResult data) {
					super.onCanceled(data);
					final CardEditActivity activity1 = TemplateLoaderCallback.this.activityRef.get();
					if (activity1 != null) {
						ProgressDialogs.dismissAll(activity1.getSupportFragmentManager());
						// The canceled path frees the same progress dialog, loader id and lock key
						// as the finished path. The lock is therefore freed whichever way the load
						// ends.
						LoaderManager.getInstance(activity1).destroyLoader(id);
						activity1.busyGuard.release(6);
					}
				}
			};
			return loader;
		}

		@Override
		public void onLoadFinished(Loader<TemplateLoader2.TemplateLoadResult> arg0, TemplateLoader2.TemplateLoadResult result) {
			final CardEditActivity activity = activityRef.get();
			try {
				// A canceled or empty load skips the view update, but the finally block still
				// dismisses progress and releases the lock.
				if (((TemplateLoader2) arg0).wasCancelled()) {
					return;
				}
				if (result == null) {
					return;
				}

				ImageView view;

				view = (ImageView) activity.findViewById(R.id.image_card_edit_template);
				view.setImageBitmap(result.bitmap);

				activity.updateOverlayLayoutsFromView();
				activity.updateEnhanceButton();
				activity.refreshAllItems();
			} finally {
				// Dismissal and lock release are posted rather than run inline, so they happen
				// after this callback returns.
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						final CardEditActivity activity = activityRef.get();
						ProgressDialogs.dismissAll(activity.getSupportFragmentManager());
						activity.busyGuard.release(6);
					}
				});

				// The loader is destroyed once its result is used. Restarting with the same id
				// then runs a fresh load instead of redelivering the old result.
				LoaderManager.getInstance(activity).destroyLoader(arg0.getId());
			}
		}

		@Override
		public void onLoaderReset(Loader<TemplateLoader2.TemplateLoadResult> arg0) {
		}

	}

	/**
	 * Background renderer for a single photo slot. When enhance is set, it first re-enhances every
	 * photo marked enhanced and reloads the target item into the cache.
	 */
	private static class TemplateLoader2 extends AsyncTaskLoader<TemplateLoader2.TemplateLoadResult> {
		private final WeakReference<CardEditActivity> activityRef;
		private final int imageIndex;
		private final Bitmap templateBitmap;
		private final boolean enhance;

		private boolean cancelled;

		public TemplateLoader2(CardEditActivity activity, int index, Bitmap b, boolean flip) {
			super(activity.getApplicationContext());
			activityRef = new WeakReference<CardEditActivity>(activity);
			this.imageIndex = index;
			this.templateBitmap = b;
			this.enhance = flip;

			cancelled = false;
		}

		public boolean wasCancelled() {
			return cancelled;
		}

		@Override
		public TemplateLoader2.TemplateLoadResult loadInBackground() {
			CardEditActivity activity = activityRef.get();
			final Context context = getContext();

			CardEditCardInfo card = activity.cardInfo;
			CardEditImageItem item = activity.imageItems.get(imageIndex);

			YearCardApplication app = (YearCardApplication) activity.getApplication();
			e_2<String, Bitmap> cache = app.getThumbnailCache();

			app.ensureThumbnailCache();

			if (enhance) {
				TemplateParam param = ParameterLoader.getTemplateParam(context, activity.templateName);
				if (param == null) {
					param = new TemplateParam();
				}

				List<CardEditImageItem> images = new ArrayList<>(param.photos.size());
				// This loop reads activity.imageItems for every index below param.photos.size(),
				// so the item list must hold at least that many entries.
				for (int i = 0; i < param.photos.size(); i += 1) {
					CardEditImageItem ii = activity.imageItems.get(i);
					if (ii.enhanced) {
						images.add(ii);
					}
				}
				if (!images.isEmpty()) {
					ImageEnhancer.enhanceAll(context, 0, images, true);
				}

				CardEditImageCache icache = new CardEditImageCache(context, cache, activity.templateId);
				icache.loadItemInList(activity.imageItems, imageIndex, item, true);
			}

			CardEditImageCache icache = new CardEditImageCache(context, cache, activity.templateId);

			Bitmap imageBitmap = CardBitmapFactory.renderWithBitmap(context, imageIndex, activity.templateId, activity.templateName,
			                                                        activity.imageItems, true, null, true, true, true, true);
			// The rendered slot is stored in the cache before the cancel check, so a canceled load
			// still leaves the new bitmap cached.
			icache.storeBitmap(imageIndex, 20, imageBitmap);

			if (cancelled) {
				return null;
			}

			TmpBitmapGenerator.generateTmpBitmap(context, item, enhance);

			TemplateLoadResult result = new TemplateLoadResult();
			// The result is the bitmap captured when the loader was created, not the newly
			// rendered one.
			result.bitmap = templateBitmap;
			return result;
		}

		@Override
		protected boolean onCancelLoad() {
			boolean result = super.onCancelLoad();
			if (result) {
				cancelled = true;
			}
			return result;
		}

		@Override
		protected void onStartLoading() {
			super.onStartLoading();
			// Without forceLoad, an AsyncTaskLoader with no cached data never starts its
			// background work.
			forceLoad();
		}

		@Override
		public void onCanceled(TemplateLoadResult data) {
		}

		public static class TemplateLoadResult {
			Bitmap bitmap;
		}
	}

	/**
	 * Callback for re-rendering the label layer. It follows the same progress, lock (key 6) and
	 * destroy-after-use pattern as the template callback.
	 */
	private static class LabelLoaderCallback implements LoaderManager.LoaderCallbacks<LabelLoader.LabelLoadResult> {
		private final WeakReference<CardEditActivity> activityRef;

		LabelLoaderCallback(CardEditActivity activity) {
			activityRef = new WeakReference<CardEditActivity>(activity);
		}

		@Override
		public Loader<LabelLoader.LabelLoadResult> onCreateLoader(final int id, Bundle args) {
			final CardEditActivity activity = activityRef.get();

			ProgressDialogs.showProgress(activity.getSupportFragmentManager());

			LabelLoader loader = new LabelLoader(activity) {
				@Override
				public void onCanceled(LabelLoadResult data) {
					super.onCanceled(data);

					final CardEditActivity activity1 = LabelLoaderCallback.this.activityRef.get();
					if (activity1 != null) {
						ProgressDialogs.dismissAll(activity1.getSupportFragmentManager());
						LoaderManager.getInstance(activity1).destroyLoader(id);
						activity1.busyGuard.release(6);
					}
				}
			};
			return loader;
		}

		@Override
		public void onLoadFinished(Loader<LabelLoader.LabelLoadResult> arg0, LabelLoader.LabelLoadResult result) {
			final CardEditActivity activity = activityRef.get();
			try {
				if (((LabelLoader) arg0).wasCancelled()) {
					return;
				}
				if (result == null) {
					return;
				}
				ImageView view = (ImageView) activity.findViewById(R.id.image_card_edit_labels);
				BitmapDrawable cdrawable = (BitmapDrawable) view.getDrawable();
				if (cdrawable != null) {
					Bitmap old = cdrawable.getBitmap();
					// The new bitmap is attached before the old one is recycled, so the view never
					// draws a recycled bitmap. If the view has no drawable, the result is not
					// applied.
					view.setImageBitmap(result.bitmap);
					old.recycle();
				}

				activity.updateOverlayLayoutsFromView();

				activity.syncLabelViews();
			} finally {
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						final CardEditActivity activity = activityRef.get();
						ProgressDialogs.dismissAll(activity.getSupportFragmentManager());
						activity.busyGuard.release(6);
					}
				});

				LoaderManager.getInstance(activity).destroyLoader(arg0.getId());
			}
		}

		@Override
		public void onLoaderReset(Loader<LabelLoader.LabelLoadResult> arg0) {
		}

	}

	private static class LabelLoader extends AsyncTaskLoader<LabelLoader.LabelLoadResult> {
		private final WeakReference<CardEditActivity> activityRef;

		private boolean cancelled;

		public LabelLoader(CardEditActivity activity) {
			super(activity.getApplicationContext());
			this.activityRef = new WeakReference<CardEditActivity>(activity);

			this.cancelled = false;
		}

		public boolean wasCancelled() {
			return cancelled;
		}

		@Override
		public LabelLoadResult loadInBackground() {
			CardEditActivity activity = activityRef.get();

			// The renderer receives the cancel flag, so it can stop mid-render. A bitmap produced
			// after a cancel is recycled, not returned.
			final CardRenderer renderer = CardBitmapFactory.buildWithStamp(getContext(), activity.templateName, activity.labelItems, new Cancellable() {
				@Override
				public boolean isCancelled() {
					return cancelled;
				}
			});
			Bitmap b = renderer.getResult();

			if (cancelled) {
				if (b != null) {
					b.recycle();
				}
				return null;
			}

			LabelLoadResult result = new LabelLoadResult();
			result.bitmap = b;
			renderer.getLabelFlags();
			return result;
		}

		@Override
		protected boolean onCancelLoad() {
			boolean result = super.onCancelLoad();
			if (result) {
				cancelled = true;
			}
			return result;
		}

		@Override
		protected void onStartLoading() {
			super.onStartLoading();
			forceLoad();
		}

		@Override
		public void onCanceled(LabelLoadResult data) {
		}

		public static class LabelLoadResult {
			Bitmap bitmap;
		}
	}

	/**
	 * Result of a template change. The fields map onto activity state as follows: imagePath to
	 * templateId, imageIdentifier to templateName, imageWidth to templateType, height to
	 * photoCount, flipped to enhanceEnabled, failed to backEnabled, dirty to addEnabled. A
	 * non-null thumbnailBitmap sets hasCoverImage.
	 */
	private static class ImageCacheState {
		String imagePath;
		Bitmap bitmap;
		String imageIdentifier;
		Bitmap thumbnailBitmap;
		Bitmap cachedBitmap;
		int imageWidth;
		int height;
		boolean flipped;
		boolean failed;
		boolean dirty;
		boolean visible = true;
		Bitmap previewBitmap;
	}

	/**
	 * Callback for switching templates. It uses lock key 8, unlike the render loaders, which use
	 * 6.
	 */
	private static class ChangeTemplateCallback implements LoaderManager.LoaderCallbacks<ImageCacheState> {
		private final WeakReference<CardEditActivity> activityRef;
		private final String templateKey;

		ChangeTemplateCallback(CardEditActivity activity, String key) {
			activityRef = new WeakReference<CardEditActivity>(activity);
			this.templateKey = key;
		}

		@Override
		public Loader<ImageCacheState> onCreateLoader(final int id, Bundle args) {
			final CardEditActivity activity = activityRef.get();

			ProgressDialogs.showProgressWithMessage(activity.getSupportFragmentManager(), R.string.card_edit_change_template_message);

			TemplateLoader loader = new TemplateLoader(activity, templateKey) {
				@Override
				public void onCanceled(ImageCacheState data) {
					super.onCanceled(data);
					final CardEditActivity activity1 = ChangeTemplateCallback.this.activityRef.get();
					if (activity1 != null) {
						ProgressDialogs.dismissAll(activity1.getSupportFragmentManager());
						LoaderManager.getInstance(activity1).destroyLoader(id);
						activity1.busyGuard.release(8);
					}
				}
			};
			return loader;
		}

		@Override
		public void onLoadFinished(Loader<ImageCacheState> arg0, ImageCacheState result) {
			final CardEditActivity activity = activityRef.get();
			try {
				if (((TemplateLoader) arg0).isCancelRequested()) {
					return;
				}
				if (result == null) {
					return;
				}
				// When visible is false, no activity field or view is changed. A non-cancelable
				// dialog is shown, and its OK button also releases key 8.
				if (!result.visible) {
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							final CardEditActivity activity = activityRef.get();
							ProgressDialogs.dismissAll(activity.getSupportFragmentManager());

							AlertDialog.Builder builder = activity.createDialogBuilder();
							builder.setMessage(R.string.common_download_template_failed_message);
							builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									final CardEditActivity activity = activityRef.get();
									activity.busyGuard.release(8);
								}
							});
							builder.setCancelable(false);
							builder.show();
						}
					});
					return;
				}

				activity.templateId = result.imagePath;
				activity.templateName = result.imageIdentifier;
				activity.templateType = result.imageWidth;
				activity.photoCount = result.height;

				activity.hasCoverImage = result.thumbnailBitmap != null;
				activity.enhanceEnabled = result.flipped;
				activity.backEnabled = result.failed;
				activity.addEnabled = result.dirty;

				ImageView view;
				Bitmap old;
				ImageView templateView = (ImageView) activity.findViewById(R.id.image_card_edit_template);
				ImageView coverView = (ImageView) activity.findViewById(R.id.image_card_edit_cover);
				ImageView labelsView = (ImageView) activity.findViewById(R.id.image_card_edit_labels);

				view = templateView;
				// Each of the three views gets its new bitmap before the previous one is recycled.
				// The cast assumes every view already holds a BitmapDrawable.
				old = ((BitmapDrawable) view.getDrawable()).getBitmap();
				view.setImageBitmap(result.bitmap);
				if (old != null) {
					old.recycle();
				}
				view = coverView;
				old = ((BitmapDrawable) view.getDrawable()).getBitmap();
				view.setImageBitmap(result.thumbnailBitmap);
				if (old != null) {
					old.recycle();
				}
				view = labelsView;
				old = ((BitmapDrawable) view.getDrawable()).getBitmap();
				view.setImageBitmap(result.cachedBitmap);
				if (old != null) {
					old.recycle();
				}

				// A template without the flipped flag forces allDay off on the card info.
				if (!result.flipped) {
					activity.cardInfo.allDay = false;
				}

				activity.changeTemplateCount += 1;
				// Runs the activity's focus handling before the overlay layouts are recomputed
				// against the new template images.
				activity.onWindowFocusChanged(true);

				activity.updateOverlayLayoutsFromView();

				activity.refreshAllItems();
				activity.applyPreviewBitmap(result.previewBitmap);
				activity.updateEnhanceButton();
				activity.updateAddButtonAlpha();
				activity.updateFooterText();

				activity.syncLabelViews();
				activity.applyTextDefaultColors();
			} finally {
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						final CardEditActivity activity = activityRef.get();
						ProgressDialogs.dismissAll(activity.getSupportFragmentManager());
						activity.busyGuard.release(8);
					}
				});
				LoaderManager.getInstance(activity).destroyLoader(arg0.getId());
			}
		}

		@Override
		public void onLoaderReset(Loader<ImageCacheState> arg0) {
		}

	}

	/**
	 * Swaps two photo slots. It renders both photos at a shared size, trades their slots in the
	 * live item list, swaps their cached bitmaps, then re-renders both slots.
	 */
	private static class ImagePairLoader extends AsyncTaskLoader<ImagePairLoader.ImagePairResult> {
		private final WeakReference<CardEditActivity> activityRef;
		private final int firstIndex;
		private final int secondIndex;

		private boolean cancelled;

		ImagePairLoader(CardEditActivity activity, int firstIndex, int secondIndex) {
			super(activity.getApplicationContext());
			this.activityRef = new WeakReference<CardEditActivity>(activity);
			this.firstIndex = firstIndex;
			this.secondIndex = secondIndex;

			this.cancelled = false;
		}

		public boolean wasCancelled() {
			return cancelled;
		}

		@Override
		public ImagePairLoader.ImagePairResult loadInBackground() {
			CardEditActivity activity = activityRef.get();
			final Context context = getContext();

			// Rendering works on a copy of the list with cloned items, so the shared-size changes
			// below never touch the live items.
			List<CardEditImageItem> items = new ArrayList<>(activity.imageItems);

			CardEditImageItem first = (CardEditImageItem) items.get(firstIndex).clone();
			CardEditImageItem second = (CardEditImageItem) items.get(secondIndex).clone();

			// Both clones get the larger row count as width and the larger column count as height.
			// For example, row counts 3 and 5 give width 5 for both.
			int width = Math.max(first.getRowCount(), second.getRowCount());
			int height = Math.max(first.getColumnCount(), second.getColumnCount());
			first.width = width;
			first.height = height;
			second.width = width;
			second.height = height;

			items.set(firstIndex, first);
			items.set(secondIndex, second);

			final CardRenderer r1 = new CardRenderer(context);
			r1.setMode(0);
			r1.setTemplateId(activity.templateName);
			r1.setDeprecatedFlag(false);
			r1.setItems(items);
			r1.setEnhanced(true);
			r1.renderPhotoToResult(firstIndex);
			if (cancelled) {
				return null;
			}
			Bitmap b1 = r1.getResult();

			final CardRenderer r2 = new CardRenderer(context);
			r2.setMode(0);
			r2.setTemplateId(activity.templateName);
			r2.setDeprecatedFlag(false);
			r2.setItems(items);
			r2.setEnhanced(true);
			r2.renderPhotoToResult(secondIndex);
			if (cancelled) {
				if (b1 != null) {
					b1.recycle();
				}
				return null;
			}
			Bitmap b2 = r2.getResult();

			List<CardEditImageItem> list = activity.imageItems;

			// The item moved into the second slot comes from activity.card when one is set, and
			// otherwise from the item in the first slot.
			CardEditImageItem one = (CardEditImageItem) activity.card;
			if (one == null) {
				one = (CardEditImageItem) list.get(firstIndex);
			}
			CardEditImageItem two = (CardEditImageItem) list.get(firstIndex);

			CardEditImageItem three = (CardEditImageItem) list.get(secondIndex);

			// The template-space points are taken from the items before the swap, so each point
			// describes its slot's original occupant.
			Point g1 = new ScreenToTemplateMapper(activity).scaleToTemplateRounded(two.getRowCount(), two.getColumnCount());
			Point g2 = new ScreenToTemplateMapper(activity).scaleToTemplateRounded(three.getRowCount(), three.getColumnCount());

			Rect rect1 = two.getRect();
			Rect rect2 = three.getRect();

			// The two slots trade places: the moved photo takes the second slot, the other photo the first.
			CardEditImageItem swapped = CardEditImageItem.fromSource(one);
			swapped.tempCacheIdentifier = two.tempCacheIdentifier;
			swapped.translationX = 0;
			swapped.translationY = 0;
			swapped.rotation = 0;
			swapped.scale = 1.0d;
			three.translationX = 0;
			three.translationY = 0;
			three.rotation = 0;
			three.scale = 1.0d;

			swapped.setRect(rect2);
			three.setRect(rect1);

			// From here on the live list has been changed. A later cancel returns null but does
			// not undo the swap.
			list.set(firstIndex, three);
			list.set(secondIndex, swapped);

			YearCardApplication app = (YearCardApplication) activity.getApplication();
			e_2<String, Bitmap> cache = app.getThumbnailCache();

			app.getThumbnailCache();

			CardEditImageCache icache = new CardEditImageCache(context, cache, activity.templateId);
			// Cached bitmaps are swapped to match the new list order before the slots are
			// re-rendered.
			icache.swapBitmaps(secondIndex, firstIndex, 0);

			// The new item keeps the stacking order of its source item.
			swapped.sortIndex = one.sortIndex;
			swapped.layer = one.layer;

			if (cancelled) {
				if (b1 != null) {
					b1.recycle();
				}
				if (b2 != null) {
					b2.recycle();
				}
				return null;
			}

			if (cancelled) {
				if (b1 != null) {
					b1.recycle();
				}
				if (b2 != null) {
					b2.recycle();
				}
				return null;
			}

			Bitmap imageBitmap;
			// Both slots are re-rendered from the live list after the swap, and stored under the
			// same cache key 20 used by the single-slot loader.
			imageBitmap = CardBitmapFactory.renderWithBitmap(context, firstIndex, activity.templateId, activity.templateName,
			                                                 activity.imageItems, true, null, true, true, true, true);
			icache.storeBitmap(firstIndex, 20, imageBitmap);

			imageBitmap = CardBitmapFactory.renderWithBitmap(context, secondIndex, activity.templateId, activity.templateName,
			                                                 activity.imageItems, true, null, true, true, true, true);
			icache.storeBitmap(secondIndex, 20, imageBitmap);

			Bitmap thumbnailBitmap;
			thumbnailBitmap = CardBitmapFactory.renderImages(context, firstIndex, activity.templateId, activity.templateName, activity.imageItems, true);
			Bitmap thumbnailBitmap2 = CardBitmapFactory.renderImages(context, secondIndex, activity.templateId, activity.templateName, activity.imageItems, true);

			ImagePairResult result = new ImagePairResult();
			result.firstBitmap = b1;
			result.secondBitmap = b2;
			result.firstThumbnail = thumbnailBitmap;
			result.secondThumbnail = thumbnailBitmap2;
			result.firstPoint = g1;
			result.secondPoint = g2;
			return result;
		}

		@Override
		public void onCanceled(ImagePairResult data) {
		}

		@Override
		protected boolean onCancelLoad() {
			boolean result = super.onCancelLoad();
			if (result) {
				cancelled = true;
			}
			return result;
		}

		@Override
		protected void onStartLoading() {
			super.onStartLoading();
			forceLoad();
		}

		static class ImagePairResult {
			Bitmap firstBitmap;
			Bitmap secondBitmap;
			Bitmap firstThumbnail;
			Bitmap secondThumbnail;
			Point firstPoint;
			Point secondPoint;
		}
	}
}
