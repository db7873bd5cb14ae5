/*
 * Treats any char above 255 as wide except U+203E, so 'A' (65) is narrow and 'あ' (0x3042) is wide.
 */
package jp.co.pridavia.yearcard.util;

public final class WideCharUtil {

    public static boolean isWideChar(char c) {
        if (c > 255) {
            if (c == 0x203E) { // "‾" Overline
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }
}
