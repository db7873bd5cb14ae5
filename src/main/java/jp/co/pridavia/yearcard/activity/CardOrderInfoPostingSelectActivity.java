/*
 * Shows a choice between two ways of posting a card order: direct posting or delivery to the
 * user's home. Both choices open CardOrderInfoAddressAttentionActivity with the order items,
 * template values and card type taken from the launching intent, and the two intents differ only
 * in PARAM_POSTING_HOME. One click listener dispatches by view id and ignores clicks while the
 * LockKeyManager reports a lock, and each choice adds a lock key before it navigates. When the
 * opened screen returns, a backTo value of 1 is passed further up and this screen closes as well;
 * otherwise lock key 2 is removed again.
 */
package jp.co.pridavia.yearcard.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.fogl.nenga.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import jp.co.pridavia.yearcard.OrderCardItem;
import jp.co.pridavia.yearcard.log.EventLogSender;
import jp.co.pridavia.yearcard.view.ColorFilterTouchListener;
import jp.co.pridavia.yearcard.view.LockKeyManager;
import jp.co.pridavia.yearcard.view.TitleBarHelper;

/**
 * 投函方法選択画面.
 */
public class CardOrderInfoPostingSelectActivity extends BaseActivity {
    private static final String TAG = CardOrderInfoPostingSelectActivity.class.getSimpleName();

    /**
     * Order items, taken from the launching intent on first creation and from the saved state
     * bundle after recreation, then forwarded to the next screen as "imageItems".
     */
    private ArrayList<OrderCardItem> orderCardItems;
    private String templateTypeName;
    private int templateMode;
    /**
     * Holds lock keys that block further clicks during a transition: key 1 for back and key 2 for
     * either posting choice; onClick checks isLocked() before acting.
     */
    private LockKeyManager postingPresenter = null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Stays null when no result intent came back, and becomes 0 when the intent lacks the
        // extra, so only an explicit 1 takes the first branch.
        Integer backTo = null;
        if (data != null) {
            backTo = data.getIntExtra("backTo", 0);
        }
        // A child that returns backTo 1 makes this screen return RESULT_CANCELED with backTo 1
        // too, so a chain of screens unwinds one step at a time back to the screen that handles
        // it.
        if (backTo != null && backTo == 1) {
            Intent resultData = new Intent();
            resultData.putExtra("backTo", 1);
            setResult(RESULT_CANCELED, resultData);
            ActivityTransitions.finishWithSlideLeft(this);
        } else {
            // Request code 1 is the one both posting choices pass when they start the next screen,
            // so returning from it releases key 2 and the buttons can be used again.
            if (requestCode == 1) {
                postingPresenter.removeLockKey(2);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_card_order_info_posting_select);

        View decorView = this.getWindow().getDecorView();

        final Context context = getApplicationContext();
        final Intent intent = this.getIntent();
        final Bundle data = savedInstanceState;

        TitleBarHelper.layoutTitleBar(context, decorView);
        LinearLayout actionBackLayout = TitleBarHelper.getBackLayout(decorView);
        ImageView backArrowImageView = TitleBarHelper.getBackArrow(decorView);
        TextView backTextView = TitleBarHelper.getBackText(decorView);
        TextView titleTextView = TitleBarHelper.getTitleText(decorView);

        TextView sectionHeaderLabel = findViewById(R.id.section_header_label);
        ImageButton homePostingButton = findViewById(R.id.btn_posting_home);
        ImageButton directPostingButton = findViewById(R.id.btn_posting_direct);

        // After recreation the items come from the bundle written in onSaveInstanceState; the
        // template values below are always read from the intent, which is kept across recreation.
        if (data == null) {
            orderCardItems = intent.getParcelableArrayListExtra("orderCardItems");
        } else {
            orderCardItems = data.getParcelableArrayList("orderCardItems");
        }
        templateTypeName = intent.getStringExtra("templateTypeName");
        templateMode = intent.getIntExtra("templateMode", 0);

        // A single listener serves the three back views and both posting buttons, and its onClick
        // tells them apart by view id.
        PostingClickListener postingClickListener = new PostingClickListener(this);
        actionBackLayout.setOnClickListener(postingClickListener);
        backArrowImageView.setOnClickListener(postingClickListener);
        backTextView.setOnClickListener(postingClickListener);
        homePostingButton.setOnClickListener(postingClickListener);
        directPostingButton.setOnClickListener(postingClickListener);

        ColorFilterTouchListener colorFilterTouchListener
                = new ColorFilterTouchListener(getApplicationContext());
        homePostingButton.setOnTouchListener(colorFilterTouchListener);
        directPostingButton.setOnTouchListener(colorFilterTouchListener);

        backTextView.setText(R.string.common_title_back_to);
        titleTextView.setText(R.string.card_order_info_address_select_title);
        sectionHeaderLabel.setText(R.string.label_select_posting);

        // Created last in onCreate, so the listeners registered above can only use it once
        // creation has finished.
        postingPresenter = new LockKeyManager();

        // 注文 - 配送方法選択 画面表示
        EventLogSender.logEvent(this, "show_order_select_delivery");
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the order items are saved, because the other fields are read from the intent again
        // on every creation.
        outState.putParcelableArrayList("orderCardItems", orderCardItems);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, including a return from the next screen, while the event in
        // onCreate is logged once per creation.
        EventLogSender.logPlainEvent(this, "U_投函方法選択画面");
    }

    /**
     * Static and holding only a weak reference, so the listener does not keep the activity alive
     * by itself.
     */
    private static class PostingClickListener implements View.OnClickListener {

        private final WeakReference<CardOrderInfoPostingSelectActivity> activityRef;

        PostingClickListener(CardOrderInfoPostingSelectActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        public void onBackClick() {
            final CardOrderInfoPostingSelectActivity activity = activityRef.get();
            // Adds key 1 before finishing, so taps made during the closing animation fall into the
            // isLocked() check in onClick.
            activity.postingPresenter.addLockKey(1);
            EventLogSender.logEventWithSuffix(activity, "U_投函方法選択画面", "U_00_戻る");
            ActivityTransitions.finishWithSlideLeft(activity);
        }

        public void onDirectPostingClick() {
            final CardOrderInfoPostingSelectActivity activity = activityRef.get();
            // Key 2 is released again by onActivityResult when the started screen returns without
            // backTo 1.
            activity.postingPresenter.addLockKey(2);
            EventLogSender.logEventWithSuffix(activity, "U_投函方法選択画面", "U_01_直接投函");
            // 注文 - 配送方法選択 ボタン - 直接投函
            EventLogSender.logSelectContent(activity, "click_order_select_delivery", "直接投函");
            // The silver flag and CardType are read from the intent that started this screen and
            // passed on unchanged; CardType falls back to -1 when it is missing.
            Intent intentParent = activity.getIntent();
            boolean isSilver = intentParent.getBooleanExtra("PARAM_CARD_TYPE_SILVER", false);

            Intent intent = new Intent(activity, CardOrderInfoAddressAttentionActivity.class);
            intent.putExtra("PARAM_CARD_TYPE_SILVER", isSilver);
            intent.putExtra("PARAM_ADDRESS_YES", true);
            // False marks direct posting, and this is the only value that differs from the home
            // delivery intent.
            intent.putExtra("PARAM_POSTING_HOME", false);
            intent.putParcelableArrayListExtra("imageItems", activity.orderCardItems);
            intent.putExtra("templateTypeName", activity.templateTypeName);
            // The template mode is sent under "templateTypeMode" even though this screen reads it
            // as "templateMode".
            intent.putExtra("templateTypeMode", activity.templateMode);
            intent.putExtra("CardType", intentParent.getIntExtra("CardType", -1));

            // The 1 given here is the request code that onActivityResult checks before it removes
            // lock key 2.
            ActivityTransitions.startWithSlideRight(activity, intent, 1);
        }

        public void onHomePostingClick() {
            final CardOrderInfoPostingSelectActivity activity = activityRef.get();
            // Uses the same key 2 as direct posting, so either return path releases it.
            activity.postingPresenter.addLockKey(2);
            EventLogSender.logEventWithSuffix(activity, "U_投函方法選択画面", "U_02_自宅配送");
            // 注文 - 配送方法選択 ボタン - 自宅配送
            EventLogSender.logSelectContent(activity, "click_order_select_delivery", "自宅配送");
            Intent intentParent = activity.getIntent();
            boolean isSilver = intentParent.getBooleanExtra("PARAM_CARD_TYPE_SILVER", false);

            Intent intent = new Intent(activity, CardOrderInfoAddressAttentionActivity.class);
            intent.putExtra("PARAM_CARD_TYPE_SILVER", isSilver);
            intent.putExtra("PARAM_ADDRESS_YES", true);

            // 自宅配送
            intent.putExtra("PARAM_POSTING_HOME", true);

            intent.putParcelableArrayListExtra("imageItems", activity.orderCardItems);
            intent.putExtra("templateTypeName", activity.templateTypeName);
            intent.putExtra("templateTypeMode", activity.templateMode);
            intent.putExtra("CardType", intentParent.getIntExtra("CardType", -1));

            ActivityTransitions.startWithSlideRight(activity, intent, 1);
        }

        @Override
        public void onClick(View v) {
            final CardOrderInfoPostingSelectActivity activity = activityRef.get();
            if (activity.postingPresenter.isLocked()) return;

            // Ids other than the five views registered in onCreate reach the default branch and do
            // nothing.
            switch (v.getId()) {
                case R.id.image_title_back_arrow:
                case R.id.layout_title_back:
                case R.id.text_title_back:
                    onBackClick();
                    break;
                case R.id.btn_posting_home:
                    onHomePostingClick();
                    break;
                case R.id.btn_posting_direct:
                    onDirectPostingClick();
                    break;
                default:
                    break;
            }
        }
    }
}
