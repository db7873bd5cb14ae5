/*
 * Entry screen for the address printing service. It shows either the entry fragment or the status
 * history fragment, depending on whether the terms have been approved. switchFragment refreshes
 * both fragments, swaps which one is visible and updates the question icon; it runs from onCreate
 * through initViews and again on every onResume. A local broadcast receiver reloads the history
 * when an upload finishes. The title bar controls close the screen or, on the right side, open the
 * service guide in WebViewActivity when the network is reachable.
 */
package jp.co.pridavia.yearcard.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.fogl.nenga.R;

import jp.co.pridavia.yearcard.fragment.address.AddressServiceEntryFragment;
import jp.co.pridavia.yearcard.fragment.address.AddressServiceStatusListFragment;
import jp.co.pridavia.yearcard.net.ConnectivityManagerUtil;
import jp.co.pridavia.yearcard.util.AddressUtil;
import jp.co.pridavia.yearcard.view.TitleBarHelper;

/**
 * 住所印字サービスのエントリ画面に関するアクティビティ.
 * 既存エントリーを表示し、新規エントリーの開始を行う.
 */
public class AddressServiceEntryActivity extends BaseActivity implements View.OnClickListener {

    private AddressServiceEntryFragment entryFragment;
    private AddressServiceStatusListFragment statusListFragment;

    /**
     * アップロード完了を受けて表示を更新するレシーバ.
     */
    private BroadcastReceiver uploadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only ACTION_UPLOAD_FINISH reloads the history; any other action, such as
            // ACTION_UPLOAD_CANCEL, leaves the screen unchanged.
            String action = intent.getAction();
            if (action != null) {
                // アップロード完了したときの処理
                if (action.equals("ACTION_UPLOAD_FINISH")) {
                    refreshStatus();
                }
            }
        }
    };

    /**
     * 自画面を閉じた時に呼ばれるメソッド.
     */
    private void closeScreen() {
        // 画面の終了
        finish();
    }

    /**
     * 右上のボタンを押下した時に呼ばれるメソッド.
     */
    private void openService() {
        // WebViewにてサービス案内画面を開く
        openAddressService();
    }

    /**
     * サービス利用の認証処理.
     * サービス認証ができない状態の場合は制限アラートを表示する.
     *
     * @return サービス利用可能な場合は true.
     */
    public boolean checkServiceAuth() {
        // Returns false and shows the restriction dialog when the address feature is not enabled.
        // This method only shows the dialog; callers decide what to do with false.
        boolean useable = AddressUtil.isAddressEnabled(this);
        if (!useable) {
            // 制限を表示
            AddressUtil.showInputAgentDialog(this);
        }

        return useable;
    }

    /**
     * 必要なフォルダの作成 / Fragment 切り替え.
     */
    void initViews() {
        // 必要なフォルダを作成する
        AddressUtil.createDirectories(this);

        // 規約により表示を切り替え
        switchFragment();
    }

    /**
     * 住所印字サービスの案内を WebView で開く.
     */
    public void openAddressService(){

        // ネットワークへ接続できるかをチェック
        if (ConnectivityManagerUtil.isConnected(this)) {

            // Request code 0 with finishViewEffect 1 opens the WebView sliding up from the bottom.
            // openContact uses the same extras, and only the URL and title differ.
            Intent i = new Intent(this, WebViewActivity.class);
            // urlの情報
            i.putExtra("url", getString(R.string.url_address_service));
            i.putExtra("title", getString(R.string.tab_address_service));
            i.putExtra("cookieEnabled", true);
            i.putExtra("closeButtonVisible", true);
            i.putExtra("finishViewEffect", 1);
            // slide up
            ActivityTransitions.startWithSlideBottom(this, i, 0);
        } else {
            // When offline, a non-cancelable dialog is shown whose close button does nothing
            // beyond dismissing it.
            AlertDialog.Builder builder = createDialogBuilder();
            builder.setMessage(R.string.common_network_connect_failed_message);
            builder.setPositiveButton(R.string.common_close, null);
            builder.setCancelable(false);
            builder.show();
        }
    }

    /**
     * お問い合わせ画面を開く.
     */
    public void openContact() {
        // ネットワークへ接続できるかをチェック
        if (ConnectivityManagerUtil.isConnected(this)) {
            Intent i = new Intent(this, WebViewActivity.class);
            // urlの情報
            i.putExtra("url", getString(R.string.url_address_contact));
            i.putExtra("title", getString(R.string.inquiry_title));
            i.putExtra("cookieEnabled", true);
            i.putExtra("closeButtonVisible", true);
            i.putExtra("finishViewEffect", 1);

            // slide up
            ActivityTransitions.startWithSlideBottom(this, i, 0);
        } else {
            AlertDialog.Builder builder = createDialogBuilder();
            builder.setMessage(R.string.common_network_connect_failed_message);
            builder.setPositiveButton(R.string.common_close, null);
            builder.setCancelable(false);
            builder.show();
        }
    }

    /**
     * エントリを参照する.
     */
    public void refreshEntries() {
        // 写真の取得元を選択させる
        entryFragment.showPhotoSourceDialog();
    }

    /**
     * 質問アイコンの表示を切り替える.
     */
    void updateQuestionIcon() {
        View decorView = getWindow().getDecorView();
        LinearLayout layoutRight = TitleBarHelper.getRightLayout(decorView);
        // INVISIBLE rather than GONE keeps the right slot's space in the title bar layout.
        if (AddressUtil.isTermApproved(this)) {
            // 規約に同意済みの場合は質問アイコンを出す
            layoutRight.setVisibility(View.VISIBLE);
            // The icon is decoded from resources and set each time this branch runs.
            TitleBarHelper.setRightImage(this, decorView, BitmapFactory.decodeResource(
                    getResources(), R.drawable.atena_proxy_icom_question));

        } else {
            // 未同意の場合は非表示にする
            layoutRight.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 履歴画面を更新する.
     */
    void refreshStatus() {
        // The receiver path uses loadEntries here, while switchFragment calls refreshList instead.
        statusListFragment.loadEntries();
    }

    /**
     * 規約同意の有無に応じて表示する Fragment を切り替える.
     */
    void switchFragment() {

        // エントリ画面を更新
        entryFragment.onUploadFinished();

        // ステータスを更新
        statusListFragment.refreshList();

        // 切り替え
        FragmentManager fm = getSupportFragmentManager();
        // Both fragments were refreshed before this transaction, whichever one ends up shown.
        FragmentTransaction ft = fm.beginTransaction();
        // Approved terms show the history and hide the entry fragment; otherwise the reverse, so
        // exactly one of the two is visible after the commit.
        if (AddressUtil.isTermApproved(this)) {
            // 同意済の場合は履歴画面を前面化
            ft.show(statusListFragment);
            ft.hide(entryFragment);
        } else {
            // 未同意の場合は規約確認画面を前面化
            ft.show(entryFragment);
            ft.hide(statusListFragment);
        }
        // commit schedules the change instead of applying it at once, so the swap takes effect
        // when the fragment manager next runs its pending transactions.
        ft.commit();

        // 質問の ? アイコンの表示を更新
        updateQuestionIcon();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.image_title_back_arrow:
            case R.id.layout_title_back:
            case R.id.text_title_back:
                // 戻る
                closeScreen();
                break;
            // All three right-side ids open the service guide.
            case R.id.image_title_right:
            case R.id.layout_title_right:
            case R.id.text_title_right:
                // 右側
                openService();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_address_service_entry);

        // Both fragments are looked up before initViews, which calls into each of them.
        entryFragment = (AddressServiceEntryFragment) getSupportFragmentManager().findFragmentById(R.id.entry_fragment);
        statusListFragment = (AddressServiceStatusListFragment) getSupportFragmentManager().findFragmentById(R.id.status_list_fragment);

        // ----- タイトルのセットアップ -----

        View decorView = getWindow().getDecorView();

        TitleBarHelper.layoutTitleBar(getApplicationContext(), decorView);

        LinearLayout layoutBack = TitleBarHelper.getBackLayout(decorView);
        ImageView imageBack = TitleBarHelper.getBackArrow(decorView);
        TextView textBack = TitleBarHelper.getBackText(decorView);
        TextView textTitle = TitleBarHelper.getTitleText(decorView);
        LinearLayout layoutRight = TitleBarHelper.getRightLayout(decorView);
        ImageView imageRight = TitleBarHelper.getRightImage(decorView);
        TextView textRight = TitleBarHelper.getRightText(decorView);

        textTitle.setText(R.string.tab_address_service);
        textBack.setText(R.string.common_back);
        imageBack.setVisibility(View.VISIBLE);

        // イベント登録
        layoutBack.setOnClickListener(this);
        imageBack.setOnClickListener(this);
        textBack.setOnClickListener(this);
        layoutRight.setOnClickListener(this);
        imageRight.setOnClickListener(this);
        textRight.setOnClickListener(this);

        // 画面構成を切り替える
        initViews();

        // アップロード完了を知らせるレシーバを登録
        LocalBroadcastManager.getInstance(this).registerReceiver(uploadReceiver, AddressUtil.createUploadActionFilter());
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(uploadReceiver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-checks approval each time the screen comes to the front, for example when a screen
        // opened from here returns. On first launch it runs again after the call made from
        // onCreate.
        switchFragment();
    }
}
