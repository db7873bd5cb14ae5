package jp.co.pridavia.yearcard.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorFilter;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import io.fogl.nenga.R;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import jp.co.pridavia.yearcard.CardEditBackgroundItem;
import jp.co.pridavia.yearcard.CardEditCardInfo;
import jp.co.pridavia.yearcard.CardEditImageItem;
import jp.co.pridavia.yearcard.CardEditImageStampItem;
import jp.co.pridavia.yearcard.CardEditLabelItem;
import jp.co.pridavia.yearcard.CardEditStampItem;
import jp.co.pridavia.yearcard.ImageStampItem;
import jp.co.pridavia.yearcard.PhotoImageItem;
import jp.co.pridavia.yearcard.PhotoListUtil;
import jp.co.pridavia.yearcard.SelectPhotoImageItem;
import jp.co.pridavia.yearcard.card.CardBitmapFactory;
import jp.co.pridavia.yearcard.db.entity.DBBackground;
import jp.co.pridavia.yearcard.enhance.ImageEnhancer;
import jp.co.pridavia.yearcard.graphics.BitmapLoader;
import jp.co.pridavia.yearcard.jsondata.bean.AddressStampDataParam;
import jp.co.pridavia.yearcard.jsondata.bean.ProductList;
import jp.co.pridavia.yearcard.jsondata.bean.TemplateParam;
import jp.co.pridavia.yearcard.jsonutil.template.ParameterLoader;
import jp.co.pridavia.yearcard.log.EventLogSender;
import jp.co.pridavia.yearcard.stamp.StampImageManager;
import jp.co.pridavia.yearcard.storage.FileUtil;
import jp.co.pridavia.yearcard.util.CardChangeChecker;
import jp.co.pridavia.yearcard.util.DialogUtil;
import jp.co.pridavia.yearcard.view.DensityScreenScale;
import jp.co.pridavia.yearcard.view.LayoutUtils;
import jp.co.pridavia.yearcard.view.LockKeyManager;
import jp.co.pridavia.yearcard.view.cardedit.CardEditActionPanel;
import jp.co.pridavia.yearcard.view.cardedit.CardEditAddressActionPanel;
import jp.co.pridavia.yearcard.view.cardedit.CardEditAddressStampView;
import jp.co.pridavia.yearcard.view.cardedit.CardEditImageStampView;
import jp.co.pridavia.yearcard.view.cardedit.CardEditItemView;
import jp.co.pridavia.yearcard.view.cardedit.CardEditTextView;
import jp.co.pridavia.yearcard.widget.FooterPhotoItem;
import jp.co.pridavia.yearcard.widget.FooterPhotosAdapter;

public class CardEditActivity extends BaseActivity {

	LockKeyManager busyGuard = null;

	// 0: none, 2: label edit, 5: image stamp
	volatile int editMode = 0;

	volatile int loadState = 0;
	CardEditActionPanel actionPanel;
	CardEditLabelItem selectedLabel;
	CardEditImageStampItem selectedImageStamp;
	ProductList.Type productType;

	volatile String templateName;
	volatile String templateId;
	volatile CardEditCardInfo cardInfo = null;
	volatile ArrayList<SelectPhotoImageItem> selectedPhotos = null;
	volatile ArrayList<CardEditImageItem> imageItems = null;
	volatile ArrayList<CardEditLabelItem> labelItems = null;
	volatile CardEditStampItem stampItem = null;
	volatile ArrayList<CardEditImageStampItem> imageStampItems = null;
	volatile CardEditBackgroundItem backgroundItem = null;

	private String cardIdentifier = null;
	PhotoImageItem card = null;
	List<CardEditTextView> textViews = new ArrayList<CardEditTextView>();
	CardEditAddressStampView addressStampView = null;
	List<CardEditImageStampView> imageStampViews = new ArrayList<CardEditImageStampView>();

	private static class PhotoDeleteListener implements
			FooterPhotosAdapter.PhotoActionListener {
		private final WeakReference<CardEditActivity> activityRef;

		/**
		 * Only a weak reference is held, so this listener does not keep the activity alive.
		 */
		PhotoDeleteListener(CardEditActivity activity) {
			activityRef = new WeakReference<CardEditActivity>(activity);
		}

		@Override
		public void onDelete(int position, FooterPhotoItem item) {
			CardEditActivity activity = this.activityRef.get();
			final String tag = TAG;
			EventLogSender.logEventWithSuffix(activity, "E_編集画面",
					"E_04_写真削除");
			// After removal, the stamp picker is shown again.
			PhotoListUtil.removePath(activity.selectedPhotos, item.getPath());
			activity.showStampPicker();
		}

		@Override
		public void onAdd() {
			this.activityRef.get().launchAlbumSelect();
		}
	}

    void replaceImageItem(int index) {
		String filePath;
		String databaseFilePath;
        Context context = getApplicationContext();
        CardEditImageItem base = imageItems.get(index);
        Rect rect = base.getRect();
        // Only the frame rect and enhanced flag carry over. Translation, rotation and scale
        // restart at identity because they were fitted to the old photo.
        CardEditImageItem newItem = CardEditImageItem.fromSource(card);
        newItem.setRect(rect);
        newItem.translationX = 0;
        newItem.translationY = 0;
        newItem.rotation = 0;
        newItem.scale = 1.0d;
        newItem.enhanced = base.enhanced;
        String cacheKey = base.getPhotoIdentifier();
        newItem.photoIdentifier = cacheKey;
        // Without a photo identifier, a random temp identifier keeps this item's cache path apart
        // from other items.
        if (newItem.photoIdentifier == null) {
            newItem.tempCacheIdentifier = UUID.randomUUID().toString();
        }

        // The enhanced cache of the new source is copied under the new item's own cache path. If
        // copying fails, the error is printed and the item still keeps the old enhanced flag.
        filePath = ImageEnhancer.cacheFilePath(context, 0, card);
        databaseFilePath = ImageEnhancer.cacheFilePath(context, 0, newItem);

        boolean isEnhanced = false;
        File f = new File(filePath);
        if (f.exists()) {
            isEnhanced = true;
            try {
                FileUtil.copyFileOrDirectory(new File(filePath), new File(databaseFilePath));
            } catch (IOException e) {

                e.printStackTrace();
            }
        }

        List<CardEditImageItem> items = imageItems;
        // With no enhanced cache for the new card, the first other slot showing the same path with
        // its enhanced flag set and an existing cache file supplies the file instead.
        if (!isEnhanced) {
            for (int i = 0; i < items.size(); i++) {
                if (i != index) {
                    CardEditImageItem item = items.get(i);
                    if (item.enhanced) {
                        if (newItem.getPath().equals(item.getPath())) {
                            String enhancedFilePath = ImageEnhancer.cacheFilePath(context, 0, item);
                            File ef = null;
                            if (enhancedFilePath != null) {
                                ef = new File(enhancedFilePath);
                            }
                            if (ef != null && ef.exists()) {
                                try {
                                    FileUtil.copyFileOrDirectory(new File(enhancedFilePath), new File(databaseFilePath));
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                break;
                            }
                        }
                    }
                }
            }

            // Each selected photo takes the tmp bitmap cache title and cache key of the first
            // image item with the same path, so matching photos point at the caches already in
            // use.
            for (int i = 0; i < this.selectedPhotos.size(); i++) {
                SelectPhotoImageItem selPhoto = this.selectedPhotos.get(i);
                for (int j = 0; j < items.size(); j++) {
                    CardEditImageItem item = items.get(j);
                    if (selPhoto.pathEquals(item)) {
                        String s = item.getTmpBitmapCacheFileTitle();
                        selPhoto.specialTmpBitmapCacheFileTitle = s;
                        cacheKey = item.getCacheKey();
                        selPhoto.specialTmpBitmapCacheIdentifier = cacheKey;
                        break;
                    }
                }
            }
        }
        // The selected-photo loop above runs before this replacement, so it still sees the old
        // item at this index.
        this.imageItems.set(index, newItem);
        // Lock key 6 is added before the load starts, as in startImageLoader.
        if (this.busyGuard != null) {
            this.busyGuard.addLockKey(6);
        }
        e.l.a.a.c(this).f(8, null, new TemplateLoaderCallback(this,
                index, true));
    }

	void updateDragImagePosition(Point pos) {
		Context context = getApplicationContext();
		Resources resources = context.getResources();
		DensityScreenScale scale = new DensityScreenScale(context);
		int maxWpx = resources
				.getInteger(R.integer.card_edit_drag_image_max_width_xp);
		int maxHpx = resources
				.getInteger(R.integer.card_edit_drag_image_max_height_xp);
		// The resource sizes are given against a 1080 base before being scaled to pixels. The same
		// sizes are used in showDragImage.
		int changedMaxW = scale.toPixels(maxWpx / 1080.0f);
		int changedMaxH = scale.toPixels(maxHpx / 1080.0f);

		ImageView view = (ImageView) findViewById(R.id.image_card_edit_drag);
		Drawable drawable = view.getDrawable();
		// The view is moved only while it holds a bitmap, which showDragImage puts there. The
		// negative right and bottom margins let it pass the parent's edge.
		if (drawable != null && (drawable instanceof BitmapDrawable)) {
			Point viewSize = LayoutUtils.getLayoutSize(view);
			LayoutUtils.setMargins(view, pos.x - (viewSize.x / 2), pos.y
					- (viewSize.y / 2), -changedMaxW, -changedMaxH);
		}
	}

	void setSelectedImageStamp(CardEditImageStampItem selected) {
		// Reselecting the current stamp is a no-op. Otherwise the previous view leaves edit mode
		// before the new one enters it.
		if (selected != selectedImageStamp) {
			if (selectedImageStamp != null) {
				CardEditImageStampView oldSv = findImageStampView(selectedImageStamp);
				if (oldSv != null) {
					oldSv.setEditMode(false);
				}
			}
		} else {
			return;
		}

		selectedImageStamp = selected;
		if (selected != null) {
			CardEditImageStampView sv = findImageStampView(selected);
			if (sv != null) {
				sv.setEditMode(true);
			} else {
				// If the item has no view yet, the stamp views are rebuilt instead of switching
				// edit mode here.
				refreshImageStamps();
			}
			editMode = 5;
		} else {
			editMode = 0;
		}
		refreshEditMode();
	}

	boolean hasUnsavedChanges() {
		boolean isChange = CardChangeChecker.isCardChanged(this,
				cardIdentifier, cardInfo, templateId, imageItems, labelItems,
				stampItem, selectedPhotos, imageStampItems, backgroundItem,
				productType);
		return isChange;
	}

	void setSelectedLabel(CardEditLabelItem selected) {
		if (selected != null) {
			// While any item already sits on a chara area, a label outside every chara area cannot
			// be selected. Deselecting with null always passes this check.
			if (!overlapsCharaArea(selected.toRect())
					&& hasItemOverlappingCharaArea()) {
				return;
			}
		}
		if (selected != selectedLabel) {
			if (selectedLabel != null) {
				CardEditItemView oldSv = findLabelView(selectedLabel);
				if (oldSv != null) {
					oldSv.setEditMode(false);
				}
			}
		} else {
			return;
		}

		selectedLabel = selected;
		if (selected != null) {
			// If the label has no view yet, the label views are synced instead.
			CardEditItemView sv = findLabelView(selected);
			if (sv != null) {
				sv.setEditMode(true);
			} else {
				syncLabelViews();
			}
			actionPanel.getTextPanel().setCardEditLabelItem(selected);
			editMode = 2;
		} else {
			editMode = 0;
		}
		applyEditMode(true);
	}

	void setSilverCoverVisible(boolean visible) {
		// Print products never change the silver cover.
		if (isPrintProduct()) {
			return;
		}
		View silverCoverView;
		int visibility;
		silverCoverView = findViewById(R.id.silver_cover);
		if (!visible) {
			// INVISIBLE keeps the cover's layout space, so the views around it do not shift.
			visibility = View.INVISIBLE;
		} else {
			visibility = View.VISIBLE;
		}
		silverCoverView.setVisibility(visibility);
	}

	/**
	 * The check covers text views, image stamp views and the address stamp view. A template with
	 * no chara areas yields false.
	 */
	boolean hasItemOverlappingCharaArea() {
		TemplateParam param = ParameterLoader.getTemplateParamByName(this,
				templateId);

        List<Rect> charaAreaRects = new ArrayList<Rect>();
        for (int i = 0; i < param.charaAreas.size(); i++) {
            // The area is built from origin plus size. For example, origin (100, 200) and size
            // (300, 150) give Rect(100, 200, 400, 350).
            int l = param.charaAreas.get(i).origin.x;
            int t = param.charaAreas.get(i).origin.y;
            int r = l + param.charaAreas.get(i).size.x;
            int b = t + param.charaAreas.get(i).size.y;
            charaAreaRects.add(new Rect(l, t, r, b));
        }

        List<Rect> itemRects = new ArrayList<Rect>();
        for (int i = 0; i < textViews.size(); i++) {
            itemRects.add(textViews.get(i).getItemRect());
        }
        for (int i = 0; i < imageStampViews.size(); i++) {
            itemRects.add(imageStampViews.get(i).getItemRect());
        }
        if (addressStampView != null) {
            itemRects.add(addressStampView.getItemRect());
        }

        for (Rect charaArea : charaAreaRects) {
            for (Rect rect : itemRects) {
                // Rect.intersect overwrites its receiver with the overlap, so each test needs a
                // fresh copy of the area. Rects that only touch at an edge do not count.
                Rect rRect = new Rect(charaArea);
                if (rRect.intersect(rect)) {
                    return true;
                }
            }
        }
        return false;
	}

	boolean overlapsCharaArea(Rect itemRect) {
		TemplateParam param = ParameterLoader.getTemplateParamByName(this,
				templateId);

        List<Rect> charaAreaRects = new ArrayList<Rect>();
        for (int i = 0; i < param.charaAreas.size(); i++) {
            int l = param.charaAreas.get(i).origin.x;
            int t = param.charaAreas.get(i).origin.y;
            int r = l + param.charaAreas.get(i).size.x;
            int b = t + param.charaAreas.get(i).size.y;
            charaAreaRects.add(new Rect(l, t, r, b));
        }

        for (Rect rect : charaAreaRects) {
            Rect rRect = new Rect(rect);
            if (rRect.intersect(itemRect)) {
                return true;
            }
        }
        return false;
    }

	void setupImageStampView(CardEditImageStampView sv) {
		// The view id is taken from its hash code.
		int id = sv.hashCode();
		sv.setId(id);
		sv.setBaseView(findViewById(R.id.image_card_dummy_view));
		sv.setOnTouchListener(new StampTouchListener(this, 80));
		sv
				.setButtonClickListener(new CardEditItemView.ItemActionListener<CardEditImageStampView>() {

					@Override
					public void onRemoveClick(CardEditImageStampView sv) {
						removeImageStampView(sv);
					}

					@Override
					public void onEditClick(CardEditImageStampView sv) {
					}
				});
	}

	boolean addImageStamp(CardEditImageStampItem newItem) {
        boolean success = false;
        CardEditImageStampView sv = CardEditImageStampView.create(this, newItem, ParameterLoader.getTemplateParam(this, templateName));
        // The view and item lists grow together only when a view could be created. On failure
        // nothing changes and false is returned.
        if (sv != null) {
            setupImageStampView(sv);
            imageStampViews.add(sv);
            imageStampItems.add(newItem);
            setSelectedImageStamp(newItem);
            bringOverlaysToFront();
            success = true;
        }
        return success;
    }

	void refreshOldStampStyle() {
		if (stampItem != null) {
			// Only stamps in the old format get their font and color reset. The font comes from
			// the stamp data indexed by stamp type, and the color is the template's text color,
			// defaulting to opaque black.
			if (!stampItem.isOld()) {
				return;
			}
			AddressStampDataParam addressStampData = ParameterLoader
					.getAddressStampDataParam(this);
			AddressStampDataParam.Item ps = addressStampData.items.get(stampItem
					.getType());
			stampItem.setFontName(ps.fontFamily);
			TemplateParam param = ParameterLoader.getTemplateParam(this,
					templateName);
			stampItem.setColor(param.getTextColor(Integer.valueOf(0xff000000)));
		}
	}

	protected float getImageStampScale(ImageStampItem item) {
		StampImageManager sim = StampImageManager.getInstance();
		Point size = sim.getStampItemSize(this, item);
		// This caps the longer side at 500 and never enlarges. For example, 2000x1000 gives 0.25
		// and 400x300 stays at 1. A zero size divides to Infinity and is also clamped to 1.
		float scale = 500.0f / Math.max(size.x, size.y);
		if (scale > 1.0f || scale == 0.0f) {
			scale = 1.0f;
		}
		return scale;
	}

	void showDragImage(String path, int sourceType, Point pos) {
		Context context = getApplicationContext();
		Resources resources = context.getResources();
		ImageView imageView = (ImageView) findViewById(R.id.image_card_edit_drag);

		DensityScreenScale screenScale = new DensityScreenScale(context);
		int maxW = resources
				.getInteger(R.integer.card_edit_drag_image_max_width_xp);
		int maxH = resources
				.getInteger(R.integer.card_edit_drag_image_max_height_xp);
		int changedMaxW = screenScale.toPixels(maxW / 1080.0f);
		int changedMaxH = screenScale.toPixels(maxH / 1080.0f);
		// Limits the raw decode size, while the target size keeps the bitmap near the drag view's
		// maximum.
		final int maxSize = 2400;
		BitmapLoader bitmapLoader = new BitmapLoader();
		bitmapLoader.setPath(path);
		bitmapLoader.setSourceType(sourceType);
		bitmapLoader.setRotation(0);
		bitmapLoader.setTargetWidth(changedMaxW);
		bitmapLoader.setTargetHeight(changedMaxH);
		bitmapLoader.setExtraFlag(true);
		bitmapLoader.setLogging(true);
		bitmapLoader.setUseRegionDecoder(false);
		bitmapLoader.setRawWidth(maxSize);
		bitmapLoader.setRawHeight(maxSize);
		bitmapLoader.decode(null);

		Bitmap bitmap = bitmapLoader.getBitmap();
		imageView.setImageBitmap(bitmap);
		// Drawn half transparent so the card stays visible under the dragged image.
		imageView.setAlpha(0.5f);
		screenScale.fitImageDefault(imageView);

		Point imageViewSize = LayoutUtils.getLayoutSize(imageView);
		// Centres the view on the touch point, with negative right and bottom margins so it can
		// extend past the edge.
		LayoutUtils.setMargins(imageView, pos.x - (imageViewSize.x / 2), pos.y
				- (imageViewSize.y / 2), -changedMaxW, -changedMaxH);
		imageView.setVisibility(View.VISIBLE);
	}

	protected float calcImageScaleFromFile(String filePath) {
		// 画像サイズを確認
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the bounds are read here, with no pixels decoded, so a large file costs little
		// memory.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);

		// 基準画像サイズから縮小倍率を計算
		float scale = 500.0f / Math.max(options.outWidth, options.outHeight);
		if (scale > 1.0f || scale == 0.0f) {
			scale = 1.0f;
		}
		return scale;
	}

	void startImageLoader(int mode, int readAll) {
		if (busyGuard != null) {
			busyGuard.addLockKey(6);
		}
		e.l.a.a lm = e.l.a.a.c(this);
		lm.f(10, null, new TemplateChangeLoaderCallbacks(this, mode,
				readAll));
	}

	public void showMdnDialog() {
		AlertDialog.Builder builder = DialogUtil
				.createBuilder(CardEditActivity.this);
		builder.setMessage(R.string.card_edit_mdn_message);
		builder.setPositiveButton(R.string.common_ok, null);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	void onAddressPanelClosed() {
		CardEditAddressActionPanel.Mode mode = actionPanel.getAddressPanel().getMode();
		// The first close from the Font, Color or Shadow sub-panel only hides it. A close from any
		// other mode leaves address editing and resets loadState.
		if (mode == CardEditAddressActionPanel.Mode.Font
				|| mode == CardEditAddressActionPanel.Mode.Color
				|| mode == CardEditAddressActionPanel.Mode.Shadow) {
			actionPanel.getAddressPanel().hideAllPanels();
		} else {
			editMode = 0;
			loadState = 0;
			refreshEditMode();
		}
	}

	void updateTemplateBackground() {
		ImageView templateView = (ImageView) findViewById(R.id.image_card_edit_template);
		// An unchanged background is left alone, except an enabled DEFAULT background, which is
		// rebuilt every time.
		if (!backgroundItem.needChanged()) {
			if (backgroundItem.enable
					&& backgroundItem.type == DBBackground.Type.DEFAULT) {
			} else {
				return;
			}
		}

		switch (backgroundItem.type) {
		case COLOR:
			// SRC_ATOP tints only the template's opaque pixels and keeps its transparency.
			templateView.setColorFilter(backgroundItem.color,
					PorterDuff.Mode.SRC_ATOP);
			break;
		case PATTERN:
		case DEFAULT:
			// The filter is cleared first so a tint from an earlier COLOR background does not stay
			// on the rendered pattern.
			templateView.setColorFilter((ColorFilter) null);
			Bitmap tmpBackgroundBitmap = CardBitmapFactory.buildCard(
					CardEditActivity.this, templateName, imageItems,
					labelItems, null, null, backgroundItem, true,
					true, true, true, true,
					null).getBitmap();
			templateView.setImageBitmap(tmpBackgroundBitmap);
			break;
		default:
			break;
		}
	}

	private static class ImageCacheState {

		String imageIdentifier;
		String tmpCacheFileTitle;
        boolean visible = true;
		int height;
		int imageWidth;
		boolean flipped;
		boolean dirty;
		Bitmap bitmap;
		Bitmap cachedBitmap;
		Bitmap previewBitmap;
		Bitmap thumbnailBitmap;
		boolean failed;
	}
}
