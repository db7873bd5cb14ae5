/*
 * Stream helpers that write an input stream to a file path and read a stream fully into a byte
 * array.
 */
package jp.co.pridavia.yearcard.storage;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StreamUtil {
    /**
     * Copies in 1 MB chunks and flushes before closing the file; the input stream stays with the
     * caller.
     */
    public static void copyStreamToPath(InputStream is, String filePath) throws IOException {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(filePath);
			int byteresult = 0;
			final int BUFFER_SIZE = 1024*1024;
			byte[] buf = new byte[BUFFER_SIZE];
			while((byteresult = is.read(buf,0,BUFFER_SIZE)) != -1) {
				fos.write(buf, 0, byteresult);
			}
			fos.flush();
		} finally {
			if(fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Reads 1 KB at a time until read returns -1 and returns everything read.
	 */
	public static byte[] readAllBytes(InputStream input) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int nRead;
		while ((nRead = input.read(buffer)) >= 0) {
			output.write(buffer, 0, nRead);
		}
		return output.toByteArray();
	}
}
