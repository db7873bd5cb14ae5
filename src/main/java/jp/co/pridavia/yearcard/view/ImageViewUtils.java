/*
 * Static helpers for an ImageView's bitmap. clearImage detaches the image and then recycles the
 * bitmap it held, getImageSize reports the drawable's size after the view's image matrix has been
 * applied, and fitToBitmap sizes the view's layout to its bitmap.
 */
package jp.co.pridavia.yearcard.view;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * 画像ビューのユーティリティクラス
 */
public class ImageViewUtils {

    /**
     * 画像をクリアする
     *
     * @param view 対象ImageView
     */
    public static void clearImage(ImageView view) {
        // The bitmap is captured before the view lets go of it; afterwards it could no longer be
        // reached through the view.
        Bitmap image = ImageViewUtils.getBitmap(view);
        // 画像を外す
        view.setImageBitmap(null);
        view.setImageDrawable(null);
        // 画像の開放
        if (image != null) {
            // Recycling comes only after both setters have detached the image, so the view never
            // draws a recycled bitmap.
            image.recycle();
        }
    }

    /**
     * ImageViewのBitmapを取得する
     *
     * @param imageView イメージビュー
     * @return ビットマップ
     */
    public static Bitmap getBitmap(ImageView imageView) {
        Bitmap bmp = null;

        Drawable drawable = imageView.getDrawable();
        // Only a BitmapDrawable yields a bitmap; any other drawable, or none, gives null.
        if (drawable != null && (drawable instanceof BitmapDrawable)) {
            bmp = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        }

        return bmp;
    }

    /**
     * 画像ビューの画像サイズを算出する
     *
     * @param imageView ImageView
     * @return サイズ
     */
    public static PointF getImageSize(ImageView imageView) {
        if (imageView.getDrawable() == null) {
            return null;
        }

        RectF limit = new RectF();

        limit.right = limit.left + imageView.getDrawable().getIntrinsicWidth();
        limit.bottom = limit.top + imageView.getDrawable().getIntrinsicHeight();

        // Maps the intrinsic bounds through the view's matrix; for example a 100x50 drawable under
        // a 2x scale matrix reports 200x100.
        imageView.getImageMatrix().mapRect(limit);

        return new PointF(limit.width(), limit.height());
    }

    /**
     * ImageViewの大きさをBitmapの大きさに合わせる。
     *
     * @param imageView イメージビュー
     */
    public static void fitToBitmap(ImageView imageView) {
        Bitmap bmp = getBitmap(imageView);
        // Needs a BitmapDrawable in the view, because getBitmap returns null otherwise and
        // getWidth would then be called on null.
        LayoutUtils.setLayoutSize(imageView, bmp.getWidth(), bmp.getHeight());
    }

}
