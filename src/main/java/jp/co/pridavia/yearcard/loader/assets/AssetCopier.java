/*
 * Recursively copies a path from the APK assets into the file system. A path that lists no
 * children is copied as a single file and anything else as a directory, recursing into each child.
 * I/O failures are swallowed, so callers get no signal when a copy fails.
 */
package jp.co.pridavia.yearcard.loader.assets;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class AssetCopier {
    /**
     * Asset 内（ /assets ）からアプリの固有ストレージ領域へコピーします。
     * <br>
     * @param context Asset の操作に使う Context。必須。
     * @param assetPath /assets 内の say/hello.txt を指定する場合 say/hello.txt を指定する。必須。
     * @param fileSystemPath コピー元 Asset に対応するファイルシステム上のパス。
     *                       例 "/var/data/apps/your_app"。必須。
     */
    public static void copyAssets(Context context,
                                  String assetPath,
                                  String fileSystemPath) {
        AssetManager assetManager = context.getResources().getAssets();
        String[] files = null;
        try {
            // AssetManager.list gives the children of an asset folder and an empty array for a
            // plain file, which is how the check below tells files from folders; an empty asset
            // folder therefore also takes the file branch.
            files = assetManager.list(assetPath);
        } catch (IOException e) {
            // ignore
       }
        if (files == null || files.length == 0) {
            // assetPath はファイルを指していると推定される
            // コピーする
            InputStream inputStream = null;
            FileOutputStream outputStream = null;
            try {
                inputStream = assetManager.open(assetPath);
                // Creates or truncates the target file; its parent directory must already exist.
                outputStream = new FileOutputStream(fileSystemPath);
                byte[] buffer = new byte[8192];
                int size;
                // Copies in 8192-byte chunks until read returns -1 at end of stream, writing only
                // the bytes actually read.
                while ((size = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, size);
                }
            } catch(IOException e) {
                // ignore
            } finally {
                // Each stream is closed in its own try, so a failure closing one does not skip the
                // other; an IOException mid-copy can leave a partial target file behind.
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch(IOException e) {
                        // ignore
                    }
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch(IOException e) {
                        // ignore
                    }
                }
            }
        } else {
            // assetPath は /xxx/yyy のようにフォルダを指していると推定される
            // サブフォルダを作成し、コピーする
            new File(fileSystemPath).mkdir();
            // mkdir above creates only the last path level, so the parent must exist. Children are
            // joined with File.separator on both sides, e.g. 'a' and 'b.txt' give 'a/b.txt'.
            for (String name : files) {
                copyAssets(context,
                        assetPath + File.separator + name,
                        fileSystemPath + File.separator + name);
            }
        }
    }
}
