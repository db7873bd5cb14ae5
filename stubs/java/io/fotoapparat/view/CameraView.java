/*
 * Stand-in for CameraView of Fotoapparat (io.fotoapparat), which no registry serves. The camera is
 * a device this host doesn't have, so the view is a plain, empty FrameLayout.
 */
package io.fotoapparat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CameraView extends FrameLayout {

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
