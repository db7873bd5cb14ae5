/*
 * Static Android bitmap helpers that rotate, scale and center images, encode them as PNG to bytes
 * or files, and decode them back. A separate raw format goes through JNI: the native side first
 * reports width and height, Java allocates an ARGB_8888 bitmap of that size, and a second native
 * call fills or writes its pixels. Files come from three places: the app's internal files, its
 * cache directory and its external cache directory.
 */
package jp.co.pridavia.yearcard.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class BitmapUtil
{
	// rotate bitmap
	public static Bitmap rotateBitmap(Bitmap bitmap, float rotate, boolean isRecycle)
	{
		Bitmap newBitmap = null;
		
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		
		// A zero angle returns the same object and skips recycling. The caller then still owns one
		// bitmap.
		if(rotate == 0.0F){
			newBitmap = bitmap;
		}
		else{
			Matrix matrix = new Matrix();
			matrix.postRotate(rotate);
			newBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
			
			// With isRecycle set, the input is freed after copying, so the caller must not use it
			// afterwards.
			if(isRecycle){
				bitmap.recycle();
			}
		}
		
		return newBitmap;
	}

	// centering bitmap
	public static Bitmap centerOnColor(Bitmap bitmap, int width, int height, int bgColor){
		Bitmap newBitmap = Bitmap.createBitmap(width, height, bitmap.getConfig());
		Canvas canvas = new Canvas(newBitmap);
		canvas.drawColor(bgColor);
		
		// The offsets center the image. A 100x50 bitmap on a 200x100 canvas lands at (50, 25). A
		// larger bitmap gets negative offsets and is clipped equally on each side.
		canvas.drawBitmap(bitmap, (width - bitmap.getWidth()) / 2F, (height - bitmap.getHeight()) / 2F, null);
		
		return newBitmap;
	}
	
	// scale bitmap
	public static Bitmap scaleBitmap(Bitmap bitmap, float scale)
	{
		Bitmap newBitmap = null;
		
		Matrix matrix = new Matrix();
		// The same factor applies on both axes. Scale 0.5 turns 400x300 into 200x150.
		matrix.setScale(scale, scale);
		newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		
		return newBitmap;
	}

	// read cached bitmap
	public static Bitmap readCachedBitmap(Context context, String filename)
	{
		Bitmap bitmap = null;
		
		File cacheDir = context.getCacheDir();
		File cacheFile = new File(cacheDir.getAbsolutePath(), filename);
		if(!cacheFile.exists()){
			return bitmap;
		}
		
		String cacheFilePath = cacheFile.getAbsolutePath();
		
		int[] imageSize = new int[2];
		// imageSize is filled as {width, height}, and both native readers rely on that order.
		boolean ret = nativeReadSizeFromFile(imageSize, cacheFilePath);
		if(!ret)
		{
			return bitmap;
		}
		
		bitmap = Bitmap.createBitmap(imageSize[0], imageSize[1], Bitmap.Config.ARGB_8888);
		ret = nativeReadIntArrayFromFile(bitmap, cacheFilePath);
		if(!ret)
		{
			bitmap.recycle();
			bitmap = null;
		}
		
		return bitmap;
	}
	
	/**
	 * Follows BitmapFactory's contract for the native format: it returns null on failure. With
	 * inJustDecodeBounds set, it only stores the size in opts.outWidth and opts.outHeight and
	 * returns null without allocating pixels.
	 */
	public static Bitmap decodeNativeFile(String pathName, BitmapFactory.Options opts)
	{
		Bitmap bitmap = null;
		
		int[] imageSize = new int[2];
		boolean ret = nativeReadSizeFromFile(imageSize, pathName);
		if(!ret)
		{
			return bitmap;
		}
		
        if (opts != null && opts.inJustDecodeBounds) {
            opts.outWidth = imageSize[0];
            opts.outHeight = imageSize[1];
            return bitmap;
        }
		
		bitmap = Bitmap.createBitmap(imageSize[0], imageSize[1], Bitmap.Config.ARGB_8888);
		ret = nativeReadIntArrayFromFile(bitmap, pathName);
		if(!ret)
		{
			bitmap.recycle();
			bitmap = null;
		}
		
		return bitmap;
	}
	
	/**
	 * Decodes only the bounds of an internal app file, so no pixel memory is used. It returns null
	 * when the file can't be opened.
	 */
	public static Point readImageSize(Context context, String filename) {
		FileInputStream fis = null;
		Point size = null;
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			fis = context.openFileInput(filename);
			BitmapFactory.decodeStream(fis, null, opts);
			size = new Point(opts.outWidth, opts.outHeight);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}
		
		return size;
	}
	
	/**
	 * Decodes an internal app file in full. It returns null on an I/O error or when the stream
	 * isn't a decodable image.
	 */
	public static Bitmap loadInternalBitmap(Context context, String filename)
    {
    	Bitmap bitmap = null;
    	
    	FileInputStream fis = null;
    	try{
    		fis = context.openFileInput(filename);
    		bitmap = BitmapFactory.decodeStream(fis);
    	}
    	catch(IOException ex){
    		ex.printStackTrace();
    	}
    	finally{
    		if(fis != null){
    			try {
					fis.close();
				} catch (IOException e) {
				}
    		}
    	}
    	
    	return bitmap;
    }
    
    // rotate to degree
    public static Bitmap rotateByDegrees(Bitmap bitmap, int degree)
    {   	
    	Bitmap newBitmap = null;
    	
    	Matrix matrix = new Matrix();
    	matrix.postRotate(degree);
    	newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    
    	return newBitmap;
    }
    
    // rotate 90 degrees
    public static Bitmap rotate90(Bitmap bitmap)
    {
    	return rotateByDegrees(bitmap, 90);
    }

    /**
     * PNG is lossless, so Bitmap.compress ignores quality here. The byte array holds the whole
     * encoded image.
     */
    public static byte[] toPngBytes(Bitmap bitmap, int quality)
    {
    	byte[] data = null;
    	
    	ByteArrayOutputStream outStream = null;
    	try{
    		outStream = new ByteArrayOutputStream();
    		bitmap.compress(Bitmap.CompressFormat.PNG, quality, outStream);
    		data = outStream.toByteArray();
    	}
    	finally{
    		if(outStream != null){
    			try {
					outStream.close();
				} catch (IOException e) {
				}
    		}
    	}
    	
    	return data;
    }

    // save to external cache
    public static void saveToExternalCache(Context context, Bitmap bitmap, String filename)
    {
    	FileOutputStream fos = null;
    	try{
    		File cacheDir = context.getExternalCacheDir();
    		File cacheFile = new File(cacheDir.getAbsolutePath(), filename);
    		fos = new FileOutputStream(cacheFile);
    		bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
    	}
    	catch(IOException ex)
    	{
    		ex.printStackTrace();
    	}
    	finally
    	{
    		if(fos != null){
    			try {
					fos.close();
				} catch (IOException e) {
				}
    		}
    	}
    }
    
    /**
     * Encodes the bitmap as PNG into the given file, replacing its content. Errors are printed
     * only.
     */
    public static void saveToFile(Bitmap bitmap, File file)
    {
    	FileOutputStream fos = null;
    	try{
    		fos = new FileOutputStream(file);
    		bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
    	}
    	catch(IOException ex)
    	{
    		ex.printStackTrace();
    	}
    	finally
    	{
    		if(fos != null){
    			try {
					fos.close();
				} catch (IOException e) {
				}
    		}
    	}
    }

    // save native cache
    public static void saveToNativeCache(Context context, Bitmap bitmap, String filename)
    {
        File cacheDir = context.getCacheDir();
        File cacheFile = new File(cacheDir.getAbsolutePath(), filename);
    	String cacheFilePath = cacheFile.getAbsolutePath();
    	
    	nativeWriteIntArrayToFile(bitmap, cacheFilePath);
    }

	/**
	 * MODE_PRIVATE replaces any existing file with this name. loadInternalBitmap and readImageSize
	 * read it back through openFileInput.
	 */
	public static void saveToInternalFile(Context context, Bitmap bitmap, String filename)
    {
    	FileOutputStream fos = null;
    	try{
	        fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
    	}
    	catch(IOException ex)
    	{
    		ex.printStackTrace();
    	}
    	finally
    	{
    		if(fos != null){
    			try {
					fos.close();
				} catch (IOException e) {
				}
    		}
    	}
    }
    
    // jni methods
    public static native boolean nativeReadSizeFromFile(int[] size, String fileName);
    public static native boolean nativeReadIntArrayFromFile(Bitmap bitmap, String fileName);
    public static native boolean nativeWriteIntArrayToFile(Bitmap bitmap, String fileName);
}
