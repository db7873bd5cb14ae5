/*
 * Base for positioned, colored text labels: it turns its float box into integer edges and derives
 * the fill color and a contrasting shadow color from RGB components.
 */
package jp.co.pridavia.yearcard;

import android.graphics.Color;

public abstract class TextLabel implements LabelItem {

    public float x;
    public float y;
    public float width;
    public float height;

    public float fontSize;

    public String text;
    public double shadow;

    public int r;
    public int g;
    public int b;

    /**
     * Edges truncate toward zero: x 10.7 with width 5.6 gives left 10 and right 16.
     */
    public int left() {
        return (int)x;
    }
    public int top() {
        return (int)y;
    }
    public int right() {
        return (int)(x + width);
    }
    public int bottom() {
        return (int)(y + height);
    }

    @Override
    public String getText() {
        return text;
    }
    public int getColor() {
        return Color.rgb(r, g, b);
    }
    public int getShadowColor() {
        // Average brightness above 127.5 gets a black shadow, otherwise white; alpha is shadow
        // times 255 truncated, so r=g=b=200 with shadow 0.5 gives black at alpha 127.
        float lum = (r + g + b) / 3.0f;
        if (lum > (255.0f / 2.0f)) {
            return Color.argb((int)(shadow * 255), 0, 0, 0);
        } else {
            return Color.argb((int)(shadow * 255), 255, 255, 255);
        }
    }

    public String fontName;

    public boolean isOld() {
        // A null or empty font name counts as old.
        return fontName == null || fontName.length() == 0;
    }

    public int alignment;
    public int orientation;
    public boolean isVertical() {
        return orientation == 0;
    }

    public String identifier;
    @Override
    public String getLabelIdentifier() {
        return identifier;
    }

    public boolean modified;

    @Override
    public boolean getModified() {
        return modified;
    }

    /**
     * Keeps only the red, green and blue channels; alpha is dropped.
     */
    public void setColor(int color) {
        r = Color.red(color);
        g = Color.green(color);
        b = Color.blue(color);
    }
}
