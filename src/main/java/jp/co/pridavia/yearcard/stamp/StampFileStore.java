/*
 * Resolves the stamp directory through DirectoryPaths.getPetaPhotoDir and places an external file
 * there under its own name, creating the directory first so callers need no setup.
 */
package jp.co.pridavia.yearcard.stamp;

import android.content.Context;

import java.io.File;

import jp.co.pridavia.yearcard.files.DirectoryPaths;
import jp.co.pridavia.yearcard.storage.FileUtil;

/**
 * スタンプファイルの格納パスを共通メソッドにするためのクラス
 */
public class StampFileStore {

	public static String getStampDirectory(Context context) {
		return DirectoryPaths.getPetaPhotoDir(context);
	}

	private static void ensureDirectory(final Context context) {
		File dir = new File(getStampDirectory(context));
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}

	/**
	 * スタンプディレクトリにファイルをコピーする。
	 * @param context
	 * @param path スタンプファイルのパス (フルパス)
	 * @return スタンプディレクトリにコピーしたファイルパス。コピーに失敗した場合は null が戻る
	 */
	public static String copyToStampDirectory(final Context context, final String path) {
		ensureDirectory(context);
		File file = new File(path);
		// The target keeps only the source's file name, so two sources with the same name map to
		// one target path.
		String copiedFile = getStampDirectory(context) + File.separator + file.getName();
		// The source and target paths go to FileUtil.moveFile, and a false result from it becomes
		// a null return.
		if (FileUtil.moveFile(path, copiedFile)) {
			return copiedFile;
		} else {
			return null;
		}
	}

}
