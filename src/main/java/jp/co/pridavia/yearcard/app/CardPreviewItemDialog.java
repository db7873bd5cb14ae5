/*
 * Shows a saved card's preview bitmap full screen with close, delete, edit and order buttons, and
 * reports back to the hosting CardPreviewActivity when it goes away. All four buttons share one
 * PreviewClickListener. It takes a numbered touch lock (1 close, 2 delete, 3 edit, 4 order) so
 * that further taps are ignored while an action or its follow-up alert is pending. Edit and order
 * first run a template-orderability check and an action-message check, and either may stop the
 * action with a blocking alert whose OK releases the lock. Every button path that leaves the
 * dialog goes through saveBitmapAndDismiss; onDismiss then recycles the shown bitmap and passes
 * cardChanged to the activity.
 */
package jp.co.pridavia.yearcard.app;

import android.app.AlertDialog;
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

import jp.co.pridavia.yearcard.activity.CardPreviewActivity;
import jp.co.pridavia.yearcard.jsondata.bean.ActionErrorMessageList;
import jp.co.pridavia.yearcard.jsonutil.template.ParameterLoader;
import jp.co.pridavia.yearcard.log.EventLogSender;
import jp.co.pridavia.yearcard.util.DialogUtil;
import jp.co.pridavia.yearcard.view.ColorFilterTouchListener;
import jp.co.pridavia.yearcard.view.DensityScreenScale;
import jp.co.pridavia.yearcard.view.LockKeyManager;
import jp.co.pridavia.yearcard.widget.CardOrderImageItem2;

/**
 * Must be hosted by a CardPreviewActivity, because several methods cast getActivity() to that type
 * without checking.
 */
public class CardPreviewItemDialog extends DialogFragment
{
    private final static String TAG = CardPreviewItemDialog.class.getSimpleName();
    /**
     * The bitmap taken from the preview view just before dismissal, which onDismiss recycles; it
     * stays null when the dialog is dismissed by any other path.
     */
    private Bitmap savedBitmap = null;
    /**
     * Set to true only after a confirmed delete, and read in onDismiss, so it has to be set before
     * the dismissal that triggers onDismiss.
     */
    private boolean cardChanged = false;
    /**
     * Holds the per-button lock keys; it is created in the constructor so it exists before any
     * click arrives.
     */
    private LockKeyManager touchLockManager = null;

    /**
     * Relies on the preview's drawable being the BitmapDrawable made by setImageBitmap in
     * onCreateDialog. Dismissing the Dialog leads to this fragment's onDismiss, which recycles the
     * bitmap stored here.
     */
    private void saveBitmapAndDismiss()
    {
        Dialog dialog = getDialog();
        ImageView  preview = (ImageView)dialog.findViewById(R.id.image_card_preview_item_preview);
        Drawable drawable = preview.getDrawable();
        savedBitmap = ((BitmapDrawable)drawable).getBitmap();
        dialog.dismiss();
    }

    /**
     * Returns true, meaning nothing blocks the action, when there is no message list or no message
     * for this card's title and action type. Otherwise it shows an alert and returns false. The
     * lock key stays held until that alert's OK removes it, so the buttons stay inert meanwhile.
     * On true the caller keeps the lock and goes on to dismiss.
     */
    private boolean showErrorMessage(int listItemIndex, int lockKey, ActionErrorMessageList.Type type)
    {
        CardPreviewActivity activity = (CardPreviewActivity)getActivity();
        CardOrderImageItem2 cardItem = activity.getCardItem(listItemIndex);
        ActionErrorMessageList actionErrorMessageList = ParameterLoader.getActionErrorMessageList(activity);
        if (actionErrorMessageList == null){
            return true;
        }
        // The message is chosen by the action type together with the title of the card at
        // listItemIndex.
        ActionErrorMessageList.MessageData messageData = actionErrorMessageList.getMessageData(activity, type, cardItem.title);
        if (messageData == null){
            return true;
        }

        AlertDialog.Builder b = DialogUtil.createBuilder(activity);
        b.setTitle(messageData.getTitle());
        b.setMessage(messageData.getMessage());
        b.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                touchLockManager.removeLockKey(lockKey);
            }
        });
        // Non-cancelable, so OK is the only way out and the lock is always released through it.
        b.setCancelable(false);
        b.show();
        return false;
    }

    /**
     * Despite its name, the second argument is forwarded as the lock key; onEditClicked passes 3,
     * the edit key.
     */
    private boolean checkEditAllowed(int listItemIndex, int imageItemIndex)
    {
        return showErrorMessage(listItemIndex, imageItemIndex, ActionErrorMessageList.Type.EDIT);
    }

    /**
     * Returns true, allowing the action, when application data is not ready yet or the activity
     * reports the item orderable. Otherwise it shows a blocking alert whose OK releases lockKey,
     * and returns false.
     */
    private boolean checkTemplateOrderable(int listItemIndex, int imageItemIndex, int lockKey)
    {
        CardPreviewActivity activity = (CardPreviewActivity)getActivity();
        YearCardApplication application = (YearCardApplication)activity.getApplication();
        boolean dataReady = application.isDataReady();
        // With data not ready, orderability cannot be judged, so the action is allowed rather than
        // blocked.
        if (!dataReady){
            return true;
        }
        boolean isOrderable = activity.isOrderable(listItemIndex, imageItemIndex);
        if (isOrderable){
            return true;
        }

        AlertDialog.Builder b = DialogUtil.createBuilder(activity);
        b.setMessage(R.string.card_preview_cannot_order_otameshi_in_template_message);
        b.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                touchLockManager.removeLockKey(lockKey);
            }
        });
        b.setCancelable(false);
        b.show();
        return false;
    }

    /**
     * As with checkEditAllowed, the second argument becomes the lock key; onOrderClicked passes 4.
     */
    private boolean checkOrderAllowed(int listItemIndex, int imageItemIndex)
    {
        return showErrorMessage(listItemIndex, imageItemIndex, ActionErrorMessageList.Type.ORDER);
    }

    /**
     * DialogFragment needs a public no-argument constructor so the framework can recreate it,
     * which is why the lock manager is built here rather than passed in.
     */
    public CardPreviewItemDialog()
    {
        touchLockManager = new LockKeyManager();
    }

    /**
     * A cancel, such as from the back key, takes the same path as the close button, so the bitmap
     * is still captured and recycled.
     */
    @Override
    public void onCancel(DialogInterface dlg)
    {
        saveBitmapAndDismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle)
    {
        // Builds a title-less, full-screen window with a transparent background so that only the
        // layout's own content is visible.
        Dialog dialog = new Dialog(getActivity(), R.style.YCDialog);
        Window window = dialog.getWindow();
        dialog.setCancelable(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        dialog.setContentView(R.layout.fragment_card_preview_item);

        // The application context is used for the window manager and the scaling helpers.
        Context context = getActivity().getApplicationContext();
        RelativeLayout previewLayout = (RelativeLayout)dialog.findViewById(R.id.layout_card_preview_item_preview);
        ImageView preview = (ImageView)dialog.findViewById(R.id.image_card_preview_item_preview);
        ImageButton closeButton = (ImageButton)dialog.findViewById(R.id.button_card_preview_item_close);
        ImageButton deleteButton = (ImageButton)dialog.findViewById(R.id.button_card_preview_item_delete);
        ImageButton editButton = (ImageButton)dialog.findViewById(R.id.button_card_preview_item_edit);
        ImageButton orderButton = (ImageButton)dialog.findViewById(R.id.button_card_preview_item_order);

        // Sizes the preview container to the display in pixels; for example, a 1080x1920 display
        // gives a container 1080 wide and 1920 high.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point displaySize = new Point();
        display.getSize(displaySize);
        ViewGroup.LayoutParams previewLayoutParams = previewLayout.getLayoutParams();
        previewLayoutParams.width = displaySize.x;
        previewLayoutParams.height = displaySize.y;

        // One shared touch listener gives pressed feedback to all four buttons, while one shared
        // click listener dispatches on view id.
        ColorFilterTouchListener touchListener = new ColorFilterTouchListener(context);
        closeButton.setOnTouchListener(touchListener);
        deleteButton.setOnTouchListener(touchListener);
        editButton.setOnTouchListener(touchListener);
        orderButton.setOnTouchListener(touchListener);

        PreviewClickListener pcl = new PreviewClickListener(this);
        closeButton.setOnClickListener(pcl);
        deleteButton.setOnClickListener(pcl);
        editButton.setOnClickListener(pcl);
        orderButton.setOnClickListener(pcl);

        Bundle args = getArguments();
        Bitmap bitmap2 = null;
        // When the hosting activity does not implement BitmapProvider, bitmap2 stays null and the
        // preview shows no image.
        if (getActivity() instanceof BitmapProvider)
        {
            bitmap2 = ((BitmapProvider)getActivity()).getBitmap2();
        }
        DensityScreenScale dss = new DensityScreenScale(context);

        preview.setImageBitmap(bitmap2);
        dss.fitImageDefault(deleteButton);
        dss.fitImageDefault(editButton);
        dss.fitImageDefault(orderButton);
        dss.fitImageDefault(closeButton);

        float vertical = (float)(4f/90f);
        dss.setPaddingScaled(preview, 0f, vertical, 0f, vertical);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dlg)
    {
        // Recycling frees the pixels of the bitmap the activity supplied through getBitmap2, so
        // the activity must not draw it afterwards.
        if (savedBitmap != null)
        {
            savedBitmap.recycle();
        }
        CardPreviewActivity activity = (CardPreviewActivity)getActivity();
        // Called before super.onDismiss so the activity learns whether a card was deleted while
        // this dialog is still attached.
        activity.onPreviewDismissed(cardChanged);
        super.onDismiss(dlg);
    }

    /**
     * Static and holding the fragment only weakly, so the listener attached to the buttons keeps
     * no strong reference to the fragment.
     */
    private static class PreviewClickListener implements View.OnClickListener
    {
        private final WeakReference<CardPreviewItemDialog> fragmentRef;
        PreviewClickListener(CardPreviewItemDialog fragment)
        {
            fragmentRef = new WeakReference<CardPreviewItemDialog>(fragment);
        }

        private void onCloseClicked()
        {
            CardPreviewItemDialog fragment = fragmentRef.get();
            // Key 1 is never released here; the dialog is dismissed, so later taps no longer
            // matter.
            fragment.touchLockManager.addLockKey(1);
            // Logs an analytics event with fixed screen and action labels before closing.
            EventLogSender.logEventWithSuffix(fragment.getActivity(), "O_\u4fdd\u5b58\u30c7\u30fc\u30bf\u753b\u9762", "O_06_\u4fdd\u5b58\u30c7\u30fc\u30bf\u304b\u3089\u623b\u308b");
            fragment.saveBitmapAndDismiss();
        }

        private void onDeleteClicked()
        {
            final CardPreviewItemDialog fragment = fragmentRef.get();
            // Key 2 is held while the confirmation is open. No releases it, while Yes dismisses
            // the whole dialog instead.
            fragment.touchLockManager.addLockKey(2);
            EventLogSender.logEventWithSuffix(fragment.getActivity(), "O_\u4fdd\u5b58\u30c7\u30fc\u30bf\u753b\u9762", "O_03_\u4fdd\u5b58\u30c7\u30fc\u30bf\u524a\u9664");
            AlertDialog.Builder b = DialogUtil.createBuilder(fragment.getActivity());
            b.setMessage(R.string.card_preview_delete_confirm_message);
            b.setNegativeButton(R.string.common_no, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    CardPreviewItemDialog fragment = fragmentRef.get();
                    fragment.touchLockManager.removeLockKey(2);
                }
            });
            b.setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    CardPreviewItemDialog fragment = fragmentRef.get();
                    Bundle args = fragment.getArguments();
                    // Both indexes come from the fragment arguments; Bundle.getInt yields 0 for a
                    // missing key.
                    int listItemIndex = args.getInt("listItemIndex");
                    int imageItemIndex = args.getInt("imageItemIndex");
                    // Must come before saveBitmapAndDismiss, because the dismissal runs onDismiss,
                    // which hands this flag to the activity.
                    fragment.cardChanged = true;
                    fragment.saveBitmapAndDismiss();
                    CardPreviewActivity activity = (CardPreviewActivity)fragment.getActivity();
                    // The activity deletes the card only after the dismissal has been requested.
                    activity.deleteCard(listItemIndex, imageItemIndex);
                }
            });
            b.setCancelable(false);
            b.show();
        }

        private void onEditClicked()
        {
            CardPreviewItemDialog fragment = fragmentRef.get();
            CardPreviewActivity activity = (CardPreviewActivity)fragment.getActivity();
            // Key 3 is held from here on. Each failing check shows an alert whose OK removes it,
            // and on success the lock simply stays until the dialog is gone.
            fragment.touchLockManager.addLockKey(3);
            EventLogSender.logEventWithSuffix(fragment.getActivity(), "O_\u4fdd\u5b58\u30c7\u30fc\u30bf\u753b\u9762", "O_04_\u4fdd\u5b58\u30c7\u30fc\u30bf\u7de8\u96c6");
            Bundle args = fragment.getArguments();
            int listItemIndex = args.getInt("listItemIndex");
            int imageItemIndex = args.getInt("imageItemIndex");
            // The template check runs first, so when both checks would fail only the orderability
            // alert is shown.
            if (!fragment.checkTemplateOrderable(listItemIndex, imageItemIndex, 3)){
                return;
            }

            if (!fragment.checkEditAllowed(listItemIndex, 3)){
                return;
            }

            fragment.saveBitmapAndDismiss();
            activity.onEditCardClicked(listItemIndex, imageItemIndex);
        }

        private void onOrderClicked()
        {
            CardPreviewItemDialog fragment = fragmentRef.get();
            CardPreviewActivity activity = (CardPreviewActivity)fragment.getActivity();
            // Key 4 follows the same pattern as key 3 in onEditClicked.
            fragment.touchLockManager.addLockKey(4);
            EventLogSender.logEventWithSuffix(fragment.getActivity(), "O_\u4fdd\u5b58\u30c7\u30fc\u30bf\u753b\u9762", "O_05_\u4fdd\u5b58\u30c7\u30fc\u30bf\u6ce8\u6587");
            Bundle args = fragment.getArguments();
            int listItemIndex = args.getInt("listItemIndex");
            int imageItemIndex = args.getInt("imageItemIndex");
            // The check order matches editing: template orderability first, then the order action
            // message.
            if (!fragment.checkTemplateOrderable(listItemIndex, imageItemIndex, 4)){
                return;
            }

            if (!fragment.checkOrderAllowed(listItemIndex, 4)){
                return;
            }

            fragment.saveBitmapAndDismiss();
            activity.onOrderClicked(listItemIndex, imageItemIndex);
        }

        @Override
        public void onClick(View view)
        {
            CardPreviewItemDialog fragment = fragmentRef.get();
            LockKeyManager manager = fragment.touchLockManager;
            // Ignore taps while another action holds a lock
            if (manager.isLocked()){
                return;
            }

            // Views other than these four buttons fall through and do nothing.
            switch (view.getId()){
                case R.id.button_card_preview_item_close:
                    onCloseClicked();
                    break;
                case R.id.button_card_preview_item_delete:
                    onDeleteClicked();
                    break;
                case R.id.button_card_preview_item_edit:
                    onEditClicked();
                    break;
                case R.id.button_card_preview_item_order:
                    onOrderClicked();
                    break;
            }
        }
    };

    /**
     * Implemented by the host activity to supply the bitmap shown in the preview.
     */
    public interface BitmapProvider
    {
        Bitmap getBitmap2();
    }
}
