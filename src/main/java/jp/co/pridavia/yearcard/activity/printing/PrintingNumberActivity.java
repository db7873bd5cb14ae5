/*
 * Shows an issued print number as eight digit views, along with its expiry date and a coloured
 * description, and offers buttons to save a screenshot, email the number or open a help page. The
 * number and expiry arrive as the intent extras "printNumber" and "expiredAt" from the screen that
 * placed the order. Closing goes through a confirm dialog guarded by a LockKeyManager lock.
 * Confirming returns RESULT_CANCELED with "backTo" set to 1, which the calling screen reads so it
 * can close too.
 */
package jp.co.pridavia.yearcard.activity.printing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import io.fogl.nenga.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.pridavia.yearcard.activity.ActivityTransitions;
import jp.co.pridavia.yearcard.activity.BaseActivity;
import jp.co.pridavia.yearcard.loader.MediaScanner;
import jp.co.pridavia.yearcard.util.BitmapFileUtil;
import jp.co.pridavia.yearcard.util.DialogUtil;
import jp.co.pridavia.yearcard.view.ColorFilterTouchListener;
import jp.co.pridavia.yearcard.view.LayoutUtils;
import jp.co.pridavia.yearcard.view.LockKeyManager;
import jp.co.pridavia.yearcard.view.TitleBarHelper;
import jp.co.pridavia.yearcard.view.printing.PrintingNumberItemView;

public class PrintingNumberActivity extends BaseActivity {
    /**
     * Guards the close dialog: while key 0 is held, further taps on Close are ignored.
     */
    private LockKeyManager loadingState = null;

    private int titleRightButtonType = 0;

    @BindView(R.id.view_printing_number_1) PrintingNumberItemView number1View;
    @BindView(R.id.view_printing_number_2) PrintingNumberItemView number2View;
    @BindView(R.id.view_printing_number_3) PrintingNumberItemView number3View;
    @BindView(R.id.view_printing_number_4) PrintingNumberItemView number4View;
    @BindView(R.id.view_printing_number_5) PrintingNumberItemView number5View;
    @BindView(R.id.view_printing_number_6) PrintingNumberItemView number6View;
    @BindView(R.id.view_printing_number_7) PrintingNumberItemView number7View;
    @BindView(R.id.view_printing_number_8) PrintingNumberItemView number8View;

    @BindView(R.id.text_expired_at) TextView expiredAtTextView;
    @BindView(R.id.text_printing_number_description) TextView descriptionTextView;

    @BindView(R.id.btn_take_screenshot) ImageButton takeScreenshotButton;
    @BindView(R.id.btn_send_no) ImageButton sendNoButton;
    @BindView(R.id.btn_how_to) ImageButton howToButton;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since window features can't be changed once content is
        // set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_printing_number);

        // Binds the @BindView fields and @OnClick methods, so the views used below are set only
        // from this point on.
        ButterKnife.bind(this);

        View decorView = getWindow().getDecorView();
        Context appContext = getApplicationContext();
        Resources res = appContext.getResources();
        TitleBarHelper.layoutTitleBar(appContext, decorView);

        // Title and back button
        TextView titleText = TitleBarHelper.getTitleText(decorView);
        LinearLayout backLayout = TitleBarHelper.getBackLayout(decorView);
        LinearLayout rightLayout = TitleBarHelper.getRightLayout(decorView);
        TextView rightButtonText = TitleBarHelper.getRightText(decorView);
        ImageView rightButtonImage = TitleBarHelper.getRightImage(decorView);

        loadingState = new LockKeyManager();
        View.OnTouchListener colorFilterListener =
                new ColorFilterTouchListener(appContext);
        takeScreenshotButton.setOnTouchListener(colorFilterListener);
        sendNoButton.setOnTouchListener(colorFilterListener);
        howToButton.setOnTouchListener(colorFilterListener);

        // The right-hand Close control opens the confirm dialog instead of finishing directly.
        TitleBarHelper.setRightClickListener(decorView, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCloseConfirmDialog();
            }
        });

        titleText.setText(R.string.printing_number_title);
        titleText.setVisibility(View.VISIBLE);
        // The back control is hidden, which leaves Close as the only way out through the title
        // bar.
        backLayout.setVisibility(View.INVISIBLE);
        rightButtonText.setText(R.string.common_close);
        rightButtonImage.setVisibility(View.GONE);
        rightLayout.setVisibility(View.VISIBLE);

        String printNumber = getIntent().getStringExtra("printNumber");

        // Digit views in left-to-right order; character i of the number goes to itemViews[i].
        final PrintingNumberItemView[] itemViews = new PrintingNumberItemView[] {
                number1View,
                number2View,
                number3View,
                number4View,
                number5View,
                number6View,
                number7View,
                number8View,
        };
        // Each character becomes its digit value by subtracting '0'. For example, "0739" sets
        // views 1 to 4 to 0, 7, 3 and 9 and leaves views 5 to 8 as they are.
        for (int i=0;i<printNumber.length();i++) {
            itemViews[i].setNumber(printNumber.charAt(i)-'0');
        }

        String expiredAt = getIntent().getStringExtra("expiredAt");
        // The expiry string goes into the format resource exactly as received, with no date
        // parsing.
        expiredAtTextView.setText(getString(R.string.printing_number_expired_at, expiredAt));

        // %08x prints the ARGB colour as eight hex digits, so 0xFFCC0000 gives "ffcc0000".
        // substring(2) then drops the alpha pair to leave "cc0000" for the HTML markup in the
        // description string.
        String colorHex = String.format("%08x", res.getColor(R.color.select_printing_red_text));
        descriptionTextView.setText(Html.fromHtml(res.getString(R.string.printing_number_description, colorHex.substring(2))));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("titleRightTextButtonType", titleRightButtonType);
    }

    private void showCloseConfirmDialog() {
        // A dialog is already showing (key 0 is held), so a second tap on Close does not open
        // another one on top.
        if (loadingState.isLocked()) {
            return;
        }
        loadingState.addLockKey(0);

        AlertDialog.Builder alertDialogBuilder = DialogUtil.createBuilder(this);
        alertDialogBuilder.setMessage(R.string.printing_number_confirm_close);
        // The re-confirm button only releases the lock and dismisses, which leaves the user on
        // this screen.
        alertDialogBuilder.setPositiveButton(R.string.common_re_confirm,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        loadingState.removeLockKey(0);
                    }
                });
        // The OK button is the one that closes: it releases the lock and returns RESULT_CANCELED
        // with backTo 1, which PrintingStartActivity checks so it can finish as well.
        alertDialogBuilder.setNegativeButton(R.string.common_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        loadingState.removeLockKey(0);
                        Intent intent = new Intent();
                        intent.putExtra("backTo", 1);
                        setResult(RESULT_CANCELED, intent);
                        ActivityTransitions.finishWithSlideLeft(PrintingNumberActivity.this);
                    }
                });
        // Not cancelable, so the dialog can only end through a button, and key 0 is always
        // released.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.show();
    }

    @OnClick(R.id.btn_take_screenshot)
    void onTakeScreenshotClick() {
        // Captures the whole content area as drawn; if the copy is null, the click ends with no
        // file and no dialog.
        Bitmap bitmap = LayoutUtils.getDrawingCacheCopy(findViewById(android.R.id.content));
        if (bitmap == null) {
            return;
        }
        // Timestamp down to the second, giving names of the form Screenshot, then 14 digits, then
        // .png.
        String currentDateTime = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());

        // The path is built under the shared external storage Pictures directory.
        String dstFileName = Environment.getExternalStorageDirectory().getPath() + File.separator +
                Environment.DIRECTORY_PICTURES + File.separator +
                "Screenshot" + currentDateTime + ".png";
        // The file is written first, then its path is passed to MediaScanner, and only then is the
        // done dialog shown.
        BitmapFileUtil.saveBitmap(bitmap, dstFileName, Bitmap.CompressFormat.PNG);
        MediaScanner.scanFile(getApplicationContext(), dstFileName);

        AlertDialog.Builder alertDialogBuilder = DialogUtil.createBuilder(this);
        alertDialogBuilder.setMessage(R.string.printing_number_screenshot_done);
        // The OK button has no action; it only dismisses the dialog.
        alertDialogBuilder.setPositiveButton(R.string.common_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.show();

    }

    @OnClick(R.id.btn_send_no)
    void onSendNoClick() {
        String text = getString(R.string.printing_number_email_text, getIntent().getStringExtra("printNumber"));
        Uri emailIntentUri = Uri.parse("mailto:");
        // ACTION_SENDTO with a bare mailto: URI targets mail apps, with the print number in the
        // body and an empty subject.
        Intent intent = new Intent(Intent.ACTION_SENDTO, emailIntentUri);
        intent.putExtra(Intent.EXTRA_SUBJECT, "");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // メールアプリがない
        }
    }

    @OnClick(R.id.btn_how_to)
    void onHowToClick() {
        // Opens the help URL from resources in whatever app handles ACTION_VIEW for it.
        String url = getString(R.string.printing_number_support_url);
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }
}
