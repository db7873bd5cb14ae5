package jp.co.pridavia.yearcard.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import jp.co.pridavia.yearcard.CardEditBackgroundItem;
import jp.co.pridavia.yearcard.CardEditCardInfo;
import jp.co.pridavia.yearcard.CardEditImageItem;
import jp.co.pridavia.yearcard.CardEditImageStampItem;
import jp.co.pridavia.yearcard.CardEditLabelItem;
import jp.co.pridavia.yearcard.CardEditStampItem;
import jp.co.pridavia.yearcard.FooterController;
import jp.co.pridavia.yearcard.ImageLoader;
import jp.co.pridavia.yearcard.SelectPhotoImageItem;
import jp.co.pridavia.yearcard.app.LoaderUtils;
import jp.co.pridavia.yearcard.app.TutorialDialogFragment;
import jp.co.pridavia.yearcard.app.YearCardApplication;
import jp.co.pridavia.yearcard.cardedit.mapping.CardEditSession;
import jp.co.pridavia.yearcard.enhance.ImageEnhancer;
import jp.co.pridavia.yearcard.graphics.GraphicsDrawables;
import jp.co.pridavia.yearcard.image.ImagePicker;
import jp.co.pridavia.yearcard.jsondata.bean.ProductList;
import jp.co.pridavia.yearcard.jsondata.bean.TemplateParam;
import jp.co.pridavia.yearcard.jsonutil.template.ParameterLoader;
import jp.co.pridavia.yearcard.log.EventLogSender;
import jp.co.pridavia.yearcard.util.LayoutDimens;
import jp.co.pridavia.yearcard.view.ColorFilterTouchListener;
import jp.co.pridavia.yearcard.view.DensityScreenScale;
import jp.co.pridavia.yearcard.view.LayoutUtils;
import jp.co.pridavia.yearcard.view.LockKeyManager;
import jp.co.pridavia.yearcard.view.SelectPhotoFooter;
import jp.co.pridavia.yearcard.view.TitleBarHelper;
import jp.co.pridavia.yearcard.view.cardedit.CardEditActionPanel;
import jp.co.pridavia.yearcard.view.cardedit.CardEditCharaAreaView;
import jp.co.pridavia.yearcard.view.cardedit.CardEditTextView;

// カード編集画面
public class CardEditActivity extends BaseActivity {

	CardEditActionPanel actionPanel;

	CardEditClickListener clickListener;

	ProductList.Type productType;

	// データ項目
	volatile String templateName;
	volatile String templateId;
	volatile int templateType;
	volatile int photoCount;

	LockKeyManager busyGuard = null;

	// 画面状態
	volatile int editMode = 0;
	volatile int loadState = 0;

	volatile CardEditCardInfo cardInfo = null;
	volatile ArrayList<SelectPhotoImageItem> selectedPhotos = null;
	volatile ArrayList<CardEditImageItem> imageItems = null;
	volatile ArrayList<CardEditLabelItem> labelItems = null;
	volatile CardEditStampItem stampItem = null;
	volatile ArrayList<CardEditImageStampItem> imageStampItems = null;
	volatile CardEditBackgroundItem backgroundItem = null;

	private SparseArray<ItemDragTouchListener> callbackMap = null;

	private FooterController dialogHelper = null;

	// アプリケーションから受け取った画像を表示済みか
	private boolean templateBitmapsReady = false;

	// 再開時にプレビュー用ローダを開始するか
	private boolean toPreviewActivityLoaderOnResume = false;

	private String cardIdentifier = null;

	// テンプレート変更回数
	private int changeTemplateCount = 0;

	// 表紙の利用有無
	private boolean hasCover = false;

	// 黒枠表示Index
	volatile int blackHighlightImageItemIndex = -1;

	// 黒枠表示有無
	boolean blackHighlightImageVisible = false;

	// 赤枠表示Index
	volatile int dropIndex = -1;

	boolean i2Enabled = false;
	boolean shuffleEnabled = true;
	boolean addPhotoEnabled = true;
	boolean photoTrimEnabled = true;
	boolean designEditEnabled = true;

	// 再開時にチュートリアルを表示するか
	boolean showTutorial = false;

	// MdN年賀状テンプレート用ダイアログの表示待ち
	boolean mdnDialogPending = false;

	boolean isNotFirst = false;

	List<CardEditTextView> textViews = new ArrayList<CardEditTextView>();

	boolean imageStampLayoutDone = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(io.fogl.nenga.R.layout.activity_card_edit);

		View rootView = getWindow().getDecorView();

		final Context context = this.getApplicationContext();
		final Resources resources = context.getResources();

		Intent intent = getIntent();

		// タイトルバーレイアウト
		TitleBarHelper.layoutTitleBar(context, rootView);

		LinearLayout layoutBackTitleBox = TitleBarHelper.getBackLayout(rootView);
		ImageView layoutBackTitleImage = TitleBarHelper.getBackArrow(rootView);
		TextView layoutBackTitleText = TitleBarHelper.getBackText(rootView);

		TextView layoutTitleText = TitleBarHelper.getTitleText(rootView);

		LinearLayout layoutNextTitleBox = TitleBarHelper.getCenterLayout(rootView);

		LinearLayout layoutPreviewTitleBox = TitleBarHelper.getRightLayout(rootView);
		TitleBarHelper.getRightImage(rootView);
		TextView layoutPreviewTitleText = TitleBarHelper.getRightText(rootView);

		// 画像編集部分
		RelativeLayout template = (RelativeLayout) findViewById(io.fogl.nenga.R.id.layout_card_edit_template);
		View templateShadow = findViewById(io.fogl.nenga.R.id.view_card_edit_template_shadow);
		ImageView templateImage = (ImageView) findViewById(io.fogl.nenga.R.id.image_card_edit_template);
		ImageView imageBlackHighlightImageItem = (ImageView) findViewById(io.fogl.nenga.R.id.image_card_edit_black_highlight_image_item);
		ImageView imageRedHighlightImageItem = (ImageView) findViewById(io.fogl.nenga.R.id.image_card_edit_red_highlight_image_item);
		ImageView imageCardEditCover = (ImageView) findViewById(io.fogl.nenga.R.id.image_card_edit_cover);
		ImageView imageCardEditLabels = (ImageView) findViewById(io.fogl.nenga.R.id.image_card_edit_labels);

		// 写真選択フッタ部分
		TextView textSelectPhotoFooter = (TextView) findViewById(io.fogl.nenga.R.id.text_select_photo_footer_text);
		LinearLayout layoutSelectPhotoFooter = (LinearLayout) findViewById(io.fogl.nenga.R.id.layout_select_photo_footer_photos);

		ImageView imageCardEditStamp = (ImageView) findViewById(io.fogl.nenga.R.id.image_card_edit_stamp);
		View imageStampBorderView =	findViewById(io.fogl.nenga.R.id.view_card_edit_stamp_border);

		// ActionPanel
		actionPanel = (CardEditActionPanel) findViewById(io.fogl.nenga.R.id.layout_card_edit_action_panel);

		new ColorFilterTouchListener(this);

		clickListener = new CardEditClickListener(this);

		// タイトルボタン
		layoutBackTitleBox.setOnClickListener(clickListener);
		layoutBackTitleImage.setOnClickListener(clickListener);
		layoutBackTitleText.setOnClickListener(clickListener);
		TitleBarHelper.setRightClickListener(rootView, clickListener);

		actionPanel.getSelectedPhotoListPanel().getImageEnhanceButton().setOnClickListener(clickListener);
		actionPanel.getSelectedPhotoListPanel().getImageAddButton().setOnClickListener(clickListener);
		rootView.findViewById(io.fogl.nenga.R.id.layout_card_edit_body_root).setOnClickListener(clickListener);

		setupActionPanel();

		dialogHelper = SelectPhotoFooter.createFooter(this);

		// タッチリスナ
		templateImage.setOnTouchListener(new ImageItemTouchListener(this, 30));
		imageCardEditStamp.setOnTouchListener(new StampEditTouchListener(this, 35));

		busyGuard = new LockKeyManager();

		imageStampBorderView
			.setBackground(
				GraphicsDrawables.createStrokeDrawable(
					context,
					1,
					resources.getColor(io.fogl.nenga.R.color.card_edit_stamp_border)));

		updateFooterText();

		DensityScreenScale densityScreenScale = new DensityScreenScale(context);

		if (savedInstanceState == null) {
			// 初期処理
			this.cardInfo = (CardEditCardInfo) intent.getParcelableExtra("cardInfo");

			this.templateId = intent.getStringExtra("templateId");
			this.templateName = intent.getStringExtra("templateName");
			this.templateType = intent.getIntExtra("initTemplateType", 0);
			this.photoCount = intent.getIntExtra("initTemplatePhotoCount", 0);

			this.selectedPhotos = intent.getParcelableArrayListExtra("selectPhotoImageItems");

			this.imageItems = intent.getParcelableArrayListExtra("editImageItems");
			this.labelItems = intent.getParcelableArrayListExtra("editLabelItems");
			this.stampItem = (CardEditStampItem) intent.getParcelableExtra("editStampItem");
			this.imageStampItems = intent.getParcelableArrayListExtra("editImageStampItems");
			this.backgroundItem = (CardEditBackgroundItem) intent.getParcelableExtra("editBackgroundItem");

			this.cardIdentifier = intent.getStringExtra("cardIdentifier");

			this.hasCover = intent.getBooleanExtra("hasCover", false);

			this.i2Enabled = intent.getBooleanExtra("initI2Enabled", false);
			this.shuffleEnabled = intent.getBooleanExtra("initI2Enabled", false);
			this.addPhotoEnabled = intent.getBooleanExtra("initI2Enabled", false);
			this.productType = (ProductList.Type) intent.getSerializableExtra("productType");

			// These two flags default to true when the extra is absent, unlike the other flags,
			// which default to false.
			this.photoTrimEnabled = intent.getBooleanExtra("initPhotoTrimEnabled", true);
			this.designEditEnabled = intent.getBooleanExtra("initDesignEditEnabled", true);
		} else {
			// 状態復帰
			this.editMode = savedInstanceState.getInt("mode", 0);
			// The loadState value travels under the key "stampMode", and dropIndex under
			// "redHighlightImageItemIndex". The keys must stay identical in onSaveInstanceState.
			this.loadState = savedInstanceState.getInt("stampMode", 0);

			this.cardInfo = (CardEditCardInfo) savedInstanceState.getParcelable("cardInfo");

			this.templateId = savedInstanceState.getString("templateId");
			this.templateName = savedInstanceState.getString("templateName");
			this.templateType = savedInstanceState.getInt("templateType");
			this.photoCount = savedInstanceState.getInt("templatePhotoCount");

			this.selectedPhotos = savedInstanceState.getParcelableArrayList("selectPhotoImageItems");

			this.imageItems = savedInstanceState.getParcelableArrayList("editImageItems");
			this.labelItems = savedInstanceState.getParcelableArrayList("editLabelItems");
			this.stampItem = (CardEditStampItem) savedInstanceState.getParcelable("editStampItem");
			this.imageStampItems = savedInstanceState.getParcelableArrayList("editImageStampItems");
			this.backgroundItem = (CardEditBackgroundItem) savedInstanceState.getParcelable("editBackgroundItem");

			this.toPreviewActivityLoaderOnResume = savedInstanceState.getBoolean("toPreviewActivityLoaderOnResume");

			this.cardIdentifier = savedInstanceState.getString("cardIdentifier");

			// テンプレート変更回数
			changeTemplateCount = savedInstanceState.getInt("changeTemplateCount");

			// 黒枠表示有無
			this.blackHighlightImageVisible = savedInstanceState.getBoolean("blackHighlightImageVisible");

			// 黒枠表示Index
			this.blackHighlightImageItemIndex = savedInstanceState.getInt("blackHighlightImageItemIndex");

			// 赤枠表示Index
			this.dropIndex = savedInstanceState.getInt("redHighlightImageItemIndex");

			this.hasCover = savedInstanceState.getBoolean("hasCover");

			this.i2Enabled = savedInstanceState.getBoolean("i2Enabled");
			this.shuffleEnabled = savedInstanceState.getBoolean("shuffleEnabled");
			this.addPhotoEnabled = savedInstanceState.getBoolean("addPhotoEnabled");
			this.productType = (ProductList.Type) savedInstanceState.getSerializable("productType");

			this.photoTrimEnabled = savedInstanceState.getBoolean("photoTrimEnabled");
			this.designEditEnabled = savedInstanceState.getBoolean("designEditEnabled");

			this.isNotFirst = savedInstanceState.getBoolean("isNotFirst", false);

			// Only restored state already has items to push back into the views. A fresh start
			// relies on the later layout pass instead.
			applyItemsToViews();
		}
		if (!photoTrimEnabled) {
			actionPanel.setPhotoTrimDisabled();
		}
		if (!designEditEnabled) {
			actionPanel.setDesignEditDisabled();
		}
		// Defaults are applied after both the intent path and the restore path, so later code can
		// assume this list and the background are non-null.
		if (this.imageStampItems == null) {
			this.imageStampItems = new ArrayList<>();
		}

		if (this.backgroundItem == null) {
			this.backgroundItem = new CardEditBackgroundItem();
		}

		refreshOldStampStyle();

		// A card opened without cardInfo, or restored without it, starts from an empty one instead
		// of null.
		if (this.cardInfo == null) {
			// 空データを作成する
			this.cardInfo = new CardEditCardInfo();
		}

		TemplateParam templateParam = ParameterLoader.getTemplateParam(this.getApplicationContext(), this.templateName);

		// 新規作成時のみチュートリアル表示対象とする
		if (isSupported() &&
				(this.cardIdentifier == null && savedInstanceState == null)) {
			if (templateParam.photos.size() > 0) {
				this.showTutorial = true;
			}
		}

		// isNotFirst is saved with the instance state, so the template-type check runs only once
		// per editing session and not on recreation.
		if (!this.isNotFirst) {
			this.isNotFirst = true;

			// MdN年賀状テンプレートか判定
			this.mdnDialogPending = ParameterLoader.getTemplateOrderList(this)
					.getOrderInfoItemByTemplateNo(templateParam.templateID).templateTypeName
					.equals("MdN\u5e74\u8cc0\u72b6");
		}

		// タイトルテキスト
		layoutBackTitleText.setText(io.fogl.nenga.R.string.common_title_back_to);
		layoutTitleText.setText(io.fogl.nenga.R.string.card_edit_title);

		layoutPreviewTitleText.setText(io.fogl.nenga.R.string.common_preview);
		layoutPreviewTitleBox
			.setVisibility(View.VISIBLE);

		updateEnhanceButton();
		updateAddButtonAlpha();

		this.updateFooterText();

		this.applyTextDefaultColors();
		this.applyBackgroundDefaults();
		this.applyStampDefaults();

		loadYearStamps();

		applyTemplateActionModes();

		// アプリケーションが保持している画像を受け取り、保持を解除する
		YearCardApplication yearCardApplication = (YearCardApplication) getApplication();
		Bitmap templateBitmap = yearCardApplication.getTemplateBitmap();
		Bitmap colorfulCoverBitmap = yearCardApplication.getCoverBitmap();
		Bitmap cover = yearCardApplication.getLabelsBitmap();

		// The application hands its bitmaps over only once. Clearing them here means a later
		// screen cannot pick up stale images.
		yearCardApplication.setTemplateBitmap(null);
		yearCardApplication.setCoverBitmap(null);
		yearCardApplication.setLabelsBitmap(null);

		// The cover bitmap is required only when hasCover is set, while the template and labels
		// bitmaps are always required. If any required bitmap is missing, the views stay hidden
		// and onResume loads them with loader 1.
		if (templateBitmap != null
			&& (!this.hasCover || colorfulCoverBitmap != null)
			&& cover != null ) {
			this.templateBitmapsReady = true;

			templateImage.setImageBitmap(templateBitmap);

			imageCardEditCover.setImageBitmap(colorfulCoverBitmap);
			imageCardEditLabels.setImageBitmap(cover);

			templateShadow.setVisibility(View.VISIBLE);
			templateImage.setVisibility(View.VISIBLE);
			imageBlackHighlightImageItem.setVisibility(View.VISIBLE);
			imageRedHighlightImageItem.setVisibility(View.VISIBLE);
			imageCardEditCover.setVisibility(View.VISIBLE);
			if (this.designEditEnabled) {
				imageCardEditLabels.setVisibility(View.VISIBLE);
			} else {
				imageCardEditLabels.setVisibility(View.INVISIBLE);
			}
		} else {
			this.templateBitmapsReady = false;

			templateShadow.setVisibility(View.INVISIBLE);
			templateImage.setVisibility(View.INVISIBLE);
			imageBlackHighlightImageItem.setVisibility(View.INVISIBLE);
			imageRedHighlightImageItem.setVisibility(View.INVISIBLE);
			imageCardEditCover.setVisibility(View.INVISIBLE);
			imageCardEditLabels.setVisibility(View.INVISIBLE);
		}

		SelectPhotoFooter.setupFooter(context, rootView, selectedPhotos);

		// 画像部分に影をつける
		LayoutUtils.setBackgroundWithPadding(
				templateShadow,
				context,
				6, 0, 3, 5, 128,
				resources.getColor(io.fogl.nenga.R.color.common_back_white));

		refreshEditMode();

		Rect r = new Rect();
		Window w = getWindow();
		View v = w.getDecorView();
		v.getWindowVisibleDisplayFrame(r);

		densityScreenScale.applyPadding(
				layoutNextTitleBox,
				0.033333335f, 0, 0.033333335f, 0);

		densityScreenScale
			.applyMargin(templateImage, 0.027777778f);

		// テンプレートプレビュー影部分
		float pr = -6 / 1080.0f;
		float pl = -3 / 1080.0f;
		float pt = -6 / 1080.0f;
		float pb = -9 / 1080.0f;
		densityScreenScale
			.applyMargins(templateShadow, pr, pl, pt, pb);

		densityScreenScale
			.applyTextSize(textSelectPhotoFooter, 0.030555556f);

		densityScreenScale
			.applyMargins(imageStampBorderView, -0.011111111f, -0.011111111f, -0.011111111f, -0.011111111f);

		densityScreenScale
			.toPixelsWidth(0.25f);

		// 初回レイアウト後に配置を計算する
		rootView
			.findViewById(io.fogl.nenga.R.id.layout_card_edit_body_root)
				.addOnLayoutChangeListener(
					new View.OnLayoutChangeListener() {
						@Override
						public void onLayoutChange(View v,
								int left, int top, int right, int bottom,
								int oldLeft, int oldTop, int oldRight, int oldBottom) {
							// Runs the placement in onWindowFocusChanged once the body root has
							// its first real size, then removes itself so later layout passes do
							// not repeat it. Any focus gain also runs the same placement.
							onWindowFocusChanged(true);
							v.removeOnLayoutChangeListener(this);
						}
					});

		completeSetup();
	}

	@Override
	protected void onDestroy() {
		// Releases the footer thumbnails and clears the shared edit session before the activity
		// goes away.
		ImageLoader.recycleBitmaps(this, io.fogl.nenga.R.id.list_select_photo_footer_photos);

		CardEditSession.getInstance().clear();

		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Loader 2 is cancelled on every pause. onResume starts it again only while
		// toPreviewActivityLoaderOnResume is set.
		LoaderUtils.cancelLoader(e.l.a.a.c(this), 2);

		SelectPhotoFooter.dismiss(dialogHelper);

		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		getApplicationContext();

		// Each resume starts with an empty map, and listeners stored before the pause are dropped.
		callbackMap = new SparseArray<ItemDragTouchListener>();

		showStampPicker();

		// While a preview load is pending, this resume skips the template load and all dialogs.
		if (toPreviewActivityLoaderOnResume) {
			e.l.a.a.c(this).f(
					2, null, new PreviewLoaderCallbacks(this));
		} else {
			if (!templateBitmapsReady) {
				// テンプレート画像の読込
				e.l.a.a.c(this).f(
						1, null, new ImageLoaderCallbacks(this));
			}

			if (showTutorial && ImageEnhancer.isAvailable(getApplicationContext())) {
				TutorialDialogFragment dialog = new TutorialDialogFragment();
				dialog.setListener(new TutorialDialogFragment.TutorialListener() {
					@Override
					public void onCloseClicked() {
						// The pending dialog waits until the tutorial closes, so the two never
						// show at once.
						if (mdnDialogPending) {
							mdnDialogPending = false;
							showMdnDialog();
						}
						syncImageStampViews(designEditEnabled);
					}

					@Override
					public void onDetailClicked() {
						Bundle args = new Bundle();

						args.putInt("mode", 0);

						e.l.a.a.c(
								CardEditActivity.this)
								.f(
										12, args, new ConvertLoaderCallbacks(CardEditActivity.this));
					}
				});

				dialog.show(getSupportFragmentManager(), null);

				// showTutorial is not saved, so a recreated activity does not show the tutorial
				// again.
				showTutorial = false;
			} else if (mdnDialogPending) {
				mdnDialogPending = false;

				showMdnDialog();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// 画面状態
		outState.putInt("mode", editMode);
		outState.putInt("stampMode", loadState);

		// データ
		outState.putParcelable("cardInfo", this.cardInfo);

		outState.putString("templateId", this.templateId);
		outState.putString("templateName", this.templateName);
		outState.putInt("templateType", this.templateType);
		outState.putInt("templatePhotoCount", this.photoCount);

		outState.putParcelableArrayList("selectPhotoImageItems", this.selectedPhotos);

		outState.putParcelableArrayList("editImageItems", this.imageItems);
		outState.putParcelableArrayList("editLabelItems", this.labelItems);
		outState.putParcelable("editStampItem", this.stampItem);
		outState.putParcelableArrayList("editImageStampItems", this.imageStampItems);
		outState.putParcelable("editBackgroundItem", this.backgroundItem);

		outState.putBoolean("toPreviewActivityLoaderOnResume", this.toPreviewActivityLoaderOnResume);

		outState.putString("cardIdentifier", this.cardIdentifier);
		// テンプレート変更回数
		outState.putInt("changeTemplateCount", changeTemplateCount);

		// 黒枠表示有無
		outState.putBoolean("blackHighlightImageVisible", this.blackHighlightImageVisible);

		// 黒枠表示Index
		outState.putInt("blackHighlightImageItemIndex", this.blackHighlightImageItemIndex);

		// 赤枠表示Index
		outState.putInt("redHighlightImageItemIndex", this.dropIndex);

		outState.putBoolean("hasCover", this.hasCover);

		outState.putBoolean("i2Enabled", this.i2Enabled);
		outState.putBoolean("shuffleEnabled", this.shuffleEnabled);
		outState.putBoolean("addPhotoEnabled", this.addPhotoEnabled);
		outState.putSerializable("productType", this.productType);
		outState.putBoolean("photoTrimEnabled", this.photoTrimEnabled);
		outState.putBoolean("designEditEnabled", this.designEditEnabled);

		outState.putBoolean("isNotFirst", this.isNotFirst);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Every mode other than 1 is logged as the card edit screen.
		if (editMode != 1) {
			// カード編集画面の表示
			EventLogSender.logPlainEvent(this, "E_\u7de8\u96c6\u753b\u9762");
		} else {
			// スタンプ編集画面の表示
			EventLogSender.logPlainEvent(this, "J_\u30b9\u30bf\u30f3\u30d7\u7de8\u96c6\u753b\u9762");
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// レイアウト確定後に処理する
		if (hasFocus) {
			final Context context = getApplicationContext();

			View titleLayout = findViewById(io.fogl.nenga.R.id.layout_title_common);

			Point screenSize = LayoutDimens.getDisplaySize(this);

			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics metrics = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(metrics);

			RelativeLayout root = (RelativeLayout) findViewById(
					io.fogl.nenga.R.id.layout_card_edit_body_root);

			View shadowView = findViewById(io.fogl.nenga.R.id.view_card_edit_template_shadow);
			ImageView imageView = (ImageView) findViewById(io.fogl.nenga.R.id.image_card_edit_template);
			ImageView imageViewBlackHighlightImageItem = (ImageView) findViewById(io.fogl.nenga.R.id.image_card_edit_black_highlight_image_item);
			ImageView imageViewRedHighlightImageItem = (ImageView) findViewById(io.fogl.nenga.R.id.image_card_edit_red_highlight_image_item);
			ImageView imageViewCardEditCover = (ImageView) findViewById(io.fogl.nenga.R.id.image_card_edit_cover);
			ImageView imageViewCardEditLabels = (ImageView) findViewById(io.fogl.nenga.R.id.image_card_edit_labels);

			DensityScreenScale dp = new DensityScreenScale(context);

			// The size is read before this pass resizes the view, so the check below can tell
			// whether the computed size has changed.
			int transwidth = imageView.getWidth();
			int transheight = imageView.getHeight();

			TemplateParam templateParam = ParameterLoader.getTemplateParamByName(context, this.templateId);

			// 領域全体のサイズとマージンから描画領域を逆算する
			int st = dp.toPixelsWidth(0.027777778f);
			float autoMagnification;
			// Print products shrink the template by these fixed factors. All other products use it
			// at full size.
			if (isPrintProduct()) {
				if (templateParam.orientation == 1) {
					autoMagnification = 0.9297872f;
				} else {
					st = dp.toPixelsWidth(0.055555556f);
					autoMagnification = 0.96692914f;
				}
			} else {
				autoMagnification = 1.0f;
			}

			// Takes the larger of the root height and the screen height minus the status bar and
			// title bar. A root still measured at 0 therefore still gets a usable height.
			int templateHeight = Math.max(root.getHeight(),
					screenSize.y - (LayoutDimens.getStatusBarHeight(this) + titleLayout.getHeight()));
			int width = root.getWidth();
			int top = dp.toPixelsHeight(0.027777778f);
			int bottom = templateHeight - actionPanel.getNormalHeight() - st;

			int templateWidth;
			if (templateParam.orientation == 1) {
				int horizontalMargin = dp.toPixelsWidth(0.027777778f) * 2;
				templateWidth = (int) ((screenSize.x - horizontalMargin) * autoMagnification);
				// Orientation 1 keeps a 437:307 width-to-height ratio. For example, width 1000
				// gives round(702.52) = 703. If 703 exceeds the available height of 600, the width
				// is cut to round(600*437/307.0) = 854 instead.
				int fittedHeight = Math.round(templateWidth * 307 / 437.0f);
				if (fittedHeight > templateHeight) {
					templateWidth = Math.round(templateHeight * 437 / 307.0f);
				} else {
					templateHeight = fittedHeight;
				}
			} else {
				// Leaves 8 dp on each side of the body root.
				templateWidth = width - (int) (metrics.density * 8.0f) * 2;
				templateHeight = (int) ((bottom - top) * autoMagnification);
				// The other orientation uses the same ratio turned upright. For example, height
				// 1400 gives width round(983.52) = 984. If that exceeds the available width, the
				// height is derived from the width instead.
				int fittedWidth = Math.round(templateHeight * 307 / 437.0f);
				if (fittedWidth > templateWidth) {
					templateHeight = Math.round(templateWidth * 437 / 307.0f);
				} else {
					templateWidth = fittedWidth;
				}
			}

			// 上下中央に配置する
			float emptyTopArea = top + (bottom - top - templateHeight) / 2.0f;

			// テンプレート設置
			LayoutUtils.setTopMargin(imageView, (int) emptyTopArea);

			LayoutUtils.setLayoutSize(
				imageView, templateWidth, templateHeight);

			float startX = (screenSize.x - templateWidth) / 2.0f;
			float startY = emptyTopArea;
			// A single scale factor is used for both x and y, so character areas keep the
			// template's proportions. For example, a 1000 px view over a base size of 2000 gives
			// 0.5, and origin (200,100) maps to (startX+100, startY+50).
			float baseToDestinationX = (float) templateWidth / LayoutDimens.getTemplateSizeSwapped(this, templateParam.orientation);

			{
				// キャラクター領域を画面座標に変換する
				List<Rect> templateCharaRect = new ArrayList<Rect>();
				CardEditCharaAreaView view = (CardEditCharaAreaView) findViewById(io.fogl.nenga.R.id.chara_area);

				for (int i = 0; i < templateParam.charaAreas.size(); i++) {
					// The int casts truncate each edge separately, so a mapped rect can be one
					// pixel narrower than its scaled size.
					int tmpLeft = (int) (templateParam.charaAreas.get(i).origin.x * baseToDestinationX + startX);
					int tmpTop = (int) (templateParam.charaAreas.get(i).origin.y * baseToDestinationX + startY);

					int tmpRight = (int) ((templateParam.charaAreas.get(i).size.x + templateParam.charaAreas.get(i).origin.x) * baseToDestinationX + startX);
					int tmpBottom = (int) ((templateParam.charaAreas.get(i).size.y + templateParam.charaAreas.get(i).origin.y) * baseToDestinationX + startY);

					templateCharaRect.add(new Rect(tmpLeft, tmpTop, tmpRight, tmpBottom));
				}
				view.setRects(templateCharaRect);
			}

			View dummyview = findViewById(io.fogl.nenga.R.id.image_card_dummy_view);
			ViewGroup.LayoutParams lp = dummyview.getLayoutParams();
			lp.width = templateWidth;
			lp.height = templateHeight;
			dummyview.setLayoutParams(lp);

			// 変化あった場合のみ再設定する
			if (transwidth != templateWidth
					|| transheight != templateHeight) {

				// Overlays are resized, shown and refilled only when the template size has
				// changed. A focus regain with the same size skips this work.
				updateOverlayLayouts(templateWidth);

				shadowView.setVisibility(View.VISIBLE);
				imageView.setVisibility(View.VISIBLE);
				imageViewBlackHighlightImageItem.setVisibility(View.VISIBLE);
				imageViewRedHighlightImageItem.setVisibility(View.VISIBLE);

				imageViewCardEditCover.setVisibility(View.VISIBLE);
				// With design editing disabled, the labels keep the visibility set in onCreate,
				// which is INVISIBLE.
				if (this.designEditEnabled) {
					imageViewCardEditLabels.setVisibility(View.VISIBLE);
				}

				if (templateBitmapsReady) {
					refreshAllItems();
				}
			}

			final ViewTreeObserver vto = imageView.getViewTreeObserver();
			vto.addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						layoutPrintCover();

						syncLabelViews();
						syncAddressStampView();

						syncImageStampViews(designEditEnabled && !imageStampLayoutDone);

						bringOverlaysToFront();

						// The argument above is true only while this flag is false. Setting it
						// here makes every later pass call syncImageStampViews with false.
						imageStampLayoutDone = true;

						// Runs once per focus gain. Each gain registers a new listener, and each
						// one removes only itself.
						vto.removeOnGlobalLayoutListener(this);
					}
				});
		}

		// This refresh runs on every focus change, whether focus is gained or lost.
		actionPanel.getImageStampPanel().refreshLayout();
	}

	void resetEditMode() {
		this.editMode = 0;
		this.loadState = 0;
		refreshEditMode();
	}

	/**
	 * 黒枠表示
	 */
	void updateBlackHighlightImage() {
		ImageView imageViewBlackHighlightImageItem = (ImageView) findViewById(
			io.fogl.nenga.R.id.image_card_edit_black_highlight_image_item);

		updateBlackHighlightVisibility();
		// An index of -1 means there is no black frame, so the bitmap is cleared rather than
		// built.
		if (this.blackHighlightImageItemIndex == -1) { // 黒枠非表示
			imageViewBlackHighlightImageItem.setImageBitmap(null);
		} else {
			// ワーカスレッドで枠画像を作成する
			new HighlightBitmapThread(this, 0).start();
		}
	}

	/**
	 * Google Photosから写真を選択する
	 */
	void openGooglePhotos() {
		ImagePicker gallery = new ImagePicker("com.google.android.apps.photos");
		// At most 10 photos can be picked in one launch.
		gallery.setMaxSelection(10);
		gallery.setSelectionMode(1);
		gallery.launch(this, false);
	}

	void resetEditMode2() {
		this.editMode = 0;
		this.loadState = 0;
		refreshEditMode();
	}

	/**
	 * 黒枠の表示有無を反映する
	 */
	void updateBlackHighlightVisibility() {
		ImageView imageViewBlackHighlightImageItem = (ImageView) findViewById(
				io.fogl.nenga.R.id.image_card_edit_black_highlight_image_item);
		// INVISIBLE keeps the frame's layout space, so hiding it does not shift the other views.
		if (this.blackHighlightImageVisible) {
			imageViewBlackHighlightImageItem.setVisibility(View.VISIBLE);
		} else {
			imageViewBlackHighlightImageItem.setVisibility(View.INVISIBLE);
		}
	}
}
