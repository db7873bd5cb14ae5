/*
 * Static helpers around Android's ExifInterface. One copies chosen EXIF tags from one image file
 * to another, and the other converts the orientation tag into clockwise degrees. Both print any
 * IOException and return normally, so callers cannot tell a failure apart from a file that has no
 * matching tags.
 */
package jp.co.pridavia.yearcard.exif;

import android.media.ExifInterface;

import java.io.IOException;

public class ExifHelper
{
	/**
	 * Tags that are missing from the source are skipped rather than cleared on the destination.
	 * saveAttributes then rewrites the destination file once after every key has been handled. If
	 * either file fails to open, nothing is written.
	 */
	public static void copyAttributes( String src, String dest, String... keys )
	{
		try {
			ExifInterface srcExif = new ExifInterface(src);
			ExifInterface destExif = new ExifInterface(dest);
			for( String key : keys ) {
				String value = srcExif.getAttribute( key );
				if( value != null ) {
					destExif.setAttribute( key, value );
				}
			}
			destExif.saveAttributes();
		} catch( IOException e ) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only the three rotate values map to 90, 180 or 270. Undefined, normal, flipped or transposed
	 * orientations, and a file that cannot be read, all give 0.
	 */
	public static int getRotationDegrees( String path )
	{
		int rev = 0;
		
		try {
			ExifInterface exif = new ExifInterface( path );
			int orientation = exif.getAttributeInt( ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED );
			switch( orientation ) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				rev = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				rev = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				rev = 270;
				break;
			}
		} catch( IOException e ) {
			e.printStackTrace();
		}
		
		return rev;
	}
}
