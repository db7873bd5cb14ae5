/*
 * Answers a WebView file-input request by launching the page's chooser intent with request code
 * 999 and holding the page's callback until a result comes back. The host must forward its
 * onActivityResult calls here. The callback then gets the URIs parsed from the result. Only one
 * request is kept pending: a new one first answers the previous callback with null.
 */
package jp.co.pridavia.yearcard.widget;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;

public class FileChooserClient extends WebChromeClient {
    private WeakReference<Activity> activityRef;
    private WeakReference<Fragment> fragmentRef;
    private ValueCallback<Uri[]> filePathCallback;

    /**
     * The callback is dropped after one delivery, so a later result cannot reach it again.
     */
    @TargetApi(21)
    private void handleResult(int requestCode, int resultCode, Intent intent) {
        if (filePathCallback == null)
            return;

        filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.
                parseResult(resultCode, intent));
        filePathCallback = null;
    }

    /**
     * An activity takes precedence over a fragment. If the referenced host has been collected,
     * nothing starts and the callback stays pending until the next request.
     */
    private void startChooser(Intent intent, int requestCode) {
        if (activityRef != null) {
            Activity activity = activityRef.get();
            if (activity != null)
                activity.startActivityForResult(intent, requestCode);
        }
        else if (fragmentRef != null) {
            Fragment fragment = fragmentRef.get();
            if (fragment != null)
                fragment.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Only code 999 is handled, so the host can pass every result through.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 999:
                handleResult(requestCode, resultCode, intent);
                break;
        }
    }

    @TargetApi(21)
    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback_,
        FileChooserParams params) {
        Intent intent;
        // Answers any earlier request with null so that page is not left waiting.
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
        }

        filePathCallback = filePathCallback_;
        intent = params.createIntent();

        try {
            startChooser(intent, 999);
        }
        catch (ActivityNotFoundException e) {
            filePathCallback = null;
            return false;
        }

        intent = params.createIntent();

        return true;
    }

    public FileChooserClient(Activity activity_) {
        activityRef = new WeakReference<Activity>(activity_);
    }
}
