/*
 * Finds, downloads and decodes the image layers of a greeting-card template. Disk layers are
 * looked up first in the shared samples directory and then in the template's own directory. The
 * matching file is chosen by a kind word taken from the layer type and an optional page suffix,
 * then decoded into a Bitmap. downloadSample fetches a sample image from S3 when no local copy
 * exists and caches it under the path that getSamplePath returns. A file that fails to decode
 * causes the template's sample file to be deleted.
 */
package jp.co.pridavia.yearcard.graphics;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectInputStream;

import io.fogl.nenga.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.co.pridavia.yearcard.Cancellable;
import jp.co.pridavia.yearcard.amazonaws.S3Util;
import jp.co.pridavia.yearcard.files.DirectoryPaths;
import jp.co.pridavia.yearcard.graphics.composite.BitmapCompositor;
import jp.co.pridavia.yearcard.jsondata.bean.ChildCategoryList;
import jp.co.pridavia.yearcard.jsondata.bean.GroupVersions;

public final class TemplateBitmapLoader {

	/**
	 * Options for loadBitmapWithOptions; mutable is passed to BitmapFactory as inMutable and
	 * defaults to an immutable decode.
	 */
	public static class LoadOptions {
		public boolean mutable = false;
	}

	public static Bitmap loadBitmap(final Context context, final String templateName, final int layerType, final int pageNo, final Cancellable cancellable) {
		final LoadOptions options = new LoadOptions();
		return TemplateBitmapLoader.loadBitmapWithOptions(context, templateName, layerType, pageNo, options, cancellable);
	}

	/**
	 * Returns null if no path is found, the file is missing, the work is cancelled or decoding
	 * fails. Otherwise it returns a bitmap marked as having alpha.
	 */
	public static Bitmap loadBitmapWithOptions(final Context context, final String templateName, final int layerType, final int pageNo, final LoadOptions options, final Cancellable cancellable) {
		String path;
		// Layer type 3 skips the directory search and goes straight to the template's sample file
		// name.
		if (layerType == 3) {
			path = getSamplePath(context, templateName);
		} else {
			path = findCachedFile(context, templateName, layerType, pageNo, cancellable);
		}

		if (path == null) {
			return null;
		}

		final File assetFile = new File(path);
		if (!assetFile.exists()) {
			return null;
		}

		// Cancellation is checked only here, after the lookup and before the costly decode, so a
		// cancel during decoding is not seen.
		if (cancellable != null && cancellable.isCancelled()) {
			return null;
		}

		Bitmap bitmap = null;
		FileInputStream is = null;
		try {
			is = new FileInputStream(path);
			final BitmapFactory.Options factoryOpts = new BitmapFactory.Options();
			factoryOpts.inMutable = options.mutable;
			bitmap = BitmapFactory.decodeStream(is, null, factoryOpts);
		} catch (final IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (final IOException e) {
				}
			}
		}

		// A Canvas cannot wrap an immutable bitmap, so layer type 10 needs options.mutable set.
		// The SRC_OUT fill also leaves formerly opaque mask pixels transparent.
		if (layerType == 10 && bitmap != null) {
			// マスク画像の透明ピクセルを半透明の黒で塗る
			BitmapCompositor.fillColor(bitmap, Color.argb(0x80, 0x00, 0x00, 0x00));
		}

		if (bitmap != null) {
			bitmap.setHasAlpha(true);
		} else {
			// This removes the sample file whatever path was decoded, which for layer 3 is the
			// file that just failed.
			deleteCachedFile(context, templateName);
		}

		return bitmap;
	}

	public static void deleteCachedFile(final Context context, final String templateName) {
		final String path = getSamplePath(context, templateName);

		final File assetFile = new File(path);
		if (assetFile.exists()) {
			assetFile.delete();
		}
	}

	/**
	 * Network work must stay off the main thread, so a call from the UI thread returns null at
	 * once. The JPEG-named key in the group directory is tried first, then the PNG-named key. If
	 * both fail, it returns null.
	 */
	public static Bitmap downloadSample(final Context context, final String groupName, final String id) {
		final boolean isUiThread = Thread.currentThread().equals(context.getMainLooper().getThread());
		if (isUiThread) {
			return null;
		}

		final AmazonS3 s3Client = S3Util.createS3Client(context);
		final Resources res = context.getResources();
		final String groupDirName = GroupVersions.convertGroupDirName(groupName);

		final String samplePath = groupDirName + File.separator + res.getString(R.string.file_name_template_sample_no_jpg, id);
		final String templateName = ChildCategoryList.toTemplateNameFromStringId(id);

		final String bucketPath = S3Util.getBucketPath(S3Util.BucketType.JSON_GROUPS);
		S3Object sample;

		try {
			sample = s3Client.getObject(new GetObjectRequest(bucketPath, samplePath));
		} catch (final AmazonClientException e) {
			final String samplePngPath = groupDirName + File.separator + res.getString(R.string.file_name_template_sample_no_png, id);

			try {
				sample = s3Client.getObject(new GetObjectRequest(bucketPath, samplePngPath));
			} catch (final AmazonClientException ignore) {
				ignore.printStackTrace();
				return null;
			}
		}

		final String localPath = getSamplePath(context, templateName);
		// Creates the samples directory so the background write below has somewhere to go.
		new File(localPath).getParentFile().mkdirs();

		Bitmap bitmap = null;
		S3ObjectInputStream is = null;
		try {
			is = sample.getObjectContent();
			final Bitmap decoded = BitmapFactory.decodeStream(is);
			if (decoded != null) {
				// The PNG copy is written on a separate thread, so the caller gets the bitmap
				// without waiting for disk. That thread compresses this same bitmap, so the caller
				// must not recycle it until the write is done.
				new Thread(
						new Runnable() {
							@Override
							public void run() {
								FileOutputStream fos = null;
								try {
									fos = new FileOutputStream(localPath);
									decoded.compress(Bitmap.CompressFormat.PNG, 100, fos);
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
						}
						).start();
				bitmap = decoded;
			}
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (final IOException e) {
				}
			}
		}

		return bitmap;
	}

	/**
	 * Looks in the samples directory first and falls back to the template directory. Within a
	 * directory it takes the first name that matches, in File.list order, which is not sorted. It
	 * returns null when neither directory can be listed or nothing matches.
	 */
	public static String findCachedFile(final Context context, final String templateName, final int layerType, final int pageNo, final Cancellable cancellable) {
		final Resources res = context.getResources();
		final String strId = ChildCategoryList.getTemplateIdFromName(templateName);

		final String templateDirPath = DirectoryPaths.getTemplatesDir(context)
				+ File.separator
				+ res.getString(R.string.file_name_template_base_no, strId);

		final String sampleDirPath = DirectoryPaths.getSamplesDir(context);
		String retPath = null;

		final String kindStr = getKindName(layerType);

		// 先にサンプルのディレクトリを探す
		final String[] sampleDir = (new File(sampleDirPath)).list();
		// File.list returns null when the directory does not exist or cannot be read, so that case
		// counts as no match.
		if (sampleDir != null) {
			for (final String fileName : sampleDir) {
				final String path = matchFileName(fileName, kindStr, pageNo, sampleDirPath);
				if (path != null) {
					retPath = path;
					break;
				}
			}
		}

		if (retPath != null) {
			return retPath;
		}

		// サンプルに無い場合のみテンプレートのディレクトリを探す
		final String[] templateDir = (new File(templateDirPath)).list();
		if (templateDir != null) {
			for (final String fileName : templateDir) {
				final String path = matchFileName(fileName, kindStr, pageNo, templateDirPath);
				if (path != null) {
					retPath = path;
					break;
				}
			}
		}

		if (retPath != null) {
			return retPath;
		}

		return null;
	}

	/**
	 * Returns the joined path when the name contains kindStr, ignoring case. When pageNo is 0 or
	 * more, the name without its extension must also end in "_" plus the page number. For example,
	 * with kind "mask" and page 2, "mask_2.png" matches, while "mask_12.png" and "mask.png" do
	 * not.
	 */
	private static String matchFileName(final String fileName, final String kindStr, final int pageNo, final String templateDirPath) {
		boolean match;
		match = fileName.toLowerCase().contains(kindStr);

		// A negative pageNo turns off the page check, so any file whose name contains the kind
		// word matches.
		if (match && pageNo >= 0) {
			// 拡張子を取る
			match = false;
			final int extPos = fileName.lastIndexOf('.');
			if (extPos >= 0) {
				final String base = fileName.substring(0, extPos);
				if (base.endsWith("_" + Integer.toString(pageNo))) {
					match = true;
				}
			}
		}

		if (match) {
			return templateDirPath + File.separator + fileName;
		}
		return null;
	}

	/**
	 * Builds the local path for the template's sample from the JPEG-named string resource. Both
	 * loading and downloadSample's cache write use this path.
	 */
	public static String getSamplePath(final Context context, final String templateName) {
		final String strId = ChildCategoryList.getTemplateIdFromName(templateName);
		final String templateDirPath = DirectoryPaths.getSamplesDir(context)
				+ File.separator
				+ context.getResources().getString(R.string.file_name_template_sample_no_jpg, strId);

		return templateDirPath;
	}

	/**
	 * Same as getSamplePath but uses the PNG-named resource.
	 */
	public static String getSamplePngPath(final Context context, final String templateName) {
		final String strId = ChildCategoryList.getTemplateIdFromName(templateName);
		final String templateDirPath = DirectoryPaths.getSamplesDir(context)
				+ File.separator
				+ context.getResources().getString(R.string.file_name_template_sample_no_png, strId);

		return templateDirPath;
	}

	/**
	 * The returned word is matched as a substring of file names. Types 2 and 10 share "mask", and
	 * any unlisted type falls back to "base".
	 */
	private static String getKindName(final int layerType) {
		String typeStr;
		switch (layerType) {
		case 1:
			typeStr = "cover";
			break;
		case 2:
		case 10:
			typeStr = "mask";
			break;
		case 3:
			typeStr = "sample";
			break;
		case 4:
			typeStr = "stamp";
			break;
		case 5:
			typeStr = "year";
			break;
		default:
			typeStr = "base";
			break;
		}

		return typeStr;
	}

}
