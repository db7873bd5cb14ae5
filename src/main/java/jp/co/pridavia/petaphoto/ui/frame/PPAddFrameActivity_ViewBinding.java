/*
 * Binds the frame activity's image view, size bar and colour list to the views with matching ids
 * in the inflated layout, failing if any is missing. unbind nulls those fields and its own
 * reference to the activity.
 */
package jp.co.pridavia.petaphoto.ui.frame;

import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import io.fogl.nenga.R;

public class PPAddFrameActivity_ViewBinding implements Unbinder {
  private PPAddFrameActivity target;

  public PPAddFrameActivity_ViewBinding(PPAddFrameActivity target, View source) {
    this.target = target;

    target.imageView = Utils.findRequiredViewAsType(source, R.id.image_view, "field 'imageView'", ImageView.class);
    target.frameSizeBar = Utils.findRequiredViewAsType(source, R.id.frame_size_bar, "field 'frameSizeBar'", SeekBar.class);
    target.colorListView = Utils.findRequiredViewAsType(source, R.id.color_list_view, "field 'colorListView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    target.imageView = null;
    target.frameSizeBar = null;
    target.colorListView = null;
    target = null;
  }
}
