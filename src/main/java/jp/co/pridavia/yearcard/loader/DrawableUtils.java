/*
 * Resolves a drawable resource ID to a Drawable through the given context's getDrawable.
 */
package jp.co.pridavia.yearcard.loader;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class DrawableUtils {
    public static Drawable loadDrawable(Context context, int drawableId) {
        Drawable drawable = context.getDrawable(drawableId);
        return drawable;
    }
}
