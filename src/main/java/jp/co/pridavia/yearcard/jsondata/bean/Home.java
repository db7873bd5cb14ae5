/*
 * Gson-mapped model of the home screen JSON: a version number plus banner assets, each wrapping an
 * Element with string action fields. Element turns those strings into int codes and a category
 * target through private static parsers. Null or unrecognised strings fall back to DEFAULT,
 * CATEGORY_X or a (null, -1) target.
 */
package jp.co.pridavia.yearcard.jsondata.bean;

import com.google.gson.annotations.SerializedName;

public class Home {

	public static final String JSON_FILE_NAME = "Home.json";

	public static final String ACTION_TYPE_TRANSITION = "transition";
	/**
	 * The int constants live inside the annotation type, which is used only to mark int return
	 * values.
	 */
	public @interface ACTION_TYPE {
		int DEFAULT = 0;
		int TRANSITION = 1;
		int TRANSITION_WITH_TEMPLATES = 2;
		int WEB = 3;
		int OPEN_URL = 4;
		int MOVIE = 5;
		int BROWSER = 6;
		int COUNT_DOWN_START = 7;
		int COUNT_DOWN_ORDER = 8;
	}

	/**
	 * Matching is exact and case-sensitive; note that the countdown values are camelCase while the
	 * others use underscores.
	 */
	private static @ACTION_TYPE int getActionTypeInt(String actionType) {
		if (actionType != null) {
			switch (actionType) {
				case "transition":
					return ACTION_TYPE.TRANSITION;
				case "transition_with_templates":
					return ACTION_TYPE.TRANSITION_WITH_TEMPLATES;
				case "web":
					return ACTION_TYPE.WEB;
				case "open_url":
					return ACTION_TYPE.OPEN_URL;
				case "movie":
					return ACTION_TYPE.MOVIE;
				case "browser":
					return ACTION_TYPE.BROWSER;
				case "countDownStart":
					return ACTION_TYPE.COUNT_DOWN_START;
				case "countDownOrder":
					return ACTION_TYPE.COUNT_DOWN_ORDER;
				default:
					return ACTION_TYPE.DEFAULT;
			}
		}
		return ACTION_TYPE.DEFAULT;
	}

	public static final String ACTION_VALUE_OTAMESHI = "otameshi";

	public static final String ACTION_VALUE_ORDER_HISTORY = "order_history";
	public @interface TRANSITION_ACTION_VALUE {
		int CATEGORY_X = 0;
		int OTAMESHI = 1;
		int MOCHIKOMI = 2;
		int ATENA = 3;
		int ORDER_HISTORY = 4;
		int FRIEND_INVITE = 5;
		int ATENA_DAIKOU = 6;
	}

	/**
	 * CATEGORY_X is also the fallback, so an unknown or null value gets the same code as a
	 * category transition; getCategoryActionValue then yields the target.
	 */
	private static @TRANSITION_ACTION_VALUE
	int getTransitionActionValueInt(String actionValue) {
		if (actionValue != null) {
			switch (actionValue) {
				case ACTION_VALUE_OTAMESHI:
					return TRANSITION_ACTION_VALUE.OTAMESHI;
				case "mochikomi":
					return TRANSITION_ACTION_VALUE.MOCHIKOMI;
				case "atena":
					return TRANSITION_ACTION_VALUE.ATENA;
				case ACTION_VALUE_ORDER_HISTORY:
					return TRANSITION_ACTION_VALUE.ORDER_HISTORY;
				case "friend_invite":
					return TRANSITION_ACTION_VALUE.FRIEND_INVITE;
				case "atenadaikou":
					return TRANSITION_ACTION_VALUE.ATENA_DAIKOU;
				default:
					return TRANSITION_ACTION_VALUE.CATEGORY_X;
			}
		}
		return TRANSITION_ACTION_VALUE.CATEGORY_X;
	}

	public static class Element {
		@SerializedName("section_header") public String sectionHeader;
		@SerializedName("image_url")
		public String imageUrl;
		@SerializedName("action_type") public String actionType;
		@SerializedName("action_value") public String actionValue;

		@ACTION_TYPE public int getActionTypeInt() {
			return Home.getActionTypeInt(actionType);
		}

		public CategoryActionValue getCategoryActionValue() {
			return Home.getCategoryActionValue(actionValue);
		}

		@TRANSITION_ACTION_VALUE public int getTransitionActionValueInt() {
			return Home.getTransitionActionValueInt(actionValue);
		}
	}

	public static class CategoryActionValue {
		private CategoryActionValue(String mainCategoryJsonName, int subCategoryIndex) {
			this.mainCategoryJsonName = mainCategoryJsonName;
			this.subCategoryIndex = subCategoryIndex;
		}

		public String mainCategoryJsonName;
		public int subCategoryIndex;
	}

	/**
	 * Splits on "_" and ignores the first segment. For example, "x_main_2" gives ("main", 2),
	 * "x_main" gives ("main", -1), and "x_main_a" gives ("main", 0) because the failed parse
	 * leaves 0. Any other segment count gives (null, -1), and split drops trailing empty segments,
	 * so "x_main_" counts as two.
	 */
	private static CategoryActionValue getCategoryActionValue(String actionValue) {
		if (actionValue != null) {
			String[] elements = actionValue.split("_");
			switch (elements.length) {
				case 3:
					final String mainCategory = elements[1];
					int subCategoryIndex = 0;
					try {
						subCategoryIndex = Integer.parseInt(elements[2]);
					} catch (NumberFormatException ignored) {
					}
					return new CategoryActionValue(mainCategory, subCategoryIndex);
				case 2:
					return new CategoryActionValue(elements[1], -1);
				default:
					return new CategoryActionValue(null, -1);
			}
		}
		return new CategoryActionValue(null, -1);
	}

	public static class Asset {
		@SerializedName("element") public Element element;
	}

	/**
	 * Filled by Gson; the asset fields stay null when their keys are absent from the JSON.
	 */
	@SerializedName("version")  public int version;
	@SerializedName("sub_banner_asset") public Asset subBannerAsset;
	@SerializedName("main_banner_asset") public Asset[] mainBannerAssets;
	@SerializedName("contents_banner_asset") public Asset[] contentsBannerAssets;
}
