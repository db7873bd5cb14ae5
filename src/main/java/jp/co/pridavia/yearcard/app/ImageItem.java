package jp.co.pridavia.yearcard.app;

/**
 * Exposes an item's path and whether it is checked.
 */
public interface ImageItem
{
    String getPath();
    boolean isChecked();
}
