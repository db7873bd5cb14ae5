/*
 * Shows a full-screen, swipeable pager of photos over its host, where the user can toggle each
 * photo's checked state and close the viewer. The host supplies photos through ExpandCallback;
 * showAt copies them into items whose previews are decoded at a screen-relative size and kept in a
 * 10 MB cache shared by all instances. Showing and hiding switch the visibility of the fragment's
 * root view and are reported to the callback; selection changes and closing go to
 * SelectionListener, page changes to PageChangeListener. showAt must run after onViewCreated,
 * since it uses the pager.
 */
package jp.co.pridavia.yearcard.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.collection.LruCache;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import io.fogl.nenga.R;

import java.util.ArrayList;
import java.util.List;

import jp.co.pridavia.yearcard.Cancellable;
import jp.co.pridavia.yearcard.app.YearCardApplication;
import jp.co.pridavia.yearcard.graphics.BitmapLoader;
import jp.co.pridavia.yearcard.view.ColorFilterTouchListener;
import jp.co.pridavia.yearcard.view.DensityScreenScale;
import jp.co.pridavia.yearcard.widget.BitmapLoadTask;
import jp.co.pridavia.yearcard.widget.SelectPhotoItem;

public class PhotoExpandedSelectFragment extends Fragment implements View.OnClickListener {

    /**
     * Static, so one cache is shared by every instance; keys are file paths.
     */
    private static final LruCache<String, Bitmap> bitmapCache;

    private ViewPager photoPager;
    private ImageButton closeButton;
    private PhotoPagerAdapter adapter;
    private List<SelectPhotoItem> photos;
    private DensityScreenScale layoutHelper;
    private ExpandCallback callback;
    private SelectionListener selectionListener;
    private PageChangeListener pageListener;

    static {
        // Capacity is 10 * 1024 * 1024 = 10,485,760 bytes, and sizeOf counts each bitmap's bytes,
        // so eviction is by memory. Example: a 1000x1000 ARGB_8888 bitmap counts 4,000,000 bytes,
        // so only two such fit.
        bitmapCache = new LruCache<String, Bitmap>(10 * 1024 * 1024) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };
    }

    /**
     * Target width and height both come from the screen width through DensityScreenScale, with
     * scaling and auto-rotation on, no square crop and a 2000 limit on each side; returns whatever
     * BitmapLoader produced.
     */
    private Bitmap decodeThumbnail(String path) {
        int width = layoutHelper.toPixelsWidth(0.8888889f);
        int height = layoutHelper.toPixelsWidth(1.1916667f);
        BitmapLoader loader = new BitmapLoader();
        loader.setPath(path);
        loader.setRotation(0);
        loader.setTargetWidth(width);
        loader.setTargetHeight(height);
        loader.setScalingEnabled(true);
        loader.setAutoRotate(true);
        loader.setSquareCrop(false);
        loader.setMaxWidth(2000);
        loader.setMaxHeight(2000);
        loader.load();
        return loader.getBitmap();
    }

    /**
     * Wraps a photo in an item whose preview hooks use the static cache: renderPreview decodes
     * from the source photo's path, matchesBitmap stores a bitmap under this item's path, and
     * getPreviewBitmap reads it back. The path field is filled by copyPhotos after this returns,
     * and getActivity() must be non-null here.
     */
    private SelectPhotoItem createPhotoItem(final SelectPhotoItem photo) {
        Activity activity = getActivity();
        YearCardApplication application = (YearCardApplication)activity.getApplication();
        return new SelectPhotoItem(application) {
            @Override
            public boolean matchesBitmap(Bitmap bitmap) {
                // Caches nothing and returns false when either path or bitmap is null.
                boolean success = false;
                if (path != null && bitmap != null) {
                    bitmapCache.put(path, bitmap);
                    success = true;
                }
                return success;
            }
            @Override
            public Bitmap renderPreview(Context context, Cancellable task) {
                return decodeThumbnail(photo.getPath());
            }
            @Override
            public Bitmap getPreviewBitmap() {
                Bitmap bitmap;
                if (path == null) {
                    bitmap = null;
                }
                else {
                    bitmap = bitmapCache.get(path);
                }
                return bitmap;
            }
        };
    }

    /**
     * Reports the pager's current position before hiding, so the host learns which photo was on
     * screen when closed.
     */
    private void closeAndNotify() {
        if (selectionListener != null) {
            int position = photoPager.getCurrentItem();
            selectionListener.onPhotoClosed(position);
        }
        hide();
    }

    /**
     * Each item is copied field by field into a cache-backed item; the code here writes only to
     * the copies, so checked changes reach the host solely through SelectionListener.
     */
    private List<SelectPhotoItem> copyPhotos(List<SelectPhotoItem> items) {
        List<SelectPhotoItem> newItems = new ArrayList<>();
        for(SelectPhotoItem item : items) {
            SelectPhotoItem copy = createPhotoItem(item);
            copy.lastAccess = item.lastAccess;
            copy.path = item.path;
            copy.rotation = item.rotation;
            copy.checked = item.checked;
            copy.selectable = item.selectable;
            newItems.add(copy);
        }
        return newItems;
    }

    /**
     * Flips checked only for a selectable photo; otherwise no listener call is made. Requires
     * showAt to have set photos.
     */
    public void toggleSelection() {
        int position = photoPager.getCurrentItem();
        SelectPhotoItem photo = this.photos.get(position);
        if (photo.selectable) {
            photo.checked = !photo.checked;
            if (selectionListener != null) {
                selectionListener.onSelectionChanged(position, photo.checked);
            }
        }
    }

    public void dismiss() {
        closeAndNotify();
    }

    /**
     * Requires the view to exist, that is between onCreateView and onDestroyView, since getView()
     * is null outside that span.
     */
    public boolean isShowing() {
        View view = getView();
        return view.getVisibility() == View.VISIBLE;
    }

    public void show() {
        getView().setVisibility(View.VISIBLE);
        if (callback != null) {
            callback.onVisibilityChanged(true);
        }
    }

    /**
     * Each call rebuilds the list and a new adapter, so the pager reflects the callback's current
     * photos; with no callback the pager is empty. It does not make the view visible; show() does
     * that.
     */
    public void showAt(int position) {
        if (callback != null) {
            List<SelectPhotoItem> items = callback.getPhotos();
            photos = copyPhotos(items);
        } else {
            photos = new ArrayList<>();
        }
        adapter = new PhotoPagerAdapter();
        adapter.setItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                closeAndNotify();
            }
        });
        photoPager.setAdapter(adapter);
        // false jumps straight to the page without a scroll animation.
        photoPager.setCurrentItem(position, false);
    }

    public void hide() {
        getView().setVisibility(View.INVISIBLE);
        if (callback != null) {
            callback.onVisibilityChanged(false);
        }
    }

    public void setCallback(ExpandCallback callback) {
        this.callback = callback;
    }

    public void setSelectionListener(SelectionListener listener) {
        this.selectionListener = listener;
    }

    @Override
    public void onClick(View v) {
        View view = getView();
        // A tap on the root background or the close button closes the viewer; any other view
        // routed here is ignored.
        if (view == v) {
            closeAndNotify();
        }
        else if (v.getId() == R.id.close_button) {
            closeAndNotify();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
        layoutHelper = new DensityScreenScale(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_photo_expanded_select, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Wired here because the views exist only after inflation; the root's click listener lets
        // a tap outside a photo close the viewer.
        photoPager = view.findViewById(R.id.photo_list);
        closeButton = view.findViewById(R.id.close_button);
        ColorFilterTouchListener touchListener = new ColorFilterTouchListener(getActivity());
        closeButton.setOnTouchListener(touchListener);
        view.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        photoPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageScrollStateChanged(int state) {
            }
            @Override
            public void onPageSelected(int position) {
                if (pageListener != null) {
                    pageListener.onPageSelected(position);
                }
            }
        });
    }

    public void setPageListener(PageChangeListener l) {
        pageListener = l;
    }

    /**
     * Builds each page from a cell layout, shows a cached preview at once or starts a background
     * load behind a progress view, and sends taps on the page to the item click listener.
     */
    private class PhotoPagerAdapter extends PagerAdapter {
        LayoutInflater inflater;
        private ItemClickListener itemClickListener;
        public PhotoPagerAdapter() {
            FragmentActivity activity = getActivity();
            inflater = LayoutInflater.from(activity);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View)object;
            container.removeView(view);
        }
        @Override
        public int getCount() {
            return photos.size();
        }
        @Override
        public int getItemPosition(Object object) {
            View view = (View)object;
            Object tag = view.getTag();
            return (Integer)tag;
        }
        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // Inflated with no parent and added to the container below, as ViewPager expects
            // instantiateItem to attach the page itself.
            View root = inflater.inflate(R.layout.list_photo_expanded_select_cell, null);
            root.setTag(position);
            SelectPhotoItem photo = photos.get(position);
            Bitmap bitmap = null;
            final View progressView = root.findViewById(R.id.progress_view);
            ImageView logoView = root.findViewById(R.id.image_select_template_item);
            // The same label becomes the image view's tag and is passed to the load task.
            String tag1 = photo.getLabel(getActivity(), position);
            logoView.setTag(tag1);
            Bitmap cached = photo.getPreviewBitmap();
            // A recycled bitmap counts as missing and is loaded again.
            if (cached != null && !cached.isRecycled()) {
                progressView.setVisibility(View.INVISIBLE);
                bitmap = cached;
            }
            else {
                // not cached yet: show the progress view and load in the background
                progressView.setVisibility(View.VISIBLE);
                new BitmapLoadTask(
                        getActivity(),
                        logoView,
                        photo,
                        tag1,
                        new BitmapLoadTask.BitmapLoadCallback() {
                            @Override
                            public void onBitmapLoaded(
                                    Bitmap bitmap,
                                    boolean fixed) {
                                // On a null result the progress view stays visible.
                                if (bitmap != null) {
                                    progressView.setVisibility(View.INVISIBLE);
                                }
                            }
                        }
                ).executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR
                );
            }
            // On the loading path bitmap is still null, so the image view starts empty.
            logoView.setImageBitmap(bitmap);
            logoView.setVisibility(View.VISIBLE);
            // An empty listener makes the image consume taps, so only taps outside the image reach
            // the root's listener and close the viewer.
            logoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(position);
                    }
                }
            });
            container.addView(root);
            return root;
        }
        @Override
        public boolean isViewFromObject(View view, Object object) {
            // A page is identified by its root view, the object that instantiateItem returns.
            return view == object;
        }
        public void setItemClickListener(ItemClickListener listener) {
            itemClickListener = listener;
        }
    }

    /**
     * Supplies the photo list read by showAt and receives the visibility flag from show and hide.
     */
    public interface ExpandCallback {
        List<SelectPhotoItem> getPhotos();
        void onVisibilityChanged(boolean visible);
    }

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * onSelectionChanged gets the new checked state; onPhotoClosed gets the position on screen
     * when the viewer closed.
     */
    public interface SelectionListener {
        void onSelectionChanged(int position, boolean selected);
        void onPhotoClosed(int position);
    }

    public interface PageChangeListener {
        void onPageSelected(int position);
    }

}
