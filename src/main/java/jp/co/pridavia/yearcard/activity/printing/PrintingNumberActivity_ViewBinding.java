/*
 * Connects PrintingNumberActivity to its layout for ButterKnife. The constructor looks up each
 * view by id in the source view, stores it in the activity's fields, and wires the three buttons
 * to their click methods. Every lookup is required, so a missing id or a wrong view type fails at
 * bind time, with the quoted field name in the message. The button views are also kept here so
 * that unbind can later detach their listeners.
 */
package jp.co.pridavia.yearcard.activity.printing;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import io.fogl.nenga.R;

import jp.co.pridavia.yearcard.view.printing.PrintingNumberItemView;

public class PrintingNumberActivity_ViewBinding implements Unbinder {
  /**
   * Null once unbind has run; the null check there rejects a second call.
   */
  private PrintingNumberActivity target;

  /**
   * Kept only so unbind can clear the listener on this view.
   */
  private View viewTakeScreenshot;

  private View viewSendNo;

  private View viewHowTo;

  public PrintingNumberActivity_ViewBinding(final PrintingNumberActivity target, View source) {
    this.target = target;

    View view;
    target.number1View = Utils.findRequiredViewAsType(source, R.id.view_printing_number_1, "field 'number1View'", PrintingNumberItemView.class);
    target.number2View = Utils.findRequiredViewAsType(source, R.id.view_printing_number_2, "field 'number2View'", PrintingNumberItemView.class);
    target.number3View = Utils.findRequiredViewAsType(source, R.id.view_printing_number_3, "field 'number3View'", PrintingNumberItemView.class);
    target.number4View = Utils.findRequiredViewAsType(source, R.id.view_printing_number_4, "field 'number4View'", PrintingNumberItemView.class);
    target.number5View = Utils.findRequiredViewAsType(source, R.id.view_printing_number_5, "field 'number5View'", PrintingNumberItemView.class);
    target.number6View = Utils.findRequiredViewAsType(source, R.id.view_printing_number_6, "field 'number6View'", PrintingNumberItemView.class);
    target.number7View = Utils.findRequiredViewAsType(source, R.id.view_printing_number_7, "field 'number7View'", PrintingNumberItemView.class);
    target.number8View = Utils.findRequiredViewAsType(source, R.id.view_printing_number_8, "field 'number8View'", PrintingNumberItemView.class);
    target.expiredAtTextView = Utils.findRequiredViewAsType(source, R.id.text_expired_at, "field 'expiredAtTextView'", TextView.class);
    target.descriptionTextView = Utils.findRequiredViewAsType(source, R.id.text_printing_number_description, "field 'descriptionTextView'", TextView.class);
    // The buttons use findRequiredView plus castView because each view serves both a field and a
    // click method, as the description string names.
    view = Utils.findRequiredView(source, R.id.btn_take_screenshot, "field 'takeScreenshotButton' and method 'onTakeScreenshotClick'");
    target.takeScreenshotButton = Utils.castView(view, R.id.btn_take_screenshot, "field 'takeScreenshotButton'", ImageButton.class);
    viewTakeScreenshot = view;
    // Debounced listener, so rapid repeat taps are dropped; each accepted click calls the
    // activity's annotated method.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onTakeScreenshotClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_send_no, "field 'sendNoButton' and method 'onSendNoClick'");
    target.sendNoButton = Utils.castView(view, R.id.btn_send_no, "field 'sendNoButton'", ImageButton.class);
    viewSendNo = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onSendNoClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_how_to, "field 'howToButton' and method 'onHowToClick'");
    target.howToButton = Utils.castView(view, R.id.btn_how_to, "field 'howToButton'", ImageButton.class);
    viewHowTo = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onHowToClick();
      }
    });
  }

  @Override
  public void unbind() {
    PrintingNumberActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before anything else, so a repeat call hits the exception above.
    this.target = null;

    target.number1View = null;
    target.number2View = null;
    target.number3View = null;
    target.number4View = null;
    target.number5View = null;
    target.number6View = null;
    target.number7View = null;
    target.number8View = null;
    target.expiredAtTextView = null;
    target.descriptionTextView = null;
    target.takeScreenshotButton = null;
    target.sendNoButton = null;
    target.howToButton = null;

    // Listeners are removed through the kept views rather than the activity fields, since those
    // fields were set to null just above.
    viewTakeScreenshot.setOnClickListener(null);
    viewTakeScreenshot = null;
    viewSendNo.setOnClickListener(null);
    viewSendNo = null;
    viewHowTo.setOnClickListener(null);
    viewHowTo = null;
  }
}
