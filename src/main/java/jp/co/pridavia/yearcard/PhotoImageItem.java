/*
 * Describes a selected photo: its file path and existence, identifiers, edits applied to the
 * original, and names for its bitmap cache files.
 */
package jp.co.pridavia.yearcard;

public interface PhotoImageItem {

    String getPath();
    boolean getFileExists();

    String getI2BitmapCacheFileTitle(int slotId, String extension);

    String getPhotoIdentifier();
    String getPhotoEditInfoIdentifier();
    int getRotation();
    double getScale();
    int getTranslationX();
    int getTranslationY();
    boolean isEnhanced();
    String getTmpBitmapCacheFileTitle();
}
