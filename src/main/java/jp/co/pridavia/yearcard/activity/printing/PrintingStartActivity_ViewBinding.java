package jp.co.pridavia.yearcard.activity.printing;

import android.view.View;
import android.widget.ImageButton;

import butterknife.Unbinder;
import butterknife.internal.b;
import butterknife.internal.c;

import io.fogl.nenga.R;

/**
 * Binds the reserve button and routes its clicks to onReserveClick. It looks the button up in
 * source, so the layout must already be set.
 */
public class PrintingStartActivity_ViewBinding implements Unbinder {
  private PrintingStartActivity target;

  private View viewReserve;

  public PrintingStartActivity_ViewBinding(final PrintingStartActivity target, View source) {
    this.target = target;

    View view;
    view = c.b(source, R.id.btn_reserve, "field 'reserveButton' and method 'onReserveClick'");
    target.reserveButton = c.a(view, R.id.btn_reserve, "field 'reserveButton'", ImageButton.class);
    viewReserve = view;
    // No lock check here. onReserveClick starts the loader on every tap.
    view.setOnClickListener(new b() {
      @Override
      public void a(View v) {
        target.onReserveClick();
      }
    });
  }
}
