/*
 * Runs one start per test run: the activity comes from system properties, its intent gets typed
 * extras, follow walks the chain of started activities while settle lets time pass, and the last
 * screen is reported by its visible texts and a PNG. Only the default Splash start is asserted to
 * end on Home.
 */
package jp.co.pridavia.yearcard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.co.pridavia.yearcard.activity.HomeActivity;
import jp.co.pridavia.yearcard.activity.SplashActivity;
import localserver.LocalServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: launches the app as its users do, under Robolectric with the local server and the
 * native stand-ins, follows the screens it hands over to, prints the visible texts and writes a
 * PNG of the window to target/start/. With -Dstart.activity=CLASS (and -Dstart.extras=k=v;k:int=1)
 * it then starts that registered activity and shows it instead.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Runs once, before any test of the class.
     */
    @BeforeClass
    public static void startServer() {
        LocalServer.ensureStarted();
    }

    @Test
    public void launcherHandsOverToHome() throws Exception {
        String name = System.getProperty("start.activity", SplashActivity.class.getName());
        if (!name.equals(SplashActivity.class.getName())) {
            // The launcher start runs first, as on a device: Splash's first-run setup (migration, fonts).
            follow(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
        }
        // An unknown class name makes Class.forName throw, so the test fails before anything
        // starts.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Class.forName(name));
        // An empty property splits into one empty entry, which is skipped. Each entry is split at
        // its first '=' only, so a value may itself hold '='.
        for (String extra : System.getProperty("start.extras", "").split(";")) {
            if (extra.isEmpty()) continue;
            String[] kv = extra.split("=", 2);
            // The suffix is cut by its length, 4 for ":int" and 8 for ":boolean": "count:int=3"
            // puts key "count" with Integer 3, "flag:boolean=true" puts "flag" with true, and
            // "title=a=b" puts the string "a=b".
            if (kv[0].endsWith(":int")) intent.putExtra(kv[0].substring(0, kv[0].length() - 4), Integer.parseInt(kv[1]));
            else if (kv[0].endsWith(":boolean")) intent.putExtra(kv[0].substring(0, kv[0].length() - 8), Boolean.parseBoolean(kv[1]));
            else intent.putExtra(kv[0], kv[1]);
        }
        Activity shown = follow(intent);

        System.out.println("Screen: " + shown.getClass().getName());
        for (String text : visibleTexts(shown.getWindow().getDecorView())) System.out.println("  " + text);
        File png = writePng(shown);
        System.out.println("PNG: " + png.getAbsolutePath());

        // Other activities are only printed and drawn; nothing is asserted about them.
        if (name.equals(SplashActivity.class.getName())) {
            assertEquals(HomeActivity.class, shown.getClass());
        }
    }

    /** Starts the activity, then each activity it starts in turn, letting time and tasks run. */
    private static Activity follow(Intent intent) throws Exception {
        Activity current = null;
        // At most five activities are built; the loop stops at an intent with no component or when
        // the current activity keeps running. Splash finishing and starting Home leads to a second
        // pass that builds Home, which stays open, so Home is returned.
        for (int hop = 0; hop < 5 && intent != null; hop++) {
            // setup() takes the activity through create, start and resume and makes it visible.
            current = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            settle();
            // getNextStartedActivity also removes the intent, so a later call sees the next one.
            intent = shadowOf(current).getNextStartedActivity();
            if (intent == null || intent.getComponent() == null || !current.isFinishing()) break;
        }
        return current;
    }

    private static void settle() throws InterruptedException {
        // Forty rounds advance the main looper by 10 s in all, with about 2 s of real time for
        // background threads.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(250, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }

    private static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        // An invisible or gone view ends the walk for its whole subtree; texts come depth first, a
        // parent before its children.
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private static File writePng(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a width or height of zero, so an unmeasured window still
        // yields a 1x1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File(System.getProperty("localserver.work", "target"), "start");
        dir.mkdirs();
        // Named by the activity's simple class name, so each run overwrites the previous PNG of
        // that screen.
        File png = new File(dir, activity.getClass().getSimpleName() + ".png");
        // try-with-resources closes the stream even when compress throws.
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }
}
