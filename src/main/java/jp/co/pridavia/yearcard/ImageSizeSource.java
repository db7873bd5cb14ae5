/*
 * Supplies grid layout figures: rows, columns, spacing and margin.
 */
package jp.co.pridavia.yearcard;

public interface ImageSizeSource {
    int getRowCount();
    int getColumnCount();
    int getSpacing();
    int getMargin();
}
