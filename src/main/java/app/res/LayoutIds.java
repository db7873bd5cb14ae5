/*
 * Holds named int constants in two forms: inline compile-time constants, and blank finals set by
 * the static block. The abc_ names fill 2131492864 through 2131492891 with no gaps or repeats,
 * while the other names take scattered higher values.
 */
package app.res;

public final class LayoutIds {
	public static final int abc_action_bar_title_item;
	/**
	 * The inline value 2131492865 sits between two static-block values, 2131492864 and 2131492866,
	 * so how a field is initialized says nothing about where it falls in the sequence.
	 */
	public static final int abc_action_bar_up_container = 2131492865;
	public static final int abc_action_menu_item_layout;
	public static final int abc_action_menu_layout;
	public static final int abc_action_mode_bar = 2131492868;
	public static final int abc_action_mode_close_item_material;
	public static final int abc_activity_chooser_view;
	public static final int abc_activity_chooser_view_list_item;
	public static final int abc_alert_dialog_button_bar_material = 2131492872;
	public static final int abc_alert_dialog_material = 2131492873;
	public static final int abc_alert_dialog_title_material = 2131492874;
	public static final int abc_cascading_menu_item_layout;
	public static final int abc_dialog_title_material;
	public static final int abc_expanded_menu_layout;
	public static final int abc_list_menu_item_checkbox;
	public static final int abc_list_menu_item_icon;
	public static final int abc_list_menu_item_layout;
	public static final int abc_list_menu_item_radio;
	public static final int abc_popup_menu_header_item_layout;
	public static final int abc_popup_menu_item_layout;
	public static final int abc_screen_content_include = 2131492884;
	public static final int abc_screen_simple;
	public static final int abc_screen_simple_overlay_action_mode;
	public static final int abc_screen_toolbar;
	public static final int abc_search_dropdown_item_icons_2line;
	public static final int abc_search_view;
	public static final int abc_select_dialog_material = 2131492890;
	public static final int abc_tooltip;
	/**
	 * Jumps to 2131492950 after abc_tooltip closes the abc_ run at 2131492891. This gap, and those
	 * among the notification entries such as 2131493074 to 2131493081, leave values unused in this
	 * class.
	 */
	public static final int custom_dialog = 2131492950;
	public static final int notification_action = 2131493073;
	public static final int notification_action_tombstone = 2131493074;
	public static final int notification_template_custom_big = 2131493081;
	public static final int notification_template_icon_group = 2131493082;
	public static final int notification_template_part_chronometer = 2131493086;
	public static final int notification_template_part_time = 2131493087;
	public static final int select_dialog_item_material = 2131493115;
	public static final int select_dialog_multichoice_material = 2131493116;
	public static final int select_dialog_singlechoice_material = 2131493117;
	/**
	 * Holds the highest value in the class, 2131493118, yet it is set in the static block, unlike
	 * its inline neighbours 2131493115 to 2131493117.
	 */
	public static final int support_simple_spinner_dropdown_item;

	static {
		// Runs once, the first time other code reads any blank final here, and sets each of them
		// before that read returns its value.
		abc_action_bar_title_item = 2131492864;
		abc_action_menu_item_layout = 2131492866;
		abc_action_menu_layout = 2131492867;
		abc_action_mode_close_item_material = 2131492869;
		abc_activity_chooser_view = 2131492870;
		abc_activity_chooser_view_list_item = 2131492871;
		abc_cascading_menu_item_layout = 2131492875;
		abc_dialog_title_material = 2131492876;
		abc_expanded_menu_layout = 2131492877;
		abc_list_menu_item_checkbox = 2131492878;
		abc_list_menu_item_icon = 2131492879;
		abc_list_menu_item_layout = 2131492880;
		abc_list_menu_item_radio = 2131492881;
		abc_popup_menu_header_item_layout = 2131492882;
		abc_popup_menu_item_layout = 2131492883;
		abc_screen_simple = 2131492885;
		abc_screen_simple_overlay_action_mode = 2131492886;
		abc_screen_toolbar = 2131492887;
		abc_search_dropdown_item_icons_2line = 2131492888;
		abc_search_view = 2131492889;
		abc_tooltip = 2131492891;
		support_simple_spinner_dropdown_item = 2131493118;
	}
}
