/*
 * Shows the finished card for a last check, lets the user zoom and pan it, and offers save, SNS
 * share, order and print from there. The edit state comes from the launching intent on a fresh
 * start, or from the saved-instance bundle after recreation. The rendered bitmaps are handed over
 * through the application object, or rebuilt by a background loader when none was handed over.
 * Saving, sharing and preview rendering each run in an AsyncTaskLoader that reads the activity's
 * edit lists through a weak reference and reports to a callbacks class, which posts its UI work to
 * a Handler and then destroys the loader. Integer lock keys in touchLockManager mark each flow in
 * progress; while any key is held the button listener ignores clicks, and each flow removes its
 * own key when its dialog, loader or child activity ends.
 */
package jp.co.pridavia.yearcard.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.print.PrintHelper;

import io.fogl.nenga.R;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import jp.co.pridavia.yearcard.BackgroundSetting;
import jp.co.pridavia.yearcard.Cancellable;
import jp.co.pridavia.yearcard.CardEditBackgroundItem;
import jp.co.pridavia.yearcard.CardEditCardInfo;
import jp.co.pridavia.yearcard.CardEditImageItem;
import jp.co.pridavia.yearcard.CardEditImageStampItem;
import jp.co.pridavia.yearcard.CardEditLabelItem;
import jp.co.pridavia.yearcard.CardEditStampItem;
import jp.co.pridavia.yearcard.OrderCardItem;
import jp.co.pridavia.yearcard.SelectPhotoImageItem;
import jp.co.pridavia.yearcard.amazonaws.S3Util;
import jp.co.pridavia.yearcard.api.CardOrderSubmitter;
import jp.co.pridavia.yearcard.app.ActionSheetDialog;
import jp.co.pridavia.yearcard.app.LoaderUtils;
import jp.co.pridavia.yearcard.app.MessageDialogQueue;
import jp.co.pridavia.yearcard.app.OrderUploadCallbacks;
import jp.co.pridavia.yearcard.app.ProgressDialogs;
import jp.co.pridavia.yearcard.app.TryOrderSelectDialogFragment;
import jp.co.pridavia.yearcard.app.YearCardApplication;
import jp.co.pridavia.yearcard.card.BitmapHolder;
import jp.co.pridavia.yearcard.card.CardRenderer;
import jp.co.pridavia.yearcard.analytics.format.DayCounter;
import jp.co.pridavia.yearcard.db.entity.DBBackground;
import jp.co.pridavia.yearcard.db.entity.DBCard;
import jp.co.pridavia.yearcard.db.entity.DBImageStamp;
import jp.co.pridavia.yearcard.db.entity.DBLabel;
import jp.co.pridavia.yearcard.db.entity.DBPhoto;
import jp.co.pridavia.yearcard.db.entity.DBPhotoEditInfo;
import jp.co.pridavia.yearcard.db.entity.DBSelectedPhoto;
import jp.co.pridavia.yearcard.db.entity.DBStamp;
import jp.co.pridavia.yearcard.db.model.CardTableAccessor;
import jp.co.pridavia.yearcard.db.model.PhotoContentsFacade;
import jp.co.pridavia.yearcard.firebase.messaging.OrderStatusTopics;
import jp.co.pridavia.yearcard.firebase.messaging.Topic;
import jp.co.pridavia.yearcard.graphics.BitmapUtil;
import jp.co.pridavia.yearcard.graphics.FontManager;
import jp.co.pridavia.yearcard.graphics.composite.BitmapCompositor;
import jp.co.pridavia.yearcard.jsondata.bean.AddressStampDataParam;
import jp.co.pridavia.yearcard.jsondata.bean.AddressStampList;
import jp.co.pridavia.yearcard.jsondata.bean.AppFlagList;
import jp.co.pridavia.yearcard.jsondata.bean.OrderParam;
import jp.co.pridavia.yearcard.jsondata.bean.ProductList;
import jp.co.pridavia.yearcard.jsondata.bean.ReviewParam;
import jp.co.pridavia.yearcard.jsondata.bean.SNSShareParam;
import jp.co.pridavia.yearcard.jsondata.bean.TemplateDownloadInfo;
import jp.co.pridavia.yearcard.jsonutil.template.ParameterLoader;
import jp.co.pridavia.yearcard.loader.ExternalIntents;
import jp.co.pridavia.yearcard.loader.OrderCardLoader;
import jp.co.pridavia.yearcard.loader.ShareIntents;
import jp.co.pridavia.yearcard.loader.appinfo.PackageInfoUtil;
import jp.co.pridavia.yearcard.log.EventLog;
import jp.co.pridavia.yearcard.log.EventLogSender;
import jp.co.pridavia.yearcard.order.OrderHelper;
import jp.co.pridavia.yearcard.order.SnsShareHelper;
import jp.co.pridavia.yearcard.prefs.AppPrefs;
import jp.co.pridavia.yearcard.storage.FileUtil;
import jp.co.pridavia.yearcard.util.AddressUtil;
import jp.co.pridavia.yearcard.util.CardChangeChecker;
import jp.co.pridavia.yearcard.util.DialogUtil;
import jp.co.pridavia.yearcard.util.GuidUtil;
import jp.co.pridavia.yearcard.util.LayoutDimens;
import jp.co.pridavia.yearcard.util.PrintUtil;
import jp.co.pridavia.yearcard.util.TextFormatUtil;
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
 * 作成後確認画面。
 *
 */
public class PreviewActivity extends BaseActivity
        implements OrderHost, ActionSheetDialog.Listener {

    private static final String TAG
            = PreviewActivity.class.getSimpleName();

    /** カード閲覧操作を抑止するキーの管理者 */
    private LockKeyManager touchLockManager = null;

    /** テンプレート画像表示×操作担当 */
    private ZoomController templateTransformer = null;

    /** カード画像表示基準(全体表示)拡大率 */
    private float baseScale;

    /** カード画像表示拡大率退避用 */
    private float savedScale;
    /** カード画像表示位置退避用 */
    private float savedTranslationX;
    /** カード画像表示位置退避用 */
    private float savedTranslationY;

    /** テンプレート画像 */
    private Bitmap templateBitmap;
    /** テンプレート(裏)画像 */
    private Bitmap templateBackBitmap;

    /** 作成されたカードの識別子 */
    private String cardIdentifier = null;

    /** 画像 */
    private ArrayList<CardEditImageItem> editImageItems = null;
    /** ラベル */
    private ArrayList<CardEditLabelItem> editLabelItems = null;
    /** 住所印付きスタンプ */
    private CardEditStampItem editStampItem = null;
    /** 写真アプリ写真 */
    private ArrayList<SelectPhotoImageItem> selectImageItems = null;
    /** スタンプ */
    private ArrayList<CardEditImageStampItem> editImageStampItems = null;
    /** 背景色 */
    private CardEditBackgroundItem editBackgroundItem = null;
    /** プレビュー画面用のプレビュー画像 */
    private boolean hasPreviewImage = false;
    /** 最後の保存内容と現在の内容の一致する/しない */
    private boolean saved;
    /** 試し注文 */
    private boolean tryOrderMode = false;
    /** 試し注文　試し注文モード復元用一時保持 */
    private boolean tmpTryOrder = false;

    /** 商品種別 */
    private ProductList.Type productType;

    /** 保存アクション: 0 = 通常保存, 1 = 別カードとして保存 */
    private int saveType;

    /**
     * Lock key 7 is the key the rating-prompt paths add before they open the store page.
     * onActivityResult removes it when request code 3 comes back, so the screen stays locked until
     * the user returns from the store.
     */
    public int getReviewLockKey() {
        return 7;
    }

    /**
     * Request code 5 is the code openOrder uses to start the order web view. onActivityResult
     * handles 5 the same way as 4: it restores the entry try-order flag and removes lock key 5.
     */
    @Override
    public int getRequestCode() {
        return 5;
    }

    /**
     * Returns 4, the value startOrderWithBundle writes as orderRequestCode, so the upload flow
     * reports back under a code that onActivityResult treats the same as 5.
     */
    @Override
    public int getItemCount() {
        return 4;
    }

    /**
     * Loader id of the order check started through OrderLauncher. Ids 1 to 6 are this screen's
     * own loaders.
     */
    @Override
    public int getLoaderId() {
        // onPause destroys only loaders 1 to 4, so a loader registered under id 7 is not torn down
        // when the screen pauses.
        return 7;
    }

    /**
     * The body is empty, so session values that the order flow hands to this host are dropped on
     * this screen.
     */
    @Override
    public void setSessionValue(String key, String value) {
    }

    /**
     * The body is empty, so order messages sent to this host show nothing here.
     */
    public void onOrderMessage(String title, String message) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView; calling this
        // after it throws an exception.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.activity_preview);
        View view = this.getWindow().getDecorView();
        final YearCardApplication app = (YearCardApplication) this.getApplication();
        final Context context = this.getApplicationContext();
        Intent intent = this.getIntent();
        YearCardApplication application
                = (YearCardApplication) this.getApplication();

        // A null bundle means a fresh start, so every field is read from the launching intent.
        // Otherwise each field is read back from the keys onSaveInstanceState wrote. Any key that
        // method skipped because its value was null reads back as null here. The edit lists then
        // stay null, and the loops in SaveLoader and onBackPressed would then have nothing to
        // read.
        if (savedInstanceState == null) {
            this.cardIdentifier
                = intent.getStringExtra("cardIdentifier");
            this.editImageItems
                = intent.getParcelableArrayListExtra("editImageItems");
            this.editLabelItems
                = intent.getParcelableArrayListExtra("editLabelItems");
            this.editStampItem
                = intent.getParcelableExtra("editStampItem");
            this.selectImageItems
                = intent.getParcelableArrayListExtra("selectImageItems");
            this.editImageStampItems
                    = intent.getParcelableArrayListExtra("editImageStampItems");
            this.editBackgroundItem
                    = intent.getParcelableExtra(
                    "editBackgroundItem");
            this.productType = (ProductList.Type)
                    intent.getSerializableExtra("productType");
            // A zero scale marks that no zoom was saved. When onWindowFocusChanged sees zero, it
            // starts at baseScale instead of savedScale. The zero translations are applied as they
            // are.
            this.savedTranslationX
                = 0.0f;
            this.savedTranslationY
                = 0.0f;
            this.savedScale
                = 0.0f;
            // saved is true only when CardChangeChecker finds the edit state equal to what is
            // stored for this card. In that case order, top and save skip the database write and
            // act on the stored card directly.
            this.saved = !this.shouldSaveCard();
            // tmpTryOrder keeps the application-wide data-ready flag as it was on entry.
            // startOrder overwrites that flag for the flow it starts. The No button,
            // onOrderDismissed and request codes 4 and 5 write this value back.
            this.tmpTryOrder = application.isDataReady();
        } else {
            this.cardIdentifier
                    = savedInstanceState.getString("cardIdentifier");
            this.editImageItems
                = savedInstanceState.getParcelableArrayList(
                    "editImageItems");
            this.editLabelItems
                = savedInstanceState.getParcelableArrayList(
                    "editLabelItems");
            this.editStampItem
                    = savedInstanceState.getParcelable(
                            "editStampItem");
            this.selectImageItems
                    = savedInstanceState.getParcelableArrayList(
                            "selectImageItems");
            this.editImageStampItems
                    = savedInstanceState.getParcelableArrayList(
                    "editImageStampItems");
            this.editBackgroundItem
                = savedInstanceState.getParcelable(
                    "editBackgroundItem");
            this.savedTranslationX
                = savedInstanceState.getFloat("translationX");
            this.savedTranslationY
                = savedInstanceState.getFloat("translationY");
            this.savedScale
                = savedInstanceState.getFloat("scale");
            this.saved = savedInstanceState.getBoolean("saved");
            this.productType = (ProductList.Type)
                    savedInstanceState.getSerializable("productType");
            this.tmpTryOrder = savedInstanceState.getBoolean("tmpTryOrder");
        }
        // tryOrderMode starts equal to the entry flag. It changes only when startOrder records the
        // mode the user chose.
        this.tryOrderMode = this.tmpTryOrder;

        TitleBarHelper.layoutTitleBar(context, view);
        final LinearLayout actionBack = TitleBarHelper.getBackLayout(view);
        final ImageView imageBack = TitleBarHelper.getBackArrow(view);
        final TextView textBack = TitleBarHelper.getBackText(view);
        final TextView textTitle = TitleBarHelper.getTitleText(view);
        final LinearLayout actionTop = TitleBarHelper.getRightLayout(view);
        final ImageView imageTop = TitleBarHelper.getRightImage(view);
        final TextView textTop = TitleBarHelper.getRightText(view);
        final View viewTemplateShadow
            = this.findViewById(R.id.view_preview_template_shadow);
        final RelativeLayout layoutTemplateArea
            = (RelativeLayout) this.findViewById(
                R.id.layout_preview_template_area);
        final RelativeLayout layoutTemplate
            = (RelativeLayout) this.findViewById(
                R.id.layout_preview_template);
        final RelativeLayout layoutTarget
            = (RelativeLayout) this.findViewById(
                R.id.layout_preview_translate_target);
        final ImageView imageTemplate
            = (ImageView) this.findViewById(
                R.id.image_preview_template);
        final DrawTextView textPreviewFooterMessage
            = (DrawTextView) this.findViewById(
                R.id.text_preview_footer_message);
        final RelativeLayout layoutPreviewBottomButtons
            = (RelativeLayout) this.findViewById(
                R.id.layout_preview_bottom_buttons);
        final ImageButton buttonSave
            = (ImageButton) this.findViewById(
                R.id.button_preview_save);
        final ImageButton buttonShare
            = (ImageButton) this.findViewById(
                R.id.button_preview_share);
        final ImageButton buttonOrder
            = (ImageButton) this.findViewById(
                R.id.button_preview_order);
        final ImageButton buttonPrint
            = (ImageButton) this.findViewById(
                R.id.button_preview_print);

        // A single lock manager serves every flow on the screen. setupTemplateTransform also hands
        // it to the zoom controller together with page keys 101 and 102.
        this.touchLockManager
            = new LockKeyManager();
        // The zoom controller scales and moves layoutTarget, which contains imageTemplate. The
        // touches come from layoutTemplate, whose listener is wired just below.
        this.templateTransformer
            = new ZoomController(
                context, layoutTarget, imageTemplate);
        this.templateTransformer.setStateListener
            (new PreviewZoomListener(this));
        // One touch listener instance is shared by all four bottom buttons for their pressed look.
        // Click handling is set separately through PreviewButtonListener.
        ColorFilterTouchListener colorFilterTouchListener
            = new ColorFilterTouchListener
                (this.getApplicationContext());

        buttonSave.setOnTouchListener(colorFilterTouchListener);
        buttonShare.setOnTouchListener(colorFilterTouchListener);
        buttonOrder.setOnTouchListener(colorFilterTouchListener);
        buttonPrint.setOnTouchListener(colorFilterTouchListener);

        layoutTemplate.setOnTouchListener
            (this.templateTransformer.getTouchListener());

        // One listener handles every title-bar and bottom-button click and dispatches on the view
        // id. It checks the lock manager first, so a click made while any flow holds a key does
        // nothing.
        PreviewButtonListener listener
                = new PreviewButtonListener(this);
        actionBack.setOnClickListener(listener);
        imageBack.setOnClickListener(listener);
        textBack.setOnClickListener(listener);
        TitleBarHelper.setRightClickListener(view, listener);

        buttonSave.setOnClickListener(listener);
        buttonShare.setOnClickListener(listener);
        buttonOrder.setOnClickListener(listener);
        buttonPrint.setOnClickListener(listener);

        textBack.setText(R.string.common_re_edit);
        textTitle.setText(R.string.preview_title);
        // In data-ready mode the order button shows the try-order image, and further down save and
        // share are hidden. Outside that mode the normal order image is used.
        if (application.isDataReady()) {
            buttonOrder.setImageResource(
                    R.drawable.preview_btn_otameshi);
        } else {
            buttonOrder.setImageResource(
                    R.drawable.comm_btn_order);
        }
        textTop.setText(R.string.common_save_finish);
        imageTop.setVisibility(View.GONE);
        actionTop.setVisibility(View.VISIBLE);

        // 常に前の編集画面から渡されるもの。
        this.templateBitmap
                = application.getPreviewBitmap();
        // The thumbnail bitmap doubles as the card's back-side image. SaveLoader stores it as the
        // second encrypted card image next to templateBitmap.
        this.templateBackBitmap
                = application.getThumbnailBitmap();

        if (application.isDataReady()) {
            buttonSave.setVisibility(View.INVISIBLE);
            buttonShare.setVisibility(View.INVISIBLE);
        }
        // The print button is made invisible on every path through onCreate, whatever the
        // data-ready mode.
        buttonPrint.setVisibility(View.INVISIBLE);
        imageTemplate.setImageBitmap(this.templateBitmap);

        // Clearing the application's references leaves this activity as the only holder of the two
        // bitmaps it just took over.
        application.setPreviewBitmap(null);
        application.setThumbnailBitmap(null);


        // hasPreviewImage decides whether onResume must render the card with loader 2. If the
        // application held no preview bitmap on entry, the template area stays invisible until
        // that loader delivers or focus sizing shows it.
        if (this.templateBitmap == null) {
            this.hasPreviewImage = false;
            layoutTemplateArea.setVisibility(View.INVISIBLE);
        } else {
            this.hasPreviewImage = true;
            layoutTemplateArea.setVisibility(View.VISIBLE);
        }

        // When snsEnabled is false the share button is only dimmed to half opacity; it still takes
        // clicks. onShareClicked then shows the not-allowed message and releases its lock key.
        boolean sns_e
            = intent.getBooleanExtra("snsEnabled", true);

        if (sns_e) {
            buttonShare.setAlpha(1.0f);
        } else {
            buttonShare.setAlpha(0.5f);
        }

        Resources resources = context.getResources();

        LayoutUtils.setBackgroundWithPadding(
                viewTemplateShadow, context,
                6, 0, 3, 5, 128,
                resources.getColor(R.color.preview_back));

        DensityScreenScale densityScreenScale
                = new DensityScreenScale(context);
        Typeface typefaceFooterMessage
            = FontManager.getTypeface(context, "m");
        // Print products get the plain footer message. Every other product type gets the silver
        // variant, not only Silver.
        textPreviewFooterMessage.setText
            (resources.getString(
                (this.productType == ProductList.Type.Print)
                    ? R.string.preview_footer_message
                    : R.string.preview_footer_message_silver));
        textPreviewFooterMessage.setAlignment(
                Paint.Align.CENTER);
        textPreviewFooterMessage.setTypeface(
                typefaceFooterMessage);
        textPreviewFooterMessage.setTextColor(
                resources.getColor(
                    R.color.preview_footer_message_text));

        densityScreenScale.setMarginsScaled(layoutTarget, 0.f, 0.f, -36.f, -36.f);
        densityScreenScale.setMarginsScaled(
                layoutTemplate, 0.f, 10.f/720.f, 0.f, 14.f/720.f);
        densityScreenScale.setMarginsScaled(
                viewTemplateShadow, -6.f/1080.f, -3.f/1080.f, -6.f/1080.f, -9.f/1080.f);
        densityScreenScale.setTopMarginScaled(textPreviewFooterMessage, 42.f / 1080.f);
        densityScreenScale.setHeightScaled(textPreviewFooterMessage, 96.f/1080.f);
        textPreviewFooterMessage.setTextSize(
                densityScreenScale.toPixelsWidth(28.f/960.f));

        densityScreenScale.setHeightScaled(layoutPreviewBottomButtons, 261.f/1080.f);
        densityScreenScale.fitImageDefault(buttonSave);
        densityScreenScale.setMarginsScaled(
                buttonSave, 108.f / 1080.f, 0.f, 0.f, 0.f);
        densityScreenScale.fitImageDefault(buttonShare);
        densityScreenScale.fitImageDefault(buttonOrder);
        densityScreenScale.fitImageDefault(buttonPrint);

        // Without a handed-over bitmap the preview is built later by the loader started in
        // onResume. That loader's callbacks call showTemplatePreview themselves once the render
        // exists.
        if (this.templateBitmap != null) {
            this.showTemplatePreview();
        }
    }

    @Override
    protected void onDestroy () {
        final ImageView imageTemplate
            = (ImageView) this.findViewById(
                R.id.image_preview_template);

        // The image view is cleared before super.onDestroy, so the view releases its bitmap as the
        // screen goes away.
        ImageViewUtils.clearImage(
                imageTemplate);

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The save-in-place, preview, save-then-order and save-then-leave loaders (ids 1 to 4) are
        // torn down on every pause. The share loader (5) and the order upload loader (6) are not
        // touched here and keep running.
        LoaderManager lm
            = LoaderManager.getInstance(this);

        lm.destroyLoader(2);
        lm.destroyLoader(1);
        lm.destroyLoader(3);
        lm.destroyLoader(4);

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This runs only while no preview bitmap exists. Once loader 2 succeeds, hasPreviewImage
        // is true and later resumes skip it. initLoader reuses a loader already registered under
        // id 2 instead of starting a second render.
        if (!this.hasPreviewImage) {
            LoaderManager lm
                    = LoaderManager.getInstance(this);
            Bundle args = null;

            lm.initLoader(
                    2, args,
                    new CardPreviewLoaderCallbacks(
                            this));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Null fields are not written. Restoring therefore reads them back as null instead of as
        // empty lists.
        if (this.cardIdentifier != null) {
            outState.putString("cardIdentifier", this.cardIdentifier);
        }
        if (this.editImageItems != null) {
            outState.putParcelableArrayList(
                    "editImageItems", this.editImageItems);
        }
        if (this.editLabelItems != null) {
            outState.putParcelableArrayList(
                    "editLabelItems", this.editLabelItems);
        }
        if (this.editStampItem != null) {
            outState.putParcelable(
                    "editStampItem", this.editStampItem);
        }
        if (this.selectImageItems != null) {
            outState.putParcelableArrayList(
                    "selectImageItems", this.selectImageItems);
        }
        if (this.editImageStampItems != null) {
            outState.putParcelableArrayList(
                    "editImageStampItems", this.editImageStampItems);
        }
        if (this.editBackgroundItem != null) {
            outState.putParcelable(
                    "editBackgroundItem", this.editBackgroundItem);
        }
        outState.putBoolean(
                "tmpTryOrder", this.tmpTryOrder);
        // The zoom values come from the controller's live state, not from the saved* fields. As a
        // result, the position the user left is what onWindowFocusChanged restores after
        // recreation.
        outState.putFloat(
                "translationX", this.templateTransformer.getTranslationX());
        outState.putFloat(
                "translationY", this.templateTransformer.getTranslationY());
        outState.putFloat(
                "scale", this.templateTransformer.getScale());
        outState.putBoolean(
                "saved", this.saved);
        outState.putSerializable(
                "productType", this.productType);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Logged on every start, including each return from a child activity such as login, store,
        // share or order.
        EventLogSender.logPlainEvent(this, "N_プレビュー");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Sizing waits for window focus because view heights are only known after layout. The work
        // runs again on every later focus gain, and the bounds comparison below keeps repeats from
        // resetting the zoom.
        if (hasFocus) {
            final RelativeLayout layoutTemplateArea
                    = (RelativeLayout) this.findViewById(
                    R.id.layout_preview_template_area);
            final ImageView imageTemplate
                    = (ImageView) this.findViewById(
                    R.id.image_preview_template);
            final RelativeLayout layoutTemplate
                    = (RelativeLayout) this.findViewById(
                    R.id.layout_preview_template);

            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(metrics);

            // toimg is the card's width-to-height ratio. For Print it is the swapped print frame
            // size divided by the unswapped one; every other type uses a fixed constant.
            float toimg;
            if (this.productType == ProductList.Type.Print) {
                toimg = (float) LayoutDimens.getPrintFrameSizeSwapped(this, 0)
                        / LayoutDimens.getPrintFrameSize(this, 0);
            } else {
                toimg = 0.70251715f;
            }

            // Eight density-independent pixels per side are reserved, truncated to an int before
            // doubling. Example: at density 2.75, 8 × 2.75 = 22.0 becomes 22, so 44 px are
            // reserved.
            int paddingLeftRight = (int)(metrics.density * 8) * 2;

            int layoutHeight = layoutTemplate.getHeight();
            // Width first follows from the layout's current height. If that width does not fit the
            // area, the height is derived from the width instead. Example with toimg 0.7: height
            // 1000 gives width 700; if only 600 px are available, the height becomes round(600 /
            // 0.7) = 857 and the width becomes 600.
            int layoutWidth = Math.round(layoutHeight * toimg);

            int deviceWidth = layoutTemplateArea.getWidth() - paddingLeftRight;

            if (layoutWidth > deviceWidth) {
                layoutHeight = Math.round(deviceWidth * (1f/toimg));
                layoutWidth = deviceWidth;
            }
            LayoutUtils.setLayoutSize(layoutTemplate, layoutWidth, layoutHeight);

            Rect translateTargetRect
                    = this.templateTransformer.getBounds();
            Rect rectangle = new Rect(
                    0,
                    0,
                    layoutWidth + 0,
                    layoutHeight + 0);

            // Zoom setup runs only when the sized rectangle differs from the controller's current
            // bounds. A later focus gain at the same size therefore keeps the user's zoom and pan
            // as they are.
            if (!rectangle.equals(translateTargetRect)) {
                Bitmap bitmap
                        = ImageViewUtils.getBitmap(imageTemplate);
                if (bitmap != null) {
                    Context context
                            = this.getApplicationContext();
                    DensityScreenScale densityScreenScale
                            = new DensityScreenScale(context);
                    // baseScale fits the card's full height into the layout: the layout height in
                    // default units divided by the bitmap's pixel height. setupTemplateTransform
                    // uses it both as the minimum scale and as the lower bound of the maximum.
                    this.baseScale
                            = densityScreenScale.toDefaultUnits
                            (layoutHeight) / bitmap.getHeight();

                    // A scale restored from the saved-instance bundle wins over the fitting scale.
                    // A value of zero means none was saved, so the card starts fully visible.
                    this.setupTemplateTransform(
                            ((this.savedScale != 0.0f)
                                    ? this.savedScale
                                    : this.baseScale));
                    // The order is fixed: configure scale and sizes, then set and update the
                    // bounds, then apply the restored translations last.
                    this.templateTransformer.setBounds
                            (rectangle);
                    this.templateTransformer.updateBounds(false);
                    this.templateTransformer.setTranslationX
                            (this.savedTranslationX);
                    this.templateTransformer.setTranslationY
                            (this.savedTranslationY);
                }
                // The area becomes visible whenever the bounds change, even if the image view has
                // no bitmap yet.
                layoutTemplateArea.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Saves in place. A write happens only when saved is false, and the result is the saved-info
     * message, or leaving to the top when moveToTop is set.
     */
    private void showSavedInfo(boolean moveToTop) {
        this.showSaveDialog(
                R.string.preview_saved_info_message, moveToTop);
    }

    /**
     * saveType starts at 0 to match the item preselected in the list. Tapping an item only records
     * its index, and OK acts on it: 0 saves in place through showSavedInfo, 1 saves a copy through
     * saveAsReplication. Any other index does nothing.
     */
    private void showSaveTypeDialog(final boolean moveToTop) {
        this.saveType
                = 0;
        AlertDialog.Builder builder
            = createDialogBuilder();
        builder.setTitle(R.string.select_saved_type_message);
        builder.setCancelable(false);
        builder.setSingleChoiceItems(R.array.select_save_type,
                0,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            DialogInterface dialog,
                            int index) {
                        saveType = index;
                    }
                });
        builder.setNegativeButton(
                R.string.common_cancel,
                null
        );
        builder.setPositiveButton(
                R.string.common_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            DialogInterface dialog,
                            int index) {
                        switch (saveType) {
                            case 0: {
                                showSavedInfo(moveToTop);
                                break;
                            }
                            case 1: {
                                saveAsReplication(moveToTop);
                                break;
                            }
                        }
                    }
                }
        );
        // The dismiss listener runs after OK as well as after Cancel. It releases the key the
        // caller added: 2 from onTopClicked when moveToTop is true, 3 from onSaveClicked
        // otherwise.
        builder.setOnDismissListener(
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        touchLockManager.removeLockKey((moveToTop) ? 2 : 3);
                    }
                }
        );
        AlertDialog dialog
            = builder.create();
        dialog.show();

    }

    /**
     * Logs which order kind was chosen and then starts it. In data-ready mode this is a try order,
     * otherwise a normal order.
     */
    private void goOrder() {
        final YearCardApplication application
            = (YearCardApplication) this.getApplication();

        Bundle params = new Bundle();
        params.putString("order", application.isDataReady() ? "otameshi" : "order");
        EventLogSender.logEventWithParams(this, "go_order", params);

        startOrder(application.isDataReady());
    }

    /**
     * Opens login as a bottom-slide modal under request code 6. On RESULT_OK, onActivityResult
     * clicks the print button again after 400 ms, so the print flow resumes with the new login.
     */
    private void startLogin() {

        Intent intent
                = new Intent(this, LoginActivity.class);
        intent.putExtra("isOnMultiPrint", true);
        this.startActivityForResult(intent, 6);
        this.overridePendingTransition(
                R.animator.common_slide_in_bottom, R.animator.common_slide_no_move);
    }

    /**
     * At most one print dialog is open at a time: printDialog is non-null while either the
     * selection dialog or this one shows, and it is reset on dismiss. Yes opens the store page for
     * the plugin that was chosen.
     */
    private void showPrintPluginDialog(final PrintUtil.PluginType type) {
        if (printDialog != null) return;
        AlertDialog.Builder builder = DialogUtil.createBuilder(this);
        builder.setMessage(R.string.dialog_not_install_print_plugin_message);
        builder.setPositiveButton(R.string.common_yes, (di, i) -> {
            startActivity(ExternalIntents.createStoreIntent(type.getType()));
        });
        builder.setNegativeButton(R.string.common_no, null);
        builder.setOnDismissListener(di -> printDialog = null);
        printDialog = builder.create();
        printDialog.show();
    }

    /**
     * Index of the last tapped item in the plugin list. OK reads it to pick the PluginType.
     */
    private int printPluginIndex = 0;
    private AlertDialog printDialog;
    private void showPrintSelectDialog() {
        if (printDialog != null) return;
        // Items are built from every PrintUtil.PluginType in declaration order, so an item's index
        // equals the enum ordinal that OK looks up again.
        String[] items = new String[PrintUtil.PluginType.values().length];
        for (int i = 0; i < PrintUtil.PluginType.values().length; i++) {
            items[i] = PrintUtil.PluginType.values()[i].getPrintName();
        }

        AlertDialog.Builder builder
                = DialogUtil.createBuilder(this);
        builder.setTitle(R.string.dialog_print_select_title);
        builder.setSingleChoiceItems(items, 0, (di, i) -> {
            printPluginIndex = i;
        });
        builder.setPositiveButton(R.string.common_ok, (di, i) -> {
            // printDialog is cleared first, because showPrintPluginDialog returns at once while it
            // is non-null. The dismiss listener that also clears it runs only after this handler.
            printDialog = null;
            if (PrintUtil.isPluginInstalled(this, PrintUtil.PluginType.values()[printPluginIndex])) {
                // With the plugin installed, the unframed templateBitmap is printed through the
                // support PrintHelper. The arguments select fit scaling, portrait orientation and
                // color mode (PrintHelper constants 1, 2 and 2). The completion callback does
                // nothing.
                PrintHelper printer = new PrintHelper(this);
                printer.setScaleMode(1);
                printer.setOrientation(2);
                printer.setColorMode(2);
                printer.printBitmap("otameshi_print", templateBitmap, () -> {});
            } else {
                showPrintPluginDialog(PrintUtil.PluginType.values()[printPluginIndex]);
            }
        });
        builder.setNegativeButton(R.string.common_cancel, null);
        builder.setOnDismissListener(di -> printDialog = null);
        printDialog = builder.create();
        printDialog.show();
    }

    private void showTemplatePreview() {
        final Context context
                = this.getApplicationContext();

        // Despite its name, this local holds the translate-target layout. It is the view resized
        // at the end to match the image.
        RelativeLayout layoutTemplateArea
                = (RelativeLayout) this.findViewById(
                R.id.layout_preview_translate_target);
        ImageView image
                = (ImageView) this.findViewById(R.id.image_preview_template);

        // The image view gets the framed copy from createPrintBitmap, while templateBitmap itself
        // stays unframed for saving and printing.
        image.setImageBitmap(this.createPrintBitmap(this.templateBitmap, this.productType));

        LayoutUtils.getLayoutSize(image);
        // The image view is sized to its bitmap and scaled to default units. The translate target
        // then takes the same pixel size, so the zoom controller works on the framed image's
        // bounds.
        ImageViewUtils.fitToBitmap(image);

        DensityScreenScale densityScreenScale
                = new DensityScreenScale(context);
        densityScreenScale.fitImageDefault(image);

        Point point = LayoutUtils.getLayoutSize(image);
        LayoutUtils.setLayoutSize(
                layoutTemplateArea,
                point.x, point.y);
    }

    /**
     * Wraps the card in a product frame. A null source returns null. Any type other than Print or
     * Silver returns the source object itself rather than a copy. Print and Silver return a new
     * ARGB_8888 bitmap.
     */
    private Bitmap createPrintBitmap(Bitmap src, ProductList.Type type) {
        Bitmap bitmap = null;
        Canvas canvas = null;
        if (src == null) {
            return null;
        }
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        if (type == ProductList.Type.Print) {
            bitmap = Bitmap.createBitmap(
                    LayoutDimens.getPrintFrameSizeSwapped(this, 0),
                    LayoutDimens.getPrintFrameSize(this, 0),
                    Bitmap.Config.ARGB_8888);
            // The card is placed inside the print frame with half the silver size differences as
            // its offset. Example: X and Y differences of 40 and 30 place its top-left corner at
            // (20, 15). The cover is then stretched over the whole canvas and recycled once drawn.
            int shift_x = LayoutDimens.getSilverDiffForX(this, 0) / 2;
            int shift_y = LayoutDimens.getSilverDiffForY(this, 0) / 2;
            canvas = new Canvas(bitmap);
            canvas.drawBitmap(src, shift_x, shift_y, paint);
            Bitmap cover_print = BitmapFactory.decodeResource(this.getResources(), R.drawable.print_cover);
            canvas.drawBitmap(
                    cover_print,
                    new Rect(0, 0, cover_print.getWidth(), cover_print.getHeight()),
                    new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), paint);
            cover_print.recycle();
        } else if (type == ProductList.Type.Silver) {
            // The Silver canvas uses the swapped silver size. The card is drawn at the origin
            // without an offset, and silver_cover is stretched over it and recycled.
            bitmap = Bitmap.createBitmap(LayoutDimens.getSilverSizeSwapped(this, 0),
                                            LayoutDimens.getSilverSize(this, 0),
                                            Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            canvas.drawBitmap(src, 0, 0, paint);
            Bitmap coverSilver = BitmapFactory.decodeResource(this.getResources(), R.drawable.silver_cover);
            canvas.drawBitmap(
                    coverSilver,
                    new Rect(0, 0, coverSilver.getWidth(), coverSilver.getHeight()),
                    new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), paint);
            coverSilver.recycle();
        } else {
            return src;
        }
        return bitmap;
    }

    /**
     * Only orderLimit reaches the launcher. The card list is rebuilt from the intent and
     * cardIdentifier, which SaveLoader has already set by the time OrderLoaderCallbacks calls this
     * method.
     */
    void startOrderFlow(
            String identifier,
            int orderEnable,
            String orderDesc,
            String noOrderDesc,
            int orderLimit) {
        OrderLauncher.startOrderWithNextAction(this, this, buildOrderCardList(), orderLimit, 1);
    }

    private void setupTemplateTransform(double scale) {
        final Context context
                = this.getApplicationContext();

        final RelativeLayout layoutTarget
                = (RelativeLayout) this.findViewById(
                R.id.layout_preview_translate_target);
        ImageView image
                = (ImageView) this.findViewById(R.id.image_preview_template);

        // Reconfigures the controller from scratch on every call. It refreshes it, enables
        // scaling, panning and limits, and passes the lock manager with page keys 101 and 102.
        // Then it sets the scale range and sizes, and sets the requested scale last.
        this.templateTransformer.refresh();
        this.templateTransformer.setScaleEnabled(true);
        this.templateTransformer.setPanEnabled(true);
        this.templateTransformer.setLimitEnabled(true);
        this.templateTransformer.setPageCallback(
                this.touchLockManager, 101, 102);

        float density
                = DisplayUtils.getDensity(context);
        this.templateTransformer.setMinScale
                (this.baseScale);
        // The maximum scale is density / 3 × 2.5, but never below baseScale. Density 3 gives 2.5
        // and density 2 gives about 1.67. When baseScale is larger, minimum and maximum are equal
        // and the card cannot zoom past its fit.
        this.templateTransformer.setMaxScale
                (Math.max(
                        this.baseScale, density / 3.f * 2.5f));

        Point surface
                = LayoutUtils.getLayoutSize(layoutTarget);
        Point image_size
                = LayoutUtils.getLayoutSize(image);
        this.templateTransformer.setTargetSize(surface);
        this.templateTransformer.setImageSize(image_size);
        this.templateTransformer.setScale((float) scale);
    }

    private boolean shouldSaveCard() {
        final Intent intent
                = this.getIntent();
        final CardEditCardInfo editCardInfo
                = intent.getParcelableExtra("cardInfo");
        final String templateStringIdentifier
                = intent.getStringExtra("templateId");
        // Returns true when the current edit lists, template id, card info and product type differ
        // from what is stored for cardIdentifier. onCreate inverts the result into saved.
        return CardChangeChecker.isCardChanged(
                this, this.cardIdentifier,
                editCardInfo, templateStringIdentifier,
                this.editImageItems,
                this.editLabelItems,
                this.editStampItem,
                this.selectImageItems,
                this.editImageStampItems,
                this.editBackgroundItem,
                this.productType);
    }

    public static CardRenderer buildCardRenderer(
            Context context,
            String templateName,
            CardEditCardInfo editCardInfo,
            List<CardEditImageItem> editImageItems,
            List<CardEditLabelItem> editLabelItems,
            CardEditStampItem editStampItem,
            List<CardEditImageStampItem> editImageStampItems,
            CardEditBackgroundItem editBackgroundItem,
            Cancellable cancellable) {
        // Static so background loaders can call it without an activity instance. It forwards to
        // OrderCardLoader.buildCard with both boolean flags set to true and the caller's
        // Cancellable.
        return OrderCardLoader.buildCard(
                context, true, templateName,
                editImageItems, editLabelItems, editStampItem,
                editImageStampItems, editBackgroundItem,
                true, cancellable);
    }

    private ArrayList<OrderCardItem> buildOrderCardList() {
        Intent intent
                = this.getIntent();
        String templateStringIdentifier
                = intent.getStringExtra("templateId");
        CardEditCardInfo editCardInfo
                = (CardEditCardInfo) intent.getParcelableExtra("cardInfo");

        // The order list always holds exactly one selected item for this card: cardType carries
        // the card identifier and comment carries the template id from the intent.
        ArrayList<OrderCardItem> orderCardList
            = new ArrayList<>();
        OrderCardItem orderCardItem
            = new OrderCardItem();
        orderCardItem.cardType = this.cardIdentifier;
        orderCardItem.comment = templateStringIdentifier;
        orderCardItem.selected = true;
        orderCardList.add(orderCardItem);
        return orderCardList;
    }

    /**
     * 注文方法の選択ダイアログを表示。
     */
    private void showOrderSheet() {
        TryOrderSelectDialogFragment dialog
            = TryOrderSelectDialogFragment.newInstance();

        dialog.setListener(new TryOrderSelectDialogFragment.OrderChoiceListener() {
            @Override
            public void onChoice(final boolean tryOrder) {
                // Marks the order as started from this screen before either branch runs.
                EventLog.OrderFlow prev = YearCardApplication.currentOrderFlow;
                YearCardApplication.currentOrderFlow = EventLog.OrderFlow.Preview;
                // A try order first goes through SnsShareHelper.proceed and starts only in its
                // onShared callback, while a normal order starts at once. Inside each branch the
                // ternary can yield only one label: actionsheet_otameshi for try orders,
                // actionsheet_order otherwise.
                if (tryOrder) {
                    SnsShareHelper.proceed(PreviewActivity.this, new SnsShareHelper.SnsShareCallback() {
                        @Override
                        public void onShared() {
                            Bundle params = new Bundle();
                            params.putString("order", tryOrder ? "actionsheet_otameshi" : "actionsheet_order");
                            EventLogSender.logEventWithParams(
                                    getApplicationContext(), "go_order", params);

                            startOrder(tryOrder);
                        }
                    });
                } else {
                    Bundle params = new Bundle();
                    params.putString("order", tryOrder ? "actionsheet_otameshi" : "actionsheet_order");
                    EventLogSender.logEventWithParams(
                            getApplicationContext(), "go_order", params);

                    startOrder(tryOrder);
                }
            }
        });

        dialog.show(
            getSupportFragmentManager(), null);
    }

    /**
     * 注文開始。
     *
     * @param tryOrder 試し注文/通常注文
     */
    private void startOrder(final boolean tryOrder) {
        YearCardApplication app
            = (YearCardApplication) this.getApplication();

        // Key 5 is added before the enabled check so every exit has a key to release. The exits
        // are the disabled message, No, the order flow's activity result and the save loader's
        // cancel.
        this.touchLockManager
            .addLockKey(5);
        EventLogSender.logEventWithSuffix(this, "N_プレビュー", "N_04_注文する");

        if (!this.checkOrderEnabled()) {
            // 注文禁止のダイアログは checkOrderEnabled で表示される。
            return;
        }

        this.tryOrderMode
            = tryOrder;

        // The application-wide data-ready flag is switched to the chosen mode for the length of
        // the flow. No, onOrderDismissed and request codes 4 and 5 put tmpTryOrder back.
        app.setDataReady(tryOrder);

        int messageResId;
        // The confirmation text depends on the mode. Try mode gets the try-order text. A normal
        // order says whether the card is already stored or will be saved first.
        if (tryOrder
                || app.isDataReady()) {
            messageResId =
                    R.string.preview_to_card_order_try_confirm_message;
        } else {
            if (this.saved) {
                messageResId =
                        R.string.preview_to_card_order_confirm_message;
            } else {
                messageResId =
                        R.string.preview_to_card_order_with_save_confirm_message;
            }
        }
        AlertDialog.Builder builder
            = createDialogBuilder();
        builder.setMessage(messageResId);
        builder.setNegativeButton(
                R.string.common_no,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            DialogInterface dialog,
                            int index) {
                        // 試し注文モードを元に戻してからアンロック。
                        app.setDataReady(tmpTryOrder);
                        touchLockManager.removeLockKey(5);
                    }
                }
        );
        builder.setPositiveButton(
                R.string.common_yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            DialogInterface dialog,
                            int index) {
                        // A stored card launches the order right away with orderLimit 1. An
                        // unsaved card starts loader 3 instead, which saves first;
                        // OrderLoaderCallbacks then launches with the limit taken from the order
                        // parameters.
                        if (saved) {
                            List<String> cardIdentifierList
                                = new ArrayList<>();
                            cardIdentifierList.add(
                                    cardIdentifier);

                            ArrayList<OrderCardItem> orderCardItemList
                                    = buildOrderCardList();
                            OrderLauncher.startOrderWithNextAction(
                                    PreviewActivity.this,
                                    PreviewActivity.this,
                                    orderCardItemList, 1, 1);
                        } else {
                            Bundle bundle = null;

                            // カードを保存してから注文
                            LoaderManager lm
                                = LoaderManager.getInstance(
                                    PreviewActivity.this);
                            lm.initLoader(3, bundle,
                                new OrderLoaderCallbacks(
                                    PreviewActivity.this));
                        }
                    }
                }
        );
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Returns true when orderEnableType is null. Otherwise OrderHelper judges whether the intent's
     * template id can be ordered. If it cannot, a non-cancelable message is shown whose OK
     * releases key 5, which startOrder added before calling here.
     */
    private boolean checkOrderEnabled() {
        YearCardApplication application
                = (YearCardApplication) this.getApplication();
        Context context
                = this.getApplicationContext();
        Intent intent
                = this.getIntent();
        OrderParam orderParam
                = ParameterLoader.getOrderParam(context);
        if (orderParam.orderEnableType != null
                && !OrderHelper.isOrderable(
                        context, application, orderParam, null, null,
                        intent.getStringExtra("templateId"))) {
            String message = context.getString(
                    R.string.card_order_not_enable_template_message);
            AlertDialog.Builder builder
                    = createDialogBuilder();
            builder.setMessage(message);
            builder.setPositiveButton(
                    R.string.common_ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(
                                DialogInterface dialog,
                                int index) {
                            touchLockManager.removeLockKey(5);
                        }
                    });
            builder.setCancelable(false);
            builder.show();
            return false;
        }
        return true;
    }

    private void showSaveDialog(int messageResId, final boolean moveToTop) {
        // If the card is already stored, the database is skipped: moveToTop finishes back to the
        // top, otherwise the saved message is shown. If it is unsaved, loader 4 (save, then leave)
        // or loader 1 (save, then show messageResId) starts. Finished loaders are destroyed, so
        // the next save creates a fresh one.
        if (this.saved) {
            if (moveToTop) {
                this.finishWithBackTo();
            } else {
                String alertTitle = null;
                String alertMessage = null;
                String alertOKButton = null;
                String alertLaterButton = null;
                // The save counter advances even on this path, where nothing is written.
                final boolean showReview = this.showReviewDialogIfNeeded();
                if (showReview) {
                    Context context = this.getApplicationContext();
                    ReviewParam.TypeData type1 = ParameterLoader.getReviewParam(context).type1;
                    alertTitle = type1.alertTitle;
                    alertMessage = type1.alertMessage;
                    alertOKButton = type1.alertOKButton;
                    alertLaterButton = type1.alertLaterButton;
                }

                this.showSaveResultDialog(messageResId, showReview, alertTitle,
                        alertMessage, alertOKButton, alertLaterButton);
            }
        } else {
            LoaderManager lm = LoaderManager.getInstance(this);
            lm.initLoader(
                    (moveToTop ? 4 : 1),
                    null,
                    moveToTop ? new SaveCompleteLoaderCallbacks(this) : new SaveCardLoaderCallbacks(this, messageResId));
        }
    }

    private void showShareDialog(boolean addressStampVisible) {
        Context applicationContext
                = this.getApplicationContext();
        String templateId
                = this.getIntent().getStringExtra("templateId");
        SNSShareParam sharerReplace
                = ParameterLoader.getSNSShareParam(applicationContext);

        // Share target ids 2 and 3 are left out when linePostEnable or mailPostEnable is 0.
        // targets keeps the remaining ids in the same order as the labels, so a tapped index maps
        // back to its id.
        List<Integer> blackList
                = new ArrayList<>();
        if (sharerReplace.linePostEnable == 0) {
            blackList.add(2);
        }
        if (sharerReplace.mailPostEnable == 0) {
            blackList.add(3);
        }

        final List<Integer> targets
                = ShareIntents.getAvailableShareTargets(applicationContext, blackList);
        final List<? extends CharSequence> labels
                = ShareIntents.getShareTargetLabels(applicationContext, targets);
        final CharSequence[] items
                = labels.toArray(new CharSequence[0]);

        AlertDialog.Builder builder
                = createDialogBuilder();
        builder.setTitle(R.string.common_choose_app);
        builder.setItems(
                items,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            DialogInterface dialog,
                            int index) {
                        int value
                                = (targets.get(index));
                        // Every share pick is logged with the template id, under the same event
                        // names as a new save and with value 0.
                        EventLogSender.logSelectContentWithValue(
                                PreviewActivity.this, "N_プレビュー",
                                "N_06_新規保存", templateId, "0");

                        // Loader 5 renders and stores the share image. Key 4 stays held until the
                        // share activity returns under request code 2, or until the loader is
                        // canceled.
                        Bundle args = new Bundle();
                        args.putBoolean("addressStampVisible", addressStampVisible);
                        LoaderManager lm
                                = LoaderManager.getInstance(PreviewActivity.this);
                        lm.initLoader(
                                5, args,
                                new SnsShareLoaderCallbacks(
                                        PreviewActivity.this, value));
                    }
                }
        );
        builder.setCancelable(true);
        // Only cancelling the chooser releases key 4 here. Picking an item leaves the key to the
        // share loader's path.
        builder.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        touchLockManager.removeLockKey(4);
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showConfirmDialog(String alertTitle, String alertMessage,
                                   String alertOKButton, String alertLaterButton,
                                   DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnClickListener laterListener) {
        // The dialog cannot be cancelled, so the user must pick one of the two buttons.
        AlertDialog.Builder builder
                = createDialogBuilder();
        builder.setTitle(alertTitle);
        builder.setMessage(alertMessage);
        builder.setPositiveButton(alertOKButton, okListener);
        builder.setNegativeButton(alertLaterButton, laterListener);
        builder.setCancelable(false);
        builder.show();
    }

    private void showSaveResultDialog(final int messageResId,
                                      final boolean showReview, final String alertTitle,
                                      final String alertMessage, final String alertOKButton,
                                      final String alertLaterButton) {
        // With a rating prompt, OK swaps key 3 for key 7 and opens this app's store page under
        // request code 3, whose result removes key 7. Later only removes key 3. Without a prompt,
        // Close removes key 3.
        AlertDialog.Builder alert = createDialogBuilder();
        alert.setMessage(messageResId);
        alert.setPositiveButton(R.string.common_close,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (showReview) {
                            showConfirmDialog(alertTitle, alertMessage,
                                    alertOKButton, alertLaterButton,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            touchLockManager.addLockKey(7);
                                            touchLockManager.removeLockKey(3);
                                            Intent intent =
                                                    ExternalIntents.createStoreIntent(getPackageName());
                                            PreviewActivity.this.startActivityForResult(
                                                    intent, 3);
                                        }
                                    }, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            touchLockManager.removeLockKey(3);
                                        }
                                    }
                            );
                        } else {
                            touchLockManager.removeLockKey(3);
                        }
                    }
                });
        alert.setCancelable(false);
        alert.show();
    }

    private void saveAsReplication(boolean moveToTop) {
        // Clearing cardIdentifier makes SaveLoader treat the card as new. The card and every child
        // row get fresh UUIDs, so the copy shares no rows with the original. saved is cleared so
        // showSaveDialog runs the loader instead of skipping.
        this.cardIdentifier = null;
        this.saved = false;

        this.showSaveDialog(
                R.string.preview_copy_info_message, moveToTop);
        EventLogSender.logPlainEvent(this, "save_replication");
    }

    /**
     * レビュー依頼用のカウンタを更新します。
     */
    boolean showReviewDialogIfNeeded() {
        // Advances a save counter that cycles 0, 1, 2, 0. A stored value of 2 or more resets it to
        // 0 and, when the app flag reviewEnable is 1, sets the top-screen rating flag; smaller
        // values go up by one. Both counters receive the same next value. It returns false on
        // every path, so the showReview branches of its callers are not reached through it.
        Context context = this.getApplicationContext();
        int reviewCount = AppPrefs.getSaveCount(context);
        AppFlagList appFlagList = ParameterLoader.getAppFlagList(context);
        int nextCount;
        if (reviewCount >= 2) {
            if (appFlagList != null && appFlagList.reviewEnable == 1) {
                AppPrefs.setReviewMessageOnTop(context, true);
            }
            nextCount = 0;
        } else {
            nextCount = reviewCount + 1;
        }
        String reviewedVersion = AppPrefs.getReviewMessageAppVersionName(context);
        if (reviewedVersion != null) {
            reviewedVersion.equals(PackageInfoUtil.getVersionName(context));
        }
        AppPrefs.setSaveCount(context, nextCount);
        AppPrefs.setSaveCountAfterTopReviewMessage(context, nextCount);
        return false;
    }

    /**
     * Performs one full card save and returns what the three callbacks classes need afterwards.
     * Each callbacks class holds LOCK while it constructs one of these loaders.
     */
    private static class SaveLoader
            extends AsyncTaskLoader<SaveLoader.SaveResult> {
        /**
         * Static, so one monitor is shared by every SaveLoader. Building a loader and deleting
         * card data both hold it.
         */
        private static final Object LOCK = new Object();
        private final WeakReference<PreviewActivity> activityRef;
        /**
         * Only when this is true is SaveResult filled with the order parameters that
         * startOrderFlow takes.
         */
        private final boolean tryOrder;
        private volatile boolean loadCancelled;
        /** True while saving a card that has never been stored before. */
        private boolean createdCard;

        private static class SaveResult {
            public String cardIdentifier;
            public int orderEnable;
            public String orderDesc;
            public String noOrderDesc;
            public int orderLimit;
            public boolean showReview;
            public String alertTitle;
            public String alertMessage;
            public String alertOKButton;
            public String alertLaterButton;
        }

        /**
         * Returns an empty title for stamp types missing from the parameter map. Only the
         * save_stamp log uses the result.
         */
        private String getAddressStampTitle (Context context, int type) {
            AddressStampDataParam stamps = ParameterLoader.getAddressStampDataParam(context);
            if (!stamps.items.containsKey(type)) {
                return "";
            }

            return stamps.items.get(type).title;
        }
        /**
         * A linear scan of the horizontal list. Any type not listed counts as vertical in the
         * save_stamp log.
         */
        private boolean isHorizontalStamp(Context context, int type) {
            AddressStampList addressStampList = ParameterLoader.getAddressStampList(context);
            for (String item : addressStampList.horizontalList) {
                if (AddressStampList.getNoFromName(item) == type) {
                    return true;
                }
            }
            return false;
        }

        SaveLoader(
                PreviewActivity activity,
                boolean tryOrder) {
            // The loader keeps the application context and only a weak reference to the activity.
            super(activity.getApplicationContext());
            this.activityRef
                    = new WeakReference<>(activity);
            this.tryOrder = tryOrder;
            this.loadCancelled = false;
        }

        /**
         * Removes the card row and its images together, under the class-wide lock. A card that
         * was already stored before this save is kept.
         */
        private void deleteCardData(String cardStringID) {
            if (!this.createdCard) {
                return;
            }
            // The card row and its thumbnail are removed together while the shared lock is held.
            synchronized(SaveLoader.LOCK) {
                Context context = this.getContext();
                CardTableAccessor accessor
                        = new CardTableAccessor(context);
                accessor.deleteCard(cardStringID);
                BitmapCompositor.deleteThumbnail(context, cardStringID);
            }
        }

        boolean isLoadCancelled() {
            return this.loadCancelled;
        }

        /**
         * Runs off the main thread and reads the activity's edit lists directly. It writes the
         * card image, then the card row, then every child row. Each stage checks loadCancelled. A
         * cancel right after rendering only recycles the bitmap. Once the card image is on disk, a
         * cancel of a new card also removes the card data through deleteCardData.
         */
        @Override
        public SaveResult loadInBackground() {
            // Edit state is read from the activity's fields at the start. The lists are the
            // activity's own objects, and the new identifiers are written back into them at the
            // end.
            PreviewActivity activity = this.activityRef.get();
            Context context = activity.getApplicationContext();

            Intent intent
                    = activity.getIntent();
            Resources resources
                    = context.getResources();

            String cardStringID
                    = activity.cardIdentifier;
            CardEditCardInfo editCardInfo
                    = intent.getParcelableExtra("cardInfo");
            String templateName
                    = intent.getStringExtra("templateName");
            String templateStringID
                    = intent.getStringExtra("templateId");

            List<CardEditImageItem> editImageItems
                    = activity.editImageItems;
            List<CardEditLabelItem> editLabelItems
                    = activity.editLabelItems;
            CardEditStampItem editStampItem
                    = activity.editStampItem;
            List<SelectPhotoImageItem> selectImageItems
                    = activity.selectImageItems;
            List<CardEditImageStampItem>
                    editImageStampItems = activity.editImageStampItems;
            BackgroundSetting  editBackgroundItem
                    = activity.editBackgroundItem;

            // A null identifier means the card was never stored. It gets a fresh UUID, and
            // createdCard lets deleteCardData remove it if the save is canceled.
            boolean created = (cardStringID == null);
            this.createdCard = created;

            String newCardStringID;
            if (created) {
                newCardStringID
                        = UUID.randomUUID().toString();
            } else {
                newCardStringID
                        = cardStringID;
            }

            CardRenderer cardRenderer
                = new CardRenderer(context);
            // Save render settings: mode 1, no placeholders, white background, enhancement on. The
            // Cancellable lets the renderer stop once loadCancelled is set.
            cardRenderer.setMode(1);
            cardRenderer.setTemplateId(templateName);
            cardRenderer.setShowPlaceholders(false);
            cardRenderer.setItems(editImageItems);
            cardRenderer.setTextItems(editLabelItems);
            cardRenderer.setStamp(editStampItem);
            cardRenderer.setImageStamps(editImageStampItems);
            cardRenderer.setBackground(editBackgroundItem);
            cardRenderer.setWhiteBackground(true);
            cardRenderer.setEnhanced(true);
            cardRenderer.render(new Cancellable() {
                @Override
                public boolean isCancelled() {
                    return SaveLoader.this.loadCancelled;
                }
            });

            Bitmap bitmap = cardRenderer.getResult();

            if (this.loadCancelled) {
                if (bitmap != null) {
                    bitmap.recycle();
                }
                return null;
            }

            // The rendered bitmap serves only as the thumbnail and is recycled right after being
            // written.
            BitmapCompositor.saveThumbnail(
                    context, newCardStringID, bitmap);
            bitmap.recycle();

            // From here on the card image exists on disk, so every cancel path removes a new
            // card's data before returning null.
            if (this.loadCancelled) {
                this.deleteCardData(newCardStringID);
                return null;
            }

            // Only an update has stored child rows for this identifier to clear; they are written
            // again below. A new card has none yet.
            if (cardStringID != null) {
                new CardTableAccessor(context).deleteCardContents(cardStringID);
            }

            PhotoContentsFacade<DBCard> cardFacade
                = new PhotoContentsFacade<>(
                    context, new DBCard[0]);
            DBCard card = null;
            boolean isNew = true;

            // An identifier whose row no longer exists is handled as new: isNew stays true, yet
            // the card keeps its old identifier. createdCard is false in that case, so a cancel
            // would not delete the card.
            if (cardStringID != null) {
                card = cardFacade.findContent(
                    cardStringID);
                if (card != null) {
                    isNew = false;
                }
            }

            // The category name is looked up only for the logs below.
            String productTypeKey =
                    ParameterLoader.getLargeCategoryList(context).getCategoryNameByTemplateNo(context, templateStringID);

            // 保存パターン
            boolean changeTemplate = false;
            // -- 1.新規保存
            if (isNew) {
                // A new save logs the template id, its category and how many times the template
                // was changed, with 0 when the extra is absent. An existing card whose template id
                // differs logs a template change instead.
                int changeTemplateCount = intent.getIntExtra(
                        "changeTemplateCount", 0);

                EventLogSender.logSelectContentTyped(activity, "N_プレビュー", "N_06_新規保存", templateStringID);
                EventLogSender.logSelectContentTyped(activity, "N_プレビュー", "N_07_新規保存_カテゴリ", productTypeKey);
                EventLogSender.logSelectContentTyped(activity, "N_プレビュー", "N_10_新規保存_テンプレート変更回数", Long.toString(changeTemplateCount));
                // -- 2.テンプレート変更
            } else if (!TextFormatUtil.equalsSafe(
                    templateStringID, card.templateStringID)) {
                changeTemplate = true;

                EventLogSender.logSelectContentTyped(activity, "N_プレビュー", "N_08_テンプレート変更", templateStringID);
                EventLogSender.logSelectContentTyped(activity, "N_プレビュー", "N_09_テンプレート変更_カテゴリ", productTypeKey);
            }

            if (isNew) {
                card = new DBCard();
                // A new card takes its creation date from editCardInfo, so the cardInfo extra must
                // be present for a first save.
                card.creationDate
                    = editCardInfo.startDate;

                card.layoutVersion = 2;
            }

            // The download info is built from the S3 template-base bucket path, a file name
            // formatted with the template id, and the id itself. It is rebuilt only for new cards
            // and template changes.
            if (isNew || changeTemplate) {
                card.dlInfo = TemplateDownloadInfo.createS3Info(
                    S3Util.getBucketPath(
                            S3Util.BucketType.JSON_TEMPLATES_BASES),
                        resources.getString(R.string.file_name_template_base_no_zip, templateStringID),
                        templateStringID).toJson();
            }

            card.productType = activity.productType.getTypeId();

            Date now
                = new Date(System.currentTimeMillis());

            card.identifier
                = newCardStringID;
            card.created
                = true;
            card.templateStringID
                = templateStringID;
            card.lastUpdateDate
                = now;
            card.enhanced
                = true;
            // Order image MD5, URL and order product type are cleared on every save, new or
            // existing.
            card.orderImageMD5
                = null;
            card.orderImageURL
                = null;
            card.orderProductType
                = 0;
            cardFacade.saveContents(card);
            // The count taken after this save is reported later as complete_<count>.
            long cardCount = cardFacade.countContents();

            if (this.loadCancelled) {
                this.deleteCardData(newCardStringID);
                return null;
            }

            // The activity's front and back bitmaps are stored encrypted under the card identifier
            // with kinds 21 and 22.
            BitmapCompositor.saveEncryptedCard(
                    activity, 21, activity.templateBitmap, newCardStringID);

            BitmapCompositor.saveEncryptedCard(
                    activity, 22, activity.templateBackBitmap, newCardStringID);

            /**
             * 画像の保存
             */
            PhotoContentsFacade<DBSelectedPhoto> selectedPhotoFacade
                    = new PhotoContentsFacade<>(
                    context, new DBSelectedPhoto[0]);
            List<String> selectedPhotoIdList
                    = new ArrayList<>();
            List<String> photoIdList
                    = new ArrayList<>();
            List<String> photoEditInfoIdList
                    = new ArrayList<>();
            List<String> labelIdList
                    = new ArrayList<>();
            List<String> imageStampIdentifierList
                    = new ArrayList<>();

            // A single PNG quality from resources applies to every temporary image stored below.
            int tmpImageQuality = resources.getInteger(
                R.integer.common_tmp_image_quality);
            // 写真アプリ画像管理用DB更新
            for (int i = 0; i < selectImageItems.size(); i++) {
                SelectPhotoImageItem item
                        = selectImageItems.get(i);
                // The identifier is reused only for an existing card whose item already has one;
                // otherwise a new UUID is made.
                String storedIdentifier = null;
                if (isNew || item.photoIdentifier == null) {
                    storedIdentifier = UUID.randomUUID().toString();
                } else {
                    storedIdentifier = item.photoIdentifier;
                }
                byte[] imageBitmapBytes = null;
                boolean bitmapExists;
                // For an existing card, an item with a photo or temp-cache id first tries the
                // cached bitmap and falls back to decoding item.path. A new card always decodes
                // item.path.
                if (!isNew
                        && (item.photoIdentifier != null
                        || item.tempCacheIdentifier != null)) {
                    Bitmap tmpBitmap
                        = BitmapUtil.readCachedBitmap(
                            context,
                            item.getTmpBitmapCacheFileTitle());
                    if (tmpBitmap != null) {
                        imageBitmapBytes
                            = BitmapUtil.toPngBytes(
                                tmpBitmap, tmpImageQuality);
                        tmpBitmap.recycle();
                        bitmapExists = imageBitmapBytes != null;
                    } else {
                        BitmapHolder holder = new BitmapHolder(context);
                        holder.setPath(item.path);
                        holder.generate();
                        Bitmap holderBitmap
                                = holder.getBitmap();
                        if (holderBitmap != null) {
                            imageBitmapBytes
                                    = BitmapUtil.toPngBytes(
                                    holderBitmap, tmpImageQuality);
                            holderBitmap.recycle();
                            bitmapExists = true;
                        } else {
                            bitmapExists = false;
                        }
                    }
                } else {
                    BitmapHolder holder = new BitmapHolder(context);
                    holder.setPath(item.path);
                    holder.generate();
                    Bitmap holderBitmap
                            = holder.getBitmap();
                    if (holderBitmap != null) {
                        imageBitmapBytes
                                = BitmapUtil.toPngBytes(
                                holderBitmap, tmpImageQuality);
                        holderBitmap.recycle();
                        bitmapExists = true;
                    } else {
                        bitmapExists = false;
                    }
                }
                // A photo whose image cannot be produced is not saved, and any old row it had is
                // deleted.
                if (bitmapExists) {
                    DBSelectedPhoto selectedPhoto
                            = new DBSelectedPhoto();
                    selectedPhoto.identifier
                            = storedIdentifier;
                    selectedPhoto.assetIdentifier
                            = item.path;
                    selectedPhoto.card
                            = card;
                    selectedPhoto.tmpImage
                            = imageBitmapBytes;
                    selectedPhotoFacade.saveContents(selectedPhoto);
                } else {
                    // 画像が見つからなかった場合、DBから削除
                    if (item.photoIdentifier != null) {
                        selectedPhotoFacade.deleteContents(item.photoIdentifier);
                    }
                }
                // The identifier is added even when nothing was saved. This keeps
                // selectedPhotoIdList index-aligned with selectImageItems for the write-back loop.
                selectedPhotoIdList.add(storedIdentifier);
                if (this.loadCancelled) {
                    this.deleteCardData(newCardStringID);
                    return null;
                }
            }
            PhotoContentsFacade<DBPhoto> photoFacade
                    = new PhotoContentsFacade<>(
                    context, new DBPhoto[0]);
            PhotoContentsFacade<DBPhotoEditInfo> photoEditInfoFacade
                    = new PhotoContentsFacade<>(
                    context, new DBPhotoEditInfo[0]);

            // Every edit image always gets a DBPhoto row and a DBPhotoEditInfo row. For an
            // existing card the bytes come only from the cache file, and a missing file leaves
            // them null. An item with no path and no cache id also stores null bytes.
            for (CardEditImageItem item : editImageItems) {
                String photoIdentifier = null;
                String photoEditInfoIdentifier = null;
                if (isNew || item.photoIdentifier == null) {
                    photoIdentifier = UUID.randomUUID().toString();
                } else {
                    photoIdentifier = item.photoIdentifier;
                }
                if (isNew || item.getPhotoEditInfoIdentifier() == null) {
                    photoEditInfoIdentifier = UUID.randomUUID().toString();
                } else {
                    photoEditInfoIdentifier = item.getPhotoEditInfoIdentifier();
                }

                Bitmap itemBitmap = null;
                byte[] bitmapBytes = null;
                if (!isNew
                        && (item.photoIdentifier != null
                        || item.tempCacheIdentifier != null)) {
                    String bitmapCacheFilePath = FileUtil.getCachedFilePath(
                            context, item.getTmpBitmapCacheFileTitle());
                    if (!new File(bitmapCacheFilePath).exists()) {
                        // キャッシュファイルが無い場合は画像無し。
                        bitmapBytes = null;
                    } else {
                        itemBitmap = BitmapUtil.readCachedBitmap(
                                context, item.getTmpBitmapCacheFileTitle());
                        bitmapBytes = BitmapUtil.toPngBytes(itemBitmap, tmpImageQuality);
                        itemBitmap.recycle();
                    }
                } else if (item.path != null) {
                    BitmapHolder holder = new BitmapHolder(context);
                    holder.setPath(item.path);
                    holder.generate();
                    itemBitmap = holder.getBitmap();
                    if (itemBitmap != null) {
                        bitmapBytes = BitmapUtil.toPngBytes(itemBitmap, tmpImageQuality);
                        itemBitmap.recycle();
                    }
                }

                DBPhoto photo = new DBPhoto();
                photo.identifier = photoIdentifier;
                photo.assetIdentifier = item.path;
                photo.card = card;
                photo.tmpImage = bitmapBytes;
                photoFacade.saveContents(photo);

                DBPhotoEditInfo photoEditInfo
                        = new DBPhotoEditInfo();
                photoEditInfo.identifier = photoEditInfoIdentifier;
                photoEditInfo.rotation = item.rotation;
                photoEditInfo.scale = item.scale;
                photoEditInfo.enhanced = item.enhanced;
                // The translation is stored as "{x,y}". Example: offsets 12 and -5 give {12,-5}.
                photoEditInfo.translation
                    = String.format(
                        "{%1$d,%2$d}",
                        Integer.valueOf(
                            item.getTranslationX()),
                        Integer.valueOf(
                            item.getTranslationY()));
                photoEditInfo.photo = photo;
                photoEditInfoFacade.saveContents(photoEditInfo);

                // Both lists stay index-aligned with editImageItems, which the write-back loop
                // relies on.
                photoIdList.add(photoIdentifier);
                photoEditInfoIdList.add(photoEditInfoIdentifier);
                if (this.loadCancelled) {
                    this.deleteCardData(newCardStringID);
                    return null;
                }
            }

            /**
             * ラベル(文字)の保存
             */
            PhotoContentsFacade<DBLabel> labelFacade
                    = new PhotoContentsFacade<>(
                    context, new DBLabel[0]);

            // 更新で無くなった項目のラベルを削除
            if (!isNew) {
                // Old labels whose identifiers are absent from the edit list are deleted. Edit
                // labels with a null identifier are new and so match no old row.
                DBCard oldCard
                        = cardFacade.findContent(cardStringID);
                if (oldCard.labels != null &&
                        !oldCard.labels.isEmpty()) {
                    List<String> newLabelIdList
                            = new ArrayList<>();
                    for (CardEditLabelItem labelItem : editLabelItems) {
                        if (labelItem.getLabelIdentifier() != null) {
                            newLabelIdList.add(labelItem.getLabelIdentifier());
                        }
                    }
                    for (DBLabel oldLabelItem : oldCard.labels) {
                        if (!newLabelIdList.contains(oldLabelItem.identifier)) {
                            labelFacade.deleteContents(oldLabelItem.identifier);
                        }
                    }
                }
            }
            // Each label save logs alignment, shadow, direction, font size and font. Only LEFT,
            // CENTER and RIGHT gravities add an alignment value. An empty list logs one save_text
            // event with bool false.
            if (!editLabelItems.isEmpty()) {
                for (CardEditLabelItem item : editLabelItems) {
                    String labelIdentifier = null;
                    if (isNew || item.getLabelIdentifier() == null) {
                        labelIdentifier = UUID.randomUUID().toString();
                    } else {
                        labelIdentifier = item.getLabelIdentifier();
                    }

                    DBLabel label = new DBLabel();
                    label.identifier = labelIdentifier;
                    label.text = item.text;
                    label.modified = item.modified;
                    label.r
                    = item.r;
                    label.g
                            = item.g;
                    label.b
                            = item.b;
                    label.alignment
                            = item.alignment;
                    label.orientation
                            = item.orientation;
                    label.width
                            = item.width;
                    label.height
                            = item.height;
                    label.x
                            = item.x;
                    label.y
                            = item.y;
                    label.fontSize
                            = item.fontSize;
                    label.fontName
                            = item.fontName;
                    label.shadow
                            = item.shadow;
                    label.card
                            = card;
                    labelFacade.saveContents(label);
                    labelIdList.add(labelIdentifier);
                    if (this.loadCancelled) {
                        this.deleteCardData(newCardStringID);
                        return null;
                    }

                    Bundle params = new Bundle();
                    params.putBoolean("bool", true);

                    switch (item.alignment) {
                        case Gravity.LEFT:
                            params.putString("alignment", "left");
                            break;
                        case Gravity.CENTER:
                            params.putString("alignment", "center");
                            break;
                        case Gravity.RIGHT:
                            params.putString("alignment", "right");
                            break;
                    }
                    params.putString("shadow", String.valueOf(item.shadow));
                    params.putString("direction", item.isVertical() ? "vertical" : "horizontal");
                    params.putString("font_size", String.valueOf(item.fontSize));
                    params.putString("font_name", item.fontName);
                    EventLogSender.logEventWithParams(
                            context, "save_text", params);
                }
            } else {
                Bundle params = new Bundle();
                params.putBoolean("bool", false);
                EventLogSender.logEventWithParams(
                        context, "save_text", params);
            }

            /**
             * スタンプ(画像)の保存
             */
            PhotoContentsFacade<DBImageStamp> imageStampFacade
                    = new PhotoContentsFacade<>(
                    context, new DBImageStamp[0]);

            // 更新で無くなった項目のスタンプを削除
            if (!isNew) {
                // The same stale-row pass is applied to image stamps, keyed on each item's
                // identifier.
                DBCard oldCard
                        = cardFacade.findContent(cardStringID);
                if (oldCard.imageStamps != null &&
                        !oldCard.imageStamps.isEmpty()) {
                    List<String> newLabelIdList
                            = new ArrayList<>();
                    for (CardEditImageStampItem imageStampItem : editImageStampItems) {
                        if (imageStampItem.identifier != null) {
                            newLabelIdList.add(imageStampItem.identifier);
                        }
                    }
                    for (DBImageStamp oldImageStampItem : oldCard.imageStamps) {
                        if (!newLabelIdList.contains(oldImageStampItem.identifier)) {
                            imageStampFacade.deleteContents(oldImageStampItem.identifier);
                        }
                    }
                }
            }

            if (!editImageStampItems.isEmpty()) {
                for (CardEditImageStampItem imageStampItem : editImageStampItems) {
                    String imageStampIdentifier = null;
                    if (isNew || imageStampItem.identifier == null) {
                        imageStampIdentifier = UUID.randomUUID().toString();
                    } else {
                        imageStampIdentifier = imageStampItem.identifier;
                    }

                    // The row copies the edit item first; its identifier and card link are then
                    // overwritten.
                    DBImageStamp dbImageStamp = new DBImageStamp(imageStampItem);

                    dbImageStamp.identifier = imageStampIdentifier;
                    dbImageStamp.card = card;
                    imageStampFacade.saveContents(dbImageStamp);
                    imageStampIdentifierList.add(imageStampIdentifier);
                    if (this.loadCancelled) {
                        this.deleteCardData(newCardStringID);
                        return null;
                    }
                }
            }


            /**
             * 背景色の保存
             */
            String backgroundStringID = null;

            // An existing card with a stored background identifier updates card.background in
            // place. Otherwise a new DBBackground is linked both ways. The card is saved again to
            // persist the link.
            if (editBackgroundItem != null) {
                DBBackground dbBackgrounds;
                PhotoContentsFacade<DBBackground> backgroundFacade =
                        new PhotoContentsFacade<DBBackground>(context, new DBBackground[0]);
                if ((!isNew) && (editBackgroundItem.identifier != null)) {
                    backgroundStringID = editBackgroundItem.identifier;
                    dbBackgrounds = card.background;
                } else {
                    backgroundStringID = UUID.randomUUID().toString();
                    dbBackgrounds = new DBBackground();
                    dbBackgrounds.card = card;
                    card.background = dbBackgrounds;
                }
                dbBackgrounds.identifier = backgroundStringID;
                dbBackgrounds.set(editBackgroundItem);
                backgroundFacade.saveContents(dbBackgrounds);
                cardFacade.saveContents(card);
                if (this.loadCancelled) {
                    this.deleteCardData(newCardStringID);
                    return null;
                }
            }

            /**
             * スタンプの保存
             */
            String address_stamp_id = null;
            if (editStampItem != null) {
                PhotoContentsFacade<DBStamp> stampFacade
                        = new PhotoContentsFacade<>(
                                context, new DBStamp[0]);
                // A new card, or a stamp without an id, gets a fresh UUID; otherwise the stamp
                // keeps its stored id.
                if (isNew || editStampItem.stampIdentifier == null) {
                    address_stamp_id = UUID.randomUUID().toString();
                } else {
                    address_stamp_id = editStampItem.stampIdentifier;
                }

                DBStamp stamp = new DBStamp();
                stamp.identifier = address_stamp_id;
                stamp.type = editStampItem.type;
                // Address, name, first names, phone number and zip code go through the encrypting
                // setters; the other fields are copied as they are.
                stamp.setAddressWithEncrypt(editStampItem.address);
                stamp.alpha = editStampItem.alpha;
                stamp.scale = editStampItem.scale;
                stamp.centerX = editStampItem.centerX;
                stamp.centerY = editStampItem.centerY;
                stamp.setNameWithEncrypt(editStampItem.name);
                stamp.setFirstNamesWithEncrypt(editStampItem.firstNames);
                stamp.setTelNumberWithEncrypt(editStampItem.telNumber);
                stamp.setZipCodeWithEncrypt(editStampItem.zipCode);
                stamp.r = editStampItem.r;
                stamp.g = editStampItem.g;
                stamp.b = editStampItem.b;
                stamp.shadow = editStampItem.shadow;
                stamp.fontName = editStampItem.fontName;
                stamp.card = card;
                stampFacade.saveContents(stamp);

                if (this.loadCancelled) {
                    this.deleteCardData(newCardStringID);
                    return null;
                }

                // The stamp save is logged with its layout title, shadow, direction, font and
                // scale. No stamp logs save_stamp with bool false.
                Bundle params = new Bundle();
                params.putBoolean("bool", true);
                params.putString("layout", getAddressStampTitle(context, editStampItem.type));
                params.putString("shadow", String.valueOf(editStampItem.shadow));
                params.putString("direction", isHorizontalStamp(context, editStampItem.type) ? "horizontal" : "vertical");
                params.putString("font_name", editStampItem.fontName);
                params.putString("scale", String.valueOf(editStampItem.scale));
                EventLogSender.logEventWithParams(
                        context, "save_stamp", params);
            } else {
                Bundle params = new Bundle();
                params.putBoolean("bool", false);
                EventLogSender.logEventWithParams(
                        context, "save_stamp", params);
            }

            // From here on the activity refers to this row, so its next save updates the card
            // instead of inserting a new one.
            activity.cardIdentifier = newCardStringID;

            /**
             * 保存した識別子を編集中の項目へ反映
             */
            for (int i = 0; i < activity.selectImageItems.size(); i++) {
                // Index i of each edit list receives index i of the identifier list built during
                // the save.
                SelectPhotoImageItem item = activity.selectImageItems.get(i);
                item.photoIdentifier = selectedPhotoIdList.get(i);

                String tmpBitmapCacheFileTitle
                    = item.specialTmpBitmapCacheFileTitle;
                String tmpBitmapCacheFilePath;
                // Without a special cache title, a temp-cache file is renamed to the item's
                // regular cache name if that name does not exist yet. With one, the special title
                // and identifier are cleared and the file is copied; a copy failure is only
                // printed.
                if (tmpBitmapCacheFileTitle == null) {
                    tmpBitmapCacheFilePath = FileUtil.getCachedFilePath(
                            context, item.getTmpBitmapCacheFileTitle());
                    if (item.tempCacheIdentifier != null) {
                        // 一時ファイルを正式名称に変更。
                        File newFile = new File(tmpBitmapCacheFilePath);
                        if (!newFile.exists()) {
                            File tmpFile =
                                    new File(FileUtil.getCachedFilePath(context, item
                                            .getTmpBitmapCacheFileTitleByTempCacheIdentifier()));
                            if (tmpFile.exists()) {
                                tmpFile.renameTo(newFile);
                            }
                        }
                    }
                } else {
                    item.specialTmpBitmapCacheFileTitle
                            = null;
                    item.specialTmpBitmapCacheIdentifier
                            = null;
                    tmpBitmapCacheFilePath = FileUtil.getCachedFilePath(
                            context, item.getTmpBitmapCacheFileTitle());

                    File srcFile
                            = new File(FileUtil.getCachedFilePath(context, tmpBitmapCacheFileTitle));
                    File dstFile
                            = new File(tmpBitmapCacheFilePath);
                    try {
                        FileUtil.copyFileOrDirectory(srcFile,dstFile);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            for (int i = 0; i < activity.editImageItems.size(); i++) {
                CardEditImageItem item
                        = activity.editImageItems.get(i);
                item.photoIdentifier = photoIdList.get(i);
                item.photoEditInfoIdentifier
                        = photoEditInfoIdList.get(i);

                String tmpBitmapCacheFilePath
                        = FileUtil.getCachedFilePath(
                        context, item.getTmpBitmapCacheFileTitle());
                String storedBitmapCacheFilePath
                        = FileUtil.getCachedFilePath(
                        context, item.getTmpCacheFileTitle());
                // If the temp-bitmap file is missing but the stored cache file exists, the stored
                // file is renamed into the temp-bitmap path.
                if (storedBitmapCacheFilePath != null
                        && tmpBitmapCacheFilePath != null
                        && !new File(tmpBitmapCacheFilePath).exists()
                        && new File(storedBitmapCacheFilePath).exists()) {
                    new File(storedBitmapCacheFilePath).renameTo(new File(tmpBitmapCacheFilePath));
                }
            }
            for (int i = 0; i < activity.editLabelItems.size(); i++) {
                CardEditLabelItem item = activity.editLabelItems.get(i);
                item.labelIdentifier = labelIdList.get(i);
            }

            if (editStampItem != null) {
                editStampItem.stampIdentifier = address_stamp_id;
            }

            for (int i = 0; i < activity.editImageStampItems.size(); i++) {
                CardEditImageStampItem item = activity.editImageStampItems.get(i);
                item.identifier = imageStampIdentifierList.get(i);
            }

            if (editBackgroundItem != null) {
                editBackgroundItem.identifier = backgroundStringID;
            }

            // The flag is read before it is set, so onceCardSaved is false only on the very first
            // save. That first save also records its date and drives the first-save events below.
            AppPrefs.setCardSaved(context, true);
            boolean onceCardSaved = AppPrefs.isOnceCardSaved(context);
            if (!onceCardSaved) {
                AppPrefs.setOnceCardSaved(context, true);
                AppPrefs.saveFirstSaveDate(context, now);
            }

            // EventLog実装
            EventLogSender.setUserProperty(context,
                    "order_comp_stat_index", "1");
            // Example: a save that leaves three cards stored sets the value to complete_3.
            EventLogSender.setUserProperty(context,
                    "order_comp_stat_value", "complete_" + cardCount);

            // One Adjust event is sent on every save, and a second one only on the first save.
            Adjust.trackEvent(new AdjustEvent("tc452m"));
            if (!onceCardSaved) {
                Adjust.trackEvent(new AdjustEvent("anc0h5")); // 初回保存時のみ送信
            }

            // On the first save, the day count from install to now is logged when the install date
            // is known.
            if (!onceCardSaved) {
                Date startDate = PackageInfoUtil.getInstallDate(context);
                if (startDate != null) {
                    EventLogSender.logSelectContentTyped(activity, "DL_to_Save", "dayNumber", DayCounter.countDays(startDate, now));
                }
            }

            final boolean showReview = activity.showReviewDialogIfNeeded();
            OrderParam param
                = ParameterLoader.getOrderParam(context);

            SaveResult result = new SaveResult();
            result.cardIdentifier = newCardStringID;

            // Order fields are filled only for the save-then-order loader. Missing order
            // parameters give enable 0, empty texts and limit 1. Other saves leave these fields at
            // their defaults.
            if (this.tryOrder) {
                if (param == null) {
                    result.orderEnable = 0;
                    result.orderDesc = "";
                    result.noOrderDesc = "";
                    result.orderLimit = 1;
                } else {
                    result.orderEnable = param.orderEnable;
                    result.orderDesc = param.orderDesc;
                    result.noOrderDesc = param.noOrderDesc;
                    result.orderLimit = param.orderLimit;
                }
            }
            result.showReview = showReview;
            if (showReview) {
                ReviewParam.TypeData type1 = ParameterLoader.getReviewParam(context).type1;
                result.alertTitle = type1.alertTitle;
                result.alertMessage = type1.alertMessage;
                result.alertOKButton = type1.alertOKButton;
                result.alertLaterButton = type1.alertLaterButton;
            }
            return result;
        }

        /**
         * The flag is set only when the base class reports the task canceled. loadInBackground
         * checks it between stages.
         */
        @Override
        protected boolean onCancelLoad() {
            boolean canceled
                    = super.onCancelLoad();
            if (canceled) {
                this.loadCancelled = true;
            }
            return canceled;
        }

        /**
         * Every start forces a new load because the loader keeps no result. The callbacks destroy
         * it after one delivery, so a restart does not save twice.
         */
        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            this.forceLoad();
        }
    }

    /**
     * Callbacks for loader 1: save in place, then show messageResId.
     */
    private static class SaveCardLoaderCallbacks
            implements LoaderManager.LoaderCallbacks<SaveLoader.SaveResult> {
        private final WeakReference<PreviewActivity> activityRef;
        private int messageResId;

        SaveCardLoaderCallbacks(
                PreviewActivity activity,
                int messageResId) {
            this.activityRef
                    = new WeakReference<>(activity);
            this.messageResId = messageResId;
        }

        @Override
        public Loader<SaveLoader.SaveResult> onCreateLoader(
                final int id, Bundle args) {
            PreviewActivity activity
                    = this.activityRef.get();

            // The progress dialog appears when the loader is created. It is dismissed in
            // onCanceled, or in the runnable posted after a result.
            ProgressDialogs.showProgress(
                    activity.getSupportFragmentManager());
            // The anonymous subclass handles a cancel: it dismisses progress, destroys loader id 1
            // and releases key 3, added by onSaveClicked.
            synchronized (SaveLoader.LOCK) {
                return new SaveLoader(activity, false) {
                    @Override
                    public void onCanceled(SaveLoader.SaveResult result) {
                        super.onCanceled(result);
                        PreviewActivity activity_
                                = SaveCardLoaderCallbacks.this.activityRef.get();
                        if (activity_ == null) {
                            return;
                        }
                        ProgressDialogs.dismissAll(
                                activity_.getSupportFragmentManager());

                        LoaderManager lm
                                = LoaderManager.getInstance(activity_);
                        lm.destroyLoader(id);
                        activity_.touchLockManager.removeLockKey(3);
                    }
                };
            }
        }

        @Override
        public void onLoadFinished(
                Loader<SaveLoader.SaveResult> loader,
                final SaveLoader.SaveResult result) {
            final PreviewActivity activity
                = this.activityRef.get();

            try {
                // A canceled load shows nothing, but the finally block still destroys the loader.
                if (((SaveLoader) loader).isLoadCancelled()) {
                    return;
                }
                // Once saved is true, later order or leave actions skip another write.
                activity.saved = true;
                OrderStatusTopics.setOrderStatus(
                        activity, Topic.OrderStatus.SaveCard);
                // The dialog work is posted out of onLoadFinished, where the loader framework does
                // not allow fragment transactions such as dismissing the progress fragment.
                new Handler().post(
                    new Runnable() {
                        @Override
                        public void run() {
                            PreviewActivity activity_
                                    = SaveCardLoaderCallbacks.this.activityRef.get();

                            ProgressDialogs.dismissAll(
                                activity_.getSupportFragmentManager());

                            activity_.showSaveResultDialog(messageResId,
                                    result.showReview, result.alertTitle, result.alertMessage,
                                    result.alertOKButton, result.alertLaterButton);
                        }
                    }
                );
            } finally {
                // Destroying the loader makes the next initLoader(1) create a new one instead of
                // delivering this result again.
                LoaderManager lm
                    = LoaderManager.getInstance(activity);
                lm.destroyLoader(loader.getId());
            }
        }

        @Override
        public void onLoaderReset(
                Loader<SaveLoader.SaveResult> loader) {
        }
    }

    /**
     * Callbacks for loader 3: save with order parameters, then start the order. A cancel releases
     * key 5, added by startOrder.
     */
    private static class OrderLoaderCallbacks
            implements LoaderManager.LoaderCallbacks<SaveLoader.SaveResult> {
        private final WeakReference<PreviewActivity> activityRef;

        OrderLoaderCallbacks(PreviewActivity activity) {
            this.activityRef
                    = new WeakReference<>(activity);
        }

        @Override
        public Loader<SaveLoader.SaveResult> onCreateLoader(
                final int id, Bundle args) {
            PreviewActivity activity
                    = this.activityRef.get();

            ProgressDialogs.showProgress(
                    activity.getSupportFragmentManager());
            synchronized(SaveLoader.LOCK) {
                return new SaveLoader(activity, true) {
                    @Override
                    public void onCanceled(SaveLoader.SaveResult result) {
                        super.onCanceled(result);
                        PreviewActivity activity_
                                = OrderLoaderCallbacks.this.activityRef.get();
                        if (activity_ == null) {
                            return;
                        }
                        ProgressDialogs.dismissAll(activity_.getSupportFragmentManager());

                        LoaderManager lm
                                = LoaderManager.getInstance(activity_);
                        lm.destroyLoader(id);
                        activity_.touchLockManager.removeLockKey(5);
                    }
                };
            }
        }

        @Override
        public void onLoadFinished(
                Loader<SaveLoader.SaveResult> loader,
                final SaveLoader.SaveResult result) {

            final PreviewActivity activity = this.activityRef.get();

            try {
                if (((SaveLoader) loader).isLoadCancelled()) {
                    return;
                }
                // A rating prompt's OK swaps key 5 for key 7, records the current version as rated
                // and opens the store under request 3; the order does not start on that path.
                // Later starts the order flow, and without a prompt it starts at once.
                activity.saved = true;
                new Handler().post(
                        new Runnable() {
                            @Override
                            public void run() {
                                PreviewActivity activity = activityRef.get();
                                Context context = activity.getApplicationContext();

                                ProgressDialogs.dismissAll(
                                        activity.getSupportFragmentManager());

                                if (result.showReview) {
                                    activity.showConfirmDialog(
                                            result.alertTitle, result.alertMessage, result.alertOKButton,
                                            result.alertLaterButton, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    PreviewActivity activity = activityRef.get();
                                                    activity.touchLockManager.addLockKey(7);
                                                    activity.touchLockManager.removeLockKey(5);
                                                    AppPrefs.setReviewMessageAppVersionName(activity.getApplicationContext(), PackageInfoUtil.getVersionName(activity.getApplicationContext()));
                                                    Intent intent =
                                                            ExternalIntents.createStoreIntent(activity.getPackageName());
                                                    activity.startActivityForResult(
                                                            intent, 3);
                                                }
                                            }, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    PreviewActivity activity = activityRef.get();
                                                    activity.startOrderFlow(result.cardIdentifier, result.orderEnable,
                                                            result.orderDesc, result.noOrderDesc, result.orderLimit);
                                                }
                                            }
                                    );
                                } else {
                                    activity.startOrderFlow(result.cardIdentifier, result.orderEnable,
                                            result.orderDesc, result.noOrderDesc, result.orderLimit);
                                }
                            }
                        }
                );
            } finally {
                LoaderManager lm
                        = LoaderManager.getInstance(activity);
                lm.destroyLoader(loader.getId());
            }
        }

        @Override
        public void onLoaderReset(
                Loader<SaveLoader.SaveResult> loader) {
        }
    }

    /**
     * Callbacks for loader 4: save, then leave to the top. A cancel releases key 2, added by
     * onTopClicked.
     */
    private static class SaveCompleteLoaderCallbacks
            implements LoaderManager.LoaderCallbacks<SaveLoader.SaveResult> {
        private final WeakReference<PreviewActivity> activityRef;

        SaveCompleteLoaderCallbacks(PreviewActivity activity) {
            this.activityRef
                    = new WeakReference<>(activity);
        }


        @Override
        public Loader<SaveLoader.SaveResult> onCreateLoader(
                final int id, Bundle args) {
            PreviewActivity activity
                    = this.activityRef.get();

            ProgressDialogs.showProgress(
                    activity.getSupportFragmentManager());
            synchronized(SaveLoader.LOCK) {
                return new SaveLoader(activity, false) {
                    @Override
                    public void onCanceled(SaveLoader.SaveResult result) {
                        super.onCanceled(result);
                        PreviewActivity activity_
                                = SaveCompleteLoaderCallbacks.this.activityRef.get();
                        if (activity_ == null) {
                            return;
                        }
                        ProgressDialogs.dismissAll(
                                activity_.getSupportFragmentManager());

                        LoaderManager lm
                                = LoaderManager.getInstance(activity_);
                        lm.destroyLoader(id);
                        activity_.touchLockManager.removeLockKey(2);
                    }
                };
            }
        }

        @Override
        public void onLoadFinished(
                Loader<SaveLoader.SaveResult> loader,
                final SaveLoader.SaveResult result) {

            final PreviewActivity activity = this.activityRef.get();

            try {
                if (((SaveLoader) loader).isLoadCancelled()) {
                    return;
                }
                activity.saved = true;
                // The completion event is logged through logEventOnce with its last flag set to
                // true.
                EventLogSender.logEventOnce(activity, "save_complete", null, true);

                new Handler().post(
                        new Runnable() {
                            @Override
                            public void run() {
                                PreviewActivity activity
                                        = SaveCompleteLoaderCallbacks.this.activityRef.get();
                                ProgressDialogs.dismissAll(
                                        activity.getSupportFragmentManager());

                                // A rating prompt's OK swaps key 2 for key 7 and opens the store,
                                // leaving this screen open. Later, or no prompt, finishes back to
                                // the top.
                                if (result.showReview) {
                                    activity.showConfirmDialog(
                                            result.alertTitle, result.alertMessage, result.alertOKButton,
                                            result.alertLaterButton, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    PreviewActivity activity = activityRef.get();
                                                    activity.touchLockManager.addLockKey(7);
                                                    activity.touchLockManager.removeLockKey(2);
                                                    AppPrefs.setReviewMessageAppVersionName(activity.getApplicationContext(), PackageInfoUtil.getVersionName(activity.getApplicationContext()));
                                                    Intent intent =
                                                            ExternalIntents.createStoreIntent(activity.getPackageName());
                                                    activity.startActivityForResult(
                                                            intent, 3);
                                                }
                                            }, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    PreviewActivity activity = activityRef.get();
                                                    activity.finishWithBackTo();
                                                }
                                            }
                                    );
                                } else {
                                    activity.finishWithBackTo();
                                }
                            }
                        }
                );
            } finally {
                LoaderManager lm
                        = LoaderManager.getInstance(activity);
                lm.destroyLoader(loader.getId());
            }
        }

        @Override
        public void onLoaderReset(
                Loader<SaveLoader.SaveResult> loader) {
        }
    }

    /**
     * Renders a share image, stores it in the external cache and returns the texts and locations
     * the share intent needs.
     */
    private static class SnsShareLoader
            extends AsyncTaskLoader<SnsShareLoader.SnsShareResult> {
        /**
         * This monitor is separate from SaveLoader.LOCK, so building a share loader never waits on
         * a save.
         */
        private static final Object LOCK = new Object();
        private final WeakReference<PreviewActivity> activityRef;
        private final int shareType;
        private final boolean addressStampVisible;
        private boolean loadCancelled;

        static class SnsShareResult {
            String header;
            String footer;
            String filePath;
            Uri imageUri;
        }

        SnsShareLoader(
                PreviewActivity activity,
                int shareType,
                boolean addressStampVisible) {
            super(activity.getApplicationContext());

            this.activityRef
                    = new WeakReference<>(activity);
            this.shareType
                    = shareType;
            this.addressStampVisible
                    = addressStampVisible;
            this.loadCancelled
                    = false;
        }

        boolean isLoadCancelled() {
            return this.loadCancelled;
        }

        @Override
        public SnsShareResult loadInBackground() {
            PreviewActivity activity
                    = this.activityRef.get();

            Context context
                    = activity.getApplicationContext();
            Resources resources
                    = context.getResources();

            Intent intent
                    = activity.getIntent();

            // Earlier share images are deleted first, so only the current one stays in the share
            // cache.
            ShareIntents.deleteSharedImages(context);

            CardEditCardInfo editCardInfo
                    = intent.getParcelableExtra("cardInfo");
            String templateName
                    = intent.getStringExtra("templateName");

            List<CardEditImageItem> editImageItems
                    = activity.editImageItems;
            List<CardEditLabelItem> editLabelItems
                    = activity.editLabelItems;
            // The address stamp is included only when the user chose to keep it on the shared
            // image.
            CardEditStampItem editStampItem
                    = (this.addressStampVisible) ? activity.editStampItem : null;
            CardEditBackgroundItem editBackgroundItem
                    = activity.editBackgroundItem;
            List<CardEditImageStampItem> editImageStampItems
                    = activity.editImageStampItems;

            CardRenderer cardRenderer
                    = new CardRenderer(context);
            // Share render settings: mode 4, no white background, no placeholders, enhancement on.
            // A null Cancellable means the render always runs to completion.
            cardRenderer.setMode(4);
            cardRenderer.setTemplateId(templateName);
            cardRenderer.setItems(editImageItems);
            cardRenderer.setTextItems(editLabelItems);
            cardRenderer.setStamp(editStampItem);
            cardRenderer.setImageStamps(editImageStampItems);
            cardRenderer.setBackground(editBackgroundItem);
            cardRenderer.setWhiteBackground(false);
            cardRenderer.setShowPlaceholders(false);
            cardRenderer.setEnhanced(true);
            cardRenderer.render(null);
            Bitmap bitmap = cardRenderer.getResult();

            Uri insertImageUri = null;

            SNSShareParam shareParam
                    = ParameterLoader.getSNSShareParam(context);
            String postHeader;
            String postFooter;
            // Header and footer depend on the share type: 0 uses the twitterPost* fields, 1 the
            // facebookPost* fields, 3 the mailPost* fields. Type 2 and any unknown type get empty
            // strings.
            switch (this.shareType) {
                case 0:
                    postHeader
                            = shareParam.twitterPostHeader;
                    postFooter
                            = shareParam.twitterPostFooterAndroid;
                    break;
                case 1:
                    postHeader
                            = shareParam.facebookPostHeader;
                    postFooter
                            = shareParam.facebookPostFooterAndroid;
                    break;
                case 2:
                     postFooter = "";
                     postHeader = "";
                    break;
                case 3:
                    postHeader
                            = shareParam.mailPostHeader;
                    postFooter
                            = shareParam.mailPostFooterAndroid;
                    break;
                default:
                    postHeader = "";
                    postFooter = "";
                    break;
            }

            // ファイル名
            String title = resources.getString(
                    R.string.preview_sns_share_image_file_title,
                    new SimpleDateFormat(
                            "yyyyMMddHHmmss"
                    ).format(new Date()));

            // The image is saved to the external cache under a title built from the current time
            // in yyyyMMddHHmmss form.
            BitmapUtil.saveToExternalCache(context, bitmap, title);

            String filePath
                = FileUtil.getExternalCachedFilePath(
                        context, title);

            // A MediaStore row, whose DATA column points at the cache file, is inserted only for
            // types 0 and 1. Other types get a null URI and rely on filePath.
            if (this.shareType == 0 || this.shareType == 1) {
                File imageFile = new File(filePath);
                ContentResolver contentResolver = context.getContentResolver();
                ContentValues contentValues
                    = new ContentValues();
                contentValues.put(
                    MediaStore.Images.Media.TITLE,
                    imageFile.getName());
                contentValues.put(
                    MediaStore.Images.Media.DISPLAY_NAME,
                    imageFile.getName());
                contentValues.put(
                    MediaStore.Images.Media.DATE_TAKEN,
                        System.currentTimeMillis());
                contentValues.put(
                    MediaStore.Images.Media.MIME_TYPE,
                    "image/jpeg");
                contentValues.put(
                    MediaStore.Images.ImageColumns.DATA,
                    imageFile.getAbsolutePath());

                insertImageUri
                    = contentResolver.insert(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            contentValues);

            }

            // The share type, file path and time are stored in prefs as the last share.
            AppPrefs.setLastSNSShareType(
                    context, this.shareType);
            AppPrefs.setLastSNSShareFilePath(context, filePath);
            AppPrefs.saveLastSNSShareDate(
                    context, Calendar.getInstance().getTime());

            SnsShareResult snsShareResult
                    = new SnsShareResult();
            snsShareResult.header
                    = postHeader;
            snsShareResult.footer
                    = postFooter;
            snsShareResult.filePath
                    = filePath;
            snsShareResult.imageUri
                    = insertImageUri;
            return snsShareResult;
        }

        @Override
        protected boolean onCancelLoad() {
            boolean canceled
                    = super.onCancelLoad();
            if (canceled) {
                this.loadCancelled = true;
            }
            return canceled;
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            this.forceLoad();
        }
    }

    private static class SnsShareLoaderCallbacks
            implements LoaderManager.LoaderCallbacks<SnsShareLoader.SnsShareResult> {
        private final WeakReference<PreviewActivity> activityRef;
        private final int shareType;

        SnsShareLoaderCallbacks(
                PreviewActivity activity,
                int shareType) {
            this.activityRef
                    = new WeakReference<>(activity);
            this.shareType
                    = shareType;
        }

        @Override
        public Loader<SnsShareLoader.SnsShareResult> onCreateLoader(
                final int id, Bundle args) {
            PreviewActivity activity
                    = this.activityRef.get();

            // args is always non-null here, since showShareDialog passes a bundle each time.
            boolean addressStampVisible
                    = args.getBoolean("addressStampVisible", false);

            ProgressDialogs.showProgress(
                    activity.getSupportFragmentManager());

            synchronized(SnsShareLoader.LOCK) {
                return new SnsShareLoader(
                        activity, this.shareType, addressStampVisible) {
                    // A cancel dismisses progress, destroys loader 5 and releases key 4, added by
                    // onShareClicked.
                    @Override
                    public void onCanceled(final SnsShareLoader.SnsShareResult result) {
                        super.onCanceled(result);
                        PreviewActivity activity
                                = SnsShareLoaderCallbacks.this.activityRef.get();
                        if (activity == null) {
                            return;
                        }
                        ProgressDialogs.dismissAll(
                                activity.getSupportFragmentManager());

                        LoaderManager lm
                                = LoaderManager.getInstance(activity);
                        lm.destroyLoader(id);

                        activity.touchLockManager.removeLockKey(4);
                    }
                };
            }
        }

        @Override
        public void onLoadFinished(
                Loader<SnsShareLoader.SnsShareResult> loader,
                final SnsShareLoader.SnsShareResult result) {
            final PreviewActivity activity
                    = this.activityRef.get();

            try {
                if (((SnsShareLoader) loader).isLoadCancelled()) {
                    return;
                }

                new Handler().post(
                        new Runnable() {
                            @Override
                            public void run() {
                                PreviewActivity activity
                                        = SnsShareLoaderCallbacks.this.activityRef.get();

                                Context context =
                                        activity.getApplicationContext();

                                int share_type = SnsShareLoaderCallbacks.this.shareType;

                                // The share activity starts under request code 2, and its result
                                // releases key 4. Progress is dismissed only after the share
                                // activity has been started.
                                activity.startActivityForResult(
                                        ShareIntents.createShareIntent(
                                            context,
                                            share_type,
                                            result.header, result.footer, result.filePath, result.imageUri),
                                        2);

                                ProgressDialogs.dismissAll(
                                        activity.getSupportFragmentManager());
                            }
                        }
                );
            } finally {
                LoaderManager lm
                        = LoaderManager.getInstance(activity);
                lm.destroyLoader(loader.getId());
            }
        }

        @Override
        public void onLoaderReset(
                Loader<SnsShareLoader.SnsShareResult> loader) {
        }
    }

    /**
     * Renders the card preview for this screen when no bitmap was handed over.
     */
    private static class CardPreviewLoader
            extends AsyncTaskLoader<CardRenderer> {
        private final WeakReference<PreviewActivity> activityRef;
        private volatile boolean loadCancelled;

        CardPreviewLoader(PreviewActivity activity) {
            super(activity.getApplicationContext());
            this.activityRef
                    = new WeakReference<>(activity);
            this.loadCancelled
                    = false;
        }

        boolean isLoadCancelled() {
            return this.loadCancelled;
        }

        @Override
        public CardRenderer loadInBackground() {
            PreviewActivity activity = this.activityRef.get();
            Context context = this.getContext();

            Intent intent = activity.getIntent();

            CardEditCardInfo editCardInfo
                = intent.getParcelableExtra("cardInfo");
            String templateName
                = intent.getStringExtra("templateName");
            CardRenderer cardRenderer = buildCardRenderer(
                context, templateName, editCardInfo,
                activity.editImageItems,
                activity.editLabelItems,
                activity.editStampItem,
                activity.editImageStampItems,
                activity.editBackgroundItem,
                new Cancellable() {
                    @Override
                    public boolean isCancelled() {
                        return CardPreviewLoader.this.loadCancelled;
                    }
                }
            );

            // A canceled render recycles both bitmaps and returns null, which the callbacks
            // ignore.
            if (this.loadCancelled) {
                if (cardRenderer.getResult() != null) {
                    cardRenderer.getResult().recycle();
                }
                if (cardRenderer.getThumbnail() != null) {
                    cardRenderer.getThumbnail().recycle();
                }
                cardRenderer = null;
            }

            return cardRenderer;
        }

        @Override
        protected boolean onCancelLoad() {
            boolean canceled
                = super.onCancelLoad();
            if (canceled) {
                this.loadCancelled = true;
            }
            return canceled;
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            this.forceLoad();
        }
    }

    /**
     * Callbacks for loader 2, started from onResume.
     */
    private static class CardPreviewLoaderCallbacks
            implements LoaderManager.LoaderCallbacks<CardRenderer> {
        private final WeakReference<PreviewActivity> activityRef;

        CardPreviewLoaderCallbacks(PreviewActivity activity) {
            this.activityRef
                    = new WeakReference<>(activity);
        }

        @Override
        public Loader<CardRenderer> onCreateLoader(
                int id, Bundle args) {
            PreviewActivity activity
                    = this.activityRef.get();

            ProgressDialogs.showProgress(
                    activity.getSupportFragmentManager());
            return new CardPreviewLoader(activity) {
            };
        }

        @Override
        public void onLoadFinished(
                Loader<CardRenderer> loader,
                final CardRenderer cardRenderer) {
            final PreviewActivity activity = this.activityRef.get();

            try {
                // A canceled or null result leaves the screen unchanged. The finally block still
                // dismisses progress and destroys the loader, so the next onResume renders again.
                if (((CardPreviewLoader) loader).isLoadCancelled()) {
                    return;
                } else if (cardRenderer == null) {
                    return;
                }
                RelativeLayout layoutTemplate
                        = (RelativeLayout) activity.findViewById(
                        R.id.layout_preview_template_area);
                ImageView image
                        = (ImageView) activity.findViewById(
                        R.id.image_preview_template);
                image.setImageBitmap(cardRenderer.getResult());
                // The activity now holds both bitmaps; save and print use templateBitmap.
                activity.templateBitmap
                        = cardRenderer.getResult();
                activity.templateBackBitmap
                        = cardRenderer.getThumbnail();
                activity.hasPreviewImage = true;

                new Handler().post(
                    new Runnable() {
                        @Override
                        public void run() {
                            PreviewActivity activity
                                    = CardPreviewLoaderCallbacks.this.activityRef.get();

                            activity.showTemplatePreview();
                        }
                    }
                );
            } finally {
                // Dismissal is posted after any result, for the same reason as in the other
                // callbacks.
                new Handler().post(
                    new Runnable() {
                        @Override
                        public void run() {
                            PreviewActivity activity
                                = CardPreviewLoaderCallbacks.this.activityRef.get();

                            ProgressDialogs.dismissAll(
                                activity.getSupportFragmentManager());
                        }
                    }
                );
                LoaderManager lm
                    = LoaderManager.getInstance(activity);
                lm.destroyLoader(loader.getId());
            }
        }

        @Override
        public void onLoaderReset(
                Loader<CardRenderer> loader) {
        }
    }

    /**
     * タッチロックの管理者を返します。
     */
    @Override
    public LockKeyManager getCardView() {
        // OrderHost callers receive the lock manager itself, so the order flow can add and release
        // keys on this screen.
        return this.touchLockManager;
    }

    /**
     * 注文画面を開きます。
     */
    @Override
    public void openOrder(CardOrderSubmitter.OrderCompletionInfo info) {
        Intent intent
            = new Intent(this, OrderWebViewActivity.class);
        // The order web view gets its entrance URL and order data from the completion info. It
        // starts under request code 5, whose result restores the try-order flag and key 5.
        intent.putExtra("url", info.entranceUrl);
        intent.putExtra("title",
            this.getString(R.string.order_title));
        intent.putExtra("closeButtonVisible", true);
        intent.putExtra("isTryOrderSample", false);
        intent.putExtra("orderIdentifier", info.identifier);
        intent.putExtra("orderSessionId", info.session);
        intent.putExtra("appId", info.aspId);
        intent.putExtra("articleId", info.articleId);
        intent.putExtra("shipType", info.deliveryForce);
        intent.putExtra("orderType", info.orderType);
        ActivityTransitions.startWithSlideRight(this, intent,
                5);
    }

    /**
     * 終了します。
     */
    void finishWithBackTo() {
        Intent resultIntent
                = new Intent();
        // backTo 1 with RESULT_CANCELED asks the caller to close as well. onActivityResult
        // forwards the same extra when a child returns it, so the whole stack unwinds.
        resultIntent.putExtra("backTo", 1);
        this.setResult(Activity.RESULT_CANCELED, resultIntent);
        ActivityTransitions.finishWithSlideLeft(this);
    }

    @Override
    public void onOrderSelected(ActionSheetDialog dialog) {
        // Reached from the action sheet that onPrintClicked shows. The choice always leads through
        // the SNS step to a try order.
        EventLog.OrderFlow prev = YearCardApplication.currentOrderFlow;
        YearCardApplication.currentOrderFlow = EventLog.OrderFlow.Preview;

        SnsShareHelper.proceed(PreviewActivity.this, new SnsShareHelper.SnsShareCallback() {
            @Override
            public void onShared() {
                Bundle params = new Bundle();
                params.putString("order", "actionsheet_otameshi");
                EventLogSender.logEventWithParams(
                        getApplicationContext(), "go_order", params);

                startOrder(true);
            }
        });
    }

    @Override
    public void onOrderDismissed() {
        YearCardApplication application
            = (YearCardApplication) this.getApplication();

        // 試し注文モードを元に戻す。
        application.setDataReady(this.tmpTryOrder);
    }

    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);

        // backTo stays null only when no result intent came back; an intent without the extra
        // gives 0.
        Integer backTo = null;

        if (resultIntent != null) {
            backTo = resultIntent.getIntExtra("backTo", 0);
        }

        if (backTo != null &&
                backTo == 1) {
            Intent intent = new Intent();
            intent.putExtra("backTo", 1);
            this.setResult(Activity.RESULT_CANCELED, intent);
            ActivityTransitions.finishWithSlideLeft(this);
            return;
        }

        YearCardApplication application
            = (YearCardApplication) this.getApplication();

        // Each request code releases the key its flow added. 1001 and 1 release key 5; 2 releases
        // the share key 4; 3 releases the store key 7; 4 and 5 restore the try-order flag and
        // release key 5.
        if (requestCode == 1001) {
            this.touchLockManager.removeLockKey(5);
        } else {
            switch (requestCode) {
                case 1: {
                    this.touchLockManager.removeLockKey(5);
                    break;
                }
                case 2: {
                    this.touchLockManager.removeLockKey(4);
                    break;
                }
                case 3: {
                    this.touchLockManager.removeLockKey(7);
                    break;
                }
                case 4:
                case 5: {
                    application.setDataReady(this.tmpTryOrder);
                    this.touchLockManager
                            .removeLockKey(5);
                    break;
                }
                case 6:
                    // After a successful login, the print button is clicked after 400 ms so
                    // printing continues.
                    if (resultCode == RESULT_OK) {
                        new Handler()
                                .postDelayed(() -> findViewById(R.id.button_preview_print).performClick(), 400);
                    }
                    break;
                default:
                    break;
            }
        }

        // Any result carrying orderParam starts an upload order, whatever the request code.
        if (resultIntent != null &&
                resultIntent.hasExtra("orderParam")) {
            Bundle receivedParam
                = resultIntent.getBundleExtra("orderParam");
            this.startOrderWithBundle(receivedParam);
        }

        // Every result is also passed to SnsShareHelper, and when it reports the share as done, a
        // try order starts.
        SnsShareHelper.handleActivityResult(this, requestCode, resultCode, resultIntent,
                new SnsShareHelper.AbstractSnsShareCallback() {
                    @Override
                    public void onShared() {
                        startOrder(true);
                    }

                });
    }

    /**
     * The request code and lock key put in the bundle equal getItemCount and getRequestCode, so
     * the submit flow releases key 5 when it ends.
     */
    private void startOrderWithBundle(final Bundle bundle) {
        // Key 5 is added before loader 6 starts. onPause does not destroy loader 6, so the upload
        // outlives a pause.
        this.touchLockManager
                .addLockKey(5);
        bundle.putInt("orderRequestCode", 4);
        bundle.putInt("orderTouchLockManagerKey", 5);

        // カードの候補リストのデータセット
        final ArrayList<OrderCardItem> orderCardList
            = buildOrderCardList();

        LoaderManager lm
            = LoaderManager.getInstance(PreviewActivity.this);
        lm.initLoader(
            6, bundle,
            new OrderUploadCallbacks(this, orderCardList, this.touchLockManager));
    }

    private static class PreviewButtonListener implements View.OnClickListener {
        private final WeakReference<PreviewActivity> activityRef;

        /**
         * Holds the activity only weakly, like the loader callbacks.
         */
        PreviewButtonListener(PreviewActivity activity) {
            this.activityRef
                    = new WeakReference<PreviewActivity>(activity);
        }

        @Override
        public void onClick(View view) {
            PreviewActivity activity
                    = this.activityRef.get();
            // Any held key blocks every button, so only one flow runs at a time.
            if (activity.touchLockManager.isLocked()) {
                return;
            }

            switch (view.getId()) {
                case R.id.layout_title_back: {
                    this.onBackPressed();
                    break;
                }
                case R.id.image_title_back_arrow: {
                    this.onBackPressed();
                    break;
                }
                case R.id.text_title_back: {
                    this.onBackPressed();
                    break;
                }
                case R.id.layout_title_right: {
                    this.onTopClicked();
                    break;
                }
                case R.id.image_title_right: {
                    this.onTopClicked();
                    break;
                }
                case R.id.text_title_right: {
                    this.onTopClicked();
                    break;
                }
                case R.id.button_preview_save: {
                    this.onSaveClicked();
                    break;
                }
                case R.id.button_preview_share: {
                    this.onShareClicked();
                    break;
                }
                case R.id.button_preview_order: {
                    this.onOrderClicked();
                    break;
                }
                case R.id.button_preview_print: {
                    this.onPrintClicked();
                    break;
                }
                default: {
                    break;
                }
            }
        }

        private void onBackPressed() {
            PreviewActivity activity = this.activityRef.get();
            // Key 1 is added and never removed, since the activity finishes right here. The result
            // returns the edit lists, including identifiers SaveLoader wrote, so the editor
            // continues on the stored card.
            activity.touchLockManager.addLockKey(1);
            EventLogSender.logEventWithSuffix(activity, "N_プレビュー", "N_00_戻る");

            Intent resultIntent
                    = new Intent();
            if (activity.cardIdentifier != null) {
                resultIntent.putExtra("cardIdentifier", activity.cardIdentifier);
            }
            resultIntent.putParcelableArrayListExtra(
                    "editImageItems", activity.editImageItems);
            resultIntent.putParcelableArrayListExtra(
                    "editLabelItems", activity.editLabelItems);
            if (activity.editStampItem != null) {
                resultIntent.putExtra("editStampItem", activity.editStampItem);
            }
            resultIntent.putParcelableArrayListExtra(
                    "selectImageItems", activity.selectImageItems);
            resultIntent.putExtra("editImageStampItems", activity.editImageStampItems);
            activity.setResult(Activity.RESULT_CANCELED, resultIntent);
            ActivityTransitions.finishWithSlideLeft(activity);
        }

        private void onTopClicked() {
            PreviewActivity activity = this.activityRef.get();
            activity.touchLockManager.addLockKey(2);
            EventLogSender.logEventWithSuffix(activity, "N_プレビュー", "N_01_トップ");

            // The question depends on whether the card still needs a save before leaving.
            int messageResId
                    = (activity.saved) ?
                    R.string.preview_to_top_confirm_message :
                    R.string.preview_to_top_with_save_confirm_message;
            AlertDialog.Builder builder
                    = activity.createDialogBuilder();
            builder.setMessage(messageResId);
            builder.setNegativeButton(
                    R.string.common_no,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(
                                DialogInterface dialog,
                                int index) {
                            activityRef.get().touchLockManager.removeLockKey(2);
                        }
                    }
            );
            builder.setPositiveButton(
                    R.string.common_yes,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(
                                DialogInterface dialog,
                                int index) {
                            PreviewActivity activity = activityRef.get();
                            // An existing card with unsaved changes asks whether to overwrite or
                            // copy. Otherwise showSavedInfo(true) leaves directly when saved, or
                            // saves a new card first.
                            if (!activity.saved &&
                                    activity.cardIdentifier != null) {
                                activity.showSaveTypeDialog(true);
                            } else {
                                activity.showSavedInfo(true);
                            }
                        }
                    }
            );
            builder.setCancelable(false);
            builder.show();
        }

        private void onOrderClicked() {
            PreviewActivity activity = this.activityRef.get();
            YearCardApplication app = (YearCardApplication) activity.getApplication();
            String templateStringIdentifier
                    = activity.getIntent().getStringExtra("templateId");
            // The try/normal choice sheet appears only outside data-ready mode, for a template
            // that offers try orders and when try orders are available. Otherwise goOrder starts
            // directly, and startOrder adds key 5 in either case.
            if (!app.isDataReady() &&
                    OrderHelper.isOtameshi(activity, templateStringIdentifier) &&
                    AppPrefs.isTryOrderAvailable(activity)) {
                final Bundle params = new Bundle();
                params.putString("order", "order");
                EventLogSender.logEventWithParams(activity, "go_order", params);
                activity.showOrderSheet();
            } else {
                activity.goOrder();
            }
        }

        private void onSaveClicked() {
            PreviewActivity activity = this.activityRef.get();
            // Key 3 is added here and released by the save dialogs, a save loader's cancel, or the
            // store result.
            activity.touchLockManager.addLockKey(3);
            EventLogSender.logEventWithSuffix(activity, "N_プレビュー", "N_02_保存");
            // An existing card asks whether to overwrite or copy; a new card is saved directly.
            if (activity.cardIdentifier != null) {
                activity.showSaveTypeDialog(false);
            } else {
                activity.showSavedInfo(false);
            }
        }

        private void onPrintClicked() {
            final PreviewActivity activity = this.activityRef.get();

            // When the print parameter's enable value is 0, printing needs a saved GUID. If none
            // is saved, a logged-in user requests one, and a failure either opens login or shows
            // the busy message.
            if (ParameterLoader.getPrintParam(activity).enable == 0) {
                String guid = GuidUtil.getSavedGuid(activity);
                if (!guid.isEmpty()) {
                    activity.showPrintSelectDialog();
                } else {
                    if (GuidUtil.isLoggedIn()) {
                        GuidUtil.requestGuid(new GuidUtil.GuidCallback() {
                            @Override
                            public void onGuidReceived(String guid) {
                                GuidUtil.saveGuid(activity, guid);

                                // 印刷UIスタート
                                activity.showPrintSelectDialog();
                            }

                            @Override
                            public void onGuidFailed(boolean show) {
                                if (show) {
                                    activity.startLogin();
                                } else {
                                    AddressUtil.showApiBusyMessage(activity);
                                }
                            }
                        });

                    } else {
                        activity.startLogin();
                    }
                }
            } else {
                // Otherwise the print pref decides. When it is not enabled, the action sheet shows
                // and its choice reaches onOrderSelected. When it is enabled, plugin selection
                // opens.
                if (!AppPrefs.isPrintEnabled(activity)) {
                    ActionSheetDialog.showDialog(activity.getSupportFragmentManager());
                } else {
                    activity.showPrintSelectDialog();
                }
            }
        }

        private void onShareClicked() {
            final PreviewActivity activity
                    = this.activityRef.get();
            final Context context
                    = activity.getApplicationContext();
            final Resources resources
                    = context.getResources();
            final Intent intent
                    = activity.getIntent();
            // Key 4 is held for the whole share flow, through any confirmation dialogs.
            activity.touchLockManager.addLockKey(4);
            EventLogSender.logEventWithSuffix(activity, "N_プレビュー", "N_03_SNSシェア");
            if (!intent.getBooleanExtra("snsEnabled", true)) {
                /**
                 * 共有NGなテンプレはSNSシェアロック。
                 */
                AlertDialog.Builder builder
                        = activity.createDialogBuilder();
                builder.setMessage(R.string.preview_sns_share_not_allowed);
                builder.setPositiveButton(
                        R.string.common_close,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                activityRef.get().touchLockManager.removeLockKey(4);
                            }
                        });
                builder.setCancelable(false);
                builder.show();
                return;
            }

            MessageDialogQueue dialogQueue
                    = new MessageDialogQueue(activity);

            MessageDialogQueue.AlertEntry enhancedEntry
                    = new MessageDialogQueue.AlertEntry();
            // The enhancement warning is shown only when at least one image item is enhanced.
            enhancedEntry.condition = new MessageDialogQueue.ShowCondition() {
                @Override
                public boolean shouldShow() {
                    for (final CardEditImageItem editImageItem
                            : activityRef.get().editImageItems) {
                        if (editImageItem.enhanced) {
                            return true;
                        }
                    }
                    return false;
                }
            };
            enhancedEntry.message
                    = resources.getString(R.string.preview_sns_share_enhanced_message);
            enhancedEntry.negativeLabel
                    = resources.getString(R.string.common_cancel);
            enhancedEntry.positiveLabel
                    = resources.getString(R.string.preview_sns_share_confirm_ok);
            dialogQueue.getQueue().add(enhancedEntry);

            // Cancelling the queue releases key 4; completing it moves on to the share choice.
            dialogQueue.setCancelListener(new MessageDialogQueue.CompleteListener() {
                @Override
                public void onComplete() {
                    activityRef.get().touchLockManager.removeLockKey(4);
                }
            });
            dialogQueue.setCompleteListener(new MessageDialogQueue.CompleteListener() {
                @Override
                public void onComplete() {
                    PreviewActivity activity
                            = activityRef.get();
                    Context context
                            = activity.getApplicationContext();

                    // The check reads the launching intent's stamp, not the current field, so a
                    // card that started without a stamp is never asked. The positive button keeps
                    // the stamp on the shared image, and the negative one leaves it out.
                    if (activity.getIntent().getParcelableExtra(
                            "editStampItem") == null) {
                        activity.showShareDialog(false);
                    } else {
                        AlertDialog.Builder builder
                                = activity.createDialogBuilder();
                        builder.setMessage(
                                R.string.preview_sns_share_address_stamp_select_message);
                        builder.setPositiveButton(
                                R.string.preview_sns_share_address_stamp_not_delete,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        activityRef.get().showShareDialog(true);
                                    }
                                });
                        builder.setNegativeButton(
                                R.string.preview_sns_share_address_stamp_delete,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        activityRef.get().showShareDialog(false);
                                    }
                                });
                        builder.setCancelable(false);
                        builder.show();
                    }
                }
            });
            // Shows the first queued dialog whose condition holds.
            dialogQueue.showFirst();
        }
    }

    /**
     * Drag end and scale end send the same event.
     */
    private static class PreviewZoomListener implements ZoomController.StateListener {
        /**
         * Holds the activity weakly, like the other listeners.
         */
        private final WeakReference<PreviewActivity> activityRef;

        PreviewZoomListener (PreviewActivity activity) {
            this.activityRef
                    = new WeakReference<PreviewActivity>(activity);
        }

        @Override
        public void onDragEnd() {
            PreviewActivity activity
                    = this.activityRef.get();
            // Drag end and scale end log the same zoom event name.
            EventLogSender.logEventWithSuffix(activity, "N_プレビュー", "N_05_拡大縮小");
        }

        @Override
        public void onScaleEnd2() {
            PreviewActivity activity
                    = this.activityRef.get();
            EventLogSender.logEventWithSuffix(activity, "N_プレビュー", "N_05_拡大縮小");
        }
    }
}
