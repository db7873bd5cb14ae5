/*
 * Searches for a whole-number text size at which a label's text fits its box, using
 * TextLayout.drawLines on the given canvas as the measurement. createFitState copies the label's
 * text, direction, font, size and box into a FitState. fitText then changes textSize one step per
 * recursive call until the result is in range. measureText shrinks the size until the text no
 * longer overflows and records the drawn extent. FitState carries the search state between calls
 * in iterations, growing and sizeAdjusted, so each search needs a fresh state.
 */
package jp.co.pridavia.yearcard.card;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import jp.co.pridavia.yearcard.CardEditLabelItem;
import jp.co.pridavia.yearcard.graphics.FontManager;
import jp.co.pridavia.yearcard.graphics.TextLayout;

public class CardLabelTextFitter {
    public static class FitState {
        public String text;
        public boolean vertical;
        public Typeface typeface;
        public int textSize;
        public int width;
        public int height;

        /**
         * Counts drawLines calls in fitText and shrink steps in measureText; fitText treats its
         * first call specially.
         */
        public int iterations = 0;
        /**
         * Direction used by fitText: false raises the size until the text overflows, and true
         * lowers it until the text fits.
         */
        public boolean growing = false;
        /**
         * Set once the nothing-drawn branch has flipped growing, so that flip happens at most once
         * per state.
         */
        public boolean sizeAdjusted = false;

        public Paint createPaint() {
            final Paint textPaint = new Paint();
            textPaint.setTypeface(typeface);
            textPaint.setTextSize(textSize);
            textPaint.setAntiAlias(true);

            return textPaint;
        }

        @Override
        public String toString() {
            return "font:" + textSize + " size:(" + width + "," + height + ")";
        }
    }

    public static FitState createFitState(Context context, CardEditLabelItem item) {
        FitState fitState = new FitState();

        fitState.text = item.getText();
        fitState.vertical = item.isVertical();

        fitState.typeface = FontManager.getTypeface(context, item.fontName);

        // Font size and box dimensions are truncated to ints.
        fitState.textSize = (int) item.fontSize;
        fitState.width = (int) item.width;
        fitState.height = (int) item.height;

        return fitState;
    }

    /**
     * Each call measures once, then either stops or changes textSize by 1 and recurses. A size of
     * 0 becomes 1 and ends the search.
     */
    public static void fitText(final Canvas canvas, FitState fitState) {
        if (fitState.textSize == 0) {
            fitState.textSize = 1;

            return;
        }

        final TextLayout.TextSize size = TextLayout.drawLines(canvas, fitState.text, 0, fitState.vertical,
            0, 0, fitState.width, fitState.height, fitState.createPaint());
        ++fitState.iterations;

        // Nothing was drawn. The first time, textSize moves one step (down if growing is false, up
        // if true) and growing flips; later calls keep moving the same way. For example, with
        // growing false and size 10, the size goes to 9, then 8, 7 and so on until something is
        // drawn.
        if (size.width == 0 && size.height == 0) {
            if (!fitState.sizeAdjusted) {
                if (fitState.growing) {
                    fitState.textSize++;
                } else {
                    fitState.textSize--;
                }

                fitState.growing = !fitState.growing;
                fitState.sizeAdjusted = true;
            } else {
                if (fitState.growing) {
                    fitState.textSize--;
                } else {
                    fitState.textSize++;
                }
            }
            fitText(canvas, fitState);
        } else {
            // A first measurement that overflows or lays out no lines switches to shrinking.
            if (fitState.iterations == 1 && (size.overflow || size.lineCount == 0)) {
                fitState.growing = true;
                fitState.textSize--;
                fitText(canvas, fitState);
            }
            else {
                boolean flag = false;

                // For example, starting at 20 with no overflow: 21 fits and 22 overflows, so the
                // size steps back and ends at 21.
                if (!fitState.growing) {
                    if (size.overflow) {
                        // grown past the box: step back once and stop
                        fitState.textSize--;
                        return;
                    }
                    fitState.textSize++;
                    flag = true;
                } else {
                    // Shrinking stops at the first size that does not overflow.
                    if (!size.overflow) {
                        return;
                    }

                    fitState.textSize--;
                    flag = true;
                }

                if (flag) {
                    fitText(canvas, fitState);
                }
            }
        }
    }

    /**
     * Lowers textSize by 1 until drawLines reports no overflow, then replaces width and height
     * with the drawn extent, shrinking the box to the text. If the text still overflows at size 1,
     * it stops and leaves the original box.
     */
    public static void measureText(final Canvas canvas, final FitState fitState) {
        final TextLayout.TextSize size = TextLayout.drawLines(canvas, fitState.text, 0, fitState.vertical,
            0, 0, fitState.width, fitState.height, fitState.createPaint());

        if (size.overflow) {
            if (fitState.textSize <= 1) {
                return;
            }
            ++fitState.iterations;
            --fitState.textSize;
            measureText(canvas, fitState);
        } else {
            fitState.width = (int) size.width;
            fitState.height = (int) size.height;
        }
    }
}
