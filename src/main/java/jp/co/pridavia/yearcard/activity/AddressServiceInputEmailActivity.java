/*
 * Collects an email address for an address-service entry, sends a verification email for it, and
 * then opens the email authentication screen. onCreate finds the embedded input fragment and reads
 * the entry id from the launching intent or from saved state. It then wires the fragment's
 * validity and completion callbacks and registers a local broadcast receiver. The fragment drives
 * the flow: it requests a send, this activity checks connectivity and asks the fragment to submit,
 * and the result either opens the next screen or shows the error. The receiver only raises a flag,
 * and the screen closes on the next activity result after an upload finished or was cancelled.
 */
package jp.co.pridavia.yearcard.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.fogl.nenga.R;

import jp.co.pridavia.yearcard.fragment.address.AddressServiceUserInfoInputFragment;
import jp.co.pridavia.yearcard.util.AddressUtil;
import jp.co.pridavia.yearcard.view.TitleBarHelper;

/**
 * 宛名サービス：宛名（メールアドレス）登録
 *
 */
public class AddressServiceInputEmailActivity extends BaseActivity implements View.OnClickListener {
    private AddressServiceUserInfoInputFragment fragment;
    private String entryId;
    /**
     * Set by the receiver and read in onActivityResult; nothing resets it, so once it is true
     * every later activity result closes this screen.
     */
    private boolean uploadFinished = false;
    /**
     * Stays registered from onCreate to onDestroy, so it also catches broadcasts sent while a
     * later screen is in front; a null action or any other action leaves the flag unchanged.
     */
    private BroadcastReceiver uploadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("ACTION_UPLOAD_FINISH")
                        || (action.equals("ACTION_UPLOAD_CANCEL"))) {
                    uploadFinished = true;
                }
            }
        }
    };

    /**
     * メール認証画面へ遷移
     */
    void startAuthEmail() {
        Intent intent = new Intent(AddressServiceInputEmailActivity.this, AddressServiceAuthEmailActivity.class);
        intent.putExtra("PARAM_ENTRY_ID", entryId);
        intent.putExtra("PARAM_EMAIL", fragment.getEmail());
        // Request code 1 is passed, but onActivityResult looks at neither the request code nor the
        // result code.
        ActivityTransitions.startWithSlideRight(AddressServiceInputEmailActivity.this, intent, 1);
    }


    /**
     * 画面を閉じる
     */
    void closeScreen() {
        finish();
    }

    /**
     * 認証メールの送信
     */
    void sendVerificationEmail() {
        // When the connectivity check fails, the fragment is never asked to submit, so no send
        // result callback follows.
        if (!AddressUtil.checkConnectionWithDialog(this)) {
            return;
        }
        fragment.hideKeyboard();
        fragment.submitEmail(entryId);
    }

    /**
     * リスナーの設定をします.
     */
    void setupListeners() {
        fragment.setValidityListener(new AddressServiceUserInfoInputFragment.ValidityListener() {
            @Override
            public void onValidityChanged(boolean valid) {
                setNextButtonEnabled(valid);
            }
        });
        // Sets the button from the current input right away instead of waiting for the first
        // validity callback.
        setNextButtonEnabled(fragment.isEmailValid());

        fragment.setCompleteListener(new AddressServiceUserInfoInputFragment.CompleteListener() {
            @Override
            public void onSendResult(boolean success, String cause) {
                // Success opens the authentication screen with the entry id and the email the
                // fragment currently holds; failure passes the cause to AddressUtil.showMessage.
                if (success) {
                    startAuthEmail();
                } else {
                    showError(cause);
                }
            }

            @Override
            public void onSendRequested() {
                sendVerificationEmail();
            }
        });
    }

    /**
     * Intent の extra に設定された内容を読み込み、 member に代入します.
     * <p>
     * 復帰時は、復帰時に渡ってきた情報から Activity の状態復帰を行います。
     *
     * @param savedInstanceState 復帰時の情報が格納されている Bundle
     */
    void readEntryId(Bundle savedInstanceState) {

        // A fresh launch takes the id from the intent, and a recreation takes it from the bundle
        // written in onSaveInstanceState, so both sides must keep the PARAM_ENTRY_ID key; a
        // missing extra leaves entryId null.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            entryId = intent.getStringExtra("PARAM_ENTRY_ID");
        } else {
            entryId = savedInstanceState.getString("PARAM_ENTRY_ID");
        }
    }

    /**
     * エラー表示をします。
     *
     * @param cause エラーメッセージ
     */
    void showError(String cause) {
        AddressUtil.showMessage(this, cause);
    }

    /**
     * NEXTボタンの有効/無効制御
     *
     * @param enabled 有効/無効
     */
    void setNextButtonEnabled(boolean enabled) {
        Button sendButton = fragment.getSendButton();
        // For example, invalid input gives a disabled button drawn at half opacity, and valid
        // input restores it to full opacity.
        if (enabled) {
            sendButton.setEnabled(true);
            sendButton.setAlpha(1.0f);
        } else {
            sendButton.setEnabled(false);
            sendButton.setAlpha(0.5f);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Ignores which screen returned and how; the flag alone decides whether to close.
        if (uploadFinished) {
            closeScreen();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.image_title_back_arrow:
            case R.id.layout_title_back:
            case R.id.text_title_back: {
                closeScreen();
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_service_input_email);

        View decor = getWindow().getDecorView();
        TitleBarHelper.layoutTitleBar(getApplicationContext(), decor);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // The fragment must be found before setupListeners runs, because both that method and
        // setNextButtonEnabled dereference it.
        fragment = (AddressServiceUserInfoInputFragment) fragmentManager.findFragmentById(R.id.input_email_fragment);
        LinearLayout backLayout = TitleBarHelper.getBackLayout(decor);
        ImageView backArrow = TitleBarHelper.getBackArrow(decor);
        TextView backText = TitleBarHelper.getBackText(decor);
        TextView title = TitleBarHelper.getTitleText(decor);

        title.setText(R.string.title_email_input);
        backText.setText(R.string.common_back);

        backLayout.setOnClickListener(this);
        backArrow.setOnClickListener(this);
        backText.setOnClickListener(this);

        // The entry id is read before the listeners are wired, so a send can never run with it
        // unset.
        readEntryId(savedInstanceState);
        setupListeners();

        LocalBroadcastManager.getInstance(this).registerReceiver(uploadReceiver,
                AddressUtil.createUploadActionFilter());
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate so the receiver does not outlive the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(uploadReceiver);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("PARAM_ENTRY_ID", entryId);
    }

}
