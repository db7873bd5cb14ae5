/*
 * Shows a full-screen splash image and moves on to the home screen once two things have happened:
 * a timer started in onResume has fired, and a background loader has copied the template,
 * parameter and data folders from external to internal storage. The loader runs under
 * LoaderManager, and its callback counts down a shared one-count latch when it finishes. The timer
 * task waits on that latch, then posts the launch of HomeActivityHolder.activityClass to the UI
 * thread and finishes this screen. onPause cancels any pending timer, and onDestroy releases the
 * latch so that a waiting task is never left blocked.
 */
package jp.co.pridavia.yearcard.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Environment;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import io.fogl.nenga.R;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import jp.co.pridavia.yearcard.HomeActivityHolder;
import jp.co.pridavia.yearcard.files.DirectoryPaths;
import jp.co.pridavia.yearcard.graphics.FontManager;
import jp.co.pridavia.yearcard.prefs.AppPrefs;
import jp.co.pridavia.yearcard.storage.FileUtil;
import jp.co.pridavia.yearcard.view.DensityScreenScale;
import jp.co.pridavia.yearcard.view.ImageViewUtils;

/**
 * スプラッシュ画面を表示するアクティビティ。
 */
public class SplashActivity extends BaseActivity {

    /**
     * ローダーの処理が完了するまで次画面への遷移を待機させるためのラッチ。
     */
    private CountDownLatch latch = null;

    /**
     * 指定された時間で次画面へ遷移するためのタイマー。
     */
    private Timer timer = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, because Android rejects window feature requests made
        // after content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_splash);

        // 画面サイズ取得
        Display display = ((WindowManager)getSystemService(Activity.WINDOW_SERVICE)).getDefaultDisplay();
        Point screenPoint = new Point();
        // getRealSize returns the full physical display, including the navigation bar area that is
        // hidden below, so the image is matched to the whole screen width.
        display.getRealSize(screenPoint);

        // フルスクリーン表示にしてナビゲーションバーを非表示
        Window activityWindow = getWindow();
        View decorView = activityWindow.getDecorView();
        int uiOptions = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        activityWindow.addFlags(uiOptions);
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        // スプラッシュの画像が画面幅に合うようにスケーリング
        ImageView splashImageView = findViewById(R.id.image_splash);
        PointF imageSize = ImageViewUtils.getImageSize(splashImageView);
        Matrix scaleMatrix = new Matrix();
        // An int divided by a float keeps the fraction, so a 1080 px screen and a 720 px image
        // give 1.5, which is applied to both axes.
        float scaleDegree = screenPoint.x / imageSize.x;
        scaleMatrix.setScale(scaleDegree, scaleDegree);
        splashImageView.setImageMatrix(scaleMatrix);
        new DensityScreenScale(getApplicationContext()).fitImage(splashImageView, 0f);

        // 1の個数のラッチをCountDownLatchで作る
        latch = new CountDownLatch(1);

        // ローダー初期化（Migrationを実行する）
        LoaderManager lm = LoaderManager.getInstance(this);
        // The callbacks hold the activity weakly, so the loader does not keep it alive.
        lm.initLoader(1, null, new MigrationLoaderCallbacks(this));
    }

    @Override
    protected void onPause() {
        // 自動遷移予約のタイマー停止
        if(timer != null) {
            timer.cancel();
            timer = null;
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // 待機中のLaunchTaskを解放する
        if(latch != null) {
            // Timer.cancel does not stop a LaunchTask already blocked in await, so counting down
            // here lets it continue; its UI runnable then sees the destroyed activity and does
            // nothing.
            latch.countDown();
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 自動遷移予約
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
        // The task still waits on the latch after this delay, so the splash lasts for whichever is
        // longer, this delay or the migration.
        long showMillis = getResources().getInteger(R.integer.splash_show_millis);
        timer = new Timer();
        timer.schedule(new LaunchTask(this), showMillis);

    }

    // ローダーを初期化しイベントハンドルするローダーコールバックス。
    private static class MigrationLoaderCallbacks implements LoaderManager.LoaderCallbacks<Void> {

        private final WeakReference<SplashActivity> activityRef;

        MigrationLoaderCallbacks(SplashActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public Loader<Void> onCreateLoader(int id, Bundle args) {
            SplashActivity activity = activityRef.get();
            // This anonymous subclass makes a cancelled load also remove its loader, just as
            // onLoadFinished does after a normal finish.
            return new MigrationLoader(activity.getApplicationContext()) {
                @Override
                public void onCanceled(Void data) {
                    super.onCanceled(data);
                    SplashActivity activity = activityRef.get();
                    if(activity != null) {
                        LoaderManager lm = LoaderManager.getInstance(activity);
                        lm.destroyLoader(getId());
                    }
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<Void> loader, Void data) {
            SplashActivity activity = activityRef.get();

            // 待機しているLaunchTaskを進めるためにラッチのカウントを1つ減らす
            activity.latch.countDown();

            // ローダー破棄
            LoaderManager lm = LoaderManager.getInstance(activity);
            // The migration is a one-off, so the finished loader is removed from the manager.
            lm.destroyLoader(loader.getId());
        }

        @Override
        public void onLoaderReset(Loader<Void> loader) {
        }

    }

    // マイグレーションするローダー
    private static class MigrationLoader extends AsyncTaskLoader<Void> {
        public MigrationLoader(Context context) {
            super(context);
        }

        @Override
        public Void loadInBackground() {

            Context context = getContext();
            File templateRootInternal = new File(DirectoryPaths.getTemplatesDir(context));
            File parameterRootInternal = new File(DirectoryPaths.getParametersDir(context));
            File dataRootInternal = new File(DirectoryPaths.getDataDir(context));

            File templateRootExternal = new File(DirectoryPaths.getExternalTemplatesDir(context));
            File parameterRootExternal = new File(DirectoryPaths.getExternalParametersDir(context));
            File dataRootExternal = new File(DirectoryPaths.getExternalDataDir(context));
            File downloadsRootExternal = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);

            //内部ストレージのディレクトリを作成
            templateRootInternal.mkdirs();
            parameterRootInternal.mkdirs();
            dataRootInternal.mkdirs();

            // マイグレーション
            if (templateRootExternal.exists()) {
                try {
                    FileUtil.copyFileOrDirectory(templateRootExternal, templateRootInternal);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (parameterRootExternal.exists()) {
                try {
                    FileUtil.copyFileOrDirectory(parameterRootExternal, parameterRootInternal);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (dataRootExternal.exists()) {
                try {
                    FileUtil.copyFileOrDirectory(dataRootExternal, dataRootInternal);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // 外部ストレージのダウンロードディレクトリを削除する
            if (downloadsRootExternal != null && downloadsRootExternal.exists()) {
                FileUtil.deleteRecursively(downloadsRootExternal);
            }

            // Font setup and clearing the stored update date also happen before the latch is
            // released, so the home screen starts after both.
            FontManager.initFonts(context);

            AppPrefs.clearLastUpdateJsonDate(context);

            return null;

        }

        @Override
        protected boolean onCancelLoad() {
            return super.onCancelLoad();
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            // AsyncTaskLoader does not start loading by itself; forceLoad starts loadInBackground
            // as soon as the loader starts.
            forceLoad();
        }

    }

    // 次の画面へ遷移させるTimerTask
    private static class LaunchTask extends TimerTask {

        private final WeakReference<SplashActivity> activityRef;

        LaunchTask(SplashActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void run() {

            // This runs on the Timer thread, so the blocking await below never holds up the UI
            // thread.
            SplashActivity activity = activityRef.get();

            // ラッチのカウントが0になるまで待つ
            try {
                // Blocks until onLoadFinished or onDestroy counts the latch down; if the wait is
                // interrupted, the task logs it and goes on to the launch anyway.
                activity.latch.await();
            } catch(InterruptedException ex) {
                ex.printStackTrace();
            }

            // UIスレッドへ遷移処理をさせる
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The activity is fetched again because it may have been destroyed during the
                    // wait; an activity that is already finishing is finished without starting the
                    // home screen.
                    Activity activity = activityRef.get();
                    if(activity != null && !activity.isDestroyed()) {
                        if(!activity.isFinishing()) {
                            Intent intent = new Intent(activity.getApplicationContext(), HomeActivityHolder.activityClass);
                            activity.startActivity(intent);

                            // 遷移アニメーションなし
                            int enter = 0;
                            int exit = 0;
                            activity.overridePendingTransition(enter, exit);
                        }
                        activity.finish();
                    }
                }
            });

        }

    }

}
