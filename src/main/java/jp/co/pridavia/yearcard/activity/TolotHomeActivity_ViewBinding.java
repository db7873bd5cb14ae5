/*
 * Binds the seven view fields of TolotHomeActivity to views looked up by id under the given
 * source, and unbind clears them again; a binding can be unbound only once.
 */
package jp.co.pridavia.yearcard.activity;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import io.fogl.nenga.R;

public class TolotHomeActivity_ViewBinding implements Unbinder {
  private TolotHomeActivity target;

  public TolotHomeActivity_ViewBinding(TolotHomeActivity target, View source) {
    this.target = target;

    // Each lookup is required: the quoted field name goes into the error raised when the id is
    // absent or the view has another type.
    target.listView = Utils.findRequiredViewAsType(source, R.id.list_home, "field 'listView'", ListView.class);
    target.buttonsLayout = Utils.findRequiredViewAsType(source, R.id.layout_top_buttons, "field 'buttonsLayout'", LinearLayout.class);
    target.newButton = Utils.findRequiredViewAsType(source, R.id.btn_top_new, "field 'newButton'", ImageButton.class);
    // Field and id names differ here and on the next lines; the id decides which view each field
    // gets.
    target.editButton = Utils.findRequiredViewAsType(source, R.id.btn_top_saved, "field 'editButton'", ImageButton.class);
    target.haisouButton = Utils.findRequiredViewAsType(source, R.id.btn_top_haisou, "field 'haisouButton'", ImageButton.class);
    target.atenaButton = Utils.findRequiredViewAsType(source, R.id.btn_top_overview, "field 'atenaButton'", ImageButton.class);
    target.questionButton = Utils.findRequiredViewAsType(source, R.id.btn_top_toiawase, "field 'questionButton'", ImageButton.class);
  }

  @Override
  public void unbind() {
    TolotHomeActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target before the fields makes a second unbind fail with the exception above.
    this.target = null;

    target.listView = null;
    target.buttonsLayout = null;
    target.newButton = null;
    target.editButton = null;
    target.haisouButton = null;
    target.atenaButton = null;
    target.questionButton = null;
  }
}
