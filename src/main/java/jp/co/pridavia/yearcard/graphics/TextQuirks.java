/*
 * Detects Samsung devices running API level 17, which the layout code routes through separate
 * measuring paths, and tests whether a character is in a fixed set.
 */
package jp.co.pridavia.yearcard.graphics;

import android.os.Build;

public final class TextQuirks {
    public static boolean isSamsungApi17() {
        // Requires an exact lowercase manufacturer match and exactly API 17.
        return Build.MANUFACTURER.equals("samsung") && Build.VERSION.SDK_INT == 17;
    }

    public static boolean isPunctuation(char ch) {
        final String punctuations = "\u3001\u3002\uff0c\uff0e\u30fb\uff1a\uff1b\u201c\u2019\u201d\u2018\u00b4\uff08\uff09\u3014\u3015\uff3b\uff3d\uff5b\uff5d\u3008\u3009\u300a\u300b\u300c\u300d\u300e\u300f\u3010\u3011\u309c\u00b4\u309b\uffe6'\u00b0\u2032\u2033\"";

        // Linear scan of the fixed list; repeated entries make no difference to the result.
        for(int i = 0; i < punctuations.length(); ++i) {
            if (punctuations.charAt(i) == ch)
                return true;
        }

        return false;
    }
}
