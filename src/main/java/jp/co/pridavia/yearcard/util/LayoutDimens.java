/*
 * Reads pixel dimensions from integer resources, chosen by an orientation argument: print frame,
 * print area, silver area, SNS card, stamp move range and template. Each size getter returns the
 * height resource for orientation 0 and the width resource for any other value. Its Swapped
 * partner returns the other axis, so the two calls together give both sides of one rectangle. The
 * silver offset getters pair the x and y resources the same way. Display size and status bar
 * height are read from an Activity.
 */
package jp.co.pridavia.yearcard.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;

import io.fogl.nenga.R;

/**
 * レイアウトに共通的に使用される寸法の取得を行う
 *
 */
public class LayoutDimens {

  /** ワーク用矩形 */
  private static final Rect tmpRect = new Rect();

  /**
   * 画面の実寸法を取得します
   *
   * @param activity アクティビティ
   */
  public static Point getDisplaySize(Activity activity) {
    Point size = new Point();
    // getSize fills the Point in place; a new Point is made per call, so callers may keep the
    // returned value.
    activity.getWindowManager().getDefaultDisplay().getSize(size);
    return size;
  }

  /**
   * プリントフレーム寸法を取得
   *
   * @param orientation 0 or 1
   * @param context Context
   */
  public static int getPrintFrameSize(Context context, int orientation) {
      // Any orientation other than 0 takes the width branch, not only 1. For example, 1 returns
      // common_print_frame_width_px.
      if (orientation == 0) {
          return context.getResources().getInteger(R.integer.common_print_frame_height_px);
      } else {
          return context.getResources().getInteger(R.integer.common_print_frame_width_px);
      }
  }

  /**
   * For orientation 0 this returns the x offset; otherwise it returns the y offset.
   * getSilverDiffForY mirrors it, so the axes exchange when orientation is not 0.
   */
  public static int getSilverDiffForX(Context context, int orientation) {
      if (orientation == 0) {
          return context.getResources().getInteger(R.integer.common_print_frame_silver_diff_x);
      } else {
          return context.getResources().getInteger(R.integer.common_print_frame_silver_diff_y);
      }
  }

  public static int getSilverDiffForY(Context context, int orientation) {
      if (orientation == 0) {
          return context.getResources().getInteger(R.integer.common_print_frame_silver_diff_y);
      } else {
          return context.getResources().getInteger(R.integer.common_print_frame_silver_diff_x);
      }
  }

  /**
   * The opposite axis to getPrintFrameSize: width for 0 and height otherwise.
   */
  public static int getPrintFrameSizeSwapped(Context context, int orientation) {
    if (orientation == 0) {
      return context.getResources().getInteger(R.integer.common_print_frame_width_px);
    } else {
      return context.getResources().getInteger(R.integer.common_print_frame_height_px);
    }
  }

  /**
   * プリント寸法を取得
   *
   * @param orientation 0 or 1
   * @param context Context
   */
  public static int getPrintSize(Context context, int orientation) {
    // Same orientation rule as the frame size, applied to the print area resources.
    if (orientation == 0) {
      return context.getResources().getInteger(R.integer.common_print_height_px);
    } else {
      return context.getResources().getInteger(R.integer.common_print_width_px);
    }
  }

  /**
   * The opposite axis to getPrintSize.
   */
  public static int getPrintSizeSwapped(Context context, int orientation) {
      if (orientation == 0) {
          return context.getResources().getInteger(R.integer.common_print_width_px);
      } else {
          return context.getResources().getInteger(R.integer.common_print_height_px);
      }
  }

  /**
   * The silver area follows the same rule: height for 0, width otherwise; the Swapped variant
   * below reverses it.
   */
  public static int getSilverSize(Context context, int orientation) {
      if (orientation == 0) {
          return context.getResources().getInteger(R.integer.common_silver_height_px);
      } else {
          return context.getResources().getInteger(R.integer.common_silver_width_px);
      }
  }

  public static int getSilverSizeSwapped(Context context, int orientation) {
      if (orientation == 0) {
          return context.getResources().getInteger(R.integer.common_silver_width_px);
      } else {
          return context.getResources().getInteger(R.integer.common_silver_height_px);
      }
  }

  /**
   * SNS card height for 0 and width otherwise; getSnsCardSizeSwapped gives the other side.
   */
  public static int getSnsCardSize(Context context, int orientation) {
        if (orientation == 0) {
            return context.getResources().getInteger(R.integer.sns_card_height_px);
        } else {
            return context.getResources().getInteger(R.integer.sns_card_width_px);
        }
  }

    public static int getSnsCardSizeSwapped(Context context, int orientation) {
        if (orientation == 0) {
            return context.getResources().getInteger(R.integer.sns_card_width_px);
        } else {
            return context.getResources().getInteger(R.integer.sns_card_height_px);
        }
    }

  /**
   * The stamp move range follows the same height/width rule; its Swapped partner returns the other
   * axis.
   */
  public static int getStampMoveSize(Context context, int orientation) {
      if (orientation == 0) {
          return context.getResources().getInteger(R.integer.common_stamp_move_height_px);
      } else {
          return context.getResources().getInteger(R.integer.common_stamp_move_width_px);
      }
  }

  public static int getStampMoveSizeSwapped(Context context, int orientation) {
      if (orientation == 0) {
          return context.getResources().getInteger(R.integer.common_stamp_move_width_px);
      } else {
          return context.getResources().getInteger(R.integer.common_stamp_move_height_px);
      }
  }

  /**
   * ステータスバーの高さを取得（キャッシュなし）
   *
   * @param activity アクティビティ
   */
  public static int getStatusBarHeight(Activity activity) {
    // The top edge of the window's visible frame is taken as the status bar height. It is measured
    // on every call, with nothing cached.
    activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(tmpRect);
    return tmpRect.top;
  }

  /**
   * Template height for 0 and width otherwise; getTemplateSizeSwapped returns the other side.
   */
  public static int getTemplateSize(Context context, int orientation) {
        if (orientation == 0) {
            return context.getResources().getInteger(R.integer.common_template_height_px);
        } else {
            return context.getResources().getInteger(R.integer.common_template_width_px);
        }
  }

  public static int getTemplateSizeSwapped(Context context, int orientation) {
      if (orientation == 0) {
          return context.getResources().getInteger(R.integer.common_template_width_px);
      } else {
          return context.getResources().getInteger(R.integer.common_template_height_px);
      }
  }
}
