/*
 * Lists named int identifiers for strings as plain fields with no behaviour. Most are constants
 * set at declaration; the shortcut labels plus abc_action_bar_up_description and
 * abc_searchview_description_search are blank finals that the static block at the end assigns, so
 * reads of those go through this class at run time.
 */
package app.resource;

public final class StringRes {
  public static final int abc_action_bar_home_description = 2131755925;

  /**
   * Gets 2131755926 in the static block, filling the gap between abc_action_bar_home_description
   * at 2131755925 and abc_action_menu_overflow_description at 2131755927.
   */
  public static final int abc_action_bar_up_description;

  public static final int abc_action_menu_overflow_description = 2131755927;

  public static final int abc_action_mode_done = 2131755928;

  public static final int abc_activity_chooser_view_see_all = 2131755929;

  public static final int abc_activitychooserview_choose_application = 2131755930;

  public static final int abc_capital_off = 2131755931;

  public static final int abc_capital_on = 2131755932;

  public static final int abc_menu_alt_shortcut_label;

  public static final int abc_menu_ctrl_shortcut_label;

  public static final int abc_menu_delete_shortcut_label;

  public static final int abc_menu_enter_shortcut_label;

  public static final int abc_menu_function_shortcut_label;

  public static final int abc_menu_meta_shortcut_label;

  public static final int abc_menu_shift_shortcut_label;

  public static final int abc_menu_space_shortcut_label;

  public static final int abc_menu_sym_shortcut_label;

  public static final int abc_prepend_shortcut_label;

  public static final int abc_search_hint = 2131755943;

  public static final int abc_searchview_description_clear = 2131755944;

  public static final int abc_searchview_description_query = 2131755945;

  public static final int abc_searchview_description_search;

  public static final int abc_searchview_description_submit = 2131755947;

  public static final int abc_searchview_description_voice = 2131755948;

  public static final int abc_shareactionprovider_share_with = 2131755949;

  public static final int abc_shareactionprovider_share_with_application = 2131755950;

  public static final int abc_toolbar_collapse_description = 2131755951;

  /**
   * The run from 2131755925 ends at 2131755951 above; this field jumps to 2131756127 and the next
   * one to 2131756130.
   */
  public static final int search_menu_title = 2131756127;

  public static final int status_bar_notification_info_overflow = 2131756130;
  static {
    // Assigns the blank finals once at class initialization, in ascending order from 2131755926 to
    // 2131755946.
    abc_action_bar_up_description = 2131755926;
    abc_menu_alt_shortcut_label = 2131755933;
    abc_menu_ctrl_shortcut_label = 2131755934;
    abc_menu_delete_shortcut_label = 2131755935;
    abc_menu_enter_shortcut_label = 2131755936;
    abc_menu_function_shortcut_label = 2131755937;
    abc_menu_meta_shortcut_label = 2131755938;
    abc_menu_shift_shortcut_label = 2131755939;
    abc_menu_space_shortcut_label = 2131755940;
    abc_menu_sym_shortcut_label = 2131755941;
    abc_prepend_shortcut_label = 2131755942;
    abc_searchview_description_search = 2131755946;
  }
}
