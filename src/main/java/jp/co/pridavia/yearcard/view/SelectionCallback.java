/*
 * Callback that receives a selected ImageSizeSource and returns a boolean.
 */
package jp.co.pridavia.yearcard.view;

import jp.co.pridavia.yearcard.ImageSizeSource;

public interface SelectionCallback {
    boolean onSelect(ImageSizeSource selectedometry);
}
