package com.selrefen.ereader;

/**
 * Holds one int ID per drawable resource, named after the drawable's file name. The fields are
 * compile-time constants, so callers inline the values when they compile. If a value changes,
 * every class that reads it must be recompiled, or it will keep the old number and load the wrong
 * image.
 */
public final class R$drawable {
    /**
     * The abc_ entries belong to the AppCompat support library. Its own classes look them up by
     * these names, so a name that no longer matches a resource will fail when that library code
     * runs.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131165184;
    public static final int abc_action_bar_item_background_material = 2131165185;
    public static final int abc_btn_borderless_material = 2131165186;
    public static final int abc_btn_check_material = 2131165187;
    public static final int abc_btn_check_to_on_mtrl_000 = 2131165188;
    public static final int abc_btn_check_to_on_mtrl_015 = 2131165189;
    public static final int abc_btn_colored_material = 2131165190;
    public static final int abc_btn_default_mtrl_shape = 2131165191;
    public static final int abc_btn_radio_material = 2131165192;
    public static final int abc_btn_radio_to_on_mtrl_000 = 2131165193;
    public static final int abc_btn_radio_to_on_mtrl_015 = 2131165194;
    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131165195;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131165196;
    public static final int abc_cab_background_internal_bg = 2131165197;
    public static final int abc_cab_background_top_material = 2131165198;
    public static final int abc_cab_background_top_mtrl_alpha = 2131165199;
    public static final int abc_control_background_material = 2131165200;
    public static final int abc_dialog_material_background = 2131165201;
    public static final int abc_edit_text_material = 2131165202;
    public static final int abc_ic_ab_back_material = 2131165203;
    public static final int abc_ic_arrow_drop_right_black_24dp = 2131165204;
    public static final int abc_ic_clear_material = 2131165205;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 2131165206;
    public static final int abc_ic_go_search_api_material = 2131165207;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131165208;
    public static final int abc_ic_menu_cut_mtrl_alpha = 2131165209;
    public static final int abc_ic_menu_overflow_material = 2131165210;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131165211;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 2131165212;
    public static final int abc_ic_menu_share_mtrl_alpha = 2131165213;
    public static final int abc_ic_search_api_material = 2131165214;
    public static final int abc_ic_star_black_16dp = 2131165215;
    public static final int abc_ic_star_black_36dp = 2131165216;
    public static final int abc_ic_star_black_48dp = 2131165217;
    public static final int abc_ic_star_half_black_16dp = 2131165218;
    public static final int abc_ic_star_half_black_36dp = 2131165219;
    public static final int abc_ic_star_half_black_48dp = 2131165220;
    public static final int abc_ic_voice_search_api_material = 2131165221;
    public static final int abc_item_background_holo_dark = 2131165222;
    public static final int abc_item_background_holo_light = 2131165223;
    public static final int abc_list_divider_mtrl_alpha = 2131165224;
    public static final int abc_list_focused_holo = 2131165225;
    public static final int abc_list_longpressed_holo = 2131165226;
    public static final int abc_list_pressed_holo_dark = 2131165227;
    public static final int abc_list_pressed_holo_light = 2131165228;
    public static final int abc_list_selector_background_transition_holo_dark = 2131165229;
    public static final int abc_list_selector_background_transition_holo_light = 2131165230;
    public static final int abc_list_selector_disabled_holo_dark = 2131165231;
    public static final int abc_list_selector_disabled_holo_light = 2131165232;
    public static final int abc_list_selector_holo_dark = 2131165233;
    public static final int abc_list_selector_holo_light = 2131165234;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 2131165235;
    public static final int abc_popup_background_mtrl_mult = 2131165236;
    public static final int abc_ratingbar_indicator_material = 2131165237;
    public static final int abc_ratingbar_material = 2131165238;
    public static final int abc_ratingbar_small_material = 2131165239;
    public static final int abc_scrubber_control_off_mtrl_alpha = 2131165240;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131165241;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131165242;
    public static final int abc_scrubber_primary_mtrl_alpha = 2131165243;
    public static final int abc_scrubber_track_mtrl_alpha = 2131165244;
    public static final int abc_seekbar_thumb_material = 2131165245;
    public static final int abc_seekbar_tick_mark_material = 2131165246;
    public static final int abc_seekbar_track_material = 2131165247;
    public static final int abc_spinner_mtrl_am_alpha = 2131165248;
    public static final int abc_spinner_textfield_background_material = 2131165249;
    public static final int abc_switch_thumb_material = 2131165250;
    public static final int abc_switch_track_mtrl_alpha = 2131165251;
    public static final int abc_tab_indicator_material = 2131165252;
    public static final int abc_tab_indicator_mtrl_alpha = 2131165253;
    public static final int abc_text_cursor_material = 2131165254;
    public static final int abc_text_select_handle_left_mtrl_dark = 2131165255;
    public static final int abc_text_select_handle_left_mtrl_light = 2131165256;
    public static final int abc_text_select_handle_middle_mtrl_dark = 2131165257;
    public static final int abc_text_select_handle_middle_mtrl_light = 2131165258;
    public static final int abc_text_select_handle_right_mtrl_dark = 2131165259;
    public static final int abc_text_select_handle_right_mtrl_light = 2131165260;
    public static final int abc_textfield_activated_mtrl_alpha = 2131165261;
    public static final int abc_textfield_default_mtrl_alpha = 2131165262;
    public static final int abc_textfield_search_activated_mtrl_alpha = 2131165263;
    public static final int abc_textfield_search_default_mtrl_alpha = 2131165264;
    public static final int abc_textfield_search_material = 2131165265;
    /**
     * Kept under its library name even if the app never draws it. Removing the field alone, with
     * the resource still packaged, leaves the two out of step.
     */
    public static final int abc_vector_test = 2131165266;
    /**
     * The abs__ prefix uses a double underscore and must stay exactly as the drawable file is
     * named. A field name that differs from the file name points at nothing.
     */
    public static final int abs__ic_clear_search_api_holo_light = 2131165267;
    public static final int abs__textfield_search_default_holo_light = 2131165268;
    public static final int abs__textfield_search_selected_holo_light = 2131165269;
    public static final int action_button_left = 2131165270;
    public static final int action_button_left_active = 2131165271;
    public static final int action_button_left_normal = 2131165272;
    public static final int action_button_middle = 2131165273;
    public static final int action_button_middle_active = 2131165274;
    public static final int action_button_middle_normal = 2131165275;
    public static final int action_button_right = 2131165276;
    public static final int action_button_right_active = 2131165277;
    public static final int action_button_right_normal = 2131165278;
    public static final int action_refresh = 2131165279;
    /**
     * This field name must stay spelled as it is, because it has to match the drawable file name
     * exactly. Rename the file and this field together, along with every reference to
     * R$drawable.action_serach.
     */
    public static final int action_serach = 2131165280;
    public static final int actionbar_bg = 2131165281;
    public static final int alphabet_bar_bg = 2131165282;
    public static final int alphabet_bar_bg_dark = 2131165283;
    public static final int app_icon = 2131165284;
    public static final int archive = 2131165285;
    public static final int archive_bg = 2131165286;
    public static final int archive_press = 2131165287;
    /**
     * These three IDs run one after another, like the rest of the table. Code must still refer to
     * each one by name and never assume the next value belongs to the next status.
     */
    public static final int book_status_new = 2131165288;
    public static final int book_status_percent = 2131165289;
    public static final int book_status_tick = 2131165290;
    /**
     * This value is one above the ID of bookmarks further down. The order of the fields in the
     * file has no effect, because each ID is fixed by its literal value and not by where the field
     * sits.
     */
    public static final int bookmarks_blue = 2131165292;
    public static final int busy = 2131165293;
    public static final int button = 2131165294;
    public static final int cbg = 2131165295;
    /**
     * This field is out of alphabetical order, but its value fits between book_status_tick and
     * bookmarks_blue. Moving the line changes nothing. Giving it a new number would make it clash
     * with another ID or drift from the packaged resource.
     */
    public static final int bookmarks = 2131165291;
    public static final int chapters_content_back = 2131165296;
    /**
     * Each colorN has a matching colorN_selected that is one higher. Code that toggles between
     * them should refer to both fields by name rather than add one to the value.
     */
    public static final int color1 = 2131165297;
    public static final int color1_selected = 2131165298;
    public static final int color2 = 2131165299;
    public static final int color2_selected = 2131165300;
    public static final int color3 = 2131165301;
    public static final int color3_selected = 2131165302;
    public static final int color4 = 2131165303;
    public static final int color4_selected = 2131165304;
    /**
     * The four color_button_N entries are separate resources. Their numbers follow one another,
     * but nothing in this table guarantees that they line up with colorN.
     */
    public static final int color_button_1 = 2131165305;
    public static final int color_button_2 = 2131165306;
    public static final int color_button_3 = 2131165307;
    public static final int color_button_4 = 2131165308;
    /**
     * The com_facebook_ and messenger_ drawables are used by the Facebook SDK. Its code finds them
     * by these exact names, so they must not be renamed here.
     */
    public static final int com_facebook_button_background = 2131165309;
    public static final int com_facebook_button_icon = 2131165310;
    public static final int com_facebook_button_like_background = 2131165311;
    public static final int com_facebook_button_like_icon_selected = 2131165312;
    public static final int com_facebook_button_login_silver_background = 2131165313;
    public static final int com_facebook_button_send_background = 2131165314;
    public static final int com_facebook_button_send_icon = 2131165315;
    public static final int com_facebook_close = 2131165316;
    public static final int com_facebook_profile_picture_blank_portrait = 2131165317;
    public static final int com_facebook_profile_picture_blank_square = 2131165318;
    public static final int com_facebook_tooltip_black_background = 2131165319;
    public static final int com_facebook_tooltip_black_bottomnub = 2131165320;
    public static final int com_facebook_tooltip_black_topnub = 2131165321;
    public static final int com_facebook_tooltip_black_xout = 2131165322;
    public static final int com_facebook_tooltip_blue_background = 2131165323;
    public static final int com_facebook_tooltip_blue_bottomnub = 2131165324;
    public static final int com_facebook_tooltip_blue_topnub = 2131165325;
    public static final int com_facebook_tooltip_blue_xout = 2131165326;
    public static final int darkdenim3 = 2131165327;
    /**
     * This field name must stay spelled as it is, to match its drawable file.
     */
    public static final int edit_adress_back = 2131165328;
    public static final int holder_bg = 2131165329;
    public static final int ic_action_search = 2131165330;
    public static final int ic_input_get = 2131165331;
    public static final int ic_input_get_blue = 2131165332;
    public static final int ic_list = 2131165333;
    /**
     * The library_ groups come in sets of a base drawable, a _btn or state variant, and a _pressed
     * variant. A layout or state list usually refers to all three, so add or remove them as a set.
     */
    public static final int library_button_left_corners_pressed = 2131165334;
    public static final int library_button_right_corners_pressed = 2131165335;
    public static final int library_grad_mode = 2131165336;
    public static final int library_grad_mode_btn = 2131165337;
    public static final int library_grad_mode_pressed = 2131165338;
    public static final int library_list_cell_delete = 2131165339;
    public static final int library_list_cell_delete_pressed = 2131165340;
    public static final int library_list_cell_download = 2131165341;
    public static final int library_list_cell_download_pressed = 2131165342;
    public static final int library_list_mode = 2131165343;
    public static final int library_list_mode_btn = 2131165344;
    public static final int library_list_mode_pressed = 2131165345;
    public static final int library_sort = 2131165346;
    public static final int library_sort_btn = 2131165347;
    public static final int library_sort_pressed = 2131165348;
    public static final int list_activated_holo = 2131165349;
    public static final int list_item_selector = 2131165350;
    public static final int listitem_pressed = 2131165351;
    public static final int login_btn_back = 2131165352;
    public static final int login_btn_nor_back = 2131165353;
    public static final int login_btn_press_back = 2131165354;
    public static final int login_input_back = 2131165355;
    public static final int login_textview_back = 2131165356;
    public static final int logo_phone = 2131165357;
    public static final int messenger_bubble_large_blue = 2131165358;
    public static final int messenger_bubble_large_white = 2131165359;
    public static final int messenger_bubble_small_blue = 2131165360;
    public static final int messenger_bubble_small_white = 2131165361;
    public static final int messenger_button_blue_bg_round = 2131165362;
    public static final int messenger_button_blue_bg_selector = 2131165363;
    public static final int messenger_button_send_round_shadow = 2131165364;
    public static final int messenger_button_white_bg_round = 2131165365;
    public static final int messenger_button_white_bg_selector = 2131165366;
    /**
     * The notification_ entries come from the support library's notification templates, which look
     * them up by name.
     */
    public static final int notification_action_background = 2131165367;
    public static final int notification_bg = 2131165368;
    public static final int notification_bg_low = 2131165369;
    public static final int notification_bg_low_normal = 2131165370;
    public static final int notification_bg_low_pressed = 2131165371;
    public static final int notification_bg_normal = 2131165372;
    public static final int notification_bg_normal_pressed = 2131165373;
    public static final int notification_icon_background = 2131165374;
    public static final int notification_template_icon_bg = 2131165375;
    public static final int notification_template_icon_low_bg = 2131165376;
    public static final int notification_tile_bg = 2131165377;
    public static final int notify_panel_notification_icon_bg = 2131165378;
    public static final int page_num = 2131165379;
    /**
     * The placeholder drawable is a plain resource like any other. Its ID has no special value
     * that code could test for.
     */
    public static final int placeholder = 2131165380;
    public static final int pointer = 2131165381;
    public static final int popups_content_back = 2131165382;
    public static final int rating_bar = 2131165383;
    public static final int reading_bottom_bg = 2131165384;
    public static final int restore = 2131165385;
    public static final int restore_bg = 2131165386;
    public static final int restore_press = 2131165387;
    public static final int sample = 2131165388;
    public static final int sample_one = 2131165389;
    public static final int sample_two = 2131165390;
    public static final int seek_progress = 2131165391;
    public static final int seek_thumb = 2131165392;
    public static final int separator = 2131165393;
    public static final int settings_title_back = 2131165394;
    public static final int share = 2131165395;
    public static final int simple = 2131165396;
    public static final int star1 = 2131165397;
    public static final int star2 = 2131165398;
    public static final int text_select_handle_left = 2131165399;
    public static final int text_select_handle_right = 2131165400;
    public static final int tiled_background = 2131165401;
    public static final int tooltip_frame_dark = 2131165402;
    public static final int tooltip_frame_light = 2131165403;
    /**
     * This is the last ID in this table. A new drawable gets a new ID each time resources are
     * built, and the new ID is not always one above this.
     */
    public static final int top = 2131165404;

    /**
     * Only static fields are ever read from this class, so creating an instance serves no purpose.
     */
    public R$drawable() {
    }
}
