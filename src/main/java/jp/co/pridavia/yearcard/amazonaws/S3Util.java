/*
 * Builds S3 resource paths and image keys, creates an S3 client, and downloads images from S3. The
 * credential, bucket-name and API-key getters each cut fixed slices out of the application's
 * primary and secondary key strings and pass them to CryptoUtil.decryptAesBase64. createS3Client
 * combines two of those results into a Tokyo-region client. syncObjectToFile uses that client to
 * re-download an existing local image when the S3 copy is newer, writing it through
 * downloadBitmap.
 */
package jp.co.pridavia.yearcard.amazonaws;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectInputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.co.pridavia.yearcard.app.YearCardApplication;
import jp.co.pridavia.yearcard.crypto.CryptoUtil;

/**
 * S3からダウンロードするバケットやオブジェクトキーを管理するクラス
 */

public final class S3Util {

    public enum BucketType {
        JSON_TEMPLATES,
        JSON_TEMPLATES_SAMPLES,
        JSON_PARAMETERS,
        JSON_TEMPLATES_BASES,
        JSON_GROUPS,
        JSON_STAMPS,
        JSON_PATTERN,
    }

    /**
     * Together with the other three getters, this needs the secondary string to have at least 256
     * characters and the primary at least 324; a shorter one throws
     * StringIndexOutOfBoundsException. Each call reads and decrypts again, and nothing is cached.
     */
    public static String getAccessKeyId(Context context) {
        String primary = YearCardApplication.getPrimaryKey(context);
        String secondary = YearCardApplication.getSecondaryKey(context);

        String key = CryptoUtil.decryptAesBase64(
                secondary.substring(112, 128),
                secondary.substring(240, 256),
                YearCardApplication.unscramble(primary.substring(0, 44)));
        return key;
    }

    public static String getBucketName(Context context) {
        String primary = YearCardApplication.getPrimaryKey(context);
        String secondary = YearCardApplication.getSecondaryKey(context);

        return CryptoUtil.decryptAesBase64(
                secondary.substring(32, 48),
                secondary.substring(48, 64),
                YearCardApplication.unscramble(primary.substring(216, 260)));
    }

    /**
     * ステッカーやパターンといったデータのバケットパスを取得する
     */
    public static String getBucketPath(BucketType type){
        // For example, JSON_PARAMETERS gives "year-card-resource/2021/Parameters/Oshare/Android".
        // All seven constants have a case, so the trailing null is reached only for a constant not
        // listed here.
        switch (type){
            case JSON_TEMPLATES:
                return getResourceRoot(false) + "Templates";

            case JSON_TEMPLATES_SAMPLES:
                return getResourceRoot(false) + "Templates/TemplateSamples";

            case JSON_PARAMETERS:
                return getResourceRoot(false) + String.format("Parameters/%1$s/Android", "Oshare");

            case JSON_TEMPLATES_BASES:
                return getResourceRoot(false) + "Templates/TemplateBases";

            case JSON_GROUPS:
                return getResourceRoot(false) + "Groups";

            case JSON_STAMPS:
                return getResourceRoot(false) + "Stamps";

            case JSON_PATTERN:
                return getResourceRoot(false) + "Patterns";
        }
        return null;
    }

    /**
     * 通常のテンプレート画像のイメージキーを取得する
     */
    public static String getStandardImageKey(int serviceType, boolean isTry) {
        // Example: serviceType 2 with isTry false gives
        // "year-card/data/2021/oshare/Android/mourning/1144x1748". With isTry true, this method
        // and the two below it all return the same Otameshi folder.
        CategoryInfo category = getCategory(serviceType);

        String year = category.year;
        String cate = category.category;
        String appTitle = "Oshare";

        String imageKey = "";
        if(isTry){
            imageKey = String.format("year-card/data/%1$s/%2$s/Android/%3$s/Otameshi", year, appTitle.toLowerCase(), cate);
        } else {
            imageKey = String.format("year-card/data/%1$s/%2$s/Android/%3$s/1144x1748", year, appTitle.toLowerCase(), cate);
        }

        return imageKey;
    }

    /**
     * 大判のイメージキーを取得する
     */
    public static String getLargeImageKey(int serviceType, boolean isTry) {
        CategoryInfo category = getCategory(serviceType);

        String year = category.year;
        String cate = category.category;
        String appTitle = "Oshare";

        String imageKey = "";
        if(isTry){
            imageKey = String.format("year-card/data/%1$s/%2$s/Android/%3$s/Otameshi", year, appTitle.toLowerCase(), cate);
        } else {
            imageKey = String.format("year-card/data/%1$s/%2$s/Android/%3$s/1228x1748", year, appTitle.toLowerCase(), cate);
        }

        return imageKey;
    }

    /**
     * マルチプリント向けのイメージキーを取得する
     */
    public static String getMultiPrintImageKey(int serviceType, boolean isTry) {
        // This follows the same scheme as the two methods above; only the final folder differs.
        CategoryInfo category = getCategory(serviceType);

        String year = category.year;
        String cate = category.category;
        String appTitle = "Oshare";

        String imageKey = "";
        if(isTry){
            imageKey = String.format("year-card/data/%1$s/%2$s/Android/%3$s/Otameshi", year, appTitle.toLowerCase(), cate);
        } else {
            imageKey = String.format("year-card/data/%1$s/%2$s/Android/%3$s/multi_print", year, appTitle.toLowerCase(), cate);
        }

        return imageKey;
    }

    /**
     * Every caller in this class passes false, so paths are always built under
     * "year-card-resource/2021/".
     */
    private static String getResourceRoot(boolean isDebug) {
        return (isDebug ? "year-card-resource-develop" : "year-card-resource") + "/" + "2021" + "/";
    }

    /**
     * テンプレートがあるカテゴリを取得
     */
    private static CategoryInfo getCategory(int serviceType) {
        // Any value other than 1 or 2, including 3, falls through to the nenga category. The year
        // is fixed at 2021 for all cases.
        switch (serviceType) {
            case 1:
                return new CategoryInfo("2021", "postcard");
            case 2:
                return new CategoryInfo("2021", "mourning");
            case 3:
                return new CategoryInfo("2021", "nenga");
            default:
                return new CategoryInfo("2021", "nenga");
        }
    }

    private static class CategoryInfo{
        String year;
        String category;

        CategoryInfo(String yearString, String cateString){
            this.year = yearString;
            this.category = cateString;
        }
    }


    /**
     * Each call decrypts both keys again and builds a new client rather than reusing one, so
     * callers that make many requests should keep the returned instance.
     */
    public static AmazonS3 createS3Client(Context context){
        String accessKey = getAccessKeyId(context);
        String secretKey = getSecretAccessKey(context);

        BasicAWSCredentials credentials = new BasicAWSCredentials(accessKey, secretKey);
        AmazonS3 s3client = new AmazonS3Client(credentials);
        s3client.setRegion(Region.getRegion(Regions.AP_NORTHEAST_1));

        return s3client;
    }

    public static String getSecretAccessKey(Context context) {
        String primary = YearCardApplication.getPrimaryKey(context);
        String secondary = YearCardApplication.getSecondaryKey(context);

        String key = CryptoUtil.decryptAesBase64(
                secondary.substring(144, 160),
                secondary.substring(64, 80),
                YearCardApplication.unscramble(primary.substring(44, 108)));
        return key;
    }

    public static String getApiKey(Context context) {
        String primary = YearCardApplication.getPrimaryKey(context);
        String secondary = YearCardApplication.getSecondaryKey(context);

        return  CryptoUtil.decryptAesBase64(
                secondary.substring(0, 16),
                secondary.substring(16, 32),
                YearCardApplication.unscramble(primary.substring(260, 324)));
    }

    /**
     * s3objectからbitmapを生成し、pathの処同に保存する
     */
    public static Bitmap downloadBitmap(S3Object s3Object, String path) {
        // Returns the decoded bitmap even when writing the file fails, because that IOException is
        // only printed. Returns null, and writes nothing, when decoding fails. The S3 stream is
        // closed in the outer finally on both paths. The path must have a parent directory, or
        // getParentFile() yields null here.
        S3ObjectInputStream is = null;
        FileOutputStream os = null;
        try {
            is = s3Object.getObjectContent();
            Bitmap bmp = BitmapFactory.decodeStream(is);
            if(bmp != null) {
                try {
                    File file = new File(path);
                    if (!file.getParentFile().exists()) {
                        file.getParentFile().mkdirs();
                    }
                    os = new FileOutputStream(file);
                    // The image is re-encoded as PNG whatever format the S3 object had; the
                    // quality value 100 has no effect for PNG.
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (os != null) {
                        try {
                            os.close();
                        } catch (IOException e) {
                            //NOP
                        }
                    }
                }
                return bmp;
            }
        }finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    //NOP
                }
            }
        }
        return null;
    }

    /**
     * S3のオブジェクトをファイルに保存する。
     */
    public static void syncObjectToFile(final Context context, final String bucketName, final String objectKey, final String filePath) {
        // Only refreshes files that already exist and never creates new ones. Failures from S3 are
        // printed and swallowed, so the caller cannot tell whether a refresh happened.
        File file = new File(filePath);
        if(! file.exists()){
            //ファイルがないならS3ダウンロードを抑止
            return;
        }

        AmazonS3 s3 = S3Util.createS3Client(context);
        try {
            ObjectMetadata metadata = s3.getObjectMetadata(bucketName, objectKey);
            long objectLastModified = metadata.getLastModified().getTime();
            long fileLastModified = (file.lastModified());
            // Both times are epoch milliseconds. Writing the file sets its modification time to
            // now, so later calls skip the download until the S3 object changes again.
            if(objectLastModified > fileLastModified){
                //ファイルが更新されている
                S3Object object = s3.getObject(new GetObjectRequest(bucketName, objectKey));
                downloadBitmap(object, filePath);
            }
        }catch (AmazonClientException e){
            e.printStackTrace();
        }
    }


}
