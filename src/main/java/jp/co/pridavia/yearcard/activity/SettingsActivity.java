/*
 * Builds a settings screen whose six rows each start a two-step confirmation and then erase one
 * kind of stored data: stamp entries in AppPrefs, the whole stamp table (after which the affected
 * card thumbnails are rebuilt), the card database tables, image caches, image stamp history or
 * photo stamp history. One click handler routes taps on the back controls and the rows by view id.
 * An integer lock key in the activity's LockKeyManager is added at the first tap and removed only
 * when the dialog is cancelled or the chosen task ends, and onClick drops taps while the manager
 * reports a lock. Four tasks run on AsyncTaskLoaders whose callbacks show a progress dialog, then
 * remove the key, dismiss the dialog and destroy the loader. The two history tasks run through
 * runWithProgress on a Handler after a short delay.
 */
package jp.co.pridavia.yearcard.activity;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.table.TableUtils;

import io.fogl.nenga.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import jp.co.pridavia.yearcard.Cancellable;
import jp.co.pridavia.yearcard.app.MessageDialogQueue;
import jp.co.pridavia.yearcard.app.ProgressDialogs;
import jp.co.pridavia.yearcard.card.CardRenderer;
import jp.co.pridavia.yearcard.db.entity.DBCard;
import jp.co.pridavia.yearcard.db.entity.DBLabel;
import jp.co.pridavia.yearcard.db.entity.DBPhoto;
import jp.co.pridavia.yearcard.db.entity.DBPhotoEditInfo;
import jp.co.pridavia.yearcard.db.entity.DBSelectedPhoto;
import jp.co.pridavia.yearcard.db.entity.DBStamp;
import jp.co.pridavia.yearcard.db.model.CardTableAccessor;
import jp.co.pridavia.yearcard.db.model.PhotoContentsFacade;
import jp.co.pridavia.yearcard.db.tools.YCDatabaseHelper;
import jp.co.pridavia.yearcard.graphics.composite.BitmapCompositor;
import jp.co.pridavia.yearcard.enhance.ImageEnhancer;
import jp.co.pridavia.yearcard.jsondata.bean.TemplateParam;
import jp.co.pridavia.yearcard.log.EventLogSender;
import jp.co.pridavia.yearcard.prefs.AppPrefs;
import jp.co.pridavia.yearcard.stamp.ImageStampHistoryManager;
import jp.co.pridavia.yearcard.stamp.StampHistoryStore;
import jp.co.pridavia.yearcard.storage.FileUtil;
import jp.co.pridavia.yearcard.files.DirectoryPaths;
import jp.co.pridavia.yearcard.jsonutil.template.ParameterLoader;
import jp.co.pridavia.yearcard.view.DensityScreenScale;
import jp.co.pridavia.yearcard.view.LockKeyManager;
import jp.co.pridavia.yearcard.view.TitleBarHelper;
import jp.co.pridavia.yearcard.view.ViewScaler;

/**
 * Lock keys used in this class: 1 for leaving the screen, 2 for row 0, 3 for row 1, 4 for row 2, 5
 * for row 3, and 6 shared by rows 4 and 5. Each key is added when its control is tapped and
 * removed by the matching dialog cancel listener, loader callback or runWithProgress, so the
 * numbers in those places must stay in step.
 */
public class SettingsActivity extends BaseActivity {
    private static final String TAG = SettingsActivity.class.getSimpleName();

    /**
     * ボタン操作のロック
     */
    private LockKeyManager lockKeyManager = null;

    /**
     * Lays out the title bar and six rows, attaches one shared click handler and one touch
     * highlighter to them, then sizes the rows, their title texts and the separator lines through
     * the density scaler.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; Android rejects window feature requests once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_settings);

        View base = getWindow().getDecorView();
        Context applicationContext = getApplicationContext();
        Resources resources = applicationContext.getResources();
        getIntent();
        TitleBarHelper.layoutTitleBar(applicationContext, base);

        LinearLayout backLayout = TitleBarHelper.getBackLayout(base);
        ImageView backArrow = TitleBarHelper.getBackArrow(base);
        TextView backText = TitleBarHelper.getBackText(base);
        TextView textTitle = TitleBarHelper.getTitleText(base);

        RelativeLayout layout0 =
                (RelativeLayout) findViewById(R.id.layout_settings_item_0);
        RelativeLayout layout1 =
                (RelativeLayout) findViewById(R.id.layout_settings_item_1);
        RelativeLayout layout2 =
                (RelativeLayout) findViewById(R.id.layout_settings_item_2);
        RelativeLayout layout3 =
                (RelativeLayout) findViewById(R.id.layout_settings_item_3);
        RelativeLayout layout4 =
                (RelativeLayout) findViewById(R.id.layout_settings_item_4);
        RelativeLayout layout5 =
                (RelativeLayout) findViewById(R.id.layout_settings_item_5);

        View line0 = findViewById(R.id.view_settings_line_0);
        View line1 = findViewById(R.id.view_settings_line_1);
        View line2 = findViewById(R.id.view_settings_line_2);
        View line3 = findViewById(R.id.view_settings_line_3);
        View line4 = findViewById(R.id.view_settings_line_4);
        View line5 = findViewById(R.id.view_settings_line_5);

        // Index i of itemLayouts, lines and itemTextRes refers to the same row, and the row ids
        // also drive the switch in ClickHandler.onClick, so adding or reordering a row means
        // changing all of them together.
        final RelativeLayout[] itemLayouts = new RelativeLayout[]{
                layout0, layout1, layout2, layout3, layout4, layout5
        };

        final View[] lines = new View[]{
                line0, line1, line2, line3, line4, line5
        };

        // Row labels in row order; for example index 2 labels layout_settings_item_2 with
        // settings_delete_all_cards, and a tap on that row reaches confirmDeleteAllCards.
        final int[] itemTextRes = new int[]{
                R.string.settings_delete_stamps,
                R.string.settings_delete_all_stamps,
                R.string.settings_delete_all_cards,
                R.string.settings_delete_all_image_caches,
                R.string.settings_delete_stamp_history,
                R.string.settings_delete_peta_photo_history
        };

        // One listener instance serves the three back controls and all six rows, telling them
        // apart by view id.
        ClickHandler handler = new ClickHandler(this);

        backLayout.setOnClickListener(handler);
        backArrow.setOnClickListener(handler);
        backText.setOnClickListener(handler);

        // Sits beside the click listener; it only toggles a highlight view and leaves the touch
        // unconsumed, so the click still fires.
        View.OnTouchListener touchListener = new TouchHighlighter(this);

        // 全項目
        for (int i = 0; i < itemLayouts.length; i++) {
            RelativeLayout layout = itemLayouts[i];
            // Both listeners go on the whole row layout, so a tap anywhere inside the row counts.
            layout.setOnClickListener(handler);
            layout.setOnTouchListener(touchListener);
        }

        // Created before onCreate returns, which is before any tap can be delivered; ClickHandler
        // reads this field on every click.
        lockKeyManager = new LockKeyManager();

        backText.setText(R.string.common_title_back_to);
        textTitle.setText(R.string.settings_title);

        ViewScaler scaler = new DensityScreenScale(applicationContext);

        // Marks the title TextView inside each row; findViewWithTag compares tags with equals, so
        // every row layout must carry this exact string.
        final String itemTag = resources.getString(R.string.settings_tag_text);

        // 項目の調整
        for (int i=0; i < itemLayouts.length; i++) {
            RelativeLayout layout = itemLayouts[i];

            // Row height is passed as a ratio rather than a pixel size; DensityScreenScale turns
            // it into the actual size.
            scaler.setHeightScaled(
                    layout, 0.15277778F);
            // findViewWithTag returns null when no descendant carries the tag, so a row without a
            // tagged TextView makes the setText below throw a NullPointerException.
            TextView titleText =
                    (TextView) layout.findViewWithTag(itemTag);
            titleText.setText(itemTextRes[i]);
            scaler.setLeftMarginScaled(
                    titleText, 0.044444446F);
            scaler.setTextSizeByWidth(
                    titleText, 0.03888889F);
        }

        // 区切り線の調整
        for (int i = 0; i < lines.length; i++) {
            // Separator heights use the same scaler so they keep their proportion to the rows.
            scaler.setHeightScaled(
                    lines[i], 0.0027777778F);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, including a return to this screen, so one activity instance can log
        // this screen event more than once.
        EventLogSender.logPlainEvent(this, "X_F_\u8a2d\u5b9a\u753b\u9762");
    }

    /**
     * Holds the activity through a weak reference so the listener does not keep it reachable; each
     * method reads the reference again when it runs.
     */
    private static class ClickHandler implements View.OnClickListener {

        private final WeakReference<SettingsActivity> activityRef;

        public ClickHandler(SettingsActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        /**
         * Shared confirmation for rows 4 and 5. It takes the lock, then queues the row's own
         * message and the shared settings_re_confirm_message entry titled common_warning, and
         * shows the first one. Cancelling at any step removes lockKey. Finishing both steps runs
         * completeListener with the lock still held, so the task that follows has to remove it.
         */
        private void showConfirm(
                int messageRes, int lockKey, MessageDialogQueue.CompleteListener completeListener) {
            SettingsActivity activity = activityRef.get();
            Context applicationContext = activity.getApplicationContext();
            Resources resources = applicationContext.getResources();
            // Locking before the dialog appears means that further taps on rows or back controls
            // are dropped by onClick while the confirmation is open.
            activity.lockKeyManager.addLockKey(lockKey);

            // メッセージダイアログ
            MessageDialogQueue dialogQueue = new MessageDialogQueue(activity);
            MessageDialogQueue.AlertEntry entry0 = new MessageDialogQueue.AlertEntry();
            entry0.message = resources.getString(messageRes);
            MessageDialogQueue.AlertEntry entry1 = new MessageDialogQueue.AlertEntry();
            entry1.message = resources.getString(R.string.settings_re_confirm_message);
            entry1.title = resources.getString(R.string.common_warning);
            List<MessageDialogQueue.AlertEntry> entries = dialogQueue.getQueue();
            entries.add(entry0);
            entries.add(entry1);
            dialogQueue.setCancelListener(new MessageDialogQueue.CompleteListener() {
                @Override
                public void onComplete() {
                    activityRef.get().lockKeyManager.removeLockKey(lockKey);
                }
            });
            dialogQueue.setCompleteListener(completeListener);
            dialogQueue.showFirst();
        }

        /**
         * Takes key 1 and finishes with a slide animation. Nothing in this class removes key 1, so
         * taps stay ignored for the rest of this activity's life.
         */
        private void goBack() {
            SettingsActivity activity = activityRef.get();
            activityRef.get().lockKeyManager.addLockKey(1);
            EventLogSender.logEventWithSuffix(activity,
                    "X_F_\u8a2d\u5b9a\u753b\u9762",
                    "X_F_00_\u623b\u308b");
            ActivityTransitions.finishWithSlideLeft(activity);
        }

        /**
         * Key 6 here must equal the key that clearImageStampHistory passes to runWithProgress,
         * since that call is what removes the key after the history is cleared.
         */
        private void confirmClearImageStampHistory() {
            final int reason = 6;
            showConfirm(R.string.settings_clear_image_stamp_history_confirm_message,
                    reason, new MessageDialogQueue.CompleteListener() {
                        @Override
                        public void onComplete() {
                            activityRef.get().clearImageStampHistory();
                        }
                    });
        }

        /**
         * Shares key 6 with row 4; clearPhotoStampHistory removes it through runWithProgress in
         * the same way.
         */
        private void confirmClearPhotoStampHistory() {
            final int reason = 6;
            showConfirm(R.string.settings_clear_photo_stamp_history_confirm_message,
                    reason, new MessageDialogQueue.CompleteListener() {
                        @Override
                        public void onComplete() {
                            activityRef.get().clearPhotoStampHistory();
                        }
                    });
        }

        /**
         * Same two-step confirmation as showConfirm, written out here with key 4 and an event log.
         * Key 4 is removed either by the cancel listener or by ClearDbCallbacks once the card
         * tables have been processed.
         */
        private void confirmDeleteAllCards() {
            SettingsActivity activity = activityRef.get();
            Context applicationContext = activity.getApplicationContext();
            Resources resources = applicationContext.getResources();
            activityRef.get().lockKeyManager.addLockKey(4);

            EventLogSender.logEventWithSuffix(activity,
                    "X_F_\u8a2d\u5b9a\u753b\u9762",
                    "X_F_03_\u30dd\u30b9\u30c8\u30ab\u30fc\u30c9\u3092\u6d88\u53bb");

            // メッセージダイアログ
            MessageDialogQueue dialogQueue = new MessageDialogQueue(activity);
            MessageDialogQueue.AlertEntry entry0 = new MessageDialogQueue.AlertEntry();
            entry0.message = resources.getString(R.string.settings_delete_all_cards_confirm_message);
            MessageDialogQueue.AlertEntry entry1 = new MessageDialogQueue.AlertEntry();
            entry1.message = resources.getString(R.string.settings_re_confirm_message);
            entry1.title = resources.getString(R.string.common_warning);
            List<MessageDialogQueue.AlertEntry> entries = dialogQueue.getQueue();
            entries.add(entry0);
            entries.add(entry1);
            dialogQueue.setCancelListener(new MessageDialogQueue.CompleteListener() {
                @Override
                public void onComplete() {
                    activityRef.get().lockKeyManager.removeLockKey(4);
                }
            });
            dialogQueue.setCompleteListener(new MessageDialogQueue.CompleteListener() {
                @Override
                public void onComplete() {
                    activityRef.get().deleteAllCards();
                }
            });
            dialogQueue.showFirst();
        }

        /**
         * Key 3 pairs with ClearStampsCallbacks, which removes it after the stamp table is cleared
         * and the affected thumbnails are rebuilt.
         */
        private void confirmDeleteAllStamps() {
            SettingsActivity activity = activityRef.get();
            Context applicationContext = activity.getApplicationContext();
            Resources resources = applicationContext.getResources();
            activityRef.get().lockKeyManager.addLockKey(3);

            EventLogSender.logEventWithSuffix(activity,
                    "X_F_\u8a2d\u5b9a\u753b\u9762",
                    "X_F_02_\u4f4f\u6240\u30b9\u30bf\u30f3\u30d7\u3092\u6d88\u53bb");

            // メッセージダイアログ
            MessageDialogQueue dialogQueue = new MessageDialogQueue(activity);
            MessageDialogQueue.AlertEntry entry0 = new MessageDialogQueue.AlertEntry();
            entry0.message = resources.getString(R.string.settings_delete_all_stamps_confirm_message);
            MessageDialogQueue.AlertEntry entry1 = new MessageDialogQueue.AlertEntry();
            entry1.message = resources.getString(R.string.settings_re_confirm_message);
            entry1.title = resources.getString(R.string.common_warning);
            List<MessageDialogQueue.AlertEntry> entries = dialogQueue.getQueue();
            entries.add(entry0);
            entries.add(entry1);
            dialogQueue.setCancelListener(new MessageDialogQueue.CompleteListener() {
                @Override
                public void onComplete() {
                    activityRef.get().lockKeyManager.removeLockKey(3);
                }
            });
            dialogQueue.setCompleteListener(new MessageDialogQueue.CompleteListener() {
                @Override
                public void onComplete() {
                    activityRef.get().deleteAllStamps();
                }
            });
            dialogQueue.showFirst();
        }

        /**
         * Key 5 pairs with ClearImageCacheCallbacks. Unlike the other rows that build their own
         * dialog queue, this one logs no event before asking.
         */
        private void confirmClearImageCaches() {
            SettingsActivity activity = activityRef.get();
            Context applicationContext = activity.getApplicationContext();
            Resources resources = applicationContext.getResources();
            activityRef.get().lockKeyManager.addLockKey(5);

            // メッセージダイアログ
            MessageDialogQueue dialogQueue = new MessageDialogQueue(activity);
            MessageDialogQueue.AlertEntry entry0 = new MessageDialogQueue.AlertEntry();
            entry0.message = resources.getString(R.string.settings_delete_image_caches_confirm_message);
            MessageDialogQueue.AlertEntry entry1 = new MessageDialogQueue.AlertEntry();
            entry1.message = resources.getString(R.string.settings_re_confirm_message);
            entry1.title = resources.getString(R.string.common_warning);
            List<MessageDialogQueue.AlertEntry> entries = dialogQueue.getQueue();
            entries.add(entry0);
            entries.add(entry1);
            dialogQueue.setCancelListener(new MessageDialogQueue.CompleteListener() {
                @Override
                public void onComplete() {
                    activityRef.get().lockKeyManager.removeLockKey(5);
                }
            });
            dialogQueue.setCompleteListener(new MessageDialogQueue.CompleteListener() {
                @Override
                public void onComplete() {
                    activityRef.get().clearImageCaches();
                }
            });
            dialogQueue.showFirst();
        }

        /**
         * Row 0: key 2 pairs with ClearStampHistoryCallbacks, whose loader clears the stamp item
         * entries through AppPrefs.
         */
        private void confirmDeleteStamps() {
            SettingsActivity activity = activityRef.get();
            Context applicationContext = activity.getApplicationContext();
            Resources resources = applicationContext.getResources();
            activityRef.get().lockKeyManager.addLockKey(2);

            EventLogSender.logEventWithSuffix(activity,
                    "X_F_\u8a2d\u5b9a\u753b\u9762",
                    "X_F_01_\u4f4f\u6240\u5165\u529b\u60c5\u5831\u3092\u6d88\u53bb");

            // メッセージダイアログ
            MessageDialogQueue dialogQueue = new MessageDialogQueue(activity);
            MessageDialogQueue.AlertEntry entry0 = new MessageDialogQueue.AlertEntry();
            entry0.message = resources.getString(R.string.settings_delete_stamps_confirm_message);
            MessageDialogQueue.AlertEntry entry1 = new MessageDialogQueue.AlertEntry();
            entry1.message = resources.getString(R.string.settings_re_confirm_message);
            entry1.title = resources.getString(R.string.common_warning);
            List<MessageDialogQueue.AlertEntry> entries = dialogQueue.getQueue();
            entries.add(entry0);
            entries.add(entry1);
            dialogQueue.setCancelListener(new MessageDialogQueue.CompleteListener() {
                @Override
                public void onComplete() {
                    activityRef.get().lockKeyManager.removeLockKey(2);
                }
            });
            dialogQueue.setCompleteListener(new MessageDialogQueue.CompleteListener() {
                @Override
                public void onComplete() {
                    activityRef.get().deleteStamps();
                }
            });
            dialogQueue.showFirst();
        }

        @Override
        public void onClick(View view) {
            // When the lock manager reports a lock the tap is dropped. Every handler below adds
            // its key before doing anything else, so this check is what keeps a pending dialog or
            // task from being started a second time.
            if (activityRef.get().lockKeyManager.isLocked()) {return;}

            // The three back ids share one branch, and the six row ids map one-to-one onto the
            // confirm methods.
            switch (view.getId()) {
                //----------------------------------------
                // 戻る
                //----------------------------------------
                case R.id.image_title_back_arrow:
                case R.id.layout_title_back:
                case R.id.text_title_back:
                    goBack();
                    break;
                //----------------------------------------
                // 各種設定項目
                //----------------------------------------
                case R.id.layout_settings_item_0:
                    confirmDeleteStamps();
                    break;
                case R.id.layout_settings_item_1:
                    confirmDeleteAllStamps();
                    break;
                case R.id.layout_settings_item_2:
                    confirmDeleteAllCards();
                    break;
                case R.id.layout_settings_item_3:
                    confirmClearImageCaches();
                    break;
                case R.id.layout_settings_item_4:
                    confirmClearImageStampHistory();
                    break;
                case R.id.layout_settings_item_5:
                    confirmClearPhotoStampHistory();
                    break;
            }
        }
    }

    /**
     * 押下中は押下表示用のビューを表示する。
     */
    private static class TouchHighlighter implements View.OnTouchListener {

        private final WeakReference<SettingsActivity> activityRef;
        public TouchHighlighter(SettingsActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        /**
         * Looks up the row's highlight view by the settings_tag_item_down tag on every event.
         * ACTION_DOWN shows it, and ACTION_UP or ACTION_CANCEL hides it; other actions such as
         * ACTION_MOVE leave it as it is.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            View itemDown = v.findViewWithTag(activityRef.get()
                    .getApplicationContext()
                    .getResources().getString(R.string.settings_tag_item_down));
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    itemDown.setVisibility(View.VISIBLE);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    itemDown.setVisibility(View.INVISIBLE);
                    break;
            }
            // Returning false leaves the event unconsumed, so the row's normal touch handling runs
            // and the click listener still receives the tap.
            return false;
        }
    }

    /**
     * Clears the singleton image stamp history inside runWithProgress, which also removes lock key
     * 6 afterwards.
     */
    void clearImageStampHistory() {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                ImageStampHistoryManager imageStampHistoryManager =
                        ImageStampHistoryManager.getInstance(SettingsActivity.this);
                imageStampHistoryManager.clearHistory();
            }
        };
        runWithProgress(run, 6);
    }

    /**
     * Photo stamp history counterpart; it clears StampHistoryStore and removes key 6 in the same
     * way.
     */
    void clearPhotoStampHistory() {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                StampHistoryStore store = StampHistoryStore.getInstance(SettingsActivity.this);
                store.clearHistory();
            }
        };
        runWithProgress(run, 6);
    }

    /**
     * 全ての年賀状DBを削除する。
     */
    void deleteAllCards() {
        // initLoader creates a loader only when none with id 3 exists. ClearDbCallbacks destroys
        // it on every finish and on cancel, so the next run gets a fresh loader instead of the
        // previous result.
        LoaderManager loaderManager = LoaderManager.getInstance(this);
        loaderManager.initLoader(
                3,
                null,
                new ClearDbCallbacks(this));
    }

    /**
     * 全てのスタンプを削除する。
     */
    void deleteAllStamps() {
        // Loader id 2 with lock key 3; loader ids and lock keys are separate number sets and do
        // not match each other.
        LoaderManager loaderManager = LoaderManager.getInstance(this);
        loaderManager.initLoader(
                2,
                null,
                new ClearStampsCallbacks(this));
    }

    /**
     * キャッシュされている画像などを削除する。
     */
    void clearImageCaches() {
        // Loader id 4 with lock key 5.
        LoaderManager loaderManager = LoaderManager.getInstance(this);
        loaderManager.initLoader(
                4,
                null,
                new ClearImageCacheCallbacks(this));
    }

    /**
     * Row 0 task: loader id 1, lock key 2.
     */
    void deleteStamps() {
        LoaderManager loaderManager = LoaderManager.getInstance(this);
        loaderManager.initLoader(
                1,
                null,
                new ClearStampHistoryCallbacks(this));
    }

    /**
     * Shows the progress dialog, then runs the task 300 ms later on a Handler bound to the calling
     * thread's looper, so the task does not run in the background and messages already queued on
     * that thread go first. After run returns, the lock key is removed and all progress dialogs
     * are dismissed. If run throws, neither of those steps happens.
     */
    void runWithProgress(final Runnable run, final int reason) {
        ProgressDialogs.showProgress(getSupportFragmentManager());
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                run.run();
                lockKeyManager.removeLockKey(reason);
                ProgressDialogs.dismissAll(getSupportFragmentManager());
            }
        }, 300L);
    }

    /**
     * Drives ClearDbLoader and owns lock key 4. Each ending (success, null result, failed cast or
     * cancel) dismisses progress, removes key 4 and destroys the loader.
     */
    private static class ClearDbCallbacks implements
            LoaderManager.LoaderCallbacks<ClearDbLoader.Result> {

        private final WeakReference<SettingsActivity> activityRef;

        ClearDbCallbacks(SettingsActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public Loader<ClearDbLoader.Result> onCreateLoader(int id, Bundle args) {
            SettingsActivity settingsActivity = activityRef.get();
            ProgressDialogs.showProgress(settingsActivity.getSupportFragmentManager());
            // Anonymous subclass so that a cancelled load still closes the dialog, frees the
            // loader id and unlocks the screen; it checks the weak reference for null before
            // touching the activity.
            return new ClearDbLoader(settingsActivity) {
                @Override
                public void onCanceled(Result data) {
                    super.onCanceled(data);
                    SettingsActivity settingsActivity = activityRef.get();
                    if (settingsActivity != null) {
                        ProgressDialogs.dismissAll(settingsActivity.getSupportFragmentManager());
                        LoaderManager.getInstance(settingsActivity).destroyLoader(id);
                        settingsActivity.lockKeyManager.removeLockKey(4);
                    }
                }
            };
        }

        /**
         * Reads the loader's cancel flag through a cast. If reading it throws, the same cleanup is
         * done before the error is rethrown, so the screen is not left locked behind a progress
         * dialog.
         */
        @Override
        public void onLoadFinished(
                Loader<ClearDbLoader.Result> loader, ClearDbLoader.Result data) {
            boolean isCancelled;
            final SettingsActivity settingsActivity = activityRef.get();
            try {
                isCancelled = ((ClearDbLoader) loader).isCancelled();
            } catch (Throwable e) {
                // Dismissal is posted as a message to run after this callback returns, not done
                // inline.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        // 後処理
                        ProgressDialogs.dismissAll(
                                activityRef.get().getSupportFragmentManager());
                    }
                });
                settingsActivity.lockKeyManager.removeLockKey(4);
                LoaderManager.getInstance(settingsActivity).destroyLoader(loader.getId());
                throw e;
            }

            // A null result means a SQLException stopped the clearing, and a set flag means the
            // load was cancelled. Both end with the same cleanup as success and show no message.
            if (isCancelled || data == null) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        // 後処理
                        ProgressDialogs.dismissAll(
                                activityRef.get().getSupportFragmentManager());
                    }
                });
                settingsActivity.lockKeyManager.removeLockKey(4);
                LoaderManager.getInstance(settingsActivity).destroyLoader(loader.getId());
                return;
            }

            // 既定の後処理
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    ProgressDialogs.dismissAll(activityRef.get().getSupportFragmentManager());
                }
            });
            // Success path; its cleanup is identical to the failure paths, so the screen ends up
            // in the same state either way.
            settingsActivity.lockKeyManager.removeLockKey(4);
            // Destroying the loader lets a later deleteAllCards call create a new ClearDbLoader;
            // otherwise initLoader would hand back this finished one.
            LoaderManager.getInstance(settingsActivity).destroyLoader(loader.getId());
        }

        @Override
        public void onLoaderReset(Loader<ClearDbLoader.Result> loader) {
            /* NOP */
        }
    }

    /**
     * Clears the card-related database tables on a background thread. It returns a bare Result on
     * success and null when a SQLException occurs.
     */
    private static class ClearDbLoader extends AsyncTaskLoader<ClearDbLoader.Result> {

        /**
         * Set only when super.onCancelLoad reports a real cancellation; ClearDbCallbacks reads it
         * after the load.
         */
        private boolean cancelled;

        /**
         * Carries no data; only whether it is null matters to the callbacks.
         */
        public static class Result {
            /* NOP */
        }

        ClearDbLoader(SettingsActivity activity) {
            // Keeps the application context, not the activity, for later use by loadInBackground.
            super(activity.getApplicationContext());
            new WeakReference<>(activity);
            cancelled = false;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public Result loadInBackground() {

            Context context = getContext();

            try {
                // Gets the shared helper; YCDatabaseHelper.release in the finally block is paired
                // with this call on both the success and the failure path.
                OrmLiteSqliteOpenHelper helper =
                        YCDatabaseHelper.getInstance(context);

                // 各テーブルのレコードを削除
                TableUtils.clearTable(helper.getConnectionSource(), DBPhotoEditInfo.class);
                // Tables are cleared one at a time in this order. If one throws, the tables before
                // it are already empty and the ones after it keep their rows.
                TableUtils.clearTable(helper.getConnectionSource(), DBPhoto.class);
                TableUtils.clearTable(helper.getConnectionSource(), DBSelectedPhoto.class);
                TableUtils.clearTable(helper.getConnectionSource(), DBStamp.class);
                TableUtils.clearTable(helper.getConnectionSource(), DBLabel.class);
                TableUtils.clearTable(helper.getConnectionSource(), DBCard.class);
            } catch (SQLException e) {
                e.printStackTrace();
                // Returning null sends onLoadFinished into its failure branch.
                return null;
            } finally {
                // Runs after success and after a SQLException alike.
                YCDatabaseHelper.release();
            }

            return new Result();
        }

        @Override
        public void onCanceled(Result data) {
            // なし
        }

        @Override
        protected boolean onCancelLoad() {
            // super.onCancelLoad returns false when there was nothing to cancel; the flag then
            // stays false.
            boolean cancelLoad = super.onCancelLoad();
            if (cancelLoad) {
                cancelled = true;
            }
            return cancelLoad;
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            // AsyncTaskLoader does not load on its own when started; forceLoad begins
            // loadInBackground right away.
            forceLoad();
        }
    }

    /**
     * Drives ImageCacheLoader with lock key 5, using the same cleanup steps as ClearDbCallbacks.
     */
    private static class ClearImageCacheCallbacks implements
            LoaderManager.LoaderCallbacks<Boolean> {

        private final WeakReference<SettingsActivity> activityRef;

        ClearImageCacheCallbacks(SettingsActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public Loader<Boolean> onCreateLoader(int id, Bundle args) {
            SettingsActivity settingsActivity = activityRef.get();
            ProgressDialogs.showProgress(settingsActivity.getSupportFragmentManager());
            // Cancel override; it removes key 5 and frees loader id 4.
            return new ImageCacheLoader(settingsActivity) {
                @Override
                public void onCanceled(Boolean data) {
                    super.onCanceled(data);
                    SettingsActivity settingsActivity = activityRef.get();
                    if (settingsActivity != null) {
                        ProgressDialogs.dismissAll(settingsActivity.getSupportFragmentManager());
                        LoaderManager.getInstance(settingsActivity).destroyLoader(id);
                        settingsActivity.lockKeyManager.removeLockKey(5);
                    }
                }
            };
        }

        @Override
        public void onLoadFinished(
                Loader<Boolean> loader, Boolean data) {
            boolean isCancelled;
            final SettingsActivity settingsActivity = activityRef.get();
            try {
                isCancelled = ((ImageCacheLoader) loader).isCancelled();
            } catch (Throwable e) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        // 後処理
                        ProgressDialogs.dismissAll(
                                activityRef.get().getSupportFragmentManager());
                    }
                });
                settingsActivity.lockKeyManager.removeLockKey(5);
                LoaderManager.getInstance(settingsActivity).destroyLoader(loader.getId());
                throw e;
            }

            // ImageCacheLoader reports failure as false, not null, so a failed clear skips this
            // branch and ends on the default path below; both paths do the same cleanup.
            if (isCancelled ||
                    data == null) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        // 後処理
                        ProgressDialogs.dismissAll(
                                activityRef.get().getSupportFragmentManager());
                    }
                });
                settingsActivity.lockKeyManager.removeLockKey(5);
                LoaderManager.getInstance(settingsActivity).destroyLoader(loader.getId());
                return;
            }

            // 既定の後処理
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    ProgressDialogs.dismissAll(
                            activityRef.get().getSupportFragmentManager());
                }
            });
            settingsActivity.lockKeyManager.removeLockKey(5);
            LoaderManager.getInstance(settingsActivity).destroyLoader(loader.getId());
        }

        @Override
        public void onLoaderReset(Loader<Boolean> loader) {
            /* NOP */
        }
    }

    /**
     * Clears the ImageEnhancer cache and the samples directory on a background thread, returning
     * true on success and false if any Exception is thrown.
     */
    private static class ImageCacheLoader extends AsyncTaskLoader<Boolean> {

        private boolean cancelled;

        ImageCacheLoader(SettingsActivity activity) {
            super(activity.getApplicationContext());
            new WeakReference<>(activity);
            cancelled = false;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * The enhancer cache is cleared first; if that throws, the samples directory is left
         * untouched.
         */
        @Override
        public Boolean loadInBackground() {

            boolean result;
            Context context = getContext();

            try {

                // 加工済み画像キャッシュの削除
                ImageEnhancer.clearCache(context);

                // 画像処理用ディレクトリの削除
                String samplesDir = DirectoryPaths.getSamplesDir(context);
                File samplesDirFile = new File(samplesDir);
                FileUtil.clearDirectoryExcept(samplesDirFile);

                result = true;
            }
            catch (Exception e) {
                // Any Exception becomes false; Errors are not caught and still propagate.
                result = false;
            }

            return result;
        }

        @Override
        protected boolean onCancelLoad() {
            boolean cancelLoad = super.onCancelLoad();
            if (cancelLoad) {
                cancelled = true;
            }
            return cancelLoad;
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            forceLoad();
        }
    }

    /**
     * Drives ClearStampsLoader with lock key 3 under the same cleanup rules as the other loader
     * callbacks.
     */
    private static class ClearStampsCallbacks implements
            LoaderManager.LoaderCallbacks<ClearStampsLoader.Result> {

        private final WeakReference<SettingsActivity> activityRef;

        ClearStampsCallbacks(SettingsActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public Loader<ClearStampsLoader.Result> onCreateLoader(int id, Bundle args) {
            SettingsActivity settingsActivity = activityRef.get();
            ProgressDialogs.showProgress(settingsActivity.getSupportFragmentManager());
            // Cancel override; it removes key 3 and frees loader id 2.
            return new ClearStampsLoader(settingsActivity) {
                @Override
                public void onCanceled(Result data) {
                    super.onCanceled(data);
                    SettingsActivity settingsActivity = activityRef.get();
                    if (settingsActivity != null) {
                        ProgressDialogs.dismissAll(settingsActivity.getSupportFragmentManager());
                        LoaderManager.getInstance(settingsActivity).destroyLoader(id);
                        settingsActivity.lockKeyManager.removeLockKey(3);
                    }
                }
            };
        }

        @Override
        public void onLoadFinished(
                Loader<ClearStampsLoader.Result> loader, ClearStampsLoader.Result data) {
            boolean isCancelled;
            final SettingsActivity settingsActivity = activityRef.get();
            try {
                isCancelled = ((ClearStampsLoader) loader).isCancelled();
            } catch (Throwable e) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        // 後処理
                        ProgressDialogs.dismissAll(
                                activityRef.get().getSupportFragmentManager());
                    }
                });
                settingsActivity.lockKeyManager.removeLockKey(3);
                LoaderManager.getInstance(settingsActivity).destroyLoader(loader.getId());
                throw e;
            }

            if (isCancelled ||
                    data == null) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        // 後処理
                        ProgressDialogs.dismissAll(
                                activityRef.get().getSupportFragmentManager());
                    }
                });
                settingsActivity.lockKeyManager.removeLockKey(3);
                LoaderManager.getInstance(settingsActivity).destroyLoader(loader.getId());
                return;
            }

            // 既定の後処理
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    ProgressDialogs.dismissAll(
                            activityRef.get().getSupportFragmentManager());
                }
            });
            settingsActivity.lockKeyManager.removeLockKey(3);
            LoaderManager.getInstance(settingsActivity).destroyLoader(loader.getId());
        }

        @Override
        public void onLoaderReset(Loader<ClearStampsLoader.Result> loader) {
            /* NOP */
        }
    }

    /**
     * Deletes every stamp row, then re-renders and saves the thumbnail of each card that had at
     * least one stamp, using the card data as it stands after the deletion.
     */
    private static class ClearStampsLoader
            extends AsyncTaskLoader<ClearStampsLoader.Result> {

        /**
         * Marked volatile because onCancelLoad writes it and the Cancellable given to CardRenderer
         * reads it during loadInBackground.
         */
        private volatile boolean cancelled;

        public static class Result {
            /* NOP */
        }

        ClearStampsLoader(SettingsActivity activity) {
            super(activity.getApplicationContext());
            new WeakReference<>(activity);
            cancelled = false;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public Result loadInBackground() {

            Context context = getContext();

            // カードIDをメモ
            PhotoContentsFacade<DBCard> cardFacade =
                    new PhotoContentsFacade<>(context, new DBCard[0]);
            // Cards are read before the stamp table is cleared; each card's identifier and
            // template name are needed later to re-render it.
            List<DBCard> cards = cardFacade.findContents(
                    "identifier", "templateStringID");

            // スタンプがついているカードIDをメモ
            PhotoContentsFacade<DBStamp> stampFacade =
                    new PhotoContentsFacade<>(context, new DBStamp[0]);

            // Stamp-to-card links must be captured now because clearTable removes them. A card
            // with several stamps appears several times, and the contains check below needs only
            // one match.
            List<String> withStampCids = new ArrayList<>();
            for (DBStamp stamp :
                    stampFacade.findContents("card")) {
                withStampCids.add(stamp.card.identifier);
            }

            try {
                // A failure here is only printed. The thumbnail loop still runs and a non-null
                // Result is returned, so onLoadFinished treats the run as a success.
                TableUtils.clearTable(
                        YCDatabaseHelper.getInstance(context).getConnectionSource(),
                        DBStamp.class);
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                YCDatabaseHelper.release();
            }

            // スタンプがついていたカードのサムネイル画像を作り直す
            for (DBCard card : cards) {
                String cardIdentifier = card.identifier;

                // Cards without any stamp keep their current thumbnail. contains is a linear
                // search, so the cost grows with the number of cards times the number of stamp
                // links.
                if (!withStampCids.contains(cardIdentifier)) {
                    continue;
                }

                // Loads every item kind (MODE_ALL) for the card from the database as it is after
                // the clear.
                CardTableAccessor accessor = new CardTableAccessor(context);
                CardTableAccessor.CardLoadResult loadResult =
                        accessor.loadCardItems(
                                cardIdentifier, CardTableAccessor.LoadMode.MODE_ALL);

                // Cards whose items cannot be loaded are skipped and keep their old thumbnail.
                if (loadResult == null) {
                    // データ無し分
                    String log = TAG + String.format("\u30ab\u30fc\u30c9\u30c7\u30fc\u30bf\u306a\u3057 : %1$s", cardIdentifier);
                    continue;
                }
                TemplateParam template =
                        ParameterLoader.getTemplateParamByName(
                                context, card.templateStringID);
                // An unknown template name falls back to a default TemplateParam, so rendering
                // still goes ahead.
                if (template == null) {
                    template = new TemplateParam();
                }
                // The common template name is looked up from the id of the template in use,
                // whether it was found or is the default.
                String templateId =
                        ParameterLoader.getCommonTemplateName(
                                context, template.templateID);

                // イメージ取得
                CardRenderer cardRenderer = new CardRenderer(context);
                // Every card is rendered with the same fixed renderer settings; only the template
                // and item lists change per card.
                cardRenderer.setTemplate(template);
                cardRenderer.setMode(1);
                cardRenderer.setTemplateId(templateId);
                cardRenderer.setDeprecatedFlag(true);
                cardRenderer.setItems(loadResult.imageItems);
                cardRenderer.setTextItems(loadResult.labelItems);
                cardRenderer.setImageStamps(loadResult.imageStampItems);
                cardRenderer.setEnhanced(true);
                cardRenderer.setWhiteBackground(true);
                // Lets CardRenderer poll the loader's cancel flag while it renders.
                cardRenderer.render(
                        new Cancellable() {
                            @Override
                            public boolean isCancelled() {
                                return ClearStampsLoader.this.isCancelled();
                            }
                        });

                Bitmap bitmap = cardRenderer.getResult();

                // 保存
                BitmapCompositor.saveThumbnail(
                        context, cardIdentifier, bitmap);
                // Recycled right after saving so each card's bitmap memory is freed before the
                // next card is rendered.
                bitmap.recycle();
            }

            // Always non-null here, even when clearTable failed or some cards were skipped.
            return new Result();
        }

        @Override
        public void onCanceled(Result data) {
            // なし
        }

        @Override
        protected boolean onCancelLoad() {
            boolean cancelLoad = super.onCancelLoad();
            if (cancelLoad) {
                cancelled = true;
            }
            return cancelLoad;
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            forceLoad();
        }
    }

    /**
     * Drives ClearStampHistoryLoader with lock key 2, using the same cleanup steps as the other
     * loader callbacks.
     */
    private static class ClearStampHistoryCallbacks implements
            LoaderManager.LoaderCallbacks<ClearStampHistoryLoader.Result> {

        private final WeakReference<SettingsActivity> activityRef;

        ClearStampHistoryCallbacks(SettingsActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public Loader<ClearStampHistoryLoader.Result> onCreateLoader(int id, Bundle args) {
            SettingsActivity settingsActivity = activityRef.get();
            ProgressDialogs.showProgress(settingsActivity.getSupportFragmentManager());
            // Cancel override; it removes key 2 and frees loader id 1.
            return new ClearStampHistoryLoader(settingsActivity) {
                @Override
                public void onCanceled(Result data) {
                    super.onCanceled(data);
                    SettingsActivity settingsActivity = activityRef.get();
                    if (settingsActivity != null) {
                        ProgressDialogs.dismissAll(settingsActivity.getSupportFragmentManager());
                        LoaderManager.getInstance(settingsActivity).destroyLoader(id);
                        settingsActivity.lockKeyManager.removeLockKey(2);
                    }
                }
            };
        }

        @Override
        public void onLoadFinished(
                Loader<ClearStampHistoryLoader.Result> loader, ClearStampHistoryLoader.Result data) {
            boolean isCancelled;
            final SettingsActivity settingsActivity = activityRef.get();
            try {
                isCancelled = ((ClearStampHistoryLoader) loader).isCancelled();
            } catch (Throwable e) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        // 後処理
                        ProgressDialogs.dismissAll(
                                activityRef.get().getSupportFragmentManager());
                    }
                });
                settingsActivity.lockKeyManager.removeLockKey(2);
                LoaderManager.getInstance(settingsActivity).destroyLoader(loader.getId());
                throw e;
            }

            if (isCancelled ||
                    data == null) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        // 後処理
                        ProgressDialogs.dismissAll(
                                activityRef.get().getSupportFragmentManager());
                    }
                });
                settingsActivity.lockKeyManager.removeLockKey(2);
                LoaderManager.getInstance(settingsActivity).destroyLoader(loader.getId());
                return;
            }

            // 既定の後処理
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    ProgressDialogs.dismissAll(
                            activityRef.get().getSupportFragmentManager());
                }
            });
            settingsActivity.lockKeyManager.removeLockKey(2);
            LoaderManager.getInstance(settingsActivity).destroyLoader(loader.getId());
        }

        @Override
        public void onLoaderReset(Loader<ClearStampHistoryLoader.Result> loader) {
            /* NOP */
        }
    }

    /**
     * Clears the stamp item entries in AppPrefs on a background thread. It has no failure result
     * of its own, so loadInBackground returns a Result unless AppPrefs throws.
     */
    private static class ClearStampHistoryLoader
            extends AsyncTaskLoader<ClearStampHistoryLoader.Result> {

        private boolean cancelled;

        public static class Result {
            /* NOP */
        }

        ClearStampHistoryLoader(SettingsActivity activity) {
            super(activity.getApplicationContext());
            new WeakReference<>(activity);
            cancelled = false;
        }

        /**
         * Read by ClearStampHistoryCallbacks through a cast after the load ends.
         */
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public Result loadInBackground() {

            Context context = getContext();
            AppPrefs.clearStampItem(context);

            return new Result();
        }

        @Override
        public void onCanceled(Result data) {
            // なし
        }

        @Override
        protected boolean onCancelLoad() {
            boolean cancelLoad = super.onCancelLoad();
            if (cancelLoad) {
                cancelled = true;
            }
            return cancelLoad;
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            forceLoad();
        }
    }
}
