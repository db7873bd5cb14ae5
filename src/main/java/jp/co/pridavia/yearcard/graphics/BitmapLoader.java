/*
 * Decodes an image file into a Bitmap that is cropped, subsampled, scaled and rotated to the
 * caller's settings. Callers set fields through the setters, then call load or decode. decode asks
 * RegionCalculator for the source rectangle, then decodes it through RotatedRegionLoader or as a
 * whole file (via BitmapFactory, or BitmapUtil's native reader when sourceType is 1), using a
 * power-of-two sample size. It then scales the result to the target and max limits and applies the
 * EXIF rotation last. getBitmap and getScale read the outcome; when the caller's options ask only
 * for bounds, the sizes go into those options and no bitmap is kept.
 */
package jp.co.pridavia.yearcard.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;

import java.io.IOException;

import jp.co.pridavia.yearcard.exif.ExifHelper;

/**
 * BitmapFactory.Optionsよりも詳細にBitmapのサイズ、向きを指定できるようにするクラス。
 * 画像の部分的な読み込みも提供する。
 */
public class BitmapLoader {

    private Bitmap bitmap;
    /**
     * Ratio applied by the last decode; a value of 0 or below makes decode compute it from the
     * limits, while a positive value set with setScale is used as is.
     */
    private float scale = 0;

    // Input parameters

    // 1の場合はBitmapUtilのネイティブ処理で読み込む
    private int sourceType = 0;
    private String path = null;

    private boolean squareCrop;
    /**
     * -1 means the full source width or height in RegionCalculator; both are replaced when
     * squareCrop is set.
     */
    private int requestedWidth = -1;
    private int requestedHeight = -1;
    /**
     * Target size used both for the sample size and for the fit ratio; 0 puts no limit on that
     * axis.
     */
    private int targetWidth = 0;
    private int targetHeight = 0;
    /**
     * -1 is the unset value and becomes 0; only other negative values move the decode window into
     * the source.
     */
    private int offsetX = -1;
    private int offsetY = -1;

    /**
     * These limits are compared against the decode rectangle, not the decoded bitmap; 0 disables
     * each one.
     */
    private int maxWidth;
    private int maxHeight;
    /**
     * Bound and raw sizes are read only by computeSampleSize, which keeps the largest of raw,
     * bound and target on each axis.
     */
    private int boundWidth;
    private int boundHeight;
    /**
     * Any negative value makes RegionCalculator use a scale of 1.
     */
    private double scaleFactor = -1;

    /**
     * Passed on as totalRotation; RegionCalculator swaps the source dimensions only for 90 and
     * 270.
     */
    private int rotation = -1;
    private boolean autoRotate = true;

    private boolean scaleToFit = true;
    private boolean useRegionDecoder = true;
    private boolean cancelled = false;

    private int rawWidth = 0;
    private int rawHeight = 0;

    private boolean extraFlag = false;
    /**
     * Decode rectangle from the last RegionCalculator call, stored before any sample-size
     * division.
     */
    private Rect region = null;

    /**
     * Doubles the sample size while both halved dimensions divided by it stay at least the
     * request, so the decoded image is never smaller than requested. Example: 4000x3000 for
     * 1000x750 halves to 2000x1500; the checks at 1 and 2 pass, so the size doubles to 4, and at 4
     * the width 500 fails, so 4 is returned and decodes to 1000x750. Returns 1 when the image
     * already fits on both axes.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // Half of the height and width
            final int heightRatio = height / 2;
            final int widthRatio = width / 2;

            // Calculate the largest power of 2 that keeps both halved dimensions
            // larger than or equal to the requested height and width.
            while (heightRatio / inSampleSize >= reqHeight
                    && widthRatio / inSampleSize >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Reads only the file header, then asks calculateInSampleSize to keep the largest of the raw,
     * bound and target sizes per axis. Native sources, and a zero or negative size on either axis,
     * give 1, meaning no subsampling.
     */
    private int computeSampleSize() {
        if (sourceType == 1) {
            return 1;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int w = Math.max(Math.max(rawWidth, boundWidth), targetWidth);
        int h = Math.max(Math.max(rawHeight, boundHeight), targetHeight);
        if (w > 0 && h > 0) {
            return calculateInSampleSize(options, w, h);
        } else {
            return 1;
        }
    }

    public void reset() {
    }

    public void setSquareCrop(boolean squareCrop) {
        this.squareCrop = squareCrop;
    }

    public void load() {
        decode(null);
    }

    /**
     * Bitmapをデコードする
     *
     * @param options 大きさ等の計算に用いるBitmapFactory.Optionsパラメータ
     */
    public void decode(BitmapFactory.Options options) {
        // A loader decodes once; in bounds-only mode bitmap stays null, so decode can run again,
        // and it then reuses the stored scale.
        if (bitmap != null) {
            throw new IllegalStateException("Bitmap作成済です");
        }

        // 画像の回転方向を読み込み、90度・270度回転の場合は縦横を入れ替える
        int width = targetWidth;
        int height = targetHeight;
        int autoRotation = 0;
        // Only file sources read EXIF. The swapped width and height feed the fit ratio, which is
        // measured before the bitmap is turned by autoRotation at the end.
        if (autoRotate && sourceType == 0) {
            autoRotation = ExifHelper.getRotationDegrees(path);
            switch (autoRotation) {
            case 0:
            case 180:
                break;
            case 90:
            case 270:
                width = targetHeight;
                height = targetWidth;
                break;
            }
        }

        // デコード時に適用する回転
        int totalRotation = rotation;
        // デコードする画像の範囲を決める。
        RegionCalculator calc = new RegionCalculator();
        DecodeRegion decodeRegion = calc.calculateRegion(
                path, sourceType, squareCrop, requestedWidth, requestedHeight, offsetX, offsetY, totalRotation,
                scaleFactor, extraFlag);
        String decodePath = decodeRegion.path;
        int sourceWidth = decodeRegion.sourceWidth;
        int sourceHeight = decodeRegion.sourceHeight;
        Rect decodeRect = decodeRegion.region;
        double s = decodeRegion.scale;

        // Stored even when the decode is cancelled or fails below.
        region = decodeRect;

        Bitmap src = null;
        // Cancellation is checked only here, after the size read and before any pixel decode.
        if (cancelled) {
            bitmap = null;
            return;
        }

        boolean completed = false;
        if (useRegionDecoder) {

            // デコードする矩形のみ指定してデコード
            RotatedRegionLoader regionLoader = null;
            try {
                regionLoader = RotatedRegionLoader.create(
                        decodePath, sourceType, sourceWidth, sourceHeight, totalRotation);
            } catch (IOException e) {
                // 画像の読み込みに失敗
            }
            // If the region decoder cannot be opened, decode ends with bitmap still null and scale
            // unchanged.
            if (regionLoader == null) {
                return;
            }
            BitmapFactory.Options regionLoaderOptions = new BitmapFactory.Options();
            regionLoaderOptions.inSampleSize = computeSampleSize();
            // With sample size 1 the caller's options go straight to the decoder. Otherwise the
            // rectangle is divided by the sample size, e.g. (0,0,4000,3000) at 4 becomes
            // (0,0,1000,750), and the out sizes are copied back into the caller's options.
            if (regionLoaderOptions.inSampleSize == 1) {
                src = regionLoader.decode(decodeRect, options);
            } else {
                if (options != null) {
                    regionLoaderOptions.inJustDecodeBounds = options.inJustDecodeBounds;
                }
                decodeRect = RectUtil.scale(decodeRect, regionLoaderOptions.inSampleSize);
                src = regionLoader.decode(decodeRect, regionLoaderOptions);
                if (options != null) {
                    options.outWidth = regionLoaderOptions.outWidth;
                    options.outHeight = regionLoaderOptions.outHeight;
                }
            }
            // Marks the region path, whose output is taken as is, without BitmapRotator.
            completed = true;

        } else {

            // Decodes the whole file; decodeRect is used only later, for the maxWidth and
            // maxHeight ratios.
            BitmapFactory.Options regionLoaderOptions = new BitmapFactory.Options();
            regionLoaderOptions.inSampleSize = computeSampleSize();
            if (regionLoaderOptions.inSampleSize == 1) {
                if (sourceType != 1) {
                    src = BitmapFactory.decodeFile(decodePath, options);
                } else {
                    src = BitmapUtil.decodeNativeFile(decodePath, options);
                }
            } else {
                if (options != null) {
                    regionLoaderOptions.inJustDecodeBounds = options.inJustDecodeBounds;
                }
                if (sourceType != 1) {
                    src = BitmapFactory.decodeFile(decodePath, regionLoaderOptions);
                } else {
                    src = BitmapUtil.decodeNativeFile(decodePath,
                            regionLoaderOptions);
                }
                if (options != null) {
                    options.outWidth = regionLoaderOptions.outWidth;
                    options.outHeight = regionLoaderOptions.outHeight;
                }
            }
        }

        Bitmap result = null;
        if (completed) {
            result = src;
        } else if (options != null && options.inJustDecodeBounds) {
            DecodeOptionsRotator rotator = new DecodeOptionsRotator(options, totalRotation);
            rotator.applyRotation(0);
        } else {
            // Whole-file path only; src is recycled only when BitmapRotator returned a different
            // bitmap, so the kept result stays usable.
            BitmapRotator rotator = new BitmapRotator(src, totalRotation);
            rotator.setRotation(0);
            result = rotator.getRotated();
            if (src != result) {
                src.recycle();
            }
        }
        if (scaleToFit) {
            int w;
            int h;
            // In bounds-only mode the sizes come from the options, so no bitmap is needed.
            if (options != null && options.inJustDecodeBounds) {
                w = options.outWidth;
                h = options.outHeight;
            } else {
                if (result != null) {
                    w = result.getWidth();
                    h = result.getHeight();
                } else {
                    // Nothing was decoded, so the loader reports no bitmap and a neutral scale.
                    bitmap = null;
                    scale = 1;
                    return;
                }
            }
            float ratio = Float.MAX_VALUE;
            // Takes the smallest ratio over the nonzero limits, so every limit is met. For
            // example, a 1000x750 result with target 500x500 gives min(0.5, 0.667) = 0.5, which is
            // 500x375. The ratio can exceed 1 and enlarge small images; with no limits it stays 1.
            if (scale <= 0) {
                if (width != 0) {
                    ratio = Math.min(ratio, (float) width / w);
                }
                if (height != 0) {
                    ratio = Math.min(ratio, (float) height / h);
                }
                if (maxWidth != 0) {
                    ratio = Math.min(ratio, (float) maxWidth / decodeRect.width());
                }
                if (maxHeight != 0) {
                    ratio = Math.min(ratio, (float) maxHeight / decodeRect.height());
                }
                if (ratio == Float.MAX_VALUE) {
                    ratio = 1.0f;
                }
            } else {
                ratio = scale;
            }
            // A 1x1 result is never scaled. Bounds mode scales the out sizes, truncated to int by
            // the compound assignment; otherwise a filtered scaled copy replaces result, which is
            // then recycled.
            if (ratio != 1.0f && !(w == 1 && h == 1)) {
                if (options != null && options.inJustDecodeBounds) {
                    options.outWidth *= ratio;
                    options.outHeight *= ratio;
                    bitmap = null;
                } else {
                    Matrix m = new Matrix();
                    m.postScale(ratio, ratio);
                    bitmap = Bitmap.createBitmap(result, 0, 0, w, h, m, true);
                    result.recycle();
                }
            } else {
                bitmap = result;
            }
            new Rect(
                    Math.round(region.left * ratio),
                    Math.round(region.top * ratio),
                    Math.round(region.right * ratio),
                    Math.round(region.bottom * ratio));
            // Stored so getScale reports the ratio used, and a repeat decode reuses it.
            scale = ratio;
        } else {
            bitmap = result;
            new Rect(region.left, region.top, region.right, region.bottom);
            scale = 1;
        }
        // Applied last, after scaling, so the fit above was measured in the unrotated orientation
        // against the swapped targets. For 90 and 270 the caller's out sizes are swapped to the
        // displayed orientation.
        if (autoRotate) {
            if (bitmap != null && (options == null || !options.inJustDecodeBounds)) {
                bitmap = BitmapUtil.rotateBitmap(bitmap, autoRotation, true);
            }
            if (options != null && (autoRotation == 90 || autoRotation == 270)) {
                int swap = options.outWidth;
                options.outWidth = options.outHeight;
                options.outHeight = swap;
            }
        }
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public float getScale() {
        return scale;
    }

    public void setScalingEnabled(boolean scalingEnabled) {
        this.scaleToFit = scalingEnabled;
    }

    public void setDensity(int density) {
        /* Nothing to do. */
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public void setOffsetX(int offset) {
        this.offsetX = offset;
    }

    public void setRawHeight(int i) {
        this.rawHeight = i;
    }

    public void setRawWidth(int i) {
        this.rawWidth = i;
    }

    public void setBoundHeight(int i) {
        this.boundHeight = i;
    }

    public void setBoundWidth(int i) {
        this.boundWidth = i;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setTargetHeight(int vh) {
        this.targetHeight = vh;
    }

    public void setTargetWidth(int vw) {
        this.targetWidth = vw;
    }

    public void setExtraFlag(boolean ef) {
        this.extraFlag = ef;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setAutoRotate(boolean autoRotate) {
        this.autoRotate = autoRotate;
    }

    public void setOffsetY(int offset) {
        this.offsetY = offset;
    }

    public void setUseRegionDecoder(boolean useRegionDecoder) {
        this.useRegionDecoder = useRegionDecoder;
    }

    public void setLogging(boolean logging) {
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

}
