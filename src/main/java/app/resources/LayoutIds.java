/*
 * Gives fixed int values to layout names in the same form as DrawableIds: public static final int
 * fields only, with no methods and no state. The upper 16 bits here are 0x7f0b rather than 0x7f07,
 * so no value in this class equals any value in DrawableIds. The low halves rise with the sorted
 * names.
 */
package app.resources;

/**
 * Layout resource ids.
 */
public final class LayoutIds
{
    /**
     * The first 28 fields run contiguously from 0x0000 here to 0x001b at abc_tooltip, one value
     * per line.
     */
    public static final int  abc_action_bar_title_item=0x7f0b0000;
    public static final int  abc_action_bar_up_container=0x7f0b0001;
    public static final int  abc_action_menu_item_layout=0x7f0b0002;
    public static final int  abc_action_menu_layout=0x7f0b0003;
    public static final int  abc_action_mode_bar=0x7f0b0004;
    public static final int  abc_action_mode_close_item_material=0x7f0b0005;
    public static final int  abc_activity_chooser_view=0x7f0b0006;
    public static final int  abc_activity_chooser_view_list_item=0x7f0b0007;
    public static final int  abc_alert_dialog_button_bar_material=0x7f0b0008;
    public static final int  abc_alert_dialog_material=0x7f0b0009;
    public static final int  abc_alert_dialog_title_material=0x7f0b000a;
    public static final int  abc_cascading_menu_item_layout=0x7f0b000b;
    public static final int  abc_dialog_title_material=0x7f0b000c;
    public static final int  abc_expanded_menu_layout=0x7f0b000d;
    public static final int  abc_list_menu_item_checkbox=0x7f0b000e;
    public static final int  abc_list_menu_item_icon=0x7f0b000f;
    public static final int  abc_list_menu_item_layout=0x7f0b0010;
    public static final int  abc_list_menu_item_radio=0x7f0b0011;
    public static final int  abc_popup_menu_header_item_layout=0x7f0b0012;
    public static final int  abc_popup_menu_item_layout=0x7f0b0013;
    public static final int  abc_screen_content_include=0x7f0b0014;
    public static final int  abc_screen_simple=0x7f0b0015;
    public static final int  abc_screen_simple_overlay_action_mode=0x7f0b0016;
    public static final int  abc_screen_toolbar=0x7f0b0017;
    public static final int  abc_search_dropdown_item_icons_2line=0x7f0b0018;
    public static final int  abc_search_view=0x7f0b0019;
    public static final int  abc_select_dialog_material=0x7f0b001a;
    public static final int  abc_tooltip=0x7f0b001b;
    /**
     * From here the values are sparse, going 0x001b, then 0x0032, then 0x0083, so a field's id
     * cannot be worked out from its position in the list.
     */
    public static final int  custom_dialog=0x7f0b0032;
    public static final int  notification_action=0x7f0b0083;
    public static final int  notification_action_tombstone=0x7f0b0084;
    public static final int  notification_template_custom_big=0x7f0b008b;
    public static final int  notification_template_icon_group=0x7f0b008c;
    /**
     * The step from 0x008c to 0x0090 is four, after which the final six fields are again one
     * apart, ending at 0x0095.
     */
    public static final int  notification_template_part_chronometer=0x7f0b0090;
    public static final int  notification_template_part_time=0x7f0b0091;
    public static final int  select_dialog_item_material=0x7f0b0092;
    public static final int  select_dialog_multichoice_material=0x7f0b0093;
    public static final int  select_dialog_singlechoice_material=0x7f0b0094;
    public static final int  support_simple_spinner_dropdown_item=0x7f0b0095;
}
