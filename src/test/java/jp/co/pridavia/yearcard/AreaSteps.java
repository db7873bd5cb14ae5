package jp.co.pridavia.yearcard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.loader.app.LoaderManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import jp.co.pridavia.yearcard.activity.HomeActivity;
import jp.co.pridavia.yearcard.activity.SplashActivity;
import jp.co.pridavia.yearcard.prefs.AppPrefs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Steps that the areas' test helpers share (the app's start, bounded waits, view finders); each helper extends it. */
public class AreaSteps {

    protected AreaSteps() {
    }

    /** The views of a class under a root, in drawing order. */
    public static <T extends View> List<T> views(View root, Class<T> cls) {
        List<T> found = new ArrayList<>();
        if (cls.isInstance(root)) found.add(cls.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), cls));
        }
        return found;
    }

    /** The image button under a root that shows the given drawable. */
    public static ImageButton button(View root, int drawable) {
        for (ImageButton b : views(root, ImageButton.class)) {
            if (b.getDrawable() != null && shadowOf(b.getDrawable()).getCreatedFromResId() == drawable) return b;
        }
        throw new AssertionError("no button showing drawable " + drawable);
    }

    /** A plain JPEG photo in the app's files, as a chosen photo: of one colour, or of upright stripes of the colours left to right. */
    public static SelectPhotoImageItem photo(String name, int... colors) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name + ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        for (int i = 0; i < colors.length; i++) {
            paint.setColor(colors[i]);
            canvas.drawRect(600 * i / colors.length, 0, 600 * (i + 1) / colors.length, 800, paint);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return new SelectPhotoImageItem(file.getAbsolutePath());
    }

    /** Lets the main looper and the real background threads run until the condition holds (at most 30 s). */
    public static void waitUntil(BooleanSupplier condition) {
        if (!waitFor(condition, 30000)) throw new AssertionError("timed out");
    }

    /** The same for at most maxMillis of the main looper's time, a step first; whether the condition holds. */
    public static boolean waitFor(BooleanSupplier condition, long maxMillis) {
        for (long waited = 0; waited < maxMillis; waited += 50) {
            idle(1);
            if (condition.getAsBoolean()) return true;
        }
        return false;
    }

    /** Steps of 50 ms: the main looper runs what is due, background threads get a moment. */
    public static void idle(int steps) {
        for (int i = 0; i < steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A returning user: the tutorial and terms seen, and the video prompt and the start notices the local S3 holds as told. */
    public static void returningUser(boolean videoPromptSeen, boolean startNoticesSeen) {
        Context app = RuntimeEnvironment.getApplication();
        AppPrefs.setTopTutorial(app, true);
        AppPrefs.setTopYouTubeTutorialAlert(app, videoPromptSeen);
        if (startNoticesSeen) {
            try {
                JSONArray notices = new JSONObject(new String(Files.readAllBytes(s3Parameter("StartNoticeList.json").toPath()), "UTF-8")).getJSONArray("List");
                for (int i = 0; i < notices.length(); i++) {
                    AppPrefs.setNoticeRead(app, notices.getJSONObject(i).getString("title"), true);
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A parameter file as the local S3 holds it. */
    public static File s3Parameter(String name) {
        return new File(System.getProperty("localserver.work", "target"),
                "local-s3/year-card-resource/2021/Parameters/Oshare/Android/" + name);
    }

    /** The launcher start: Splash runs (its migration, data and fonts) until it hands over; the intent it starts. */
    public static Intent splashHandOver() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        shadowOf(splash).clearNextStartedActivities();
        return next;
    }

    /** The launcher start up to the home screen, once its start update (the top-info load, loader 1) has ended. */
    public static HomeActivity homeFromLauncher() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, splashHandOver()).setup().get();
        if (!waitFor(() -> LoaderManager.getInstance(home).getLoader(1) == null, 120000)) throw new AssertionError("Home's start update ends");
        return home;
    }
}
