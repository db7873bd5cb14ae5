package jp.co.pridavia.yearcard.activity.printing;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.b;
import butterknife.internal.c;

import io.fogl.nenga.R;

import jp.co.pridavia.yearcard.view.printing.PrintingNumberItemView;

public class PrintingNumberActivity_ViewBinding implements Unbinder {
  private PrintingNumberActivity target;

  private View viewTakeScreenshot;

  private View viewSendNo;

  private View viewHowTo;

  public PrintingNumberActivity_ViewBinding(final PrintingNumberActivity target, View source) {
    this.target = target;

    View view;
    // Ids 1 to 8 map to number1View to number8View. Order matters because onCreate fills them by
    // index from the print number.
    target.number1View = c.c(source, R.id.view_printing_number_1, "field 'number1View'", PrintingNumberItemView.class);
    target.number2View = c.c(source, R.id.view_printing_number_2, "field 'number2View'", PrintingNumberItemView.class);
    target.number3View = c.c(source, R.id.view_printing_number_3, "field 'number3View'", PrintingNumberItemView.class);
    target.number4View = c.c(source, R.id.view_printing_number_4, "field 'number4View'", PrintingNumberItemView.class);
    target.number5View = c.c(source, R.id.view_printing_number_5, "field 'number5View'", PrintingNumberItemView.class);
    target.number6View = c.c(source, R.id.view_printing_number_6, "field 'number6View'", PrintingNumberItemView.class);
    target.number7View = c.c(source, R.id.view_printing_number_7, "field 'number7View'", PrintingNumberItemView.class);
    target.number8View = c.c(source, R.id.view_printing_number_8, "field 'number8View'", PrintingNumberItemView.class);
    target.expiredAtTextView = c.c(source, R.id.text_expired_at, "field 'expiredAtTextView'", TextView.class);
    target.descriptionTextView = c.c(source, R.id.text_printing_number_description, "field 'descriptionTextView'", TextView.class);
    // Each button is looked up once. The same view is assigned to the activity field, kept in a
    // field here and given the click listener.
    view = c.b(source, R.id.btn_take_screenshot, "field 'takeScreenshotButton' and method 'onTakeScreenshotClick'");
    target.takeScreenshotButton = c.a(view, R.id.btn_take_screenshot, "field 'takeScreenshotButton'", ImageButton.class);
    viewTakeScreenshot = view;
    // Clicks go straight to the handler with no lock check, so each tap saves another screenshot.
    view.setOnClickListener(new b() {
      @Override
      public void a(View v) {
        target.onTakeScreenshotClick();
      }
    });
    view = c.b(source, R.id.btn_send_no, "field 'sendNoButton' and method 'onSendNoClick'");
    target.sendNoButton = c.a(view, R.id.btn_send_no, "field 'sendNoButton'", ImageButton.class);
    viewSendNo = view;
    view.setOnClickListener(new b() {
      @Override
      public void a(View v) {
        target.onSendNoClick();
      }
    });
    view = c.b(source, R.id.btn_how_to, "field 'howToButton' and method 'onHowToClick'");
    target.howToButton = c.a(view, R.id.btn_how_to, "field 'howToButton'", ImageButton.class);
    viewHowTo = view;
    view.setOnClickListener(new b() {
      @Override
      public void a(View v) {
        target.onHowToClick();
      }
    });
  }
}
