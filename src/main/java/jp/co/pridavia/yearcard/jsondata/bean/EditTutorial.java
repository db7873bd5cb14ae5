/*
 * Reads the List array of an edit tutorial JSON object into group ID strings, in array order.
 */
package jp.co.pridavia.yearcard.jsondata.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditTutorial {
	public static final String JSON_FILE_NAME = "EditTutorial.json";
	
	private static final String KEY_LIST = "List";
	
	public ListData listData;

	/**
	 * A null object gives null. If List is missing or an element fails to read, the error is only
	 * printed and the returned tutorial has a null listData.
	 */
	public static EditTutorial fromJson(JSONObject jsonObject) {
		if (jsonObject == null) {
			return null;
		}

		EditTutorial tutorial = new EditTutorial();
		try {
			JSONArray jsonArray = jsonObject.getJSONArray(KEY_LIST);
			
			ListData listData = new ListData();
			listData.list = new ArrayList<String>();
			for (int i = 0; i < jsonArray.length(); i++) {
				String groupId = jsonArray.getString(i);
				listData.list.add(groupId);
			}

			tutorial.listData = listData;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return tutorial;
	}
	
	public static class ListData {
		public List<String> list;		
	}
}
