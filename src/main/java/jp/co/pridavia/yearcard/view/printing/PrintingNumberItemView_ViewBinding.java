/*
 * Connects PrintingNumberItemView.textView to the text view with id text_printing_number_item and
 * clears that reference on unbind.
 */
package jp.co.pridavia.yearcard.view.printing;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import io.fogl.nenga.R;

public class PrintingNumberItemView_ViewBinding implements Unbinder {
  private PrintingNumberItemView target;

  public PrintingNumberItemView_ViewBinding(PrintingNumberItemView target, View source) {
    this.target = target;

    // ButterKnife's findRequiredViewAsType fails with an exception if the view is absent or is not
    // a TextView.
    target.textView = Utils.findRequiredViewAsType(source, R.id.text_printing_number_item, "field 'textView'", TextView.class);
  }

  @Override
  public void unbind() {
    PrintingNumberItemView target = this.target;
    // unbind works once: the first call nulls target, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.textView = null;
  }
}
