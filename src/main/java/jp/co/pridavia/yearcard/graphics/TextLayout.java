/*
 * Draws wrapped Japanese text onto a Canvas, either horizontally in rows or vertically in columns
 * laid out right to left, and reports the space used as a TextSize. Breaking points come from the
 * TextLayout2 fit methods. On Samsung devices at API level 17, a second paint built on the default
 * typeface with the same style is used for narrow runs, and rows are drawn run by run. Vertical
 * text flows from drawCenteredLines through drawSegments and drawMixedText into drawVerticalText
 * and drawRotatedChar, where getGlyphInfo sets each glyph's rotation, mirroring and offset. The
 * multi-line methods accept a null canvas and then only break the text without drawing, so the
 * measured text width stays 0.
 */
package jp.co.pridavia.yearcard.graphics;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

public final class TextLayout {


    /**
     * Result of a layout call. drawWrappedText sets only width and height. drawCenteredLines and
     * drawAlignedLines also set overflow and lineCount. drawSingleLine stores its end x in width.
     */
    static public class TextSize {
        public float width;
        public float height;
        public boolean overflow;
        public int lineCount;

        @Override
        public String toString() {
            return "size (" + width + "," + height + ") over:" + overflow + " line:" + lineCount;
        }
    }

    /**
     * Draws one character in a size-by-size cell whose top edge is y, centred on x. The cell's
     * vertical middle, char_baseline, is the pivot for both mirroring and rotation.
     */
    private static void drawRotatedChar(final Canvas canvas,
                                   final char ch, final float x, final float y, final float size, final Paint paint) {
        final GlyphInfo info = getGlyphInfo(ch);
        final float char_baseline = y + size/2;
        // The midpoint of ascent and descent lies above the baseline (it is negative). Subtracting
        // it puts the glyph's centre at the cell middle. With ascent -40, descent 10 and size 30,
        // the midpoint is -15, so text_y = y + 15 + 15 = y + 30.
        final float text_vertical_center = (paint.ascent() + paint.descent())/2;
        final float text_y = y + (size/2 - text_vertical_center);

        paint.setAntiAlias(true);
        // save/restore keeps this glyph's mirror and rotation from affecting the next character.
        canvas.save();

        // mirror
        if (info.mirrored) {
            final Matrix matrix = new Matrix();
            // The mirror is concatenated before the rotation, so the glyph is rotated first and
            // then flipped left to right about x.
            matrix.preScale(-1.0f, 1.0f, x, char_baseline);
            canvas.concat(matrix);
        }

        canvas.rotate(info.rotation, x, char_baseline);
        // The offsets are fractions of the cell size. For a 30-pixel cell, a horizontal offset of
        // 0.7 moves the glyph 21 pixels.
        canvas.drawText(new char[]{ch}, 0, 1, x + info.horizontalOffset * size, text_y + info.verticalOffset * size, paint);
        
        canvas.restore();
    }

    /**
     * Splits the text at newlines and wraps each line to the rectangle's width, keeping empty
     * lines as blank rows. It then draws the rows from rect.top, each at a stride of text height ×
     * spacing. It returns the widest row and the total height; both are 0 when the canvas is null
     * or there are no rows.
     */
    public static TextSize drawWrappedText(final Canvas canvas, final String text, final RectF rect, final float spacing, final Paint textPaint) {
        final String lines[] = text.split("\n");
        final List<String> segments = new ArrayList<String>();
        // A copy, so the antialias and typeface changes here never touch the caller's paint.
        final Paint _textPaint = new Paint(textPaint);
        _textPaint.setAntiAlias(true);
        final boolean samsungApi17 = TextQuirks.isSamsungApi17();
        
        // On these devices the copy gets the default family with the original style. Narrow runs
        // are then measured and drawn with it.
        if (samsungApi17) {
            Typeface face = textPaint.getTypeface();
            if (face == null)
                _textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, 0));
            else
                _textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, face.getStyle()));
        }

        for(int i = 0; i < lines.length; ++i) {
            final String line = lines[i];

            if (line.length() == 0) {
                segments.add("");
                continue;
            }

            for(int lineStart = 0; lineStart < line.length();) {
                final String partial = line.substring(lineStart);
                int len;
                
                if (samsungApi17) {
                    // The fit is measured with both the original paint and the copy.
                    len = TextLayout2.fitSegments(textPaint, _textPaint, partial, rect.width(), true);
                } else {
                    len = TextLayout2.fitByMeasure(textPaint, partial, rect.width(), null);
                }
                
                // Zero means not even one character fits, so the rest of this line is dropped and
                // the loop moves to the next line.
                if (len == 0) {
                    break;
                }

                segments.add(line.substring(lineStart, lineStart+len));
                lineStart += len;
            }
        }

        float width = 0.0f;
        float height = 0.0f;

        if (canvas != null) {
            final int segmentSize = segments.size();

            if (segmentSize != 0) {
                final float textHeight = textPaint.descent() - textPaint.ascent();
                final float heightStride = textHeight * spacing;
                // Centres each row's ascent-to-descent box inside its stride and converts to a
                // baseline. With ascent -40, descent 10 and spacing 1.5, textHeight is 50 and the
                // stride is 75. startPos = 37.5 - 25 + 40 = 52.5, so row i's baseline is top + 75i
                // + 52.5.
                final float startPos = heightStride/2 - textHeight/2 - textPaint.ascent();
                final float startX = rect.left;
                final float startY = rect.top;

                for(int i = 0; i < segmentSize; ++i) {
                    final float y = heightStride * i + startPos + startY;
                    final Paint cto = samsungApi17 ? _textPaint : textPaint;

                    float end = startX;
                    if (samsungApi17) {
                        // drawSingleLine returns the end x, not the advance, which is why startX
                        // is subtracted below.
                        end = TextLayout.drawSingleLine(canvas, segments.get(i), startX, y, textPaint, _textPaint).width;
                    } else {
                        canvas.drawText(segments.get(i), startX, y, textPaint);
                    }

                    // Width is measured with the paints that actually drew the row, so both paths
                    // report comparable widths.
                    float w = samsungApi17 ? end - startX : cto.measureText(segments.get(i));

                    if (width < w)
                        width = w;
                }

                // Counts a full stride for every row. Three rows at a 75 stride give 225.
                height = textHeight * spacing * segmentSize;
            }
        }
        
        final TextSize result = new TextSize();

        result.height = height;
        result.width = width;

        return result;
    }

    /**
     * Draws one vertical column from (startX, startY) downward. splitByWidth splits the text into
     * runs: narrow runs are drawn as a single horizontal run turned 90°, and other runs are
     * stacked character by character via drawVerticalText. The total column length goes into
     * width[0] when an array is supplied. The caller's paint is left with antialiasing on.
     */
    public static void drawMixedText(Canvas canvas, String text, float startX, float startY, Paint paint, float[] width) {
        float currentY = startY;
        final List<TextLayout2.Segment> segments = TextLayout2.splitByWidth(text);
        paint.setAntiAlias(true);
        final float lineHeight = TextLayout2.getLineHeight(paint);

        for(int i = 0; i < segments.size(); ++i) {
            TextLayout2.Segment segment = segments.get(i);
            String seg = segment.text;
            final float extent;

            if (segment.narrow) {
                final float width2 = paint.measureText(seg);
                canvas.save();
                // The net baseline offset in the rotated frame is -lineHeight/2 + ofs = -c/2. This
                // puts the run's ascent-to-descent midpoint on the column axis at startX. With
                // ascent -40 and descent 10, c is -30 and the offset is +15.
                final float c = paint.ascent() + paint.descent();
                final float ofs = lineHeight/2 - c/2;
                // The pivot is the middle of the run's span. With a centre-aligned paint, as
                // drawCenteredLines supplies, the run is centred on the pivot, so after the turn
                // it covers currentY to currentY + width2.
                final float y = currentY + width2/2;
                canvas.rotate(90, startX, y);
                canvas.drawText(seg, startX, y - lineHeight/2 + ofs, paint);
                canvas.restore();
                extent = width2;
            } else {
                final float[] widths = new float[1];
                drawVerticalText(canvas, seg, startX, currentY, paint, widths);
                extent = widths[0];
            }

            // A narrow run advances by its measured width; any other run advances by its character
            // count × line height.
            currentY += extent;
        }

        if (width != null) {
            width[0] = currentY - startY;
        }
    }

    /**
     * Each character takes a square cell of the default line height, stacked downward. Four
     * characters at a line height of 30 report 120.
     */
    public static void drawVerticalText(Canvas canvas, String text, float startX, float startY, Paint paint, float[] width) {
        paint.setAntiAlias(true);
        final float lineHeight = TextLayout2.getDefaultLineHeight(paint);

        for(int i = 0; i < text.length(); ++i) {
            drawRotatedChar(canvas, text.charAt(i), startX, startY + lineHeight * i, lineHeight, paint);
        }        

        if (width != null)
            width[0] = text.length() * lineHeight;
    }

    // 表示領域に残らない文字列の場合 自動的にwrap
    public static TextSize drawCenteredLines(
            Canvas canvas, String text,
            int maxLines, float startX, float startY, float width, float boxWidth,
            Paint paint) {

        // Vertical layout. Each newline-separated line is wrapped to boxWidth, which is the column
        // length here, and the columns are placed right to left across width. totalChars counts
        // columns, not characters. When maxLines > 0 it caps the column count: leftover text sets
        // overflow and the last column is ellipsized. The result's height is the longest column
        // and its width is the horizontal extent of the columns.
        final String[] lines = text.split("\n");
        final List<String> segments = new ArrayList<String>();
        paint.setAntiAlias(true);
        // The centre-aligned copy is what the columns are drawn with; drawMixedText relies on
        // centring for its rotated runs. _workPaint starts as a copy of it and, on Samsung API 17,
        // switches to the default typeface for narrow runs.
        final Paint _paint = new Paint(paint);
        _paint.setTypeface(paint.getTypeface());
        _paint.setTextAlign(Paint.Align.CENTER);
        _paint.setAntiAlias(true);
        final Paint _workPaint = new Paint(_paint);
        _workPaint.setAntiAlias(true);

        final boolean samsungApi17 = TextQuirks.isSamsungApi17();

        if (samsungApi17) {
            Typeface face = _paint.getTypeface();
            if (face == null)
                _workPaint.setTypeface(Typeface.create(Typeface.DEFAULT, 0));
            else
                _workPaint.setTypeface(Typeface.create(Typeface.DEFAULT, face.getStyle()));
        }

        int totalChars = 0;
        boolean isOverflow = false;

        outerDas:
        for(int i = 0; i < lines.length; ++i) {
            final String line = lines[i];

            if (line.length() == 0) {
                // A blank line still uses up a column. Once the cap is reached, it stops the
                // layout and marks overflow instead.
                if (maxLines > 0 &&  totalChars >= maxLines) {
                    isOverflow = true;
                    break outerDas;
                }
                else {
                    segments.add("");
                    totalChars++;
                }
                continue;
            }

            for(int n = 0; n < line.length();) {
                final String partial = line.substring(n);
                final int len;

                // wrapできる文字列サイズを取得
                if (samsungApi17) {
                    len = TextLayout2.fitMixedText(_paint, _workPaint, partial, boxWidth, true);
                }
                else {
                    len = TextLayout2.fitText(_paint, partial, boxWidth, null, true);
                }

                // 行要素が空 表示領域の範囲外
                // (大きなfont-size サイズが幅を越える)
                if (len == 0) {
                    break;
                }

                // The cap is checked only after a non-empty piece fits, so overflow means there
                // really is more text. With maxLines 2 and three single-column lines, the third
                // line's first piece sets overflow.
                if (maxLines > 0 && totalChars >= maxLines) {
                    isOverflow = true;
                    break outerDas;
                }

                // 表示できる行文字列を取得
                segments.add(line.substring(n, n+len));
                totalChars++;
                n += len;
            }
        }

        // The default line height truncated to an int, used below as the minimum width each column
        // takes in the result.
        final int allowableWidth = (int) TextLayout2.getDefaultLineHeight(paint);
        final int overflowTextHeight = allowableWidth * segments.size(); //文字サイズ分height超過

        float textWidth = 0.0f;

        if (canvas != null) {
            final int segLength = segments.size();

            if (segLength != 0) {
                // get text width
                for(int i = 0; i < segLength; ++i) {
                    _paint.setAntiAlias(true);
                    final Paint cto = samsungApi17 ? _workPaint : _paint;
                    // textWidth becomes the length of the longest column, rounded up, and is later
                    // reported as the height.
                    final float dimension = (float) Math.ceil(TextLayout2.measureMixedWidth(segments.get(i), _paint, cto));
                    if (textWidth < dimension)
                        textWidth = dimension;
                }
                if (maxLines > 0) {
                    if (isOverflow) {
                        final int lastIndex = segLength - 1;
                        // Only the last kept column is shortened, so the text that was cut off is
                        // marked with an ellipsis while still fitting boxWidth.
                        final String ellText = TextLayout2.ellipsizeWithFit(_paint, _workPaint, segments.get(lastIndex), boxWidth, samsungApi17, true);
                        segments.set(lastIndex, ellText);
                    }

                    final float charHeight = width / maxLines;
                    final float widthStride = width / maxLines;
                    final float startPos = widthStride/2;
                    // If the line height exceeds the column pitch, every column is shifted right
                    // by the difference, rounded up. With width 90 and maxLines 3 the pitch is 30;
                    // a line height of 34 shifts each column by 4.
                    final double overflowHeight = java.lang.Math.ceil(allowableWidth - charHeight); //文字サイズ･借用width(計算上の表示領域)の高さ差

                    for (int i = 0; i < segLength; i++) {
                        // Column 0 is the rightmost. With width 90 and maxLines 3, column 0's x is
                        // startX + 60 + 15 = startX + 75, and column 2's is startX + 15.
                        float startXPos = (maxLines - i - 1) * width / maxLines + startPos + startX;

                        if (0 < overflowHeight) {
                            startXPos += overflowHeight;
                        }

                        final Paint cto = samsungApi17 ? _workPaint : _paint;
                        final float currentWidth = cto.measureText(segments.get(i)); //中央寄せ補正用
                        float correction = 0;

                        // When the caller's paint is centre aligned, shorter columns move down by
                        // half the length difference, so every column is centred on the longest.
                        // For lengths 120 and 80 the shift is 20.
                        if (paint.getTextAlign() == Paint.Align.CENTER) {
                            correction = (textWidth - currentWidth)/2;
                        }
                        if (samsungApi17) {
                            TextLayout.drawSegments(canvas, segments.get(i), startXPos, startY + correction, _paint, _workPaint);
                        }
                        else {
                            TextLayout.drawMixedText(canvas, segments.get(i), startXPos, startY + correction, _paint, null);
                        }
                    }
                }
                else {
                    // Without a cap, the column pitch is 1.4 × text size. At size 20 the pitch is
                    // 28, and column i's centre sits at startX + width - 28(i + 1) + 14.
                    final float allowableHeight = paint.getTextSize() * 1.4f;

                    final float widthStride = allowableHeight;
                    final float startPos = allowableHeight/2;
                    final double textOverflow = java.lang.Math.ceil(allowableWidth - allowableHeight); //文字サイズ･計算上の表示領域の高さ差

                    for (int i = 0; i < segLength; i++) {
                        // Columns are counted from the right edge, so with enough columns they
                        // extend left past startX.
                        float startXPos = width - (i + 1) * widthStride + startPos + startX;

                        if (0 < textOverflow) {
                            startXPos += textOverflow;
                        }

                        final Paint cto = samsungApi17 ? _workPaint : _paint;
                        final float currentWidth = cto.measureText(segments.get(i)); //中央寄せ補正用
                        float correction = 0;

                        if (paint.getTextAlign() == Paint.Align.CENTER) {
                            correction = (textWidth - currentWidth)/2;
                        }
                        if (samsungApi17) {
                            TextLayout.drawSegments(canvas, segments.get(i), startXPos, startY + correction, _paint, _workPaint);
                        }
                        else {
                            TextLayout.drawMixedText(canvas, segments.get(i), startXPos, startY + correction, _paint, null);
                        }
                    }
                }
            }
        }

        final TextSize result = new TextSize();

        result.overflow = isOverflow; //文字サイズが枠外かどうか
        // Height and width are swapped relative to the horizontal methods: height is the column
        // length and width is the span across the columns.
        result.height = textWidth;

        result.lineCount = segments.size();

        if (maxLines > 0) {
            // A full set of columns reports the whole width. Fewer columns report their share of
            // it, for example 2 of 3 columns in a width of 90 give 60.
            if (segments.size() == maxLines) {
                result.width = width;
            }
            else {
                result.width = (width / maxLines) * segments.size();
            }
        }
        else {
            result.width = (paint.getTextSize()*1.4f) * segments.size();
        }
        // Every column counts for at least the integer line height.
        if (result.width < overflowTextHeight) {
            result.width = overflowTextHeight;
        }

        if (maxLines == 0 ) {
            // Uncapped overflow means the columns are wider than width or a column is longer than
            // boxWidth. With a null canvas textWidth stays 0, so only the width test can trigger.
            result.overflow = width < result.width || boxWidth < result.height;
        }
        return result;
    }

    /**
     * Splits one column by character type and draws each run with drawMixedText, using _paint for
     * narrow runs. It advances startY by the length each run reports, so the runs stack down one
     * column. Both paints are left with antialiasing on.
     */
    public static void drawSegments(Canvas canvas, String text, float startX, float startY, Paint paint, Paint _paint) {
        final List<TextLayout2.Segment> segments = TextLayout2.splitByCharType(text);

        for(int i = 0; i < segments.size(); ++i) {
            final TextLayout2.Segment segment = segments.get(i);
            final Paint cto = segment.narrow ? _paint : paint;
            cto.setAntiAlias(true);
            final String str = segment.text;
            final float[] widths = new float[1];
            drawMixedText(canvas, str, startX, startY, cto, widths);
            startY += widths[0];
        }
    }

    /**
     * Horizontal layout. Each line is wrapped to width and the rows are stacked down from startY.
     * The row pitch is boxWidth / maxLines when maxLines > 0, otherwise 1.4 × text size. Leftover
     * text beyond the cap sets overflow and ellipsizes the last row. It returns the widest row,
     * the row extent and the line count.
     */
    public static TextSize drawAlignedLines(Canvas canvas, String text, int maxLines, float startX, float startY, float width, float boxWidth, Paint paint) {
        final String[] lines = text.split("\n");
        final List<String> segments = new ArrayList<String>();
        final Paint _paint = new Paint(paint);
        _paint.setAntiAlias(true);
        final boolean samsungApi17 = TextQuirks.isSamsungApi17();

        if (samsungApi17) {
            Typeface face = paint.getTypeface();
            if (face == null)
                _paint.setTypeface(Typeface.create(Typeface.DEFAULT, 0));
            else
                _paint.setTypeface(Typeface.create(Typeface.DEFAULT, face.getStyle()));
        }

        int totalChars = 0;
        boolean isOverflow = false;
        outerDas:
        for(int i = 0; i < lines.length; ++i) {
            final String line = lines[i];

            if (line.length() == 0) {
                if (maxLines > 0) {
                    if (totalChars < maxLines) {
                        segments.add("");
                        totalChars++;
                    } else {
                        isOverflow = true;
                        break outerDas;
                    }
                } else {
                    segments.add("");
                    totalChars++;
                }
                continue;
            }

            for(int n = 0; n < line.length();) {
                final String partial = line.substring(n);
                final int len;
                if (samsungApi17) {
                    len = TextLayout2.fitSegments(paint, _paint, partial, width, false);
                } else {
                    // measureForwards is true, so len is how many leading characters of partial
                    // fit within width.
                    len = paint.breakText(partial, true, width, null);
                }
                if (len == 0) {
                    break;
                }
                if (maxLines > 0) {
                    if (totalChars < maxLines) {
                        segments.add(line.substring(n, n + len));
                        totalChars++;
                    } else {
                        isOverflow = true;
                        break outerDas;
                    }
                } else {
                    segments.add(line.substring(n, n + len));
                    totalChars++;
                }
                n += len;
            }
        }

        float textWidth = 0.0f;

        if (canvas != null) {
            final int segLength = segments.size();

            if (segLength != 0) {
                final float startXPos;

                // The anchor x depends on the paint's alignment (right edge, middle or left).
                // drawText or drawAlignedRow then places each row relative to it.
                switch (paint.getTextAlign()) {
                    case RIGHT:
                        startXPos = (float) startX + width;
                        break;

                    case CENTER:
                        startXPos = (float) startX + (width / 2);
                        break;

                    default:
                        startXPos = startX;
                        break;
                }

                if (maxLines > 0) {
                    if (isOverflow) {
                        final int lastIndex = segLength - 1;
                        final String ellText = TextLayout2.ellipsize(paint, _paint, segments.get(lastIndex), width, samsungApi17);
                        segments.set(lastIndex, ellText);
                    }
                    // Centres the glyph box in each row. With boxWidth 120 and maxLines 3 the
                    // pitch is 40; with ascent -30 and descent 10, startPos = 20 + 10 = 30, so row
                    // i's baseline is startY + 40i + 30.
                    final float startPos = boxWidth / maxLines / 2 - (paint.descent() + paint.ascent())/2;

                    for (int i = 0; i < segLength; i++) {
                        final float y = i * boxWidth / maxLines + startPos + startY;
                        // On Samsung API 17, drawAlignedRow both draws and measures the row.
                        // Otherwise the row is measured here and drawn on the next line.
                        final float currentWidth = samsungApi17 ? drawAlignedRow(canvas, segments.get(i), startXPos, y, paint, _paint) : paint.measureText(segments.get(i));
                        if (!samsungApi17) canvas.drawText(segments.get(i), startXPos, y, paint);
                        if(currentWidth > textWidth) textWidth = currentWidth;
                    }
                } else {
                    // Uncapped rows use a fixed pitch of 1.4 × text size, the same factor that
                    // sets the reported height below.
                    final float allowableHeight = paint.getTextSize() * 1.4f;
                    final float heightStride = allowableHeight;
                    final float startPos = heightStride/2 - (paint.descent() + paint.ascent())/2;

                    for (int i = 0; i < segLength; i++) {
                        final float y = heightStride * i + startPos + startY;
                        final float currentWidth = samsungApi17 ? drawAlignedRow(canvas, segments.get(i), startXPos, y, paint, _paint) : paint.measureText(segments.get(i));
                        if (!samsungApi17) canvas.drawText(segments.get(i), startXPos, y, paint);
                        if(currentWidth > textWidth) textWidth = currentWidth;
                    }
                }
            }
        }

        final TextSize result = new TextSize();

        result.overflow = isOverflow;
        result.width = textWidth;
        result.lineCount = segments.size();
        
        if (maxLines > 0) {
            if (segments.size() == maxLines) {
                result.height = boxWidth;
            }
            else {
                result.height = (boxWidth / maxLines) * segments.size();
            }
        }
        else {
            result.height = (paint.getTextSize()*1.4f) * segments.size();
        }

        final Paint.FontMetricsInt metric = paint.getFontMetricsInt();
        // Sets a floor on the reported height of bottom - ascent per row from the integer font
        // metrics.
        final int overflowTextHeight = (metric.bottom - metric.ascent) * segments.size();
        if (result.height < overflowTextHeight) {
            result.height = overflowTextHeight;
        }
        if (maxLines == 0) {
            // Uncapped overflow means the widest row exceeds width or the rows exceed boxWidth.
            // With a null canvas the width stays 0.
            result.overflow = width < result.width  || boxWidth < result.height;
        }

        return result;
    }

    /**
     * Draws a row of character-type runs with the paint's alignment applied to the whole row at x.
     * Returns the row's total advance.
     */
    private static float drawAlignedRow(Canvas canvas, String text, float x, float y, Paint paint, Paint _paint) {
        final Paint.Align align = paint.getTextAlign();
        float w = 0;
        for (TextLayout2.Segment segment : TextLayout2.splitByCharType(text)) {
            w += (segment.narrow ? _paint : paint).measureText(segment.text);
        }
        final float left = align == Paint.Align.RIGHT ? x - w : align == Paint.Align.CENTER ? x - w / 2 : x;
        // Both paints are switched to LEFT because drawSingleLine advances x itself, and any other
        // alignment would offset each run on its own. The alignment read from paint is restored
        // afterwards.
        paint.setTextAlign(Paint.Align.LEFT);
        _paint.setTextAlign(Paint.Align.LEFT);
        final float end = drawSingleLine(canvas, text, left, y, paint, _paint).width;
        paint.setTextAlign(align);
        _paint.setTextAlign(align);
        // drawSingleLine returns the end x, so subtracting left gives the advance. For CENTER with
        // x 100 and w 60, left is 70.
        return end - left;
    }

    /**
     * The two targets use width and boxWidth differently. In the vertical centred layout, width is
     * the span across the columns and boxWidth is the column length. In the aligned layout, width
     * is the wrap width and boxWidth is the vertical extent.
     */
    public static TextSize drawLines(Canvas canvas, String text, int maxLines, boolean centered, float startX, float startY, float width, float boxWidth, Paint paint) {
        return centered ? drawCenteredLines(canvas, text, maxLines, startX, startY, width, boxWidth, paint) :
            drawAlignedLines(canvas, text, maxLines, startX, startY, width, boxWidth, paint);
    }

    /**
     * Draws the runs left to right on one baseline, using _paint for narrow runs. The returned
     * width is the final x (startX plus the advance), not the advance alone. The canvas must not
     * be null.
     */
    public static TextSize drawSingleLine(Canvas canvas, String text, float startX, float startY, Paint paint, Paint _paint) {
        final TextSize result = new TextSize();
        final List<TextLayout2.Segment> segments = TextLayout2.splitByCharType(text);

        for(int i = 0; i < segments.size(); ++i) {
            final TextLayout2.Segment segment = segments.get(i);
            final Paint cto = segment.narrow ? _paint : paint;
            final String str = segment.text;
            cto.setAntiAlias(true);
            final float extent = cto.measureText(str);
            canvas.drawText(str, startX, startY, cto);
            startX += extent;
        }

        result.width = startX;

        return result;
    }

    /**
     * Per-character adjustment for vertical drawing. The offsets are fractions of the cell size,
     * and the rotation is in degrees about the cell's middle.
     */
    private static class GlyphInfo {
        float horizontalOffset;
        float verticalOffset;
        float rotation;
        boolean mirrored;

        GlyphInfo(final float horizontalOffset, final float verticalOffset,
                  final float rot, final boolean mirrored) {
            this.horizontalOffset = horizontalOffset;
            this.verticalOffset = verticalOffset;
            rotation = rot;
            this.mirrored = mirrored;
        }
    }

    // 縦書き時の文字ごとの位置補正・回転・反転
    private static GlyphInfo getGlyphInfo(final char ch) {
        // The starting values survive only for the two single quote cases, which override just one
        // field. For example, '’' ends up with a horizontal offset of 0.7, a vertical offset of
        // 0.6 and a 180° rotation. The default branch replaces both the offset and the rotation.
        float horizontalOffset = 0.7f;
        float verticalOffset = 0.0f;
        float rotation = 180.0f;
        boolean mirrored = false;

        switch (ch) {
            // 縦に倒す記号・括弧・矢印
            case '§':
            case '¨':
            case '°':
            case '±':
            case '´':
            case '¶':
            case '÷':
            case '\u2010':
            case '―':
            case '‖':
            case '‥':
            case '…':
            case '←':
            case '↑':
            case '→':
            case '↓':
            case '≦':
            case '≧':
            case '〈':
            case '〉':
            case '《':
            case '》':
            case '「':
            case '」':
            case '『':
            case '』':
            case '【':
            case '】':
            case '〓':
            case '〔':
            case '〕':
            case '（':
            case '）':
            case '：':
            case '＝':
            case '［':
            case '］':
            case '＿':
            case '｛':
            case '｜':
            case '｝':
            case '￣':
                horizontalOffset = 0.0f;
                rotation = 90.0f;
                break;

            case '‘':
                horizontalOffset = -0.7f;
                break;

            case '’':
                verticalOffset = 0.6f;
                break;

            // 句読点は右上に寄せる
            case '、':
            case '。':
            case '，':
            case '．':
                rotation = 0.0f;
                verticalOffset = -0.6f;
                break;

            // 長音・波ダッシュは縦に倒して反転
            case '〜':
            case 'ー':
                horizontalOffset = 0.0f;
                rotation = 90.0f;
                mirrored = true;
                break;

            // 小書きの仮名は右上に寄せる
            case 'ぁ':
            case 'ぃ':
            case 'ぅ':
            case 'ぇ':
            case 'ぉ':
            case 'っ':
            case 'ゃ':
            case 'ゅ':
            case 'ょ':
            case 'ゎ':
            case 'ァ':
            case 'ィ':
            case 'ゥ':
            case 'ェ':
            case 'ォ':
            case 'ッ':
            case 'ャ':
            case 'ュ':
            case 'ョ':
            case 'ヮ':
            case 'ヵ':
            case 'ヶ':
                horizontalOffset = 0.1f;
                rotation = 0.0f;
                verticalOffset = -0.1f;
                break;

            default:
                horizontalOffset = 0.0f;
                // Box-drawing characters in this range are turned 90°, like the brackets and
                // arrows above; everything else stays upright.
                if (ch >= '\u2500' && ch <= '\u256c'){ //罫線
                    rotation = 90.0f;
                } else {
                    rotation = 0.0f;
                }
                break;
        }

        return new GlyphInfo(horizontalOffset, verticalOffset, rotation, mirrored);
    }
}
