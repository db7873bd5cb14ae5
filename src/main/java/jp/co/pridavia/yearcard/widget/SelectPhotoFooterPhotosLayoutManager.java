package jp.co.pridavia.yearcard.widget;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * LinearLayoutManager whose constructor passes HORIZONTAL to setOrientation right after super.
 */
public class SelectPhotoFooterPhotosLayoutManager extends LinearLayoutManager {
    public SelectPhotoFooterPhotosLayoutManager (Context context) {
        super(context);
        setOrientation(LinearLayoutManager.HORIZONTAL);
    }
}
