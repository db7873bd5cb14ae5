/*
 * Handles pattern images stored under DirectoryPaths.getPatternsDir, with each local path built by
 * getLocalImagePath. Images are fetched from the JSON_PATTERN S3 bucket: downloadImage returns a
 * Bitmap and also saves the file, while downloadToLocal only syncs the file. Files are decoded
 * whole or by region. Images taken from the patterns folder are rotated by -90 degrees unless
 * doNotRotate is set. hasLocalImage checks only the patterns-folder path, whereas hasImageFile and
 * findImagePath go through TemplateBitmapLoader.findCachedFile.
 */
package jp.co.pridavia.yearcard.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.S3Object;

import java.io.File;

import jp.co.pridavia.yearcard.amazonaws.S3Util;
import jp.co.pridavia.yearcard.files.DirectoryPaths;
import jp.co.pridavia.yearcard.graphics.RegionDecoder;
import jp.co.pridavia.yearcard.graphics.TemplateBitmapLoader;

/**
 * 画像関係のユーティリティクラスです
 */
public class ImageFileUtil {

  /**
   * 保存されたパターンファイルを削除します
   *
   * @param context Context
   * @param fileName ファイル名
   * @return 成功した場合はtrue
   */
  public static boolean deleteImage(Context context, String fileName) {
    String path = getLocalImagePath(context, fileName);
    File dest = new File(path);
    // Returns false both when the file is absent and when it cannot be removed.
    return dest.delete();
  }

  /**
   * Amazon S3からパターンファイルをダウンロードします
   *
   * @param context コンテキスト
   * @param fileName パターン画像のファイル名
   */
  public static Bitmap downloadImage(Context context, String fileName) {
    AmazonS3 client = S3Util.createS3Client(context);
    String bucket = S3Util.getBucketPath(S3Util.BucketType.JSON_PATTERN);
    S3Object object;
    try {
      object = client.getObject(new GetObjectRequest(bucket, fileName));
    } catch (AmazonClientException e) {
      e.printStackTrace();
      return null;
    }
    // ファイルに保存
    String filePathToSave = getLocalImagePath(context, fileName);
    return S3Util.downloadBitmap(object, filePathToSave);
  }

  /**
   * テンプレート画像の指定領域を読込
   *
   * @param context コンテキスト
   * @param fileName ファイル名
   * @param withBleed 読み込む領域
   * @param doNotRotate 回転しない場合
   * @param isFilePath fileNameがフルパス（端末上のファイル）である場合 true
   */
  public static Bitmap loadImageRegion(Context context, String fileName, Rect withBleed, boolean doNotRotate, boolean isFilePath) {
    Bitmap bitmap;
    // With isFilePath true, fileName is used as the path unchanged, and the rotation below is
    // skipped whatever doNotRotate says.
    String path = !isFilePath
        ? ImageFileUtil.getLocalImagePath(context, fileName)
        : fileName;
    BitmapFactory.Options options = new BitmapFactory.Options();
    bitmap = RegionDecoder.decodeRegion(path, 0, withBleed, options);
    // Only patterns-folder images are rotated. The decoded source is recycled once the rotated
    // copy exists, so the caller owns only the returned bitmap.
    if (!isFilePath && !doNotRotate) {
      Bitmap rotatedBmp = rotateBitmap(bitmap, -90);
      bitmap.recycle();
      bitmap = rotatedBmp;
    }
    return bitmap;
  }

  /**
   * 保存されたパターン画像を読み込みます
   *
   * @param context アプリケーションコンテキスト
   * @param fileName ファイル名
   * @param doNotRotate 回転しない場合
   */
  public static Bitmap loadBitmap(Context context, String fileName, boolean doNotRotate) {
    return decodeBitmapFile(context, fileName, doNotRotate, false);
  }

  /**
   * decodeFile yields null for a missing or undecodable file; that null is returned without any
   * rotation attempt.
   */
  public static Bitmap decodeBitmapFile(Context context, String fileName, boolean doNotRotate, boolean isFilePath) {
    Bitmap bitmap;
    String path = !isFilePath
        ? ImageFileUtil.getLocalImagePath(context, fileName)
        : fileName;
    bitmap = BitmapFactory.decodeFile(path);
    if (bitmap != null && !isFilePath && !doNotRotate) {
      Bitmap rotatedBmp = rotateBitmap(bitmap, -90);
      bitmap.recycle();
      bitmap = rotatedBmp;
    }
    return bitmap;
  }

  /**
   * 画像を指定角度だけ回転させた新しい画像を返します
   */
  private static Bitmap rotateBitmap(Bitmap src, int degree) {
    Matrix matrix = new Matrix();
    // A -90 rotation swaps width and height, so a 1000×600 source becomes a 600×1000 bitmap; the
    // final true argument enables filtering.
    matrix.postRotate(degree);

    // 加工
    return Bitmap.createBitmap(
        src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
  }

  /**
   * 指定名のテンプレートファイルが保存済みか調べます
   *
   * @param context アプリケーションコンテキスト
   * @param fileName ファイル名
   * @return ファイルのパス
   */
  public static String findImagePath(Context context, String fileName) {
    // Returns whatever findCachedFile gives for these fixed arguments, which may be null, as
    // hasImageFile checks.
    return TemplateBitmapLoader.findCachedFile(
        context, fileName, 0, -1, null);
  }

  /**
   * 保存先のフルパスを取得します
   *
   * @param context Context
   * @param fileName ファイル名
   * @return パス
   */
  public static String getLocalImagePath(Context context, String fileName) {
    // The path is the patterns folder, a slash and fileName; fileName is inserted as given.
    return String.format("%s/%s", DirectoryPaths.getPatternsDir(context), fileName);
  }

  /**
   * 指定名のテンプレートファイルがキャッシュ済みか調べます
   *
   * @param context アプリケーションコンテキスト
   * @param fileName ファイル名
   */
  public static boolean hasImageFile(Context context, String fileName) {
    String filename = TemplateBitmapLoader.findCachedFile(
        context, fileName, 0, -1, null);
    // A null from findCachedFile means nothing is cached; otherwise the returned file must also
    // still exist on disk.
    if (filename == null) {
      return false;
    } else {
      File file = new File(filename);
      return file.exists();
    }
  }

  /**
   * ローカルにパターンファイルがあるか確認
   *
   * @param context アプリケーションコンテキスト
   * @param fileName パターン画像ファイル名
   * @return ローカルにあれば true
   */
  public static boolean hasLocalImage(Context context, String fileName) {
    String fullPath = getLocalImagePath(context, fileName);
    File f = new File(fullPath);
    return f.exists();
  }

  /**
   * 指定ファイルをAmazon S3 からダウンロードし、ローカルに保存します
   *
   * @param context アプリケーションコンテキスト
   * @param fileName パターン画像ファイル名
   */
  public static void downloadToLocal(Context context, String fileName) {
    String bucket = S3Util.getBucketPath(S3Util.BucketType.JSON_PATTERN);
    // Nothing is returned, so callers get no report of whether the sync stored a file.
    S3Util.syncObjectToFile(context, bucket, fileName,
      getLocalImagePath(context, fileName));
  }
}
