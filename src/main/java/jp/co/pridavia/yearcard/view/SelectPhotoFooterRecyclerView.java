/*
 * RecyclerView that shows or hides itself, an optional empty view and an optional wrapper view
 * depending on whether its adapter has items. setAdapter moves one shared observer from the old
 * adapter to the new one and runs it once immediately. After that the check runs again on each
 * full onChanged notification. Range notifications such as notifyItemInserted do not rerun it,
 * because only onChanged is overridden.
 */
package jp.co.pridavia.yearcard.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;

public class SelectPhotoFooterRecyclerView extends RecyclerView {
    /**
     * Created once per view and reused across adapters. It reaches the view through a weak
     * reference.
     */
    private final RecyclerView.AdapterDataObserver adapterObserver = new EmptyStateObserver(this);
    private View emptyView = null;
    private View wrapperView = null;
    private Adapter observedAdapter = null;

    public SelectPhotoFooterRecyclerView(Context context) {
        super(context);
    }

    public SelectPhotoFooterRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SelectPhotoFooterRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // Unregistering first stops a replaced adapter from toggling this view's visibility later.
        if (observedAdapter != null) {
            observedAdapter.unregisterAdapterDataObserver(adapterObserver);
        }
        super.setAdapter(adapter);
        observedAdapter = adapter;
        if (adapter != null) {
            adapter.registerAdapterDataObserver(adapterObserver);
        }
        // Applies the visibility rule at once for the new adapter's current item count.
        adapterObserver.onChanged();
    }

    private static class EmptyStateObserver extends RecyclerView.AdapterDataObserver {
        private final WeakReference<SelectPhotoFooterRecyclerView> viewRef;

        private EmptyStateObserver(SelectPhotoFooterRecyclerView view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        public void onChanged() {
            SelectPhotoFooterRecyclerView view = viewRef.get();
            if (view == null) {
                return;
            }

            RecyclerView.Adapter adapter = view.getAdapter();
            // With a null adapter nothing changes, so the views keep the state left by the
            // previous adapter.
            if (adapter != null) {
                if (adapter.getItemCount() == 0) {
                    if (view.emptyView != null) {
                        view.emptyView.setVisibility(View.VISIBLE);
                    }
                    if (view.wrapperView != null) {
                        view.wrapperView.setVisibility(View.GONE);
                    }
                    // INVISIBLE rather than GONE, so the list keeps its layout space while empty.
                    view.setVisibility(View.INVISIBLE);
                } else {
                    if (view.emptyView != null) {
                        view.emptyView.setVisibility(View.GONE);
                    }
                    if (view.wrapperView != null) {
                        view.wrapperView.setVisibility(View.VISIBLE);
                    }
                    view.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * The empty and wrapper views are updated only on the next onChanged, so set them before
     * setAdapter for the first check to include them.
     */
    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
    }

    public void setWrapperView(View wrapperView) {
        this.wrapperView = wrapperView;
    }
}
