/*
 * Keeps downloaded images as files in the app data directory from DirectoryPaths, addressed by
 * file name. downloadImage fetches a URL, decodes it and saves the bitmap under the given name;
 * loadCachedImage, isCachedImageExists and deleteCachedImage then work on that same path.
 */
package jp.co.pridavia.yearcard.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.co.pridavia.yearcard.graphics.BitmapUtil;
import jp.co.pridavia.yearcard.files.DirectoryPaths;

public class ImageCacheUtil {

    public static void deleteCachedImage(Context context, String fileName) {
        String localImagePath = DirectoryPaths.getDataDir(context) + File.separator + fileName;
        File localImageFile = new File(localImagePath);
        if (localImageFile.exists()) {
            localImageFile.delete();
        }
    }

    public static boolean isCachedImageExists(Context context, String fileName) {
        String localImagePath = DirectoryPaths.getDataDir(context) + File.separator + fileName;
        File localImageFile = new File(localImagePath);
        return localImageFile.exists();
    }

    /**
     * Network errors are printed and give null, and a stream that is not a decodable image also
     * gives null; in both cases nothing is written. The input stream and the connection are closed
     * in finally blocks even when decoding fails.
     */
    public static Bitmap downloadImage(Context context, String imageUrl, String localFileName) {
        Bitmap bitmap = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(imageUrl);
            connection = (HttpURLConnection) url.openConnection();
            InputStream inputStream = connection.getInputStream();
            try {
                bitmap = BitmapFactory.decodeStream(inputStream);
            } finally {
                inputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (bitmap != null) {
            String dataDirPath = DirectoryPaths.getDataDir(context);
            // Create directory
            (new File(dataDirPath)).mkdirs();
            final String localImagePath = dataDirPath + File.separator + localFileName;
            // Save file
            BitmapUtil.saveToFile(bitmap, new File(localImagePath));
        }
        return bitmap;
    }

    /**
     * BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded, so
     * callers should check isCachedImageExists or handle null.
     */
    public static Bitmap loadCachedImage(Context context, String localFileName) {
        String dataDirPath = DirectoryPaths.getDataDir(context);
        final String localImagePath = dataDirPath + File.separator + localFileName;
        return BitmapFactory.decodeFile(localImagePath);
    }
}
