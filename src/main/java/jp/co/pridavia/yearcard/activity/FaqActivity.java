/*
 * Builds a list of question-and-answer items from two string arrays passed in the launching intent
 * under "qs" and "as". It inflates one item per question and tags each with a label from
 * getItemLabel, so the item can be found again by its index. Tapping a question toggles the
 * visibility of its answer through ItemClickListener, while the title-bar back views and the
 * inquiry button share FaqClickListener. Both click listeners read the pageState lock: back adds
 * key 1 before finishing, the inquiry button adds key 2 before opening InquiryActivity with
 * request code 1, and onActivityResult removes key 2 when that request returns. Sizes, margins and
 * text sizes are set as fractions of the screen through DensityScreenScale.
 */
package jp.co.pridavia.yearcard.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.fogl.nenga.R;

import java.lang.ref.WeakReference;

import jp.co.pridavia.yearcard.graphics.FontManager;
import jp.co.pridavia.yearcard.log.EventLogSender;
import jp.co.pridavia.yearcard.view.DensityScreenScale;
import jp.co.pridavia.yearcard.view.DrawTextView;
import jp.co.pridavia.yearcard.view.LayoutUtils;
import jp.co.pridavia.yearcard.view.LockKeyManager;
import jp.co.pridavia.yearcard.view.TitleBarHelper;

/**
 * Its listeners reach the activity only through weak references, and both click listeners check
 * pageState first, so pageState must be set in onCreate before the user can tap anything.
 */
public class FaqActivity extends BaseActivity {

    //------------------------------------------------------
    //　定数
    //------------------------------------------------------

    /**
     * クラスタグ
     */
    private static final String TAG = FaqActivity.class.getSimpleName();

    //------------------------------------------------------
    //　メンバ変数
    //------------------------------------------------------

    /**
     * 画面の状態を管理するロックキーのマネージャ
     */
    private LockKeyManager pageState = null;

    //------------------------------------------------------
    //　ライフサイクル
    //------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The steps run in this order: read the arrays, inflate and tag the items, wire the
        // listeners, set texts and faces, then size every view. The lookups by tag depend on the
        // tags set in the first loop, and the sizing loop measures text with the same typefaces
        // set just before it.
        super.onCreate(savedInstanceState);

        // タイトルバーを非表示に設定
        // (setContentView()の前に呼び出す必要がある)
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // レイアウトを設定
        setContentView(R.layout.activity_faq);

        // ルートのビューを取得
        View rootView = getWindow().getDecorView();

        // コンテキストを取得
        Context context = getApplicationContext();

        // リソースを取得
        Resources res = context.getResources();

        // 各種インテントを取得
        Intent myIntent = getIntent();

        // タイトルバーをレイアウト
        TitleBarHelper.layoutTitleBar(context, rootView);

        // Frequently Asked Questionsのアイテムを配置するレイアウト
        LinearLayout itemsLayout =
                (LinearLayout)findViewById(R.id.layout_cont_faq_items);

        // 「戻る」ボタンを取得
        LinearLayout backButton = TitleBarHelper.getBackLayout(rootView);
        ImageView backArrowButton = TitleBarHelper.getBackArrow(rootView);
        TextView backTextButton = TitleBarHelper.getBackText(rootView);

        // タイトルを取得
        TextView title = TitleBarHelper.getTitleText(rootView);

        // Frequently Asked Questionsの答えと問いの配列を取得
        String[] questions = myIntent.getStringArrayExtra("qs");
        // answers is read with the same index i as questions, so it must hold at least as many
        // entries. itemNum is taken from questions alone, and a missing "qs" extra yields zero
        // items and an empty list.
        String[] answers = myIntent.getStringArrayExtra("as");

        // アイテム数を取得
        int itemNum = (questions == null) ? 0 : questions.length;

        // ---------- Frequently Asked Questionsアイテムを生成して配置

        LayoutInflater layoutInflater = getLayoutInflater();

        // アイテムレイアウトの変数を宣言
        LinearLayout[] itemLayouts = new LinearLayout[itemNum];

        // アイテムの数分
        for (int i = 0; i < itemNum; i++) {

            // アイテムのレイアウトをインフレート
            LinearLayout layout =
                    (LinearLayout)layoutInflater.inflate(
                            R.layout.cont_faq_item, null);

            // タグを設定
            layout.setTag(getItemLabel(i));

            // Frequently Asked Questionsのレイアウトにアイテムを追加
            itemsLayout.addView(layout, i);

            // レイアウトを変数に保存
            itemLayouts[i] = layout;
        }

        // Frequently Asked Questionsの説明文を表示するテキストビュー
        TextView headerText =
                (TextView)findViewById(R.id.text_faq_header_message);

        // 問い合わせ画面への遷移ボタンが含まれるレイアウトを取得
        RelativeLayout toInquiryLayout =
                (RelativeLayout)findViewById(R.id.layout_faq_to_inquiry);

        // 問い合わせ画面への遷移ボタンを取得
        Button toInquiryButton =
                (Button)findViewById(R.id.button_faq_to_inquiry);

        // ボタンを押した時のView
        View toInquiryDown =
                findViewById(R.id.view_faq_to_inquiry_down);

        // クリックリスナーを生成
        FaqClickListener clickListener = new FaqClickListener(this);

        // 「戻る」がクリックされた時のリスナーを設定
        backButton.setOnClickListener(clickListener);
        // One FaqClickListener instance serves all three back views and the inquiry button, and
        // onClick tells them apart by view id.
        backArrowButton.setOnClickListener(clickListener);
        backTextButton.setOnClickListener(clickListener);

        // お問い合わせがクリックされた時のリスナーを設定
        toInquiryButton.setOnClickListener(clickListener);

        // タッチリスナーを設定
        toInquiryButton.setOnTouchListener(new FaqTouchListener(this));

        // ---------- Frequently Asked Questionsアイテムにイベントを登録

        // DrawTextViewのタグを取得
        String qTag = res.getString(R.string.faq_tag_q);
        // These tag strings identify the question and answer DrawTextViews inside each inflated
        // item. The item itself carries the getItemLabel(i) tag, which gives a two-step lookup:
        // first the item by its label, then the child by qTag or aTag.
        String aTag = res.getString(R.string.faq_tag_a);

        // アイテムの数分
        for (int i = 0; i < itemNum; i++) {

            // このラベルのアイテム
            LinearLayout item = itemLayouts[i];

            // クリックリスナーを生成
            ItemClickListener itemListener = new ItemClickListener(this, i);

            // DrawTextViewにクリックリスナーを登録
            DrawTextView qTextView = (DrawTextView)item.findViewWithTag(qTag);
            // Only the question view is clickable. Each listener stores its own index, so a tap on
            // item 2 rebuilds label 2 and toggles that item's answer.
            qTextView.setOnClickListener(itemListener);
        }

        // ---------- 画面のプロパティを設定

        // 画面状態のロックキーの管理を生成
        pageState = new LockKeyManager();

        // 「戻る」ボタンのテキストを設定
        backTextButton.setText(R.string.common_title_back_to);

        // タイトルを表示
        title.setText(R.string.faq_title);

        // ---------- Frequently Asked Questionsを配置

        // タイポグラフィを設定

        // アプリで使用するフォントのタイポグラフィを生成
        Typeface typefaceDB = FontManager.getTypeface(context, "DB");
        // Questions use the "DB" face and answers the "m" face. The sizing loop passes these same
        // faces to DrawTextView.measureText, so the measured heights match the drawn text.
        Typeface typefaceM = FontManager.getTypeface(context, "m");

        // 答え・問いの文字を取得
        for (int i = 0; i < itemNum; i++) {

            // レイアウト
            LinearLayout layout = itemLayouts[i];

            // 各DrawTextViewを取得
            DrawTextView qTextView = (DrawTextView)layout.findViewWithTag(qTag);
            DrawTextView aTextView = (DrawTextView)layout.findViewWithTag(aTag);

            // 文字を設定
            qTextView.setText(questions[i]);
            qTextView.setTypeface(typefaceDB);
            // The question and answer are set in the same pass, so an item's question and answer
            // always come from the same array index.
            aTextView.setText(answers[i]);
            aTextView.setTypeface(typefaceM);
        }

        // ---------- スケーラのインスタンスを生成

        // デバイスのディスプレイの縮尺情報を取得
        DensityScreenScale s = new DensityScreenScale(context);

        // デバイスのウィンドウマネージャを取得
        WindowManager windowManager =
                (WindowManager)getSystemService(Context.WINDOW_SERVICE);

        // デフォルト画面を取得
        Display display = windowManager.getDefaultDisplay();

        // 画面サイズを取得
        Point displaySize = new Point();
        // displaySize.x is the full display width in pixels. The sizing loop subtracts the
        // horizontal padding from it to get the width at which question and answer text wrap when
        // measured.
        display.getSize(displaySize);

        // ---------- Frequently Asked Questions説明部を配置

        // 配置先ビューのマージンを設定
        s.setMarginsScaled(headerText, 0.08888889f, 0, 0, 0);

        // テキストの高さを設定
        s.setTextSizeByHeight(headerText, 0.094444446f);

        // 配置先ビューの高さを設定
        s.setHeightScaled(headerText, 0.041666668f);

        // ---------- Frequently Asked Questionsアイテムを配置

        // アイテム共通のレイアウトの値を計算

        // 質問文アイテムのパディング
        Rect qPadding = new Rect();
        // Left and right padding is 0.0333 of the screen width, the same fraction later passed to
        // setPadding and setPaddingScaled. This keeps the wrap width used for measuring equal to
        // the room the text actually gets.
        qPadding.left = qPadding.right = s.toPixelsWidth(0.033333335f);
        qPadding.top = qPadding.bottom = 0;

        // 回答文アイテムのパディング
        Rect aPadding = new Rect();
        aPadding.left = aPadding.right = s.toPixelsWidth(0.033333335f);
        // Answer top and bottom padding is 0.00833 of the width, matching setPaddingScaled below.
        // These two values are added to the measured answer height to form the view's height; for
        // example, a measured 200.4 px with 9 px of padding on each side gives 200 + 9 + 9 = 218
        // px.
        aPadding.top = aPadding.bottom = s.toPixelsWidth(0.008333334f);

        // 質問文のテキストサイズ
        float questionTextSize = s.toPixelsWidth(0.041666668f);

        // 回答文のテキストサイズ
        float answerTextSize = s.toPixelsWidth(0.03888889f);

        // For each item, the first and last question rows are 144 units tall and the rest are 99,
        // divided by 1080 to make a scale fraction: 144/1080 ≈ 0.1333 and 99/1080 ≈ 0.0917. A
        // single item is both first and last, so it gets 144. The question row keeps a fixed
        // height with its text centred vertically, while the answer row's height follows its
        // measured text plus padding.
        for (int i = 0; i < itemNum; i++) {

            // 文字アイテムの高さを取得
            int textHeight = (i == 0 || i == itemNum -1) ? 144 : 99;

            // レイアウト
            LinearLayout layout = itemLayouts[i];

            // 各DrawTextViewを取得
            DrawTextView qTextView = (DrawTextView)layout.findViewWithTag(qTag);
            // The top padding centres the measured text in the layout height as it stands after
            // setHeightScaled. That call must therefore come first. Example: height 144, text
            // height 50, top padding 47.
            DrawTextView aTextView = (DrawTextView)layout.findViewWithTag(aTag);

            // アイテム間のマージンを設定
            s.setTopMarginScaled(layout, 0.033333335f);

            // 質問文アイテムの高さを設定
            s.setHeightScaled(qTextView, (float)textHeight / 1080.0f);

            // 質問文の描画サイズを取得
            RectF qTextBounds = DrawTextView.measureText(questions[i], typefaceDB,
                    questionTextSize,
                    displaySize.x - qPadding.left - qPadding.right, 1.0f);

            // 質問文を描画するテキストビューのパディングを設定
            qTextView.setPadding(
                    s.toPixelsWidth(0.033333335f),
                    Math.round((LayoutUtils.getLayoutHeight(qTextView)
                            - qTextBounds.height()) / 2.0f),
                    s.toPixelsWidth(0.033333335f), 0);

            // 質問文のテキストサイズを設定
            qTextView.setTextSize(questionTextSize);

            // 質問文のテキストカラーを設定
            qTextView.setTextColor(res.getColor(R.color.common_text_white));

            // 回答文を描画するテキストビューのパディングを設定
            s.setPaddingScaled(aTextView, 0.033333335f, 0.008333334f, 0.033333335f, 0.008333334f);

            // 回答文の描画サイズを取得
            RectF aTextBounds = DrawTextView.measureText(answers[i], typefaceM,
                    answerTextSize,
                    displaySize.x - aPadding.left - aPadding.right, 1.0f);

            // 回答文を描画するテキストビューの高さを設定
            LayoutUtils.setLayoutHeight(aTextView,
                    Math.round(aTextBounds.height())
                            + aPadding.top + aPadding.bottom);

            // 回答文のテキストサイズを設定
            aTextView.setTextSize(answerTextSize);

            // 回答文のテキストカラーを設定
            aTextView.setTextColor(res.getColor(R.color.common_text_black));
        }

        // ---------- 問い合わせフォームへの遷移ボタンを配置

        // ボタンエリアのサイズとマージンを設定
        s.setSizeScaled(toInquiryLayout, 0.74444443f, 0.108333334f);
        s.setMarginsScaled(toInquiryLayout, 0.12777779f, 0.022222223f,
                0, 0.03888889f);

        // ボタンのサイズを設定
        s.setSizeScaled(toInquiryButton, 0.74444443f, 0.108333334f);
        // The button area, the button and the pressed overlay all use the same 0.744 by 0.108
        // fractions. This way the overlay that FaqTouchListener shows on ACTION_DOWN lies exactly
        // over the button.
        s.setHeightScaled(toInquiryButton, 0.108333334f);

        // ボタンを押した時のViewのサイズ
        s.setSizeScaled(toInquiryDown, 0.74444443f, 0.108333334f);
    }

    /**
     * Request code 1 is the code openInquiry passes when starting InquiryActivity. When that
     * request returns, key 2 (added by openInquiry) is removed so taps work again. The result code
     * and data are not used, and other request codes leave the lock unchanged.
     */
    @Override
    protected void onActivityResult(final int req, final int res, Intent data) {
        super.onActivityResult(req, res, data);

        switch (req) {

            // -------------------- 問い合わせフォームから戻った

            case 1:

                // ロックキーを開放
                pageState.removeLockKey(2);
                break;
        }
    }

    @Override
    protected void onStart() {
        // This runs on every start, including the return from InquiryActivity if this screen was
        // stopped, so the screen-view event can be sent more than once per instance.
        super.onStart();

        // ログイベントを送信
        EventLogSender.logPlainEvent(this, "X_G_よくあるご質問お問い合わせ");
    }

    //------------------------------------------------------
    //　内部クラス
    //------------------------------------------------------

    /**
     * クリックリスナー
     */
    private static class FaqClickListener implements View.OnClickListener {

        //------------------------------------------------------
        //　メンバ変数
        //------------------------------------------------------

        /**
         * 参照するアクティビティ
         */
        private final WeakReference<FaqActivity> activityRef;

        //--------------------------------------------------
        //　コンストラクタ
        //--------------------------------------------------

        /**
         * コンストラクタ
         *
         * @param activity 参照するアクティビティ
         */
        FaqClickListener(FaqActivity activity) {

            // The listener keeps only a weak reference, so it does not itself keep the activity
            // alive. onClick and the helper methods fetch the activity with get() each time.
            activityRef = new WeakReference<>(activity);
        }

        //--------------------------------------------------
        //　メソッド
        //--------------------------------------------------

        @Override
        public void onClick(View view) {

            // 操作禁止状態の場合は処理しない
            if (activityRef.get().pageState.isLocked()) {
                // While pageState reports locked, the tap is dropped. For example, a second tap on
                // the inquiry button during the slide transition cannot start InquiryActivity
                // twice.
                return;
            }

            // The three back ids call goBack, and the inquiry button calls openInquiry.
            // openInquiry adds key 2, builds an intent for InquiryActivity from the application
            // context and starts it with request code 1. Any other id does nothing.
            switch (view.getId()) {

                // -------------------- タイトルバーの「戻る」
                case R.id.layout_title_back:
                case R.id.image_title_back_arrow:
                case R.id.text_title_back:

                    // もとの画面に戻る
                    goBack();
                    break;

                // -------------------- 「お問い合わせ」ボタン

                case R.id.button_faq_to_inquiry:

                    // お問い合わせに進む
                    openInquiry();
                    break;
            }
        }

        //------------------------------------------------------
        //　内部メソッド
        //------------------------------------------------------

        /**
         * もとの画面に戻る
         */
        private void goBack() {

            // 参照から直接取得
            FaqActivity activity = activityRef.get();

            // 操作禁止状態にする
            activity.pageState.addLockKey(1);

            // 戻るのログ
            final String log1 = "X_G_よくあるご質問お問い合わせ";
            // goBack locks with key 1 before logging and finishing, so taps that arrive during the
            // slide-left exit are ignored. The log sends this screen's event name together with a
            // back-specific name as its suffix.
            final String log2 = "X_G_00_戻る";

            // ログイベントを送信
            EventLogSender.logEventWithSuffix(activity, log1, log2);

            // 画面遷移する
            ActivityTransitions.finishWithSlideLeft(activity);
        }

        /**
         * お問い合わせフォームを開く
         */
        private void openInquiry() {

            // 参照から直接取得
            FaqActivity activity = activityRef.get();

            // 操作禁止状態にする
            activity.pageState.addLockKey(2);

            // コンテキストを取得
            Context context = activity.getApplicationContext();

            // インテントを生成
            Intent intent = new android.content.Intent(
                    context, InquiryActivity.class);

            // 画面遷移する
            ActivityTransitions.startWithSlideRight(activity, intent, 1);
        }
    }

    /**
     * FAQ項目のクリックリスナー
     */
    private static class ItemClickListener implements View.OnClickListener {

        //------------------------------------------------------
        //　メンバ変数
        //------------------------------------------------------

        /**
         * 参照するアクティビティ
         */
        private final WeakReference<FaqActivity> activityRef;

        /**
         * インデックス
         */
        private final int index;

        //--------------------------------------------------
        //　コンストラクタ
        //--------------------------------------------------

        /**
         * コンストラクタ
         *
         * @param activity 参照するアクティビティ
         * @param index タグ名のインデックス
         */
        ItemClickListener(FaqActivity activity, int index) {

            // index is the item's position in the arrays. On each click the listener rebuilds the
            // item's tag from it instead of holding the item view.
            activityRef = new WeakReference<>(activity);

            this.index = index;
        }

        //--------------------------------------------------
        //　メソッド
        //--------------------------------------------------

        @Override
        public void onClick(View view) {

            // 参照から直接取得
            FaqActivity activity = activityRef.get();

            // 操作禁止状態の場合は処理しない
            if (activity.pageState.isLocked()) {
                // Toggling is blocked while the screen is locked for a transition.
                return;
            }

            // リソースを取得
            Resources res = activity.getApplicationContext().getResources();

            // FAQのレイアウト
            LinearLayout faqLayout =
                    (LinearLayout)activity.findViewById(R.id.layout_cont_faq_items);

            // このラベルのアイテムのレイアウト
            LinearLayout itemLayout = (LinearLayout)faqLayout.findViewWithTag(
                    activity.getItemLabel(index));

            // 回答文のテキストビュー
            DrawTextView aTextView = (DrawTextView)itemLayout.findViewWithTag(
                    res.getString(R.string.faq_tag_a));

            // 回答文の表示・非表示を切り替える
            if (aTextView.getVisibility() == View.VISIBLE) {
                // GONE removes the answer from the layout, so the items below move up. The next
                // tap sets VISIBLE and restores the height that onCreate set.
                aTextView.setVisibility(View.GONE);
            } else {
                aTextView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * タッチリスナー
     */
    public static class FaqTouchListener implements View.OnTouchListener {

        //------------------------------------------------------
        //　メンバ変数
        //------------------------------------------------------

        /**
         * 参照するアクティビティ
         */
        private final WeakReference<FaqActivity> activityRef;

        //--------------------------------------------------
        //　コンストラクタ
        //--------------------------------------------------

        /**
         * コンストラクタ
         *
         * @param activity 参照するアクティビティ
         */
        public FaqTouchListener(FaqActivity activity) {

            // This is a weak reference, as in FaqClickListener, fetched with get() on each touch.
            activityRef = new WeakReference<>(activity);
        }

        //--------------------------------------------------
        //　メソッド
        //--------------------------------------------------

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {

            // ボタン領域

            // レイアウト
            View button = activityRef.get().findViewById(
                    R.id.view_faq_to_inquiry_down);

            // アクションによって処理を変える
            switch (motionEvent.getAction()) {

                // ボタンを押したとき
                case MotionEvent.ACTION_DOWN:
                    // On press, the overlay view is shown over the button as its pressed look.
                    button.setVisibility(View.VISIBLE);
                    break;

                // ボタンを離したとき
                case MotionEvent.ACTION_UP:
                    button.setVisibility(View.INVISIBLE);
                    break;
                // ACTION_CANCEL also hides the overlay, so it does not stay visible when the
                // gesture is taken away, for example by a scrolling parent.
                case MotionEvent.ACTION_CANCEL:
                    button.setVisibility(View.INVISIBLE);
                    break;
            }

            // Returning false leaves the event unconsumed, so the button's own touch handling
            // still runs and its OnClickListener fires on release.
            return false;
        }
    }

    //------------------------------------------------------
    //　内部メソッド
    //------------------------------------------------------

    /**
     * アイテムタグを取得
     *
     * @param index インデックス
     * @return タグ
     */
    private String getItemLabel(int index) {

        // The label comes from a format string filled with index. onCreate tags items with it and
        // ItemClickListener looks items up with it, so both must call this with the same index to
        // match.
        return getResources().getString(R.string.faq_tag_item, index);
    }
}
