/*
 * Declares what a card preview host offers: animation and dirty flags, readiness and change
 * checks, cancellable preview rendering, a bitmap comparison and an id-based label lookup.
 */
package jp.co.pridavia.yearcard.app;

import android.content.Context;
import android.graphics.Bitmap;

import jp.co.pridavia.yearcard.Cancellable;

public interface CardPreviewHost
{
    void setAnimating(boolean animating);
    boolean isReady();
    boolean matchesBitmap(Bitmap bitmap);
    boolean hasChanged();
    Bitmap renderPreview(Context context, Cancellable c);
    void setDirty(boolean isDirty);
    String getLabel(Context context, int id);
    Bitmap getPreviewBitmap();
}
