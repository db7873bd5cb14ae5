/*
 * Static helpers that convert between density-independent units and pixels and report the default
 * display's size. Each conversion reads the density fresh from the window manager's default
 * display, so on a 3.0-density screen dpToPx(ctx, 10) returns 30 and pxToDp(ctx, 30) returns 10.
 */
package jp.co.pridavia.yearcard.view;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public final class DisplayUtils {
    public static float dpToPx(Context context, float dp){
        return dp * getDensity(context);
    }

    public static float pxToDp(Context context, int px){
        // Float division keeps fractions: 45 px at density 2.0 gives 22.5 dp.
        return (float)px / getDensity(context);
    }

    public static float getDensity(Context context){
        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        return outMetrics.density;
    }

    public static Point getDisplaySize(Context context){
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        Point size = new Point();
        disp.getSize(size);
        return size;
    }
}
