package jp.co.pridavia.yearcard.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import jp.co.pridavia.yearcard.CardEditBackgroundItem;
import jp.co.pridavia.yearcard.CardEditCardInfo;
import jp.co.pridavia.yearcard.CardEditImageItem;
import jp.co.pridavia.yearcard.CardEditImageStampItem;
import jp.co.pridavia.yearcard.CardEditLabelItem;
import jp.co.pridavia.yearcard.CardEditStampItem;
import jp.co.pridavia.yearcard.SelectPhotoImageItem;
import jp.co.pridavia.yearcard.app.MessageDialogQueue;
import jp.co.pridavia.yearcard.app.YearCardApplication;
import jp.co.pridavia.yearcard.cardedit.mapping.CardEditSession;
import jp.co.pridavia.yearcard.jsondata.bean.AppFlagList;
import jp.co.pridavia.yearcard.jsondata.bean.ProductList;
import jp.co.pridavia.yearcard.jsondata.bean.ReviewParam;
import jp.co.pridavia.yearcard.jsondata.bean.TemplateParam;
import jp.co.pridavia.yearcard.jsonutil.template.ParameterLoader;
import jp.co.pridavia.yearcard.log.EventLogSender;
import jp.co.pridavia.yearcard.prefs.AppPrefs;
import jp.co.pridavia.yearcard.view.cardedit.CardEditActionPanel;
import jp.co.pridavia.yearcard.view.cardedit.CardEditTextView;
import jp.co.pridavia.yearcard.view.LockKeyManager;

/**
 * カード編集画面
 */
public class CardEditActivity extends BaseActivity {

    protected static final String TAG = CardEditActivity.class.getSimpleName();

    // 画面操作の二重実行を防ぐロックキー
    // 1: 戻る
    // 2: プレビュー
    // 9: テンプレート変更
    // 11: 画像加工
    // 12: 住所スタンプ
    // 20: メッセージダイアログ
    // 42: スタンプの型選択
    LockKeyManager busyGuard = null;

    // 編集モード（0:通常）
    volatile int editMode = 0;

    volatile int loadState = 0;

    volatile CardEditCardInfo cardInfo = null;
    volatile ArrayList<SelectPhotoImageItem> selectedPhotos = null;

    volatile ArrayList<CardEditImageItem> imageItems = null;
    volatile ArrayList<CardEditLabelItem> labelItems = null;
    volatile CardEditStampItem stampItem = null;
    volatile ArrayList<CardEditImageStampItem> imageStampItems = null;
    volatile CardEditBackgroundItem backgroundItem = null;

    ProductList.Type productType;
    private String cardIdentifier = null;
    private int changeTemplateCount = 0;

    volatile String templateName;
    volatile String templateId;

    volatile int dropIndex = -1;
    CardEditActionPanel actionPanel;

    boolean enhanceEnabled = false;

    boolean backEnabled = true;
    boolean addressEnabled = true;
    List<CardEditTextView> labelTextViews = new ArrayList<>();

    /**
     * Holds the activity weakly so the listener does not keep the activity alive. Shows a single
     * message and holds lock key 20 until the message is closed.
     */
    private static class MessageDialogClickListener implements View.OnClickListener {

        private final WeakReference<CardEditActivity> activityRef;
        private final int messageRes;

        public MessageDialogClickListener(CardEditActivity activity, int messageRes) {
            this.activityRef = new WeakReference<>(activity);
            this.messageRes = messageRes;
        }

        @Override
        public void onClick(View v) {
            final CardEditActivity activity = this.activityRef.get();
            // Taps are ignored while another operation holds a lock key.
            if (activity.busyGuard.isLocked()) {
                return;
            }
            activity.busyGuard.addLockKey(20);

            AlertDialog.Builder builder = activity.createAlertDialogBuilder();
            builder.setMessage(messageRes);
            builder.setPositiveButton(io.fogl.nenga.R.string.common_close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    activity.busyGuard.removeLockKey(20);
                }
            });
            // The dialog cannot be cancelled, so its close button is the only way out and lock key
            // 20 is always released.
            builder.setCancelable(false);
            builder.show();
        }
    }

    /**
     * Routes taps on the title bar, the body and the image buttons by view id. Holds the activity
     * weakly.
     */
    private static class CardEditClickListener implements View.OnClickListener {

        private final WeakReference<CardEditActivity> activityRef;

        public CardEditClickListener(CardEditActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onClick(View v) {
            // While any lock key is held, every click handled here is dropped, so one operation
            // must finish before another can start.
            if (this.activityRef.get().busyGuard.isLocked()) {
                return;
            }
            switch ((v).getId()) {

                // 写真選択
                case io.fogl.nenga.R.id.button_add_image:
                    this.onAddImageClick();
                    break;

                // 画像加工
                case io.fogl.nenga.R.id.button_image_enhance:
                    this.onImageEnhanceClick();
                    break;

                // アップバーの戻るボタンタップ
                case io.fogl.nenga.R.id.image_title_back_arrow:
                case io.fogl.nenga.R.id.layout_title_back:
                case io.fogl.nenga.R.id.text_title_back:
                    this.onBackClick();
                    break;

                // アップバーの右ボタンタップ（プレビュー）
                case io.fogl.nenga.R.id.image_title_right:
                case io.fogl.nenga.R.id.layout_title_right:
                case io.fogl.nenga.R.id.text_title_right:
                    this.onPreviewClick();
                    break;

                // 画面本体をタップ
                case io.fogl.nenga.R.id.layout_card_edit_body_root:
                    this.onBodyClick();
                    break;

                default:
                    break;
            }
        }

        private void onBackClick() {
            CardEditActivity activity = this.activityRef.get();

            // Lock key 1 is held while the confirm dialog is open. Only "no" releases it. "Yes"
            // finishes the screen with the lock still held, which keeps further taps from running
            // during the exit animation.
            activity.busyGuard.addLockKey(1);
            EventLogSender.logEventWithSuffix(activity, "E_編集画面", "E_00_戻る");

            // 未保存の変更がある場合は確認する
            if (activity.hasUnsavedChanges()) {

                AlertDialog.Builder builder = activity.createAlertDialogBuilder();
                builder.setMessage(io.fogl.nenga.R.string.card_edit_to_back_with_not_save_confirm_message);
                builder.setNegativeButton(io.fogl.nenga.R.string.common_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // ロックを外すだけ
                        ((CardEditActivity) CardEditClickListener.this.activityRef.get()).busyGuard.removeLockKey(1);
                    }
                });
                builder.setPositiveButton(io.fogl.nenga.R.string.common_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Activity activity = (CardEditActivity) CardEditClickListener.this.activityRef.get();
                        EventLogSender.logEventWithSuffix(activity, "E_編集画面", "E_01_トップへ戻る");

                        activity.setResult(RESULT_CANCELED, new Intent());
                        ActivityTransitions.finishWithSlideLeft(activity);
                    }
                });
                builder.setCancelable(false);
                builder.show();
            } else {
                // With no unsaved changes the screen closes at once without a dialog. The result
                // is RESULT_CANCELED on both paths.
                activity.setResult(RESULT_CANCELED, new Intent());
                ActivityTransitions.finishWithSlideLeft(activity);
            }
        }

        private void onImageEnhanceClick() {
            CardEditActivity activity = this.activityRef.get();
            Intent intent = activity.getIntent();

            // Lock key 11 is taken before the branch. When enhancement is disabled, it is released
            // by the OK button of the non-cancellable dialog.
            activity.busyGuard.addLockKey(11);

            if (activity.enhanceEnabled) {

                Bundle option = new Bundle();
                // Mode 1 is passed when hasUnsetImages is true, and mode 0 otherwise.
                if (activity.hasUnsetImages()) {
                    EventLogSender.logEventWithSuffix(activity, "E_編集画面", "E_12_画像加工_解除");
                    option.putInt("mode", 1);
                } else {
                    EventLogSender.logEventWithSuffix(activity, "E_編集画面", "E_11_画像加工");
                    option.putInt("mode", 0);
                }

                e.l.a.a.c(activity).f(12, option, new ConvertLoaderCallbacks(activity));
            } else { // 拡張モード無効
                AlertDialog.Builder builder = activity.createAlertDialogBuilder();
                builder.setMessage(io.fogl.nenga.R.string.card_edit_i2_not_enabled_message);
                builder.setPositiveButton(io.fogl.nenga.R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((CardEditActivity) CardEditClickListener.this.activityRef.get()).busyGuard.removeLockKey(11);
                    }
                });
                builder.setCancelable(false);
                builder.show();
            }
        }

        private void onStampTypeClick() {

            CardEditActivity activity = this.activityRef.get();

            activity.busyGuard.addLockKey(42);
            EventLogSender.logEventWithSuffix(activity, "J_スタンプ編集画面", "J_05_型");

            // loadState toggles between 2 and 0. Any value other than 2 becomes 2.
            if (activity.loadState == 2) {
                activity.loadState = 0;
            } else {
                activity.loadState = 2;
            }

            RelativeLayout layout = activity.findViewById(io.fogl.nenga.R.id.layout_card_edit_template);

            Intent intent = new Intent(activity, CardEditStampTypeActivity.class);
            intent.putExtra("selectedType", activity.stampItem.getType());
            intent.putExtra("editStampItem", activity.stampItem);
            // The result of the stamp type screen comes back with request code 9.
            ActivityTransitions.startWithSlideBottom(activity, intent, 9);
        }

        private void onChangeTemplateClick() {

            CardEditActivity activity = this.activityRef.get();

            Context applicationContext = activity.getApplicationContext();

            activity.busyGuard.addLockKey(9);
            EventLogSender.logEventWithSuffix(activity, "E_編集画面", "E_05_テンプレート変更");

            //レビューを促すアラート表示判定
            boolean presentReleased = AppPrefs.isPresentReleased(applicationContext);
            ReviewParam param = ParameterLoader.getReviewParam(applicationContext);
            String reviewAlertTitle = param.type4.alertTitle;
            String reviewAlertMessage = param.type4.alertMessage;
            String reviewAlertOKButton = param.type4.alertOKButton;
            String reviewAlertLaterButton = param.type4.alertLaterButton;

            AppFlagList appFlagList = ParameterLoader.getAppFlagList(applicationContext);
            int reviewFlag = 0;
            // reviewFlag stays 0 unless the flag list loaded and reviewEnable is 1. In that case
            // it takes presentEnable.
            if(appFlagList != null && appFlagList.reviewEnable == 1){
                reviewFlag = appFlagList.presentEnable;
            }

            // テンプレート選択画面へ
            Intent intent = new Intent(activity.getApplicationContext(), SelectTemplateActivity.class);
            intent.putExtra("state", 1);
            intent.putExtra("reviewFlag", reviewFlag);
            intent.putExtra("presentReleased", presentReleased);
            intent.putExtra("reviewAlertTitle", reviewAlertTitle);
            intent.putExtra("reviewAlertMessage", reviewAlertMessage);
            intent.putExtra("reviewAlertOKButton", reviewAlertOKButton);
            intent.putExtra("reviewAlertLaterButton", reviewAlertLaterButton);
            intent.putExtra("templateName", activity.templateName);
            // isTryMode is taken from isDataReady as it stands.
            intent.putExtra("isTryMode", ((YearCardApplication) activity.getApplication()).isDataReady());

            // 編集中の状態をセッションに保持
            CardEditSession session = CardEditSession.getInstance();
            session.name = activity.cardIdentifier;
            session.cardInfo = activity.cardInfo;
            // message holds the template id and note holds the template name.
            session.message = activity.templateId;
            session.note = activity.templateName;
            session.selectPhotoItems = activity.selectedPhotos;
            session.imageItems = activity.imageItems;
            session.labelItems = activity.labelItems;
            session.stampItem = activity.stampItem;
            session.imageStampItems = activity.imageStampItems;
            session.backgroundItem = activity.backgroundItem;
            session.productType = activity.productType;

            // The template selection result comes back with request code 5.
            ActivityTransitions.startWithSlideBottom(activity, intent, 5);
        }

        private void onAddressStampClick() {

            CardEditActivity activity = this.activityRef.get();

            activity.busyGuard.addLockKey(12);
            EventLogSender.logEventWithSuffix(activity, "E_編集画面", "E_13_住所スタンプ");

            final CardEditStampItem newItem = activity.createDefaultStampItem();
            // When the address editor opens, lock key 12 stays held. Otherwise it is released at
            // once so the screen does not stay locked.
            if (activity.openAddressEdit(newItem)) {
                return;
            }
            activity.busyGuard.removeLockKey(12);
        }

        private void onAddImageClick() {
            this.activityRef.get().launchAlbumSelect();
        }

        private void onPreviewClick() {

            CardEditActivity activity = this.activityRef.get();
            Context applicationContext = activity.getApplicationContext();
            Resources res = applicationContext.getResources();

            // アラートを追加する
            MessageDialogQueue.AlertEntry entry1 = new MessageDialogQueue.AlertEntry();
            entry1.condition = new MessageDialogQueue.ShowCondition() {
                @Override
                public boolean shouldShow() {
                    return activity.hasItemOverlappingCharaArea();
                }
            };
            entry1.message = res.getString(io.fogl.nenga.R.string.card_edit_any_stamp_over_chara_rect, activity.getOverCharaRectName());
            entry1.positiveEnabled = false;
            entry1.negativeLabel = res.getString(io.fogl.nenga.R.string.common_ok);

            // The mode is saved before it is reset. A tap in any non-normal mode only returns the
            // screen to normal mode, so a second tap is needed to reach the preview.
            int tmpMode = activity.editMode;

            if (activity.editMode == 2) {
                activity.editMode = 0;
                activity.refreshEditMode();
            } else if (activity.editMode == 1) {
                activity.editMode = 0;
                // Leaving mode 1 also resets loadState, which the other modes leave unchanged.
                activity.loadState = 0;
                activity.refreshEditMode();

            } else if (activity.editMode == 3 || activity.editMode == 5 || activity.editMode == 4) {
                activity.editMode = 0;
                activity.refreshEditMode();
            } else if (activity.editMode == 6) {
                activity.editMode = 0;
                activity.refreshEditMode();
            }

            // 通常モード以外だった場合はモードを戻すだけ
            if (tmpMode != 0) {
                return;
            }
            // Lock key 2 is taken only when the preview really starts. It is released in the
            // cancel listener below.
            activity.busyGuard.addLockKey(2);
            EventLogSender.logEventWithSuffix(activity, "E_編集画面", "E_16_プレビュー");

            MessageDialogQueue queue = new MessageDialogQueue(activity);

            MessageDialogQueue.AlertEntry entry2 = new MessageDialogQueue.AlertEntry();
            entry2.condition = new MessageDialogQueue.ShowCondition() {
                @Override
                public boolean shouldShow() {
                    CardEditActivity activity = CardEditClickListener.this.activityRef.get();

                    return false;
                }
            };
            entry2.message = res.getString(io.fogl.nenga.R.string.card_edit_any_label_text_over_rect);

            MessageDialogQueue.AlertEntry entry3 = new MessageDialogQueue.AlertEntry();
            entry3.condition = new MessageDialogQueue.ShowCondition() {
                @Override
                public boolean shouldShow() {
                    CardEditActivity activity = CardEditClickListener.this.activityRef.get();

                    // 禁止文字列を含むラベルがある場合
                    List<String> validateList = ParameterLoader.getStereoTypeList(activity.getApplicationContext()).validateList;
                    // Every label is checked against every prohibited string. The first match goes
                    // into formatArgs so the message can name it.
                    for (int i = 0; i < activity.labelItems.size(); i++) {

                        CardEditLabelItem label = activity.labelItems.get(i);
                        for (String validate : validateList) {
                            if (label.getText().contains(validate)) {

                                entry3.formatArgs = new Object[] { validate };
                                return true;
                            }
                        }
                    }
                    return false;
                }
            };
            entry3.message = res.getString(io.fogl.nenga.R.string.card_edit_any_label_contains_prohibited_text);

            MessageDialogQueue.AlertEntry entry6 = new MessageDialogQueue.AlertEntry();
            entry6.condition = new MessageDialogQueue.ShowCondition() {
                @Override
                public boolean shouldShow() {
                    CardEditActivity activity = CardEditClickListener.this.activityRef.get();

                    // テンプレートのラベル数に満たない場合
                    TemplateParam param = ParameterLoader.getTemplateParam(activity, activity.templateName);
                    // Shown only when the template defines labels and fewer label items exist. For
                    // example, 3 template labels and 2 items shows the dialog. A template with 0
                    // labels never shows it.
                    if (param.labels.size() > 0 && activity.labelItems.size() < param.labels.size()) {
                        return true;
                    }

                    return false;
                }
            };
            entry6.message = res.getString(io.fogl.nenga.R.string.card_edit_any_label_not_modified);
            entry6.positiveLabel = res.getString(io.fogl.nenga.R.string.common_yes);
            entry6.negativeLabel = res.getString(io.fogl.nenga.R.string.common_no);

            MessageDialogQueue.AlertEntry entry4 = new MessageDialogQueue.AlertEntry();

            // The minimum size is read once here and captured by the condition below. Labels
            // strictly smaller than it trigger the dialog, and a size equal to it passes.
            int fontSize = applicationContext.getResources().getInteger(io.fogl.nenga.R.integer.text_font_min_size);

            entry4.condition = new MessageDialogQueue.ShowCondition() {
                @Override
                public boolean shouldShow() {
                    CardEditActivity activity = CardEditClickListener.this.activityRef.get();

                    for (int i = 0; i < activity.labelItems.size(); i++) {
                        CardEditLabelItem label = activity.labelItems.get(i);
                        if (label.fontSize < fontSize) {
                            return true;
                        }
                    }
                    return false;
                }
            };
            entry4.message = res.getString(io.fogl.nenga.R.string.card_edit_any_label_min_font_size);
            entry4.positiveLabel = res.getString(io.fogl.nenga.R.string.common_yes);
            entry4.negativeLabel = res.getString(io.fogl.nenga.R.string.common_no);

            // 画像ファイルのパスがnullの画像がある場合に判定とメッセージ表示
            MessageDialogQueue.AlertEntry entry5 = new MessageDialogQueue.AlertEntry();
            entry5.condition = new MessageDialogQueue.ShowCondition() {
                @Override
                public boolean shouldShow() {
                    CardEditActivity activity = CardEditClickListener.this.activityRef.get();

                    // First pass: any enabled image with no path triggers the dialog at once.
                    for (int i = 0; i < activity.imageItems.size(); i++) {
                        CardEditImageItem imageItem = activity.imageItems.get(i);
                        if (imageItem.enabled && imageItem.getPath() == null) {
                            return true;
                        }
                    }
                    // Second pass: this condition also updates items. fileExists is rechecked on
                    // disk and can only change from true to false here, never back.
                    for (int i = 0 ; i < activity.imageItems.size() ; i++) {
                        CardEditImageItem item = activity.imageItems.get(i);
                        if (item.enabled && item.fileExists) {
                            if (item.path != null) {
                                File img = new File(item.path);
                                if (!img.exists()) {
                                    item.fileExists = false;
                                }
                            }
                        }
                    }
                    // Third pass: any enabled image now marked missing triggers the dialog.
                    // Disabled images are ignored in all three passes.
                    for (int i = 0; i < activity.imageItems.size(); i++) {
                        CardEditImageItem item = activity.imageItems.get(i);
                        if (item.enabled && !item.fileExists) {
                            return true;
                        }
                    }
                    return false;
                }
            };
            entry5.message = res.getString(io.fogl.nenga.R.string.card_edit_any_image_path_null);

            MessageDialogQueue.AlertEntry entry7 = new MessageDialogQueue.AlertEntry();
            entry7.condition = new MessageDialogQueue.ShowCondition() {
                @Override
                public boolean shouldShow() {
                    CardEditActivity activity = CardEditClickListener.this.activityRef.get();

                    for (int i = 0; i < activity.imageItems.size(); i++) {
                        CardEditImageItem imageItem = activity.imageItems.get(i);
                        if (imageItem.isResizeRequired()) {
                            return true;
                        }
                    }

                    return false;
                }
            };
            entry7.message = res.getString(io.fogl.nenga.R.string.card_edit_any_image_file_not_found);

            // PetaPhoto低解像度の場合
            MessageDialogQueue.AlertEntry entry8 = new MessageDialogQueue.AlertEntry();
            entry8.condition = new MessageDialogQueue.ShowCondition() {
                @Override
                public boolean shouldShow() {
                    CardEditActivity activity = CardEditClickListener.this.activityRef.get();
                    // With no image stamps there is nothing to check, so this dialog is skipped.
                    if (activity.imageStampItems.isEmpty()) {
                        return false;
                    }

                    for (int i = 0 ; i < activity.imageStampItems.size() ; i++) {
                        CardEditImageStampItem item = activity.imageStampItems.get(i);
                        if (item.isLowResolution()) {
                            return true;
                        }
                    }

                    return false;
                }
            };
            entry8.message = res.getString(io.fogl.nenga.R.string.card_edit_any_petaphoto_low_resolution);

            // Dialogs are queued in this order: 1, 2, 3, 6, 4, 5, 7, 8. The entry numbers do not
            // follow the display order.
            List<MessageDialogQueue.AlertEntry> que = queue.getQueue();
            que.add(entry1);
            que.add(entry2);
            que.add(entry3);
            que.add(entry6);
            que.add(entry4);
            que.add(entry5);
            que.add(entry7);
            que.add(entry8);

            // Cancelling shows the file-missing overlay sized to the template image width and the
            // template orientation, then releases lock key 2.
            queue.setCancelListener(new MessageDialogQueue.CompleteListener() {
                @Override
                public void onComplete() {
                    CardEditActivity activity = CardEditClickListener.this.activityRef.get();

                    ImageView image = activity.findViewById(io.fogl.nenga.R.id.image_card_edit_template);
                    // The overlay width follows the current width of the template image view.
                    int maxWidth = image.getWidth();

                    TemplateParam param = ParameterLoader.getTemplateParam(activity, activity.templateName);

                    activity.createFileMissingOverlay().show(maxWidth, param.orientation);

                    activity.busyGuard.removeLockKey(2);
                }
            });
            // startLoader runs when the queue completes. Lock key 2 is not released in this
            // listener.
            queue.setCompleteListener(new MessageDialogQueue.CompleteListener() {
                @Override
                public void onComplete() {
                    CardEditActivity activity = CardEditClickListener.this.activityRef.get();
                    activity.startLoader();
                }
            });

            queue.showFirst();
        }

        private void onBodyClick() {

            CardEditActivity activity = this.activityRef.get();

            // A tap on the body closes whichever panel is open. With no panel open and editMode 5,
            // it acts like the preview button, which only returns the mode to 0 without
            // previewing.
            switch (activity.actionPanel.getMode()) {

                case ImageStamp:
                    activity.closeImageStampPanel();
                    break;

                case Background:
                    activity.resetEditMode();
                    break;

                case Label:
                    activity.onTextPanelClose();
                    break;

                case PhotoStamp:
                    activity.resetTouchAndRefresh();
                    break;

                case Address:
                    activity.onAddressPanelClosed();
                    break;

                default:
                    switch (activity.editMode) {

                        case 5:
                            onPreviewClick();
                            break;

                        default:
                            break;
                    }
                    break;
            }
        }
    }
}
