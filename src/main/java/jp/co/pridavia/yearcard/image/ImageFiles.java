/*
 * Copies images from content URIs into a private folder under the app's files directory, and later
 * deletes copies that are no longer used. copyUriToNewFile reads the image header through
 * getMimeType to choose an extension and names the file with a random UUID. copyUriToFile then
 * streams the URI's bytes to that path inside getStorageDir. clearStaleFiles walks the same folder
 * and deletes each entry whose absolute path PhotoCountFacade does not report as used.
 */
package jp.co.pridavia.yearcard.image;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.UUID;

import jp.co.pridavia.yearcard.db.model.PhotoCountFacade;
import jp.co.pridavia.yearcard.storage.FileUtil;

/**
 * pickerインテント処理の一部として作成された一時ファイルを処理する
 */
public class ImageFiles {
    /**
     * 現在コンテンツにより使用されていないすべてのファイルを消去する
     *
     * @param context Application または Activity のコンテキスト
     */
    public static void clearStaleFiles(Context context) {
        // The path comes from getStorageDir, the same source getStorageFile uses, so the sweep
        // covers exactly the folder that copyUriToFile writes into.
        File staleDir = new File(getStorageDir(context));

        // A missing folder means nothing has been copied yet, so the method returns without
        // opening the facade.
        if (!staleDir.exists())
            return;

        PhotoCountFacade facade = new PhotoCountFacade(context);

        for (File oldFile : staleDir.listFiles()) {
            // Entries are matched by absolute path, so a file is kept only when that exact string
            // is reported as used. An unused entry that is a directory is removed with all its
            // contents.
            if (!facade.isPhotoUsed(oldFile.getAbsolutePath())) {
                FileUtil.deleteRecursively(oldFile);
            }
        }
    }

    /**
     * URIを持つBitmapの拡張子を取得する
     * @param context コンテキスト
     * @param uri リソースのuri
     * @return 拡張子、わからないときnull
     */
    public static String getMimeExtension(Context context, Uri uri) {
        String retValue = null;

        String mimeType = getMimeType(context, uri);
        // Only image types give an extension: "image/png" becomes "png", while a null or non-image
        // type leaves the result null.
        if (mimeType != null)
            if (mimeType.startsWith("image/"))
                retValue = mimeType.replace("image/", "");

        return retValue;
    }

    /**
     * URIを持つBitmapのMIME typeを取得する
     *
     * @param context
     * @param uri
     * @return mime type もしくは、わからないならnull
     */
    public static String getMimeType(Context context, Uri uri) {
        String retValue = null;
        ParcelFileDescriptor parcelFD = null;
        try {
            parcelFD = context.getContentResolver().openFileDescriptor(uri, "r");
            if (parcelFD != null) {
                FileDescriptor imageSource = parcelFD.getFileDescriptor();

                BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                // With inJustDecodeBounds the decoder reads only the header and allocates no
                // pixels. outMimeType stays null when the format is not recognised.
                bitmapOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeFileDescriptor(imageSource, null, bitmapOptions);
                parcelFD.close();

                retValue = bitmapOptions.outMimeType;
            }
        } catch (IOException e) {
            // A URI that cannot be opened is logged and reported as an unknown type (null) instead
            // of throwing.
            e.printStackTrace();
        } finally {
            if (parcelFD != null) {
                try {
                    parcelFD.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        return retValue;
    }

    /**
     * 一時的なストレージディレクトリパスを取得する
     */
    public static String getStorageDir(Context context) {
        return context.getFilesDir().getAbsolutePath() + File.separator + "GooglePhoto";
    }
    /**
     * 一時的なファイルのFileを取得する（ディレクトリがなければ作成する）
     */
    public static File getStorageFile(Context context, String filename) {
        File storageDir = new File(getStorageDir(context));
        // mkdir creates only the last path level and relies on the files directory already
        // existing.
        if (!storageDir.exists())
            storageDir.mkdir();

        return new File(storageDir.getAbsolutePath() + File.separator, filename);
    }

    /**
     * 一時的なファイルの完全パスを取得する
     */
    public static String getStoragePath(Context context, String filename) {
        return getStorageFile(context, filename).getAbsolutePath();
    }

    /**
     * UriをFileに保存する
     *
     * @param context Activity または Application のコンテキスト
     * @param uri 保存するURI
     * @return 成功すれば新しいファイルのパスを返し、そうでないときはnullを返す
     */
    public static String copyUriToNewFile(Context context, Uri uri) {
        String ext = getMimeExtension(context, uri);

        if (ext == null)
            ext = "jpg"; // 拡張子が見つからないときはjpgにする。

        // A random UUID keeps names unique, so picking the same image twice gives two separate
        // files, for example "<uuid>.png".
        String newFilename = UUID.randomUUID().toString() + "." + ext;

        return copyUriToFile(context, uri, newFilename);
    }

    /**
     * UriをFileに保存する
     *
     * @param context Activity または Application のコンテキスト
     * @param uri 保存するURI
     * @param newFilename 新しくファイル名
     * @return 成功したら新しいファイルのパス、そうでないならnull
     */
    public static String copyUriToFile(Context context, Uri uri, String newFilename) {
        ParcelFileDescriptor parcelFD = null;
        FileInputStream iStream = null;

        // The path is worked out before opening the source, which also creates the storage folder
        // before the write.
        String outFullPath = getStoragePath(context, newFilename);
        try {
            parcelFD = context.getContentResolver().openFileDescriptor(uri, "r");
            // If openFileDescriptor returns null, getFileDescriptor throws a NullPointerException.
            // The generic catch below handles it, so the method returns null.
            iStream = new FileInputStream(parcelFD.getFileDescriptor());

            FileUtil.writeStreamToFile(iStream, new File(outFullPath));
        } catch (IOException e) {
            e.printStackTrace();
            // On any failure the method returns null, but bytes already written may remain at
            // outFullPath. clearStaleFiles deletes them unless the facade reports that path as
            // used.
            return null;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        } finally
        {
            // Both the descriptor and the stream are closed whatever the outcome. Errors while
            // closing are only logged.
            if (parcelFD != null) {
                try {
                    parcelFD.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (iStream != null) {
                try {
                    iStream.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        return outFullPath;
    }
}
