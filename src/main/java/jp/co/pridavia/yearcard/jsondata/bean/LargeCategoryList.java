/*
 * Parses the large-category index JSON into an ordered list of ChildCategoryList entries. Each
 * entry pairs a display name with the file name of that category's own JSON. The class answers
 * lookups by group number, template, JSON name or position across those entries. fromJson builds
 * the normal category set, parseChild fills each child from its own file, and setupTryOrderData
 * derives a second, filtered set for trial orders. Most lookups go through categoryData(), which
 * returns the trial set once setTryOrder(true) is called, so setupTryOrderData has to run before
 * the flag is set. getChildJsonList and parseChild always read the normal set.
 */
package jp.co.pridavia.yearcard.jsondata.bean;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import jp.co.pridavia.yearcard.files.JsonUtils;
import jp.co.pridavia.yearcard.files.ParameterSync;
import jp.co.pridavia.yearcard.jsonutil.template.ParameterLoader;

import org.json.JSONException;
import org.json.JSONObject;

// 大目次の各情報を保持するクラス
// ユーザーが見る大カテゴリーとその名前を繋ぎ合わせる
public class LargeCategoryList {

    /**
     * Read from "Version"; stays 0 when parsing throws before that key is read.
     */
    public int version;
    static public final String JSON_FILE_NAME = "LargeCategoryList.json";

    public CategoryData categoryData;
    /**
     * Null until setupTryOrderData runs; after that it holds adjusted copies of the normal
     * children.
     */
    public CategoryData tryOrderCategoryData;
    // 試し申し込み用情報を使用しているか否か
    private boolean tryOrder;

    /**
     * Wraps the list so that a whole category set can be switched by changing one reference.
     */
    static class CategoryData {
        public List<ChildCategoryList> data;
    }

    /**
     * Instances are created only through fromJson.
     */
    private LargeCategoryList() { }

    /**
     * Returns null only for a null argument. When a JSONException is thrown, the partly filled
     * object is still returned, and categoryData stays null if the failure happens before the list
     * is assigned.
     */
    static public LargeCategoryList fromJson(JSONObject json_list) {
        if (json_list == null) return null;

        LargeCategoryList large_category_list = new LargeCategoryList();

        try {
            //jsonのバージョン情報
            large_category_list.version = json_list.getInt("Version");

            //カテゴリー名とjsonの対
            JSONObject list_obj = json_list.getJSONObject("List");
            JSONObject category_name_obj = json_list.getJSONObject("CategoryName");

            List<ChildCategoryList> category_list = new ArrayList<>();
            // The count comes from the size of "List", and both objects are read with keys
            // Large_Category_0 to n-1. For example, three entries in List read Large_Category_0, 1
            // and 2. A key missing from either object aborts the loop, so no categories are stored
            // at all.
            for (int i = 0; i < list_obj.length(); i++) {
                String name_key = "Large_Category_" + i;
                String category_name = category_name_obj.getString(name_key);
                String json_name = list_obj.getString(name_key);

                ChildCategoryList category = new ChildCategoryList(category_name, json_name);
                category_list.add(category);
            }
            CategoryData categoryData = new CategoryData();
            categoryData.data = category_list;
            large_category_list.categoryData = categoryData;

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return large_category_list;
    }

    /**
     * A null template gives null; otherwise the lookup goes by the template's groupID.
     */
    public ChildCategoryList.CategoryInfoItem getCategoryInfoItem(TemplateParam template_param) {

        if (template_param == null) return null;

        return getCategoryInfoItemByGroupNo(template_param.groupID);
    }

    public ChildCategoryList.CategoryInfoItem getCategoryInfoItemByGroupNo(String group_no) {

        ChildCategoryList.CategoryInfoItem info_item = null;

        // The first child that returns a non-null item wins, so list order decides between
        // duplicate group numbers. The result is null when no child matches.
        for (ChildCategoryList child : categoryData().data) {
            info_item = child.getCategoryInfoItemByGroupNo(group_no);
            if (info_item != null) break;
        }

        return info_item;
    }

    /**
     * Resolves the template number through ParameterLoader and then looks it up by group; an
     * unresolved template ends as null.
     */
    public ChildCategoryList.CategoryInfoItem getCategoryInfoItemByTemplateNo(Context context, String template_no) {
        TemplateParam template_param = ParameterLoader.getTemplateParamByName(context, template_no);
        return getCategoryInfoItem(template_param);
    }

    public String getCategoryName(TemplateParam template_param) {

        if (template_param == null) return null;

        return getCategoryNameByGroupNo(template_param.groupID);
    }

    public String getCategoryNameByGroupNo(String group_no) {

        String category_name= null;

        // Same first-match rule as the info-item lookup; null when no child knows the group.
        for (ChildCategoryList child : categoryData().data) {
            category_name = child.getCategoryNameByGroupNo(group_no);
            if (category_name != null) break;
        }

        return category_name;
    }

    public String getCategoryNameByTemplateNo(Context context, String template_no) {
        TemplateParam template_param = ParameterLoader.getTemplateParamByName(context, template_no);
        return getCategoryName(template_param);
    }

    /**
     * jsonに合わせたカテゴリー一覧を取得
     */
    public List<ChildCategoryList.CategoryTemplateGroupData> getCategorySumNameList(Context context) {
        List<ChildCategoryList.CategoryTemplateGroupData> list = new ArrayList<>();

        // Results are appended in category order, and entries that appear under several categories
        // are kept more than once.
        for (ChildCategoryList child : categoryData().data) {
            // カテゴリと一致しているテンプレートを抜き出す
            List<ChildCategoryList.CategoryTemplateGroupData> ret_list = child.list.getCategorySumNameList(context);
            list.addAll(ret_list);
        }

        return list;
    }

    // 各小カテゴリを取得
    public List<ChildCategoryList> getChildCategories() {
        // Returns a new list, so callers can reorder or remove entries without changing the stored
        // set; the child objects themselves are shared.
        List<ChildCategoryList> result = new ArrayList<>();
        result.addAll(categoryData().data);
        return result;
    }

    public ChildCategoryList getChildCategory(int index) {
        // The index is not checked; an out-of-range value throws IndexOutOfBoundsException from
        // List.get.
        return categoryData().data.get(index);
    }

    // json名から小カテゴリー取得
    public ChildCategoryList getChildCategoryByJsonName(String json_name) {

        int index = getChildCategoryIndexByJsonName(json_name);

        ChildCategoryList result;
        if (index != -1) {
            result = categoryData().data.get(index);
        } else {
            result = null;
        }
        return result;
    }

    // json名から小カテゴリーのインデックス取得
    public int getChildCategoryIndexByJsonName(String json_name) {

        int index = -1;

        // Only the part of the child's json name before the first dot is compared. For example, a
        // child named "a.json" matches the argument "a" but not "a.json". The result is -1 when
        // nothing matches.
        for (int i = 0; i < categoryData().data.size(); i++) {
            String child_json_name = categoryData().data.get(i).json;

            if (child_json_name == null) continue;
            String[] split = child_json_name.split("\\.");
            if (split.length == 0) continue;
            String name = split[0];
            if (name.equals(json_name)) {
                index = i;
                break;
            }
        }
        return index;
    }

    public List<String> getChildJsonList() {
        List<String> list = new ArrayList<>();

        // Reads the field directly, so the try-order flag is ignored here.
        for (ChildCategoryList child : categoryData.data) {
            list.add(child.json);
        }

        return list;
    }

    public int getChildSize() {
        return categoryData().data.size();
    }

    // 該当テンプレート用のカテゴリーインデックスを返す
    public int getIndexOfHasTemplateCategory(String template_file_name) {
        // テンプレートタイプを取得
        String type = ChildCategoryList.getTemplateIdFromName(template_file_name);

        int index = -1;
        for (int i = 0; i < categoryData().data.size(); i++) {
            ChildCategoryList category = categoryData().data.get(i);
            List<String> sum_list = category.list.getCategorySumList();
            if (sum_list.contains(type)) {
                index = i;
                break;
            }
        }

        return index;
    }

    // 各カテゴリーのjson解析
    public void parseChild(Context context) {
        for (ChildCategoryList child : categoryData.data) {
            JSONObject json = ParameterSync.loadParameters(context, child.json);

            if (json == null) {
                json = JsonUtils.readAssetJson(context, "parameters/" + child.json);
            }

            child.parseJson(json);
        }
    }

    public void setTryOrder(boolean tryOrder) {
        this.tryOrder = tryOrder;
    }

    private CategoryData categoryData() {
        // The trial set is selected while tryOrder is true; the field is null until
        // setupTryOrderData has run.
        return tryOrder ? tryOrderCategoryData : categoryData;
    }

    public void setupTryOrderData() {
        CategoryData categoryData = new CategoryData();

        List<ChildCategoryList> data = new ArrayList<>();
        for (ChildCategoryList child : this.categoryData.data) {
            ChildCategoryList copy = child.copy();
            // adjustTryOrder runs on the copy, so the child object in the normal set is not the
            // one adjusted.
            copy.adjustTryOrder();

            // Categories left with no designs are dropped, so trial indices can differ from normal
            // ones. For example, if the second of three categories is emptied, index 1 in trial
            // mode is the third normal category.
            if(copy.list.categoryAll.list.isEmpty()){
                //デザインが無いカテゴリは除く
                continue;
            }

            data.add(copy);
        }

        categoryData.data = data;

        tryOrderCategoryData = categoryData;
    }
}
