/*
 * Runs photos through an image-enhancement engine and stores the output as cache files. enhanceAll
 * runs one EnhanceTask per photo on a fresh five-thread pool and blocks until the shared
 * completion count reaches the number of photos; runInBackground instead submits a single photo to
 * a shared three-thread executor. enhanceItem decodes the cached photo under a static lock, writes
 * it as a temporary PNG and hands it to enhanceFile. enhanceFile analyses and enhances the image
 * into a temporary path, retries in another format when the output is invalid, and then moves it
 * to the path built by cacheFilePath. unpackData and initEngine prepare the engine's data under
 * files/tmp/I2, and a boolean preference records availability.
 */
package jp.co.pridavia.yearcard.enhance;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import jp.co.elsadex.ii.DataDefine;
import jp.co.elsadex.ii.ImageIntelligence;
import jp.co.elsadex.ii.J_AIPII_AnalysisData;
import jp.co.elsadex.ii.J_AIPII_EnhanceParamExtend;
import jp.co.elsadex.ii.ffaipcommon.J_AIP_Image;
import jp.co.pridavia.yearcard.CardImageItem;
import jp.co.pridavia.yearcard.PhotoImageItem;
import jp.co.pridavia.yearcard.card.CardRenderer;
import jp.co.pridavia.yearcard.exif.ExifHelper;
import jp.co.pridavia.yearcard.graphics.BitmapLoader;
import jp.co.pridavia.yearcard.graphics.BitmapUtil;
import jp.co.pridavia.yearcard.storage.FileUtil;
import jp.co.pridavia.yearcard.util.BitmapFileUtil;
import jp.co.pridavia.yearcard.util.zip.ZipUtil;

public final class ImageEnhancer {

	/**
	 * Status 0 means the file was moved into place, 1 means no source was found, 2 means force was
	 * set and the destination exists, and 3 covers failures and is also the placeholder enhanceAll
	 * fills in.
	 */
	public static class EnhanceResult {
		public int status;

		EnhanceResult(int status) {
			this.status = status;
		}
	}

	public static class EnhanceBatch {
		public List<EnhanceResult> results;
	}

	/**
	 * Its static fields are shared by every task of a batch, so reset must run before the batch's
	 * tasks are submitted.
	 */
	private static class EnhanceTask implements Runnable {
		static final Object monitor = new Object();
		private static boolean finished;
		private static int completedCount;
		private static List<String> inProgressPaths;
		Context context;
		int mode;
		PhotoImageItem photo;
		boolean force;
		int index;
		List<EnhanceResult> results;

		public EnhanceTask(Context context, int mode, PhotoImageItem photo, boolean force, int index, List<EnhanceResult> results) {
			this.context = context;
			this.mode = mode;
			this.photo = photo;
			this.force = force;
			this.index = index;
			this.results = results;
		}

		public static void reset() {
			completedCount = 0;
			finished = false;
			inProgressPaths = new ArrayList<String>();
		}

		@Override
		public void run() {
			String path = photo.getPath();
			synchronized (monitor) {
				while (inProgressPaths.contains(path)){
					try {
						// The timeout matters because nothing notifies when a path is released;
						// notifyAll fires only when the whole batch is done, so a task waiting on
						// a duplicate path rechecks every 500 ms.
						monitor.wait(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				inProgressPaths.add(path);
			}
			EnhanceResult result = ImageEnhancer.enhanceItem(this.context, this.mode, this.photo, this.force);
			synchronized (monitor) {
				inProgressPaths.remove(path);
				completedCount++;
				results.get(index).status = result.status;
				// With three photos, the third completion brings completedCount to 3, which wakes
				// the thread blocked in enhanceAll.
				if (results.size() == completedCount) {
					try {
						monitor.notifyAll();
					} finally {
						finished = true;
					}
				}
			}
		}
	}

	/**
	 * This is the work queue of the shared executor, so clearQueue drops background jobs that have
	 * been submitted but not yet started.
	 */
	private static final LinkedBlockingQueue taskQueue = new LinkedBlockingQueue<Runnable>();
	private static ExecutorService executor;
	private static final Object lock = new Object();
	static {
		initExecutor();
	}

	public static EnhanceBatch enhanceSingle(Context context, int mode, String path, boolean force) {
		CardImageItem photo = new CardImageItem();
		photo.path = path;
		List<PhotoImageItem> photos = new ArrayList<PhotoImageItem>();
		photos.add(photo);
		EnhanceBatch result = enhanceAll(context, mode, photos, force);
		return result;
	}

	public static EnhanceBatch enhanceAll(Context context, int mode, List<? extends PhotoImageItem> photos, boolean force) {
		EnhanceBatch batch = new EnhanceBatch();
		List<EnhanceResult> results = new ArrayList<EnhanceResult>();
		batch.results = results;
		// A null or empty list returns an empty result list without touching the shared task
		// state.
		if (photos == null || photos.size() == 0) {
			return batch;
		}
		// A new pool is made for each call. shutdown lets the queued tasks finish but lets the
		// threads exit afterwards.
		ExecutorService e = Executors.newFixedThreadPool(5);
		EnhanceTask.reset();
		for (int i = 0; i < photos.size(); i++) {
			// Each slot starts at status 3 until its task overwrites it at its own index.
			EnhanceResult result = new ImageEnhancer.EnhanceResult(3);
			results.add(result);
		}
		for (int i = 0; i < photos.size(); i++) {
			PhotoImageItem photo = photos.get(i);
			// The Thread object is only used as a Runnable; its run method executes on a pool
			// thread.
			Thread t = new Thread(new EnhanceTask(context, mode, photo, force, i, results));
			e.execute(t);
		}
		e.shutdown();
		synchronized (EnhanceTask.monitor) {
			// Checked under the monitor so that a batch which finished before this point does not
			// leave the caller waiting forever.
			if (!EnhanceTask.finished) {
				try {
					EnhanceTask.monitor.wait();
				} catch (InterruptedException e1) {
					e1.printStackTrace();
					// Restores the interrupt flag; the batch is then returned with any unfinished
					// slots still at 3.
					Thread.currentThread().interrupt();
				}
			}
		}
		return batch;
	}

	private static EnhanceResult enhanceFile(int mode, String sourcePath, String destPath, boolean force) {
		if (force && new File(destPath).exists()) {
			return new EnhanceResult(2);
		}
		File srcFile = new File(sourcePath);
		if (!srcFile.exists()) {
			return new EnhanceResult(1);
		}
		FileUtil.getFileExtension(sourcePath);
		int outputType;
		// Mode 1 selects one output type and every other mode selects the other, which matches
		// cacheFilePath's mapping to 1 or 0.
		if (mode == 1) {
			outputType = DataDefine.AIPII_OUTPUT_TYPE_AGX_NORMAL;
		} else {
			outputType = DataDefine.AIPII_OUTPUT_TYPE_MID;
		}
		// The engine writes to a temporary name, and the destination is only filled by the move
		// after enhancement ends.
		String tmpDestPath = FileUtil.buildTempFileName(destPath);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// Reads only the dimensions without decoding pixels; both image descriptors use this size.
		BitmapFactory.decodeFile(sourcePath, options);
		int width = options.outWidth;
		int height = options.outHeight;
		J_AIP_Image src = createImage(sourcePath, width, height);
		// createImage returns null for a path without an extension or with an unsupported one, and
		// that ends here as status 3.
		if (src == null) {
			return new EnhanceResult(3);
		}
		J_AIP_Image dest = createImage(tmpDestPath, width, height);
		ImageIntelligence II = new ImageIntelligence();

		J_AIPII_EnhanceParamExtend tv = new J_AIPII_EnhanceParamExtend();
		II.AIPII_SetEnhanceParamExtend(outputType, tv);
		J_AIPII_AnalysisData analysisData = new J_AIPII_AnalysisData();
		II.AIPII_AnalyzeImage(src, outputType, analysisData, null, null, null);
		II.AIPII_EnhanceImageExtend(src, dest, analysisData, tv, null);
		ExifHelper.copyAttributes(sourcePath, tmpDestPath, ExifInterface.TAG_ORIENTATION);

		// Retry when the output is not a valid image.
		if (BitmapFileUtil.isInvalidImage(tmpDestPath)) {
			// Swaps formats, so a jpg or jpeg source is retried as png and anything else as jpg.
			// The temporary path keeps its name; only the declared format changes.
			String ext = FileUtil.getFileExtension(sourcePath);
			if (ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg")) {
				ext = "png";
			} else {
				ext = "jpg";
			}
			// Store the result in a different file format.
			dest = createImageWithFormat(tmpDestPath, width, height, ext);
			II.AIPII_EnhanceImageExtend(src, dest, analysisData, tv, null);
			ExifHelper.copyAttributes(sourcePath, tmpDestPath, ExifInterface.TAG_ORIENTATION);
		}

		// Any failure of the move yields status 3.
		if (!FileUtil.moveFile(tmpDestPath, destPath)) {
			return new EnhanceResult(3);
		}
		FileUtil.deletePath(tmpDestPath);

		return new EnhanceResult(0);
	}

	public static EnhanceResult enhanceItem(Context context, int mode, PhotoImageItem photo, boolean force) {
		// A photo with no cached file yields status 1 before anything is decoded.
		String sourcePath = CardRenderer.getCachedPhotoPath(context, photo);
		if (sourcePath == null) {
			return new EnhanceResult(1);
		}
		String destPath = cacheFilePath(context, mode, photo);
		if (force && new File(destPath).exists()) {
			return new EnhanceResult(2);
		}
		// mkdir creates only the last directory level.
		new File(FileUtil.getI2Directory(context)).mkdir();
		BitmapLoader bitmapLoader = new BitmapLoader();
		bitmapLoader.setPath(sourcePath);
		bitmapLoader.setSourceType(0);
		bitmapLoader.setRotation(0);
		bitmapLoader.setExtraFlag(true);
		bitmapLoader.setLogging(true);
		bitmapLoader.setUseRegionDecoder(false);
		bitmapLoader.setRawWidth(2400);
		bitmapLoader.setRawHeight(2400);
		bitmapLoader.setScalingEnabled(false);
		File tmpFile;
		// Decode one bitmap at a time.
		synchronized (lock) {
			tmpFile = null;
			bitmapLoader.decode(null);
		}
		Bitmap bitmap = bitmapLoader.getBitmap();
		// If decoding gives no bitmap, the cached photo path itself goes to enhanceFile.
		if (bitmap != null) {
			// Write the decoded bitmap to a temporary file used as the engine input.
			sourcePath = FileUtil.getCachedFilePath(context, "I2InputTemp_" + System.currentTimeMillis() + ".png");
			tmpFile = new File(sourcePath);
			BitmapUtil.saveToFile(bitmap, tmpFile);
		}
		EnhanceResult result = enhanceFile(mode, sourcePath, destPath, force);
		// The temporary PNG is removed whatever the result.
		if (tmpFile != null) {
			tmpFile.delete();
		}
		return result;
	}

	public static void clearQueue() {
		taskQueue.clear();
	}

	public static void enhanceInBackground(Context context, int mode, PhotoImageItem photo) {
		runInBackground(context, mode, photo, true);
	}

	public static void runInBackground(final Context context, final int mode, final PhotoImageItem photo, final boolean force) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				ImageEnhancer.enhanceItem(context, mode, photo, force);
			}
		});
		// Rebuilds the executor when it has been shut down; the new one reuses the same taskQueue.
		if (executor.isShutdown()) {
			initExecutor();
		}
		executor.execute(t);
	}

	private static J_AIP_Image createImage(String path, int width, int height) {
		return createImageWithFormat(path, width, height, null);
	}

	/**
	 * The extension comes from the path when none is given and is matched case-insensitively. For
	 * example, "a.JPEG" maps to EXIF JPEG, while any extension other than jpg, jpeg, tif or png
	 * gives null.
	 */
	private static J_AIP_Image createImageWithFormat(String path, int width, int height, String ext) {
		if (path == null) {
			return null;
		}
		if (ext == null) {
			ext = FileUtil.getFileExtension(path);
		}
		if (ext == null) {
			return null;
		}
		int fileFormat;
		if (ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg")) {
			fileFormat = DataDefine.AIP_FILE_FORMAT_EXIFJPEG;
		} else if (ext.equalsIgnoreCase("tif")) {
			fileFormat = DataDefine.AIP_FILE_FORMAT_TIFF;
		} else if (ext.equalsIgnoreCase("png")) {
			fileFormat = DataDefine.AIP_FILE_FORMAT_PNG;
		} else {
			return null;
		}
		J_AIP_Image image = new J_AIP_Image();
		image.setType(DataDefine.AIP_IMAGE_TYPE_FILE);
		image.setFile(path);
		image.setFileFormat(fileFormat);
		image.setWidth(width);
		image.setHeight(height);
		return image;
	}

	private static void initExecutor() {
		// Three core and three maximum threads with an unbounded queue, so jobs beyond three wait
		// in taskQueue.
		executor = new ThreadPoolExecutor(3, 3, 0L, TimeUnit.MILLISECONDS, taskQueue);
	}

	public static void clearCache(Context context) {
		File configDir = new File(FileUtil.getI2Directory(context));
		// listFiles returns null when the directory is missing, and only direct entries are
		// deleted.
		File[] cacheFiles = configDir.listFiles();
		if (cacheFiles == null) {
			return;
		}
		for (File cahceFile : cacheFiles) {
			cahceFile.delete();
		}
	}

	public static Boolean isAvailable(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Stays false until setAvailable stores a value.
		return sp.getBoolean("PREF_KEY_AVALABLE", false);
	}

	public static String cacheFilePath(Context context, int mode, PhotoImageItem photo) {
		int modeForCache;
		// Every mode other than 1 shares the cache file name of mode 0, and the extension comes
		// from the photo's original path.
		if (mode == 1) {
			modeForCache = 1;
		} else {
			modeForCache = 0;
		}
		String ext = FileUtil.getFileExtension(photo.getPath());
		return FileUtil.getI2FilePath(context, photo.getI2BitmapCacheFileTitle(modeForCache, ext));
	}

	/**
	 * Initializes the image intelligence engine.
	 */
	public static void initEngine(Context context) {
		// The config path points inside the directory that unpackData extracts into.
		String configPath = context.getFilesDir() + "/tmp/I2/data/";
		ImageIntelligence.SetEnv("LD_LIBRARY_PATH", "/vendor/lib:/system/lib:./");
		ImageIntelligence.SetEnv("FFAIPII9_CONFIG_PATH", configPath);
		ImageIntelligence.AIPII_Initialize("YOUR_I2_LICENSE_KEY", context);
	}

	public static void setAvailable(Context context, Boolean value) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putBoolean("PREF_KEY_AVALABLE", value).apply();
	}

	public static void unpackData(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String tmpDirPath = context.getFilesDir() + "/tmp/";
		String i2DirPath = context.getFilesDir() + "/tmp/I2/";
		// The preference flag makes extraction run once; it is set only after unzipping returns.
		// Each directory level is created separately because mkdir makes one level.
		if (!sp.getBoolean("unarchiveI2_11", false)) {
			File tmpDir = new File(tmpDirPath);
			if (!tmpDir.exists()) {
				tmpDir.mkdir();
			}
			File i2Dir = new File(i2DirPath);
			if (!i2Dir.exists()) {
				i2Dir.mkdir();
			}
			ZipUtil.unzipFromAssets(context, "data.zip", i2DirPath);
			sp.edit().putBoolean("unarchiveI2_11", true).apply();
		}
	}
}
