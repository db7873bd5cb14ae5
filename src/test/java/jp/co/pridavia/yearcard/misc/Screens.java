package jp.co.pridavia.yearcard.misc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import jp.co.pridavia.yearcard.AreaSteps;
import jp.co.pridavia.yearcard.activity.HomeActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Test steps shared by the menu and address-service tests: starting, following and tapping screens. */
public final class Screens extends AreaSteps {

    private Screens() {
    }

    /** Lets the main looper run for a moment, with the background threads. */
    public static void settle() {
        for (int i = 0; i < 8; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(250, TimeUnit.MILLISECONDS);
            sleep(25);
        }
    }

    /** Runs the main looper until the condition holds, at most 15 s. */
    public static void await(String what, BooleanSupplier condition) {
        if (!waitFor(condition, 15000)) throw new AssertionError("Timed out waiting for " + what);
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        settle();
        return activity;
    }

    /**
     * The app from its launcher to the home screen, once its top-info load is done, for a user
     * who has seen the first-run tutorial and the video prompt, and (unless told otherwise) the
     * start notices.
     */
    public static HomeActivity home(boolean startNoticesSeen) {
        returningUser(true, startNoticesSeen);
        HomeActivity home = homeFromLauncher();
        // Its loaders (top info 1, review check 2) work in the background; they are let finish first.
        await("the home screen's loads", () -> LoaderManager.getInstance(home).getLoader(2) == null);
        settle();
        return home;
    }

    public static HomeActivity home() {
        return home(true);
    }

    /** The intent the activity started next, which must be for the given class (null: an implicit intent). */
    public static Intent started(Activity from, Class<?> cls) {
        Intent intent = next(from);
        String name = intent == null || intent.getComponent() == null ? null : intent.getComponent().getClassName();
        if (intent == null || (cls == null ? name != null : !cls.getName().equals(name))) {
            throw new AssertionError("Expected " + (cls == null ? "an implicit intent" : cls.getSimpleName()) + " to be started, got " + intent);
        }
        return intent;
    }

    /** The next started intent, passing over the system's permission prompts. */
    private static Intent next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        while (intent != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            intent = shadowOf(from).getNextStartedActivity();
        }
        return intent;
    }

    /** Waits until the activity has started one of the given class and returns its intent. */
    public static Intent awaitStarted(Activity from, Class<?> cls) {
        await(cls.getSimpleName(), () -> {
            Intent intent = shadowOf(from).peekNextStartedActivity();
            while (intent != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                shadowOf(from).getNextStartedActivity();
                intent = shadowOf(from).peekNextStartedActivity();
            }
            return intent != null;
        });
        return started(from, cls);
    }

    /** Starts the activity that the given one started next. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity from) {
        Intent intent = next(from);
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return start(cls, intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Hands the finished child's result to the parent that started it with the given intent. */
    public static void returnResult(Activity parent, Intent started, Activity child) {
        shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        settle();
    }

    /** Taps the first view showing the text that is, or sits in, a clickable view. */
    public static void tapText(Activity activity, String text) {
        View view = findClickable(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("No clickable view shows \"" + text + "\"");
        }
        view.performClick();
        settle();
    }

    private static View findClickable(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            while (view != null && !view.hasOnClickListeners()) {
                view = view.getParent() instanceof View ? (View) view.getParent() : null;
            }
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findClickable(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    /** Grants what the activity asked for last and hands the answer back, as the system does. */
    public static void grantRequested(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
        settle();
    }

    public static AlertDialog latestAlert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    public static String alertMessage() {
        return shadowOf(latestAlert()).getMessage().toString();
    }

    /** Taps a button (DialogInterface.BUTTON_POSITIVE ...) of the latest alert dialog. */
    public static void alertButton(int which) {
        latestAlert().getButton(which).performClick();
        settle();
    }
}
