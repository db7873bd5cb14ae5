/*
 * Holds one template group's settings parsed from JSON: cover and orientation values, flags for
 * which parts may be edited, and a default template ID. photoChangeList pairs each template ID
 * with its photo count. The lookups search that list by template ID. clearTemplateData walks the
 * same list to delete each template's sample image and saved template file under the templates
 * directory.
 */
package jp.co.pridavia.yearcard.jsondata.bean;

import android.content.Context;

import io.fogl.nenga.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.pridavia.yearcard.files.DirectoryPaths;
import jp.co.pridavia.yearcard.graphics.TemplateBitmapLoader;
import jp.co.pridavia.yearcard.storage.FileUtil;
import jp.co.pridavia.yearcard.util.TextFormatUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupParam {

	public static class Data {
		/**
		 * <p>写真枚数
		 */
		public int count;
		
		/**
		 * <p>紐づいているテンプレートID
		 */
		public String templateID;

		Data(JSONObject jsonObject) throws JSONException {
			// Both keys are required. A missing one throws out of fromJson's loop into its catch.
			count = jsonObject.getInt("count");
			templateID = jsonObject.getString("templateID");
		}
		
		@Override
		public boolean equals(Object o) {
			// Equality uses only templateID, so two entries with different counts but the same
			// template are equal.
			if (o instanceof Data) {
				return TextFormatUtil.equalsSafe(templateID, ((Data) o).templateID);
			}
			return false;
		}
	}

	/**
	 * <p>グループID
	 */
	public String groupID;
	
	/**
	 * <p>表紙有無
	 */
	public int hasCover;
	
	/**
	 * <p>グループが持つテンプレートの向き
	 */
	public int orientation;
	
	public int baseChange;
	
	public int stampChange;
	
	public int yearStampChange;

	/**
	 * <p>紐づくテンプレートID一覧
	 */
	public List<Data> photoChangeList;
	
	/**
	 * <p>デフォルトのテンプレートID
	 */
	public String defaultTemplate;

	public static GroupParam fromJson(JSONObject jsonObject) {
		GroupParam groupParam = new GroupParam();
		// Fields are read in this order. A JSONException stops the reading there and is only
		// printed, so the returned object keeps defaults (zero or null) for the rest, such as a
		// null photoChangeList.
		try {
			groupParam.groupID = jsonObject.getString("groupID");
			groupParam.hasCover = jsonObject.getInt("hasCover");
			groupParam.orientation = jsonObject.getInt("orientation");
			groupParam.stampChange = jsonObject.getInt("stampChange");
			groupParam.baseChange = jsonObject.getInt("baseChange");
			groupParam.yearStampChange = jsonObject.getInt("yearStampChange");
			groupParam.defaultTemplate = jsonObject.getString("defaultTemplate");
			
			List<Data> photoChangeList = new ArrayList<Data>();
			JSONArray dataJsonArray = jsonObject.getJSONArray("photoChangeList");
			for (int i = 0; i < dataJsonArray.length(); i++) {
				Data data = new Data(dataJsonArray.getJSONObject(i));
				photoChangeList.add(data);
			}
			groupParam.photoChangeList = photoChangeList;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return groupParam;
	}
	
	/**
	  * グループ内テンプレートをすべてクリアします。
	  */
		public void clearTemplateData(final Context context) {
			if (photoChangeList == null) {
				return;
			}
			
			String templateDir = DirectoryPaths.getTemplatesDir(context);
			
			for (Data data : photoChangeList) {
				// テンプレートサンプルを削除
				{
					// The sample path is looked up by template name, so the ID is first turned
					// into Template_ plus the ID.
					String filePathTemplateSample = TemplateBitmapLoader.getSamplePath(context, ChildCategoryList
							.toTemplateNameFromStringId(data.templateID));
					File file = new File(filePathTemplateSample);
					if (file.exists()) {
						file.delete();
					}
				}
					
				// 保存済みのテンプレートを削除
				{
					// 削除対象
					File deleteTarget = new File(templateDir + File.separator + 
							context.getString(R.string.file_name_template_base_no, data.templateID));
					// The saved template's file name comes from a string resource formatted with
					// the template ID, placed in the templates directory.
					FileUtil.deleteFileExcept(deleteTarget);
				}
			}
		}
			
			public boolean editableBase() {
				// Only the value 1 counts as editable. Any other value, including the default
				// zero, does not.
				return baseChange == 1;
			}

			public boolean editableStamp() {
				return stampChange == 1;
			}

			public boolean editableYear() {
				return yearStampChange == 1;
			}

				/**
				 * <p>今のグループIDに対して、該当テンプレートに張ることの出来る写真枚数を得る
				 * <p>見つからない場合は -1
				 */
				public int getPhotoCount(String templateId) {
					if (photoChangeList == null) {
						return -1;
					}

					for (Data data : photoChangeList) {
						if (TextFormatUtil.equalsSafe(data.templateID, templateId)) {
							// Returns the first match's count. A null list and no match both give
							// -1.
							return data.count;
						}
					}
					return -1;
				}

				public int getTemplateIndex(String templateId) {
					// Unlike getPhotoCount, needs photoChangeList to be non-null. Returns the
					// first matching position, or -1.
					for (int i = 0; i < photoChangeList.size(); ++i) {
						if (TextFormatUtil.equalsSafe(photoChangeList.get(i).templateID, templateId)) {
							return i;
						}
					}
					return -1;
				}
}
