/*
 * Pseudo stamp category that stands for the history, marked by the fixed category key __history__
 * and an empty json.
 */
package jp.co.pridavia.yearcard.stamp;

import jp.co.pridavia.yearcard.jsondata.bean.StampCategoryList;

public class StampHistoryData extends StampCategoryList.Data {

    private final static String HISTORY_CATEGORY = "__history__";

    /**
     * Package-private; ImageStampHistoryManager creates it with its label and an empty icon.
     */
    StampHistoryData(String name, String icon) {
        super();
        category = HISTORY_CATEGORY;
        json = "";
        this.name = name;
        this.icon = icon;
    }
}
