package com.mikepenz.fastadapter;

/**
 * Holds only int constants, grouped in the nested class id; nothing here is computed at run time
 * except the two fields set in the static block.
 */
public final class R {
    /**
     * Every field is a public static final int. Those with an initializer on the declaration are
     * compile-time constants, so code compiled against them copies the number into itself and
     * won't pick up a changed value here until that code is recompiled too.
     */
    public static final class id {
        /**
         * No two fields in this class share a value. Keep it that way, since a lookup by value
         * could not tell two such fields apart.
         */
        public static final int action_bar = 2131361929;
        public static final int action_bar_activity_content = 2131361930;
        public static final int action_bar_container = 2131361931;
        public static final int action_bar_root = 2131361932;
        public static final int action_bar_spinner = 2131361933;
        public static final int action_bar_subtitle = 2131361934;
        public static final int action_bar_title = 2131361935;
        public static final int action_container = 2131361937;
        public static final int action_context_bar = 2131361938;
        public static final int action_divider = 2131361939;
        public static final int action_image = 2131361941;
        public static final int action_menu_divider = 2131361943;
        public static final int action_menu_presenter = 2131361944;
        public static final int action_mode_bar = 2131361945;
        public static final int action_mode_bar_stub = 2131361946;
        public static final int action_mode_close_button = 2131361947;
        public static final int action_text = 2131361954;
        public static final int actions = 2131361956;
        public static final int activity_chooser_view_content = 2131361957;
        public static final int add = 2131361959;
        public static final int alertTitle = 2131361966;
        public static final int async = 2131361984;
        public static final int blocking = 2131361995;
        public static final int bottom = 2131361998;
        public static final int buttonPanel = 2131362019;
        public static final int checkbox = 2131362046;
        public static final int chronometer = 2131362051;
        public static final int contentPanel = 2131362069;
        public static final int custom = 2131362085;
        public static final int customPanel = 2131362086;
        public static final int decor_content_parent = 2131362094;
        public static final int default_activity_button = 2131362096;
        public static final int edit_query = 2131362129;
        public static final int end = 2131362135;
        public static final int expand_activities_button = 2131362140;
        public static final int expanded_menu = 2131362141;
        /**
         * These two are blank finals assigned in the static block below, so they are not
         * compile-time constants. Callers read them when this class initializes rather than
         * copying the number, and they can't serve as switch case labels.
         */
        public static final int fastadapter_item;
        public static final int fastadapter_item_adapter;
        public static final int forever = 2131362159;
        public static final int home = 2131362184;
        public static final int icon = 2131362190;
        public static final int icon_group = 2131362192;
        public static final int image = 2131362196;
        public static final int info = 2131362210;
        public static final int italic = 2131362219;
        public static final int item_touch_helper_previous_elevation = 2131362227;
        public static final int left = 2131362245;
        public static final int line1 = 2131362258;
        public static final int line3 = 2131362259;
        public static final int listMode = 2131362266;
        public static final int list_item = 2131362267;
        public static final int message = 2131362295;
        public static final int multiply = 2131362311;
        public static final int none = 2131362321;
        public static final int normal = 2131362322;
        public static final int notification_background = 2131362323;
        public static final int notification_main_column = 2131362324;
        public static final int notification_main_column_container = 2131362325;
        public static final int parentPanel = 2131362354;
        public static final int progress_circular = 2131362388;
        public static final int progress_horizontal = 2131362389;
        public static final int radio = 2131362392;
        public static final int right = 2131362494;
        public static final int right_icon = 2131362495;
        public static final int right_side = 2131362497;
        public static final int screen = 2131362515;
        public static final int scrollIndicatorDown = 2131362517;
        public static final int scrollIndicatorUp = 2131362518;
        public static final int scrollView = 2131362519;
        public static final int search_badge = 2131362528;
        public static final int search_bar = 2131362529;
        public static final int search_button = 2131362531;
        public static final int search_close_btn = 2131362532;
        public static final int search_edit_frame = 2131362533;
        public static final int search_go_btn = 2131362534;
        public static final int search_mag_icon = 2131362535;
        public static final int search_plate = 2131362536;
        public static final int search_src_text = 2131362537;
        public static final int search_voice_btn = 2131362538;
        public static final int select_dialog_listview = 2131362546;
        public static final int shortcut = 2131362553;
        public static final int spacer = 2131362568;
        public static final int split_action_bar = 2131362570;
        public static final int src_atop = 2131362573;
        public static final int src_in = 2131362574;
        public static final int src_over = 2131362575;
        public static final int start = 2131362578;
        public static final int submenuarrow = 2131362588;
        public static final int submit_area = 2131362590;
        public static final int tabMode = 2131362593;
        public static final int tag_transition_group = 2131362600;
        public static final int text = 2131362605;
        public static final int text2 = 2131362606;
        public static final int textSpacerNoButtons = 2131362607;
        public static final int textSpacerNoTitle = 2131362608;
        public static final int time = 2131362658;
        public static final int title = 2131362659;
        public static final int titleDividerNoCustom = 2131362660;
        public static final int title_template = 2131362662;
        public static final int top = 2131362671;
        public static final int topPanel = 2131362672;
        public static final int uniform = 2131362702;
        public static final int up = 2131362704;
        public static final int wrap_content = 2131362734;

        static {
            // A blank static final must be assigned exactly once on every path through the static
            // initializer. Dropping or repeating either assignment is a compile error.
            fastadapter_item = 2131362144;
            fastadapter_item_adapter = 2131362145;
        }
    }
}
