/*
 * Shows a preview of one saved card that the user can pan and zoom, and starts an order or a print
 * of it. onCreate looks the card up in the database and reads its stored image. If there is none,
 * a background loader renders it and then calls showTemplateImage, which puts a product cover over
 * it. onWindowFocusChanged sizes the preview to the product's aspect ratio and sets up the
 * ZoomController through applyZoomState. Each order path (order button, try-order choice, action
 * sheet, share result) ends in showOrderConfirm, which holds ORDER_TOUCH_LOCK_KEY until a dialog
 * button or an activity result releases it, and which overwrites the application's data-ready flag
 * that tryOrder later restores.
 */
package jp.co.pridavia.yearcard.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.fogl.nenga.R;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.print.PrintHelper;
import androidx.loader.content.Loader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import jp.co.pridavia.yearcard.Cancellable;
import jp.co.pridavia.yearcard.OrderCardItem;
import jp.co.pridavia.yearcard.api.CardOrderSubmitter.OrderCompletionInfo;
import jp.co.pridavia.yearcard.app.ActionSheetDialog;
import jp.co.pridavia.yearcard.app.LoaderUtils;
import jp.co.pridavia.yearcard.app.OrderUploadCallbacks;
import jp.co.pridavia.yearcard.app.ProgressDialogs;
import jp.co.pridavia.yearcard.app.TryOrderSelectDialogFragment;
import jp.co.pridavia.yearcard.app.YearCardApplication;
import jp.co.pridavia.yearcard.card.CardRenderer;
import jp.co.pridavia.yearcard.db.entity.DBCard;
import jp.co.pridavia.yearcard.db.model.CardTableAccessor;
import jp.co.pridavia.yearcard.graphics.FontManager;
import jp.co.pridavia.yearcard.graphics.composite.BitmapCompositor;
import jp.co.pridavia.yearcard.jsondata.bean.OrderParam;
import jp.co.pridavia.yearcard.jsondata.bean.ProductList;
import jp.co.pridavia.yearcard.jsonutil.template.ParameterLoader;
import jp.co.pridavia.yearcard.loader.ExternalIntents;
import jp.co.pridavia.yearcard.loader.OrderCardLoader;
import jp.co.pridavia.yearcard.log.EventLog;
import jp.co.pridavia.yearcard.log.EventLogSender;
import jp.co.pridavia.yearcard.order.OrderHelper;
import jp.co.pridavia.yearcard.order.SnsShareHelper;
import jp.co.pridavia.yearcard.prefs.AppPrefs;
import jp.co.pridavia.yearcard.util.AddressUtil;
import jp.co.pridavia.yearcard.util.DialogUtil;
import jp.co.pridavia.yearcard.util.GuidUtil;
import jp.co.pridavia.yearcard.util.LayoutDimens;
import jp.co.pridavia.yearcard.util.PrintUtil;
import jp.co.pridavia.yearcard.view.ColorFilterTouchListener;
import jp.co.pridavia.yearcard.view.DensityScreenScale;
import jp.co.pridavia.yearcard.view.DisplayUtils;
import jp.co.pridavia.yearcard.view.DrawTextView;
import jp.co.pridavia.yearcard.view.ImageViewUtils;
import jp.co.pridavia.yearcard.view.LayoutUtils;
import jp.co.pridavia.yearcard.view.LockKeyManager;
import jp.co.pridavia.yearcard.view.TitleBarHelper;
import jp.co.pridavia.yearcard.view.ZoomController;

/**
 * Serves as the OrderHost passed to OrderLauncher and OrderUploadCallbacks, supplying loader id,
 * request codes and the lock manager, and as the listener of the action sheet shown when printing
 * is off in preferences.
 */
public class CardOrderPreviewActivity extends BaseActivity implements OrderHost, ActionSheetDialog.Listener {
	private static final String TAG = CardOrderPreviewActivity.class.getSimpleName();

	/**
	 * LoaderManager keys loaders by id, so the card renderer and the order upload must use
	 * different ids here.
	 */
	private final static int LOADER_ID_CARD				= 2;
	private final static int LOADER_ID_ORDER_UPLOAD		= 4;

	/**
	 * Request codes matched in onActivityResult; they need to differ from each other and from the
	 * literal codes 1 and 1001 handled there.
	 */
	private final static int ORDER_PARAM_REQUEST_CODE	= 4;
	private final static int ORDER_REQUEST_CODE			= 5;
	private final static int REQUEST_CODE_LOGIN			= 6;
	/**
	 * Keys held in touchLockManager; while any key is held PreviewClickListener drops every tap.
	 * The order key is added by showOrderConfirm and startOrderLoader and removed by dialog
	 * buttons or onActivityResult; the back key is added only on the way out.
	 */
	private final static int ORDER_TOUCH_LOCK_KEY		= 5;
	private final static int BACK_TOUCH_LOCK_KEY		= 1;

	private LockKeyManager touchLockManager = null;
	private ZoomController templateZoomer = null;
	/**
	 * Database key of the shown card, taken from the launch intent or the saved state and saved
	 * again in onSaveInstanceState.
	 */
	private String cardIdentifier = null;
	private boolean hasTemplateBitmap = false;
	/**
	 * tryOrder keeps the application's data-ready flag as it stood when the screen opened, and is
	 * written back to the application when an order attempt ends; tmpTryOrder records the choice
	 * made for the current attempt.
	 */
	private boolean tmpTryOrder = false;
	private boolean tryOrder = false;
	private DBCard card;
	/**
	 * Rendered card without its cover; this is the bitmap sent to the printer, while the image
	 * view shows the covered copy.
	 */
	private Bitmap templateBitmap;
	private Bitmap backBitmap;
	/**
	 * Print-related dialog currently open; while it is non-null, showPrintSelectDialog and
	 * showInstallPluginDialog return without opening another.
	 */
	private AlertDialog dialog;
	/**
	 * Index into PrintUtil.PluginType.values(), in the same order as the names listed in the
	 * selection dialog; reset to 0 each time that dialog opens.
	 */
	private int selectedPluginIndex = 0;

	/**
	 * Scale at which the bitmap's height fills the preview area, computed in onWindowFocusChanged
	 * and used as the minimum zoom.
	 */
	private float templateScale;
	/**
	 * Zoom and pan restored from saved state; a scale of 0 means nothing was saved, so the fit
	 * scale is used instead.
	 */
	private float scale;
	private float translationX;
	private float translationY;

	@Override
	public int getLoaderId() {
		// Same id that startOrderLoader starts the upload under and that onPause cancels when the
		// screen is finishing.
		return LOADER_ID_ORDER_UPLOAD;
	}
	
	@Override
	public int getRequestCode() {
		// The order web view is started with this code in openOrder, so its result reaches the
		// branch of onActivityResult that restores the data-ready flag.
		return ORDER_REQUEST_CODE;
	}
	
	@Override
	public LockKeyManager getCardView() {
		// Hands the shared touch lock manager to the OrderHost caller.
		return touchLockManager;
	}
	
	/**
	 * Request code of the order description screen; onActivityResult restores the try-order flag
	 * and releases the order lock for it.
	 */
	@Override
	public int getItemCount() {
		return ORDER_PARAM_REQUEST_CODE;
	}
	
	@Override
	public void openOrder(OrderCompletionInfo info) {
		// Opens the order web page for a finished upload, passing each field of the completion
		// info as an extra; this is never a try-order sample.
		Intent intent = new Intent(this, OrderWebViewActivity.class);
		intent.putExtra("url", info.entranceUrl);
		intent.putExtra("title", getString(R.string.order_title));
		intent.putExtra("closeButtonVisible", true);
		intent.putExtra("isTryOrderSample", false);
		intent.putExtra("orderIdentifier", info.identifier);
		intent.putExtra("orderSessionId", info.session);
		intent.putExtra("appId", info.aspId);
		intent.putExtra("articleId", info.articleId);
		intent.putExtra("shipType", info.deliveryForce);
		intent.putExtra("orderType", info.orderType);
		ActivityTransitions.startWithSlideRight(this, intent, ORDER_REQUEST_CODE);
	}
	
	@Override
	public void setSessionValue(String key, String value) {
		// 不要なので処理不要
	}

	/**
	 * Builds the screen: state comes from the saved bundle when recreated, otherwise from the
	 * intent, then views are wired and scaled and the image is shown or rendered.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features have to be requested before setContentView, otherwise the platform
		// rejects the request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_card_order_preview);

		View contentView = getWindow().getDecorView();
		YearCardApplication app = (YearCardApplication) getApplication();
		Context context = getApplicationContext();
		Intent intent = getIntent();

		YearCardApplication application = (YearCardApplication) this.getApplication();

		// -----------------------------------------
		// 保存されたインスタンス状態があればそこから読み出す
		// なければIntentから読み出す
		// -----------------------------------------
		if (savedInstanceState == null) {
			// On a first launch the zoom is zeroed so onWindowFocusChanged falls back to the fit
			// scale, and the application's current flag is captured as the value to restore later.
			this.cardIdentifier		= intent.getStringExtra("cardIdentifier");
			this.translationX 		= 0.0f;
			this.translationY 		= 0.0f;
			this.scale		 		= 0.0f;
			this.tmpTryOrder = this.tryOrder = ((YearCardApplication) this.getApplication()).isDataReady();
		} else {
			// onSaveInstanceState stores tryOrder under the key tmpTryOrder, so a recreated screen
			// restores the flag it captured at its first launch.
			this.cardIdentifier		= savedInstanceState.getString("cardIdentifier");
			this.translationX 		= savedInstanceState.getFloat("translationX");
			this.translationY 		= savedInstanceState.getFloat("translationY");
			this.scale		 		= savedInstanceState.getFloat("scale");
			this.tmpTryOrder = this.tryOrder = savedInstanceState.getBoolean("tmpTryOrder");
		}

		// ---------------------------------------------------------
		// データベースからカードの情報を取得する。
		// ---------------------------------------------------------
		this.card = (new CardTableAccessor(context)).findCard(this.cardIdentifier);

		// -----------------------------------------
		// 見出し部分を取得
		// -----------------------------------------
		TitleBarHelper.layoutTitleBar(context, contentView);
		// Back arrow, back text and their layout all share one click listener, so a tap anywhere
		// in the back area leaves the screen.
		LinearLayout leftLayout		= TitleBarHelper.getBackLayout(contentView);
		ImageView leftImage			= TitleBarHelper.getBackArrow(contentView);
		TextView leftText			= TitleBarHelper.getBackText(contentView);
		TextView centerText			= TitleBarHelper.getTitleText(contentView);
		LinearLayout rightLayout	= TitleBarHelper.getRightLayout(contentView);
		TitleBarHelper.getRightImage(contentView);
		TitleBarHelper.getRightText(contentView);

		// -----------------------------------------
		// 各部品を取得
		// -----------------------------------------
		View viewShadow = this.findViewById(R.id.view_preview_template_shadow);
		RelativeLayout layoutTemplateArea			= (RelativeLayout) findViewById(R.id.layout_preview_template_area);
		RelativeLayout layoutTemplate				= (RelativeLayout) findViewById(R.id.layout_preview_template);
		RelativeLayout layoutTranslateTarget		= (RelativeLayout) findViewById(R.id.layout_preview_translate_target);
		ImageView imageTemplate						= (ImageView) findViewById(R.id.image_preview_template);
		DrawTextView textFooterMessage				= (DrawTextView) findViewById(R.id.text_preview_footer_message);
		RelativeLayout layoutBottomButtons			= (RelativeLayout) findViewById(R.id.layout_preview_bottom_buttons);
		RelativeLayout layoutOrder					= (RelativeLayout) findViewById(R.id.layout_button_preview_order);
		ImageButton buttonOrder						= (ImageButton) findViewById(R.id.button_preview_order);
		ImageButton buttonPrint						= (ImageButton) findViewById(R.id.button_preview_print);

		// -----------------------------------------
		// タッチロックを制御するためのクラスを生成
		// -----------------------------------------
		this.touchLockManager = new LockKeyManager();

		// -----------------------------------------
		// 画像のジェスチャーイベント制御クラスを生成
		// -----------------------------------------
		this.templateZoomer = new ZoomController(context, layoutTranslateTarget, imageTemplate);
		// The zoom listener only logs an event when a drag or pinch ends.
		this.templateZoomer.setStateListener(new PreviewZoomListener(this));

		// -----------------------------------------
		// 押下時のカラーフィルター対応リスナー
		// -----------------------------------------
		View.OnTouchListener colorfilterListener = new ColorFilterTouchListener(this.getApplicationContext());

		// -----------------------------------------
		// 画像にイベントリスナーを登録
		// -----------------------------------------
		layoutTemplate.setOnTouchListener(this.templateZoomer.getTouchListener());
		buttonOrder.setOnTouchListener(colorfilterListener);
		buttonPrint.setOnTouchListener(colorfilterListener);

		// -----------------------------------------
		// ボタン押下に伴うイベントリスナー
		// -----------------------------------------
		View.OnClickListener listener = new PreviewClickListener(this);
		// One listener serves every button and dispatches on the clicked view's id.
		leftLayout.setOnClickListener(listener);
		leftImage.setOnClickListener(listener);
		leftText.setOnClickListener(listener);
		buttonPrint.setOnClickListener(listener);
		TitleBarHelper.setRightClickListener(contentView, listener);
		buttonOrder.setOnClickListener(listener);

		// --------------------------------------------------------------
		// 見出し部分の見栄えを決定する。
		// --------------------------------------------------------------
		leftText.setText(R.string.common_title_back_to);
		centerText.setText(R.string.preview_title);
		// Picks the button image from the data-ready flag at creation; onOrderClicked reads the
		// flag again at tap time.
		if (app.isDataReady()) {
			buttonOrder.setImageResource(R.drawable.preview_btn_otameshi);
		} else {
			buttonOrder.setImageResource(R.drawable.comm_btn_order);
		}
		rightLayout.setVisibility(View.GONE);

		// -----------------------------------------
		// 画像の読み込み
		// DBに画像データが無ければCardLoaderにより生成される
		// -----------------------------------------
		this.templateBitmap = BitmapCompositor.loadCardImage(this, 21, this.card.identifier);
		BitmapCompositor.loadCardImage(this, 22, this.card.identifier);
		// A null stored image means the card has not been rendered yet; the area stays hidden and
		// the card loader is started at the end of onCreate.
		imageTemplate.setImageBitmap(templateBitmap);

		// 他Activityに渡すデータをクリア
		application.setPreviewBitmap(null);
		application.setThumbnailBitmap(null);

		// 画像の有無によって表示状態を変更
		if (this.templateBitmap == null) {
			// Kept in step with templateBitmap here and when the loader delivers a rendered image.
			this.hasTemplateBitmap = false;
			layoutTemplateArea.setVisibility(View.INVISIBLE);
		} else {
			this.hasTemplateBitmap = true;
			layoutTemplateArea.setVisibility(View.VISIBLE);
		}

		// --------------------------------------------------------------
		// ボタンの状態を更新する
		// --------------------------------------------------------------
		buttonPrint.setVisibility(View.INVISIBLE);

		Resources res = context.getResources();

		LayoutUtils.setBackgroundWithPadding(viewShadow, context, 6, 0, 3, 5, 128, res.getColor(R.color.preview_back));

		DensityScreenScale scaler = new DensityScreenScale(context);

		Typeface tf = FontManager.getTypeface(context, "m");

		// メッセージの種類設定
		int msgId = (card.productType == ProductList.Type.Print.getTypeId()) ?
						R.string.preview_footer_message :
						R.string.preview_footer_message_silver;

		// --------------------------------------------------------------
		// フッター部分の見栄えを決定する。
		// --------------------------------------------------------------
		textFooterMessage.setText(res.getString(msgId));
		// Print cards get the general footer message and every other product type gets the silver
		// message.
		textFooterMessage.setTypeface(tf);
		textFooterMessage.setAlignment(Paint.Align.CENTER);
		textFooterMessage.setTextColor(res.getColor(R.color.preview_footer_message_text));

		// --------------------------------------------------------------
		// 画像表示領域の大きさを決める
		// --------------------------------------------------------------
		scaler.setMarginsScaled(layoutTranslateTarget,	0.0f,			0.0f,				-36.0f,			-36.0f);
		scaler.setMarginsScaled(layoutTemplate,			0.0f,			0.013888889f,		0.0f,			0.019444445f);
		scaler.setMarginsScaled(viewShadow,				-6 / 1080.0f,	-3 / 1080.0f,		-6 / 1080.0f,	-9 / 1080.0f);

		// --------------------------------------------------------------
		// フッターのサイズを決める。
		// --------------------------------------------------------------
		scaler.setTopMarginScaled(textFooterMessage,		0.03888889f);
		scaler.setHeightScaled(textFooterMessage,	0.08888889f);
		textFooterMessage.setTextSize(scaler.toPixelsWidth(0.029166667f));

		// --------------------------------------------------------------
		// 下部にあるボタン群の大きさを決める。
		// --------------------------------------------------------------
		scaler.setHeightScaled(layoutBottomButtons,		0.24166666f);

		scaler.setSizeScaled(layoutOrder,				0.7361111f,		0.097222224f);

		scaler.fitImageDefault(buttonOrder);
		scaler.fitImageDefault(buttonPrint);

		// 画像が存在しない場合は生成を要求
		if (this.templateBitmap != null) {
			showTemplateImage();
		} else {
			// Renders the card in the background; the callbacks show a progress dialog until the
			// result arrives, then frame the image through showTemplateImage.
			LoaderManager.getInstance(this).initLoader(LOADER_ID_CARD, null, new CardLoaderCallbacks(this));
		}

	}

	@Override
	protected void onDestroy() {
		// Releases the preview bitmap from the image view before the activity is torn down.
		ImageView viewTemplate = (ImageView) findViewById(R.id.image_preview_template);
		ImageViewUtils.clearImage(viewTemplate);

		super.onDestroy();
	}

	/**
	 * Stops background work when the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {

		LoaderManager loaderManager = LoaderManager.getInstance(this);
		// Cancelling the card loader sets its loadCancelled flag, which the renderer polls, so a
		// render in progress can stop early and its result is dropped.
		LoaderUtils.cancelLoader(loaderManager, LOADER_ID_CARD);
		LoaderUtils.cancelLoader(loaderManager, 3);
		// Nothing restarts the order upload on resume, so it is only cancelled when the screen
		// goes away.
		if (isFinishing()) {
			LoaderUtils.cancelLoader(loaderManager, LOADER_ID_ORDER_UPLOAD);
		}

		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		// Saves what onCreate reads back on recreation.
		super.onSaveInstanceState(outState);

		// カードデータの識別IDを保存する
		if (this.cardIdentifier != null) {
			outState.putString("cardIdentifier", this.cardIdentifier);
		}

		// The opening value, not the current choice, is saved so the restored screen restores the
		// same application flag after an order attempt.
		outState.putBoolean("tmpTryOrder"	, this.tryOrder);

		// Pan and zoom are read live from the controller so they can be reapplied to the rebuilt
		// view in onWindowFocusChanged.
		outState.putFloat("translationX"	, this.templateZoomer.getTranslationX());
		outState.putFloat("translationY"	, this.templateZoomer.getTranslationY());
		outState.putFloat("scale"			, this.templateZoomer.getScale());

	}

	@Override
	protected void onStart() {
		super.onStart();

		// logging
		EventLogSender.logPlainEvent(this, "N_\u30d7\u30ec\u30d3\u30e5\u30fc");
	}

	/**
	 * Layout sizes are known only once the window has focus, so the preview is sized and the zoom
	 * set up here rather than in onCreate.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// 画像のアスペクト比にあわせて画像の表示領域を決定する。
		if (hasFocus) {

			RelativeLayout layoutTemplateArea		= (RelativeLayout) findViewById(R.id.layout_preview_template_area);
			ImageView imageTemplate						= (ImageView) findViewById(R.id.image_preview_template);
			RelativeLayout layoutTemplate				= (RelativeLayout) findViewById(R.id.layout_preview_template);

			WindowManager windowmanager =
					(WindowManager)getSystemService(Context.WINDOW_SERVICE);
			Display disp = windowmanager.getDefaultDisplay();
			DisplayMetrics metrics = new DisplayMetrics();
			disp.getMetrics(metrics);

			// 画像のアスペクト比から一方が合致するように最大サイズを決定する。
			float imageScale = (ProductList.Type.findType(card.productType) == ProductList.Type.Print) ?
										(float) LayoutDimens.getPrintFrameSizeSwapped(this, 0) / LayoutDimens.getPrintFrameSize(this, 0) :
										0.70251715f;

			// A margin of 8 dp on each side, truncated to whole pixels before doubling; at density
			// 2.625 this gives 21 pixels per side, 42 in all.
			int aw = (int) (metrics.density * 8.0f) * 2;
			int calcH = layoutTemplate.getHeight();
			// The width follows from the height and the width-to-height ratio, the print frame's
			// for Print cards and a fixed ratio otherwise; at a height of 1000 and ratio
			// 0.70251715 the width is round(702.5) = 703.
			int calcW = Math.round(calcH * imageScale);
			int maxW = layoutTemplateArea.getWidth() - aw;

			// 縦に画像を合わせるか、横に画像を合わせるか決定する。
			if (calcW > maxW) {
				// When that width exceeds the room available, width becomes the limit; with 600
				// pixels available the height becomes round(600 / 0.70251715) = 854.
				calcH = Math.round(maxW * (1.0f / imageScale));
				calcW = maxW;
			}

			// 画像表示領域のサイズを設定する。
			LayoutUtils.setLayoutSize(layoutTemplate, calcW, calcH);

			// 画像表示領域のサイズが変わったことをZoomControllerに通知
			Rect zoomerRect = this.templateZoomer.getBounds();
			Rect newRect = new Rect(0, 0, calcW, calcH);
			// Regaining focus with an unchanged size, for example after a dialog closes, leaves
			// the current zoom and pan alone.
			boolean compare1 = newRect.equals(zoomerRect);

			// 両者のRectが一致しない場合は画像の位置、サイズを再構築する
			if (!compare1) {

				// ImageViewから画像のBitmapを引き出し位置、サイズを再構築する。
				Bitmap imageBitmap = ImageViewUtils.getBitmap(imageTemplate);
				if (imageBitmap != null) {

					Context context = this.getApplicationContext();
					DensityScreenScale scaler = new DensityScreenScale(context);

					// Fit scale: the area's height in DensityScreenScale's default units divided
					// by the bitmap height, so the image height fills the area.
					float absoluteScale = scaler.toDefaultUnits(calcH) / imageBitmap.getHeight();

					this.templateScale = absoluteScale;
					// A saved nonzero scale overrides only the starting zoom; the fit scale stays
					// the minimum.
					if (this.scale != 0.0f) absoluteScale = this.scale;

					// Zoom limits and scale are set before the new bounds, and the saved pan is
					// applied after them; on a first show both translations are 0.
					this.applyZoomState(absoluteScale);

					this.templateZoomer.setBounds(newRect);
					this.templateZoomer.updateBounds(false);
					this.templateZoomer.setTranslationX(this.translationX);
					this.templateZoomer.setTranslationY(this.translationY);

				}
				// Shows the area once it is sized, including an area hidden in onCreate because no
				// image existed then.
				layoutTemplateArea.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private void startOrder() {
		// Logs whether the tap was a try order or a normal order, then confirms with the current
		// data-ready flag.
		YearCardApplication application = (YearCardApplication) this.getApplication();
		Bundle params = new Bundle();
		params.putString("order", application.isDataReady() ? "otameshi" : "order");
		EventLogSender.logEventWithParams(this, "go_order", params);
		this.showOrderConfirm(application.isDataReady());
	}
	
	// お試し注文か通常注文かを選択させる
	private void showTryOrderSelectDialog() {
		// Lets the user pick a try order or a normal order; both choices set the order flow to
		// Preview before going on.
		TryOrderSelectDialogFragment selectDialog = TryOrderSelectDialogFragment.newInstance();
		selectDialog.setListener(new TryOrderSelectDialogFragment.OrderChoiceListener() {
			@Override
			public void onChoice(final boolean isTryOrder) {
				YearCardApplication.currentOrderFlow = EventLog.OrderFlow.Preview;
				// A try order first goes through the share step and reaches the confirmation only
				// in its onShared callback; a normal order goes straight to the confirmation.
				if (isTryOrder) {
					SnsShareHelper.proceed(CardOrderPreviewActivity.this, new SnsShareHelper.SnsShareCallback() {
						@Override
						public void onShared() {
							Bundle params = new Bundle();
							params.putString("order", isTryOrder ? "actionsheet_otameshi" : "actionsheet_order");
							EventLogSender.logEventWithParams(CardOrderPreviewActivity.this.getApplicationContext(), "go_order", params);
							CardOrderPreviewActivity.this.showOrderConfirm(isTryOrder);
						}
					});
				} else {
					Bundle params = new Bundle();
					params.putString("order", isTryOrder ? "actionsheet_otameshi" : "actionsheet_order");
					EventLogSender.logEventWithParams(CardOrderPreviewActivity.this.getApplicationContext(), "go_order", params);
					CardOrderPreviewActivity.this.showOrderConfirm(isTryOrder);
				}
			}
		});
		selectDialog.show(getSupportFragmentManager(), null);
	}

	void proceedToOrder() {
		// Called only from the Yes button of the confirmation, with the order lock still held.
		OrderLauncher.startOrderWithNextAction(this, this, buildOrderItems(), 1, 1);
	}
	
	// Activityの結果を受け取る
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
		// Results are handled in order: a back request, then request-code specific work, then an
		// order parameter bundle, then the share helper.
		super.onActivityResult(requestCode, resultCode, data);
		
		// 前の画面へ戻る指示があればそのまま戻る
		if ((data != null) && (data.getIntExtra("backTo", 0) == 1)) {
			// A backTo of 1 is passed up unchanged so the previous screen can leave as well, and
			// nothing else is processed.
			Intent backIntent = new Intent();
			backIntent.putExtra("backTo", 1);
			setResult(Activity.RESULT_CANCELED, backIntent);
			ActivityTransitions.finishWithSlideLeft(this);
			return;
		}
		
		YearCardApplication application = (YearCardApplication) this.getApplication();
		switch (requestCode) {
		// These codes only release the order lock.
		case 1:
		case 1001:
			touchLockManager.removeLockKey(ORDER_TOUCH_LOCK_KEY);
		break;
		case ORDER_PARAM_REQUEST_CODE:
		// Undoes the flag showOrderConfirm set for the attempt and releases the order lock.
		case ORDER_REQUEST_CODE:
			// タッチロック解除
			application.setDataReady(this.tryOrder);
			touchLockManager.removeLockKey(ORDER_TOUCH_LOCK_KEY);
		break;
		// ログイン画面から戻ってきた場合は自動的に印刷ボタンを押す
		case REQUEST_CODE_LOGIN:
			if (resultCode == RESULT_OK) {
				// After a successful login the print button is clicked again after a 400 ms delay,
				// which repeats the GUID check in onPrintClicked.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						ImageButton buttonPrint = (ImageButton) CardOrderPreviewActivity.this.findViewById(R.id.button_preview_print);
						buttonPrint.performClick();
					}
				}, 400);
			}
		break;
		}
		
		// Any result that carries an orderParam bundle starts the order upload with it.
		if ((data != null) && data.hasExtra("orderParam")) {
			Bundle orderParam = data.getBundleExtra("orderParam");
			this.startOrderLoader(orderParam);
		}
		
		// Every result is also given to the share helper; a completed share leads to a try-order
		// confirmation.
		SnsShareHelper.handleActivityResult(this, requestCode, resultCode, data, new SnsShareHelper.AbstractSnsShareCallback() {
			@Override
			public void onShared() {
				CardOrderPreviewActivity.this.showOrderConfirm(true);
			}
		});
	}

	@Override
	public void onOrderSelected(ActionSheetDialog sheet) {
		// The order action of the action sheet is always a try order and goes through the share
		// step before the confirmation.
		YearCardApplication.currentOrderFlow = EventLog.OrderFlow.Preview;
		SnsShareHelper.proceed(this, new SnsShareHelper.SnsShareCallback() {
			@Override
			public void onShared() {
				Bundle params = new Bundle();
				params.putString("order", "actionsheet_otameshi");
				EventLogSender.logEventWithParams(getApplicationContext(),
						"go_order", params);
				CardOrderPreviewActivity.this.showOrderConfirm(true);
			}
		});
	}

	/**
	 * Puts the application's data-ready flag back to the value captured when the screen opened.
	 */
	@Override
	public void onOrderDismissed() {
		((YearCardApplication) getApplication()).setDataReady(tryOrder);
	}

	/**
	 * Resets the controller, enables scale, pan and limits, then sets the zoom range, sizes and
	 * the starting scale in that order.
	 */
	private void applyZoomState(double absoluteScale) {

		Context context = this.getApplicationContext();

		RelativeLayout layoutTranslateTarget		= (RelativeLayout) findViewById(R.id.layout_preview_translate_target);
		ImageView imageTemplate	= (ImageView) findViewById(R.id.image_preview_template);
		
		// ズーム・移動をリセットする
		this.templateZoomer.refresh();
		
		// 拡大・移動の動作を設定
		this.templateZoomer.setScaleEnabled(true);
		// 101 and 102 are passed unchanged to the controller together with the lock manager.
		this.templateZoomer.setPanEnabled(true);
		this.templateZoomer.setLimitEnabled(true);
		this.templateZoomer.setPageCallback(this.touchLockManager, 101, 102);

		// ズームの設定
		// ----------------------
		// 最小値は画面幅に対して画像の幅を合わせた時
		// 最大値はその2.5倍にする。
		// ----------------------
		float displayDensity = DisplayUtils.getDensity(context);
		// Minimum is the fit scale; maximum is density / 3 × 2.5, but never below the minimum. At
		// density 3.0 the maximum is 2.5; at density 2.0 it is about 1.67, so a fit scale of 2.0
		// gives min = max and no room to zoom.
		this.templateZoomer.setMinScale(this.templateScale);
		this.templateZoomer.setMaxScale(Math.max(this.templateScale, (displayDensity / 3.0f * 2.5f)));

		// Both sizes come from layout parameters that showTemplateImage set to the same width and
		// height.
		Point clipSize = LayoutUtils.getLayoutSize(layoutTranslateTarget);
		Point originalSize = LayoutUtils.getLayoutSize(imageTemplate);

		// 表示領域と元画像の大きさを設定
		this.templateZoomer.setTargetSize(clipSize);
		this.templateZoomer.setImageSize(originalSize);
		
		// ズームを設定
		this.templateZoomer.setScale((float) absoluteScale);
		
	}

	/**
	 * Opens the login screen for REQUEST_CODE_LOGIN with an extra marking it as part of printing,
	 * sliding in from the bottom; a successful login re-clicks the print button in
	 * onActivityResult.
	 */
	private void j0() {
		Intent intent = new Intent(this, LoginActivity.class);
		intent.putExtra("isOnMultiPrint", true);
		this.startActivityForResult(intent, REQUEST_CODE_LOGIN);
		overridePendingTransition(R.animator.common_slide_in_bottom	, R.animator.common_slide_no_move);
	}
	
	/**
	 * Offers to open the store page for a print plugin that is not installed.
	 */
	private void showInstallPluginDialog(final PrintUtil.PluginType type) {
		// Returns if another print dialog is still tracked; the selection dialog clears the field
		// before calling here, so this is reached only from there with the field free.
		if (this.dialog != null) return;
		
		AlertDialog.Builder builder = DialogUtil.createBuilder(this);
		builder.setMessage(R.string.dialog_not_install_print_plugin_message);
		builder.setPositiveButton(R.string.common_yes, (dialog1, which) -> {
			startActivity(ExternalIntents.createStoreIntent(type.getType()));
		});
		builder.setNegativeButton(R.string.common_no, null);
		// Frees the field when this dialog closes so later print taps can open a new one.
		builder.setOnDismissListener(dialog12 -> this.dialog = null);
		this.dialog = builder.create();
		this.dialog.show();
	}
	
	/**
	 * Lists every print plugin type; OK prints templateBitmap when the chosen plugin is installed
	 * and otherwise offers the install dialog.
	 */
	private void showPrintSelectDialog() {
		if (this.dialog != null) return;
		String[] printNames = new String[PrintUtil.PluginType.values().length];
		for (int i = 0; i < PrintUtil.PluginType.values().length; i++) {
			printNames[i] = PrintUtil.PluginType.values()[i].getPrintName();
		}
		AlertDialog.Builder builder = DialogUtil.createBuilder(this);
		builder.setTitle(R.string.dialog_print_select_title);
		// The selection starts at the first entry, matching the preselected item 0 of the list.
		this.selectedPluginIndex = 0;
		builder.setSingleChoiceItems(printNames, 0, (dialog1, which) -> {
			this.selectedPluginIndex = which;
		});
		builder.setPositiveButton(R.string.common_ok, (dialog1, which) -> {
			// Cleared before the branch so showInstallPluginDialog's guard lets the install dialog
			// open.
			this.dialog = null;
			if (PrintUtil.isPluginInstalled(this, PrintUtil.PluginType.values()[selectedPluginIndex])) {
				PrintHelper printHelper = new PrintHelper(this);
				// In PrintHelper terms these select fit-to-page scaling, portrait orientation and
				// color printing.
				printHelper.setScaleMode(1);
				printHelper.setOrientation(2);
				printHelper.setColorMode(2);
				// Prints the uncovered rendered card under the job name otameshi_print; completion
				// is ignored.
				printHelper.printBitmap("otameshi_print", templateBitmap, () -> {});
			} else {
				showInstallPluginDialog(PrintUtil.PluginType.values()[selectedPluginIndex]);
			}
		});
		builder.setNegativeButton(R.string.common_cancel, null);
		// Clears the field only when it still refers to this dialog, so an install dialog opened
		// from OK is not forgotten when the selection dialog closes afterwards.
		builder.setOnDismissListener(dialog12 -> { if (this.dialog == dialog12) this.dialog = null; });
		this.dialog = builder.create();
		this.dialog.show();
	}

	/**
	 * Central confirmation step of every order path; the order lock it adds is released by No, by
	 * the failure dialog of checkOrderEnabled, or by onActivityResult after Yes.
	 */
	private void showOrderConfirm(final boolean isTryOrder) {
		final YearCardApplication app = (YearCardApplication) this.getApplication();

		// The lock is taken before the enable check, so taps stay blocked while its failure dialog
		// is open.
		this.touchLockManager.addLockKey(ORDER_TOUCH_LOCK_KEY);
		EventLogSender.logEventWithSuffix(this, "N_\u30d7\u30ec\u30d3\u30e5\u30fc", "N_04_\u6ce8\u6587\u3059\u308b");
		
		if (!this.checkOrderEnabled()) return;

		// The chosen type is written into the application's data-ready flag for the attempt; No
		// and later results restore tryOrder.
		this.tmpTryOrder = isTryOrder;

		app.setDataReady(isTryOrder);
		// The try-order message is used for a try order or whenever the flag reads as set;
		// otherwise the normal order message.
		final int msgId = ((isTryOrder || app.isDataReady()) ?
				R.string.preview_to_card_order_try_confirm_message :
				R.string.preview_to_card_order_confirm_message);

		AlertDialog.Builder builder = createDialogBuilder();
		builder.setMessage(msgId);
		// No restores the flag captured at opening and releases the lock.
		builder.setNegativeButton(R.string.common_no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				app.setDataReady(tryOrder);
				touchLockManager.removeLockKey(ORDER_TOUCH_LOCK_KEY);
			}
		});
		// Yes keeps the lock and starts the order through OrderLauncher.
		builder.setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				CardOrderPreviewActivity.this.proceedToOrder();
			}
		});
		// Not cancelable, so one of the two buttons must be pressed and the lock is not left held
		// by a dismissal.
		builder.setCancelable(false);
		builder.show();
	}

	/**
	 * Starts the upload for an order parameter bundle returned by another screen.
	 */
	private void startOrderLoader(Bundle orderParam) {
		this.touchLockManager.addLockKey(ORDER_TOUCH_LOCK_KEY);
		// The request code and lock key travel in the bundle so the upload callbacks can use the
		// same ones as this screen.
		orderParam.putInt("orderRequestCode", ORDER_PARAM_REQUEST_CODE);
		orderParam.putInt("orderTouchLockManagerKey", ORDER_TOUCH_LOCK_KEY);
		ArrayList<OrderCardItem> itemList = buildOrderItems();
		// initLoader keeps an existing loader with this id, along with its original arguments,
		// instead of creating a new one.
		LoaderManager.getInstance(this).initLoader(LOADER_ID_ORDER_UPLOAD, orderParam, new OrderUploadCallbacks(this, itemList, this.touchLockManager));
	}

	// 注文可否をチェック
	private boolean checkOrderEnabled() {

		// Decides whether the card's template can be ordered; with no enable type in the order
		// parameters, ordering is allowed without a check.
		final YearCardApplication app = (YearCardApplication) CardOrderPreviewActivity.this.getApplication();
		Context context = CardOrderPreviewActivity.this.getApplicationContext();
		OrderParam orderParam = ParameterLoader.getOrderParam(context);
		
		if (orderParam.orderEnableType == null)
			return true;

		// When OrderHelper refuses the template, a message is shown whose OK releases the order
		// lock taken by showOrderConfirm, and false stops the confirmation.
		if (!OrderHelper.isOrderable(context, app, orderParam, null, null, this.card.templateStringID)) {

			int msgId = R.string.card_order_not_enable_template_message;
			String message = context.getString(msgId);
			
			AlertDialog.Builder builder = createDialogBuilder();
			builder.setMessage(message);
			builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					touchLockManager.removeLockKey(ORDER_TOUCH_LOCK_KEY);
				}
			});
			builder.setCancelable(false);
			builder.show();
			
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Renders the card in the background from its stored items into a CardRenderer holding the
	 * card image and a thumbnail.
	 */
	private static class CardLoader extends AsyncTaskLoader<CardRenderer> {
		
		private final WeakReference<CardOrderPreviewActivity> activityRef;
		/**
		 * Set on the main thread by onCancelLoad and read on the loader thread, hence volatile.
		 */
		private volatile boolean loadCancelled;
		
		CardLoader(CardOrderPreviewActivity activity) {
			// Runs on the application context and keeps only a weak reference to the activity.
			super(activity.getApplicationContext());
			this.activityRef = new WeakReference<>(activity);
			this.loadCancelled = false;
		}
		
		@Override
		public CardRenderer loadInBackground() {
			
			final CardOrderPreviewActivity activity = activityRef.get();
			Context context = this.getContext();

			// Loads every stored item of the card, then builds the renderer with the common
			// template resolved from the card's template id and the card's enhanced flag.
			CardTableAccessor.CardLoadResult cardRecord = (new CardTableAccessor(context)).loadCardItems(activity.cardIdentifier,
					CardTableAccessor.LoadMode.MODE_ALL);
			
			// The Cancellable lets the builder stop early once loadCancelled is set.
			CardRenderer renderer = OrderCardLoader.buildCardFromRecord(context, false,
					ParameterLoader.getCommonTemplateName(context, ParameterLoader.getTemplateParamByName(context, activity.card.templateStringID).templateID), cardRecord, activity.card.enhanced,
					new Cancellable(){
						@Override
						public boolean isCancelled() {
							return loadCancelled;
						}
					});
			
			// A cancelled render recycles both bitmaps and returns null, so nothing partly drawn
			// reaches the callbacks.
			if (this.loadCancelled) {
				if (renderer.getResult() != null) {
					renderer.getResult().recycle();
				}
				if (renderer.getThumbnail() != null) {
					renderer.getThumbnail().recycle();
				}
				renderer = null;
			}
			
			return renderer;
		}
		
		@Override
		protected boolean onCancelLoad() {
			// The flag is set only when the base loader reports that the cancel took effect.
			boolean cancelled = super.onCancelLoad();
			if (cancelled) this.loadCancelled = true;
			return cancelled;
		}
		
		/**
		 * There is no cached result, so each start clears the flag and renders again.
		 */
		@Override
		protected void onStartLoading() {
			super.onStartLoading();
			this.loadCancelled = false;
			this.forceLoad();
		}
		
		
		/**
		 * Read by the callbacks to discard results delivered after a cancel.
		 */
		public boolean isLoadCancelled() {
			return loadCancelled;
		}
	}

	
	/**
	 * Places the rendered card onto a canvas of the product's size and stretches that product's
	 * cover over the whole canvas; other product types return the input unchanged and null returns
	 * null.
	 */
	private Bitmap applyCoverBitmap(Bitmap input, ProductList.Type productType){
		if (input == null) return null;
		
		Resources resources = getResources();
		
		Paint p = new Paint();
		p.setAntiAlias(true);
		
		// --------------------------------------------------------------------------
		// 印刷用カードを読み込んで貼り付け
		// --------------------------------------------------------------------------
		if (productType == ProductList.Type.Print) {
			Bitmap canvasBitmap = Bitmap.createBitmap(LayoutDimens.getPrintFrameSizeSwapped(this, 0), LayoutDimens.getPrintFrameSize(this, 0), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(canvasBitmap);
			// The card is inset by half the size difference on each axis, so a difference of 40
			// pixels puts it 20 pixels in from each edge.
			canvas.drawBitmap(input, LayoutDimens.getSilverDiffForX(this, 0) / 2, LayoutDimens.getSilverDiffForY(this, 0) / 2, p);

			Bitmap coverBitmap = BitmapFactory.decodeResource(resources, R.drawable.print_cover);
			// The cover is decoded for each call and recycled right after it is drawn; the new
			// canvas bitmap is what the caller gets.
			canvas.drawBitmap(coverBitmap, new Rect(0, 0, coverBitmap.getWidth(), coverBitmap.getHeight()), new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), p);
			coverBitmap.recycle();
			return canvasBitmap;
		}
		
		// --------------------------------------------------------------------------
		// シルバーカードを読み込んで貼り付け
		// --------------------------------------------------------------------------
		if (productType == ProductList.Type.Silver) {
			Bitmap canvasBitmap = Bitmap.createBitmap(LayoutDimens.getSilverSizeSwapped(this, 0), LayoutDimens.getSilverSize(this, 0), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(canvasBitmap);
			// Silver cards are drawn at the origin with no inset before the cover goes on.
			canvas.drawBitmap(input, 0, 0, p);

			Bitmap coverBitmap = BitmapFactory.decodeResource(resources, R.drawable.silver_cover);
			canvas.drawBitmap(coverBitmap, new Rect(0, 0, coverBitmap.getWidth(), coverBitmap.getHeight()), new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), p);
			coverBitmap.recycle();
			return canvasBitmap;
		}
		
		// Product types other than Print and Silver get no cover.
		return input;
	}
	
	/**
	 * Shows the covered card and makes the pan target the same size as the image view, so the zoom
	 * controller clips to the image.
	 */
	private void showTemplateImage(){
		Context context = this.getApplicationContext();

		RelativeLayout layoutTranslateTarget = (RelativeLayout) findViewById(R.id.layout_preview_translate_target);
		ImageView imageTemplate = (ImageView) findViewById(R.id.image_preview_template);

		// The covered bitmap goes only to the image view; templateBitmap keeps the uncovered
		// render.
		Bitmap b = applyCoverBitmap(templateBitmap, ProductList.Type.findType(this.card.productType));
		imageTemplate.setImageBitmap(b);

		// ビットマップの大きさを取得して画像コントロールの大きさを設定する
		LayoutUtils.getLayoutSize(imageTemplate);

		// --------------------------------------------------------------
		// 画像のトリミングを行う。
		// --------------------------------------------------------------
		ImageViewUtils.fitToBitmap(imageTemplate);
		// The view is first fitted to the bitmap, then scaled to DensityScreenScale's default
		// size, and its resulting layout size is copied to the pan target.
		DensityScreenScale scale = new DensityScreenScale(context);

		scale.fitImageDefault(imageTemplate);

		// --------------------------------------------------------------
		// 画像コントロール、その設置位置を揃える。
		// --------------------------------------------------------------

		// ImageViewの幅、高さ
		int desireWidth = 0;
		int desireHeight = 0;
		{
			Point size = LayoutUtils.getLayoutSize(imageTemplate);

			desireWidth = size.x;
			desireHeight = size.y;
		}

		LayoutUtils.setLayoutSize(layoutTranslateTarget, desireWidth, desireHeight);
	}

	/**
	 * Builds a new one-item order list from the shown card.
	 */
	private ArrayList<OrderCardItem> buildOrderItems() {
		ArrayList<OrderCardItem> itemList = new ArrayList<>();
		OrderCardItem item = new OrderCardItem();
		// Card identifier, template id and enhanced flag fill cardType, comment and selected
		// respectively.
		item.cardType = this.card.identifier;
		item.comment = this.card.templateStringID;
		item.selected = this.card.enhanced;
		itemList.add(item);
		return itemList;
	}
	
	/**
	 * Runs the card render and moves its result into the activity, reaching the activity through a
	 * weak reference.
	 */
	private static class CardLoaderCallbacks implements LoaderManager.LoaderCallbacks<CardRenderer> {
		
		private final WeakReference<CardOrderPreviewActivity> activityRef;
		
		CardLoaderCallbacks(CardOrderPreviewActivity activity) {
			this.activityRef = new WeakReference<>(activity);
		}
		
		@Override
		public Loader<CardRenderer> onCreateLoader(int id, Bundle args) {
			
			// 生成が終わるまでプログレスを表示
			CardOrderPreviewActivity activity = activityRef.get();

			// Progress is shown as the loader is created and dismissed in onLoadFinished whatever
			// the outcome.
			ProgressDialogs.showProgress(activity.getSupportFragmentManager());

			return new CardLoader(activity);
		}
		
		@Override
		public void onLoadFinished(Loader<CardRenderer> loader, CardRenderer renderer) {

			CardOrderPreviewActivity activity = activityRef.get();
			try {
				// キャンセルされた際にはResultにゴミデータが残る危険性があるので処理しない
				if (((CardLoader) loader).isLoadCancelled()) return;
				// A null result happens when the render was cancelled; the finally block still
				// dismisses progress and destroys the loader.
				if (renderer == null) return;

				RelativeLayout layoutTemplate = (RelativeLayout) activity.findViewById(R.id.layout_preview_template_area);
				ImageView imageTemplate = (ImageView) activity.findViewById(R.id.image_preview_template);
				imageTemplate.setImageBitmap(renderer.getResult());
				// Both the image view and templateBitmap get the raw render; showTemplateImage
				// then replaces the view's image with the covered copy.
				activity.templateBitmap = renderer.getResult();
				activity.backBitmap = renderer.getThumbnail();
				activity.hasTemplateBitmap = true;
				
				// --------------------------------------------------------------------------
				// 画像の表示位置を決定する。
				// --------------------------------------------------------------------------
				new Handler().post(new Runnable(){
					// Framing is posted so it runs after this callback returns.
					@Override
					public void run() {
						activityRef.get().showTemplateImage();
					}
				});
				
			} finally {
				
				// 非同期処理で実行しないとエラー発生
				new Handler().post(new Runnable(){
					@Override
					public void run() {
						ProgressDialogs.dismissAll(activityRef.get().getSupportFragmentManager());
					}
				});
				
				
				// Destroying the loader stops a later start from rendering again; a recreated
				// screen renders again only if no stored image is found.
				LoaderManager loaderManager = LoaderManager.getInstance(activity);
				loaderManager.destroyLoader(loader.getId());
			}
		}
		
		@Override
		public void onLoaderReset(Loader<CardRenderer> loader) {
		}
	}
	
	/**
	 * Logs the same zoom event suffix when either a drag or a pinch ends.
	 */
	private static class PreviewZoomListener implements ZoomController.StateListener {
		
		private final WeakReference<CardOrderPreviewActivity> activityRef;
		
		@Override
		public void onDragEnd() {
			CardOrderPreviewActivity activity = this.activityRef.get();
			EventLogSender.logEventWithSuffix(activity, "N_\u30d7\u30ec\u30d3\u30e5\u30fc", "N_05_\u62e1\u5927\u7e2e\u5c0f");
		}
		
		@Override
		public void onScaleEnd2() {
			CardOrderPreviewActivity activity = this.activityRef.get();
			EventLogSender.logEventWithSuffix(activity, "N_\u30d7\u30ec\u30d3\u30e5\u30fc", "N_05_\u62e1\u5927\u7e2e\u5c0f");
		}

		private PreviewZoomListener(CardOrderPreviewActivity activity) {
			this.activityRef = new WeakReference<>(activity);
		}
	}
	
	/**
	 * Dispatches taps by view id; any held lock key makes every tap a no-op.
	 */
	private static class PreviewClickListener implements View.OnClickListener {
		
		private final WeakReference<CardOrderPreviewActivity> activityRef;
		
		PreviewClickListener(CardOrderPreviewActivity activity) {
			this.activityRef = new WeakReference<>(activity);
		}
		@Override
		public void onClick(View v) {
			// ボタン押下処理
			if (this.activityRef.get().touchLockManager.isLocked()) return;

			// The title's right-side ids map to an empty handler, and onCreate hides that area.
			switch (v.getId()) {
			case R.id.image_title_back_arrow:
			case R.id.layout_title_back:
			case R.id.text_title_back:
				this.onBackClicked();
				break;

			case R.id.image_title_right:
			case R.id.layout_title_right:
			case R.id.text_title_right:
				this.onRightClicked();
				break;
				
			case R.id.button_preview_print:
				this.onPrintClicked();
				break;

			case R.id.button_preview_order:
				this.onOrderClicked();
				break;
			}
		}
		/**
		 * Leaves with RESULT_CANCELED and an empty intent.
		 */
		private void onBackClicked() {
			CardOrderPreviewActivity activity = activityRef.get();
			// The back lock is never released, so taps made during the exit animation are ignored.
			activity.touchLockManager.addLockKey(BACK_TOUCH_LOCK_KEY);
			EventLogSender.logEventWithSuffix(activity, "N_\u30d7\u30ec\u30d3\u30e5\u30fc", "N_00_\u623b\u308b");
			activity.setResult(Activity.RESULT_CANCELED, new Intent());
			ActivityTransitions.finishWithSlideLeft(activity);
		}
		
		private void onRightClicked() {

		}
		
		private void onOrderClicked() {
			CardOrderPreviewActivity activity = this.activityRef.get();
			
			// The try-or-normal choice is offered only when the flag is off, the template is one
			// OrderHelper accepts for a try order and preferences allow try orders; otherwise the
			// order goes straight to confirmation.
			boolean isTryOrder = ((YearCardApplication) activity.getApplication()).isDataReady();
			if (!isTryOrder && OrderHelper.isOtameshi(activity, activity.card.templateStringID) && AppPrefs.isTryOrderAvailable(activity)) {
				Bundle params = new Bundle();
				params.putString("order", "order");
				EventLogSender.logEventWithParams(activity, "go_order", params);
				activity.showTryOrderSelectDialog();
			} else {
				activity.startOrder();
			}
		}
		
		private void onPrintClicked() {
			final CardOrderPreviewActivity activity = activityRef.get();
			// When the print parameters' enable value is 0, printing needs a GUID: a saved
			// non-empty one opens the plugin selection at once; a logged-in user fetches and saves
			// one first; otherwise the login screen opens.
			if (ParameterLoader.getPrintParam(activity).enable == 0) {
				// GUID取得
				String guid = GuidUtil.getSavedGuid(activity);
				if (!guid.isEmpty()) {
					activity.showPrintSelectDialog();
				} else if (GuidUtil.isLoggedIn()){
					GuidUtil.requestGuid(new GuidUtil.GuidCallback() {
						@Override
						public void onGuidReceived(String guid) {
							GuidUtil.saveGuid(activity, guid);
							activity.showPrintSelectDialog();
						}
						
						@Override
						public void onGuidFailed(boolean needLogin) {
							// A failure that needs a login opens the login screen; any other
							// failure shows the busy message.
							if (needLogin) {
								activity.j0();
							} else {
								AddressUtil.showApiBusyMessage(activity);
							}
						}
					});
				} else {
					activity.j0();
				}
			} else {
				// Otherwise the action sheet is shown when printing is off in preferences; its
				// order action goes to onOrderSelected.
				if (!AppPrefs.isPrintEnabled(activity)) {
					ActionSheetDialog.showDialog(activity.getSupportFragmentManager());
				} else {
					activity.showPrintSelectDialog();
				}
			}
		}
	}
}
