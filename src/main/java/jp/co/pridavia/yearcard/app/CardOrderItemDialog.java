package jp.co.pridavia.yearcard.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;

import io.fogl.nenga.R;

import java.lang.ref.WeakReference;

import jp.co.pridavia.yearcard.activity.CardOrderActivity;
import jp.co.pridavia.yearcard.view.ColorFilterTouchListener;
import jp.co.pridavia.yearcard.view.DensityScreenScale;
import jp.co.pridavia.yearcard.view.LockKeyManager;

/**
 * Shows order item dialog.
 */
public class CardOrderItemDialog extends DialogFragment {
  /**
   * Provides click listener to dismiss itself.
   */
  private static class CloseClickListener implements View.OnClickListener {
    /**
     * Reference to dialog.
     */
    private final WeakReference<CardOrderItemDialog> dialogRef;

    /**
     * Initializes the CloseClickListener.
     * @param dialog dialog object.
     */
    CloseClickListener(CardOrderItemDialog dialog) {
      dialogRef = new WeakReference<CardOrderItemDialog>(dialog);
    }

    /**
     * Closes dialog.
     */
    private void closeDialog() {
      CardOrderItemDialog dialog = dialogRef.get();
      // Adds lock key 2 before dismissing, so onClick's isLocked check ignores further clicks
      // while closing.
      dialog.dialogLock.addLockKey(2);
      dialog.dismissWithBitmap();
    }

    /**
     * Closes the dialog.
     * @param view the button click.
     */
    @Override
    public void onClick(View view) {
      // Clicks arriving while the dialog is locked are ignored.
      if (dialogRef.get().dialogLock.isLocked()) {
        return;
      }
      switch (view.getId()) {
        case R.id.button_card_order_item_close:
          closeDialog();
          break;
        default:
          break;
      }
    }
  }

  /**
   * Variable to save card image.
   */
  private Bitmap cardBitmap = null;

  /**
   * Lock to ignore clicks while the dialog is closing.
   */
  private LockKeyManager dialogLock = null;

  /**
   * Initializes CardOrderItemDialog.
   */
  public CardOrderItemDialog() {
    super();
    dialogLock = new LockKeyManager();
  }

  /**
   * Closes dialog after saves card image bitmap.
   */
  private void dismissWithBitmap() {
    // save card bitmap displayed on dialog.
    Dialog dialog = this.getDialog();
    ImageView cardImage = dialog.findViewById(R.id.image_card_order_item_order);
    Drawable cardDrawable = cardImage.getDrawable();
    // The cast relies on the image having been set with setImageBitmap in onCreateDialog. The
    // bitmap is kept so onDismiss can recycle it.
    Bitmap bitmap = ((BitmapDrawable) cardDrawable).getBitmap();
    cardBitmap = bitmap;
    dialog.dismiss();
  }

  /**
   * Called dialog cancel.
   * Saves card image bitmap too.
   * @param dialogInterface dialog interface object.
   */
  @Override
  public void onCancel(DialogInterface dialogInterface) {
    // save card bitmap displayed on dialog.
    Dialog dialog = this.getDialog();
    ImageView cardImage = dialog.findViewById(R.id.image_card_order_item_order);
    Drawable cardDrawable = cardImage.getDrawable();
    // Captures the bitmap the same way as dismissWithBitmap, so onDismiss recycles it on this path
    // too.
    cardBitmap = ((BitmapDrawable) cardDrawable).getBitmap();
    this.getDialog().dismiss();
  }

  /**
   * Creates dialog.
   * @param savedInstanceState saved state object.
   * @return a dialog.
   */
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = new Dialog(getActivity(), R.style.YCDialog);
    Window window = dialog.getWindow();
    // Back press and outside touches do not close the dialog, so the close button is the way out.
    dialog.setCancelable(false);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

    // making it full screen
    window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT);
    dialog.setContentView(R.layout.fragment_card_order_item);

    // get the views of the dialog
    Context context = getActivity().getApplicationContext();
    RelativeLayout baseLayout = dialog.findViewById(R.id.layout_card_order_item_order);
    ImageView cardImage = dialog.findViewById(R.id.image_card_order_item_order);
    ImageButton closeButton =
        dialog.findViewById(R.id.button_card_order_item_close);

    // get the Display from the window manager
    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    // load the display size of the device to a point object
    Point winSize = new Point();
    // The display size in pixels becomes the base layout's width and height, filling the screen.
    display.getSize(winSize);
    // and resize
    ViewGroup.LayoutParams params = baseLayout.getLayoutParams();
    params.width = winSize.x;
    params.height = winSize.y;

    closeButton.setOnTouchListener(new ColorFilterTouchListener(context));
    closeButton.setOnClickListener(new CloseClickListener(this));

    // card image bitmap.
    Bundle bundle = getArguments();
    // The arguments must hold a Bitmap under "bitmap", and must be set before the dialog is
    // created.
    Bitmap bitmap = bundle.getParcelable("bitmap");

    // set card item view.
    DensityScreenScale screenScale = new DensityScreenScale(context);
    // set card image.
    cardImage.setImageBitmap(bitmap);
    screenScale.setMarginsScaled(cardImage, 0.06388889f, 0.23333333f, 0.06388889f, 0.0f);
    screenScale.fitImageDefault(closeButton);
    screenScale.setMarginsScaled(closeButton, 0.16388889f, 0.0f, 0.0f, 0.030555556f);
    return dialog;
  }

  /**
   * Dismiss dialog.
   * @param dialogInterface dialog interface.
   */
  @Override
  public void onDismiss(DialogInterface dialogInterface) {
    // card image.
    if (cardBitmap != null) {
      // After recycle the bitmap can no longer be drawn anywhere, including by any other holder of
      // the bitmap passed in the arguments.
      cardBitmap.recycle();
    }
    // The host must be a CardOrderActivity, or the cast throws. Unless the host is changing
    // configuration, the order state is reset before the base class handles the dismiss.
    CardOrderActivity activity = (CardOrderActivity) getActivity();
    if (!activity.isChangingConfigurations()) {
      activity.resetOrderState();
    }
    super.onDismiss(dialogInterface);

  }

}
