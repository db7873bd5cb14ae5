/*
 * Connects PrintingStartActivity's reserve button for ButterKnife. The constructor finds the
 * button by required id, stores it in the activity, and forwards debounced clicks to
 * onReserveClick. unbind clears the field and the listener, and a second call to unbind throws
 * IllegalStateException.
 */
package jp.co.pridavia.yearcard.activity.printing;

import android.view.View;
import android.widget.ImageButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import io.fogl.nenga.R;

public class PrintingStartActivity_ViewBinding implements Unbinder {
  private PrintingStartActivity target;

  private View viewReserve;

  public PrintingStartActivity_ViewBinding(final PrintingStartActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.btn_reserve, "field 'reserveButton' and method 'onReserveClick'");
    target.reserveButton = Utils.castView(view, R.id.btn_reserve, "field 'reserveButton'", ImageButton.class);
    viewReserve = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onReserveClick();
      }
    });
  }

  @Override
  public void unbind() {
    PrintingStartActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.reserveButton = null;

    // The listener is removed through the kept view, since the activity field was set to null
    // above.
    viewReserve.setOnClickListener(null);
    viewReserve = null;
  }
}
