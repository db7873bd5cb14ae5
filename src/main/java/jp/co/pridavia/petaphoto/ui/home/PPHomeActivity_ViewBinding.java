/*
 * Connects PPHomeActivity to its layout. It looks up the preview ImageView and the three edit
 * buttons in the content view. Each button's clicks go through a debouncing listener to that
 * button's own handler, and all three buttons' touches go to onTouchButton. Utils.findRequiredView
 * throws if an id is absent, and the quoted description names what needed that view. unbind undoes
 * all of this, clearing the activity's imageView, detaching every listener and dropping the view
 * references.
 */
package jp.co.pridavia.petaphoto.ui.home;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import io.fogl.nenga.R;

public class PPHomeActivity_ViewBinding implements Unbinder {
  /**
   * Held so unbind can clear the activity's imageView field.
   */
  private PPHomeActivity activity;

  private View eraserButton;
  private View clipButton;
  private View addFrameButton;

  /**
   * The lint check is suppressed because touch listeners are set without a performClick call.
   * onTouchButton returns false, so the click path still runs.
   */
  @SuppressLint("ClickableViewAccessibility")
  public PPHomeActivity_ViewBinding(PPHomeActivity activity, View contentView) {
    this.activity = activity;
    activity.imageView = Utils.findRequiredViewAsType(contentView, R.id.image_view, "field 'imageView'", ImageView.class);
    this.eraserButton = Utils.findRequiredView(contentView, R.id.edit_eraser_button, "method 'onEraserClick' and method 'onTouchButton'");
    // DebouncingOnClickListener ignores rapid repeat clicks, so a double tap does not start the
    // editor twice.
    this.eraserButton.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) { activity.onEraserClick(); }
    });
    this.eraserButton.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View p0, MotionEvent p1) {
        return activity.onTouchButton(p0, p1);
      }
    });
    this.clipButton = Utils.findRequiredView(contentView, R.id.edit_clip_button, "method 'onClipClick' and method 'onTouchButton'");
    this.clipButton.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) { activity.onClipClick(); }
    });
    this.clipButton.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View p0, MotionEvent p1) {
        return activity.onTouchButton(p0, p1);
      }
    });
    this.addFrameButton = Utils.findRequiredView(contentView, R.id.add_frame_button, "method 'onAddFrameClick' and method 'onTouchButton'");
    this.addFrameButton.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) { activity.onAddFrameClick(); }
    });
    this.addFrameButton.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View p0, MotionEvent p1) {
        return activity.onTouchButton(p0, p1);
      }
    });
  }

  @Override
  public void unbind() {
    // unbind must run only once: a second call dereferences the nulled activity and throws
    // NullPointerException.
    this.activity.imageView = null;
    this.activity = null;
    // Both listeners are removed before the reference is dropped, so the views no longer point
    // back to the activity.
    this.eraserButton.setOnClickListener(null);
    this.eraserButton.setOnTouchListener(null);
    this.eraserButton = null;
    this.clipButton.setOnClickListener(null);
    this.clipButton.setOnTouchListener(null);
    this.clipButton = null;
    this.addFrameButton.setOnClickListener(null);
    this.addFrameButton.setOnTouchListener(null);
    this.addFrameButton = null;
  }
}
