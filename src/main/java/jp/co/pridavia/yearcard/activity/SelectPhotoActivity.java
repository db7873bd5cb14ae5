/*
 * Lets the user pick photos in a grid, either from one MediaStore album or from the recently used
 * photos, and keeps the running selection in selectedItems, mirrored in a footer strip. onResume
 * fills the grid in one of two ways: synchronously from the used-photo database, or through a
 * MediaStore cursor loader. It then restores the scroll position and re-shows the footer that
 * onPause dismissed. Grid checks, the expanded single-photo fragment and footer deletes all update
 * selectedItems through notifyPhotoSelected or PhotoListUtil, so the list, footer and grid stay in
 * step. A LockKeyManager holds numbered keys while dialogs, loaders or transitions are pending,
 * and title-bar, grid-image and footer taps are ignored while any key is held. Confirming either
 * returns the selection to the caller or starts the card-edit loader.
 */
package jp.co.pridavia.yearcard.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import io.fogl.nenga.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.pridavia.yearcard.CardImageItem;
import jp.co.pridavia.yearcard.ImageLoader;
import jp.co.pridavia.yearcard.LoaderManager;
import jp.co.pridavia.yearcard.LoaderPool;
import jp.co.pridavia.yearcard.PhotoListUtil;
import jp.co.pridavia.yearcard.SelectPhotoImageItem;
import jp.co.pridavia.yearcard.app.AppSettingsManager;
import jp.co.pridavia.yearcard.app.CardEditLoaderCallbacks;
import jp.co.pridavia.yearcard.app.LoaderUtils;
import jp.co.pridavia.yearcard.app.YearCardApplication;
import jp.co.pridavia.yearcard.db.entity.DBUsedPhoto;
import jp.co.pridavia.yearcard.db.model.UsedPhotoFacade;
import jp.co.pridavia.yearcard.exif.ExifHelper;
import jp.co.pridavia.yearcard.fragment.PhotoExpandedSelectFragment;
import jp.co.pridavia.yearcard.enhance.ImageEnhancer;
import jp.co.pridavia.yearcard.jsondata.bean.ProductList;
import jp.co.pridavia.yearcard.log.EventLogSender;
import jp.co.pridavia.yearcard.view.DensityScreenScale;
import jp.co.pridavia.yearcard.view.LayoutUtils;
import jp.co.pridavia.yearcard.view.LockKeyManager;
import jp.co.pridavia.yearcard.view.SelectPhotoFooter;
import jp.co.pridavia.yearcard.view.TitleBarHelper;
import jp.co.pridavia.yearcard.view.ViewScaler;
import jp.co.pridavia.yearcard.widget.FooterPhotoItem;
import jp.co.pridavia.yearcard.widget.FooterPhotosAdapter;
import jp.co.pridavia.yearcard.widget.SelectPhotoAdapter;
import jp.co.pridavia.yearcard.widget.SelectPhotoItem;

public class SelectPhotoActivity extends BaseActivity {

	/** ログタグ。 */
	private static final String TAG = SelectPhotoActivity.class.getSimpleName();

	/** 処理状態。 */
	private LockKeyManager progressState = null;

	/** 写真の拡大表示フラグメント */
	private PhotoExpandedSelectFragment expandedFragment = null;

	/** 選択が終了したフォトアイテムのリスト。 */
	private ArrayList<SelectPhotoImageItem> selectedItems = null;

	/**
	 * Queue of grid items, fed as cells bind (enqueue) and after a scroll restore (enqueueAll). It
	 * is cleared in onPause and before leaving for card edit, and every use checks it for null.
	 */
	private LoaderPool selectController = null;

	/** 常駐エリア表示用。 */
	private LoaderManager mediaCache = null;

	/** onResume時にカード編集画面への遷移を行うかどうかのフラグ。 */
	private boolean toCardEditOnResume = false;

	/** アルバム一覧一時停止時の位置 */
	private int gridPositionOnPause  = 0;

	/** アダプタとデータ読み込み済み */
	private boolean adapterLoaded = false;

	/** ボトムリストのアニメーション */
	private Animator footerAnimator = null;

	/** フォトアイテムをチェック済みにする */
	private void markSelected(List<SelectPhotoItem> photos) {
		// Only sets checked to true for paths already in selectedItems and never clears a flag, so
		// callers pass lists they have just built.
		for (SelectPhotoItem photo : photos) {
			if (PhotoListUtil.containsPath(selectedItems, photo.getPath())) {
				photo.checked = true;
			}
		}
	}

	/** アルバム表示用のアダプタを作る */
	private SelectPhotoAdapter createAdapter(List<SelectPhotoItem> items) {
		// Wires the same three listeners as the empty placeholder adapter made in onCreate, so
		// replacing the adapter after a load keeps click, check and bind handling.
		final GridView gridView = (GridView) findViewById(R.id.grid_select_photo);
		SelectPhotoAdapter adapter = new SelectPhotoAdapter(getApplicationContext(), gridView, R.layout.grid_select_photo,
				items);

		adapter.setImageClickListener(new DetailClickListener(this));
		adapter.setCheckChangeListener(new PhotoSelectListener(this));
		adapter.setItemBindListener(new EndReachedListener(this));

		return adapter;
	}

	/** 使用済写真を読み込む */
	private List<SelectPhotoItem> loadUsedPhotos() {

		// 使用済写真を取得する
		List<SelectPhotoItem> items = new ArrayList<>();
		// Items keep the order findRecentUsedPhotos returns. Rotation comes from the file's EXIF
		// data here, whereas the MediaStore path reads it from the ORIENTATION column.
		List<DBUsedPhoto> photos = new UsedPhotoFacade(this).findRecentUsedPhotos();

		YearCardApplication application = (YearCardApplication) getApplication();
		for (DBUsedPhoto photo : photos) {
			SelectPhotoItem item = new SelectPhotoItem(application);
			item.path = photo.assetIdentifier;
			item.rotation = ExifHelper.getRotationDegrees(item.path);
			item.selectable = true;

			// inJustDecodeBounds reads only the image header to fill outWidth/outHeight without
			// allocating pixels. A file that cannot be decoded leaves them non-positive, so the
			// item is still shown but marked unselectable, which later raises the invalid-image
			// dialog when it is checked. A null or empty path skips the probe and stays
			// selectable.
			if (item.getPath() != null && item.getPath().length() > 0) {
				BitmapFactory.Options imageInfoOptions = new BitmapFactory.Options();
				imageInfoOptions.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(item.getPath(), imageInfoOptions);
				if (imageInfoOptions.outWidth <= 0 || imageInfoOptions.outHeight <= 0) {
					item.selectable = false;
				}
			}

			items.add(item);
		}

		return items;
	}

	/** 使用済写真を表示する */
	private void showUsedPhotos() {
		final GridView gridView = (GridView) findViewById(R.id.grid_select_photo);
		// This load runs synchronously on the UI thread, so adapterLoaded is set at once, unlike
		// the cursor path, which sets it in onLoadFinished.
		List<SelectPhotoItem> items = loadUsedPhotos();

		markSelected(items);
		gridView.setAdapter(createAdapter(items));
		adapterLoaded = true;
	}

	/** 最近使った写真のバケットかどうか */
	private boolean isRecentBucket() {
		// A bucketId extra of -2 marks the recently-used album; onResume tests the same value to
		// choose the database source over MediaStore.
		return getIntent().getLongExtra("bucketId", 0L) == -2L;
	}

	/** 写真選択・解除する */
	private void notifyPhotoSelected(SelectPhotoItem item, boolean selected) {
		View parent = getWindow().getDecorView();

		if (selected) {
			// 常駐エリアに追加
			SelectPhotoImageItem photoItem = item.toImageItem();
			// The footer gets the new thumbnail only when addPhoto returns true. The recent-album
			// event below is logged either way.
			if (PhotoListUtil.addPhoto(selectedItems, photoItem)) {
				FooterPhotoItem footerItem = FooterPhotoItem.fromPhotoSource(
						(YearCardApplication) getApplication(),
						photoItem);
				SelectPhotoFooter.addPhoto(this, mediaCache, parent, footerItem, selectedItems);
			}

			// 最近をタップで選択した写真を最近の写真として送信
			if (isRecentBucket()) {
				EventLogSender.logEvent(this, "photo_select_recent");
			}
		} else {
			// 常駐エリアから削除
			int position = PhotoListUtil.removePath(selectedItems, item.getPath());
			if (position != -1) {
				SelectPhotoFooter.removePhoto(this, mediaCache, parent, position, selectedItems);
			}
		}

	}

	/** グリッドビューの位置を復元 */
	private void restoreScrollPosition() {
		GridView gridView = (GridView) findViewById(R.id.grid_select_photo);
		SelectPhotoAdapter adapter = (SelectPhotoAdapter) gridView.getAdapter();
		List<SelectPhotoItem> photos = adapter.getItems();
		// Jumps to the first visible position recorded in onPause or restored from saved state (0
		// on a first load), then re-queues the loaded items so visible cells are processed again.
		gridView.setSelection(gridPositionOnPause);
		notifySelectController(photos);
	}

	/** アイテムと選択位置をselectControllerに渡す */
	private void notifySelectController(List<SelectPhotoItem> items) {
		GridView gridView = (GridView) findViewById(R.id.grid_select_photo);
		SelectPhotoAdapter adapter = (SelectPhotoAdapter) gridView.getAdapter();
		// Passes the full item list together with the adapter's selected positions, so the
		// controller sees both at once.
		List<Integer> states = adapter.getSelectedPositions();
		if (selectController != null) {
			selectController.enqueueAll(items, states);
		}
	}

	/**
	 * タイトルモードを変えます。
	 * @param isAlbumMode 個別写真モードの場合はtrue、一覧写真モードの場合はfalse。
	 */
	private void setTitleMode(boolean isAlbumMode) {
		// true is passed while the expanded fragment is visible. In that mode the right side shows
		// the check image instead of the Done text and the title text is left as it was; list mode
		// resets the title and shows Done.
		final View root = getWindow().getDecorView();
		LinearLayout backLayout = TitleBarHelper.getBackLayout(root);
		ImageView backImage = TitleBarHelper.getBackArrow(root);
		TextView backText = TitleBarHelper.getBackText(root);
		TextView titleText = TitleBarHelper.getTitleText(root);
		LinearLayout rightLayout = TitleBarHelper.getRightLayout(root);
		ImageView rightImage = TitleBarHelper.getRightImage(root);
		TextView rightText = TitleBarHelper.getRightText(root);

		if (isAlbumMode) {
			backText.setText(R.string.common_title_back_to);
			backText.setVisibility(View.VISIBLE);
			backImage.setVisibility(View.VISIBLE);
			rightLayout.setVisibility(View.VISIBLE);
			rightText.setVisibility(View.GONE);
			rightImage.setVisibility(View.VISIBLE);
		} else {
			backText.setText(R.string.select_album_title_back_to);
			titleText.setText(R.string.select_photo_title);
			backImage.setVisibility(View.VISIBLE);
			rightLayout.setVisibility(View.VISIBLE);
			rightText.setVisibility(View.VISIBLE);
			rightImage.setVisibility(View.GONE);
		}
	}

	/** 使用済写真をデータ保存する。 */
	private void saveUsedPhotos() {
		// Called from startCardEditLoader before the loader starts, so the photos just chosen are
		// stored as used photos; loadUsedPhotos reads them for the recent album.
		new UsedPhotoFacade(this).saveUsedPhotos(selectedItems);
	}

	/** 拡大表示用フラグメントとの連携。 */
	private void bindFragmentCallbacks() {
		// Mirrors PhotoSelectListener for the expanded view: key 4 is held during the update, and
		// it is released at once for a valid image or by the invalid-image dialog's button
		// otherwise. Unlike the grid path, this one writes item.checked itself and swaps the
		// title-bar check icon.
		expandedFragment.setSelectionListener(new PhotoExpandedSelectFragment.SelectionListener() {
			@Override
			public void onSelectionChanged(int position, boolean checked) {
				View root = getWindow().getDecorView();
				ImageView selectImage = TitleBarHelper.getRightImage(root);
				SelectPhotoItem item = getItemAt(position);
				item.checked = checked;
				progressState.addLockKey(4);
				if (checked) {
					selectImage.setImageResource(R.drawable.select_photo_on);
				} else {
					selectImage.setImageResource(R.drawable.select_photo_off);
				}
				notifyPhotoSelected(item, checked);
				// 選択で無効な画像の場合の対応
				if (item.selectable) {
					progressState.removeLockKey(4);
				} else {
					showInvalidImageDialog();
				}
			}

			@Override
			public void onPhotoClosed(int position) {
				// notifyDataSetChanged redraws the grid so checks toggled in the expanded view
				// appear, then the grid scrolls to the photo that was last shown.
				expandedFragment.hide();
				GridView gridView = (GridView) findViewById(R.id.grid_select_photo);
				SelectPhotoAdapter adapter = (SelectPhotoAdapter) gridView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
					gridView.smoothScrollToPosition(position);
				}
			}
		});

		expandedFragment.setCallback(new PhotoExpandedSelectFragment.ExpandCallback() {
			@Override
			public void onVisibilityChanged(boolean expanded) {
				// The expanded flag is passed straight through as album mode, so the title bar
				// switches together with the viewer.
				setTitleMode(expanded);
			}

			@Override
			public List<SelectPhotoItem> getPhotos() {
				// Returns null when the grid has no adapter yet; otherwise it returns the same
				// list the grid shows, so positions match between grid and viewer.
				GridView gridView = (GridView) findViewById(R.id.grid_select_photo);
				SelectPhotoAdapter adapter = (SelectPhotoAdapter) gridView.getAdapter();
				if (adapter != null) {
					return adapter.getItems();
				}
				return null;
			}
		});

		expandedFragment.setPageListener(new PhotoExpandedSelectFragment.PageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Paging only refreshes the check icon for the new photo's state; it does not
				// change the selection.
				View root = getWindow().getDecorView();
				ImageView selectImage = TitleBarHelper.getRightImage(root);
				SelectPhotoItem item = getItemAt(position);
				if (item.checked) {
					selectImage.setImageResource(R.drawable.select_photo_on);
				} else {
					selectImage.setImageResource(R.drawable.select_photo_off);
				}
			}
		});
	}

	/** 選択で無効な画像の場合のダイアログ */
	private void showInvalidImageDialog() {
		// 無効画像ダイアログ
		AlertDialog.Builder builder = createDialogBuilder();
		// The dialog cannot be cancelled, so only its button dismisses it, and that button is what
		// releases key 4 on this path. Until it is pressed, handlers that test isLocked ignore
		// input.
		builder.setMessage(R.string.select_photo_invalid_image);
		builder.setPositiveButton(R.string.common_close, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				progressState.removeLockKey(4);
			}
		});
		builder.setCancelable(false);
		builder.show();
	}

	/**
	 * ボトムリストを自身の高さ分だけ下へスライドさせる
	 */
	private void showFooter() {
		final LinearLayout layout = (LinearLayout) findViewById(R.id.layout_select_photo_footer);

		// Cancelling a running slide first keeps two animators from driving translationY. The new
		// one starts from the current offset, so an interrupted slide carries on from where it
		// stopped.
		if (footerAnimator != null && footerAnimator.isRunning()) {
			footerAnimator.cancel();
		}

		float start = layout.getTranslationY();
		float end = layout.getHeight();

		float span = end - start;

		// Duration is scaled to the distance left, with 300 ms for the full height. Example:
		// height 200 and current offset 50 give span 150 and round(300 * 150 / 200) = 225 ms.
		int duration = Math.round(300 * span
				/ (end - 0.0F));
		footerAnimator = ObjectAnimator.ofPropertyValuesHolder(layout,
				PropertyValuesHolder.ofFloat("translationY", start, end));
		footerAnimator.setDuration(duration);
		footerAnimator.start();
	}
	/**
	 * ボトムリストを元の位置へ戻す
	 */
	private void hideFooter() {
		final LinearLayout layout = (LinearLayout) findViewById(R.id.layout_select_photo_footer);

		if (footerAnimator != null && footerAnimator.isRunning()) {
			footerAnimator.cancel();
		}

		float start = layout.getTranslationY();
		float end = 0.0F;

		float span = end - start;

		// Span and divisor are both negative, so the duration is positive. Example: height 200 and
		// offset 200 give round(300 * -200 / -200) = 300 ms; offset 50 gives round(300 * -50 /
		// -200) = 75 ms.
		int duration = Math.round(300 * span
				/ (end - layout.getHeight()));

		footerAnimator = ObjectAnimator.ofPropertyValuesHolder(layout,
				PropertyValuesHolder.ofFloat("translationY", start, end));
		footerAnimator.setDuration(duration);
		footerAnimator.start();
	}

	/**
	 * カード編集画面へ移動します。
	 */
	private void startCardEditLoader() {
		// The flag is set first and saved in onSaveInstanceState. If the activity pauses or is
		// recreated before the edit begins (onPause cancels loader 3), onResume calls this method
		// again, and onBeforeEdit clears the flag once the transition starts.
		toCardEditOnResume = true;
		if (selectController != null) {
			selectController.clearAll();
		}
		SelectPhotoFooter.dismiss(mediaCache);
		Intent intent = getIntent();
		String templateId = intent.getStringExtra("templateId");
		String templateName = intent.getStringExtra("templateName");

		// productType is null when the caller did not send that extra.
		ProductList.Type productType = intent.hasExtra("productType") ?
				(ProductList.Type) intent.getSerializableExtra("productType") : null;

		// Used photos are saved before the loader starts, so the record exists whatever the loader
		// does next.
		saveUsedPhotos();

		androidx.loader.app.LoaderManager lm = androidx.loader.app.LoaderManager.getInstance(this);
		// Loader id 3 is the one onPause cancels. initLoader reuses an existing loader with this
		// id rather than making a second one when this method runs again from onResume.
		lm.initLoader(3,
				null,
				new CardEditLoaderCallbacks(this,
						1,
						progressState,
						2,
						templateId,
						templateName,
						selectedItems,
						selectedItems,
						null,
						null,
						null,
						null,
						null,
						null,
						null,
						false,
						productType,
						new CardEditLoaderCallbacks.Callback2() {
                            @Override
                            public void onBeforeEdit() {
                                // 遷移開始となるので実行をやめる
                                toCardEditOnResume = false;
                            }
                        }));
	}

	/** 写真選択時の処理 */
	public void onPhotoToggled(int position, boolean checked) {
		// Public entry point that sets checked and redraws only the cell found by its tag, then
		// syncs selectedItems and the footer. Unlike PhotoSelectListener, it takes no lock key and
		// logs no event.
		GridView gridView = findViewById(R.id.grid_select_photo);
		SelectPhotoAdapter adapter = (SelectPhotoAdapter) gridView.getAdapter();
		SelectPhotoItem item = (SelectPhotoItem) adapter.getItem(position);
		item.checked = checked;
		ImageButton checkButton = gridView.findViewWithTag(SelectPhotoAdapter.getCheckTag(getApplicationContext(), position));
		adapter.updateCheckState(position, checkButton, false); // アイテムの表示を更新
		notifyPhotoSelected(item, checked);
	}

	/** 指定位置のフォトアイテムを返します。 */
	public SelectPhotoItem getItemAt(int position) {
		GridView gridView = (GridView) findViewById(R.id.grid_select_photo);
		SelectPhotoAdapter adapter = (SelectPhotoAdapter) gridView.getAdapter();
		return adapter.getItem(position);
	}

	/** 処理中のロックを解除します。 */
	public void onBackPressedLater() {
		// Releases key 3, which OpenPhotoListener takes before opening a footer photo.
		progressState.removeLockKey(3);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// For request 1, a backTo of 1 asks for several screens to close, so this screen passes
		// the same extra on and finishes. Any other result, including no data (where backTo stays
		// null) or a missing extra (read as 0), only releases key 2, held since confirm.
		switch (requestCode) {
		case 1:
			Integer backTo = null;
			if (data != null) {
				backTo = data.getIntExtra("backTo", 0);
			}
			if (backTo != null && backTo == 1) {
				// 複数画面戻りが走ったので、透過させる
				Intent i = new Intent();
				i.putExtra("backTo", 1);
				setResult(RESULT_CANCELED, i);
                ActivityTransitions.finishWithSlideLeft(this);
			} else {
				progressState.removeLockKey(2);
			}
			break;

		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView, so this call comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_select_photo);

		final View rootView = getWindow().getDecorView();
		final Context context = getApplicationContext();
		final Intent intent = getIntent();

		TitleBarHelper.layoutTitleBar(context, rootView);

		final GridView gridView = (GridView) findViewById(R.id.grid_select_photo);

		LinearLayout backLayout = TitleBarHelper.getBackLayout(rootView);
		ImageView backImage = TitleBarHelper.getBackArrow(rootView);
		TextView backText = TitleBarHelper.getBackText(rootView);
		TextView titleText = TitleBarHelper.getTitleText(rootView);
		LinearLayout rightLayout = TitleBarHelper.getRightLayout(rootView);
		ImageView rightImage = TitleBarHelper.getRightImage(rootView);
		TextView rightText = TitleBarHelper.getRightText(rootView);

		LinearLayout footerLayout = (LinearLayout) findViewById(R.id.layout_select_photo_footer);
		LinearLayout titleLayout = (LinearLayout) findViewById(R.id.layout_select_photo_title);
		TextView titleHeaderText = (TextView) findViewById(R.id.text_select_photo_title);

		// Looked up from the inflated layout; bindFragmentCallbacks at the end of onCreate relies
		// on it being present.
		expandedFragment = (PhotoExpandedSelectFragment) getSupportFragmentManager().findFragmentById(R.id.expanded_fragment);

		// タイトルバーのイベントリスナ
		TitleClickListener clickListener = new TitleClickListener(this);
		backLayout.setOnClickListener(clickListener);
		backImage.setOnClickListener(clickListener);
		backText.setOnClickListener(clickListener);
		TitleBarHelper.setRightClickListener(rootView, clickListener);

		// スクロール中はボトムリストを下げ、停止で元に戻す
		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case SCROLL_STATE_TOUCH_SCROLL:
					showFooter();
					break;
				case SCROLL_STATE_IDLE:
					hideFooter();
					break;
				default:
					break;
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

		// The lock manager and controller are created before onResume can load items or fire any
		// listener.
		progressState = new LockKeyManager();
		adapterLoaded = false;

		selectController = new LoaderPool(this, 2, R.id.grid_select_photo);
		mediaCache = SelectPhotoFooter.createFooter(this); // 常駐エリア表示用

		// 保存状態の復元
		if (savedInstanceState == null) {
			// A first launch takes the selection from the intent. A recreation takes it from the
			// saved bundle, together with the pending card-edit flag and grid position. The list
			// is used at once for its size.
			selectedItems = intent.getParcelableArrayListExtra("selectImageItems");
		} else {
			selectedItems = savedInstanceState.getParcelableArrayList("selectImageItems");
			toCardEditOnResume = savedInstanceState.getBoolean("toCardEditActivityLoaderOnResume");
			gridPositionOnPause = savedInstanceState.getInt("gridViewPositionOnPause");
		}

		// 必要枚数
		int needCount = intent.getIntExtra("needCount", 0);

		// タイトルを一覧写真モードにする
		setTitleMode(false);

		// 決定ボタン
		rightText.setText(R.string.common_done);
		rightLayout.setVisibility(View.VISIBLE);
		LayoutUtils.setLayoutSize(rightImage, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		// アルバム名
		titleHeaderText.setText(intent.getStringExtra("bucketDisplayName"));

		// 常駐エリアを表示
		SelectPhotoFooter.setupFooter(context, rootView, selectedItems);
		SelectPhotoFooter.setSelectedCount(context, rootView, selectedItems.size());
		SelectPhotoFooter.setTotalCount(context, rootView, needCount);

		// アルバム一覧の表示
		ArrayList<SelectPhotoItem> gridViewItems = new ArrayList<>();
		// Starts with an empty adapter so the grid has one before onResume loads photos;
		// createAdapter later replaces it with the filled one.
		SelectPhotoAdapter adapter = new SelectPhotoAdapter(getApplicationContext(), gridView, R.layout.grid_select_photo, gridViewItems);

		adapter.setImageClickListener(new DetailClickListener(this));
		adapter.setCheckChangeListener(new PhotoSelectListener(this));
		adapter.setItemBindListener(new EndReachedListener(this));

		gridView.setAdapter(adapter);

		SelectPhotoFooter.styleFooter(context, rootView);

		// サイズを整える。
		ViewScaler scaler = new DensityScreenScale(context);
		scaler.setRightMarginScaled(rightImage, 0.022222223F);
		scaler.setHeightScaled(titleLayout, 0.055555556F);
		scaler.setTextSizeByWidth(titleHeaderText, 0.044444446F);

		gridView.setVerticalSpacing(0);
		gridView.setHorizontalSpacing(0);

		// ボトムリストの高さの取得は遅延評価
		footerLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				LinearLayout lin = (LinearLayout) findViewById(R.id.layout_select_photo_footer);
				GridView grid = (GridView) findViewById(R.id.grid_select_photo);
				grid.setPadding(0, 0, 0, lin.getHeight());
				lin.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		});

		bindFragmentCallbacks();
	}

	@Override
	protected void onDestroy() {
		// Bitmaps held by the grid and by the footer list are recycled before the base class tears
		// down.
		ImageLoader.recycleBitmaps(this, R.id.grid_select_photo);
		ImageLoader.recycleBitmaps(this, R.id.list_select_photo_footer_photos);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		GridView gridView = (GridView) findViewById(R.id.grid_select_photo);
		androidx.loader.app.LoaderManager lm = androidx.loader.app.LoaderManager.getInstance(this);
		// Loader 3 (card edit) and loader 1 (album cursor) are cancelled so neither delivers while
		// paused; the first visible grid position is kept for restoreScrollPosition.
		LoaderUtils.cancelLoader(lm, 3);
		LoaderUtils.cancelLoader(lm, 1);
		if (selectController != null) {
			selectController.clearAll();
		}
		SelectPhotoFooter.dismiss(mediaCache);
		gridPositionOnPause = gridView.getFirstVisiblePosition();

		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		View parent = getWindow().getDecorView();
		// 一度ロードした後は、元の位置に復帰する
		if (adapterLoaded) {
			// Once the grid has data, a resume only restores position. Otherwise the recent album
			// loads synchronously and any other album starts cursor loader 1. adapterLoaded stays
			// false until a load succeeds, so a cancelled load is retried on the next resume.
			restoreScrollPosition();
		} else {
			// 未ロードの場合は写真を読み込む
			long bucketId = getIntent().getLongExtra("bucketId", 0L);
			if (bucketId == -2L) {
				showUsedPhotos();
				restoreScrollPosition();
			} else {
				androidx.loader.app.LoaderManager lm = androidx.loader.app.LoaderManager.getInstance(this);
				lm.initLoader(1, null, new CursorLoaderCallbacks(this));
			}
		}
		// ボトムリストの再表示
		SelectPhotoFooter.showPhotos(this, mediaCache, parent, selectedItems, false, new OpenPhotoListener(this), new RemovePhotoListener(this));

		// The footer is re-shown on each resume because onPause dismissed it; after that, a
		// card-edit transition interrupted by a pause is restarted.
		if (toCardEditOnResume) {
			startCardEditLoader();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keys match the ones onCreate reads back when savedInstanceState is not null.
		outState.putParcelableArrayList("selectImageItems", selectedItems);
		outState.putBoolean("toCardEditActivityLoaderOnResume", toCardEditOnResume);
		outState.putInt("gridViewPositionOnPause", gridPositionOnPause);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Logs the screen event on every start, including returns from other screens.
		EventLogSender.logPlainEvent(this, "D_\u5199\u771f\u9078\u629e\u753b\u9762");
	}

	/** バインドされた位置のアイテムをselectControllerに渡す */
	private static class EndReachedListener implements SelectPhotoAdapter.ItemBindListener {
		/**
		 * Each time a grid cell binds, its position is queued with the adapter's current list. A
		 * weak reference keeps the adapter from holding the activity alive.
		 */
		private final WeakReference<SelectPhotoActivity> ref;

		EndReachedListener(SelectPhotoActivity activity) {
			ref = new WeakReference<>(activity);
		}

		@Override
		public void onItemBind(int position) {
			SelectPhotoActivity activity = ref.get();
			GridView gridView = activity.findViewById(R.id.grid_select_photo);
			if (gridView == null) {
				return;
			}

			SelectPhotoAdapter adapter = (SelectPhotoAdapter) gridView.getAdapter();
			if (adapter == null) {
				return;
			}

			List<SelectPhotoItem> items = adapter.getItems();
			if (activity.selectController != null) {
				activity.selectController.enqueue(items, position);
			}
		}
	}

	/** タイトルバーのクリックを処理する */
	private static class TitleClickListener implements View.OnClickListener {
		private final WeakReference<SelectPhotoActivity> ref;

		TitleClickListener(SelectPhotoActivity activity) {
			ref = new WeakReference<>(activity);
		}

		/** アルバム選択画面に戻る */
		private void onBackClicked() {
			final SelectPhotoActivity activity = ref.get();
			// Back while the viewer is open only closes the viewer. Otherwise key 1 is taken and
			// not released, since the screen finishes, and the current selection goes back with
			// RESULT_CANCELED.
			if (activity.expandedFragment.isShowing()) {
				activity.expandedFragment.dismiss();
			} else {
				activity.progressState.addLockKey(1);

				EventLogSender.logEventWithSuffix(activity,
						"D_\u5199\u771f\u9078\u629e\u753b\u9762",
						"D_00_\u623b\u308b");

				Intent intent = new Intent();
				intent.putParcelableArrayListExtra("selectImageItems", activity.selectedItems);
				activity.setResult(RESULT_CANCELED, intent);
				ActivityTransitions.finishWithSlideLeft(activity);
			}
		}

		/** 選択を確定する */
		private void onConfirmClicked() {
			final SelectPhotoActivity activity = ref.get();
			if (activity.expandedFragment.isShowing()) {
				activity.expandedFragment.toggleSelection();
			} else {
				// Key 2 blocks further taps until a dialog's OK button releases it, the screen
				// finishes, or onActivityResult releases it after request 1.
				activity.progressState.addLockKey(2);

				EventLogSender.logSelectContentTyped(activity,
						"D_\u5199\u771f\u9078\u629e\u753b\u9762",
						"D_07_\u6c7a\u5b9a",
						Integer.toString(activity.selectedItems.size()));

				Intent baseIntent = activity.getIntent();
				int state = baseIntent.getIntExtra("state", 0);
				// State 1 skips the count check and returns the selection with a slide-from-top
				// exit. Any other state needs at least needCount photos. Example: with needCount 3
				// and 2 selected, only the dialog appears, with 3 formatted into its message, and
				// nothing is returned.
				if (state != 1) {
					int needCount = baseIntent.getIntExtra("needCount", 0);
					if (activity.selectedItems.size() < needCount) {
						// アラートを表示
						Context context = activity.getApplicationContext();
						Resources resources = context.getResources();
						AlertDialog.Builder builder = activity.createDialogBuilder();
						builder.setMessage(String.format(resources.getString(R.string.select_photo_photo_count_error), needCount));
						builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								activity.progressState.removeLockKey(2);
							}
						});
						builder.setCancelable(false);
						builder.show();
						return;
					}
					// State 2 returns the selection with backTo 2 and copies productType when the
					// caller sent it; any other state goes on to the card-edit loader.
					if (state == 2) {
						// 選択結果を返す
						Intent finishIntent = new Intent();
						finishIntent.putParcelableArrayListExtra("selectImageItems", activity.selectedItems);
						finishIntent.putExtra("backTo", 2);
						if (baseIntent.hasExtra("productType")) {
							finishIntent.putExtra(
									"productType",
									baseIntent.getSerializableExtra("productType"));
						}
						activity.setResult(RESULT_CANCELED, finishIntent);
						activity.finish();
					} else {
						activity.startCardEditLoader();
					}
				} else {
					// 選択結果を返す
					Intent backIntent = new Intent();
					backIntent.putParcelableArrayListExtra("selectImageItems", activity.selectedItems);
					backIntent.putExtra("backTo", 2);
					activity.setResult(RESULT_CANCELED, backIntent);
					ActivityTransitions.finishWithSlideTop(activity);
				}
			}
		}

		@Override
		public void onClick(View v) {
			// The lock is checked once here for both back and confirm, so neither runs while any
			// key is held.
			if (ref.get().progressState.isLocked()) {
				// ロック中の操作は無視する
				return;
			}

			switch (v.getId()) {
			case R.id.layout_title_back:
			case R.id.image_title_back_arrow:
			case R.id.text_title_back:
				this.onBackClicked();
				break;
			case R.id.layout_title_right:
			case R.id.image_title_right:
			case R.id.text_title_right:
				this.onConfirmClicked();
				break;
			default:
				break;
			}
		}
	}

	/** 写真クリックイベントをサポートする */
	private static class DetailClickListener implements SelectPhotoAdapter.ImageClickListener {
		private final WeakReference<SelectPhotoActivity> ref;

		DetailClickListener(SelectPhotoActivity activity) {
			ref = new WeakReference<>(activity);
		}

		@Override
		public void onImageClicked(int position, SelectPhotoItem item) {
			SelectPhotoActivity activity = ref.get();
			// Taps on a photo are ignored while locked. Otherwise the title-bar check icon is set
			// to the photo's state before the viewer opens at that position.
			if (activity.progressState.isLocked()) {
				// ロック中の操作は無視する
				return;
			}

			View parent = activity.getWindow().getDecorView();

			ImageView selectImage = TitleBarHelper.getRightImage(parent);

			// 個別選択画面に切り替え
			EventLogSender.logEventWithSuffix(activity,
					"D_\u5199\u771f\u9078\u629e\u753b\u9762",
					"D_03_\u8a73\u7d30\u8868\u793a");

			if (item.checked) {
				selectImage.setImageResource(R.drawable.select_photo_on);
			} else {
				selectImage.setImageResource(R.drawable.select_photo_off);
			}

			activity.expandedFragment.show();
			activity.expandedFragment.showAt(position);
		}
	}

	/** 個別写真の選択時の動作を指定します。 */
	private static class PhotoSelectListener implements SelectPhotoAdapter.CheckChangeListener {
		private final WeakReference<SelectPhotoActivity> ref;

		PhotoSelectListener(SelectPhotoActivity activity) {
			ref = new WeakReference<>(activity);
		}

		@Override
		public void onCheckChanged(int position, SelectPhotoItem item, boolean checked) {
			SelectPhotoActivity activity = ref.get();
			// Key 4 is taken before any work and released at the end for a valid image, or by the
			// invalid-image dialog otherwise. Background enhancement runs only when a photo is
			// checked while AppSettingsManager reports locked.
			activity.progressState.addLockKey(4);

			if (checked) {
				EventLogSender.logEventWithSuffix(activity,
						"D_\u5199\u771f\u9078\u629e\u753b\u9762",
						"D_01_\u9078\u629e");

				if (AppSettingsManager.getInstance().isLocked()) {
					String path = item.getPath();
					ImageEnhancer.enhanceInBackground(activity, 0, new CardImageItem(path));
				}
			} else {
				EventLogSender.logEventWithSuffix(activity,
						"D_\u5199\u771f\u9078\u629e\u753b\u9762",
						"D_02_\u89e3\u9664");
			}
			activity.notifyPhotoSelected(item, checked);

			// 選択で無効な画像の場合の対応
			if (item.selectable) {
				activity.progressState.removeLockKey(4);
			} else {
				activity.showInvalidImageDialog();
			}
		}
	}

	/** 常駐エリアの写真の選択解除に応答するリスナ */
	private static class RemovePhotoListener implements FooterPhotosAdapter.PhotoActionListener {
		private final WeakReference<SelectPhotoActivity> ref;

		RemovePhotoListener(SelectPhotoActivity activity) {
			this.ref = new WeakReference<>(activity);
		}

		@Override
		public void onDelete(int position, FooterPhotoItem item) {
			SelectPhotoActivity activity = ref.get();

			EventLogSender.logEventWithSuffix(activity,
					"D_\u5199\u771f\u9078\u629e\u753b\u9762",
					"D_06_\u4e00\u89a7\u524a\u9664");
			GridView gridView = activity.findViewById(R.id.grid_select_photo);
			String path = item.getPath();

			// The photo leaves selectedItems and the footer first. Then, only if the current grid
			// holds the same path, that cell is unchecked and redrawn; indexOfPath gives -1 when
			// it does not.
			int footerPos = PhotoListUtil.removePath(activity.selectedItems, path);
			Context appContext = activity.getApplicationContext();
			View rootView = activity.getWindow().getDecorView();
			if (footerPos != -1) {
				SelectPhotoFooter.removePhoto(activity,  activity.mediaCache, rootView, footerPos, activity.selectedItems);
			}

			// グリッドの対応するアイテムを未選択に
			SelectPhotoAdapter adapter = (SelectPhotoAdapter) gridView.getAdapter();
			int photoPos = adapter.indexOfPath(path);
			if (photoPos != -1) {
				adapter.getItem(photoPos).checked = false;
				ImageButton checkButton =  gridView.findViewWithTag(SelectPhotoAdapter.getCheckTag(appContext, photoPos));
				adapter.updateCheckState(photoPos, checkButton, false); // アイテムの表示を更新
			}
		}

		@Override
		public void onAdd() {
			// do nothing
		}
	}

	/** アルバム表示用のLoaderコールバック */
	private static class CursorLoaderCallbacks implements androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor> {
		private final WeakReference<SelectPhotoActivity> activityRef;

		CursorLoaderCallbacks(SelectPhotoActivity activity) {
			this.activityRef = new WeakReference<>(activity);
		}

		/** 画像一覧を取得します。 */
		@Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			SelectPhotoActivity activity = activityRef.get();
			String baseSelection;
			// Queries all external images, filtered by BUCKET_ID unless bucketId is 0, which
			// leaves the selection null and returns every bucket; rows come newest first by
			// datetaken.
			Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			long bucketId = activity.getIntent().getLongExtra("bucketId", 0L);
			String[] projection = new String[] {
							MediaStore.Images.ImageColumns.BUCKET_ID,
							MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
							MediaStore.Images.ImageColumns._ID,
							MediaStore.Images.ImageColumns.DATA,
							MediaStore.Images.ImageColumns.ORIENTATION,
							MediaStore.Images.ImageColumns.WIDTH,
							MediaStore.Images.ImageColumns.HEIGHT
			};
			if (bucketId == 0) {
				baseSelection = null;
			} else {
				baseSelection = MediaStore.Images.ImageColumns.BUCKET_ID + "=" + bucketId;
			}
			String orderBy = "datetaken DESC";

			// When a load is cancelled, loader 1 is destroyed so it does not linger; the activity
			// may already be gone, hence the null check.
			return new CursorLoader(activity, baseUri, projection, baseSelection, null, orderBy) {
				@Override
				public void onCanceled(Cursor data) {
					super.onCanceled(data);
					SelectPhotoActivity activity = activityRef.get();
					if (activity != null) {
						androidx.loader.app.LoaderManager.getInstance(activity).destroyLoader(1); // Loaderを停止する
					}
				}
			};
		}

		/** 画像をアルバムに読込む。ユーザの選択状態を復元する */
		@Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			SelectPhotoActivity activity = activityRef.get();
			try {
				// A cancelled background load or a null cursor leaves the grid unchanged; the
				// finally block still destroys the loader.
				if (((AsyncTaskLoader<Cursor>) loader).isLoadInBackgroundCanceled() || data == null) {
					// 処理中のLoaderがキャンセルされた時と、データが無い場合は何もしない。
					return;
				}

				GridView gridView = activity.findViewById(R.id.grid_select_photo);
				List<SelectPhotoItem> items = new ArrayList<>();
				if (data.moveToFirst()) {

					YearCardApplication application = (YearCardApplication) activity.getApplication();
					do {
						SelectPhotoItem item = new SelectPhotoItem(application);
						// Columns are matched by name. _ID is stored in lastAccess, DATA in path
						// and ORIENTATION in rotation, and the bucket columns are skipped.
						for (int col = 0, len = data.getColumnCount(); col < len; col++) {
							String column = data.getColumnName(col);
							if (column.equals(MediaStore.Images.ImageColumns.BUCKET_ID)
									|| column.equals(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME)) {
								// skip
							} else if (column.equals(MediaStore.Images.ImageColumns._ID)) {
								item.lastAccess = data.getLong(col);
							} else if (column.equals(MediaStore.Images.ImageColumns.DATA)) {
								item.path = data.getString(col);
							} else if (column.equals(MediaStore.Images.ImageColumns.ORIENTATION)) {
								item.rotation = data.getFloat(col);
							}
						}
						item.selectable = true;

						if (item.getPath() != null && item.getPath().length() > 0) {
							BitmapFactory.Options imageInfoOptions = new BitmapFactory.Options();
							imageInfoOptions.inJustDecodeBounds = true;
							BitmapFactory.decodeFile(item.getPath(), imageInfoOptions);
							if (imageInfoOptions.outWidth <= 0 || imageInfoOptions.outHeight <= 0) {
								item.selectable = false;
							}
						}

						items.add(item);
					} while (data.moveToNext());
				}
				// Selected paths are marked before the adapter is built, so restored choices show
				// as checked at first draw.
				activity.markSelected(items);
				SelectPhotoAdapter adapter = activity.createAdapter(items);

				// A destroyed activity gets no new adapter, so its views are not touched after
				// teardown.
				if (activity.isDestroyed()) {
					return;
				}

				gridView.setAdapter(adapter);
				activity.adapterLoaded = true;

				// 位置を復元
				Handler handler = new Handler();
				handler.post(new Runnable() {
					@Override
					public void run() {
						activityRef.get().restoreScrollPosition();
					}
				});
			} finally {
				// Loader 1 is destroyed after every delivery, so its cursor is not redelivered on
				// later resumes; adapterLoaded alone decides whether to load again.
				androidx.loader.app.LoaderManager.getInstance(activity).destroyLoader(1);
			}
		}

		@Override
        public void onLoaderReset(Loader<Cursor> loader) {
		}
	}

	/** 常駐エリアの写真選択に応答するリスナ */
	private static class OpenPhotoListener implements FooterPhotosAdapter.OnItemSelectedListener {
		private final WeakReference<SelectPhotoActivity> ref;

		OpenPhotoListener(SelectPhotoActivity activity) {
			this.ref = new WeakReference<>(activity);
		}

		@Override
		public void onItemSelected(int position, FooterPhotoItem item) {
			SelectPhotoActivity activity = ref.get();
			// Ignored while locked. Otherwise key 3 is taken and handed to loadPhotos with loader
			// id 2, and onBackPressedLater releases the same key.
			if (activity.progressState.isLocked()) {
				return;
			}
			activity.progressState.addLockKey(3);
			SelectPhotoFooter.loadPhotos(
					activity.getApplicationContext(),
					activity.getSupportFragmentManager(),
					androidx.loader.app.LoaderManager.getInstance(activity),
					2,
					position,
					item,
					activity.progressState,
					3);
		}

	}
}
