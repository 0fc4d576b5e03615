/*
 * Gathers the alarm module's resource ids into nested classes, one per resource kind, so module
 * code reads them through this class. Every field is copied unchanged from R, so it always has the
 * same value as its R field.
 */
package com.branelor.modules.scalarm;

/**
 * ScalarmResources
 * The alarm module's resource ids, each the R value of the same name.
 */
public class ScalarmResources {

    /**
     * String resource ids, each copied from R.string under the same name.
     */
    public static final class Strings {
        public static final int scalarm_alarm_chanel = R.string.scalarm_alarm_chanel;
        public static final int scalarm_alarm_off = R.string.scalarm_alarm_off;
        public static final int scalarm_alarm_on = R.string.scalarm_alarm_on;
        public static final int scalarm_deletion_alert_dialog_message = R.string.scalarm_deletion_alert_dialog_message;
        public static final int scalarm_deletion_alert_dialog_title = R.string.scalarm_deletion_alert_dialog_title;
        public static final int scalarm_off = R.string.scalarm_off;
        public static final int scalarm_repeat_daily = R.string.scalarm_repeat_daily;
        public static final int scalarm_repeat_monday_to_friday = R.string.scalarm_repeat_monday_to_friday;
        public static final int scalarm_repeat_today = R.string.scalarm_repeat_today;
        public static final int scalarm_repeat_tomorrow = R.string.scalarm_repeat_tomorrow;
        public static final int scalarm_select_ringtone = R.string.scalarm_select_ringtone;
        public static final int scalarm_selected = R.string.scalarm_selected;
        public static final int scalarm_toast_alarm_is_not_saved = R.string.scalarm_toast_alarm_is_not_saved;
        public static final int scalarm_toast_functionality_only_for_repeat_once = R.string.scalarm_toast_functionality_only_for_repeat_once;
    }

    /**
     * Colour resource ids from R.color.
     */
    public static final class Colors {
        public static final int scalarm_blue = R.color.scalarm_blue;
        public static final int scalarm_default_items_color = R.color.scalarm_default_items_color;
        public static final int scalarm_fully_transparent = R.color.scalarm_fully_transparent;
        public static final int scalarm_long_press_item_color = R.color.scalarm_long_press_item_color;
    }

    /**
     * Drawable resource ids from R.drawable.
     */
    public static final class Drawables {
        public static final int scalarm_clock_white = R.drawable.scalarm_clock_white;
    }

    /**
     * Layout ids from R.layout, used when inflating the module's screens and list items.
     */
    public static final class Layout {
        public static final int scalarm_activity_manage_alarm = R.layout.scalarm_activity_manage_alarm;
        public static final int scalarm_activity_pop_up = R.layout.scalarm_activity_pop_up;
        public static final int scalarm_alarm_list_item = R.layout.scalarm_alarm_list_item;
        public static final int scalarm_fragment_start_page = R.layout.scalarm_fragment_start_page;
    }

    /**
     * View ids from R.id; emptyView is the only one here without the scalarm_ prefix.
     */
    public static final class Id {
        public static final int emptyView = R.id.emptyView;
        public static final int scalarm_action_add = R.id.scalarm_action_add;
        public static final int scalarm_back_button = R.id.scalarm_back_button;
        public static final int scalarm_btn_dismiss_pop_up_page = R.id.scalarm_btn_dismiss_pop_up_page;
        public static final int scalarm_btn_go_to_up_pop_up_page = R.id.scalarm_btn_go_to_up_pop_up_page;
        public static final int scalarm_btn_ok_pop_up_page = R.id.scalarm_btn_ok_pop_up_page;
        public static final int scalarm_et_label = R.id.scalarm_et_label;
        public static final int scalarm_ll_mask_delete_after = R.id.scalarm_ll_mask_delete_after;
        public static final int scalarm_ll_repeat_button = R.id.scalarm_ll_repeat_button;
        public static final int scalarm_ll_ringtone_button = R.id.scalarm_ll_ringtone_button;
        public static final int scalarm_ll_start_page_logo = R.id.scalarm_ll_start_page_logo;
        public static final int scalarm_manage_alarm_delete_button = R.id.scalarm_manage_alarm_delete_button;
        public static final int scalarm_multiple_actions = R.id.scalarm_multiple_actions;
        public static final int scalarm_ok_button = R.id.scalarm_ok_button;
        public static final int scalarm_rl_dismiss = R.id.scalarm_rl_dismiss;
        public static final int scalarm_rl_ok = R.id.scalarm_rl_ok;
        public static final int scalarm_rv_alarm_list = R.id.scalarm_rv_alarm_list;
        public static final int scalarm_start_page_switch = R.id.scalarm_start_page_switch;
        public static final int scalarm_start_page_tv_am_pm = R.id.scalarm_start_page_tv_am_pm;
        public static final int scalarm_start_page_tv_label = R.id.scalarm_start_page_tv_label;
        public static final int scalarm_start_page_tv_remain_time = R.id.scalarm_start_page_tv_remain_time;
        public static final int scalarm_start_page_tv_time = R.id.scalarm_start_page_tv_time;
        public static final int scalarm_sw_delete_after = R.id.scalarm_sw_delete_after;
        public static final int scalarm_sw_vibrate_alarm_sounds = R.id.scalarm_sw_vibrate_alarm_sounds;
        public static final int scalarm_time_picker = R.id.scalarm_time_picker;
        public static final int scalarm_tv_am_pm_pop_up_page = R.id.scalarm_tv_am_pm_pop_up_page;
        public static final int scalarm_tv_label_pop_up_page = R.id.scalarm_tv_label_pop_up_page;
        public static final int scalarm_tv_setting_repeat = R.id.scalarm_tv_setting_repeat;
        public static final int scalarm_tv_setting_ringtone = R.id.scalarm_tv_setting_ringtone;
        public static final int scalarm_tv_show_time_pop_up_page = R.id.scalarm_tv_show_time_pop_up_page;
        public static final int scalarm_tv_time_remain = R.id.scalarm_tv_time_remain;
    }

    /**
     * Menu resource ids from R.menu.
     */
    public static final class Menu {
        public static final int scalarm_multi_deleting_menu = R.menu.scalarm_multi_deleting_menu;
    }
}
