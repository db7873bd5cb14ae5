/*
 * TextView that takes a typeface name and an autoSpacing flag from XML and applies the FontManager
 * typeface. While padding is active, it inserts spaces around Japanese brackets, closing
 * punctuation and colons each time text is set. Padding depends on the static fullWidthPunctuation
 * flag, measured from the font at construction and shared across all CustomTextView instances. The
 * plain Context constructor never measures the font or enables spacing.
 */
package jp.co.pridavia.yearcard.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import io.fogl.nenga.R;

import jp.co.pridavia.yearcard.graphics.FontManager;

public class CustomTextView extends TextView {
    private static final String[] OPEN_BRACKETS = new String[] {"（", "「"};
    private static final String[] CLOSE_PUNCTUATION = new String[] {"、", "。", "）", "」"};
    private static final String[] COLON_MARKS = new String[] {"：", "；"};
    /**
     * True when "、" measures narrower than "," in the measured font.
     */
    private static boolean fullWidthPunctuation;
    private static boolean fontChecked;
    private boolean autoSpacing = false;
    private String fontName = null;

    public CustomTextView(Context context) {
        super(context);

        autoSpacing = false;
        fontName = null;
        if (!this.isInEditMode()) {
            applyFont();
        }
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        autoSpacing = false;
        fontName = null;
        TypedArray styledAttrs = context.obtainStyledAttributes(
                attrs, R.styleable.CustomTextView);
        // Index 0 is the font name and index 1 is auto spacing, in R.styleable.CustomTextView
        // order.
        autoSpacing = styledAttrs.getBoolean(1, false);
        fontName = styledAttrs.getString(0);
        styledAttrs.recycle();

        // The font is applied before the width test, and previews in edit mode skip it.
        if (!this.isInEditMode()) {
            applyFont();
        }

        // A font whose ideographic comma is narrower than "," has no built-in spacing
        if (!fontChecked) {
            Paint p = new Paint();
            p.setTypeface(FontManager.getTypeface(context, fontName));
            p.setTextSize(20);
            // Measured at size 20, and only the comparison is used.
            fullWidthPunctuation = p.measureText("、") < p.measureText(",");
        }

        if (fullWidthPunctuation && autoSpacing) {
            // During the super constructor autoSpacing was still false, so the XML text went in
            // unpadded; setting it again pads it.
            setText(getText());
        }
    }

    public CustomTextView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);

        autoSpacing = false;
        fontName = null;
        TypedArray styledAttrs = context.obtainStyledAttributes(
                attrs, R.styleable.CustomTextView, defaultStyle, 0);
        autoSpacing = styledAttrs.getBoolean(1, false);
        fontName = styledAttrs.getString(0);
        styledAttrs.recycle();

        if (!this.isInEditMode()) {
            applyFont();
        }

        if (!fontChecked) {
            Paint p = new Paint();
            p.setTypeface(FontManager.getTypeface(context, fontName));
            p.setTextSize(20);
            fullWidthPunctuation = p.measureText("、") < p.measureText(",");
        }

        if (fullWidthPunctuation && autoSpacing) {
            setText(getText());
        }
    }

    private void applyFont() {
        setTypeface(FontManager.getTypeface(this.getContext(), fontName));
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Pad Japanese punctuation with spaces when the font renders it narrow
        if (fullWidthPunctuation && autoSpacing && text != null) {
            for (String mark : OPEN_BRACKETS) {
                text = text.toString().replaceAll(mark, "\u3000" + mark);
            }
            for (String mark : CLOSE_PUNCTUATION) {
                text = text.toString().replaceAll(mark, mark + "\u3000");
            }
            for (String mark : COLON_MARKS) {
                // Colons and semicolons get an ASCII space on each side, so "A；B" becomes "A ； B".
                text = text.toString().replaceAll(mark, " " + mark + " ");
            }
        }
        super.setText(text, type);
    }
}
