/*
 * Holds only static final int constants, grouped by the name prefixes abc_, nnf_ and status_bar_,
 * and has no methods. They are compile-time constants, so their values are inlined into
 * referencing classes, and a change here takes effect only after those classes are recompiled.
 */
package app.resources;

public final class StringResources {

    /**
     * The abc_ values rise in order, one apart, except for a gap between abc_capital_on and
     * abc_search_hint.
     */
    public static final int abc_action_bar_home_description = 2131755925;
    public static final int abc_action_bar_up_description = 2131755926;
    public static final int abc_action_menu_overflow_description = 2131755927;
    public static final int abc_action_mode_done = 2131755928;
    public static final int abc_activity_chooser_view_see_all = 2131755929;
    public static final int abc_activitychooserview_choose_application = 2131755930;
    public static final int abc_capital_off = 2131755931;
    public static final int abc_capital_on = 2131755932;
    public static final int abc_search_hint = 2131755943;
    public static final int abc_searchview_description_clear = 2131755944;
    public static final int abc_searchview_description_query = 2131755945;
    public static final int abc_searchview_description_search = 2131755946;
    public static final int abc_searchview_description_submit = 2131755947;
    public static final int abc_searchview_description_voice = 2131755948;
    public static final int abc_shareactionprovider_share_with = 2131755949;
    public static final int abc_shareactionprovider_share_with_application = 2131755950;
    public static final int abc_toolbar_collapse_description = 2131755951;
    /**
     * The nnf_ values are consecutive, one apart, in the order listed.
     */
    public static final int nnf_create_folder_error = 2131756092;
    public static final int nnf_name = 2131756093;
    public static final int nnf_new_folder = 2131756094;
    public static final int nnf_permission_external_write_denied = 2131756095;
    public static final int nnf_select_something_first = 2131756096;
    public static final int status_bar_notification_info_overflow = 2131756130;
}
