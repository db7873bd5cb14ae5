/*
 * Creates AlertDialog builders with a fixed device-default light theme so that all of this
 * package's dialogs look the same.
 */
package jp.co.pridavia.yearcard.util;

import android.app.AlertDialog;
import android.content.Context;

public class DialogUtil {

    public static AlertDialog.Builder createBuilder(Context context) {
        // 5: AlertDialog.THEME_DEVICE_DEFAULT_LIGHT
        return createBuilderWithTheme(context, 5);
    }

    /**
     * The int is passed to AlertDialog.Builder as its theme argument.
     */
    public static AlertDialog.Builder createBuilderWithTheme(Context context, int dialogStyle) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, dialogStyle);
        return builder;
    }

}
