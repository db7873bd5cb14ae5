package jp.co.pridavia.yearcard.crypto;

import org.apache.commons.io.FilenameUtils;

public final class FileNames {
    // The file title of a path: its name without folder and extension, e.g. "dir/photo.jpg" gives "photo".
    public static String toFileTitle(String path) {
        return FilenameUtils.getBaseName(path);
    }
}
