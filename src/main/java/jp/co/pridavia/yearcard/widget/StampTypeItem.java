/*
 * Row model for StampTypeAdapter: type indexes the stamp data, checked marks the one selection,
 * horizontal sets alignment.
 */
package jp.co.pridavia.yearcard.widget;

public class StampTypeItem {
    public int type;
    public boolean checked;
    public boolean horizontal;

    public StampTypeItem(int type_, boolean horizontal_) {
        type = type_;
        checked = false;
        horizontal = horizontal_;
    }
}
