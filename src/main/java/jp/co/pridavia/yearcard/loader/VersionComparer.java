/*
 * Compares dot-separated version strings numerically, component by component, treating null as
 * smaller than any string and two nulls as equal.
 */
package jp.co.pridavia.yearcard.loader;

public final class VersionComparer {
    /**
     * ドット区切りの可変長バージョン文字列を、各要素を数値とみなして比較する。
     * null は null 以外より小さいとみなす。
     * @return x が小さければ -1、大きければ 1、等しければ 0
     */
    public static int compareVersions(String x, String y) {
        if (x == null) {
            return y == null
                    ? 0
                    : -1;
        } else if (y == null) {
            return 1;
        }

        String[] xs = x.split("\\."); // . は正規表現で意味のある文字だから
        String[] ys = y.split("\\.");

        // Shared components are compared first: '1.10' against '1.9' returns 1 because 10 > 9. A
        // component that is not an integer makes Integer.parseInt throw NumberFormatException.
        int defLen = Math.min(xs.length, ys.length);
        for (int i = 0; i < defLen; i++) {
            int i1 = Integer.parseInt(xs[i]);
            int i2 = Integer.parseInt(ys[i]);

            if (i1 < i2) {
                return -1;
            } else if(i1 > i2) {
                return 1;
            }
        }

        // When all shared components are equal, the string with more components is greater, so
        // '1.2' against '1.2.0' returns -1.
        if (xs.length > defLen) {
            return 1;
        } else if(ys.length > defLen) {
            return -1;
        }
        return 0;
    }
}
