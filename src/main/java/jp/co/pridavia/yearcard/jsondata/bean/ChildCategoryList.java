/*
 * Holds a category catalogue parsed from one JSON object. parseJson reads the List section into
 * group-ID lists for a combined Category_All node and for numbered Category_N nodes. It reads the
 * CategoryName section into display names, and the CategoryInfo section into per-node header,
 * footer, text and trial-flag data. The lookup methods search the group-ID lists for a group, then
 * read the name or info stored under the matching node name, so the sections share node names as
 * keys. adjustTryOrder prunes disallowed categories in place from the info map and the group-ID
 * lists; copy shares the element objects, so pruning a copy also edits lists the original holds.
 */
package jp.co.pridavia.yearcard.jsondata.bean;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import jp.co.pridavia.yearcard.files.JsonUtils;
import jp.co.pridavia.yearcard.jsonutil.template.ParameterLoader;
import jp.co.pridavia.yearcard.util.TextFormatUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChildCategoryList {
	
	/**
	 * カテゴリごとのテンプレートグループID一覧。
	 */
	public static class ListData {
		/**
		 * Combined node that parseJson fills from List.Category_All. getCategorySumList places its
		 * IDs first, and getCategoryInfoItemByGroupNo searches it last.
		 */
		public CategoryData categoryAll;
		/**
		 * Numbered nodes in index order. Element i is node Category_i because parseJson stops at
		 * the first missing index. Holds no Category_All entry.
		 */
		public List<CategoryData> categories;
		
		/**
		 * <p>
		 * 名称も含めたカテゴリAll一覧を取得
		 */
		public List<CategoryTemplateGroupData> getCategoryAllNameList(Context context) {
			// Needs categoryAll to be set. Each group ID becomes a name entry only if
			// ParameterLoader resolves the group.
			return toTemplateNameList(context, categoryAll.list);
		}
		
		/**
		 * <p>
		 * 名称番号も含めたカテゴリ一覧を取得
		 */
		public List<CategoryTemplateGroupData> getCategoryNameList(Context context, int idx) {
			// idx is a zero-based position in categories, so idx 2 reads Category_2's IDs. An
			// out-of-range idx throws from List.get.
			return toTemplateNameList(context, categories.get(idx).list);
		}
		
		/**
		 * <p>
		 * カテゴリAll + 各カテゴリの和集合のリストを作成する
		 */
		public List<String> getCategorySumList() {
			// Builds the union in first-seen order: with Category_All [a, b], Category_0 [b, c]
			// and Category_1 [c, d], the result is [a, b, c, d]. Repeats inside Category_All
			// itself are copied as they are; only later lists are filtered.
			List<String> sumList = new ArrayList<String>();
			// Mirrors sumList so each membership test is a hash lookup instead of a list scan.
			Set<String> have = new HashSet<String>();
			if (categoryAll != null && categoryAll.list != null) {
				sumList.addAll(categoryAll.list);
				have.addAll(categoryAll.list);
			}

			// categories must be non-null here, even though categoryAll may be null.
			for (int i = 0; i < categories.size(); ++i) {
				addToListAvoidDuplicate(sumList, have, categories.get(i).list);
			}

			return sumList;
		}
		
		/**
		 * <p>
		 * 重複を調べながらリストに追加
		 */
		private void addToListAvoidDuplicate(List<String> summed, Set<String> have, List<String> toBeSummedList) {
			if (toBeSummedList == null) {
				return;
			}
			
			// Adding each ID to have as it is taken also drops repeats within toBeSummedList
			// itself, so [x, x] adds x once.
			for (String templateId : toBeSummedList) {
				if (have.contains(templateId)) {
					continue; // 重複追加しない
				}

				have.add(templateId);
				summed.add(templateId);
			}
		}
		
		/**
		 * <p>
		 * 名称も含めたカテゴリの和集合ListDataを作成
		 */
		public List<CategoryTemplateGroupData> getCategorySumNameList(Context context) {
			// Group IDs that ParameterLoader cannot resolve are skipped, so the result can be
			// shorter than the union.
			return toTemplateNameList(context, getCategorySumList());
		}
	}
	
	public static class CategoryData {
		public String nodeName;
		public List<String> list;
		
		CategoryData() {
			// Starts empty so a node can be iterated by the lookups before parsing. parseJson
			// replaces it with the parsed list.
			list = new ArrayList<String>();
		}
	}
	
	/**
	 * <p>
	 * カテゴリごとの名称一覧
	 */
	public static class CategoryName {
		public String categoryAll;
		/**
		 * Keyed by node name (Category_0, Category_1, ...) in JSON order. parseJson puts no
		 * Category_All key here; that name goes to categoryAll.
		 */
		public LinkedHashMap<String, String> categories;
	}
	
	public CategoryInfo categoryInfo;
	
	
	public static class CategoryInfo {
		/**
		 * Keyed by node name with Category_All first when present, so iteration follows the node
		 * order parseJson reads.
		 */
		public LinkedHashMap<String, CategoryInfoItem> items;
	}
	
	
	public static class CategoryInfoItem {
		public List<CategoryHeaderInfo> headerInfo;
		
		public List<CategoryFooterInfo> footerInfo;
		
		public String textCategory = null;
		
		/**
		 * <p>
		 * ユーザーにおためしサンプルを出すか否かのフラグ
		 */
		public int otameshiFlag = ChildCategoryList.FLAG_ALLOW;
		
		public boolean existsHeaderInfo() {
			// Looks only at the first header entry: a first entry with an empty image gives false
			// even when a later entry has one. headerInfo must be non-null, which parseJson
			// ensures for the items it builds.
			return (headerInfo.size() > 0 && headerInfo.get(0).image != null && headerInfo.get(0).image.length() > 0);
		}
		
		public boolean existsHeaderHtmlInfo() {
			// Same first-entry rule as existsHeaderInfo, applied to the html field.
			return (headerInfo.size() > 0 && headerInfo.get(0).html != null && headerInfo.get(0).html.length() > 0);
		}
		
		// フッター情報存在するか
		public boolean existsFooterInfo() {
			// Same first-entry rule as existsHeaderInfo, applied to the first footer entry's
			// image.
			return (footerInfo.size() > 0 && footerInfo.get(0).image != null && footerInfo.get(0).image.length() > 0);
		}	
	}
	
	
	public static class CategoryBaseInfo {
		public String html = null;
		public String image;
		public String imageURL;
		public String detailURL;
		
		public String transitionPage;
	}
	
	public static class CategoryHeaderInfo extends CategoryBaseInfo {
	}
	
	public static class CategoryFooterInfo extends CategoryBaseInfo {
	}
	
	public static class CategoryTemplateGroupData {
		/**
		 * Template_ plus the group's default template ID, as built by toTemplateNameList.
		 */
		public String templateName;
		public String groupID;

		CategoryTemplateGroupData(String name, String groupID) {
			templateName = name;
			this.groupID = groupID;
		}
	}
	
	/**
	 * Stores the name and raw JSON text only; nothing is parsed until parseJson is called.
	 */
	public ChildCategoryList(String name, String json) {
		this.name = name;
		this.json = json;
	}
	
	public ChildCategoryList() {
			
	}
	
	// ////////////////////////////
	// const定数
	// ////////////////////////////
	
	private static final String KEY_LIST = "List";
	private static final String KEY_CATEGORY_ALL = "Category_All";
	private static final String KEY_CATEGORY_PREFIX = "Category_";
	private static final String KEY_CATEGORY_D = "Category_%1$d";
	private static final String KEY_TEMPLATE_PREFIX = "Template_";
	
	private static final String KEY_CATEGORY_NAME = "CategoryName";
	
	private static final String KEY_CATEGORY_INFO = "CategoryInfo";
	private static final String KEY_HEADER_INFO = "headerInfo";
	private static final String KEY_FOOTER_INFO = "footerInfo";
	
	private static final String KEY_TEXT_CATEGORY = "text_category";
	private static final String KEY_OTAMESHI_FLAG = "otameshiFlag";

	private static final String KEY_HTML = "html";
	private static final String KEY_IMAGE = "image";
	private static final String KEY_IMAGE_URL = "imageURL";
	private static final String KEY_DETAIL_URL = "detailURL";
	private static final String KEY_TRANSITION_PAGE = "transitionPage";
	
	public static final int FLAG_NOT_ALLOW = 0;
	public static final int FLAG_ALLOW = 1;
	
	public static final int PRODUCT_TYPE_ALL = 0;
	public static final int PRODUCT_TYPE_SILVER = 1;
	public static final int PRODUCT_TYPE_PRINT = 2;
	
	public static final int TEMPLATE_MODE_ALL = 0;
	public static final int TEMPLATE_MODE_SILVER = 1;
	public static final int TEMPLATE_MODE_PRINT = 2;
	public static final int TEMPLATE_MODE_BOTH_SILVER_AND_BOTH_PRINT = 3;
	public static final int TEMPLATE_MODE_SILVER_AND_PRINT_ADDRESS = 4;
	public static final int TEMPLATE_MODE_BOTH_SILVER_AND_PRINT_ADDRESS = 5;
	public static final int TEMPLATE_MODE_BOTH_SILVER = 6;
	public static final int TEMPLATE_MODE_BOTH_SILVER_AND_BOTH_PRINT_NOT_DIRECT = 7;
	public static final int TEMPLATE_MODE_BOTH_PRINT_NOT_DIRECT = 8;
	
	public static final int TEMPLATE_TYPE_NENGA = 0;
	public static final int TEMPLATE_TYPE_POSTCARD = 1;
	public static final int TEMPLATE_TYPE_MOURNING = 2;
	public static final int TEMPLATE_TYPE_KANCHU = 3;
	
	// //////////////////////////////
	// 変数
	// //////////////////////////////
	
	public ListData list;
	public CategoryName categoryName;
	
	public String name;
	public String json;
	
	/**
	 * Not set by parseJson; copy carries it over unchanged.
	 */
	public int version;

	// /////////////////////////////
	// static メソッド
	// /////////////////////////////
	
	/**
	 * ノード名からカテゴリのnoを取得する。
	 * 取得できない場合は -1 を返す。
	 */
	public static int getCategoryNoFromNodeName(String nodeName) {
		// Example: Category_12 gives 12. Category_ (no digits) and Category_All (parse failure)
		// both give -1.
		if (nodeName.length() <= KEY_CATEGORY_PREFIX.length()) {
			return -1;
		}

		String noPartTxt = nodeName.substring(KEY_CATEGORY_PREFIX.length());
		int noPart = -1;
		try {
			noPart = Integer.parseInt(noPartTxt);
		} catch (NumberFormatException e) {
			return -1;
		}
		return noPart;
	}
	
	public static String getCategoryNodeNameByCategoryId(int id) {
		// -1 stands for Category_All, matching parseJson's CategoryInfo loop. Any other id is
		// formatted, so 3 becomes Category_3.
		if (id == -1) {
			return KEY_CATEGORY_ALL;
		} else {
			return String.format(KEY_CATEGORY_D, id);
		}
	}
	
	/**
	 * テンプレート名からテンプレートIDを取得する。
	 * <p>不正なフォーマットの場合は null を返す。
	 */
	public static String getTemplateIdFromName(String templateName) {
		// Strips the prefix by length: Template_123 gives 123, and a name of nine characters or
		// fewer gives null.
		if (templateName.length() <= KEY_TEMPLATE_PREFIX.length()) {
			return null;
		}

		return templateName.substring(KEY_TEMPLATE_PREFIX.length());
	}
	
	/**
	 * テンプレート名からテンプレートIDを取得する。
	 * <p>不正なフォーマットの場合：空文字を返す。
	 * ex: "hogefuga" => ""
	 */
	public static String toTemplateId(String templateName) {
		// Same stripping as getTemplateIdFromName, but an invalid name gives an empty string, so
		// callers need no null check.
		if (templateName.length() <= KEY_TEMPLATE_PREFIX.length()) {
			return "";
		}
		String templateId = templateName.substring(KEY_TEMPLATE_PREFIX.length());
		return templateId;
	}

	public static String toTemplateNameFromStringId(String templateId) {
		// Inverse of toTemplateId: 123 becomes Template_123.
		return KEY_TEMPLATE_PREFIX + templateId;
	}
	
	/**
	 * <p>グループIDリストからデフォルトテンプレートの名称リストを作成する。
	 */
	public static List<CategoryTemplateGroupData> toTemplateNameList(Context context, List<String> templateIdList) {
		// The list holds group IDs, not template IDs. A null list gives an empty result rather
		// than null.
		if (templateIdList == null) {
			return new ArrayList<CategoryTemplateGroupData>();
		}
		
		List<CategoryTemplateGroupData> datas = new ArrayList<CategoryTemplateGroupData>(templateIdList.size());
		for (String groupId : templateIdList) {
			GroupParam groupParam = ParameterLoader.getGroupParam(context, groupId);
			// Unresolved groups are dropped, so the result may hold fewer entries than the input.
			if (groupParam == null) {
				continue;
			}
			
			// The entry is named after the group's default template, while groupID keeps the group
			// it came from.
			String defaultTemplateId = groupParam.defaultTemplate;
			
			String templateName = toTemplateNameFromStringId(defaultTemplateId);
			datas.add(new CategoryTemplateGroupData(templateName, groupId));
		}
		return datas;
	}
	
	
	// ////////////////////////////////////////////////////
	// public なインスタンスメソッド
	// ////////////////////////////////////////////////////
	
	/**
	 * CategoryInfoのotameshiFlagがFLAG_ALLOWでないカテゴリを除外する。
	 * <p>自身を書き換えるので一度しか処理しないように注意する
	 */
	public void adjustTryOrder() {
		// Rebuilt instead of edited in place, so the key set being iterated is not modified during
		// the loop.
		LinkedHashMap<String, CategoryInfoItem> newinfos = new LinkedHashMap<String, CategoryInfoItem>();
		List<String> delnodes = new ArrayList<String>();
		
		int categoryInfoItemSize = categoryInfo.items.size();
		for (String node : categoryInfo.items.keySet()) {
			// Category_All is dropped whenever another info item exists and kept only when it is
			// the sole item and allowed. When skipped here it does not enter delnodes, so its
			// group IDs are not removed from the other lists.
			if (categoryInfoItemSize > 1 && "Category_All".equals(node)) {
				continue;
			}
			
			CategoryInfoItem item = categoryInfo.items.get(node);
			if (item.otameshiFlag == FLAG_ALLOW) {
				newinfos.put(node, item);
			} else {
				delnodes.add(node);
			}
		}
		categoryInfo.items = newinfos;
		
		List<String> delIds = new ArrayList<String>();
		List<CategoryData> dels = new ArrayList<CategoryData>();
		// Collects the IDs of each removed category. A node present in categoryInfo but not in
		// categories contributes no IDs.
		for (CategoryData data : list.categories) {
			if (delnodes.contains(data.nodeName)) {
				delIds.addAll(data.list);
				dels.add(data);
			}
		}
		
		if (dels.size() > 0) {
			list.categories.removeAll(dels);
		}
		// removeAll drops every occurrence in every list. If Category_0 is disallowed with [g1,
		// g2] and Category_1 holds [g2, g3], Category_1 ends as [g3] and both g1 and g2 leave
		// categoryAll. These lists may be shared with a copy, which sees the same removals.
		if (delIds.size() > 0) {
			list.categoryAll.list.removeAll(delIds);
			for (CategoryData data : list.categories) {
				data.list.removeAll(delIds);
			}
		}
	}
	
	// ////////////////////////////////////////////////////////
	// GetterのようなPublicなインスタンスメソッド
	// ////////////////////////////////////////////////////////
	
	/**
	 * コピーを作成する（リストの要素は共有する）
	 */
	public ChildCategoryList copy() {
		// Needs list, categoryName and categoryInfo all set. New containers are made, but
		// categoryAll, each CategoryData and each CategoryInfoItem are the same objects, so
		// editing their lists or fields affects both instances.
		ChildCategoryList result = new ChildCategoryList();
		result.version = this.version;
		result.name = this.name;
		result.json = this.json;
		
		result.list = new ListData();
		result.list.categoryAll = this.list.categoryAll;
		result.list.categories = new ArrayList<CategoryData>();
		result.list.categories.addAll(this.list.categories);
		
		result.categoryName = new CategoryName();
		result.categoryName.categoryAll = this.categoryName.categoryAll;
		result.categoryName.categories = new LinkedHashMap<String, String>();
		result.categoryName.categories.putAll(this.categoryName.categories);
		
		result.categoryInfo = new CategoryInfo();
		result.categoryInfo.items = new LinkedHashMap<String, CategoryInfoItem>();
		result.categoryInfo.items.putAll(this.categoryInfo.items);
		
		return result;
	}
	
	public int getCategoryCount() {
		// Counts numbered categories only; categoryAll is not included.
		return list.categories.size();
	}
	
	/**
	 * <p>
	 * テンプレートのグループIDが属するカテゴリの情報を取得する。
	 * 存在しない場合は null を返す。
	 * </p>
	 */
	public CategoryInfoItem getCategoryInfoItem(TemplateParam templateParam) {
		if (templateParam == null) {
			return null;
		}
		// Delegates with the template's group ID, so lookup is by group membership rather than by
		// template.
		return getCategoryInfoItemByGroupNo(templateParam.groupID);
	}
	
	public CategoryInfoItem getCategoryInfoItemByGroupNo(String groupId) {
		String categoryNode = null;
		
		List<CategoryData> allCategoryList = list.categories;
		// Both branches build a new list with categoryAll appended last. This leaves
		// list.categories unchanged and gives numbered categories priority over the combined node.
		if (allCategoryList.isEmpty()) {
			allCategoryList = new ArrayList<ChildCategoryList.CategoryData>();
			allCategoryList.add(list.categoryAll);
		} else {
			allCategoryList = new ArrayList<ChildCategoryList.CategoryData>(allCategoryList);
			allCategoryList.add(list.categoryAll);
		}
		
		// The first category containing the ID wins; later categories holding the same ID are not
		// consulted.
		for (ChildCategoryList.CategoryData cat : allCategoryList) {
			List<String> listOfCategory = cat.list;
			for (String otherGroupId : listOfCategory) {
				if (TextFormatUtil.equalsSafe(otherGroupId, groupId)) {
					categoryNode = cat.nodeName;
					break;
				}
			}
			
			if (categoryNode != null) {
				break;
			}
		}
		
		if (categoryNode == null) {
			return null;
		}
		// Can still be null when the ID was found but categoryInfo has no item for that node, such
		// as Category_All after adjustTryOrder dropped it.
		return categoryInfo.items.get(categoryNode);
	}
	
	public CategoryInfoItem getCategoryInfoItemByTemplateNo(Context context, String templateNo) {
		// If the loader returns null for the name, getCategoryInfoItem returns null.
		TemplateParam templateParam = ParameterLoader.getTemplateParamByName(context, templateNo);
		return getCategoryInfoItem(templateParam);
	}
	
	/**
	 * <p>
	 * グループに存在するカテゴリ名を取得する。<br>
	 * <p>
	 * 存在しない場合は null を返す。
	 */
	public String getCategoryName(TemplateParam currentTemplateParam) {
		if (currentTemplateParam == null) {
			return null;
		}
		String groupNo = currentTemplateParam.groupID;
		return getCategoryNameByGroupNo(groupNo);
	}
	
	public String getCategoryNameByGroupNo(String groupNo) {
		// This local list shadows the field. categoryAll is searched only when there are no
		// numbered categories, unlike getCategoryInfoItemByGroupNo, which always searches it last.
		List<CategoryData> list = this.list.categories;
		// カテゴリが無い場合、カテゴリAllで代用する。
		if (list.isEmpty()) {
			list = new ArrayList<CategoryData>();
			list.add(this.list.categoryAll);
		}
		
		String categoryNode = null;
		for (CategoryData cat : list) {
			for (String id : cat.list) {
				if (TextFormatUtil.equalsSafe(id, groupNo)) {
					categoryNode = cat.nodeName;
					break;
				}
			}
			
			if (categoryNode != null) {
				break;
			}
		}
		
		if (categoryNode == null) {
			return null;
		}
		
		// The display name comes from the CategoryName section, keyed by the matched node name.
		return categoryName.categories.get(categoryNode);
	}
	
	public String getCategoryNameByTemplateNo(Context context, String templateName) {
		// If the loader returns null for the name, getCategoryName returns null.
		TemplateParam tempParam = ParameterLoader.getTemplateParamByName(context, templateName);
		return getCategoryName(tempParam);
	}
	
	/**
	 * <p>JSONをパースして自身に設定する
	 */
	public void parseJson(JSONObject jsonObject) {
		// A null object leaves every field as it was.
		if (jsonObject == null) {
			return ;
		}
		
		try {
			// List, List.Category_All, CategoryName, CategoryName.Category_All and CategoryInfo
			// are required. A missing one throws JSONException, which is only printed.
			JSONObject jsonList = jsonObject.getJSONObject(KEY_LIST);
			
			ListData list = new ListData();
			
			
			// 総合カテゴリ
			list.categoryAll = new CategoryData();
			list.categoryAll.nodeName = KEY_CATEGORY_ALL;
			list.categoryAll.list = JsonUtils.getStringList(jsonList.getJSONArray(KEY_CATEGORY_ALL));
			
			// その他カテゴリ
			list.categories = new ArrayList<CategoryData>();
			int nodeIndex = 0;
			
			// Reads Category_0, Category_1, ... until the first missing index, so a gap ends
			// parsing: with Category_0, Category_1 and Category_3, only the first two are kept.
			while (true) {
				String nodeName = String.format(KEY_CATEGORY_D, nodeIndex);
				JSONArray jsonArrayCategory = jsonList.optJSONArray(nodeName);
				if (jsonArrayCategory == null) {
					break;
				}
				CategoryData category = new CategoryData();
				category.nodeName = nodeName;
				category.list = JsonUtils.getStringList(jsonArrayCategory);
				list.categories.add(category);
				
				nodeIndex ++;
			}
			
			// Fields are assigned section by section. A JSONException in a later section leaves
			// list replaced while categoryName or categoryInfo keep their previous values.
			this.list = list;
			
			CategoryName categoryName = new CategoryName();
	
			JSONObject jsonCategoryName = jsonObject.getJSONObject(KEY_CATEGORY_NAME);
			categoryName.categoryAll = jsonCategoryName.getString(KEY_CATEGORY_ALL);
			categoryName.categories = new LinkedHashMap<String, String>();
			
			nodeIndex = 0;
			while (true) {
				String key = String.format(KEY_CATEGORY_D, nodeIndex);
				// optString with a null fallback returns null only for an absent key, which ends
				// the loop at the first gap, as above.
				String name = jsonCategoryName.optString(key, null);
				if (name == null) {
					break;
				}
	
				categoryName.categories.put(key, name);
				nodeIndex ++;
			}
			this.categoryName = categoryName;
	
	
			// カテゴリ情報
			JSONObject jsonCategoryInfo = jsonObject.getJSONObject(KEY_CATEGORY_INFO);
			if (jsonCategoryInfo != null) {
				CategoryInfo categoryInfo = new CategoryInfo();
				categoryInfo.items = new LinkedHashMap<String, ChildCategoryList.CategoryInfoItem>();
				nodeIndex = -1; // -1 は Category_All
				// Starting at -1 makes Category_All the first key tried. Unlike the numbered keys,
				// its absence does not stop the loop.
				while (true) {
					String key = KEY_CATEGORY_ALL;
					if (nodeIndex != -1) {
						key = String.format(KEY_CATEGORY_D, nodeIndex);
					}
					
					JSONObject jsonCategoryInfoItem = jsonCategoryInfo.optJSONObject(key);
					if (jsonCategoryInfoItem == null) {
						// Category_All が無くても Category_0 以降は探す
						if (nodeIndex != -1) {
							break;
						}
					} else {
						CategoryInfoItem infoItem = new CategoryInfoItem();
						
						// Each info item must have headerInfo, footerInfo, text_category and
						// otameshiFlag. Each header and footer entry must have image, imageURL and
						// detailURL; transitionPage is optional.
						JSONArray jsonDataArray = jsonCategoryInfoItem.getJSONArray(KEY_HEADER_INFO);
						List<CategoryHeaderInfo> headerInfoList = new ArrayList<CategoryHeaderInfo>();
						if (jsonDataArray.length() > 0) {
							for (int i = 0; i < jsonDataArray.length(); i++) {
								JSONObject jsonData = jsonDataArray.getJSONObject(i);
								if( jsonData == null ) continue;
								
								CategoryHeaderInfo headerInfo = new CategoryHeaderInfo();
								headerInfo.html = (jsonData.optString(KEY_HTML) != "") ? jsonData.getString(KEY_HTML) : null;
								headerInfo.image = jsonData.getString(KEY_IMAGE);
								headerInfo.imageURL = jsonData.getString(KEY_IMAGE_URL);                              
								headerInfo.detailURL = jsonData.getString(KEY_DETAIL_URL);                            
								headerInfo.transitionPage = jsonData.optString(KEY_TRANSITION_PAGE);
								
								headerInfoList.add(headerInfo);
							}
						}
						infoItem.headerInfo = headerInfoList;
						
						// フッター情報
						JSONArray jsonFooterDataArray = jsonCategoryInfoItem.getJSONArray(KEY_FOOTER_INFO); 
						List<CategoryFooterInfo> footerInfoList = new ArrayList<CategoryFooterInfo>();
						if (jsonFooterDataArray.length() > 0) { 
							for (int i = 0; i < jsonFooterDataArray.length(); i++) { 
								JSONObject jsonData = jsonFooterDataArray.getJSONObject(i);
								if( jsonData == null ) continue;
								
								CategoryFooterInfo footerInfo = new CategoryFooterInfo();
								footerInfo.html = (jsonData.optString(KEY_HTML) != "") ? jsonData.getString(KEY_HTML) : null;
								footerInfo.image = jsonData.getString(KEY_IMAGE);
								footerInfo.imageURL = jsonData.getString(KEY_IMAGE_URL);                              
								footerInfo.detailURL = jsonData.getString(KEY_DETAIL_URL);                            
								footerInfo.transitionPage = jsonData.optString(KEY_TRANSITION_PAGE);
								
								footerInfoList.add(footerInfo);
							}
						}
						infoItem.footerInfo = footerInfoList;
						
						infoItem.textCategory = jsonCategoryInfoItem.getString(KEY_TEXT_CATEGORY);
						// Overwrites the FLAG_ALLOW default. adjustTryOrder later drops items
						// whose value is not FLAG_ALLOW.
						infoItem.otameshiFlag = jsonCategoryInfoItem.getInt(KEY_OTAMESHI_FLAG);
						
						categoryInfo.items.put(key, infoItem);
					}
					
					nodeIndex++;
				}
				this.categoryInfo = categoryInfo;
			}
		
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
