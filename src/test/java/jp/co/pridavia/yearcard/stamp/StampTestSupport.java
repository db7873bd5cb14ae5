package jp.co.pridavia.yearcard.stamp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.loader.app.LoaderManager;

import io.fogl.nenga.R;

import java.util.ArrayList;

import jp.co.pridavia.yearcard.AreaSteps;
import jp.co.pridavia.yearcard.SelectPhotoImageItem;
import jp.co.pridavia.yearcard.activity.CardEditActivity;
import jp.co.pridavia.yearcard.activity.PreviewActivity;
import jp.co.pridavia.yearcard.activity.SelectTemplateActivity;
import jp.co.pridavia.yearcard.app.CardEditLoaderCallbacks;
import jp.co.pridavia.yearcard.app.YearCardApplication;
import jp.co.pridavia.yearcard.jsondata.bean.ProductList;
import jp.co.pridavia.yearcard.view.LockKeyManager;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** The stamp area's test helpers: the app's start, the editor opened as the app opens it, touches, bounded waits. */
final class StampTestSupport extends AreaSteps {

    private StampTestSupport() {
    }

    /**
     * Starts the app, then from the template screen loads a shipped template (e.g. "201") through
     * CardEditLoaderCallbacks, as the app does, and starts the editor it opens.
     */
    static CardEditActivity openEditor(String templateId) throws Exception {
        homeFromLauncher();
        SelectTemplateActivity template = Robolectric.buildActivity(SelectTemplateActivity.class).setup().get();
        ArrayList<SelectPhotoImageItem> photos = new ArrayList<>();
        LoaderManager.getInstance(template).initLoader(1, null, new CardEditLoaderCallbacks(template, 3,
                new LockKeyManager(), 3, templateId, "Template_" + templateId, photos, photos,
                null, null, null, null, null, null, null, false, ProductList.Type.None, null));
        Intent intent = started(template, CardEditActivity.class).intent;
        CardEditActivity editor = Robolectric.buildActivity(CardEditActivity.class, intent).setup().get();
        idle(40);
        return editor;
    }

    /**
     * Opens the preview from the editor (the title's right button: once to leave an edit mode,
     * once more), comes back, and returns the card the preview shows, turned as the card lies.
     */
    static Bitmap preview(CardEditActivity editor, boolean landscape) throws InterruptedException {
        editor.findViewById(R.id.layout_title_right).performClick();
        editor.findViewById(R.id.layout_title_right).performClick();
        ShadowActivity.IntentForResult toPreview = started(editor, PreviewActivity.class);
        Bitmap preview = ((YearCardApplication) editor.getApplication()).getPreviewBitmap();
        shadowOf(editor).receiveResult(toPreview.intent, Activity.RESULT_CANCELED, null);
        idle(4);
        if (!landscape) return preview;
        Matrix turn = new Matrix();
        turn.postRotate(-90);
        return Bitmap.createBitmap(preview, 0, 0, preview.getWidth(), preview.getHeight(), turn, false);
    }

    /** The intent as the receiving screen gets it on a device: through a parcel, as results and extras cross the system. */
    static Intent parceled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        copy.setExtrasClassLoader(StampTestSupport.class.getClassLoader());
        return copy;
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

    /** A finger down at a point of the view, moved to another, up there (in the view's own coordinates). */
    static void drag(View view, float[] from, float[] to) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from[0], from[1], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, to[0], to[1], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to[0], to[1], 0));
        idle(4);
    }

    /** A finger's tap on the middle of a view. */
    static void tap(View view) throws InterruptedException {
        float[] at = {view.getWidth() / 2f, view.getHeight() / 2f};
        drag(view, at, at);
    }

    /** A view drawn as the screen shows it (views rebuild what they draw on the way). */
    static Bitmap drawn(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
