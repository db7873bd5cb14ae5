package jp.co.pridavia.yearcard.loader;

import android.content.Intent;
import android.net.Uri;

public final class ExternalIntents {
    /**
     * Opens the store page of the app with the given package name.
     */
    public static Intent createStoreIntent(String packageName) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
    }
}
