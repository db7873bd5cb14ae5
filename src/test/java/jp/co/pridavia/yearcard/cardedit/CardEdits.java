package jp.co.pridavia.yearcard.cardedit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;

import io.fogl.nenga.R;

import jp.co.pridavia.yearcard.AreaSteps;
import jp.co.pridavia.yearcard.SelectPhotoImageItem;
import jp.co.pridavia.yearcard.activity.CardEditActivity;
import jp.co.pridavia.yearcard.activity.SelectTemplateActivity;
import jp.co.pridavia.yearcard.app.CardEditLoaderCallbacks;
import jp.co.pridavia.yearcard.app.ProgressDialogs;
import jp.co.pridavia.yearcard.jsondata.bean.ProductList;
import jp.co.pridavia.yearcard.view.LockKeyManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The card edit area's test helpers: the app's start, photos, opening the editor, touches, bounded waits. */
final class CardEdits extends AreaSteps {

    private CardEdits() {
    }

    /**
     * From the template screen, loads the card of a shipped template with the chosen photos
     * through CardEditLoaderCallbacks, as the app does, and starts the editor it opens.
     */
    static ActivityController<CardEditActivity> openEditor(String templateId, SelectPhotoImageItem... photos) throws Exception {
        SelectTemplateActivity template = Robolectric.buildActivity(SelectTemplateActivity.class).setup().get();
        ArrayList<SelectPhotoImageItem> chosen = new ArrayList<>(Arrays.asList(photos));
        LoaderManager.getInstance(template).initLoader(1, null, new CardEditLoaderCallbacks(template, 3,
                new LockKeyManager(), 3, templateId, "Template_" + templateId, chosen, chosen,
                null, null, null, null, null, null, null, false, ProductList.Type.None, null));
        Intent intent = started(template, CardEditActivity.class).intent;
        ActivityController<CardEditActivity> editor = Robolectric.buildActivity(CardEditActivity.class, intent).setup();
        settle(editor.get());
        return editor;
    }

    /** Starts the screen an activity asked for, as Android would. */
    static <T extends Activity> T open(ShadowActivity.IntentForResult started, Class<T> cls) throws InterruptedException {
        T activity = Robolectric.buildActivity(cls, started.intent).setup().get();
        idle(10);
        return activity;
    }

    /** Hands the result a finished screen set back to the screen that started it. */
    static void returnResult(Activity parent, ShadowActivity.IntentForResult started, Activity child) throws InterruptedException {
        shadowOf(parent).receiveResult(started.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        settle((FragmentActivity) parent);
    }

    /** Waits for the activity to start one of the given class, skipping the others it started. */
    static ShadowActivity.IntentForResult started(Activity activity, Class<? extends Activity> cls) throws InterruptedException {
        ShadowActivity.IntentForResult[] found = {null};
        waitUntil(() -> {
            for (ShadowActivity.IntentForResult next; found[0] == null && (next = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
                if (next.intent.getComponent() != null && next.intent.getComponent().getClassName().equals(cls.getName())) found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Whether the activity has started one of the given class (taking what it started so far). */
    static boolean hasStarted(Activity activity, Class<? extends Activity> cls) {
        boolean found = false;
        for (ShadowActivity.IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            found |= next.intent.getComponent() != null && next.intent.getComponent().getClassName().equals(cls.getName());
        }
        return found;
    }

    /** Where a point of the template (in template pixels) lies on the editor's template view. */
    static float[] onTemplate(Activity editor, int x, int y) {
        View template = editor.findViewById(R.id.image_card_edit_template);
        Resources res = editor.getResources();
        return new float[]{x * template.getWidth() / (float) res.getInteger(R.integer.common_template_width_px),
                y * template.getHeight() / (float) res.getInteger(R.integer.common_template_height_px)};
    }

    /** Where a point of the template (in template pixels) lies in the editor's window. */
    static float[] inWindow(Activity editor, int x, int y) {
        int[] at = new int[2];
        editor.findViewById(R.id.image_card_edit_template).getLocationInWindow(at);
        float[] point = onTemplate(editor, x, y);
        return new float[]{at[0] + point[0], at[1] + point[1]};
    }

    /** The colour the editor's window shows at a point of the template. */
    static int colorOnScreen(Activity editor, int x, int y) {
        return colorAt(editor, screen(editor), x, y);
    }

    /** Whether the editor's window shows a colour anywhere in a rectangle of the template. */
    static boolean showsColorIn(Activity editor, int color, int left, int top, int right, int bottom) {
        Bitmap screen = screen(editor);
        for (int x = left; x < right; x += 4) {
            for (int y = top; y < bottom; y += 4) {
                if (near(color, colorAt(editor, screen, x, y))) return true;
            }
        }
        return false;
    }

    private static Bitmap screen(Activity activity) {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static int colorAt(Activity editor, Bitmap screen, int x, int y) {
        int[] at = new int[2];
        editor.findViewById(R.id.image_card_edit_template).getLocationInWindow(at);
        float[] point = onTemplate(editor, x, y);
        return screen.getPixel(at[0] + Math.round(point[0]), at[1] + Math.round(point[1]));
    }

    /** Whether two colours are the same but for the little a JPEG changes. */
    static boolean near(int expected, int actual) {
        return Math.abs(Color.red(expected) - Color.red(actual)) < 24 && Math.abs(Color.green(expected) - Color.green(actual)) < 24
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 24;
    }

    /** One finger on a view: down at the first point, held holdMs, moved through the others, up at the last. */
    static void touch(View view, long holdMs, float[]... points) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, points[0][0], points[0][1], 0));
        shadowOf(Looper.getMainLooper()).idleFor(holdMs, TimeUnit.MILLISECONDS);
        for (int i = 1; i < points.length; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, points[i][0], points[i][1], 0));
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
        }
        float[] last = points[points.length - 1];
        view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, last[0], last[1], 0));
        idle(8);
    }

    /** The message of the alert dialog shown last, or null. */
    static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    /** Taps the positive button of the alert dialog shown last. */
    static void dialogOk() throws InterruptedException {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(2);
    }

    /** Taps the negative button of the alert dialog shown last. */
    static void dialogNo() throws InterruptedException {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(10);
    }

    /** The editor's state as it saves it (call last: the screen counts as stopped afterwards). */
    static Bundle savedState(ActivityController<CardEditActivity> editor) {
        Bundle state = new Bundle();
        editor.saveInstanceState(state);
        return state;
    }

    /** Waits until the screen's work shown under a progress dialog (its loaders) is done. */
    static void settle(FragmentActivity activity) throws InterruptedException {
        idle(4);
        waitUntil(() -> ProgressDialogs.getDialogs(activity.getSupportFragmentManager()).isEmpty());
        idle(8);
    }
}
