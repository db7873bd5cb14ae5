/*
 * Stamp set parsed from a JSON object: a required "List" array of stamp IDs plus optional version,
 * path, name, category and icon metadata. StampData is a non-static inner class, so each stamp
 * reads its category from the list that owns it.
 */
package jp.co.pridavia.yearcard.jsondata.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageStampList implements Serializable {
	protected int version;

	protected String path;

	protected String name;

	protected String category;

	protected String icon;

	protected List<StampData> stampList = new ArrayList<>();

	protected ImageStampList() {
	};

	/**
	 * Being an inner class, serialising a StampData also serialises its enclosing list.
	 */
	public class StampData implements Serializable {
		/** スタンプID **/
		public String stampID;

		public StampData(String stampID){
			this.stampID = stampID;
		}

		public String category() {
			return ImageStampList.this.category;
		}

		/**
		 * Two stamps are equal when their stampID strings are equal; the category of the owning
		 * list is not compared.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj instanceof StampData) {
				return stampID.equals(((StampData) obj).stampID);
			}
			return false;
		}
	}

	/**
	 * Returns null for null input, or when "List" is missing or not an array. Missing metadata
	 * becomes 0 or "" through optInt and optString.
	 */
	public static ImageStampList fromJson(JSONObject json) {
		if (json == null) {
			return null;
		}
		ImageStampList il = null;
		try {
			il = new ImageStampList(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return il;
	}

	private ImageStampList(JSONObject json) throws JSONException {
		JSONArray array = json.getJSONArray("List");
		this.version = json.optInt("Version");
		this.path = json.optString("path");
		this.category = json.optString("category");

		this.name = json.optString("name");
		this.icon = json.optString("icon");

		for (int i = 0; i < array.length(); i++) {
			stampList.add(new StampData(array.getString(i)));
		}
	}

	public StampData get(int position) {
		return stampList.get(position);
	}

	public int getVersion() {
		return this.version;
	}

	public String getPath() {
		return this.path;
	}
	public String getCategory() {
		return this.category;
	}

	public List<StampData> getStampList() {
		return stampList;
	}

	public int size() {
		return stampList.size();
	}

	/**
	 * Copies only the metadata fields; stampList is left as it is.
	 */
	protected void setInfo(ImageStampList info) {
		this.version = info.version;
		this.path = info.path;
		this.name = info.name;
		this.category = info.category;
		this.icon = info.icon;
	}
}
