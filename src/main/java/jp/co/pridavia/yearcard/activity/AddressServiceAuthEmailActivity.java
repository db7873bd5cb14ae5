/*
 * Hosts the email authentication fragment and the image uploader fragment for one entry, whose
 * entry id and email come from intent extras or saved state. An upload started through startUpload
 * reports back through a listener: a receipt number opens the completion screen with request code
 * 10, and a failure closes this screen. A local broadcast receiver records when an upload finishes
 * or is cancelled. onActivityResult uses that flag to close this screen once the screen opened
 * above it returns.
 */
package jp.co.pridavia.yearcard.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.fogl.nenga.R;

import jp.co.pridavia.yearcard.fragment.address.AddressServiceAuthEmailFragment;
import jp.co.pridavia.yearcard.fragment.address.AddressServiceUploaderFragment;
import jp.co.pridavia.yearcard.util.AddressUtil;
import jp.co.pridavia.yearcard.view.TitleBarHelper;

/**
 * リンク登録画面.
 */
public class AddressServiceAuthEmailActivity extends BaseActivity implements View.OnClickListener {

    private AddressServiceAuthEmailFragment emailFragment;
    private AddressServiceUploaderFragment uploaderFragment;

    private String entryId;
    private String email;

    /**
     * アップロードが完了またはキャンセルされたか.
     */
    private boolean uploadFinished = false;

    /**
     * アップロード完了・キャンセルを受け取るレシーバ.
     */
    private BroadcastReceiver uploadReceiver = new BroadcastReceiver() {
        // Only sets the flag; closing is left to onActivityResult. The completion screen sends
        // ACTION_UPLOAD_FINISH while it is still in front of this one.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("ACTION_UPLOAD_FINISH") || action.equals("ACTION_UPLOAD_CANCEL")) {
                    uploadFinished = true;
                }
            }
        }
    };

    /**
     * 受付完了画面を開始.
     *
     * @param number 受付番号.
     */
    public void startComplete(String number) {
        // The receipt number goes to the completion screen as PARAM_NUMBER, and that screen hands
        // it to its fragment.
        Intent intent = new Intent(this, AddressServiceCompleteActivity.class);
        intent.putExtra("PARAM_NUMBER", number);
        ActivityTransitions.startWithSlideRight(this, intent, 10);
    }

    /**
     * アップロードを開始.
     */
    public void startUpload() {
        startUploader();
    }

    /**
     * 自画面を終了する.
     */
    void closeScreen() {
        finish();
    }

    /**
     * インスタンスの状態を復元する.
     *
     * @param bundle バンドル.
     */
    void restoreState(Bundle bundle) {
        // A null bundle means a fresh start, so values come from the launching intent. After
        // recreation, entryId comes from the state written in onSaveInstanceState.
        if (bundle == null) {
            // バンドルが空のときはインテントから取得
            entryId = getIntent().getStringExtra("PARAM_ENTRY_ID");
            email = getIntent().getStringExtra("PARAM_EMAIL");
        } else {
            entryId = bundle.getString("PARAM_ENTRY_ID");
            email = getIntent().getStringExtra("PARAM_EMAIL");
        }
    }

    /**
     * アップロードを開始する.
     */
    void startUploader() {

        // コールバックに登録
        uploaderFragment.setResultListener(new AddressServiceUploaderFragment.UploadResultListener() {
            @Override
            public void onNumberReceived(String number) {
                startComplete(number);
            }

            @Override
            public void onFailed() {
                closeScreen();
            }

            @Override
            public void onFinished(boolean success) {
            }
        });

        // The listener is set before uploadImages so that results of this upload reach
        // startComplete or closeScreen. onFinished takes no action; only the number and failure
        // callbacks change screens.
        uploaderFragment.uploadImages(entryId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The receiver sets this flag when the completion screen broadcasts the finish action
        // before returning, so a finished upload closes this screen as well.
        if (uploadFinished) {
            // アップロードが終わっていれば自身も終了する
            closeScreen();
        }
    }

    @Override
    public void onClick(View view) {
        // Only the three back-control ids close the screen; any other id is ignored.
        switch (view.getId()) {
            case R.id.image_title_back_arrow:
            case R.id.layout_title_back:
            case R.id.text_title_back:
                // 戻る
                closeScreen();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_address_service_auth_email);

        View decorView = getWindow().getDecorView();

        // ---- タイトル設定 ----

        TitleBarHelper.layoutTitleBar(getApplicationContext(), decorView);

        // 各パート部分の取得
        emailFragment = (AddressServiceAuthEmailFragment) getSupportFragmentManager().findFragmentById(R.id.auth_email_fragment);
        uploaderFragment = (AddressServiceUploaderFragment) getSupportFragmentManager().findFragmentById(R.id.uploader_fragment);

        LinearLayout layoutBack = TitleBarHelper.getBackLayout(decorView);
        ImageView imageBack = TitleBarHelper.getBackArrow(decorView);
        TextView textBack = TitleBarHelper.getBackText(decorView);
        TextView textTitle = TitleBarHelper.getTitleText(decorView);
        textTitle.setText(R.string.title_email_auth);
        textBack.setText(R.string.common_back);

        layoutBack.setOnClickListener(this);
        imageBack.setOnClickListener(this);
        textBack.setOnClickListener(this);

        // 状態を復帰する
        restoreState(savedInstanceState);

        // メールアドレスとエントリIDを渡す
        emailFragment.onEmailFilled(email);
        // restoreState must run before these calls, or the fragment would receive null for the
        // email and the entry id.
        emailFragment.setEntryId(entryId);

        // 完了・キャンセルを受け取るレシーバを登録
        LocalBroadcastManager.getInstance(this).registerReceiver(uploadReceiver,
                AddressUtil.createUploadActionFilter());
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver registered in onCreate, so LocalBroadcastManager stops holding
        // this destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(uploadReceiver);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys match the ones read back in restoreState.
        outState.putString("PARAM_ENTRY_ID", entryId);
        outState.putString("PARAM_EMAIL", email);
    }
}
