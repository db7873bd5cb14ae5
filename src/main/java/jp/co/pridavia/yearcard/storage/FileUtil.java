/*
 * Static file helpers for the app's storage. They build paths under the internal cache, its "i2"
 * and "print" subfolders and a "yearCard" folder on external storage. They also copy, move and
 * delete files and whole directory trees, and read a text file into a string. Order image paths
 * come from a numeric kind and a number through buildOrderFilePath, and the delete and
 * stream-opening helpers reuse that path.
 */
package jp.co.pridavia.yearcard.storage;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;

import io.fogl.nenga.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.NoSuchElementException;
import java.util.Scanner;

import org.apache.commons.io.FileUtils;

public final class FileUtil {

    /**
     * Adds a trailing separator where one is missing before comparing, so "/a/b" and "/a/b/" both
     * become "/a/b/" and match. Two nulls count as equal; one null does not.
     */
    public static boolean isSamePath(String path1, String path2) {
        if (path1 == null) return path2 == null;
        if (path2 == null) return false;
        String a = path1.charAt(path1.length() - 1) == File.separatorChar
                ? path1 : path1 + File.separator;
        String b = path2.charAt(path2.length() - 1) == File.separatorChar
                ? path2 : path2 + File.separator;
        return a.equals(b);
    }
    public static String readTextFile(String filePath) {
		String body = null;
		File file = new File(filePath);
		// A missing file gives null without opening anything.
		if (!file.exists()) return null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(filePath);
			// The "\A" delimiter makes next() return the whole stream as one token; an empty file
			// has no token, so next() throws NoSuchElementException and null is returned.
			Scanner scanner = new Scanner(fis).useDelimiter("\\A");
			body = scanner.next();
		} catch (IOException | NoSuchElementException e) {
			e.printStackTrace();
		} finally {
			if(fis != null) {
				try {
					fis.close();
				} catch (IOException ex) {
				}
			}
		}
		return body;
	}

	/**
	 * Inserts "_<current millis>_tmp" before the last dot, e.g. "card.png" at millis 12345 becomes
	 * "card_12345_tmp.png", and "a.b.png" becomes "a.b_12345_tmp.png". The name must contain a
	 * dot.
	 */
	public static String buildTempFileName(String srcFile) {
		if (srcFile == null || srcFile.length() == 0) {
			return null;
		}
		int pos = srcFile.lastIndexOf(".");
		String candidateFile = srcFile.substring(0, pos);
		String extension = srcFile.substring(srcFile.lastIndexOf("."));
		long timestamp = System.currentTimeMillis();
		candidateFile = candidateFile + "_" + timestamp + "_tmp" + extension;
        return candidateFile;
    }

    public static void copyFileOrDirectory(File srcFile, File destFile) throws IOException {
        // Directories are copied recursively, with each child mapped to destFile/childName; a
        // single file is copied in one channel transfer.
        if(srcFile.isDirectory()) {
            // A directory cannot be copied onto an existing plain file.
            if(destFile.isFile()) {
                throw new IOException("srcFile is directory and destFile is file.");
            } else {
                // Creates the destination directory and any missing parents before the children
                // are copied into it.
                destFile.mkdirs();
                File[] files = srcFile.listFiles();
                for(File file : files) {
                    if (file.exists()) {
                        String parentName = destFile.getAbsolutePath() + File.separator;
                        File newFile = new File(parentName + file.getName());
                        FileUtil.copyFileOrDirectory(file, newFile);
                    }
                }
            }
        } else {
            // Copying a file onto itself is skipped, because opening the FileOutputStream would
            // truncate the source before it is read.
            if (srcFile.getAbsolutePath().equals(destFile.getAbsolutePath())) return;
            FileChannel sourceChannel = new FileInputStream(srcFile).getChannel();
            FileChannel destinationChannel = null;
            try {
                destinationChannel = new FileOutputStream(destFile).getChannel();
                // Transfers from source position 0 for the full source size.
                sourceChannel.transferTo(0, sourceChannel.size(), destinationChannel);
            } catch (IOException e) {
                throw e;
            } finally {

                if(sourceChannel != null) {
                    try {
                        sourceChannel.close();
                    } catch (IOException e) {
                    }
                }
                if(destinationChannel != null) {
                    try {
                        destinationChannel.close();
                    } catch (IOException ex) {
                    }
                }
            }
        }
    }

    /**
     * Copies all of srcFile into the channel of the caller's stream. The source stream and both
     * channels are closed here, and close errors are ignored.
     */
    public static void copyFileToStream(File srcFile, FileOutputStream destFile) throws IOException {
        FileChannel sourceChannel = null;
		FileChannel channel = null;
		FileInputStream srcStream = null;

		try {
            try {
                srcStream = new FileInputStream(srcFile);
                sourceChannel = srcStream.getChannel();
                channel = destFile.getChannel();
                sourceChannel.transferTo(0, sourceChannel.size(), channel);
            } catch (IOException e) {
                throw e;
            }
		} finally {
            if (sourceChannel != null) {
                try {
                    sourceChannel.close();
                } catch (IOException e) {
                }
            }
            if (channel != null) {
                try {
                    channel.close();
                } catch (IOException e) {
                }
            }
            if (srcStream != null) {
                try {
                    srcStream.close();
                } catch (IOException e) {
                }
            }
		}
	}

	/**
	 * Copies in 1 KB chunks until read returns -1. Only the output file is closed here; the input
	 * stream stays with the caller.
	 */
	public static void writeStreamToFile(InputStream fis, File destFile) throws IOException {
		FileOutputStream os = null;
		try {
			os = new FileOutputStream(destFile);
			int readcount = 0;
			byte[] buffer = new byte[1024];
			while ((readcount = fis.read(buffer)) != -1) {
				os.write(buffer, 0, readcount);
			}
		} catch (IOException e) {
			throw e;
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * openFileOutput with MODE_PRIVATE creates or overwrites a file in the app's private files
	 * directory, so destPathOnStorage must be a plain file name.
	 */
	public static void copyFileToAppStorage(Context ctx, File srcFile, String destPathOnStorage) throws IOException {
		FileOutputStream fos = null;
		try {
			fos = ctx.openFileOutput(destPathOnStorage, Context.MODE_PRIVATE);
			FileUtil.copyFileToStream(srcFile, fos);
		} catch (IOException e) {
			throw e;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
	}
    /**
     * Children are deleted first, because File.delete cannot remove a non-empty directory.
     * Failures are ignored.
     */
    public static void deleteRecursively(File dstFile) {
        if(dstFile.isDirectory()) {
            File[] files = dstFile.listFiles();
            for(File f : files) {
                FileUtil.deleteRecursively(f);
            }
        }
        dstFile.delete();
    }
    public static void deletePath(String targetPath) {
        FileUtil.deleteRecursively(new File(targetPath));
    }
    /**
     * Returns false for a null name, and also when the file is missing or could not be deleted.
     */
    public static boolean deleteCachedFile(Context ctx, String fileName) {
        if (fileName == null) return false;
        File cacheDir = ctx.getCacheDir();
        String fullPath = cacheDir.getAbsolutePath();
        File targetFile = new File(fullPath, fileName);
        return targetFile.delete();
    }

    /**
     * Deletes everything inside targetDir except the listed files. If targetDir itself is listed,
     * nothing is touched. For example, with except = dir/sub/keep.png, clearing dir removes the
     * other entries, recurses into sub, keeps keep.png, and sub itself stays because it is not
     * empty.
     */
    public static void clearDirectoryExcept(File targetDir, File... exceptFiles) {
        if (targetDir == null) return;
        if (exceptFiles != null) {
            for (File except : exceptFiles) {
                if (except == null) continue;
                if (FileUtil.isSamePath(except.getAbsolutePath(), targetDir.getAbsolutePath())) return;
            }
        }
        File[] files = targetDir.listFiles();
        if (files == null) return;

        for (int i = 0; i < files.length; i++) {
            // Each entry goes through deleteFileExcept, which recurses back here for
            // subdirectories.
            deleteFileExcept(files[i], exceptFiles);
        }
    }
    /**
     * Deletes the order file for this kind and number, with no identifier; the result of delete is
     * ignored.
     */
    public static void deleteOrderFile(Context ctx, int backDataKind, int no) {
        String targetFilePath = FileUtil.getOrderFilePath(ctx, backDataKind, no);
        File file = new File(targetFilePath);
        file.delete();
    }
    /**
     * Does nothing for null, missing or excepted files. A directory is cleared first so that
     * delete can succeed.
     */
    public static void deleteFileExcept(File targetFile, File... exceptFiles) {
        if (targetFile == null) return;
        if (!targetFile.exists()) return;
        if (exceptFiles != null) {
            for (File except : exceptFiles) {
                if (except == null) continue;
                if (FileUtil.isSamePath(except.getAbsolutePath(), targetFile.getAbsolutePath())) return;
            }
        }
        if (targetFile.isDirectory()) clearDirectoryExcept(targetFile, exceptFiles);
        targetFile.delete();
    }

    public static boolean cachedFileExists(Context ctx, String fileName) {
        String cacheFilePath = FileUtil.getCachedFilePath(ctx, fileName);
        File cacheFile = new File(cacheFilePath);
        return cacheFile.exists();
    }
    /**
     * Returns the absolute path of fileName inside the internal cache directory, or null for a
     * null name.
     */
    public static String getCachedFilePath(Context ctx, String fileName) {
        if (fileName == null) return null;
        File cacheDir = ctx.getCacheDir();
        String fullPath = cacheDir.getAbsolutePath();
        File targetFile = new File(fullPath, fileName);
        return targetFile.getAbsolutePath();
    }

    /**
     * Text after the last dot, e.g. "img/a.png" gives "png" and "a." gives an empty string; no dot
     * gives null.
     */
    public static String getFileExtension(String fullPath) {
        if (fullPath == null) return null;
        int pos = fullPath.lastIndexOf('.');
        if (pos == -1) {
            return null;
        }
        return fullPath.substring(pos + 1);
    }

    public static String getExternalCachedFilePath(Context ctx, String fileName) {
        if (fileName == null) return null;
        File cacheDir = ctx.getExternalCacheDir();
        String fullPath = cacheDir.getAbsolutePath();
        File targetFile = new File(fullPath, fileName);
        return targetFile.getAbsolutePath();
    }

	/**
	 * Folder "yearCard" under the external storage root; order kinds 11 to 13 are written here.
	 */
	public static String getAppDirectory() {
		File sdcardDir = Environment
				.getExternalStorageDirectory();
		return sdcardDir.getPath() + File.separator
				+ "yearCard";
	}

	public static String getOrderFilePath(Context ctx, int backDataKind, int no) {
        return FileUtil.buildOrderFilePath(ctx, backDataKind, no, null);
    }

    /**
     * The file name comes from a string resource formatted with no. Kinds 12 and 2 use the print
     * template, 13 and 3 the multi-print template, and every other kind the silver template.
     * identifier is used only for kinds 21 to 23.
     */
    public static String buildOrderFilePath(Context ctx, int backDataKind, int no, String identifier) {
		Resources res = ctx.getResources();
		String name;
		// kinds 11-13 live in the app directory, 21-23 in the print cache, all others in the cache directory
		switch(backDataKind) {
			case 11:
			case 12:
			case 13:
				switch (backDataKind) {
					case 12:
						name = res.getString(R.string.file_name_template_order_print_png, no);
						break;
					case 13:
						name = res.getString(R.string.file_name_template_order_multi_print_png, no);
						break;
					default:
						name = res.getString(R.string.file_name_template_order_silver_png, no);
						break;
				}
				name = FileUtil.getAppDirectory() + File.separator + name;
				break;
			case 21:
			case 22:
			case 23:
				// The name is identifier_kind inside the print folder, e.g. identifier "abc" with
				// kind 22 gives <cache>/print/abc_22.
				name = FileUtil.getPrintFilePath(ctx, identifier + "_" + backDataKind);
				break;
			default:
				switch (backDataKind) {
					case 2:
						name = res.getString(R.string.file_name_template_order_print_png, no);
						break;
					case 3:
						name = res.getString(R.string.file_name_template_order_multi_print_png, no);
						break;
					default:
						name = res.getString(R.string.file_name_template_order_silver_png, no);
						break;
				}
				name = ctx.getCacheDir() + File.separator + name;
				break;
				
		}
		return name;
	}

    /**
     * Skips null entries and returns the first path that exists, or null if none does.
     */
    public static String firstExistingPath(String... paths) {
        if (paths == null) return null;
        for (int i = 0; i < paths.length; i++) {
            String candidate = paths[i];
            if (candidate == null) continue;
            File f = new File(candidate);
            if (f.exists()) return candidate;
        }
        return null;
    }

    public static String getI2Directory(Context ctx) {
        return ctx.getCacheDir().getAbsolutePath() + File.separator + "i2";
    }

    /**
     * The result lies inside the directory returned by getI2Directory.
     */
    public static String getI2FilePath(Context ctx, String fileName) {
        if (fileName == null) return null;
        File cacheDir = ctx.getCacheDir();
        String fullPath = cacheDir.getAbsolutePath() + File.separator + "i2";
        File targetFile = new File(fullPath, fileName);
        return targetFile.getAbsolutePath();
    }

	public static String getPrintDirectory(Context ctx) {
		return ctx.getCacheDir().getAbsolutePath() + File.separator + "print";
	}

	public static String getPrintFilePath(Context ctx, String fileName) {
		if (fileName == null) return null;
		File cacheDir = ctx.getCacheDir();
		String fullPath = cacheDir.getAbsolutePath() + File.separator + "print";
		File targetFile = new File(fullPath, fileName);
		return targetFile.getAbsolutePath();
	}

    /**
     * A plain rename is tried first; if it fails, commons-io moveFile is tried, which can copy and
     * then delete. The result is true only if one of them succeeds.
     */
    public static boolean moveFile(String srcPath, String destPath) {
        boolean isSucceeded = false;
        File src = new File(srcPath);
        File dest = new File(destPath);
        isSucceeded = src.renameTo(dest);
        if (!isSucceeded) {
            try {
                FileUtils.moveFile(src, dest);
                isSucceeded = true;
            } catch (IOException e) {
                isSucceeded = false;
            }
        }
        return isSucceeded;
    }

	public static FileOutputStream openOrderOutputStream(Context ctx, int backgroundPatternKind, int backgroundPatternPk) throws IOException {
        return FileUtil.openOrderOutputStreamWithSuffix(ctx, backgroundPatternKind, backgroundPatternPk, null);
    }

    /**
     * suffix is passed on as the identifier, so it only matters for kinds 21 to 23. The file is
     * created or truncated, and the caller must close the stream.
     */
    public static FileOutputStream openOrderOutputStreamWithSuffix(Context ctx, int backgroundPatternKind, int backgroundPatternPk, String suffix) throws IOException {
		String src = buildOrderFilePath(ctx, backgroundPatternKind, backgroundPatternPk, suffix);
		return new FileOutputStream(src);
	}

}
