package jp.co.pridavia.yearcard.loader;

import android.content.Context;
import android.media.MediaScannerConnection;

/**
 * Registers a saved file with the media store so gallery apps can list it.
 */
public final class MediaScanner {
    public static void scanFile(Context context, String path) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }
}
