package jp.co.pridavia.yearcard.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import androidx.collection.LruCache;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import io.fogl.nenga.R;
import jp.co.pridavia.yearcard.Cancellable;
import jp.co.pridavia.yearcard.CardEditBackgroundItem;
import jp.co.pridavia.yearcard.CardEditCardInfo;
import jp.co.pridavia.yearcard.CardEditImageItem;
import jp.co.pridavia.yearcard.CardEditImageStampItem;
import jp.co.pridavia.yearcard.CardEditLabelItem;
import jp.co.pridavia.yearcard.CardEditStampItem;
import jp.co.pridavia.yearcard.PhotoListUtil;
import jp.co.pridavia.yearcard.SelectPhotoImageItem;
import jp.co.pridavia.yearcard.app.ProgressDialogs;
import jp.co.pridavia.yearcard.app.YearCardApplication;
import jp.co.pridavia.yearcard.card.CardBitmapFactory;
import jp.co.pridavia.yearcard.card.CardEditImageCache;
import jp.co.pridavia.yearcard.card.CardRenderer;
import jp.co.pridavia.yearcard.jsondata.bean.ProductList;
import jp.co.pridavia.yearcard.jsondata.bean.TemplateOrderList;
import jp.co.pridavia.yearcard.jsondata.bean.TemplateParam;
import jp.co.pridavia.yearcard.jsonutil.template.TemplateRepository;
import jp.co.pridavia.yearcard.enhance.ImageEnhancer;
import jp.co.pridavia.yearcard.prefs.AppPrefs;
import jp.co.pridavia.yearcard.stamp.StampImageManager;
import jp.co.pridavia.yearcard.util.ImageFileUtil;
import jp.co.pridavia.yearcard.util.LayoutDimens;
import jp.co.pridavia.yearcard.view.LockKeyManager;
import jp.co.pridavia.yearcard.view.cardedit.CardEditActionPanel;
import jp.co.pridavia.yearcard.view.cardedit.CardEditAddressStampView;
import jp.co.pridavia.yearcard.view.cardedit.CardEditTextActionPanel;
import jp.co.pridavia.yearcard.view.cardedit.CardEditTextView;

/**
 * Card editing screen. Background work runs in loaders that hold weak references to the activity.
 * Fields read from those loader threads are volatile.
 */
public class CardEditActivity extends BaseActivity {
	protected static final String TAG = CardEditActivity.class.getSimpleName();

	/**
	 * Renders a highlight bitmap off the UI thread. Mode 1 is the red drop-target highlight driven
	 * by dropIndex. Any other mode is the black highlight driven by blackHighlightImageItemIndex.
	 * The weak reference keeps the thread from holding the activity alive.
	 */
	static private class HighlightBitmapThread extends Thread {
		private final WeakReference<CardEditActivity> mParentActivityRef;
		private final int mode;
		private HighlightBitmapThread(CardEditActivity activity, int mode) {
			mParentActivityRef = new WeakReference<CardEditActivity>(activity);
			this.mode = mode;
		}

		@Override
		public void run() {
			CardEditActivity activity = mParentActivityRef.get();
			Context context = activity.getApplicationContext();
			final int index;
			final int filter;
			if (mode != 1) {
				filter = context.getResources().getColor(R.color.common_button_down_color_filter);
				index = activity.blackHighlightImageItemIndex;
			} else {
				filter = context.getResources().getColor(R.color.card_edit_drag_to_color_filter);
				index = activity.dropIndex;
			}
			// -1 means there is no highlight target, so nothing is rendered or shown.
			if (index == -1) { return; }

			final Bitmap bitmap = CardBitmapFactory.renderSized(context, index, filter, activity.templateName, activity.imageItems);

			// ImageView updates must happen on the UI thread. The activity is looked up again
			// there because it may have been collected while the bitmap rendered.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					CardEditActivity activity = mParentActivityRef.get();
					if (activity == null) { return; }
					ImageView image;
					int currentIndex;
					if (mode != 1) {
						image = (ImageView) activity.findViewById(R.id.image_card_edit_black_highlight_image_item);
						currentIndex = activity.blackHighlightImageItemIndex;
					} else {
						image = (ImageView) activity.findViewById(R.id.image_card_edit_red_highlight_image_item);
						currentIndex = activity.dropIndex;
					}
					if (image == null) { return; }
					// 그 사이 대상이 바뀌었으면 반영하지 않는다
					if (index == currentIndex) {
						image.setImageBitmap(bitmap);
					}
				}
			});
		}
	}

	ProductList.Type productType;
	/** 템플릿 정보 **/
	volatile String templateName, templateId;

	/**
	 * Lock keys used in this class are 2 for preview, 11 for enhancement conversion, 20 for
	 * message dialogs, and the mode passed to PhotoPrepareCallbacks. Each is released by the
	 * matching loader or dialog.
	 */
	LockKeyManager busyGuard = null;
	/** 편집모드 **/
	volatile int editMode = 0;
	volatile int loadState = 0;
	/** 장식데이터 정보 **/
	volatile CardEditCardInfo cardInfo = null;
	/** 선택된 사진 리스트 **/
	volatile ArrayList<SelectPhotoImageItem> selectedPhotos = null;
	/** 이미지 아이템 **/
	volatile ArrayList<CardEditImageItem> imageItems = null;
	/** 라벨 아이템 **/
	volatile ArrayList<CardEditLabelItem> labelItems = null;
	/** 장식스탬프 편집 데이터 **/
	volatile CardEditStampItem stampItem = null;
	/** 장식이미지 편집 데이터 **/
	volatile ArrayList<CardEditImageStampItem> imageStampItems = null;
	/** 배경 편집 데이터 **/
	volatile CardEditBackgroundItem backgroundItem = null;
	private boolean initialized = false;
	/** 장식데이터 식별자 **/
	private String cardIdentifier = null;
	/** 텐프레이트 변경 횟수 **/
	private int changeTemplateCount = 0;
	/** 검은 하이라이트 대상 이미지 인덱스 **/
	volatile int blackHighlightImageItemIndex = -1;
	boolean blackHighlightImageVisible = false;

	/** 빨간 하이라이트(드래그 대상) 이미지 인덱스 **/
	volatile int dropIndex = -1;

	/** 액션 패널 **/
	CardEditActionPanel actionPanel;
	boolean enhanceEnabled = false;
	boolean backEnabled = true;
	boolean addressEnabled = true;
	boolean designEditEnabled = true;
	boolean pendingMdnDialog = false;

	/** 텍스트뷰 및 주소스탬프 뷰 **/
	List<CardEditTextView> textViews = new ArrayList<>();
	CardEditAddressStampView addressStampView = null;

	/** 메세지 알림 클라스 **/
	private static class MessageDialogClickListener implements View.OnClickListener {
		private final WeakReference<CardEditActivity> activityRef;
		private final int messageRes;
		public MessageDialogClickListener(CardEditActivity activity, int messageRes) {
			this.activityRef = new WeakReference<CardEditActivity>(activity);
			this.messageRes = messageRes;
		}
		public void onClick(View v) {
			final CardEditActivity activity = activityRef.get();
			// Taps are ignored while any lock key is held, so this dialog never opens over a
			// running loader or another dialog.
			if (activity.busyGuard.isLocked()) {
				return;
			}
			activity.busyGuard.addLockKey(20);
			AlertDialog.Builder builder = activity.createDialogBuilder();
			builder.setMessage(this.messageRes);
			builder.setPositiveButton(R.string.common_close, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					activity.busyGuard.removeLockKey(20);
				}
			});
			// The close button is the only way to dismiss this dialog. It is also the only place
			// that removes lock key 20, so a cancelable dialog could leave the screen locked.
			builder.setCancelable(false);
			builder.show();
		}
	}
	/**
	 * Label items map to text views by index. Labels beyond the number of text views are skipped,
	 * and the stamp is applied only when both the item and its view exist.
	 */
	void applyItemsToViews() {
		for (int i = 0; i < labelItems.size(); i++) {
			CardEditLabelItem item = labelItems.get(i);
			if (i < textViews.size()) {
				textViews.get(i).setLabelItem(item);
			}
		}
		if (stampItem != null && addressStampView != null) {
			addressStampView.setStampItem(stampItem);
		}
	}

	/**
	 * Closing a Font, Color or Arrangement sub-panel returns to the text panel. Any other mode
	 * leaves editing and resets the edit mode and load state to 0.
	 */
	void onTextPanelClose() {
		CardEditTextActionPanel.Mode mode = actionPanel.getTextPanel().getMode();
		if (mode == CardEditTextActionPanel.Mode.Font || mode == CardEditTextActionPanel.Mode.Color || mode == CardEditTextActionPanel.Mode.Arrangement) {
			actionPanel.getTextPanel().hideAll();
		} else {
			editMode = 0;
			loadState = 0;
			refreshEditMode();
		}
	}
	void applyBackgroundDefaults() {
		// Background defaults are set only when the template has an image file. In that case the
		// default color is 0 and the pattern is that file's path.
		if (ImageFileUtil.hasImageFile(this, templateName)) {
			actionPanel.getBackgroundPanel().setDefaultColor(0);
			actionPanel.getBackgroundPanel().setDefaultPattern(ImageFileUtil.findImagePath(this, templateName));
		}
	}

	void applyTemplateActionModes() {
		TemplateParam template = TemplateRepository.getTemplateParam(getApplicationContext(), templateName);
		// The Background mode is offered only when the template's baseChange is exactly 1.
		actionPanel.setEnableMode(CardEditActionPanel.CardEditMode.Background, template.baseChange == 1);
		actionPanel.setPortrait(template.isPortrait());
	}

	void resetTouchAndRefresh() {
		editMode = 0;
		loadState = 0;
		refreshEditMode();
	}

	void applyTextDefaultColors() {
		TemplateParam template = TemplateRepository.getTemplateParam(this, templateName);
		actionPanel.getAddressPanel().setDefaultColor(template.getTextColor());
		actionPanel.getTextPanel().setDefaultColor(template.getTextColor());
	}
	void applyStampDefaults() {
		int stamps = TemplateRepository.getTemplateParam(getApplicationContext(), templateName).stamps.size();
		// Templates with no stamps leave the panel's default stamps unchanged.
		if (stamps > 0) {
			String[] thumbs = new String[stamps];
			for (int i = 0; i < stamps; i++) {
				thumbs[i] = StampImageManager.getInstance().getThumbnailPath(this, templateName, i);
			}
			actionPanel.getImageStampPanel().setDefaultStamps(thumbs);
		}
	}

	void refreshTextViews() {
		for (CardEditTextView view : textViews) {
			view.refresh();
		}
	}

	/**
	 * Centers the stored stamp item on the template using integer division. For example, a width
	 * of 1001 and a height of 700 give centerX 500 and centerY 350.
	 */
	CardEditStampItem createDefaultStampItem() {
		Context context = getApplicationContext();
		context.getResources();
		final TemplateParam template = TemplateRepository.getTemplateParam(context, this.templateName);
		int width = LayoutDimens.getTemplateSizeSwapped(context, template.orientation);
		int height = LayoutDimens.getTemplateSize(context, template.orientation);
		CardEditStampItem stampItem = AppPrefs.loadStampItem(context);
		stampItem.centerX = width / 2;
		stampItem.centerY = height / 2;
		return stampItem;
	}
	private boolean isSupported() {
		return true;
	}
	private void clearPendingState() {}
	void onSaveHook() {}
	boolean hasUnsavedChanges2() { return false; }
	Point computeSnapPoint(Point position, Point alt) { return null; }

	/** 선택 사진 캐시 생성 **/
	private static class PhotoPrepareCallbacks implements androidx.loader.app.LoaderManager.LoaderCallbacks<PhotoPrepareLoader.PhotoPrepareResult> {
		private final WeakReference<CardEditActivity> activityRef;
		private final int mode;
		PhotoPrepareCallbacks(CardEditActivity activity, int mode) {
			this.activityRef = new WeakReference<CardEditActivity>(activity);
			this.mode = mode;
		}

		public Loader<PhotoPrepareLoader.PhotoPrepareResult> onCreateLoader(final int id, Bundle args) {
			final CardEditActivity activity = activityRef.get();
			ProgressDialogs.showProgress(activity.getSupportFragmentManager());
			PhotoPrepareLoader loader = new PhotoPrepareLoader(activity) {
				public void onCanceled(PhotoPrepareResult result) {
					super.onCanceled(result);
					CardEditActivity activity = PhotoPrepareCallbacks.this.activityRef.get();
					if (activity == null) {
						return;
					}
					ProgressDialogs.dismissAll(activity.getSupportFragmentManager());
					LoaderManager.getInstance(activity).destroyLoader(id);
					activity.busyGuard.removeLockKey(PhotoPrepareCallbacks.this.mode);
				}
			};
			return loader;
		}

		public void onLoadFinished(Loader<PhotoPrepareLoader.PhotoPrepareResult> loader, PhotoPrepareLoader.PhotoPrepareResult result) {
			final CardEditActivity activity = activityRef.get();
			boolean isCancelled = true;
			try {
				isCancelled = ((PhotoPrepareLoader) loader).wasCancelled();
				if (isCancelled || result == null) {
					return;
				}
			} finally {
				if (isCancelled) {
					// Posted to run after onLoadFinished returns, because fragment transactions
					// such as dismissing the progress dialog are not allowed from inside a loader
					// callback. Both branches dismiss the progress dialog and release the lock key
					// given as mode, so the lock is freed whether or not the load was cancelled.
					new Handler().post(new Runnable() {
						public void run() {
							CardEditActivity activity = activityRef.get();
							ProgressDialogs.dismissAll(activity.getSupportFragmentManager());
							activity.busyGuard.removeLockKey(mode);
						}
					});
				} else {
					new Handler().post(new Runnable() {
						public void run() {
							CardEditActivity activity = activityRef.get();
							ProgressDialogs.dismissAll(activity.getSupportFragmentManager());
							activity.busyGuard.removeLockKey(mode);
						}
					});
				}
				// The loader is destroyed after every delivery, so a later start with the same id
				// runs a fresh load instead of handing back this result again.
				LoaderManager.getInstance(activity).destroyLoader(loader.getId());
			}
		}

		public void onLoaderReset(Loader<PhotoPrepareLoader.PhotoPrepareResult> loader) {
		}
	}

	/**
	 * cancelled becomes true only when the base class reports that a load was actually cancelled.
	 * onLoadFinished uses it to drop stale results.
	 */
	private static class PhotoPrepareLoader extends AsyncTaskLoader<PhotoPrepareLoader.PhotoPrepareResult> {
		public static class PhotoPrepareResult { }
		private final WeakReference<CardEditActivity> activityRef;
		private boolean cancelled = false;
		PhotoPrepareLoader(CardEditActivity activity) {
			super(activity.getApplicationContext());
			this.activityRef = new WeakReference<CardEditActivity>(activity);
			this.cancelled = false;
		}

		public boolean wasCancelled() {
			return cancelled;
		}

		public PhotoPrepareResult loadInBackground() {
			CardEditActivity activity = activityRef.get();
			Context context = getContext();
			List<CardEditImageItem> currentImages = activity.imageItems;
			List<SelectPhotoImageItem> selectedPhotos = activity.selectedPhotos;
			for (int i = 0; i < selectedPhotos.size(); i++) {
				SelectPhotoImageItem item = selectedPhotos.get(i);
				// Photos without an identifier get a fresh random temp cache identifier, so their
				// cached bitmaps do not share a key.
				if (item.getPhotoIdentifier() == null) {
					item.tempCacheIdentifier = UUID.randomUUID().toString();
				}
			}
			// 편집 중인 이미지와 같은 경로의 사진은 기존 캐시를 다시 쓴다
			for (int i = 0; i < selectedPhotos.size(); i++) {
				SelectPhotoImageItem item = selectedPhotos.get(i);
				for (int j = 0; j < currentImages.size(); j++) {
					CardEditImageItem editItem = currentImages.get(j);
					if (item.pathEquals(editItem)) {
						item.specialTmpBitmapCacheFileTitle = editItem.getTmpBitmapCacheFileTitle();
						item.specialTmpBitmapCacheIdentifier = editItem.getCacheKey();
						// The first edit item with an equal path supplies the cache title and key.
						// Later matches are ignored.
						break;
					}
				}
			}
			// Caching runs after both passes so it sees the identifiers and reused cache names
			// assigned above.
			PhotoListUtil.cacheTmpBitmaps(context, selectedPhotos, false);
			return new PhotoPrepareResult();
		}

		protected boolean onCancelLoad() {
			boolean result = super.onCancelLoad();
			if (result) {
				cancelled = true;
			}
			return result;
		}

		protected void onStartLoading() {
			super.onStartLoading();
			// The load is forced on every start, so returning to the screen always reruns the work
			// instead of reusing a result.
			forceLoad();
		}

		public void onCanceled(PhotoPrepareResult result) {
		}
	}

	/** 미리보기 준비 **/
	private static class PreviewLoaderCallbacks implements androidx.loader.app.LoaderManager.LoaderCallbacks<PreviewRenderLoader.PreviewRenderResult> {
		private final WeakReference<CardEditActivity> activityRef;
		PreviewLoaderCallbacks(CardEditActivity activity) {
			this.activityRef = new WeakReference<CardEditActivity>(activity);
		}

		public Loader<PreviewRenderLoader.PreviewRenderResult> onCreateLoader(final int id, Bundle args) {
			final CardEditActivity activity = activityRef.get();
			ProgressDialogs.showProgress(activity.getSupportFragmentManager());
			PreviewRenderLoader loader = new PreviewRenderLoader(activity) {
				public void onCanceled(PreviewRenderResult result) {
					super.onCanceled(result);
					CardEditActivity activity = PreviewLoaderCallbacks.this.activityRef.get();
					if (activity == null) {
						return;
					}
					ProgressDialogs.dismissAll(activity.getSupportFragmentManager());
					LoaderManager.getInstance(activity).destroyLoader(id);
					activity.busyGuard.removeLockKey(2);
				}
			};
			return loader;
		}

		public void onLoadFinished(Loader<PreviewRenderLoader.PreviewRenderResult> loader, PreviewRenderLoader.PreviewRenderResult result) {
			final CardEditActivity activity = activityRef.get();
			try {
				boolean isCancelled = ((PreviewRenderLoader) loader).wasCancelled();
				if (isCancelled || result == null) {
					return;
				}
				activity.initialized = false;
				// --- build PreviewActivity intent --- //
				for (int i = 0; i < activity.imageItems.size(); i++) {
					CardEditImageItem item = activity.imageItems.get(i);
					// The renderer's validity flags are matched to image items by index. Items
					// beyond the flag list fall back to a disk check of their path, and a null
					// path counts as missing.
					item.fileExists = i < result.imageExistFlags.size() ? result.imageExistFlags.get(i).booleanValue() : (item.path != null ? new File(item.path).exists() : false);
				}
				for (int i = 0; i < activity.labelItems.size(); i++) {
					CardEditLabelItem item = activity.labelItems.get(i);
					// Labels are deselected before being parceled, so the preview never receives a
					// selected label.
					item.selected = false;
				}
				Context context = activity.getApplicationContext();
				Intent intent = new Intent(context, PreviewActivity.class);
				intent.putExtra("cardIdentifier", activity.cardIdentifier);
				intent.putExtra("cardInfo", activity.cardInfo);
				intent.putExtra("templateId", activity.templateId);
				intent.putExtra("templateName", activity.templateName);
				intent.putParcelableArrayListExtra("editImageItems", activity.imageItems);
				intent.putParcelableArrayListExtra("editLabelItems", activity.labelItems);
				intent.putParcelableArrayListExtra("editImageStampItems", activity.imageStampItems);
				if (activity.stampItem != null) {
					intent.putExtra("editStampItem", activity.stampItem);
				}
				if (activity.backgroundItem != null) {
					intent.putExtra("editBackgroundItem", activity.backgroundItem);
				}
				intent.putParcelableArrayListExtra("selectImageItems", activity.selectedPhotos);
				intent.putExtra("changeTemplateCount", activity.changeTemplateCount);
				intent.putExtra("productType", activity.productType);
				intent.putExtra("snsEnabled", result.snsEnabled);
				YearCardApplication app = (YearCardApplication) activity.getApplication();
				// The full-size and thumbnail bitmaps go through the application object rather
				// than intent extras, which are limited in size.
				app.setPreviewBitmap(result.image);
				app.setThumbnailBitmap(result.thumbnail);
				ActivityLauncher.startWithSlideRight(activity, intent, 1);
			} finally {
				new Handler().post(new Runnable() {
					public void run() {
						CardEditActivity activity = activityRef.get();
						ProgressDialogs.dismissAll(activity.getSupportFragmentManager());
					}
				});
				LoaderManager.getInstance(activity).destroyLoader(loader.getId());
			}
		}

		public void onLoaderReset(Loader<PreviewRenderLoader.PreviewRenderResult> loader) {
		}
	}


	/** 장식 미리보기 로더**/
	private static class PreviewRenderLoader extends AsyncTaskLoader<PreviewRenderLoader.PreviewRenderResult> {
		public static class PreviewRenderResult {
			Bitmap image;
			Bitmap thumbnail;
			List<Boolean> imageExistFlags;
			boolean snsEnabled;
		}
		private final WeakReference<CardEditActivity> activityRef;
		private boolean cancelled = false;
		PreviewRenderLoader(CardEditActivity activity) {
			super(activity.getApplicationContext());
			this.activityRef = new WeakReference<CardEditActivity>(activity);
			this.cancelled = false;
		}
		public boolean wasCancelled() {
			return cancelled;
		}
		public PreviewRenderResult loadInBackground() {
			CardEditActivity activity = activityRef.get();
			Context context = getContext();
			CardEditCardInfo cardInfo = activity.cardInfo;
			ArrayList<CardEditImageItem> imageItems = activity.imageItems;
			ArrayList<CardEditLabelItem> labelItems = activity.labelItems;
			CardEditStampItem stampItem = activity.stampItem;
			ArrayList<CardEditImageStampItem> imageStampItems = activity.imageStampItems;
			CardEditBackgroundItem backgroundItem = activity.backgroundItem;
			String templateName = activity.templateName;
			// This cancellable always answers false, so once started the card render runs to
			// completion.
			Cancellable cancellable = new Cancellable() {
				public boolean isCancelled() {
					return false;
				}
			};
			final CardRenderer renderer = PreviewActivity.buildCardRenderer(context, templateName, cardInfo, imageItems, labelItems, stampItem, imageStampItems, backgroundItem, cancellable);
			Bitmap result = renderer.getResult();
			TemplateParam templateParam = TemplateRepository.getTemplateParam(context, templateName);
			// An empty TemplateParam stands in when the template is not found, so the order list
			// lookup is never passed null.
			if (templateParam == null) {
				templateParam = new TemplateParam();
			}
			TemplateOrderList.OrderInfoItem item = TemplateRepository.getTemplateOrderList(context).getOrderInfoItem(templateParam);
			PreviewRenderResult loadResult = new PreviewRenderResult();
			loadResult.image = result;
			loadResult.thumbnail = renderer.getThumbnail();
			loadResult.imageExistFlags = renderer.getPhotoValidity();
			renderer.getLabelFlags();
			// SNS is enabled only when an order entry exists and its snsFlag is exactly 1.
			loadResult.snsEnabled = item != null && item.snsFlag == 1;
			return loadResult;
		}

		protected boolean onCancelLoad() {
			boolean result = super.onCancelLoad();
			if (result) {
				cancelled = true;
			}
			return result;
		}
		protected void onStartLoading() {
			super.onStartLoading();
			forceLoad();
		}
		@Override
		public void onCanceled(PreviewRenderResult result) {
		}
	}

	/** 이미지 보정 on/off 전환 **/
	private static class ConvertLoaderCallbacks implements LoaderManager.LoaderCallbacks<ConvertLoader.ConvertResult> {
		private final WeakReference<CardEditActivity> activityRef;
		ConvertLoaderCallbacks(CardEditActivity activity) {
			this.activityRef = new WeakReference<CardEditActivity>(activity);
		}
		public Loader<ConvertLoader.ConvertResult> onCreateLoader(final int id, Bundle args) {
			final CardEditActivity activity = activityRef.get();
			// A missing mode defaults to 0. Mode 1 shows the turning-off message, and any other
			// value shows the turning-on message.
			int mode = args.getInt("mode", 0);
			int resId = mode != 1 ? R.string.card_edit_i2_to_on_processing_message :
					R.string.card_edit_i2_to_off_processing_message;
			ProgressDialogs.showProgressWithMessage(activity.getSupportFragmentManager(), resId);
			return new ConvertLoader(activity, mode) {
				public void onCanceled(ConvertResult result) {
					super.onCanceled(result);
					CardEditActivity activity = ConvertLoaderCallbacks.this.activityRef.get();
					if (activity == null) {
						return;
					}
					ProgressDialogs.dismissAll(activity.getSupportFragmentManager());
					LoaderManager.getInstance(activity).destroyLoader(id);
					activity.busyGuard.removeLockKey(11);
				}
			};
		}
		public void onLoadFinished(Loader<ConvertLoader.ConvertResult> loader, ConvertLoader.ConvertResult result) {
			final CardEditActivity activity = activityRef.get();
			try {
				boolean isCancelled = ((ConvertLoader) loader).wasCancelled();
				if (isCancelled || result == null) {
					return;
				}
				activity.getResources();
				int mode = result.mode;
				// --- alldaymode ---//
				final boolean allDay = mode != 1;
				activity.cardInfo.allDay = allDay;
				// --- ui --- //
				activity.updateEnhanceButton();
				activity.refreshImageViews();
				activity.refreshEditPanels();
			} finally {
				// This runs on every exit path, including cancel and a null result. It re-syncs
				// image stamp views, hides progress and releases lock key 11. Only then does it
				// show an MDN dialog that was requested while the conversion held the lock. The
				// flag is cleared first so the dialog shows once.
				new Handler().post(new Runnable() {
					public void run() {
						CardEditActivity activity = activityRef.get();
						activity.syncImageStampViews(activity.designEditEnabled);
						ProgressDialogs.dismissAll(activity.getSupportFragmentManager());
						activity.busyGuard.removeLockKey(11);
						if (activity.pendingMdnDialog) {
							activity.pendingMdnDialog = false;
							activity.showMdnDialog();
						}
					}
				});
				LoaderManager.getInstance(activity).destroyLoader(loader.getId());
			}
		}

		public void onLoaderReset(Loader<ConvertLoader.ConvertResult> loader) {
		}
	}

	private static class ConvertLoader extends AsyncTaskLoader<ConvertLoader.ConvertResult> {
		public static class ConvertResult {
			int mode;
		}
		private final WeakReference<CardEditActivity> activityRef;
		private final int mode;
		private boolean cancelled = false;

		public ConvertLoader(CardEditActivity activity, int mode) {
			super(activity.getApplicationContext());
			this.activityRef = new WeakReference<CardEditActivity>(activity);
			this.mode = mode;
			this.cancelled = false;
		}
		public boolean wasCancelled() {
			return cancelled;
		}
		/**
		 * For any mode other than 1, every image item is enhanced first. Then each item's enhanced
		 * flag is set, it is reloaded, re-rendered and stored back in the image cache.
		 * cardInfo.allDay is written here and again on the UI thread in onLoadFinished.
		 */
		public ConvertResult loadInBackground() {
			CardEditActivity activity = activityRef.get();
			Context context = getContext();
			CardEditCardInfo cardInfo = activity.cardInfo;
			ArrayList<CardEditImageItem> imageItems = activity.imageItems;
			int photoCount = imageItems.size();
			final boolean allDay;
			if (mode != 1) {
				// The items are copied into a separate list that is handed to enhanceAll.
				List images = new ArrayList<>(photoCount);
				for (int i = 0; i < photoCount; i++) {
					images.add(imageItems.get(i));
				}
				for (ImageEnhancer.EnhanceResult result : ImageEnhancer.enhanceAll(context, 0, images, true).results) {
					int status = result.status;
				}
				allDay = true;
			} else {
				allDay = false;
			}
			YearCardApplication app = (YearCardApplication) activity.getApplication();
			LruCache<String, Bitmap> thumbnailCache = app.getThumbnailCache();
			app.ensureThumbnailCache();
			CardEditImageCache imageCache = new CardEditImageCache(context, thumbnailCache, activity.templateId);
			for (int i = 0; i < photoCount; i++) {
				CardEditImageItem item = imageItems.get(i);
				item.enhanced = allDay;
				imageCache.loadItemInList(activity.imageItems, i, item, true);
				Bitmap rendered = CardBitmapFactory.renderWithBitmap(context, i, activity.templateId, activity.templateName, activity.imageItems, allDay, null, true, true, true, true);
				imageCache.storeBitmap(i, 20, rendered);
			}
			cardInfo.allDay = allDay;
			ConvertResult result = new ConvertResult();
			result.mode = mode;
			return result;
		}

		protected boolean onCancelLoad() {
			boolean result = super.onCancelLoad();
			if (result) {
				cancelled = true;
			}
			return result;
		}

		protected void onStartLoading() {
			super.onStartLoading();
			forceLoad();
		}
		@Override
		public void onCanceled(ConvertResult result) {
		}
	}

}
