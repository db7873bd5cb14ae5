/*
 * Produces the label items for the card editor, either from saved labels or from the template's
 * label definitions. When sourceItems or sourceKey is set, the saved labels are converted and the
 * qualifying ones are restyled from the template. Otherwise, one new item is created for each
 * template label that has default text. In both branches the template supplies position, size,
 * line setting, orientation, font and color; orientation 0 gets right alignment and any other
 * value gets left. Call the setters, then build, then getItems.
 */
package jp.co.pridavia.yearcard.card;

import android.view.Gravity;

import java.util.ArrayList;
import java.util.List;

import jp.co.pridavia.yearcard.CardEditLabelItem;
import jp.co.pridavia.yearcard.LabelItem;
import jp.co.pridavia.yearcard.jsondata.bean.TemplateParam;

public class CardEditLabelListBuilder {
    private List<? extends LabelItem> sourceItems = null;
    private List<TemplateParam.Label> labels = null;
    private ArrayList<CardEditLabelItem> items = null;
    /**
     * Only tested for null: setting it selects the saved-label branch even when sourceItems is
     * null.
     */
    private String sourceKey;

    public void build() {
        ArrayList<CardEditLabelItem> newItems = null;

        if (sourceItems != null || sourceKey != null) {
            newItems = CardEditLabelItem.fromLabels(sourceItems);

            for (CardEditLabelItem item : newItems) {
                // Skips items that are modified but not old; unmodified items, and modified items
                // for which isOld() is true, are restyled.
                if (item.modified && (!item.modified || !item.isOld())) {
                    continue;
                }

                // Every restyled item takes its style from the first template label, whatever its
                // own position; labels must be set and non-empty here.
                final TemplateParam.Label label = labels.get(0);

                // If the first label has no default text, the item is left as it was.
                if (label.defaultText == null ||
                        label.defaultText.length() <= 0) {
                    continue;
                }

                item.x = label.origin.x;
                item.y = label.origin.y;
                item.width = label.size.x;
                item.height = label.size.y;
                // lineSpacing takes the label's numberOfLine value.
                item.lineSpacing = label.numberOfLine;
                item.orientation = label.orientation;
                if (item.orientation == 0) {
                    item.alignment = Gravity.RIGHT;
                } else {
                    item.alignment = Gravity.LEFT;
                }
                item.fontSize = label.fontSize;
                item.fontName = label.fontName;
                item.setColor(label.color);
                // styleName holds the default text. Existing text is kept; only a null text is
                // replaced by it.
                item.styleName = label.defaultText;

                if (item.text == null) {
                    item.text = item.styleName;
                }
            }
        } else {
            // Template-only branch: items follow label order, and labels with empty default text
            // are skipped. defaultText must be non-null here, because its length is read directly.
            newItems = new ArrayList<CardEditLabelItem>();

            for (int i = 0; i < labels.size(); i++) {
                final TemplateParam.Label label = labels.get(i);

                if (label.defaultText.length() <= 0) {
                    continue;
                }

                CardEditLabelItem newItem = new CardEditLabelItem();
                newItem.x = label.origin.x;
                newItem.y = label.origin.y;
                newItem.width = label.size.x;
                newItem.height = label.size.y;
                newItem.lineSpacing = label.numberOfLine;
                newItem.orientation = label.orientation;
                if (newItem.orientation == 0) {
                    newItem.alignment = Gravity.RIGHT;
                } else {
                    newItem.alignment = Gravity.LEFT;
                }
                newItem.fontSize = label.fontSize;
                newItem.fontName = label.fontName;
                newItem.setColor(label.color);
                newItem.styleName = label.defaultText;
                newItem.text = newItem.styleName;
                newItems.add(newItem);
            }
        }

        items = newItems;
    }

    public ArrayList<CardEditLabelItem> getItems() {
        return items;
    }

    public void setSourceKey(String sourceKey) {
        this.sourceKey = sourceKey;
    }

    public void setSourceItems(List<? extends LabelItem> offsetItems) {
        this.sourceItems = offsetItems;
    }

    public void setLabels(List<TemplateParam.Label> labels) {
        this.labels = labels;
    }
}
