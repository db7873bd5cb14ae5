package jp.co.pridavia.yearcard.widget;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * LinearLayoutManager whose constructor passes HORIZONTAL to C2 right after super.
 */
public class SelectPhotoFooterPhotosLayoutManager extends LinearLayoutManager {
    public SelectPhotoFooterPhotosLayoutManager (Context context) {
        super(context);
        C2(LinearLayoutManager.HORIZONTAL);
    }
}
