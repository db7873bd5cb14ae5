/*
 * Binds the eraser activity's fields and handlers to views in the inflated layout. Each required
 * view is looked up by id and assigned to the activity's package-private fields. Click listeners
 * call onUndoClick and onRedoClick, and touch listeners on both buttons call onTouchButton. The
 * two button views are kept so unbind can detach their listeners and drop every reference to the
 * activity and its views.
 */
package jp.co.pridavia.petaphoto.ui.eraser;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rm.freedrawview.FreeDrawView;

import io.fogl.nenga.R;

public class PPEditEraserActivity_ViewBinding implements Unbinder {
  private PPEditEraserActivity target;

  private View undoButtonView;

  private View redoButtonView;

  /**
   * The suppression covers the lint warning about touch listeners on views that are also
   * clickable.
   */
  @SuppressLint("ClickableViewAccessibility")
  public PPEditEraserActivity_ViewBinding(final PPEditEraserActivity target, View source) {
    this.target = target;

    target.imageView = Utils.findRequiredViewAsType(source, R.id.image_view, "field 'imageView'", ImageView.class);
    target.drawView = Utils.findRequiredViewAsType(source, R.id.draw_view, "field 'drawView'", FreeDrawView.class);
    View view;
    // The lookup fails with an error naming the field and methods if the id is not in the layout.
    view = Utils.findRequiredView(source, R.id.undo_button, "field 'undoButton', method 'onUndoClick', and method 'onTouchButton'");
    target.undoButton = Utils.castView(view, R.id.undo_button, "field 'undoButton'", ImageButton.class);
    undoButtonView = view;
    // ButterKnife's debouncing listener ignores further clicks arriving in quick succession, so
    // one tap performs one undo.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onUndoClick();
      }
    });
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // onTouchButton returns false, so the click listener still receives the tap.
        return target.onTouchButton(v, event);
      }
    });
    view = Utils.findRequiredView(source, R.id.redo_button, "field 'redoButton', method 'onRedoClick', and method 'onTouchButton'");
    target.redoButton = Utils.castView(view, R.id.redo_button, "field 'redoButton'", ImageButton.class);
    redoButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onRedoClick();
      }
    });
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return target.onTouchButton(v, event);
      }
    });
    target.eraserSizeBar = Utils.findRequiredViewAsType(source, R.id.eraser_size_bar, "field 'eraserSizeBar'", SeekBar.class);
  }

  @Override
  public void unbind() {
    target.imageView = null;
    target.drawView = null;
    target.undoButton = null;
    target.redoButton = null;
    target.eraserSizeBar = null;
    target = null;
    // Removing the listeners drops the anonymous classes, which hold the activity through the
    // captured target.
    undoButtonView.setOnClickListener(null);
    undoButtonView.setOnTouchListener(null);
    undoButtonView = null;
    redoButtonView.setOnClickListener(null);
    redoButtonView.setOnTouchListener(null);
    redoButtonView = null;
  }
}
