package jp.co.pridavia.yearcard.activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;

import androidx.collection.LruCache;
import java.util.ArrayList;
import java.util.List;

import jp.co.pridavia.petaphoto.ui.home.PPHomeActivity;
import jp.co.pridavia.yearcard.CardEditImageItem;
import jp.co.pridavia.yearcard.CardEditImageStampItem;
import jp.co.pridavia.yearcard.CardEditLabelItem;
import jp.co.pridavia.yearcard.CardEditStampItem;
import jp.co.pridavia.yearcard.CardStampItem;
import jp.co.pridavia.yearcard.SelectPhotoImageItem;
import jp.co.pridavia.yearcard.app.YearCardApplication;
import jp.co.pridavia.yearcard.card.CardEditImageCache;
import jp.co.pridavia.yearcard.image.ImagePicker;
import jp.co.pridavia.yearcard.jsondata.bean.AddressStampDataParam;
import jp.co.pridavia.yearcard.jsondata.bean.ProductList;
import jp.co.pridavia.yearcard.jsondata.bean.TemplateParam;
import jp.co.pridavia.yearcard.jsonutil.template.ParameterLoader;
import jp.co.pridavia.yearcard.prefs.AppPrefs;
import jp.co.pridavia.yearcard.stamp.StampFileStore;
import jp.co.pridavia.yearcard.stamp.StampHistoryStore;
import jp.co.pridavia.yearcard.cardedit.mapping.CardEditSession;
import jp.co.pridavia.yearcard.cardedit.mapping.ItemCropRectMapper;
import jp.co.pridavia.yearcard.cardedit.mapping.ItemScaleHelper;
import jp.co.pridavia.yearcard.view.cardedit.CardEditActionPanel;
import jp.co.pridavia.yearcard.view.cardedit.CardEditAddressStampView;
import jp.co.pridavia.yearcard.view.cardedit.CardEditTextView;
import jp.co.pridavia.yearcard.view.LockKeyManager;
import jp.co.pridavia.yearcard.view.ZoomController;

public class CardEditActivity extends BaseActivity {

	ProductList.Type productType;

	volatile String templateId;

	/**
	 * 処理中識別用
	 */
	LockKeyManager busyGuard = null;

	/**
	 * 画像項目の拡大縮小・回転項目群
	 */
	ZoomController[] imageItemTransforms = null;

	/**
	 * 編集モード
	 */
	volatile int editMode = 0;

	/**
	 * ロード状態
	 */
	volatile int loadState = 0;

	/** テンプレートデータ */
	volatile String templateName;

	/** 写真選択済みファイル */
	volatile ArrayList<SelectPhotoImageItem> selectedPhotos = null;
	/** 配置済写真情報 */
	volatile ArrayList<CardEditImageItem> imageItems = null;
	/** 配置済ラベル情報 */
	volatile ArrayList<CardEditLabelItem> labelItems = null;
	/** スタンプ情報 */
	volatile CardEditStampItem stampItem = null;
	/** 配置済スタンプ情報 */
	volatile ArrayList<CardEditImageStampItem> imageStampItems = null;
	/** 選択中のラベル */
	CardEditLabelItem selectedLabel;

	// カード識別子
	private String cardIdentifier = null;

	boolean addressEnabled = true;

	/** アクションパネルView */
	CardEditActionPanel actionPanel;

	/** 住所スタンプView */
	CardEditAddressStampView addressStampView = null;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case 1:
			// getIntExtra never returns null, so backTo is null only when no data came back. A
			// value of 1 finishes this screen with backTo=1 for the caller and skips releasing
			// lock key 2.
			Integer backTo = (data != null) ? data.getIntExtra("backTo", 0) : null;
			if (backTo != null && backTo.intValue() == 1) {
				Intent resIntent = new Intent();
				resIntent.putExtra("backTo", 1);
				setResult(RESULT_CANCELED, resIntent);
				ActivityTransitions.finishWithSlideLeft(this);
				break;
			}

			if (data != null) {
				cardIdentifier = data.getStringExtra("cardIdentifier");
				imageItems = data.getParcelableArrayListExtra("editImageItems");
				labelItems = data.getParcelableArrayListExtra("editLabelItems");
				stampItem = data.getParcelableExtra("editStampItem");

				selectedPhotos = data.getParcelableArrayListExtra("selectImageItems");

				applyItemsToViews();
			}
			busyGuard.removeLockKey(2);
			break;

		case 2:
			if (resultCode == RESULT_OK) {
				final int imageItemIndex = data.getIntExtra("imageItemIndex", -1);
				double scale = data.getDoubleExtra("scale", 1.0d);
				int translationX = data.getIntExtra("translationX", 0);
				int translationY = data.getIntExtra("translationY", 0);
				int rotate = data.getIntExtra("rotation", 0);
				boolean enhanced = data.getBooleanExtra("enhanced", false);
				CardEditImageItem item = imageItems.get(imageItemIndex);

				item.rotation = rotate;
				item.scale = scale;
				item.translationX = translationX;
				item.translationY = translationY;

				// The image is reloaded only when the enhanced flag actually changes; scale,
				// offset and rotation changes need only the view refresh.
				if (item.enhanced != enhanced) {
					item.enhanced = enhanced;
					// 補正画像キャッシュ
					LruCache<String, Bitmap> imageCache =
						((YearCardApplication)getApplication()).getThumbnailCache();
					CardEditImageCache imageManager =
						new CardEditImageCache(CardEditActivity.this, imageCache, templateId);
					imageManager.loadItemInList(imageItems, imageItemIndex, item, true);
				}

				refreshAllItems();

				ZoomController transform = this.imageItemTransforms[imageItemIndex];
				ItemCropRectMapper cropMapper = new ItemCropRectMapper(this, imageItemIndex);

				// 回転のみ先に適用する
				getPhotoImageView(imageItemIndex).setRotation(rotate);
				// Keep this between setRotation and the setScale/setTranslation calls below, so
				// the bounds are refreshed after the rotation and before the scale and offsets are
				// applied.
				transform.updateBounds(false);

				// The stored scale and offsets are converted into the transform's input units
				// before they are applied.
				transform.setScale(new ItemScaleHelper(this, imageItemIndex).toScaledValue(scale));
				transform.setTranslationX(cropMapper.getInputX(translationX));
				transform.setTranslationY(cropMapper.getInputY(translationY));

				// Lock key 6 is added before the load starts and is not removed in this method.
				busyGuard.addLockKey(6);
				e.l.a.a.c(this).f(8,
						null,
						new TemplateLoaderCallback(CardEditActivity.this, imageItemIndex, false));
			}
			busyGuard.removeLockKey(4);
			break;

		case 3:
			boolean doRefresh = false;

			// An index of -1 means a new label rather than an edit.
			int labelItemIndex = data.getIntExtra("labelItemIndex", -1);
			CardEditLabelItem labelItem = (labelItemIndex >= 0) ? labelItems.get(labelItemIndex) : null;

			// 未編集のラベルを編集済みにする
			if (labelItem != null && !labelItem.modified) {
				labelItem.modified = true;
				doRefresh = true;
			}
			if (resultCode == RESULT_OK) {
				String text = data.getStringExtra("text");

				// Empty text removes an existing label, and a new one is never added; the label
				// reload is also skipped.
				if (text.length() > 0) {
					if (labelItemIndex < 0) {
						TemplateParam templateParam = ParameterLoader.getTemplateParam(this, templateName);
						if (templateParam.labels.size() > 0) {
							// A new label takes its bounds from the template's first label; the
							// last argument is true only when no labels exist yet.
							labelItem = createLabelItemWithBounds(templateParam.labels.get(0), text, labelItems.size() == 0);
						} else {
							labelItem = createLabelItem(null, text);
						}
						labelItems.add(labelItem);
					} else {
						labelItem.text = text;

						CardEditTextView labelView = findLabelView(labelItem);
						if (labelView != null) {
							labelView.resize(false);
						}
					}
					setSelectedLabel(labelItem);
					doRefresh = true;

				} else {
					if (labelItem != null) {
						CardEditTextView labelView = findLabelView(labelItem);
						removeLabelView(labelView);
					}
					setSelectedLabel(null);
					doRefresh = false;
				}

			} else {
				// Cancelling a new label while none is selected leaves edit mode.
				if (labelItemIndex < 0 && selectedLabel == null) {
					editMode = 0;
					refreshEditMode();
				}
			}

			if (doRefresh) {
				busyGuard.addLockKey(6);
				// The label reload runs 350 ms later on the main thread's looper, since this
				// Handler is created inside onActivityResult.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						e.l.a.a.c(CardEditActivity.this).f(9,
								null,
								new LabelLoaderCallback(CardEditActivity.this));
					}
				}, 350);
			}
			busyGuard.removeLockKey(4);
			break;

		case 4:
			if (resultCode == RESULT_OK) {
				editMode = 1;
				loadState = 0;

				boolean isAddItem = false;
				// A first stamp takes the whole returned item, the font for its type, and the
				// template's colour when one is set. An existing stamp copies only the address
				// fields and keeps its font, colour and placement.
				if (stampItem == null) {
					isAddItem = true;
				}

				if (isAddItem) {
					stampItem = data.getParcelableExtra("cardStampItem");
					AddressStampDataParam addrStampParam =
						ParameterLoader.getAddressStampDataParam(this);
					AddressStampDataParam.Item addrStampItem =
							addrStampParam.items.get(stampItem.getType());
					stampItem.setFontName(addrStampItem.fontFamily);

					// Template　側で色が指定されている場合
					TemplateParam templateParam = ParameterLoader.getTemplateParam(this, templateName);
					if (templateParam.getTextColor() != null) {
						stampItem.setColor(templateParam.getTextColor());
					}
				} else {
					CardEditStampItem dataStampItem = data.getParcelableExtra("cardStampItem");
					// 住所文字列だけ 変更される
					stampItem.name = dataStampItem.name;
					stampItem.address = dataStampItem.address;
					stampItem.telNumber = dataStampItem.telNumber;
					stampItem.zipCode = dataStampItem.zipCode;
				}

				AppPrefs.saveStampItem(getApplicationContext(), stampItem);

				if (addressStampView != null) {
					addressStampView.setStampItem(stampItem);
				} else {
					syncAddressStampView();
				}
				// addressStampView must be non-null here; on the path that has no view yet, this
				// relies on syncAddressStampView having assigned it. An edited stamp (not a newly
				// added one) is marked dirty only when clampToMoveLimit returns false.
				if (!addressStampView.clampToMoveLimit()) {
					if (!isAddItem) {
						addressStampView.markDirty();
					}
				}
				applyEditMode(true);
			} else {
				if (stampItem == null) {
					actionPanel.setMode(CardEditActionPanel.CardEditMode.Normal);
				}
			}
			busyGuard.removeLockKey(12);
			break;

		case 5:
			if (resultCode == RESULT_OK) {
				busyGuard.addLockKey(8);
				String newTemplateName = data.getStringExtra("templateName");
				if (data.hasExtra("productType")) {
					productType = (ProductList.Type) data.getSerializableExtra("productType");
					layoutPrintCover();
				}
				if (data.hasExtra("selectImageItems")) {

					List<SelectPhotoImageItem> orgPhotos = selectedPhotos;
					selectedPhotos = data.getParcelableArrayListExtra("selectImageItems");

					boolean isEqual = true;
					// Selections count as equal only if they have the same size and the same paths
					// in the same order. For example, [a, b] against [b, a] counts as changed, and
					// a null original always counts as changed.
					if (orgPhotos == null || orgPhotos.size() != selectedPhotos.size()) {
						isEqual = false;
					} else {
						for (int i = 0; i < orgPhotos.size(); i ++) {
							SelectPhotoImageItem orgPhoto = orgPhotos.get(i);
							SelectPhotoImageItem newPhoto = selectedPhotos.get(i);
							if (!orgPhoto.pathEquals(newPhoto)) {
								isEqual = false;
								break;
							}
						}
					}

					if (!isEqual) {
						showStampPicker();
						e.l.a.a.c(this).f(11,
								null,
								new PhotoPrepareCallbacks(this, 10));
					}

					List<SelectPhotoImageItem> deleteItems = subtractPhotos(orgPhotos, selectedPhotos);
					savePhotos(deleteItems);
				}

				// On a template change, lock key 8 is added above and not removed in this method;
				// it is removed here only when the template is unchanged.
				if (!templateName.equals(newTemplateName)) {
					e.l.a.a.c(this).f(7,
							null,
							new ChangeTemplateCallback(CardEditActivity.this, newTemplateName));

				} else {
					busyGuard.removeLockKey(8);
				}
			}
			// This is checked whatever the result code is, so backTo=1 also finishes this screen
			// after a cancel.
			if (data != null && data.hasExtra("backTo")) {
				if (data.getIntExtra("backTo", 0) == 1) {
					Intent selectIntent = new Intent();
					selectIntent.putExtra("backTo", 1);
					setResult(RESULT_CANCELED, selectIntent);
					ActivityTransitions.finishWithSlideLeft(this);
				}
			}

			// The session is cleared on every return through this case.
			CardEditSession.getInstance().clear();
			busyGuard.removeLockKey(9);
			break;

		case 6:
			if (data == null) {
				busyGuard.removeLockKey(10);
				break;
			}
			List<SelectPhotoImageItem> orgPhotos = selectedPhotos;
			selectedPhotos = data.getParcelableArrayListExtra("selectImageItems");

			boolean isEqual = true;
			if (orgPhotos == null || orgPhotos.size() != selectedPhotos.size()) {
				isEqual = false;
			} else {
				for (int i = 0; i < orgPhotos.size(); i ++) {
					SelectPhotoImageItem orgPhoto = orgPhotos.get(i);
					SelectPhotoImageItem newPhoto = selectedPhotos.get(i);
					if (!orgPhoto.pathEquals(newPhoto)) {
						isEqual = false;
						break;
					}
				}
			}

			List<SelectPhotoImageItem> deleteItems = subtractPhotos(orgPhotos, selectedPhotos);
			savePhotos(deleteItems);

			// Lock key 10 is released here only when the selection is unchanged; otherwise it
			// stays held after photo preparation starts.
			if (isEqual) {
				busyGuard.removeLockKey(10);
			} else {
				showStampPicker();
				e.l.a.a.c(this).f(11,
						null,
						new PhotoPrepareCallbacks(this, 10));
			}
			break;

		case 8:
			busyGuard.removeLockKey(60);
			break;

		case 9:
			if (data != null && resultCode == RESULT_OK) {
				int selectedType = data.getIntExtra("selectedType", CardStampItem.DEFAULT_TYPE);

				stampItem.type = selectedType;

				// refreshPreview fills two over-area flags, which the warning then reads.
				boolean isAreaOver[] = new boolean[2];
				refreshPreview(null, isAreaOver);
				clearPendingState();
				showOverRectWarning(isAreaOver);

				if (this.addressStampView != null) {
					this.addressStampView.markDirty();
					this.addressStampView.clampToMoveLimit();
				}
			}
			busyGuard.removeLockKey(42);
			break;

		case 10:

			if (resultCode == RESULT_CANCELED) {
				// Leave edit mode on cancel only when there is no stamp history to fall back on.
				if (StampHistoryStore.getInstance(getApplicationContext()).isHistoryEmpty()) {
					editMode = 0;
					refreshEditMode();
				}
			} else if (resultCode == RESULT_OK) {
				Uri contentUri = ImagePicker.getUriFromIntent(data);
				if (contentUri != null) {
					Intent intent = new Intent(this, PPHomeActivity.class);
					intent.putExtra("PARAM_URI", contentUri);
					startActivityForResult(intent, 11);
				}
			}
			break;

		case 11:
			if (resultCode == RESULT_OK && data != null) {
				Uri uri = (Uri)data.getParcelableExtra("PARAM_URI");
				String filePath = StampFileStore.copyToStampDirectory(this, uri.getPath());
				// A null path means the copy into the stamp directory failed.
				if (filePath != null) {
					addPhotoStamp(filePath);
				} else {
					showNotCreatePetaphotoDialog();
				}
			} else {
				if (StampHistoryStore.getInstance(getApplicationContext()).isHistoryEmpty()) {
					editMode = 0;
					refreshEditMode();
				}
			}
			break;
		}
	}

}
