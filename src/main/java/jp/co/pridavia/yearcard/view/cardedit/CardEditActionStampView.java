/*
 * Shows the user's stamp history as a grid of image thumbnails and reports which stamp path was
 * tapped. The path list is read from StampHistoryStore once at construction and again each time
 * the view is made visible. The adapter is attached to the grid on the first show and only told to
 * refresh on later shows. Each cell loads its image file with Picasso at the grid's column width
 * and forwards clicks to the registered OnStampClickListener.
 */
package jp.co.pridavia.yearcard.view.cardedit;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import io.fogl.nenga.R;

import java.io.File;
import java.util.List;

import jp.co.pridavia.yearcard.stamp.StampHistoryStore;

public class CardEditActionStampView extends RelativeLayout {

    /**
     * The current stamp file paths; the adapter reads this field directly, so reassigning it in
     * loadStamps is picked up by the adapter on its next refresh.
     */
    private List<String> stamps;
    private GridView gridView;
    private StampAdapter adapter;
    private OnStampClickListener stampClickListener;

    public CardEditActionStampView(Context context) {
        super(context);
        init(null, 0);
    }

    public CardEditActionStampView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public CardEditActionStampView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        Context context = getContext();

        inflate(context, R.layout.view_card_edit_action_stamp_view, this);

        gridView = (GridView) findViewById(R.id.stamp_select_view);

        loadStamps();

        // The adapter is only created here; setVisibility attaches it to the grid the first time
        // the view becomes visible.
        adapter = new StampAdapter(context, R.layout.grid_select_stamp);
    }

    private void loadStamps() {
        StampHistoryStore store = StampHistoryStore.getInstance(getContext());
        // The field is replaced with a new list rather than updated in place, which is why the
        // adapter has to be notified afterwards.
        stamps = store.getHistoryCopy();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public void setOnStampClickListener(OnStampClickListener stampClickListener) {
        this.stampClickListener = stampClickListener;
    }

    /**
     * Built without a backing list: getCount and getItem are overridden to read the outer stamps
     * field instead of ArrayAdapter's own storage.
     */
    private class StampAdapter extends ArrayAdapter<String> {

        public StampAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public String getItem(int position) {
            return stamps.get(position);
        }

        @Override
        public int getCount() {
            return stamps.size();
        }

        @Override
        public long getItemId(int position) {
            // Ids come from the path's hash, so two identical paths in the history share an id.
            return stamps.get(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Cells are recycled, so everything below is rebound on every call, including the
            // click listener and the image request.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.grid_select_stamp, null);
            }

            final String item = getItem(position);

            final ImageView imageView = (ImageView) convertView.findViewById(R.id.image_select_stamp);
            final ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.progress_view);

            // make stamp view aspect-ratio as square
            imageView.getLayoutParams().height = gridView.getColumnWidth();


            // The progress bar is re-shown on every bind because convertView may be recycled. It
            // is hidden when the load finishes, whether it succeeds or fails.
            progressBar.setVisibility(View.VISIBLE);

            // Column width is read on each bind because it is only known after the grid has been
            // laid out.
            int width = gridView.getColumnWidth();
            RequestCreator requestCreator = Picasso.get().load(new File(item));
            // A target height of 0 tells Picasso to keep the image's aspect ratio while scaling to
            // the column width.
            requestCreator.resize(width, 0);
            // NO_STORE keeps the decoded thumbnails out of Picasso's memory cache.
            requestCreator.memoryPolicy(MemoryPolicy.NO_STORE);
            requestCreator.into(imageView, new Callback() {
                @Override
                public void onSuccess() {
                    progressBar.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onError(Exception ex) {
                    progressBar.setVisibility(View.INVISIBLE);
                }
            });

            // The path captured in item is fixed for this bind; a recycled cell receives a new
            // listener with its new path.
            convertView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is optional, so taps are ignored until one is set.
                    if (stampClickListener != null)
                        stampClickListener.onStampClick(item);
                }
            });

            return convertView;
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        // Each show reloads the history so stamps used since the last show appear; hiding does
        // nothing extra.
        if (visibility == View.VISIBLE) {
            loadStamps();

            if (gridView.getAdapter() == null)
                gridView.setAdapter(adapter);
            else
                adapter.notifyDataSetChanged();
        }
    }


    public interface OnStampClickListener {
        void onStampClick(String path);
    }
}
