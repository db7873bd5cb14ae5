/*
 * Converts between an integer seek bar position and a fractional alpha by dividing or multiplying
 * by the integer resource card_edit_stamp_alpha_seek_bar_max, which is read from the context on
 * every call.
 */
package jp.co.pridavia.yearcard.cardedit.mapping;

import android.content.Context;

import io.fogl.nenga.R;

import java.lang.ref.WeakReference;

public class AlphaSeekBarConverter {

    private final WeakReference<Context> contextRef;

    public AlphaSeekBarConverter(Context context) {
        this.contextRef = new WeakReference<Context>(context);
    }

    public double progressToAlpha(int progress) {
        int max = contextRef.get().getResources().getInteger(R.integer.card_edit_stamp_alpha_seek_bar_max);
        return ((double)progress) / (double)max;
    }

    /**
     * Rounds to the nearest step, so if max were 100 an alpha of 0.456 would give 45.6 and return
     * 46, and a round trip may not restore the exact alpha.
     */
    public int alphaToProgress(double alpha) {
        int max = contextRef.get().getResources().getInteger(R.integer.card_edit_stamp_alpha_seek_bar_max);
        return (int)Math.round(alpha * (double)max);
    }
}
