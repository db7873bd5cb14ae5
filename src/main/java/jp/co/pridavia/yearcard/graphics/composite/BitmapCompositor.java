/*
 * Provides Canvas-based compositing helpers that draw a stamp over a base bitmap in place,
 * optionally rotated, transformed or blended with a Porter-Duff mode. It also handles storage of
 * finished cards. Thumbnails live in app-internal files named after the template. Card images are
 * flattened onto white, saved as JPEG, and encrypted with Blowfish under a fixed key.
 * loadCardImage reverses that by decrypting with the same key and decoding. The drawing helpers
 * change and return the bitmap they are given, so that bitmap must be mutable.
 */
package jp.co.pridavia.yearcard.graphics.composite;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.co.pridavia.yearcard.crypto.CryptoUtil;
import jp.co.pridavia.yearcard.graphics.BitmapUtil;
import jp.co.pridavia.yearcard.storage.FileUtil;

public final class BitmapCompositor {

	/**
	 * Draws the stamp with its top-left corner at point, with anti-aliasing and bitmap filtering
	 * for smooth edges.
	 */
	public static Bitmap drawOver(final Bitmap baseImage, final Bitmap stamp, final Point point) {
		final Canvas canvas = new Canvas(baseImage);
		final Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);

		// 指定位置に張り付ける
		canvas.drawBitmap(stamp, point.x, point.y, paint);

		return baseImage;
	}

	public static Bitmap drawRotated(final Bitmap baseImage, final Bitmap stamp, final Point point, final float degree) {
		final Canvas canvas = new Canvas(baseImage);
		final Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);

		canvas.save();

		// The pivot is the stamp's centre, found with integer division. A 101-pixel-wide stamp at
		// x 10 pivots at x 60.
		canvas.rotate(degree, point.x + stamp.getWidth() / 2, point.y + stamp.getHeight() / 2);

		canvas.drawBitmap(stamp, point.x, point.y, paint);

		canvas.restore();

		return baseImage;
	}

	/**
	 * Unlike drawOver, bitmap filtering is not turned on here.
	 */
	public static Bitmap drawWithXfermode(final Bitmap baseImage, final Bitmap stamp, final Point point,
			final Xfermode xfermode) {

		final Canvas canvas = new Canvas(baseImage);
		final Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setXfermode(xfermode);

		// 指定位置に張り付ける
		canvas.drawBitmap(stamp, point.x, point.y, paint);

		return baseImage;
	}

	public static void deleteThumbnail(final Context context, final String templateName) {
		context.deleteFile(thumbnailName(templateName));
	}

	/**
	 * For example, template "abc" gives "card_thumb_abc.png".
	 */
	private static String thumbnailName(final String templateName) {
		return String.format("card_thumb_%1$s.png", templateName);
	}

	public static Bitmap loadThumbnail(final Context context, final String templateName) {
		return BitmapUtil.loadInternalBitmap(context, thumbnailName(templateName));
	}

	public static Point getThumbnailSize(final Context context, final String templateName) {
		return BitmapUtil.readImageSize(context, thumbnailName(templateName));
	}

	/**
	 * Always reads page 0 of the given id and suffix. It returns null if the file is missing or
	 * reading fails.
	 */
	public static Bitmap loadCardImage(final Context context, final int groupVersionId, final String suffix) {
		final String path = FileUtil.buildOrderFilePath(
			context,
			groupVersionId,
			0,
			suffix
			);
		final File file = new File(path);

		if (!file.exists()) {
			return null;
		}

		FileInputStream fis = null;
		ByteArrayOutputStream fos = null;

		Bitmap bitmap = null;
		try {
			fis = new FileInputStream(file);
			fos = new ByteArrayOutputStream();
			final byte[] buf = new byte[1024];
			int len = -1;
			// Copies the whole file into memory in 1024-byte chunks, because decryption works on
			// the complete byte array.
			while (true) {
				len = fis.read(buf);
				if (len == -1) {
					break;
				}
				fos.write(buf, 0, len);
			}

			final byte[] result = CryptoUtil.decryptBlowfishBytes("YOUR_CARD_RESOURCE_KEY", fos.toByteArray());
			bitmap = BitmapFactory.decodeByteArray(result, 0, result.length);

		} catch (final IOException e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (final IOException e) {
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (final IOException e) {
				}
			}
		}

		return bitmap;
	}

	/**
	 * Writes an unencrypted JPEG through the order output stream. An IOException is printed, and
	 * the stream is still closed.
	 */
	public static void saveCardJpeg(final Context context, final int orderIdNo, final int groupVersionId,
			final Bitmap cardImage) {
		FileOutputStream fos = null;

		try {
			fos = FileUtil.openOrderOutputStream(context, orderIdNo, groupVersionId);

			final Bitmap saveBmp = BitmapUtil.centerOnColor(cardImage, cardImage.getWidth(), cardImage.getHeight(), -1);
			// JPEG stores no alpha channel, so the card is first drawn on white.
			saveBmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);

		} catch (final IOException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (final IOException e) {
				}
			}
		}
	}

	public static void saveThumbnail(final Context context, final String templateName, final Bitmap cardBitmap) {
		BitmapUtil.saveToInternalFile(context, cardBitmap, thumbnailName(templateName));
	}

	/**
	 * Makes sure the print directory exists before opening the stream. The card is then flattened
	 * onto white, compressed to JPEG at quality 100 in memory, encrypted, and written in one call.
	 */
	public static void saveEncryptedCard(final Context context, final int layoutId, final Bitmap newBitmap,
			final String suffix) {
		final File dir = new File(FileUtil.getPrintDirectory(context));
		if (!dir.exists()) {
			dir.mkdirs();
		}

		FileOutputStream fos = null;
		ByteArrayOutputStream baos = null;
		try {
			fos = FileUtil.openOrderOutputStreamWithSuffix(
				context,
				layoutId,
				0,
				suffix
				);

			baos = new ByteArrayOutputStream();
			BitmapUtil.centerOnColor(
				newBitmap,
				newBitmap.getWidth(),
				newBitmap.getHeight(),
				-1
				).compress(
				Bitmap.CompressFormat.JPEG,
				100,
				baos
				);

			fos.write(CryptoUtil.encryptBlowfishBytes(
				"YOUR_CARD_RESOURCE_KEY",
				baos.toByteArray()
				));

		} catch (final IOException e) {
			e.printStackTrace();
			// A partial file would not decrypt; without it, the loaders render the card again.
			new File(FileUtil.buildOrderFilePath(context, layoutId, 0, suffix)).delete();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (final IOException e) {
				}
			}
			if (baos != null) {
				try {
					baos.close();
				} catch (final IOException e) {
				}
			}
		}
	}

	/**
	 * Draws the image into a scratch bitmap the size of the base, then draws that scratch onto the
	 * base with SRC_IN. The base then shows the image only where both the base and the image had
	 * alpha; everything else becomes transparent.
	 */
	public static Bitmap drawTransformed(Bitmap baseImage, Bitmap image, int deg, float scale, int left, int top) {
		final Bitmap dstBmp = Bitmap.createBitmap(baseImage.getWidth(), baseImage.getHeight(), Bitmap.Config.ARGB_8888);

		final Canvas canvas = new Canvas(dstBmp);
		final Paint paint = new Paint();

		paint.setAntiAlias(true);
		Matrix matrix = new Matrix();
		// The order is rotate, then scale (both about the image centre), then translate. For a
		// 200x100 image with scale 0.5, left 10 and top 20, the centre (100,50) stays fixed
		// through the first two steps and ends at (110,70).
		matrix.postRotate(deg, image.getWidth() / 2.0f, image.getHeight() / 2.0f);
		matrix.postScale(scale, scale, image.getWidth() / 2.0f, image.getHeight() / 2.0f);
		matrix.postTranslate(left, top);
		canvas.drawBitmap(image, matrix, paint);

		final Canvas destCanvas = new Canvas(baseImage);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		destCanvas.drawBitmap(dstBmp, 0f, 0f, paint);

		// The scratch bitmap is recycled here because nothing outside this method refers to it.
		dstBmp.recycle();

		return baseImage;
	}

	/**
	 * With SRC_OUT, each source pixel becomes the mask pixel scaled by one minus the source's
	 * alpha. Where the source was opaque the result is cleared, and where it was transparent the
	 * mask shows through.
	 */
	public static Bitmap maskWithBitmap(final Bitmap source, final Bitmap maskBitmap) {
		source.setHasAlpha(true);

		final Canvas canvas = new Canvas(source);
		final Paint paint = new Paint();
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
		paint.setAntiAlias(true);

		canvas.drawBitmap(maskBitmap, 0.0f, 0.0f, paint);

		return source;
	}

	/**
	 * Uses the same SRC_OUT rule with a solid colour over the whole bitmap. Transparent pixels
	 * take the colour, and opaque pixels are cleared.
	 */
	public static Bitmap fillColor(final Bitmap source, final int color) {
		source.setHasAlpha(true);

		final Canvas canvas = new Canvas(source);
		final Paint paint = new Paint();
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
		paint.setColor(color);
		paint.setAntiAlias(true);

		canvas.drawRect(0, 0, source.getWidth(), source.getHeight(), paint);

		return source;
	}

}
