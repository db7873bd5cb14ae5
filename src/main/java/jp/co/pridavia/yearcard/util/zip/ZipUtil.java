/*
 * Extracts zip archives into a directory from a file path, from an app asset first copied to disk,
 * or from an open stream. Every route ends in extractEntries, which walks the entries in order and
 * writes each one where resolveEntryPath says. Without a PathResolver, an entry is written under
 * the output directory only if its canonical path stays inside it. With a resolver, its path is
 * used as returned, and null skips the entry. I/O errors are printed rather than thrown, so
 * callers get no failure signal.
 */
package jp.co.pridavia.yearcard.util.zip;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.co.pridavia.yearcard.loader.assets.AssetCopier;

public final class ZipUtil {

    public static void unzip(String zipFilePath, String outPutDir) {
        unzipFile(zipFilePath, outPutDir, null);
    }

    /**
     * Does nothing if the file is missing. The archive is deleted only after extraction completes
     * without an I/O error.
     */
    public static void unzipFile(String zipFilePath, String outPutDir, PathResolver pathResolver) {
        File zipFile = new File(zipFilePath);
        try {
            if (zipFile.exists()) {
                // The FileInputStream is closed when extractEntries closes the ZipInputStream that
                // wraps it.
                extractEntries(new FileInputStream(zipFilePath), outPutDir, pathResolver);
                if (zipFile.exists()) {
                    zipFile.delete();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void unzipFromAssets(Context context, String intputAssetName, String unZipDir) {
        copyAndUnzip(context, intputAssetName, unZipDir, null);
    }

    public static void copyAndUnzip(Context context, String intputAssetName, String unZipDir, PathResolver pathResolver) {
        // The asset is copied into the target directory under its own name, so asset "a.zip" and
        // dir "/x" give "/x/a.zip", which unzipFile deletes after extracting.
        String zipFilePath = unZipDir + File.separator + intputAssetName;
        AssetCopier.copyAssets(context, intputAssetName, zipFilePath);
        unzipFile(zipFilePath, unZipDir, pathResolver);
    }

    /**
     * Extraction closes the caller's stream, and no archive file is deleted on this route.
     */
    public static void extractZip(InputStream inputStream, String outputDir, PathResolver pathResolver) {
        try {
            extractEntries(inputStream, outputDir, pathResolver);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void extractEntries(InputStream inputStream, String outputDir, PathResolver pathResolver) throws IOException {
        ZipInputStream zipInputStream = null;

        try {
            zipInputStream = new ZipInputStream(inputStream);

            ZipEntry zipEntry;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                File zipEntryFile = new File(zipEntry.getName());

                if (zipEntry.isDirectory()) {
                    String dirPath = resolveEntryPath(pathResolver, outputDir, zipEntryFile);
                    if (dirPath != null) {
                        File dir = new File(dirPath);
                        dir.mkdirs();
                    }
                    // Directory entries are left to the next getNextEntry() call to close
                    continue;
                } else {
                    String outputFilePath = resolveEntryPath(pathResolver, outputDir, zipEntryFile);
                    if (outputFilePath != null) {
                        // For example, "/x/img/a.png" gives "/x/img", so the resolved path must
                        // contain a "/".
                        String dirName = outputFilePath.substring(0, outputFilePath.lastIndexOf("/"));
                        File createDirFile = new File(dirName);
                        if (!createDirFile.exists()) createDirFile.mkdirs();

                        BufferedOutputStream bos = null;
                        try {
                            bos = new BufferedOutputStream(new FileOutputStream(outputFilePath));
                            byte[] buf = new byte[1024 * 8];
                            int len;
                            // read returns -1 at the end of the current entry, not of the archive,
                            // so this loop copies exactly one file.
                            while ((len = zipInputStream.read(buf)) != -1) {
                                bos.write(buf, 0, len);
                            }
                        } finally {
                            // Closing flushes the 8 KB buffer; without it the tail of the file
                            // could be lost.
                            if (bos != null) bos.close();
                        }
                    }
                }

                zipInputStream.closeEntry();
            }
        } finally {
            try {
                if (zipInputStream != null) zipInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static String resolveEntryPath(PathResolver pathResolver, String outputDir, File zipEntryFile) {
        if (pathResolver == null) {
            String entryPath = outputDir + File.separator + zipEntryFile.getPath();
            return isInsideDir(outputDir, entryPath) ? entryPath : null;
        }
        return pathResolver.resolve(zipEntryFile);
    }

    private static boolean isInsideDir(String outputDir, String entryPath) {
        try {
            // Canonical paths resolve ".." and symlinks, so dir "/x" with entry "../y" gives "/y",
            // which fails the check below, and that entry is skipped.
            String basePath = new File(outputDir + File.separator).getCanonicalPath();
            String targetPath = new File(entryPath).getCanonicalPath();
            // getCanonicalPath drops a trailing separator, so one is added back; without it a path
            // such as "/x2/f" would also match base "/x".
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return targetPath.equals(basePath) || targetPath.startsWith(prefix);
        } catch (IOException e) {
            e.printStackTrace();
            // A path that can't be resolved counts as outside the directory, so its entry is
            // skipped.
            return false;
        }
    }

    /**
     * Maps an entry's relative path to the full output path, or returns null to skip it; its
     * result is not passed through isInsideDir.
     */
    public interface PathResolver {
        String resolve(File zipEntryFile);
    }

}
