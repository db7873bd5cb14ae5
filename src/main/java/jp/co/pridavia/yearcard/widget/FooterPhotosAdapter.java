/*
 * Binds the footer strip of chosen photos in a RecyclerView, where each FooterPhotoItem is either
 * the add button or a photo with a shadow and an optional delete button. Binding reads the item's
 * preview under ImageLoader's UI lock, tags the image with footerTag(position), and sizes it from
 * thumbnailSize or from the photo's own dimensions. Clicks go through PhotoClickListener to the
 * PhotoActionListener for add and delete, or to the OnItemSelectedListener for the photo. Touches
 * on the photo go to a per-position ItemTouchHandler, and the OnItemBoundListener hears each bound
 * photo.
 */
package jp.co.pridavia.yearcard.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import io.fogl.nenga.R;

import java.lang.ref.WeakReference;
import java.util.List;

import jp.co.pridavia.yearcard.ImageLoader;
import jp.co.pridavia.yearcard.storage.FileUtil;
import jp.co.pridavia.yearcard.view.ColorFilterTouchListener;
import jp.co.pridavia.yearcard.view.DensityScreenScale;
import jp.co.pridavia.yearcard.view.LayoutUtils;
import jp.co.pridavia.yearcard.view.SelectPhotoFooter;

public class FooterPhotosAdapter extends RecyclerView.Adapter {

    /**
     * Routes touches on the photo image to the ItemTouchHandler the provider gives for this
     * position. The position is the one captured at bind time.
     */
    private static class PhotoTouchListener implements View.OnTouchListener {
        private final WeakReference<FooterPhotosAdapter> adapterRef;
        private final int position;
        PhotoTouchListener(FooterPhotosAdapter adapter, int position) {
            adapterRef = new WeakReference<>(adapter);
            this.position = position;
        }

        private boolean dispatchTouch(View v, MotionEvent m) {
            FooterPhotosAdapter adapter = adapterRef.get();
            boolean result = false;
            // Without a provider or a handler the result is false, so the touch is not consumed
            // and the click listener can still fire.
            if (adapter.touchHandlerProvider != null) {
                ItemTouchHandler touchHandler = adapter.touchHandlerProvider.getTouchHandler(position);
                if (touchHandler != null) {
                    FooterPhotoItem item = adapter.items.get(position);
                    result = touchHandler.handleTouch(v, m, position, item);
                }
            }
            return result;
        }

        @Override
        public boolean onTouch(View v, MotionEvent m){
            // Only the photo image dispatches; any other view returns false.
            switch (v.getId()) {
                case R.id.image_select_photo_footer_photos_item:
                    return dispatchTouch(v, m);
            }

            return false;
        }
    }
    private static class PhotoClickListener implements View.OnClickListener {
        private final WeakReference<FooterPhotosAdapter> adapterRef;
        private final int position;
        PhotoClickListener(FooterPhotosAdapter adapter, int position) {
            adapterRef = new WeakReference<>(adapter);
            this.position = position;
        }

        private void notifyAdd() {
            FooterPhotosAdapter adapter = adapterRef.get();
            if (adapter.actionListener != null)
                adapter.actionListener.onAdd();
        }

        private void notifySelected() {
            FooterPhotosAdapter adapter = adapterRef.get();
            // Selection and deletion pass the item at the bound position, read from items at click
            // time.
            if (adapter.itemSelectedListener != null) {
                FooterPhotoItem item = adapter.items.get(position);
                adapter.itemSelectedListener.onItemSelected(position, item);
            }
        }

        private void notifyDelete(ImageButton v) {
            FooterPhotosAdapter adapter = adapterRef.get();
            if (adapter.actionListener != null) {
                FooterPhotoItem item = adapter.items.get(position);
                adapter.actionListener.onDelete(position, item);
            }
        }

        /**
         * One listener serves the add button, the delete button and the photo image, branching on
         * the clicked view's id.
         */
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.button_select_photo_footer_photos_item_add:
                    notifyAdd();
                    break;

                case R.id.button_select_photo_footer_photos_item_delete:
                    notifyDelete((ImageButton) v);
                    break;

                case R.id.image_select_photo_footer_photos_item:
                    notifySelected();
                    break;

                default:
                    break;
            }
        }
    }

    public interface ItemTouchHandler {
        boolean handleTouch(View v, MotionEvent m, int position, FooterPhotoItem item);
    }

    public interface TouchHandlerProvider {
        ItemTouchHandler getTouchHandler(int position);
    }

    /**
     * Looks up the item's child views once per holder so binding doesn't search the tree again.
     */
    private static class FooterPhotoHolder extends RecyclerView.ViewHolder {
        RelativeLayout itemLayout;
        ImageView imageView;
        View shadowView;
        ImageButton addButton;
        ImageButton deleteButton;

        public FooterPhotoHolder(View itemView) {
            super(itemView);
            itemLayout = (RelativeLayout)itemView.findViewById(R.id.layout_select_photo_footer_photos_item);
            imageView = (ImageView)itemView.findViewById(R.id.image_select_photo_footer_photos_item);
            shadowView = (View)itemView.findViewById(R.id.view_select_photo_footer_photos_item_shadow);
            addButton = (ImageButton)itemView.findViewById(R.id.button_select_photo_footer_photos_item_add);
            deleteButton = (ImageButton)itemView.findViewById(R.id.button_select_photo_footer_photos_item_delete);
        }
    }

    /**
     * Formats the resource pattern with the position. FooterPhotoItem.getLabel uses the same
     * string, so both sides find the same ImageView.
     */
    public static String footerTag(Context context, int position) {
        return String.format(context.getResources().getString(R.string.select_photo_footer_photos_tag_image), position);
    }

    private final Context context;
    private final LayoutInflater inflater;
    private final List<FooterPhotoItem> items;
    /**
     * When true, photo entries show no delete button and the last one gets no right-margin
     * adjustment.
     */
    private final boolean hideDelete;
    /**
     * Optional fixed thumbnail size; when null, onBindViewHolder derives the size from each photo.
     */
    private Point thumbnailSize;

    public interface OnItemBoundListener {
        void onBound(int position);
    }

    public interface OnItemSelectedListener {
        void onItemSelected(int position, FooterPhotoItem item);
    }

    public interface PhotoActionListener {
        void onDelete(int position, FooterPhotoItem item);
        void onAdd();
    }

    private OnItemBoundListener boundListener;
    private OnItemSelectedListener itemSelectedListener;
    private PhotoActionListener actionListener;
    private TouchHandlerProvider touchHandlerProvider;

    /**
     * items is kept as given, not copied, so changes to the caller's list show here after a
     * notify.
     */
    public FooterPhotosAdapter(Context context, List<FooterPhotoItem> items, boolean hideDelete) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.hideDelete = hideDelete;
    }

    public FooterPhotoItem getItem(int position) { return items.get(position); }

    public List<FooterPhotoItem> getItems() { return items; }

    public void setThumbnailSize(Point thumbnailSize) { this.thumbnailSize = thumbnailSize; }

    public void setOnBoundListener(OnItemBoundListener listener) {
        boundListener = listener;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        itemSelectedListener = listener;
    }

    public void setOnActionListener(PhotoActionListener listener) { actionListener = listener; }

    public void setTouchHandlerProvider(TouchHandlerProvider provider) {
        this.touchHandlerProvider = provider;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only holders made by onCreateViewHolder are bound.
        if (!(holder instanceof FooterPhotoHolder))
            return;

        FooterPhotoHolder viewHolder = (FooterPhotoHolder)holder;

        RelativeLayout itemLayout = viewHolder.itemLayout;
        ImageView imageView = viewHolder.imageView;
        View shadowView = viewHolder.shadowView;
        ImageButton addButton = viewHolder.addButton;
        ImageButton deleteButton = viewHolder.deleteButton;

        FooterPhotoItem item = items.get(position);
        // The add entry shows only its button, with a scaled left margin of 9/1080. It registers
        // no touch handler and doesn't call the bound listener.
        if (item.kind == FooterPhotoItem.KIND_ADD_BUTTON) {
            imageView.setVisibility(View.GONE);
            shadowView.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            addButton.setVisibility(View.VISIBLE);
            addButton.setOnClickListener(new PhotoClickListener(this, position));
            addButton.setOnTouchListener(new ColorFilterTouchListener(context));

            DensityScreenScale screenScale = new DensityScreenScale(context);
            screenScale.setLeftMarginScaled(addButton, 9f / 1080f);
        } else {
            // Every visibility, listener and tag is reset here because the holder may last have
            // shown the add button or another photo.
            imageView.setVisibility(View.VISIBLE);
            shadowView.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
            addButton.setVisibility(View.GONE);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setTag(FooterPhotosAdapter.footerTag(context, position));
            PhotoClickListener clickListener = new PhotoClickListener(this, position);
            imageView.setOnClickListener(clickListener);
            deleteButton.setOnClickListener(clickListener);
            imageView.setOnTouchListener(new PhotoTouchListener(this, position));
            deleteButton.setOnTouchListener(new ColorFilterTouchListener(context));

            // Readiness and bitmap are read together under ImageLoader's UI lock, and a photo that
            // isn't ready shows no image.
            synchronized (ImageLoader.getUiLock()) {
                // プロパティをつかんで更に処理をするのはこの中で
                if (item.isReady()) {
                    imageView.setImageBitmap(item.getPreviewBitmap());
                } else {
                    imageView.setImageBitmap(null);
                }
            }

            Resources resources = context.getResources();

            int shadowId;
            // The delete button is hidden after being made visible above, so hide mode wins for
            // photo entries.
            if (hideDelete) {
                shadowId = resources.getColor(R.color.footer_select_photo_photos);
                deleteButton.setVisibility(View.GONE);
            } else {
                shadowId = resources.getColor(R.color.footer_select_photo_photos);
            }

            LayoutUtils.setBackgroundWithPadding(
                    shadowView, context,
                    6, 0, 3, 5, 128, shadowId);

            // The source size for the thumbnail is the ready bitmap's own size if there is one.
            // Otherwise it is the file's bounds decoded without pixels, or 0 by 0 when neither the
            // path nor the cached copy exists.
            int w, h;
            if (item.isReady() && item.getPreviewBitmap() != null) {
                Bitmap bitmap = item.getPreviewBitmap();
                w = bitmap.getWidth();
                h = bitmap.getHeight();
            } else {
                BitmapFactory.Options bitmapSizeOptions = new BitmapFactory.Options();
                // Only outWidth and outHeight are read back after decodeThumbnail fills the
                // options.
                bitmapSizeOptions.inJustDecodeBounds = true;
                String filePath = FileUtil.firstExistingPath(item.getPath(), FileUtil.getCachedFilePath(context, item.cacheFileTitle));
                if (filePath == null) {
                    w = 0;
                    h = 0;
                } else {
                    int isTmp = !filePath.equals(item.getPath()) ? 1 : 0;
                    SelectPhotoFooter.decodeThumbnail(context, filePath, isTmp, bitmapSizeOptions);
                    w = bitmapSizeOptions.outWidth;
                    h = bitmapSizeOptions.outHeight;
                }
            }

            DensityScreenScale screenScale = new DensityScreenScale(context);
            // The first photo gets a wider scaled left margin, 33/1080, than the rest.
            if (position == 0) {
                screenScale.setLeftMarginScaled(imageView, 33f / 1080f);
            } else {
                screenScale.setLeftMarginScaled(imageView, 0.023611112f);
            }

            if (!hideDelete) {
                // Only the last entry gets a scaled right margin of 21/1080; the others are reset
                // to 0, because the holder may be reused from the last position. With 4 items,
                // position 3 is the last.
                if (position == getItemCount() - 1)
                    screenScale.setRightMarginScaled(imageView, 21f / 1080f);
                else
                    LayoutUtils.setRightMargin(imageView, 0);
            }

            screenScale.fitImageDefault(deleteButton);
            screenScale.setMarginsScaled(deleteButton, -9.f / 1080.f, -9.f / 1080.f, 0, 0);

            // A fixed thumbnailSize wins; otherwise the square of the longer side is converted by
            // toScreenPoint. The image takes 0.875 of that size, so 160 by 160 gives 140 by 140.
            Point dim = thumbnailSize != null ? thumbnailSize : screenScale.toScreenPoint(new PointF(Math.max(w, h), Math.max(w, h)));
            LayoutUtils.setLayoutSizeFromPoint(imageView, new Point((int)(dim.x * 0.875), (int)(dim.y * 0.875)));
            screenScale.setMarginsScaled(shadowView, -6.f / 1080.f, -3.f / 1080.f, -6.f / 1080.f, -9.f / 1080.f);

            // Runs only for photo entries, after sizes and margins are set.
            if (boundListener != null) { boundListener.onBound(position); }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself, while parent
        // still provides the layout params.
        View view = inflater.inflate(R.layout.list_select_photo_footer_photos, parent, false);
        return new FooterPhotoHolder(view);
    }

}
