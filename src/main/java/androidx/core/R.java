package androidx.core;

public final class R {
    private R() {}
    
    public static final class attr {
        public static final int alpha = 2130772007;
        public static final int font = 2130772094;
        public static final int fontProviderAuthority = 2130772096;
        public static final int fontProviderCerts = 2130772097;
        public static final int fontProviderFetchStrategy = 2130772098;
        public static final int fontProviderFetchTimeout = 2130772099;
        public static final int fontProviderPackage = 2130772100;
        public static final int fontProviderQuery = 2130772101;
        public static final int fontStyle = 2130772102;
        public static final int fontVariationSettings = 2130772103;
        public static final int fontWeight = 2130772104;
        public static final int ttcIndex = 2130772247;
        
        private attr() {}
    }
    
    public static final class color {
        public static final int notification_action_color_filter = 2130968671;
        public static final int notification_icon_bg_color = 2130968672;
        public static final int ripple_material_light = 2130968683;
        public static final int secondary_text_default_material_light = 2130968685;
        
        private color() {}
    }
    
    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131034189;
        public static final int compat_button_inset_vertical_material = 2131034190;
        public static final int compat_button_padding_horizontal_material = 2131034191;
        public static final int compat_button_padding_vertical_material = 2131034192;
        public static final int compat_control_corner_material = 2131034193;
        public static final int compat_notification_large_icon_max_height = 2131034194;
        public static final int compat_notification_large_icon_max_width = 2131034195;
        public static final int notification_action_icon_size = 2131034205;
        public static final int notification_action_text_size = 2131034206;
        public static final int notification_big_circle_margin = 2131034207;
        public static final int notification_content_margin_start = 2131034208;
        public static final int notification_large_icon_height = 2131034209;
        public static final int notification_large_icon_width = 2131034210;
        public static final int notification_main_column_padding_top = 2131034211;
        public static final int notification_media_narrow_margin = 2131034212;
        public static final int notification_right_icon_size = 2131034213;
        public static final int notification_right_side_padding_top = 2131034214;
        public static final int notification_small_icon_background_padding = 2131034215;
        public static final int notification_small_icon_size_as_large = 2131034216;
        public static final int notification_subtext_size = 2131034217;
        public static final int notification_top_pad = 2131034218;
        public static final int notification_top_pad_large_text = 2131034219;
        
        private dimen() {}
    }
    
    public static final class drawable {
        public static final int notification_action_background = 2131099866;
        public static final int notification_bg = 2131099867;
        public static final int notification_bg_low = 2131099868;
        public static final int notification_bg_low_normal = 2131099869;
        public static final int notification_bg_low_pressed = 2131099870;
        public static final int notification_bg_normal = 2131099871;
        public static final int notification_bg_normal_pressed = 2131099872;
        public static final int notification_icon_background = 2131099873;
        public static final int notification_template_icon_bg = 2131099874;
        public static final int notification_template_icon_low_bg = 2131099875;
        public static final int notification_tile_bg = 2131099876;
        public static final int notify_panel_notification_icon_bg = 2131099877;
        
        private drawable() {}
    }
    
    public static final class id {
        public static final int accessibility_action_clickable_span = 2131165184;
        public static final int accessibility_custom_action_0 = 2131165185;
        public static final int accessibility_custom_action_1 = 2131165186;
        public static final int accessibility_custom_action_10 = 2131165187;
        public static final int accessibility_custom_action_11 = 2131165188;
        public static final int accessibility_custom_action_12 = 2131165189;
        public static final int accessibility_custom_action_13 = 2131165190;
        public static final int accessibility_custom_action_14 = 2131165191;
        public static final int accessibility_custom_action_15 = 2131165192;
        public static final int accessibility_custom_action_16 = 2131165193;
        public static final int accessibility_custom_action_17 = 2131165194;
        public static final int accessibility_custom_action_18 = 2131165195;
        public static final int accessibility_custom_action_19 = 2131165196;
        public static final int accessibility_custom_action_2 = 2131165197;
        public static final int accessibility_custom_action_20 = 2131165198;
        public static final int accessibility_custom_action_21 = 2131165199;
        public static final int accessibility_custom_action_22 = 2131165200;
        public static final int accessibility_custom_action_23 = 2131165201;
        public static final int accessibility_custom_action_24 = 2131165203;
        public static final int accessibility_custom_action_25 = 2131165206;
        public static final int accessibility_custom_action_26 = 2131165207;
        public static final int accessibility_custom_action_27 = 2131165208;
        public static final int accessibility_custom_action_28 = 2131165209;
        public static final int accessibility_custom_action_29 = 2131165210;
        public static final int accessibility_custom_action_3 = 2131165213;
        public static final int accessibility_custom_action_30 = 2131165214;
        public static final int accessibility_custom_action_31 = 2131165215;
        public static final int accessibility_custom_action_4 = 2131165216;
        public static final int accessibility_custom_action_5 = 2131165217;
        public static final int accessibility_custom_action_6 = 2131165218;
        public static final int accessibility_custom_action_7 = 2131165219;
        public static final int accessibility_custom_action_8 = 2131165221;
        public static final int accessibility_custom_action_9 = 2131165222;
        public static final int dialog_button = 2131165504;
        public static final int tag_accessibility_actions = 2131165223;
        public static final int tag_accessibility_clickable_spans = 2131165224;
        public static final int tag_accessibility_heading = 2131165225;
        public static final int tag_accessibility_pane_title = 2131165227;
        public static final int tag_screen_reader_focusable = 2131165228;
        public static final int action_container = 2131165202;
        public static final int action_divider = 2131165204;
        public static final int action_image = 2131165205;
        public static final int action_text = 2131165211;
        public static final int actions = 2131165212;
        public static final int async = 2131165220;
        public static final int blocking = 2131165226;
        public static final int chronometer = 2131165256;
        public static final int forever = 2131165281;
        public static final int icon = 2131165287;
        public static final int icon_group = 2131165288;
        public static final int info = 2131165293;
        public static final int italic = 2131165297;
        public static final int line1 = 2131165308;
        public static final int line3 = 2131165309;
        public static final int normal = 2131165361;
        public static final int notification_background = 2131165362;
        public static final int notification_main_column = 2131165363;
        public static final int notification_main_column_container = 2131165364;
        public static final int right_icon = 2131165378;
        public static final int right_side = 2131165379;
        public static final int tag_transition_group = 2131165428;
        public static final int tag_unhandled_key_event_manager = 2131165429;
        public static final int tag_unhandled_key_listeners = 2131165430;
        public static final int text = 2131165432;
        public static final int text2 = 2131165433;
        public static final int time = 2131165438;
        public static final int title = 2131165440;
        
        private id() {}
    }
    
    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 2131230725;
        
        private integer() {}
    }
    
    public static final class layout {
        public static final int custom_dialog = 2131296289;
        public static final int notification_action = 2131296310;
        public static final int notification_action_tombstone = 2131296311;
        public static final int notification_template_custom_big = 2131296318;
        public static final int notification_template_icon_group = 2131296319;
        public static final int notification_template_part_chronometer = 2131296323;
        public static final int notification_template_part_time = 2131296324;
        
        private layout() {}
    }
    
    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131427883;
        
        private string() {}
    }
    
    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131493102;
        public static final int TextAppearance_Compat_Notification_Info = 2131493103;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131493105;
        public static final int TextAppearance_Compat_Notification_Time = 2131493108;
        public static final int TextAppearance_Compat_Notification_Title = 2131493110;
        public static final int Widget_Compat_NotificationActionContainer = 2131493216;
        public static final int Widget_Compat_NotificationActionText = 2131493217;
        
        private style() {}
    }
    
    public static final class styleable {
        public static final int[] ColorStateListItem = {16843173, 16843551, 2130772007};
        public static final int ColorStateListItem_alpha = 2;
        public static final int ColorStateListItem_android_alpha = 1;
        public static final int ColorStateListItem_android_color = 0;
        public static final int[] FontFamily = {2130772096, 2130772097, 2130772098, 2130772099, 2130772100, 2130772101};
        public static final int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130772094, 2130772102, 2130772103, 2130772104, 2130772247};
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] GradientColor = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        public static final int[] GradientColorItem = {16843173, 16844052};
        public static final int GradientColorItem_android_color = 0;
        public static final int GradientColorItem_android_offset = 1;
        public static final int GradientColor_android_centerColor = 7;
        public static final int GradientColor_android_centerX = 3;
        public static final int GradientColor_android_centerY = 4;
        public static final int GradientColor_android_endColor = 1;
        public static final int GradientColor_android_endX = 10;
        public static final int GradientColor_android_endY = 11;
        public static final int GradientColor_android_gradientRadius = 5;
        public static final int GradientColor_android_startColor = 0;
        public static final int GradientColor_android_startX = 8;
        public static final int GradientColor_android_startY = 9;
        public static final int GradientColor_android_tileMode = 6;
        public static final int GradientColor_android_type = 2;
        
        private styleable() {}
    }
}
