package jp.co.pridavia.yearcard;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Steps that the areas' test helpers (card editor, stamps, orders) share; each helper extends it. */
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

    /** Lets the main looper and the real background threads run until the condition holds (at most 30 s). */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            idle(1);
        }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** Steps of 50 ms: the main looper runs what is due, background threads get a moment. */
    public static void idle(int steps) throws InterruptedException {
        for (int i = 0; i < steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }
}
