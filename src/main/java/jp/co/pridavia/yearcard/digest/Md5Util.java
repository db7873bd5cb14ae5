/*
 * Computes the MD5 digest of a file's bytes, either as raw bytes or as lower-case hex text.
 * fileMd5 streams the file through a digesting reader and returns null on a read failure, and
 * fileMd5Hex formats that result and passes the null through.
 */
package jp.co.pridavia.yearcard.digest;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Holds static helpers only and keeps no state between calls.
 */
public final class Md5Util {

	// MD5 digest of the file's content, or null if the file could not be read
    public static byte[] fileMd5(String fileName)
    {
    	byte[] digest = null;
    	MessageDigest md = null;
    	try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
		} 

    	FileInputStream in = null;
    	DigestInputStream inDigest = null;
    	// The loop discards every byte it reads, because DigestInputStream feeds each byte to md
    	// as it goes. At end of file md holds the whole content, so md.digest() gives the 16-byte
    	// hash.
    	try
    	{
    		in = new FileInputStream(fileName);
    		inDigest = new DigestInputStream(new BufferedInputStream(in), md);
    		while(inDigest.read() != -1){
    			;
    		}
    		digest = md.digest();
    	}
    	catch(IOException ex)
    	{
    		// An IOException is printed and not rethrown, so digest stays null and the caller
    		// receives null.
    		ex.printStackTrace();
    	}
    	finally
    	{
    		// Closing inDigest also closes the buffered and file streams beneath it. The separate
    		// close of in still runs when the wrapper was never built.
    		if(inDigest != null){
    			try {
					inDigest.close();
				} catch (IOException e) {
				}
    		}
    		if(in != null){
    			try {
					in.close();
				} catch (IOException e) {
				}
    		}
    	}
    	return digest;
    }

    // MD5 digest of the file's content as lower-case hex
    public static String fileMd5Hex(String fileName)
    {
    	byte b[] = fileMd5(fileName);
    	if(b == null){
    		return null;
    	}

    	StringBuilder builder = new StringBuilder();
    	for(int i = 0; i < b.length; i++){
    		// %02x prints each byte as exactly two hex digits, with negative bytes taken as
    		// unsigned, so -1 becomes "ff". The 16 digest bytes become a 32-character string.
    		builder.append(String.format("%02x", b[i]));
    	}
    	return builder.toString();
    }
}
