/*
 * Shows photos full screen in a ViewPager and reports taps and deletions back to the host through
 * listeners. The host sets the path provider, then calls reloadPages, which stores the list the
 * provider returns in photoPaths and builds a fresh adapter; each page reads its path from that
 * list by index. After the host takes a path out of that same list, removeItem rebuilds the pages
 * and hides the viewer once none is left. show and hide toggle the root view and tell the
 * visibility listener each time.
 */
package jp.co.pridavia.yearcard.fragment.address;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import io.fogl.nenga.R;

import java.util.List;

import jp.co.pridavia.yearcard.graphics.BitmapLoader;
import jp.co.pridavia.yearcard.image2.ImageLoadTask;
import jp.co.pridavia.yearcard.view.ColorFilterTouchListener;

/**
 * Full-screen pager over the provider's photo paths. Tapping a page reports it through
 * PageListener.onPageSelected; the delete button reports the current page through onPageDeleted.
 * The view starts hidden and must exist before show, hide, isShowing, reloadPages or removeItem is
 * called.
 */
public class UploadPhotoExpandedFragment extends Fragment implements View.OnClickListener {

    private ViewPager photoPager;
    private ImageButton deleteButton;
    private PhotoPagerAdapter adapter;
    /**
     * Set only by reloadPages; the adapter's count and every page's path come from it, so it must
     * hold the current photos whenever the adapter is asked.
     */
    private List<String> photoPaths;

    private PageListener pageListener;
    private PhotoPathProvider pathProvider;
    private VisibilityListener visibilityListener;

    public interface PageListener {
        void onPageSelected(int position);

        void onPageDeleted(int position);
    }

    public interface PhotoPathProvider {
        List<String> getPhotoPaths();
    }

    public interface VisibilityListener {
        void onVisibilityChanged(boolean show);
    }

    public void setPageListener(PageListener listener) {
        this.pageListener = listener;
    }

    public void setPathProvider(PhotoPathProvider provider) {
        this.pathProvider = provider;
    }

    public void setVisibilityListener(VisibilityListener listener) {
        this.visibilityListener = listener;
    }

    public boolean isShowing() {
        return getView().getVisibility() == View.VISIBLE;
    }

    /**
     * Only the root's visibility changes, so the adapter, its pages and the current position
     * survive a hide followed by a show.
     */
    public void show() {
        getView().setVisibility(View.VISIBLE);
        if (visibilityListener != null) {
            visibilityListener.onVisibilityChanged(true);
        }
    }

    public void hide() {
        // INVISIBLE keeps the view laid out and in place; it only stops drawing it.
        getView().setVisibility(View.INVISIBLE);
        if (visibilityListener != null) {
            visibilityListener.onVisibilityChanged(false);
        }
    }

    /**
     * Reads the provider's paths again and opens the pager at position without a scroll animation.
     */
    public void reloadPages(int position) {
        // The provider must be set first, and the view must exist, since photoPager is read right
        // after.
        photoPaths = pathProvider.getPhotoPaths();
        // A new adapter on every call drops all pages built for the previous list.
        adapter = new PhotoPagerAdapter();
        photoPager.setAdapter(adapter);
        // ViewPager clamps the position to the page range: with three paths, reloadPages(5) opens
        // the last page, index 2.
        photoPager.setCurrentItem(position, false);
    }

    /**
     * Called after the item at position has left the provider's list. With no photo left the
     * viewer closes.
     */
    public void removeItem(int position) {
        // Needs reloadPages to have run, or adapter is null. Because getItemPosition returns
        // POSITION_NONE, every page is rebuilt and getCount reads the list's new size: three
        // photos with one removed leave two pages, and removing the last one hides the viewer.
        adapter.notifyDataSetChanged();
        if (adapter.getCount() == 0) {
            hide();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.delete_button) {
            if (pageListener != null) {
                // Reports the page on screen when the button is pressed, not a tapped position.
                pageListener.onPageDeleted(photoPager.getCurrentItem());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_upload_photo_expanded, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        photoPager = view.findViewById(R.id.photo_list);
        deleteButton = view.findViewById(R.id.delete_button);
        deleteButton.setOnTouchListener(new ColorFilterTouchListener(getActivity()));
        deleteButton.setOnClickListener(this);
    }

    private class PhotoPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return photoPaths.size();
        }

        /**
         * Every page is built again after a change, so a deletion shifts the later pages.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View root = LayoutInflater.from(getActivity()).inflate(R.layout.list_photo_expanded_select_cell, container, false);
            final View progressView = root.findViewById(R.id.progress_view);
            ImageView imageView = root.findViewById(R.id.image_select_template_item);
            // The path is read once, when the page is built; a page rebuilt after a change reads
            // whatever path is now at its index.
            final String path = photoPaths.get(position);

            progressView.setVisibility(View.GONE);
            // Decoded as the upload list decodes its thumbnails, at full scale.
            ImageLoadTask imageLoadTask = new ImageLoadTask(imageView, new ImageLoadTask.BitmapSource() {
                @Override
                public Bitmap load() {
                    // Each load builds its own BitmapLoader; only the path differs from page to
                    // page, the other settings are the same for all.
                    BitmapLoader bitmapLoader = new BitmapLoader();
                    bitmapLoader.setPath(path);
                    bitmapLoader.setRotation(270);
                    bitmapLoader.setOffsetX(0);
                    bitmapLoader.setOffsetY(0);
                    bitmapLoader.setScale(1.0f);
                    bitmapLoader.load();
                    return bitmapLoader.getBitmap();
                }
            });
            imageLoadTask.setViewTag(path);
            imageLoadTask.startLoading();

            // position is fixed when the page is built; since every page is rebuilt after a
            // change, it still matches the page's index after a deletion.
            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (pageListener != null) {
                        pageListener.onPageSelected(position);
                    }
                }
            });
            // PagerAdapter expects instantiateItem to add the view itself; the returned key is
            // that view, which isViewFromObject compares by identity and destroyItem casts back
            // and removes.
            container.addView(root);
            return root;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
