/*
 * Static helpers that finish an activity or start one for a result, then call
 * overridePendingTransition straight after to swap the default animation for a fixed enter/exit
 * pair.
 */
package jp.co.pridavia.yearcard.activity;

import android.app.Activity;
import android.content.Intent;

import io.fogl.nenga.R;

public final class ActivityTransitions {

  public static void finishWithAlphaTransition(Activity activity) {
    activity.finish();
    activity.overridePendingTransition(
        R.animator.common_alpha_in,
        R.animator.common_alpha_out
    );
  }

  public static void finishWithSlideLeft(Activity activity) {
    activity.finish();
    activity.overridePendingTransition(
        R.animator.common_slide_in_left,
        R.animator.common_slide_out_right
    );
  }

  public static void finishWithSlideTop(Activity activity) {
    activity.finish();
    activity.overridePendingTransition(
        R.animator.common_slide_no_move,
        R.animator.common_slide_out_top
    );
  }

  /**
   * The request code goes unchanged to startActivityForResult, so it comes back in the caller's
   * result callback. The new screen slides in from the right as the current one slides out left.
   */
  public static void startWithSlideRight(Activity activity, Intent intent, int requestCode) {
    activity.startActivityForResult(intent, requestCode);
    activity.overridePendingTransition(
        R.animator.common_slide_in_right,
        R.animator.common_slide_out_left
    );
  }

  public static void startWithSlideBottom(Activity activity, Intent intent, int requestCode) {
    activity.startActivityForResult(intent, requestCode);
    activity.overridePendingTransition(
        R.animator.common_slide_in_bottom,
        R.animator.common_slide_no_move
    );
  }
}
