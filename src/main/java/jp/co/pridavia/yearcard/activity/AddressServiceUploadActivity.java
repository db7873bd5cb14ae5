/*
 * Uploads the cached address files for one entry, shows per-file progress, then sends a completion
 * notice and switches from the upload view to a completion view. The status field (Uploading or
 * Complete) drives the title, the title-bar buttons and which of the two embedded fragments is
 * visible, all refreshed together by refreshUi. onCreate reads the entry id, draws the Uploading
 * state and starts the upload through the UploadManager singleton. When every file succeeds,
 * resumeUpload asks the upload fragment to send the notice, retrying on request. Reaching Complete
 * deletes the cache files and broadcasts a finish action, while cancelling broadcasts a cancel
 * action, stops all uploads and finishes with RESULT_CANCELED.
 */
package jp.co.pridavia.yearcard.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import io.fogl.nenga.R;

import java.io.File;

import jp.co.pridavia.yearcard.fragment.address.AddressServiceCompleteFragment;
import jp.co.pridavia.yearcard.fragment.address.AddressServiceUploadFragment;
import jp.co.pridavia.yearcard.upload.UploadManager;
import jp.co.pridavia.yearcard.util.AddressUtil;
import jp.co.pridavia.yearcard.view.TitleBarHelper;
import jp.co.pridavia.yearcard.view.address.UploadProgressView;

/**
 * 宛名サービス：アップロード画面
 */
public class AddressServiceUploadActivity extends BaseActivity implements
        View.OnClickListener, AddressServiceUploadFragment.UploadHost {
    private String entryId;
    private ProgressBar progressBar;
    /**
     * Starts as Uploading and moves to Complete only through setStatus; nothing sets it back.
     */
    private Status status = Status.Uploading;
    private AddressServiceUploadFragment uploadFragment;
    private AddressServiceCompleteFragment completeFragment;
    /**
     * Holds the message dialog currently shown so showMessageDialog shows at most one, and is
     * cleared on dismiss; the retry dialog lives in a local variable and is not tracked here.
     */
    private AlertDialog dialog;

    /**
     * 戻るボタンタップ
     */
    void handleBack() {
        // Back acts only while uploading, where it cancels everything and closes the screen; in
        // Complete the back area is hidden and a tap does nothing.
        switch (status) {
            case Uploading:
                cancelUpload();
                break;
            default:
                break;
        }
    }

    /**
     * 次へボタンタップ
     */
    void handleNext() {
        // The right title-bar button, labelled close in Complete, finishes the screen with
        // RESULT_OK only once the status is Complete.
        switch (status) {
            case Complete:
                finishUpload();
                break;
            default:
                break;
        }
    }

    /**
     * ステータスの設定
     *
     * @param status ステータス
     */
    void setStatus(Status status) {
        this.status = status;
        // The UI is refreshed first; then, only for Complete, the cache files are deleted and
        // ACTION_UPLOAD_FINISH is broadcast, which the email input screen's receiver checks for.
        refreshUi();

        if (status == Status.Complete) {
            AddressUtil.deleteCacheFiles(this, true);
            AddressUtil.sendLocalBroadcast(this, "ACTION_UPLOAD_FINISH");
        }
    }

    /**
     * Intent の extra に設定された内容を読み込み、 member に代入します.
     * <p>
     * 復帰時は、復帰時に渡ってきた情報から Activity の状態復帰を行います。
     *
     * @param savedInstanceState 復帰時の情報が格納されている Bundle
     */
    void readEntryId(Bundle savedInstanceState) {
        // A fresh launch reads the entry id from the intent, and recreation reads it from the
        // bundle saved under the same key in onSaveInstanceState.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            entryId = intent.getStringExtra("PARAM_ENTRY_ID");
        } else {
            entryId = savedInstanceState.getString("PARAM_ENTRY_ID");
        }
    }

    /**
     * メッセージダイアログを表示します。
     *
     */
    void showBusyDialog() {
        showMessageDialog(R.string.message_api_busy);
    }

    /**
     * メッセージダイアログを表示します。
     *
     * @param id メッセージID
     */
    void showMessageDialog(int id) {
        // ダイアログが表示中の場合は、何もしない
        if (dialog != null) {
            return;
        }

        // OK on any message dialog runs handleBack, so acknowledging a failure message while
        // uploading cancels all uploads and closes the screen.
        AlertDialog.Builder builder = createDialogBuilder();
        builder.setMessage(id);
        builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AddressServiceUploadActivity.this.handleBack();
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Clearing the field on dismiss lets a later failure open a new dialog.
                AddressServiceUploadActivity.this.dialog = null;
            }
        });

        dialog = builder.create();
        dialog.show();
    }

    /**
     * 再送信するかの選択ダイアログを表示します。
     *
     * @param okListener OKボタン押下時のリスナー
     */
    void showRetryDialog(DialogInterface.OnClickListener okListener) {
        // Retry runs the given listener, which resumeUpload passes as a call back into itself;
        // Cancel runs handleBack, which cancels while the status is still Uploading.
        AlertDialog.Builder builder = createDialogBuilder();
        builder.setMessage(R.string.message_api_retry);
        builder.setPositiveButton(R.string.common_retry, okListener);
        builder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                AddressServiceUploadActivity.this.handleBack();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * ネットワークエラーを表示します。
     */
    void showNoNetworkDialog() {
        showMessageDialog(R.string.message_not_connecting_network);
    }

    /**
     * アップロードを開始します.
     */
    void startUpload() {
        // The file count sets the progress maximum; for example, 3 files give a maximum of 3, and
        // each successful file moves progress to 1, 2 and then 3.
        File[] files = AddressUtil.listFiles(this, true);

        final UploadProgressView progressView = uploadFragment.getProgressView();
        progressView.setMax(files.length);
        progressView.setProgress(0);

        UploadManager manager = UploadManager.getInstance();
        manager.upload(this, entryId, files, new UploadManager.UploadListener() {
            // Counts only successful files; failed or cancelled files never advance the progress.
            int fileCount = 0;

            @Override
            public void onFileStarted(File file) {
            }

            @Override
            public void onFileFailed(File file) {
                // A failed file shows the no-network message when the connectivity check fails and
                // the busy message otherwise; with several failures the dialog guard keeps this to
                // one dialog.
                if (!AddressUtil.checkConnection(AddressServiceUploadActivity.this, false)) {
                    showNoNetworkDialog();
                } else {
                    showBusyDialog();
                }
            }

            @Override
            public void onFileCancelled(File file) {
            }

            @Override
            public void onFileSucceeded(File file) {
                fileCount++;
                progressView.setProgress(fileCount, true);
            }

            @Override
            public void onAllFinished(boolean succeeded) {
                // resumeUpload runs only when every file succeeded; the status check skips it
                // once the screen has reached Complete.
                uploadSucceeded = succeeded;
                if (succeeded && status == Status.Uploading) {
                    resumeUpload();
                }
            }
        });
    }

    /**
     * フラグメントの切り替え。
     */
    void switchFragment() {
        FragmentTransaction transaction = null;
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Both fragments come from the layout, so a switch hides one and shows the other instead
        // of replacing them.
        switch (status) {
            case Uploading:
                transaction = fragmentManager.beginTransaction();
                transaction.hide(completeFragment);
                transaction.show(uploadFragment);
                break;
            case Complete:
                transaction = fragmentManager.beginTransaction();
                transaction.hide(uploadFragment);
                transaction.show(completeFragment);
                break;
        }

        if (transaction != null) {
            // Once the state has been saved, the transaction is committed allowing state loss.
            if (fragmentManager.isStateSaved()) {
                transaction.commitAllowingStateLoss();
            } else {
                transaction.commit();
            }
        }
    }

    /**
     * レイアウトの更新
     */
    void updateLayout() {
        View decor = getWindow().getDecorView();

        LinearLayout backLayout = TitleBarHelper.getBackLayout(decor);
        TitleBarHelper.getBackArrow(decor);
        TitleBarHelper.getBackText(decor);

        LinearLayout rightLayout = TitleBarHelper.getRightLayout(decor);
        TitleBarHelper.getRightImage(decor);
        TextView rightText = TitleBarHelper.getRightText(decor);

        // Uploading shows only the back area; Complete hides it, shows the right area labelled
        // close and enables it.
        switch (status) {
            case Uploading:
                backLayout.setVisibility(View.VISIBLE);
                rightLayout.setVisibility(View.INVISIBLE);
                break;
            case Complete:
                backLayout.setVisibility(View.INVISIBLE);
                rightLayout.setVisibility(View.VISIBLE);
                rightText.setText(R.string.common_close);
                setNavigationEnabled(true);
                break;
        }
    }

    /**
     * ナビゲーションボタンの状態を変更します。
     *
     * @param enabled 状態
     */
    void setNavigationEnabled(boolean enabled) {
        View decor = getWindow().getDecorView();

        LinearLayout rightLayout = TitleBarHelper.getRightLayout(decor);
        ImageView rightImage = TitleBarHelper.getRightImage(decor);
        TextView rightText = TitleBarHelper.getRightText(decor);

        // Enabling sets all three views enabled and the layout to full opacity; disabling dims the
        // layout to half opacity.
        if (enabled) {
            rightLayout.setEnabled(true);
            rightImage.setEnabled(true);
            rightText.setEnabled(true);
            rightLayout.setAlpha(1f);
        } else {
            rightLayout.setEnabled(false);
            rightImage.setEnabled(false);
            rightText.setEnabled(false);
            rightLayout.setAlpha(0.5f);
        }
    }

    /**
     * タイトルの更新処理。
     */
    void updateTitle() {
        View decor = getWindow().getDecorView();
        TextView title = TitleBarHelper.getTitleText(decor);

        int id = 0;
        switch (status) {
            case Uploading:
                id = R.string.address_service_upload_navi_title;
                break;
            case Complete:
                id = R.string.address_service_complete_navi_title;
                break;
        }
        title.setText(id);
    }

    /**
     * UIを更新します。
     * <p>
     * ステータスに応じた表示に更新します。
     */
    void refreshUi() {
        // Title, title bar and fragments are all derived from the current status; this runs from
        // onCreate and from each setStatus.
        updateTitle();
        updateLayout();
        switchFragment();
    }

    /**
     * アップロード処理のキャンセル
     * <p>
     * アップロードをキャンセルします
     */
    void cancelUpload() {
        // The cancel broadcast goes out before the uploads stop and the screen finishes, which
        // lets the email input screen's receiver mark the flow as finished.
        AddressUtil.sendLocalBroadcast(this, "ACTION_UPLOAD_CANCEL");
        UploadManager manager = UploadManager.getInstance();
        manager.cancelAll();
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * アップロード処理の終了
     * <p>
     * 画面を閉じます
     */
    void finishUpload() {
        // Reached only from handleNext in Complete, after setStatus has already deleted the cache
        // and broadcast the finish.
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.image_title_back_arrow:
            case R.id.layout_title_back:
            case R.id.text_title_back:
                handleBack();
                break;
            case R.id.image_title_right:
            case R.id.layout_title_right:
            case R.id.text_title_right:
                handleNext();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_service_upload);

        View decor = getWindow().getDecorView();
        TitleBarHelper.layoutTitleBar(getApplicationContext(), decor);

        LinearLayout backLayout = TitleBarHelper.getBackLayout(decor);
        ImageView backArrow = TitleBarHelper.getBackArrow(decor);
        TextView backText = TitleBarHelper.getBackText(decor);
        TitleBarHelper.getCenterLayout(decor);
        TitleBarHelper.getTitleText(decor);
        LinearLayout rightLayout = TitleBarHelper.getRightLayout(decor);
        ImageView rightImage = TitleBarHelper.getRightImage(decor);
        TextView rightText = TitleBarHelper.getRightText(decor);

        progressBar = (ProgressBar) findViewById(R.id.progress_view);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Both fragments must be found before refreshUi, which hides and shows them, and before
        // startUpload, which reads the upload fragment's progress view.
        uploadFragment = (AddressServiceUploadFragment) fragmentManager.findFragmentById(R.id.fragment_address_upload);
        completeFragment = (AddressServiceCompleteFragment) fragmentManager
                .findFragmentById(R.id.fragment_address_complete);

        backLayout.setOnClickListener(this);
        backArrow.setOnClickListener(this);
        backText.setOnClickListener(this);
        rightLayout.setOnClickListener(this);
        rightImage.setOnClickListener(this);
        rightText.setOnClickListener(this);

        readEntryId(savedInstanceState);
        refreshUi();
        // Runs on every onCreate, including recreation, because nothing checks whether an upload
        // already ran.
        startUpload();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the entry id is saved; status is not, so a recreated activity starts again in
        // Uploading.
        outState.putString("PARAM_ENTRY_ID", entryId);
    }

    /** アップロード完了時に受け取った結果 */
    boolean uploadSucceeded = false;

    @Override
    public boolean hasPendingUpload() {
        // Reports the value last passed to onAllFinished, which stays false until an upload batch
        // reports success.
        return uploadSucceeded;
    }

    @Override
    public void resumeUpload() {
        // The fragment sends the completion notice for the entry. The callback ignores results
        // that arrive once the status is no longer Uploading and moves to Complete on success. On
        // failure it offers a retry that calls this method again, with no limit on attempts.
        uploadFragment.notifyImagesComplete(entryId,
                new AddressServiceUploadFragment.UploadCallback() {

                    @Override
                    public void onNoticeResult(boolean succeeded, String cause) {
                        if (status != Status.Uploading) {
                            return;
                        }

                        if (succeeded) {
                            setStatus(Status.Complete);
                            return;
                        } else {
                            showRetryDialog(new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    resumeUpload();
                                }
                            });
                        }
                    }
                });
    }

    /**
     * ステータス種別
     */
    private static enum Status {
        /**
         * Every switch on status handles both values, and there is no transition back from
         * Complete.
         */
        Uploading,
        Complete,
    }
}
