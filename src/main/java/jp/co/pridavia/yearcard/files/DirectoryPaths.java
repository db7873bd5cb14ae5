/*
 * Builds the absolute paths of the app's storage folders as strings and creates the local ones.
 * Internal paths sit in a downloads folder under the app's files directory. Per-user folders go
 * into a subfolder named by the prefix from AppSettingsManager, and shared folders go into a fixed
 * common subfolder. External paths sit directly under the app-specific external Downloads folder.
 * Folder names come from string resources, so each path reflects the resources and settings
 * current at the moment it is asked for.
 */
package jp.co.pridavia.yearcard.files;

import android.content.Context;
import android.os.Environment;

import io.fogl.nenga.R;

import jp.co.pridavia.yearcard.app.AppSettingsManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class DirectoryPaths {
    /**
     * Reads the prefix on every call, so a changed prefix changes every per-user path returned
     * afterwards; paths already handed out and folders already created stay where they are.
     */
    private static String getUserDownloadDir() {
        AppSettingsManager appSettings = AppSettingsManager.getInstance();
        String downloadDirName = appSettings.getPrefix();
        return getDownloadsSubdir(downloadDirName);
    }

    /**
     * Returns a path relative to the files directory. With a name it nests one level, so "u1"
     * gives downloads/u1 on a "/" separator. With null it gives plain downloads, so per-user
     * folders then sit beside common.
     */
    private static String getDownloadsSubdir(String downloadDirName) {
        String s;
        if (downloadDirName != null) {
            s = "downloads" + File.separator + downloadDirName;
        } else {
            s = "downloads";
        }
        return s;
    }

    /**
     * Per-user path: files directory, then downloads/u1 for prefix u1, then the data folder title.
     */
    public static String getDataDir(Context context) {
        String dataDirTitle = context.getResources().getString(R.string.common_data_dir_title);
        return context.getFilesDir() + File.separator + getUserDownloadDir() + File.separator + dataDirTitle;
    }

    /**
     * External paths do not use the prefix, so every prefix shares the same external data,
     * parameters and templates folders.
     */
    public static String getExternalDataDir(Context context) {
        String dataDirTitle = context.getResources().getString(R.string.common_data_dir_title);
        return context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + File.separator + dataDirTitle;
    }

    public static String getExternalParametersDir(Context context) {
        String parametersDirTitle = context.getResources().getString(R.string.common_parameters_dir_title);
        return context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + File.separator + parametersDirTitle;
    }

    public static String getExternalTemplatesDir(Context context) {
        String templatesDirTitle = context.getResources().getString(R.string.common_templates_dir_title);
        return context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + File.separator + templatesDirTitle;
    }

    public static String getGroupsDir(Context context) {
        String groupsDirTitle = context.getResources().getString(R.string.common_groups_dir_title);
        return context.getFilesDir() + File.separator + getUserDownloadDir() + File.separator + groupsDirTitle;
    }

    public static String getParametersDir(Context context) {
        String parametersDirTitle = context.getResources().getString(R.string.common_parameters_dir_title);
        return context.getFilesDir() + File.separator + getUserDownloadDir() + File.separator + parametersDirTitle;
    }

    /**
     * Patterns, peta photos, stamp history and stamps use the fixed common subfolder instead of
     * the prefix, so their contents are shared whatever the prefix is.
     */
    public static String getPatternsDir(Context context) {
        String patternsDirTitle = context.getResources().getString(R.string.common_patterns_dir_title);
        return context.getFilesDir() + File.separator + getDownloadsSubdir("common") + File.separator + patternsDirTitle;
    }

    public static String getPetaPhotoDir(Context context) {
        String petaPhotoDirTitle = context.getResources().getString(R.string.common_peta_photo_dir_title);
        return context.getFilesDir() + File.separator + getDownloadsSubdir("common") + File.separator + petaPhotoDirTitle;
    }

    public static String getStampHistoryDir(Context context) {
        String stampHistoryDirTitle = context.getResources().getString(R.string.common_stamp_history_dir_title);
        return context.getFilesDir() + File.separator + getDownloadsSubdir("common") + File.separator + stampHistoryDirTitle;
    }

    public static String getStampsDir(Context context) {
        String stampsDirTitle = context.getResources().getString(R.string.common_stamps_dir_title);
        return context.getFilesDir() + File.separator + getDownloadsSubdir("common") + File.separator + stampsDirTitle;
    }

    public static String getSamplesDir(Context context) {
        String samplesDirTitle = context.getResources().getString(R.string.common_samples_dir_title);
        return context.getFilesDir() + File.separator + getUserDownloadDir() + File.separator + samplesDirTitle;
    }

    public static String getTemplatesDir(Context context) {
        String templatesDirTitle = context.getResources().getString(R.string.common_templates_dir_title);
        return context.getFilesDir() + File.separator + getUserDownloadDir() + File.separator + templatesDirTitle;
    }

    /**
     * Creates the eight internal folders for the current prefix and the common subfolder; samples
     * and the external folders are not created here. mkdirs also creates missing parents such as
     * downloads and the prefix level.
     */
    public static void createDirectories(Context context) {
        List<File> directories = new ArrayList<>();
        directories.add(new File(getTemplatesDir(context)));
        directories.add(new File(getParametersDir(context)));
        directories.add(new File(getDataDir(context)));
        directories.add(new File(getGroupsDir(context)));
        directories.add(new File(getPatternsDir(context)));
        directories.add(new File(getStampsDir(context)));
        directories.add(new File(getStampHistoryDir(context)));
        directories.add(new File(getPetaPhotoDir(context)));
        for (File directory : directories) {
            // The exists check passes over folders already present, so repeated calls only create
            // what is missing.
            if (!directory.exists()) {
                directory.mkdirs();
            }
        }
    }

}
