/*
 * Builds share intents for four numbered targets: 0 Twitter, 1 Facebook, 2 LINE and 3 mail. It
 * also lists which of them the device can handle, with display labels, and deletes the last shared
 * image from the media store. createShareIntent dispatches on the target number to the per-app
 * builders, and those builders join their two text parts through buildShareText. The number is
 * shared by createShareIntent, getAvailableShareTargets and getTargetLabel, so all three must
 * change together.
 */
package jp.co.pridavia.yearcard.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import jp.co.pridavia.yearcard.prefs.AppPrefs;

public final class ShareIntents {
    /**
     * An image replaces the text, because text is attached only when the URI is null.
     */
    public static Intent createFacebookShare(Context context, String text, String text2, Uri uri) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setPackage("com.facebook.katana");
        if (uri != null) {
            intent.setType("image/png");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
        } else {
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, buildShareText(text, text2, false));
        }

        return intent;
    }

    /**
     * Returns null when the Facebook app is not installed; otherwise returns a VIEW intent for the
     * fb page URI.
     */
    public static Intent createFacebookPage(Context context) {
        String facebookPageURI = "fb://page/YOUR_FACEBOOK_PAGE_ID";

        try {
            context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(facebookPageURI));
        return intent;
    }

    /**
     * Twitter and Facebook use uriForFB, while LINE and mail use imagePathForOK; mail turns the
     * path into a file URI. Any other number, including 4, returns null.
     */
    public static Intent createShareIntent(Context context, int systemShareType, String text1, String text2, String imagePathForOK, Uri uriForFB) {
        if (systemShareType == 0) {
            return createTwitterIntent(text1, text2, uriForFB);
        }

        if (systemShareType == 1) {
            return createFacebookShare(context, text1, text2, uriForFB);
        }

        if (systemShareType == 2) {
            return createLineIntent(text1, text2, imagePathForOK);
        }

        if (systemShareType == 3) {
            Uri mailUri = null;
            if (imagePathForOK != null) {
                mailUri = Uri.fromFile(new File(imagePathForOK));
            }
            return createMailIntent(text1, text2, mailUri);
        }
        return null;
    }

    /**
     * The image path is appended to the URI as is, while text is URL-encoded first.
     */
    public static Intent createLineIntent(String text, String text2, String imagePathForOK) {
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        if (imagePathForOK != null) {
            intent.setData(Uri.parse("line://msg/image/" + imagePathForOK));
        } else {
            intent.setData(Uri.parse("line://msg/text/" + buildShareText(text, text2, true)));
        }
        return intent;
    }

    public static Intent createMailIntent(String text, String text2, Uri imageUri) {
        final Intent intent = new Intent();
        // SENDTO with a bare mailto URI limits the chooser to mail apps. The text is always
        // attached and the image only when given.
        intent.setAction(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_TEXT, buildShareText(text, text2, false));
        if (imageUri != null) {
            intent.putExtra(Intent.EXTRA_STREAM, imageUri);
        }
        return intent;
    }

    /**
     * Joins the two parts with a newline and skips null parts. For example, "A" and "B" give
     * "A\nB", null and "B" give "B", and two nulls give "". With encode set, "A\nB" becomes
     * "A%0AB".
     */
    private static String buildShareText(String text, String text2, boolean encode) {
        String result = "";

        if (text != null) {
            result = text;
        }

        if (text2 != null) {
            if (result.length() == 0) {
                result = text2;
            } else {
                result += "\n" + text2;
            }
        }

        if (encode) {
            try {
                result = URLEncoder.encode(result, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public static Intent createTwitterIntent(String text, String text2, Uri imageUri) {
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setPackage("com.twitter.android");
        if (imageUri != null) {
            intent.setType("image/png");
            intent.putExtra(Intent.EXTRA_STREAM, imageUri);
        } else {
            intent.setType("text/plain");
        }
        // Unlike the Facebook builder, the text is attached even when an image is present.
        intent.putExtra(Intent.EXTRA_TEXT, buildShareText(text, text2, false));
        return intent;
    }

    public static void deleteSharedImages(Context context) {
        int lastSNSShareType = AppPrefs.getLastSNSShareType(context);

        // Only the Twitter and Facebook types store an image to clean up. The media row whose DATA
        // column equals the stored path is deleted.
        if (lastSNSShareType == 0 || lastSNSShareType == 1) {
            String filePath = AppPrefs.getLastSNSShareFilePath(context);
            if (filePath != null && filePath.length() != 0) {
                ContentResolver contentResolver = context.getContentResolver();
                String selection = MediaStore.Images.Media.DATA + "=?";
                String[] selectionArgs = new String[]{filePath};
                contentResolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection, selectionArgs);
            }
        }
    }

    /**
     * Returns target numbers in ascending order, each only if it is not excluded and the device
     * can handle it; a null excluded list excludes nothing.
     */
    public static List<Integer> getAvailableShareTargets(Context context, List<Integer> excluded) {
        List<Integer> targets = new ArrayList<>();

        PackageManager pm = context.getPackageManager();

        if (excluded == null || !excluded.contains(0)) {
            try {
                context.getPackageManager().getPackageInfo("com.twitter.android", 0);
                targets.add(0);
            } catch (PackageManager.NameNotFoundException e) {
            }
        }

        if (excluded == null || !excluded.contains(1)) {
            try {
                context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
                targets.add(1);
            } catch (PackageManager.NameNotFoundException e) {
            }
        }

        if (excluded == null || !excluded.contains(2)) {
            try {
                context.getPackageManager().getPackageInfo("jp.naver.line.android", 0);
                targets.add(2);
            } catch (PackageManager.NameNotFoundException e) {
            }
        }

        if (excluded == null || !excluded.contains(3)) {
            final Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
            // Mail counts as available when at least one activity resolves a mailto SENDTO intent.
            List resolveInfoList = pm.queryIntentActivities(mailIntent, 0);
            if(resolveInfoList.size() != 0) {
                targets.add(3);
            }
        }

        return targets;
    }

    /**
     * Labels come back in the same order as targets, so positions line up.
     */
    public static List<CharSequence> getShareTargetLabels(Context context, List<Integer> targets) {
        List<CharSequence> labels = new ArrayList<>();
        for (Integer target : targets) {
            labels.add(getTargetLabel(target));
        }
        return labels;
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        if (packageName == null) {
            return false;
        }

        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * Numbers outside 0 to 4 give null; 4 has a label even though getAvailableShareTargets adds
     * only 0 to 3.
     */
    private static String getTargetLabel(int target) {
        String labelText = null;
        switch (target) {
            case 0:
                labelText = "Twitter";
                break;
            case 1:
                labelText = "Facebook";
                break;
            case 2:
                labelText = "Line";
                break;
            case 3:
                labelText = "メール";
                break;
            case 4:
                labelText = "メッセージ";
                break;
        }
        return labelText;
    }
}
