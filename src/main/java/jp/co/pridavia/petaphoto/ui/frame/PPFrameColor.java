/*
 * Serializable wrapper for one ARGB colour int, so a list of them can be passed in an Intent
 * extra.
 */
package jp.co.pridavia.petaphoto.ui.frame;

import java.io.Serializable;

public class PPFrameColor implements Serializable {

    private int mColor;

    public PPFrameColor(int c) {
        this.mColor = c;
    }

    public int getColor() {
        return mColor;
    }

}
