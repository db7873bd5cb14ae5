/*
 * Fetches stamp and category-icon PNGs from the JSON_STAMPS S3 bucket into a local cache and
 * decodes them as Bitmaps or reads only their sizes. Remote keys take the form folder/name.png,
 * and the local cache file is always stamps-dir/name.png. The class holds no state, so the
 * singleton only shares one instance. Image items of type 0 resolve through this cache by stampID,
 * while types 1 to 3 read their own file path.
 */
package jp.co.pridavia.yearcard.stamp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.S3Object;

import java.io.File;

import jp.co.pridavia.yearcard.ImageStampItem;
import jp.co.pridavia.yearcard.amazonaws.S3Util;
import jp.co.pridavia.yearcard.files.DirectoryPaths;
import jp.co.pridavia.yearcard.files.JsonUtils;
import jp.co.pridavia.yearcard.files.ParameterSync;
import jp.co.pridavia.yearcard.graphics.BitmapLoader;
import jp.co.pridavia.yearcard.graphics.TemplateBitmapLoader;
import jp.co.pridavia.yearcard.jsondata.bean.ImageStampList;
import jp.co.pridavia.yearcard.jsondata.bean.StampCategoryList;

import org.json.JSONObject;

public class StampImageManager {

	private static StampImageManager instance;

	public static StampImageManager getInstance() {
		if (instance == null) {
			instance = new StampImageManager();
		}
		return instance;
	}

	/**
	 * Reads only the header of the cached stamp, so no pixel memory is allocated; a missing or
	 * unreadable file gives no real dimensions.
	 */
	private Point readStampSize(final Context context, final String name) {
		final BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		String path = getCachedStampPath(context, name);
		BitmapFactory.decodeFile(path, opts);
		return new Point(opts.outWidth, opts.outHeight);
	}

	/**
	 * getStampPath builds the same path as getCachedStampPath, so this deletes the cached PNG; the
	 * result is false when nothing was deleted.
	 */
	public boolean deleteStampFile(final Context context, final String id) {
		String path = getStampPath(context, id);
		File file = new File(path);
		return file.delete();
	}

	public boolean deleteCachedStamp(final Context context, final String id) {
		String path = getCachedStampPath(context, id);
		File file = new File(path);
		return file.delete();
	}

	/**
	 * Category xmas reads key xmas/icon.png and is cached as stamps-dir/xmas.png, so icons of
	 * different categories do not overwrite each other.
	 */
	public Bitmap loadCategoryIcon(Context context, StampCategoryList.Data data) {
		String name = data.category;
		return downloadStampImage(context, name, "icon", name);
	}

	public Bitmap loadStampImage(final Context context, final String folder, final String name) {
		return downloadStampImage(context, folder, name, name);
	}

	/**
	 * The key is built from folder and name, but the cache file is named from fname. An
	 * AmazonClientException from getObject gives null; otherwise the result is whatever
	 * S3Util.downloadBitmap returns for the object and cache path.
	 */
	public Bitmap downloadStampImage(final Context context, final String folder, final String name, final String fname) {
		Bitmap bitmap;

		AmazonS3 s3 = S3Util.createS3Client(context);
		String bucket = S3Util.getBucketPath(S3Util.BucketType.JSON_STAMPS);
		String key = folder + File.separator + String.format("%s.png", name);

		S3Object s3o;
		try {
			s3o = s3.getObject(new GetObjectRequest(bucket, key));
		} catch (AmazonClientException e) {
			e.printStackTrace();
			return null;
		}

		String path = getCachedStampPath(context, fname);
		bitmap = S3Util.downloadBitmap(s3o, path);
		return bitmap;
	}

	public Bitmap loadStampBitmap(Context context, ImageStampItem item) {
		Bitmap bitmap = null;
		// Type 0 reads the cached stamp by stampID, types 1 to 3 decode item.path at full size,
		// and any other type returns null.
		switch (item.type) {
			case 0:
				bitmap = loadCachedStamp(context, item.stampID);
				break;
			case 1:
				bitmap = BitmapFactory.decodeFile(item.path);
				break;
			case 2:
				bitmap = BitmapFactory.decodeFile(item.path);
				break;
			case 3:
				bitmap = BitmapFactory.decodeFile(item.path);
				break;
		}
		return bitmap;
	}

	public String getStampPath(Context context, String name) {
		return DirectoryPaths.getStampsDir(context) + File.separator + String.format("%s.png", name);
	}

	public Bitmap loadCachedStamp(final Context context, final String name) {
		return loadSampledStamp(context, name, null);
	}

	/**
	 * A null imageSize decodes at full size; otherwise a bounds-only pass feeds
	 * BitmapLoader.calculateInSampleSize with a square imageSize by imageSize target. A missing
	 * file gives null.
	 */
	public Bitmap loadSampledStamp(final Context context, final String name, final Integer imageSize) {
		String path = getCachedStampPath(context, name);
		File file = new File(path);
		Bitmap bitmap = null;
		if (file.exists()) {
			if (imageSize == null) {
				bitmap = BitmapFactory.decodeFile(path);
			} else {
				final BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, opts);

				// This flag must be reset, because a decode with inJustDecodeBounds still true
				// returns no bitmap.
				opts.inJustDecodeBounds = false;
				opts.inSampleSize = BitmapLoader.calculateInSampleSize(opts, imageSize, imageSize);

				bitmap = BitmapFactory.decodeFile(path, opts);
			}
		}
		return bitmap;
	}

	/**
	 * The list is taken from data itself first, then from ParameterSync, and from the bundled
	 * asset parameters/<data.json> when ParameterSync returns null.
	 */
	public ImageStampList loadImageStampList(Context context, StampCategoryList.Data data) {
		ImageStampList List;

		List = data.getImageStampList();
		if (List != null) {
			return List;
		}

		JSONObject json = ParameterSync.loadParameters(context, data.json);
		if (json == null) {
			json = JsonUtils.readAssetJson(context, "parameters/" + data.json);
		}
		List = ImageStampList.fromJson(json);
		return List;
	}

	public Point getStampItemSize(Context context, ImageStampItem item) {
		switch (item.type) {
			case 0:
				return readStampSize(context, item.stampID);
			case 1:
			case 2:
			case 3:
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(item.path, opts);
				return new Point(opts.outWidth, opts.outHeight);
		}
		return null;
	}

	public String getCachedStampPath(Context context, String name) {
		return DirectoryPaths.getStampsDir(context) + File.separator + String.format("%s.png", name);
	}

	public Point getThumbnailSize(Context context, String id, int size) {
		String path = getThumbnailPath(context, id, size);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(path, opts);
		return new Point(opts.outWidth, opts.outHeight);
	}

	/**
	 * The thumbnail and preview lookups differ only in the type number passed to findCachedFile.
	 */
	public String getThumbnailPath(Context context, String id, int size) {
		return TemplateBitmapLoader.findCachedFile(context, id, 4,
				size, null);
	}

	public Point getPreviewSize(Context context, String id, int size) {
		String path = getPreviewPath(context, id, size);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(path, opts);
		return new Point(opts.outWidth, opts.outHeight);
	}

	public String getPreviewPath(Context context, String id, int size) {
		return TemplateBitmapLoader.findCachedFile(context, id, 5,
				size, null);
	}

	/**
	 * A stamp is valid only when its cached file exists and its header decodes to a positive width
	 * and height.
	 */
	public boolean isValidStamp(Context context, String name) {
		String path = getCachedStampPath(context, name);

		File cached = new File(path);
		boolean isValid = false;
		if (cached.exists()) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, opts);
			if (opts.outHeight > 0 && opts.outWidth > 0) {
				isValid = true;
			}
		}

		return isValid;
	}

	/**
	 * Uses the same category/name.png key and the same cached path as downloadStampImage, and
	 * leaves the transfer to S3Util.syncObjectToFile.
	 */
	public void uploadStampImage(Context context, String category, String name) {
		String bucket = S3Util.getBucketPath(S3Util.BucketType.JSON_STAMPS);
		String key = category + File.separator + String.format("%s.png", name);
		String path = getCachedStampPath(context, name);
		S3Util.syncObjectToFile(context, bucket, key, path);
	}
}
