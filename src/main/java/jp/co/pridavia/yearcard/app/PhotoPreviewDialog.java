/*
 * Shows one photo, passed in as a bitmap argument, in a full-screen dialog with a close button and
 * an optional check button that toggles the photo's selection in SelectPhotoActivity.
 * onCreateDialog reads the arguments, sizes the frame layouts around the image and wires both
 * buttons to one listener that holds the dialog weakly. Closing, by the close button or by a
 * cancel, takes the shown bitmap and dismisses. onDismiss then recycles that bitmap and lets
 * SelectAlbumActivity show its loading state or SelectPhotoActivity go back.
 */
package jp.co.pridavia.yearcard.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import io.fogl.nenga.R;

import java.lang.ref.WeakReference;

import jp.co.pridavia.yearcard.CardImageItem;
import jp.co.pridavia.yearcard.enhance.ImageEnhancer;
import jp.co.pridavia.yearcard.activity.SelectAlbumActivity;
import jp.co.pridavia.yearcard.activity.SelectPhotoActivity;
import jp.co.pridavia.yearcard.log.EventLogSender;
import jp.co.pridavia.yearcard.view.ColorFilterTouchListener;
import jp.co.pridavia.yearcard.view.DensityScreenScale;
import jp.co.pridavia.yearcard.view.ImageViewUtils;
import jp.co.pridavia.yearcard.view.LayoutUtils;
import jp.co.pridavia.yearcard.widget.SelectPhotoItem;

/**
 * DialogFragment to show the preview for a photo.
 */
public class PhotoPreviewDialog extends DialogFragment {

    private static final String TAG = PhotoPreviewDialog.class.getSimpleName();

    /**
     * Set only by captureBitmap right before dismissing; when the dialog is dismissed any other
     * way it stays null and nothing is recycled.
     */
    private Bitmap previewBitmap = null;

    /**
     * Fragments are re-created through a public no-argument constructor, so everything the dialog
     * needs comes from its arguments bundle.
     */
    public PhotoPreviewDialog() {
    }

    /**
     * Takes the bitmap from the preview's drawable so onDismiss can recycle it; this depends on
     * the drawable being the BitmapDrawable that setImageBitmap set in onCreateDialog.
     */
    private void captureBitmap() {
        ImageView previewImage = (ImageView) getDialog().findViewById(
                R.id.image_select_photo_item_preview);
        previewBitmap = ((BitmapDrawable)previewImage.getDrawable()).getBitmap();
        dismiss();
    }

    /**
     * Swaps the check button image between the on and off drawables; it is used for the initial
     * state and after each toggle.
     */
    private void updateCheckIcon(Dialog dialog, boolean on) {
        ImageButton buttonCheck = (ImageButton)dialog.findViewById(
                R.id.button_select_photo_item_preview_check);
        if (on) {
            buttonCheck.setImageResource(R.drawable.select_photo_on);
        } else {
            buttonCheck.setImageResource(R.drawable.select_photo_off);
        }
    }

    /**
     * A cancel, such as a touch outside the dialog, takes the same path as the close button.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        captureBitmap();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A first creation uses the entering style; a dialog re-created from saved state uses the
        // exit style.
        final int theme = (savedInstanceState == null) ?
                R.style.SelectPhotoItemDialog : R.style.ExitSelectPhotoItemDialog;
        Dialog dialog = new Dialog(getActivity(), theme);

        Window window = dialog.getWindow();
        // The back key does not cancel the dialog, but a touch outside does.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(true);
        // The title feature must be requested before setContentView below, or the window rejects
        // it.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.setContentView(R.layout.fragment_select_photo_item);
        Context context = getActivity().getApplicationContext();

        RelativeLayout layoutPreview =
                (RelativeLayout) dialog.findViewById(R.id.layout_select_photo_item_preview);
        View viewPreviewFrame =
                dialog.findViewById(R.id.view_select_photo_item_preview_frame);
        ImageView imagePreview =
                (ImageView) dialog.findViewById(R.id.image_select_photo_item_preview);
        ImageButton buttonClose =
                (ImageButton) dialog.findViewById(R.id.button_select_photo_item_preview_close);
        ImageButton buttonCheck =
                (ImageButton) dialog.findViewById(R.id.button_select_photo_item_preview_check);

        ColorFilterTouchListener filterTouchListener =
                new ColorFilterTouchListener(context);
        buttonClose.setOnTouchListener(filterTouchListener);
        buttonCheck.setOnTouchListener(filterTouchListener);

        PreviewClickListener clickListener = new PreviewClickListener(this);
        buttonClose.setOnClickListener(clickListener);
        buttonCheck.setOnClickListener(clickListener);

        Bundle arguments = getArguments();
        // Arguments must be set before showing; the check button keeps its space when hidden, so
        // the layout does not shift.
        if (arguments.getBoolean("checkVisible", false)) {
            buttonCheck.setVisibility(View.VISIBLE);
        } else {
            buttonCheck.setVisibility(View.INVISIBLE);
        }
        boolean checkOnCreate = arguments.getBoolean("checkedOnCreate", false);
        // The image is set before measuring below, because the frame sizes come from the image
        // view's image size.
        Bitmap bitmap = (Bitmap)arguments.getParcelable("bitmap");
        imagePreview.setImageBitmap(bitmap);
        updateCheckIcon(dialog, checkOnCreate);

        // The outer layout adds a margin on each side and the frame adds a drop-shadow width. For
        // example, a 600 by 400 image with a margin of 28 and a shadow of 8 gives 656 by 456 and
        // 616 by 416.
        DensityScreenScale densityScale = new DensityScreenScale(context);

        int margin = densityScale.toPixelsWidth(0.03888889f);
        int dropShadowWidth = densityScale.toPixelsWidth(0.011111111f);
        PointF imageSize = ImageViewUtils.getImageSize(imagePreview);
        Point realImageSize = new Point(Math.round(imageSize.x), Math.round(imageSize.y));
        LayoutUtils.setLayoutSize(layoutPreview,
                realImageSize.x + margin * 2,
                realImageSize.y + margin * 2);
        LayoutUtils.setLayoutSize(viewPreviewFrame,
                realImageSize.x + dropShadowWidth * 2,
                realImageSize.y + dropShadowWidth * 2);
        densityScale.fitImageDefault(buttonClose);
        densityScale.setMarginsScaled(buttonClose, -0.03888889f, -0.03888889f, 0, 0);

        densityScale.fitImageDefault(buttonCheck);
        densityScale.setMarginsScaled(buttonCheck, 0, 0.016666668f, 0.016666668f, 0);

        return dialog;
    }

    /**
     * Recycles the captured bitmap before the base dismissal, then notifies the host activity
     * according to its type; other activities get no call.
     */
    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        if (previewBitmap != null) {
            previewBitmap.recycle();
        }
        super.onDismiss(dialogInterface);

        FragmentActivity activity = getActivity();
        if (activity instanceof SelectAlbumActivity) {
            ((SelectAlbumActivity)activity).showLoading();

        } else if (activity instanceof SelectPhotoActivity) {
            ((SelectPhotoActivity)activity).onBackPressedLater();
        }
    }

    /**
     * Holds the dialog weakly so the buttons' listener does not keep the fragment alive.
     */
    private static class PreviewClickListener implements View.OnClickListener {

        private final WeakReference<PhotoPreviewDialog> ownerRef;

        PreviewClickListener(PhotoPreviewDialog owner) {
            ownerRef = new WeakReference<>(owner);
        }

        /**
         * Does nothing unless "itemPosition" is set. The new state is on only when the item is
         * selectable and currently unchecked: a checked item turns off, and an unchecked but
         * unselectable one stays off. Turning on logs an event and starts background enhancement
         * of the photo's path; then the activity and the icon are updated.
         */
        private void onCheckClicked() {
            PhotoPreviewDialog owner = ownerRef.get();
            Bundle arg = owner.getArguments();
            int index = arg.getInt("itemPosition", -1);
            if (index != -1) {
                // Assumes the host is SelectPhotoActivity whenever a position is given.
                SelectPhotoActivity activity = (SelectPhotoActivity) owner.getActivity();
                SelectPhotoItem item = activity.getItemAt(index);
                boolean checked = item.isChecked();
                boolean on = item.selectable && !checked;
                if (on) {
                    EventLogSender.logEventWithSuffix(owner.getActivity(), "D_写真選択画面", "D_04_詳細_選択");
                    String imagePath = item.getPath();
                    ImageEnhancer.enhanceInBackground(activity, 0, new CardImageItem(imagePath));
                } else {
                    EventLogSender.logEventWithSuffix(owner.getActivity(), "D_写真選択画面", "D_05_詳細_解除");
                }
                activity.onPhotoToggled(index, on);
                owner.updateCheckIcon(owner.getDialog(), on);
            }

        }

        private void onCloseClicked() {
            PhotoPreviewDialog owner = ownerRef.get();
            owner.captureBitmap();
        }

        @Override
        public void onClick(View v) {
            // Both buttons share this listener, so the view id picks the action.
            switch (v.getId()) {
                case R.id.button_select_photo_item_preview_close:
                    onCloseClicked();
                    break;
                case R.id.button_select_photo_item_preview_check:
                    onCheckClicked();
                    break;
            }
        }
    }
}
