/*
 * Holds a category's id, display label and selection flag, which starts unselected.
 */
package jp.co.pridavia.yearcard.widget;

/**
 * カテゴリ表示用データ
 */
public class Category {

    public Category(int id, String label) {
        this.id = id;
        this.label = label;
        this.selected = false;
    }

    public int id;
    public String label;
    public boolean selected;
}
