/*
 * Shows an inquiry screen with a random inquiry number and a fixed message. A tap on the send
 * button becomes an ACTION_SENDTO mail intent whose subject and body carry that number, the device
 * model, the OS release and the app version name. The number is generated once in onCreate and
 * stored in inquiryNumber, which both the display and the mail text read. pageState gates the
 * click listener: back adds key 1 before finishing and sending adds key 2. Key 2 is removed either
 * when request 1 returns in onActivityResult or at once if no activity can handle the intent.
 * Layout values are fractions of the screen applied through DensityScreenScale.
 */
package jp.co.pridavia.yearcard.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import io.fogl.nenga.R;

import java.lang.ref.WeakReference;
import java.util.Random;

import jp.co.pridavia.yearcard.graphics.FontManager;
import jp.co.pridavia.yearcard.log.EventLogSender;
import jp.co.pridavia.yearcard.loader.appinfo.PackageInfoUtil;
import jp.co.pridavia.yearcard.view.DensityScreenScale;
import jp.co.pridavia.yearcard.view.DrawTextView;
import jp.co.pridavia.yearcard.view.LayoutUtils;
import jp.co.pridavia.yearcard.view.LockKeyManager;
import jp.co.pridavia.yearcard.view.TitleBarHelper;

/**
 * generateInquiryNumber builds inquiryNumber from R.integer.inquiry_no_size characters, each
 * picked with Random.nextInt over the indexes of R.string.inquiry_no_chars, so characters may
 * repeat. For example, a 10-character set and a size of 6 give 6 independent draws from 0 to 9. An
 * empty character set makes nextInt throw IllegalArgumentException. onCreate always calls it and
 * the value is not saved in the instance state, so a recreated activity shows a new number.
 */
public class InquiryActivity extends BaseActivity {

    //------------------------------------------------------
    //　定数
    //------------------------------------------------------

    /**
     * クラスタグ
     */
    private static final String TAG = InquiryActivity.class.getSimpleName();

    //------------------------------------------------------
    //　メンバ変数
    //------------------------------------------------------

    /**
     * 画面の状態を管理するロックキーのマネージャ
     */
    private LockKeyManager pageState = null;

    /**
     * 問い合わせ番号
     */
    private String inquiryNumber = null;

    //------------------------------------------------------
    //　ライフサイクル
    //------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // pageState is created before any tap can reach the listener. generateInquiryNumber runs
        // before uiNumberText.setText, because that call reads the field it fills.
        super.onCreate(savedInstanceState);

        // タイトルバーを非表示に設定
        // (setContentView()の前に呼び出す必要がある)
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // レイアウトを設定
        setContentView(R.layout.activity_inquiry);

        // ルートのビューを取得
        View rootView = getWindow().getDecorView();

        // コンテキストを取得
        Context context = getApplicationContext();

        // リソースを取得
        Resources res = context.getResources();

        // タイトルバーをレイアウト
        TitleBarHelper.layoutTitleBar(context, rootView);

        // 「戻る」ボタンを取得
        LinearLayout backButton = TitleBarHelper.getBackLayout(rootView);
        ImageView backArrowButton = TitleBarHelper.getBackArrow(rootView);
        TextView backTextButton = TitleBarHelper.getBackText(rootView);

        // タイトルを取得
        TextView title = TitleBarHelper.getTitleText(rootView);

        // 問い合わせ画面のUI部品を取得
        View uiTopBorder =
                findViewById(R.id.view_inquiry_header_border);
        TextView uiNumberTitle =
                (TextView)findViewById(R.id.text_inquiry_no_title);
        TextView uiNumberText =
                (TextView)findViewById(R.id.text_inquiry_no);
        ScrollView uiMessageScroll =
                (ScrollView)findViewById(R.id.scroll_inquiry_message);
        DrawTextView uiMessageView =
                (DrawTextView)findViewById(R.id.inquiry_message_view);
        RelativeLayout uiSendButtonLayout =
                (RelativeLayout)findViewById(R.id.layout_inquiry_send);
        Button uiSendButton =
                (Button)findViewById(R.id.button_inquiry_send);
        View uiSendButtonDown =
                findViewById(R.id.view_inquiry_send_down);
        View uiBottomBorder =
                findViewById(R.id.view_inquiry_footer_border);

        // クリックリスナーを生成
        InquiryClickListener clickListener = new InquiryClickListener(this);

        // 「戻る」がクリックされた時のリスナーを設定
        backButton.setOnClickListener(clickListener);
        // The three back views share the listener with the send button, and onClick separates them
        // by view id.
        backArrowButton.setOnClickListener(clickListener);
        backTextButton.setOnClickListener(clickListener);

        // ボタンがクリックされた時のリスナーを設定
        uiSendButton.setOnClickListener(clickListener);

        // タッチリスナーを設定
        uiSendButton.setOnTouchListener(new InquiryTouchListener(this));

        // ---------- 画面のプロパティを設定

        // 画面状態のロックキーの管理を生成
        pageState = new LockKeyManager();

        // 問い合わせ番号を生成
        generateInquiryNumber();

        // 「戻る」ボタンのテキストを設定
        backTextButton.setText(R.string.common_title_back_to);

        // タイトルを表示
        title.setText(R.string.inquiry_title);

        // ---------- 問い合わせ番号を配置

        // 問い合わせ番号のテキストを設定
        uiNumberText.setText(inquiryNumber);

        // ---------- 問い合わせ本文を配置

        // 問い合わせ本文のテキストを設定
        CharSequence messageText = res.getText(R.string.inquiry_message);
        // toString drops any styling from the resource text. The same plain string is both drawn
        // and measured, so the measured height matches what is shown.
        uiMessageView.setText(messageText.toString());

        // 字の種類を設定

        // アプリで使用するフォントのタイポグラフィを生成
        Typeface typefaceM = FontManager.getTypeface(context, "m");

        // フォントを設定
        uiMessageView.setTypeface(typefaceM);

        // Viewのサイズや文字配置を設定

        // デバイスのディスプレイの縮尺情報からスケーラを生成
        DensityScreenScale s = new DensityScreenScale(context);

        // 問い合わせメッセージ文の最大の幅
        int messageWidth = s.toPixelsWidth(0.95f)
                - s.toPixelsWidth(0.019444445f)
                - s.toPixelsWidth(0.019444445f);

        // 問い合わせメッセージ文の高さ
        RectF messageBounds = DrawTextView.measureText(
                messageText.toString(), typefaceM,
                s.toPixelsWidth(0.036111113f), messageWidth, 1.5f);

        // ---------- 問い合わせ番号部を配置

        // Viewのマージンとサイズと文字配置を設定
        s.setMarginsScaled(uiTopBorder, 0.027777778f, 0.047222223f, 0, 0);
        s.setSizeScaled(uiTopBorder, 0.9388889f, 0.0027777778f);
        s.setMarginsScaled(uiNumberTitle, 0.12777779f, 0.025f, 0, 0);
        s.setHeightScaled(uiNumberTitle, 0.044444446f);
        s.setMarginsScaled(uiNumberText, 0.12777779f, 0.027777778f, 0, 0);
        s.setSizeScaled(uiNumberText, 0.74444443f, 0.097222224f);
        s.setHeightScaled(uiNumberText, 0.047222223f);

        // ---------- 問い合わせ本文部を配置

        // 上下のパディング
        int vPadding = s.toPixelsWidth(0.0055555557f);

        // Viewのマージンとサイズとパディングとテキストサイズを設定
        s.setPaddingScaled(uiMessageView, 0.019444445f, 0.0055555557f,
                0.019444445f, 0.0055555557f);
        // The message view's height is its measured text height, rounded, plus top and bottom
        // padding. measureText used a wrap width of 0.95 of the screen minus two 0.0194 paddings,
        // matching the 0.95 scroll width and the horizontal padding. It also used text size 0.0361
        // and line spacing 1.5, matching the two calls below. For example, 612.6 px measured with
        // 6 px of padding gives 613 + 6 + 6 = 625 px.
        LayoutUtils.setLayoutHeight(uiMessageView,
                Math.round(messageBounds.height()) + vPadding + vPadding);
        uiMessageView.setTextSize(s.toPixelsWidth(0.036111113f));
        // If this multiplier or the text size changes without the same change to the measureText
        // arguments, the height computed above no longer matches the drawn text.
        uiMessageView.setLineSpacingMultiplier(1.5f);
        s.setMarginsScaled(uiMessageScroll, 0.025f, 0.055555556f,
                0, 0.055555556f);
        s.setWidthScaled(uiMessageScroll, 0.95f);

        // ---------- メール送信ボタンを配置

        // ボタンエリアのサイズを設定
        s.setSizeScaled(uiSendButtonLayout, 0.74444443f, 0.108333334f);

        // ボタンのサイズを設定
        s.setSizeScaled(uiSendButton, 0.74444443f, 0.108333334f);
        // The button area, the button and the pressed overlay share the same 0.744 by 0.108
        // fractions, so the overlay that InquiryTouchListener shows covers the button exactly.
        s.setHeightScaled(uiSendButton, 0.108333334f);

        // ボタンを押した時のViewのサイズ
        s.setSizeScaled(uiSendButtonDown, 0.74444443f, 0.108333334f);

        // ---------- 問い合わせ終了部を配置

        // Viewのマージンとサイズを設定
        s.setMarginsScaled(uiBottomBorder, 0.027777778f, 0, 0, 0.05f);
        s.setSizeScaled(uiBottomBorder, 0.9388889f, 0.0027777778f);
    }

    /**
     * Request code 1 is the code sendInquiryMail uses for the mail intent. When it returns, key 2
     * is removed so the screen accepts taps again. The result code and data are not used.
     */
    @Override
    protected void onActivityResult(final int req, final int res, Intent data) {
        super.onActivityResult(req, res, data);

        switch (req) {

            // -------------------- メール送信から戻った

            case 1:

                // ロックキーを開放
                pageState.removeLockKey(2);
                break;
        }
    }

    @Override
    protected void onStart() {
        // The event is logged on every start, so returning from the mail app after this screen was
        // stopped logs it again.
        super.onStart();

        // ログイベントを送信
        EventLogSender.logPlainEvent(this, "X_J_お問い合わせ");
    }

    //------------------------------------------------------
    //　内部クラス
    //------------------------------------------------------

    /**
     * クリックリスナー
     */
    private static class InquiryClickListener implements View.OnClickListener {

        //------------------------------------------------------
        //　メンバ変数
        //------------------------------------------------------

        /**
         * 参照するアクティビティ
         */
        private final WeakReference<InquiryActivity> activityRef;

        //--------------------------------------------------
        //　コンストラクタ
        //--------------------------------------------------

        /**
         * コンストラクタ
         *
         * @param activity 参照するアクティビティ
         */
        InquiryClickListener(InquiryActivity activity) {

            // The activity is held by a weak reference and fetched with get() on each click.
            activityRef = new WeakReference<>(activity);
        }

        //--------------------------------------------------
        //　メソッド
        //--------------------------------------------------

        @Override
        public void onClick(View view) {

            // 操作禁止状態の場合は処理しない
            if (activityRef.get().pageState.isLocked()) {
                // A tap while pageState is locked is dropped, so a second tap on send cannot
                // launch the mail intent twice.
                return;
            }

            // The three back ids call goBack, and the send button calls sendInquiryMail. Other ids
            // do nothing.
            switch (view.getId()) {

                // -------------------- タイトルバーの「戻る」
                case R.id.layout_title_back:
                case R.id.image_title_back_arrow:
                case R.id.text_title_back:

                    // もとの画面に戻る
                    goBack();
                    break;

                // -------------------- 「送信する」ボタン

                case R.id.button_inquiry_send:

                    // 問い合わせメールを送信
                    sendInquiryMail();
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
            InquiryActivity activity = activityRef.get();

            // 操作禁止状態にする
            activity.pageState.addLockKey(1);

            // 戻るのログ
            final String log1 = "X_J_お問い合わせ";
            // goBack locks with key 1 before logging and the slide-left finish, so taps during the
            // exit are ignored.
            final String log2 = "X_J_00_戻る";

            // ログイベントを送信
            EventLogSender.logEventWithSuffix(activity, log1, log2);

            // 画面遷移する
            ActivityTransitions.finishWithSlideLeft(activity);
        }

        /**
         * 問い合わせメールを送信
         */
        private void sendInquiryMail() {

            // 参照から直接取得
            InquiryActivity activity = activityRef.get();

            // 操作禁止状態にする
            activity.pageState.addLockKey(2);

            // 遷移のログ
            final String log1 = "X_J_お問い合わせ";
            // sendInquiryMail locks with key 2 first, then logs. The subject format takes the
            // inquiry number. The body format takes the number, Build.MODEL, Build.VERSION.RELEASE
            // and the version name, in that order, so the placeholders in those string resources
            // must follow the same order.
            final String log2 = "X_J_01_お問い合わせ";

            // ログイベントを送信
            EventLogSender.logEventWithSuffix(activity, log1, log2);

            // コンテキストを取得
            Context context = activity.getApplicationContext();

            // リソースを取得
            Resources res = context.getResources();

            // デバイスの情報を取得
            String device = Build.MODEL;

            // OSバージョンを取得
            String os = Build.VERSION.RELEASE;

            // アプリのバージョンを取得
            String version = PackageInfoUtil.getVersionName(context);

            // 件名を生成
            String subject =
                    res.getString(R.string.inquiry_mail_subject,
                            activity.inquiryNumber);

            // 本文を生成
            String body =
                    res.getString(R.string.inquiry_mail_body,
                            activity.inquiryNumber,
                            device, os, version);

            // 宛先のアドレスを取得
            String address = res.getString(R.string.inquiry_mail_url);

            // インテントを生成
            Intent intent = new Intent();

            // 送信のアクションを設定
            intent.setAction(Intent.ACTION_SENDTO);

            // メールのURIを設定
            intent.setData(Uri.parse(address));

            // 件名をセット
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);

            // 本文をセット
            intent.putExtra(Intent.EXTRA_TEXT, body);

            // 画面遷移する
            try {
                // ACTION_SENDTO uses the data URI parsed from inquiry_mail_url, so that resource
                // must hold a full URI with its scheme, such as mailto:, rather than a bare
                // address. If no installed app handles the intent, startActivityForResult throws
                // ActivityNotFoundException. The catch then removes key 2 so the screen is usable
                // again, and no message is shown.
                activity.startActivityForResult(intent, 1);
            } catch (ActivityNotFoundException e) {
                // ロックキーを開放
                activity.pageState.removeLockKey(2);
            }
        }
    }

    /**
     * タッチリスナー
     */
    public static class InquiryTouchListener implements View.OnTouchListener {

        //------------------------------------------------------
        //　メンバ変数
        //------------------------------------------------------

        /**
         * 参照するアクティビティ
         */
        private final WeakReference<InquiryActivity> activityRef;

        //--------------------------------------------------
        //　コンストラクタ
        //--------------------------------------------------

        /**
         * コンストラクタ
         *
         * @param activity 参照するアクティビティ
         */
        InquiryTouchListener(InquiryActivity activity) {

            // The activity is held by a weak reference, as in the click listener.
            activityRef = new WeakReference<>(activity);
        }

        //--------------------------------------------------
        //　メソッド
        //--------------------------------------------------

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {

            // ---------- ボタン領域

            // ボタンのレイアウト
            View button = activityRef.get().findViewById(
                    R.id.view_inquiry_send_down);

            // アクションによって処理を変える
            switch (motionEvent.getAction()) {

                // ボタンを押したとき
                case MotionEvent.ACTION_DOWN:
                    // The pressed-state overlay is shown while the finger is down.
                    button.setVisibility(View.VISIBLE);
                    break;

                // ボタンを離したとき
                case MotionEvent.ACTION_UP:
                    button.setVisibility(View.INVISIBLE);
                    break;
                // Cancel hides the overlay too, so it does not stay shown when the gesture is
                // taken away.
                case MotionEvent.ACTION_CANCEL:
                    button.setVisibility(View.INVISIBLE);
                    break;
            }

            // Returning false keeps the event unconsumed, so the button still handles it and its
            // click listener runs.
            return false;
        }
    }

    /**
     * 問い合わせ番号を生成
     */
    private void generateInquiryNumber() {

        // リソースを取得
        Resources res = getResources();

        // 文字集合の文字列
        String chars = res.getString(R.string.inquiry_no_chars);

        // 問い合わせ番号の桁数を取得
        int length = res.getInteger(R.integer.inquiry_no_size);

        // 文字集合の文字数を取得
        int charNum = chars.length();

        // 文字列ビルダを生成
        StringBuilder builder = new StringBuilder();

        // 乱数生成器を生成
        Random rand = new Random();

        // 番号の桁数分
        for (int i = 0; i < length; i++) {

            // 0～文字数の範囲からランダムで値を取得
            int index = rand.nextInt(charNum);

            // ランダムな値の位置から1文字を抽出（charsの中からランダムな位置の文字を取得）
            char c = chars.charAt(index);

            // 文字を追加
            builder.append(c);
        }

        // フィールドに値を記憶
        inquiryNumber = builder.toString();
    }
}
