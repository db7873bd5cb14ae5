/*
 * One home-list row: type 5 plays bannerImageUrl as a video, and categoryIndex -1 selects every
 * category.
 */
package jp.co.pridavia.yearcard.widget;

import jp.co.pridavia.yearcard.jsondata.bean.ChildCategoryList;

public class HomeItem {
    public int type;
    public String headerImageUrl;
    public String bannerImageUrl;
    public ChildCategoryList categoryList;
    public int categoryIndex;
}
