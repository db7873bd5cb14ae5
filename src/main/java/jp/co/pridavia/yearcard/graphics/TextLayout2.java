/*
 * Measures strings and finds how much of them fits a given width, using Android Paint. Strings are
 * first split into runs, either by character width (splitByWidth) or by punctuation
 * (splitByCharType). Narrow runs are measured with Paint, while wide runs count one
 * default-typeface line height per character. The fit methods walk the runs in order, subtract
 * each fully fitting run's width from the area, and stop at the first run that does not fit. The
 * ellipsize methods use them to find the longest prefix that still fits with an ellipsis appended.
 */
package jp.co.pridavia.yearcard.graphics;

import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

/**
 * Paintを使ったテキストの幅計算と省略表示を行うユーティリティ。
 */
public final class TextLayout2 {

    /**
     * 文字列の描画幅を返す。
     * 全角部分は1文字あたり既定のライン高さ以上の幅として扱う。
     */
    public static float measureMixedWidth(String text, Paint defaultPaint, Paint symbolPaint) {
        // Wide runs count at least one default line height per character: with a 16 px line
        // height, a 3-character run measuring 40 px counts as 48. A null symbolPaint falls back to
        // defaultPaint.
        float shiftWidth = 0f;
        List<Segment> segments = splitByWidth(text);
        if (symbolPaint == null) {
            symbolPaint = defaultPaint;
        }
        for (Segment segment : segments) {
            String segmentStr = segment.text;
            if (segment.narrow) {
                shiftWidth += defaultPaint.measureText(segmentStr);
            } else {
                shiftWidth += Math.max(symbolPaint.measureText(segmentStr),
                        segmentStr.length() * getDefaultLineHeight(defaultPaint));
            }
        }
        return shiftWidth;
    }

    /**
     * 幅の揃った部分と揃っていない部分を分割する。
     *
     * @param str 分割対象の文字列.
     * @return 幅の揃った部分と揃っていない部分の文字列と、その他の情報を持ったリスト.
     */
    public static List<Segment> splitByWidth(String str) {

        List<Segment> segments = new ArrayList<Segment>();
        StringBuilder segStr = new StringBuilder();
        Boolean prevNarrow = null;
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            // Narrow means a char up to 255 or U+203E; everything else, including each half of a
            // surrogate pair, counts as wide.
            boolean narrow = c <= 255 || c == 0x203e;
            if (prevNarrow != null && prevNarrow != narrow) {
                segments.add(new Segment(segStr.toString(), prevNarrow));
                segStr = new StringBuilder();
                segStr.append(c);
            } else {
                segStr.append(c);
            }
            prevNarrow = Boolean.valueOf(narrow);
        }
        // An empty string yields an empty list because prevNarrow stays null.
        if (prevNarrow != null) {
            segments.add(new Segment(segStr.toString(), prevNarrow));
        }
        return segments;
    }

    /**
     * 記号部分と記号以外の部分を分割する。
     */
    public static List<Segment> splitByCharType(String str) {
        List<Segment> segments = new ArrayList<Segment>();
        StringBuilder segStr = new StringBuilder();
        Boolean prevNarrow = null;
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            // Here the narrow flag marks punctuation runs, as judged by TextQuirks, not width.
            boolean narrow = TextQuirks.isPunctuation(c);
            if (prevNarrow != null && prevNarrow != narrow) {
                segments.add(new Segment(segStr.toString(), prevNarrow));
                segStr = new StringBuilder();
                segStr.append(c);
            } else {
                segStr.append(c);
            }
            prevNarrow = Boolean.valueOf(narrow);
        }
        if (prevNarrow != null) {
            segments.add(new Segment(segStr.toString(), prevNarrow));
        }
        return segments;
    }

    /**
     * 幅に収まる文字数を返す.
     */
    public static int fitText(Paint p, String str, float area,
            float widths[], boolean enableQuirks) {
        int numberOfChars = 0;
        float maxWidth = 0.0f;

        // レイアウト幅の揃っている部分と揃っていない部分に分解
        List<Segment> segments = splitByWidth(str);
        // Example: with area 100, a narrow run of 60 px that fits fully leaves 40 for the next
        // wide run; if that run fits only in part, counting stops there. widths[0] receives the
        // summed width of what fitted.
        for (int i = 0; i < segments.size(); i++) {

            // 1区画に収まる文字数計算
            Segment segment = segments.get(i);
            int charsChunk;
            float[] widthChunk = new float[1];
            if (segment.narrow) {
                if (enableQuirks) {
                    charsChunk = fitByMeasure(p, segment.text, area, widthChunk);
                } else {
                    charsChunk = p.breakText(segment.text, true, area, widthChunk);
                }
            } else {
                charsChunk = fitCellWidth(p, segment.text, area, widthChunk);

            }
            numberOfChars += charsChunk;
            maxWidth += widthChunk[0];

            // 区画が収まりきらなかった場合はそこで中断する
            if (charsChunk < segment.text.length()) {
                break;
            }

            // その区画に収まったら、次の区画が収まるスペースを確保
            area -= widthChunk[0];
        }
        if (widths != null) {
            widths[0] = maxWidth;
        }

        return numberOfChars;
    }

    private static int fitCellWidth(Paint p, String text, float area, float widths[]) {
        float fullWidth = getDefaultLineHeight(p);
        // Every char takes one default line height: area 50 with a 16 px cell fits floor(3.125) =
        // 3 chars with width 48, capped at the text length.
        int fits = Math.min(text.length(), (int) Math.floor(area / fullWidth));
        if (widths != null) {
            widths[0] = fullWidth * fits;
        }
        return fits;
    }

    public static int fitMixedText(Paint p1, Paint p2, String str, float area, boolean enableQuirks) {
        int numberOfChars = 0;

        // 記号部分と記号以外の部分に分解
        List<Segment> segments = splitByCharType(str);
        for (int i = 0; i < segments.size(); i++) {

            // 1区画に収まる文字数計算
            Segment segment = segments.get(i);
            // Punctuation runs are measured with p2 and the others with p1; fitText then splits
            // each run again by width.
            Paint p = segment.narrow ? p2 : p1;
            float[] width = new float[1];
            int charsChunk = fitText(p, segment.text, area, width, enableQuirks);
            numberOfChars += charsChunk;

            // 区画が収まりきらなかった場合はそこで中断する
            if (charsChunk < segment.text.length()) {
                break;
            }

            // その区画に収まったら、次の区画が収まるスペースを確保
            area -= width[0];
        }
        return numberOfChars;
    }

    /**
     * Uses breakText first. If it stops short, this extends the prefix one char at a time with
     * measureText until the width exceeds area, and returns the last length that fit along with
     * its width. The answer is never shorter than breakText's.
     */
    public static int fitByMeasure(Paint paint, String text, float area, float widths[]) {
        float[] fitWidths = new float[1];
        int fits = paint.breakText(text, true, area, fitWidths);
        if (fits < text.length()) {

            // breakText()で収まらないと判定されたら、measureText()で収まる最も長い文字列を求める。
            float measuredWidth = fitWidths[0];
            for (int i = fits + 1; i <= text.length(); i++) {
                float width = paint.measureText(text.substring(0, i));
                if (width > area) {
                    if (widths != null) {
                        widths[0] = measuredWidth;
                    }
                    return i - 1;
                }
                measuredWidth = width;
            }
            if (widths != null) {
                widths[0] = measuredWidth;
            }
            return text.length();
        }

        if (widths != null) {
            widths[0] = fitWidths[0];
        }
        return fits;
    }

    /**
     * Same walk as fitMixedText, but Paint measures each run directly, so wide characters get no
     * cell-width minimum.
     */
    public static int fitSegments(Paint p1, Paint p2, String str, float area, boolean enableQuirks) {
        int numberOfChars = 0;

        // 記号部分と記号以外の部分に分解
        List<Segment> segments = splitByCharType(str);
        for (int i = 0; i < segments.size(); i++) {

            // 1区画に収まる文字数計算
            Segment segment = segments.get(i);
            Paint p = segment.narrow ? p2 : p1;
            float[] width = new float[1];
            int charsChunk = 0;
            if (enableQuirks) {
                charsChunk = fitByMeasure(p, segment.text, area, width);
            } else {
                charsChunk = p.breakText(segment.text, true, area, width);
            }
            numberOfChars += charsChunk;

            // 区画が収まりきらなかった場合はそこで中断する
            if (charsChunk < segment.text.length()) {
                break;
            }

            // その区画に収まったら、次の区画が収まるスペースを確保
            area -= width[0];
        }
        return numberOfChars;
    }

    /**
     * 幅に収まる文字列を返す.
     */
    public static String ellipsize(Paint p1, Paint p2, String str, float area, boolean enableQuirks) {
        String ellipsized = "";
        // Tries the longest prefix first and shortens by one char until the result fits. U+2026 is
        // always appended, even when the whole string would fit. If nothing fits, the loop ends at
        // i = 0 and returns the ellipsis alone; this takes up to length + 1 fit calls.
        for (int i = str.length(); i >= 0; i--) {
            ellipsized = str.substring(0, i) + "\u2026";
            int fits = 0;
            if (enableQuirks) {
                fits = fitSegments(p1, p2, ellipsized, area, false);
            } else {
                fits = p1.breakText(ellipsized, true, area, null);
            }
            if (fits == ellipsized.length()) {
                break;
            }
        }
        return ellipsized;
    }

    public static String ellipsizeWithFit(
            Paint p1, Paint p2, String str, float area, boolean enableQuirks, boolean fit) {
        String ellipsized = "";
        for (int i = str.length(); i >= 0; i--) {
            ellipsized = str.substring(0, i) + "\u2026";
            int fits = 0;
            // With quirks the text is split by punctuation; otherwise only p1 is used, and fit
            // selects measureText-based fitting of narrow runs inside fitText.
            if (enableQuirks) {
                fits = fitMixedText(p1, p2, ellipsized, area, false);
            } else {
                fits = fitText(p1, ellipsized, area, null, fit);
            }
            if (fits == ellipsized.length()) {
                break;
            }
        }
        return ellipsized;
    }

    /**
     * フォントの指示するライン高さを返す
     * @return ベースラインの上下に描画される文字の高さ
     */
    public static float getLineHeight(Paint p) {
        Paint.FontMetrics fm = p.getFontMetrics();
        // ascent is negative above the baseline, so this adds the two extents; e.g. ascent -12 and
        // descent 4 give 16.
        return -fm.ascent + fm.descent;
    }

    /**
     * 既定の書体で、同じ文字サイズのときのライン高さを返す
     */
    public static float getDefaultLineHeight(Paint p) {
        // Builds a fresh Paint on each call and copies only the text size, so other styling on p
        // does not affect the result.
        Paint np = new Paint();
        np.setTypeface(FontManager.getBestTypeface());
        np.setTextSize(p.getTextSize());
        return getLineHeight(np);
    }

    /**
     * 文字種類で分割された文字列の区画
     */
    public static class Segment {
        String text;
        /**
         * The narrow flag means a char up to 255 (or U+203E) in splitByWidth, but punctuation in
         * splitByCharType.
         */
        boolean narrow;
        Segment(String text, boolean narrow) {
            this.text = text;
            this.narrow = narrow;
        }
    }

}
