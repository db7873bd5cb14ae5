package jp.co.pridavia.yearcard.activity;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.collection.e_2;
import io.fogl.nenga.R;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Set;
import jp.co.pridavia.yearcard.CardEditCardInfo;
import jp.co.pridavia.yearcard.CardEditImageItem;
import jp.co.pridavia.yearcard.CardEditImageStampItem;
import jp.co.pridavia.yearcard.CardEditLabelItem;
import jp.co.pridavia.yearcard.CardEditStampItem;
import jp.co.pridavia.yearcard.DialogHelper;
import jp.co.pridavia.yearcard.ImageSizeSource;
import jp.co.pridavia.yearcard.PhotoListUtil;
import jp.co.pridavia.yearcard.SelectPhotoImageItem;
import jp.co.pridavia.yearcard.app.MessageDialogQueue;
import jp.co.pridavia.yearcard.app.YearCardApplication;
import jp.co.pridavia.yearcard.card.CardBitmapFactory;
import jp.co.pridavia.yearcard.card.CardEditImageCache;
import jp.co.pridavia.yearcard.card.CardLabelTextFitter;
import jp.co.pridavia.yearcard.cardedit.mapping.ItemCropRectMapper;
import jp.co.pridavia.yearcard.cardedit.mapping.TemplateRectMapper;
import jp.co.pridavia.yearcard.graphics.ColorUtils;
import jp.co.pridavia.yearcard.jsondata.bean.TemplateParam;
import jp.co.pridavia.yearcard.jsondata.bean.TextColorList;
import jp.co.pridavia.yearcard.jsondata.bean.TextFontList;
import jp.co.pridavia.yearcard.jsonutil.template.ParameterLoader;
import jp.co.pridavia.yearcard.log.EventLogSender;
import jp.co.pridavia.yearcard.stamp.StampHistoryStore;
import jp.co.pridavia.yearcard.util.LayoutDimens;
import jp.co.pridavia.yearcard.view.LayoutUtils;
import jp.co.pridavia.yearcard.view.LockKeyManager;
import jp.co.pridavia.yearcard.view.PhotoButtonOverlay;
import jp.co.pridavia.yearcard.view.SelectPhotoFooter;
import jp.co.pridavia.yearcard.view.SelectionCallback;
import jp.co.pridavia.yearcard.view.WholeImageItemView;
import jp.co.pridavia.yearcard.view.ZoomController;
import jp.co.pridavia.yearcard.view.cardedit.CardEditActionPanel;
import jp.co.pridavia.yearcard.view.cardedit.CardEditActionStampView;
import jp.co.pridavia.yearcard.view.cardedit.CardEditAddressActionPanel;
import jp.co.pridavia.yearcard.view.cardedit.CardEditAddressStampView;
import jp.co.pridavia.yearcard.view.cardedit.CardEditImageStampPanel;
import jp.co.pridavia.yearcard.view.cardedit.CardEditPhotoStampActionPanel;
import jp.co.pridavia.yearcard.view.cardedit.CardEditTextActionPanel;
import jp.co.pridavia.yearcard.widget.FooterPhotoItem;
import jp.co.pridavia.yearcard.widget.FooterPhotosAdapter;

// Card editing screen.
public class CardEditActivity extends BaseActivity {

	ZoomController[] imageItemTransforms = null;

	private static class ImageCacheState {
		boolean flipped;
		boolean dirty;
		String imagePath;
		String imageIdentifier;
		int imageWidth;
		int height;
		Bitmap cachedBitmap;
		Bitmap bitmap;
		Bitmap thumbnailBitmap;
		Bitmap previewBitmap;
		boolean failed;
		boolean visible = true;
	}

	/**
	 * volatile makes a write from one thread visible to reads from other threads, but it does not
	 * make read-then-write sequences atomic.
	 */
	volatile int loadState = 0;
	volatile CardEditCardInfo cardInfo = null;
	volatile ArrayList<SelectPhotoImageItem> selectedPhotos = null;
	volatile ArrayList<CardEditImageItem> imageItems = null;
	volatile ArrayList<CardEditLabelItem> labelItems = null;
	volatile CardEditStampItem stampItem = null;
	volatile String templateName;
	volatile String templateId;

	private SparseArray<ItemDragTouchListener> callbackMap = null;
	private DialogHelper dialogHelper = null;

	/**
	 * The adapter holds this listener, so it keeps the activity only through a weak reference.
	 */
	private static class PhotoDeleteListener implements FooterPhotosAdapter.PhotoActionListener {
		private final WeakReference<CardEditActivity> activityRef;

		PhotoDeleteListener(CardEditActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void onDelete(int index, FooterPhotoItem photo) {
			CardEditActivity activity = activityRef.get();
			String tag = CardEditActivity.TAG;
			EventLogSender.sendScreenEvent(activity, "E_\u7de8\u96c6\u753b\u9762",
					"E_04_\u5199\u771f\u524a\u9664");
			// After a photo is removed from the selection, the picker is shown again so that the
			// footer lists the remaining photos.
			PhotoListUtil.removePath(activity.selectedPhotos, photo.getPath());
			activity.showStampPicker();
		}

		@Override
		public void onAdd() {
			activityRef.get().launchAlbumSelect();
		}
	}

	CardEditAddressStampView addressStampView = null;
	LockKeyManager busyGuard = null;
	CardEditActionPanel actionPanel;
	CardEditLabelItem selectedLabel;

	private void setupImageStampListener() {
		actionPanel.getImageStampPanel().setOnStampClickListener(
				new CardEditImageStampPanel.OnStampClickListener() {

					@Override
					public void onStampClick(String name, boolean templateStamp) {
						CardEditImageStampItem stamp = createImageStampItem(name, templateStamp);
						addImageStamp(stamp);
					}
				});
	}

	private void setupTextPanelListener() {
		actionPanel.getTextPanel().setOnValueChangeListener(
				new CardEditTextActionPanel.ValueChangeListener() {

					@Override
					public void onVerticalChanged(boolean vertical) {
						// In this orientation field, 0 means vertical and 1 means horizontal.
						selectedLabel.orientation = vertical ? 0 : 1;
						refreshTextViews();
						EventLogSender.sendEvent(CardEditActivity.this,
								"text_edit_change_position",
								vertical ? "vertical" : "horizontal");
					}

					@Override
					public void onAlignChanged(int align) {
						selectedLabel.alignment = align;
						refreshTextViews();
						String targetName = "";
						// Alignments other than left, center and right are logged with an empty
						// name.
						switch (align) {
						case Gravity.LEFT:
							targetName = "left";
							break;
						case Gravity.CENTER:
							targetName = "center";
							break;
						case Gravity.RIGHT:
							targetName = "right";
							break;
						}
						EventLogSender.sendEvent(CardEditActivity.this,
								"text_edit_change_position_alignment",
								targetName);
					}

					@Override
					public void onShadowChanged(double shadow) {
						selectedLabel.shadow = shadow;
						refreshTextViews();
					}

					@Override
					public void onColorChanged(int color) {
						selectedLabel.setColor(color);
						refreshTextViews();
						EventLogSender.sendEvent(CardEditActivity.this,
								"text_edit_change_color",
								ColorUtils.toHexRgb(color));
					}

					@Override
					public void onFontChanged(String fontName) {
						selectedLabel.fontName = fontName;
						refreshTextViews();
						EventLogSender.sendEvent(CardEditActivity.this,
								"text_edit_change_font",
								fontName);
					}
				});
	}

	private void addPhotoStamp(String photoUri) {
		CardEditImageStampItem stamp = createPhotoStampItem(photoUri);

		// The history is updated and the overlays are raised only when the stamp was actually
		// added.
		if (addImageStamp(stamp)) {
			StampHistoryStore.getInstance(this).addToHistory(photoUri);
			bringOverlaysToFront();
		}
	}

	private void setupPhotoStampPanel() {
		actionPanel.getPhotoStampPanel().setOnClickActionListener(
				new CardEditPhotoStampActionPanel.ActionListener() {

					@Override
					public boolean onAction(CardEditPhotoStampActionPanel.Action action, boolean enabled) {
						switch (action) {
						case Add:
							openGooglePhotos();
							break;
						default:
							break;
						}
						return true;
					}
				});
		actionPanel.getPhotoStampPanel().setOnStampClickListener(
				new CardEditActionStampView.OnStampClickListener() {

					@Override
					public void onStampClick(String name) {
						addPhotoStamp(name);
					}
				});
	}

	private void setupAddressPanelListener() {
		actionPanel.getAddressPanel().setOnValueChangeListener(
				new CardEditAddressActionPanel.OnValueChangeListener() {

					@Override
					public void onShadowChange(double shadow) {
						stampItem.shadow = shadow;
						addressStampView.performRequestLayout();
					}

					@Override
					public void onColorChange(int color) {
						stampItem.setColor(color);
						addressStampView.performRequestLayout();
						EventLogSender.sendEvent(CardEditActivity.this,
								"stamp_edit_change_color",
								ColorUtils.toHexRgb(color));
					}

					@Override
					public void onFontChange(String fontName) {
						stampItem.fontName = fontName;
						addressStampView.performRequestLayout();
						EventLogSender.sendEvent(CardEditActivity.this,
								"stamp_edit_change_font",
								fontName);
					}
				});
	}

	boolean enhanceEnabled = false;
	boolean addEnabled = true;

	private void launchAlbumSelect() {
		Context context = getApplicationContext();
		// Lock key 10 is taken before the check below. Only the disabled path releases it here;
		// when the album screen is launched the key is still held.
		busyGuard.addLockKey(10);
		EventLogSender.sendScreenEvent(context, "E_\u7de8\u96c6\u753b\u9762",
				"E_02_\u5199\u771f\u8ffd\u52a0");

		if (!addEnabled) {
			busyGuard.removeLockKey(10);
			return;
		}

		// Missing template parameters fall back to a default object so that the intent can still
		// be built.
		TemplateParam param = ParameterLoader.getTemplateParam(context, templateName);
		if (param == null) {
			param = new TemplateParam();
		}
		Intent intent = new Intent(context, SelectAlbumActivity.class);
		intent.putExtra("mode", 1);
		intent.putExtra("templateId", param.templateID);
		intent.putExtra("templateName", templateName);
		intent.putExtra("needCount",
				param.photos.size());
		intent.putParcelableArrayListExtra(
				"selectImageItems", selectedPhotos);
		ActivityTransitions.startWithSlideBottom(this, intent, 6);
	}

	/**
	 * startY is the final translation. Animated moves run from the current translation over 200
	 * ms; otherwise the view jumps straight to the value.
	 */
	private void animateTranslationY(View view, float startY, boolean animate) {
		if (animate) {
			ObjectAnimator anim = ObjectAnimator.ofFloat(view, "translationY",
					view.getTranslationY(), startY);
			anim.setDuration(200);
			anim.start();
		} else {
			view.setTranslationY(startY);
		}
	}

	/**
	 * overCheck[0] reports the address and overCheck[1] the name, matching the messages below.
	 * When both are false no dialog is shown.
	 */
	private void showOverRectWarning(boolean[] overCheck) {
		int messageId;
		if (overCheck[0]) {
			if (overCheck[1]) {
				messageId = R.string.card_edit_address_and_name_over_rect_message;
			} else {
				messageId = R.string.card_edit_address_over_rect_message;
			}
		} else if (overCheck[1]) {
			messageId = R.string.card_edit_name_over_rect_message;
		} else {
			return;
		}
		final AlertDialog.Builder builder = createDialogBuilder(this);
		builder.setMessage(messageId);
		builder.setPositiveButton(R.string.common_close, null);
		builder.setCancelable(false);
		builder.show();
	}

	/**
	 * The queue holds one entry that is always shown, with only an OK button. Completion of the
	 * cancel path triggers no further action.
	 */
	private void showAnyStampOverCharaDialog() {
		MessageDialogQueue.AlertEntry entry = new MessageDialogQueue.AlertEntry();
		entry.condition = new MessageDialogQueue.ShowCondition() {

			@Override
			public boolean shouldShow() {
				return true;
			}
		};
		MessageDialogQueue queue = new MessageDialogQueue(this);
		String rectName = getOverCharaRectName();
		entry.message = getResources().getString(
				R.string.card_edit_any_stamp_over_chara_rect, rectName);
		entry.positiveEnabled = false;
		entry.negativeLabel = getResources().getString(R.string.common_ok);
		queue.getQueue().add(entry);
		queue.setCancelListener(new MessageDialogQueue.CompleteListener() {

			@Override
			public void onComplete() {
			}
		});
		queue.showFirst();
	}

	private void updateAddButtonAlpha() {
		ImageButton addButton = actionPanel.getSelectedPhotoListPanel().getImageAddButton();
		// A disabled state is shown only by dimming the button. Clicks are still turned away by
		// the addEnabled check in launchAlbumSelect.
		if (addEnabled) {
			addButton.setAlpha(1.0f);
		} else {
			addButton.setAlpha(0.5f);
		}
	}

	private void showLimitOverDialog() {
		final AlertDialog.Builder builder = createDialogBuilder(this);
		// The limit of 10 is formatted into the message text.
		builder.setMessage(getString(
				R.string.card_edit_limit_over_add_edit_text,
				10));
		builder.setPositiveButton(R.string.common_close, null);
		builder.setCancelable(false);
		builder.show();
	}

	/**
	 * Replaces the fixed image views for targetIndices, or for all images when it is null. The old
	 * views are removed first so that no index ends up with two views. Each new view takes the
	 * template view's layout size.
	 */
	private void addFixedImageViews(int imageCount, Set<Integer> targetIndices) {
		RelativeLayout parent = (RelativeLayout) findViewById(R.id.layout_card_edit_fixed_image_item_card_base);
		Context context = getApplicationContext();
		Resources res = context.getResources();
		LayoutInflater inflater = getLayoutInflater();

		ImageView template = (ImageView) findViewById(R.id.image_card_edit_template);
		final Point size = LayoutUtils.getLayoutSize(template);

		removeFixedImageViews(targetIndices);

		e_2<String, Bitmap> thumbnailCache = ((YearCardApplication) getApplication())
				.ensureThumbnailCache();
		CardEditImageCache editCache = new CardEditImageCache(context,
				thumbnailCache, templateId);

		for (int idx = 0; idx < imageCount; idx++) {
			boolean shouldUpdate = targetIndices == null
					|| targetIndices.contains(idx);
			if (shouldUpdate) {
				// imageCount must not exceed imageItems.size(), or this get() goes out of range.
				CardEditImageItem imageItem = imageItems.get(idx);

				String tag = res.getString(
						R.string.card_edit_tag_fixed_image_item_card_layout,
						idx);

				WholeImageItemView item = (WholeImageItemView) inflater
						.inflate(R.layout.layout_card_edit_fixed_image_item_card, null);
				item.setActivity(this);
				item.setTag(tag);
				// Cache slot 20 holds the rendered fixed image and slot 0 holds the source bitmap.
				// A miss on slot 20 renders from slot 0 and stores the result, so later refreshes
				// of the same index skip the render.
				Bitmap bitmap = editCache.getBitmap(idx, 20);
				if (bitmap == null) {
					// Render the fixed image from the cached source bitmap and cache the result
					Bitmap tempIiciImage = editCache.getBitmap(idx, 0);
					bitmap = CardBitmapFactory.renderWithBitmap(
							context,
							idx,
							templateId,
							templateName,
							imageItems,
							true,
							tempIiciImage,
							true, true, true, true);
					editCache.storeBitmap(idx, 20, bitmap);
				}
				item.setImageLeftOnCard(imageItem.getMargin());
				item.setImageTopOnCard(imageItem.getSpacing());
				item.setImageBitmap(bitmap);
				item.setIsImageBitmapSizeForImageView(false);
				parent.addView(item);
				LayoutUtils.setLayoutSizeFromPoint(item, size);
			}
		}
	}

	private void showNotCreatePetaphotoDialog() {
		final AlertDialog.Builder builder = createDialogBuilder(this);
		builder.setMessage(getString(R.string.card_edit_not_create_petaphoto));
		builder.setPositiveButton(R.string.common_close, null);
		builder.setCancelable(false);
		builder.show();
	}

	private void showStampPicker() {
		View anchorView = getWindow().getDecorView();
		SelectPhotoFooter.showPhotosWithHandlers(this, dialogHelper,
				anchorView, selectedPhotos, true, null, new FooterPhotosAdapter.TouchHandlerProvider() {

			@Override
			public FooterPhotosAdapter.ItemTouchHandler getTouchHandler(int index) {
				// One touch handler per index, created on first use
				ItemDragTouchListener listener = callbackMap.get(index);
				if (listener == null) {
					listener = new ItemDragTouchListener(CardEditActivity.this,
							index,
							31);
					callbackMap.put(index, listener);
				}
				return listener;
			}
		}, new PhotoDeleteListener(this));
	}

	private CardEditImageStampItem createImageStampItem(String stampId, boolean isTemplate) {
		TemplateParam param = ParameterLoader.getTemplateParam(this, templateName);
		CardEditImageStampItem stamp;
		if (!isTemplate) {
			stamp = new CardEditImageStampItem(stampId);
		} else {
			stamp = CardEditImageStampItem.createTemplateStampItem(stampId);
		}
		// A new stamp is centred in the stamp movement area. The swapped size gives the horizontal
		// extent for the template's orientation.
		stamp.centerX = LayoutDimens
				.getStampMoveSizeSwapped(this, param.orientation) / 2;
		stamp.centerY = LayoutDimens
				.getStampMoveSize(this, param.orientation) / 2;
		stamp.scale = getImageStampScale(stamp);
		return stamp;
	}

	private CardEditLabelItem createLabelItem(TemplateParam.Label labelParam,
			String defaultText) {
		return createLabelItemWithBounds(labelParam, defaultText, true);
	}

	/**
	 * Uses the template view's current width. updateOverlayLayouts takes the width from the caller
	 * instead.
	 */
	private void updateOverlayLayoutsFromView() {
		ImageView template = (ImageView) findViewById(R.id.image_card_edit_template);
		final int overlayWidth = template.getWidth();
		TemplateParam param = ParameterLoader.getTemplateParam(this, templateName);
		createLabelItemView().layoutButtons(overlayWidth, param.orientation);
		createLowResolutionOverlay().layoutButtons(overlayWidth, param.orientation);
		createFileMissingOverlay().layoutButtons(overlayWidth, param.orientation);
		createImageItemView().layoutButtons(overlayWidth, param.orientation);
	}

	/**
	 * Builds a label from a template slot, or builds a free label when labelParam is null. A free
	 * label starts as horizontal (orientation 1), left-aligned, 24pt, with the first listed font
	 * and colour. In both cases the final size comes from measuring the text.
	 */
	private CardEditLabelItem createLabelItemWithBounds(TemplateParam.Label labelParam,
			String defaultText, boolean preservePosition) {
		TemplateParam param = ParameterLoader.getTemplateParam(this, templateName);
		CardEditLabelItem label = new CardEditLabelItem();

		if (labelParam != null) {
			label.x = labelParam.origin.x;
			label.y = labelParam.origin.y;
			label.width = labelParam.size.x;
			label.height = labelParam.size.y;
			label.lineSpacing = labelParam.numberOfLine;
			label.orientation = labelParam.orientation;
			// Vertical labels default to right alignment and horizontal labels to left alignment.
			label.alignment = label.isVertical() ? Gravity.RIGHT : Gravity.LEFT;
			label.fontSize = labelParam.fontSize;
			label.fontName = TextFontList.checkFont(labelParam.fontName);
			label.setColor(labelParam.color);
			label.styleName = labelParam.defaultText;
			label.text = defaultText;
		} else {
			TextColorList colorList = ParameterLoader.getTextColorList(this);
			TextFontList fontList = ParameterLoader.getTextFontList(this);
			label.width = LayoutDimens
					.getStampMoveSizeSwapped(this, param.orientation);
			label.height = LayoutDimens.getStampMoveSize(this, param.orientation);
			label.lineSpacing = 0;
			label.orientation = 1;
			label.alignment = Gravity.LEFT;
			label.fontSize = 24.0f;
			label.fontName = fontList.getTextFonts().get(0).fontName;
			label.setColor(colorList.getColorList().get(0));
			label.styleName = "";
			label.text = defaultText;
		}

		// Measure the text on a throwaway canvas to get the label's real size
		Bitmap tmpBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444);
		Canvas tmpCanvas = new Canvas(tmpBitmap);
		CardLabelTextFitter.FitState fitState = CardLabelTextFitter.createFitState(this, label);
		CardLabelTextFitter.measureText(tmpCanvas, fitState);
		label.width = fitState.width;
		label.height = fitState.height;

		// A template label that keeps its position and is vertical (orientation 0) keeps its right
		// edge. For example, with size.x 200 and a measured width 150, x moves right by 50. Every
		// other label is centred on the template: a template width of 1000 and a label width of
		// 300 give x = 350.
		if (labelParam != null && preservePosition) {
			if (label.orientation == 0) {
				label.x += labelParam.size.x - label.width;
			}
		} else {
			int templateWidth = LayoutDimens.getTemplateSizeSwapped(this,
					param.orientation);
			int templateHeight = LayoutDimens.getTemplateSize(this,
					param.orientation);
			label.x = (float) (templateWidth - label.width) / 2;
			label.y = (float) (templateHeight - label.height) / 2;
		}

		return label;
	}

	private void updateOverlayLayouts(int width) {
		TemplateParam param = ParameterLoader.getTemplateParam(this, templateName);
		createLabelItemView().layoutButtons(width, param.orientation);
		createLowResolutionOverlay().layoutButtons(width, param.orientation);
		createFileMissingOverlay().layoutButtons(width, param.orientation);
		createImageItemView().layoutButtons(width, param.orientation);
	}

	private CardEditImageStampItem createPhotoStampItem(String photoUri) {
		TemplateParam param = ParameterLoader.getTemplateParam(this, templateName);
		CardEditImageStampItem stamp = CardEditImageStampItem
				.createPhotoStampItem(photoUri);
		stamp.centerX = LayoutDimens
				.getStampMoveSizeSwapped(this, param.orientation) / 2;
		stamp.centerY = LayoutDimens
				.getStampMoveSize(this, param.orientation) / 2;
		stamp.scale = calcImageScaleFromFile(photoUri);
		return stamp;
	}

	private void updateEnhanceButton() {
		ImageButton enhanceButton = actionPanel.getSelectedPhotoListPanel().getImageEnhanceButton();
		// The icon follows cardInfo.allDay, which is recomputed here from hasUnsetImages(). The
		// alpha follows enhanceEnabled on its own.
		cardInfo.allDay = hasUnsetImages();
		if (cardInfo.allDay) {
			enhanceButton.setImageResource(R.drawable.button_edit_photo_correct_on);
		} else {
			enhanceButton.setImageResource(R.drawable.button_edit_photo_correct_off);
		}
		if (enhanceEnabled) {
			enhanceButton.setAlpha(1.0f);
		} else {
			enhanceButton.setAlpha(0.5f);
		}
	}

	private void refreshAllItems() {
		refreshImageViews(null);
	}

	/**
	 * Marks every enabled image whose file no longer exists. Marks are tagged with the pattern
	 * plus the image index, and tapping one shows the no-image message.
	 */
	private PhotoButtonOverlay createFileMissingOverlay() {
		MessageDialogClickListener listener = new MessageDialogClickListener(this,
				R.string.card_edit_no_image_message);
		PhotoButtonOverlay overlay = new PhotoButtonOverlay(getApplicationContext(),
				(RelativeLayout) findViewById(R.id.layout_card_edit),
				(ImageView) findViewById(R.id.image_card_edit_template), imageItems,
				new SelectionCallback() {

					@Override
					public boolean onSelect(ImageSizeSource item) {
						CardEditImageItem imageItem = (CardEditImageItem) item;
						return imageItem.enabled && !imageItem.getFileExists();
					}
				}, "fileNotExists%1$d", R.drawable.error_mark2);
		overlay.setClickListener(listener);
		return overlay;
	}

	/**
	 * Shows a fixed message when the user taps a file-missing mark. It holds the activity weakly
	 * so that the overlay does not keep the activity alive.
	 */
	private static class MessageDialogClickListener implements View.OnClickListener {
		private final java.lang.ref.WeakReference<CardEditActivity> activityRef;
		private final int messageRes;

		public MessageDialogClickListener(CardEditActivity activity,
				int messageRes) {
			this.activityRef = new java.lang.ref.WeakReference<>(activity);
			this.messageRes = messageRes;
		}

		@Override
		public void onClick(View v) {
			final CardEditActivity activity = activityRef.get();
			// Taps are ignored while any lock key is held. Key 20 stays held while the dialog is
			// open.
			if (activity.busyGuard.isLocked()) {
				return;
			}
			activity.busyGuard.addLockKey(20);
			final AlertDialog.Builder builder = activity.newDialogBuilder();
			builder.setMessage(messageRes);
			builder.setPositiveButton(R.string.common_close,
					new AlertDialog.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							activity.busyGuard.removeLockKey(20);
						}
					});
			// The dialog cannot be cancelled, so the Close button is the only way to dismiss it,
			// and that button releases key 20.
			builder.setCancelable(false);
			builder.show();
		}
	}

	/**
	 * The steps run in a fixed order: add the layouts, update the views, create the transforms,
	 * apply bounds, rotation and offsets, show the views, and only then rebuild the fixed image
	 * views. A null targetIndices means every image is refreshed.
	 */
	private void refreshImageViews(Set<Integer> targetIndices) {
		int imageCount = addImageItemLayouts(targetIndices);
		updateImageItemViews(imageCount, targetIndices);
		setupImageItemTransforms(imageCount, targetIndices);

		for (int i = 0; i < imageItemTransforms.length; i++) {
			if (targetIndices != null && !targetIndices.contains(i)) {
				continue;
			}
			ZoomController transform = imageItemTransforms[i];
			if (transform != null) {
				ItemCropRectMapper mapper = new ItemCropRectMapper(this, i);
				CardEditImageItem imageItem = imageItems.get(i);
				transform.setBounds(new TemplateRectMapper(this).toTemplateRect(imageItem.getRect()));

				int rotation = imageItem.getRotation();
				getPhotoImageView(i).setRotation(rotation);
				// Bounds are recomputed after the rotation is set and before the offsets are
				// applied.
				transform.updateBounds(false);

				// Offsets are stored in template coordinates and are converted to the transform's
				// input coordinates before use.
				int translationXTemplate = imageItem.getTranslationX();
				int translationYTemplate = imageItem.getTranslationY();
				transform.setTranslationX(mapper.getInputX(translationXTemplate));
				transform.setTranslationY(mapper.getInputY(translationYTemplate));
				transform.setTouchFilter(new ZoomController.TouchFilter() {

					@Override
					public boolean accept(float x, float y) {
						return true;
					}
				});
			}
		}

		// Only indices that have a transform are made visible. Indices without one keep their
		// current visibility.
		for (int i = 0; i < imageItemTransforms.length; i++) {
			if ((targetIndices == null || targetIndices.contains(i))
					&& imageItemTransforms[i] != null) {
				getPhotoImageView(i).setVisibility(View.VISIBLE);
			}
		}

		addFixedImageViews(imageCount, targetIndices);
	}

	/**
	 * Marks every image that needs resizing. These marks have no click listener.
	 */
	private PhotoButtonOverlay createLowResolutionOverlay() {
		PhotoButtonOverlay overlay = new PhotoButtonOverlay(getApplicationContext(),
				(RelativeLayout) findViewById(R.id.layout_card_edit),
				(ImageView) findViewById(R.id.image_card_edit_template), imageItems,
				new SelectionCallback() {

					@Override
					public boolean onSelect(ImageSizeSource image) {
						CardEditImageItem cardEditImageItem = (CardEditImageItem) image;
						return cardEditImageItem.isResizeRequired();
					}
				}, "lowResolution%1$d", R.drawable.warn_mark);
		return overlay;
	}

}
