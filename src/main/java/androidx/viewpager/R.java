package androidx.viewpager;

public final class R {

    private R() {
    }

    public static final class attr {
        public static int alpha = 0x7f040035;
        public static int font = 0x7f040266;
        public static int fontProviderAuthority = 0x7f040268;
        public static int fontProviderCerts = 0x7f040269;
        public static int fontProviderFetchStrategy = 0x7f04026b;
        public static int fontProviderFetchTimeout = 0x7f04026c;
        public static int fontProviderPackage = 0x7f04026d;
        public static int fontProviderQuery = 0x7f04026e;
        public static int fontStyle = 0x7f040270;
        public static int fontVariationSettings = 0x7f040271;
        public static int fontWeight = 0x7f040272;
        public static int ttcIndex = 0x7f0405c3;

        private attr() {
        }
    }

    public static final class color {
        public static int notification_action_color_filter = 0x7f0603d0;
        public static int notification_icon_bg_color = 0x7f0603d1;
        public static int ripple_material_light = 0x7f0603e2;
        public static int secondary_text_default_material_light = 0x7f0603e4;

        private color() {
        }
    }

    public static final class dimen {
        public static int compat_button_inset_horizontal_material = 0x7f070056;
        public static int compat_button_inset_vertical_material = 0x7f070057;
        public static int compat_button_padding_horizontal_material = 0x7f070058;
        public static int compat_button_padding_vertical_material = 0x7f070059;
        public static int compat_control_corner_material = 0x7f07005a;
        public static int compat_notification_large_icon_max_height = 0x7f07005b;
        public static int compat_notification_large_icon_max_width = 0x7f07005c;
        public static int notification_action_icon_size = 0x7f0703f3;
        public static int notification_action_text_size = 0x7f0703f4;
        public static int notification_big_circle_margin = 0x7f0703f5;
        public static int notification_content_margin_start = 0x7f0703f6;
        public static int notification_large_icon_height = 0x7f0703f7;
        public static int notification_large_icon_width = 0x7f0703f8;
        public static int notification_main_column_padding_top = 0x7f0703f9;
        public static int notification_media_narrow_margin = 0x7f0703fa;
        public static int notification_right_icon_size = 0x7f0703fb;
        public static int notification_right_side_padding_top = 0x7f0703fc;
        public static int notification_small_icon_background_padding = 0x7f0703fd;
        public static int notification_small_icon_size_as_large = 0x7f0703fe;
        public static int notification_subtext_size = 0x7f0703ff;
        public static int notification_top_pad = 0x7f070400;
        public static int notification_top_pad_large_text = 0x7f070401;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int notification_action_background = 0x7f080157;
        public static int notification_bg = 0x7f080158;
        public static int notification_bg_low = 0x7f080159;
        public static int notification_bg_low_normal = 0x7f08015a;
        public static int notification_bg_low_pressed = 0x7f08015b;
        public static int notification_bg_normal = 0x7f08015c;
        public static int notification_bg_normal_pressed = 0x7f08015d;
        public static int notification_icon_background = 0x7f08015e;
        public static int notification_template_icon_bg = 0x7f080160;
        public static int notification_template_icon_low_bg = 0x7f080161;
        public static int notification_tile_bg = 0x7f080162;
        public static int notify_panel_notification_icon_bg = 0x7f080163;

        private drawable() {
        }
    }

    public static final class id {
        public static int action_container = 0x7f0a003b;
        public static int action_divider = 0x7f0a003d;
        public static int action_image = 0x7f0a003e;
        public static int action_text = 0x7f0a0044;
        public static int actions = 0x7f0a0045;
        public static int async = 0x7f0a0065;
        public static int blocking = 0x7f0a007e;
        public static int chronometer = 0x7f0a00b7;
        public static int forever = 0x7f0a0185;
        public static int icon = 0x7f0a01c2;
        public static int icon_group = 0x7f0a01c4;
        public static int info = 0x7f0a01cf;
        public static int italic = 0x7f0a01d9;
        public static int line1 = 0x7f0a01f2;
        public static int line3 = 0x7f0a01f3;
        public static int normal = 0x7f0a026d;
        public static int notification_background = 0x7f0a026f;
        public static int notification_main_column = 0x7f0a0270;
        public static int notification_main_column_container = 0x7f0a0271;
        public static int right_icon = 0x7f0a02d0;
        public static int right_side = 0x7f0a02d1;
        public static int tag_transition_group = 0x7f0a035c;
        public static int tag_unhandled_key_event_manager = 0x7f0a035d;
        public static int tag_unhandled_key_listeners = 0x7f0a035e;
        public static int text = 0x7f0a0361;
        public static int text2 = 0x7f0a0362;
        public static int time = 0x7f0a037a;
        public static int title = 0x7f0a037c;

        private id() {
        }
    }

    public static final class integer {
        public static int status_bar_notification_info_maxnum = 0x7f0b004a;

        private integer() {
        }
    }

    public static final class layout {
        public static int notification_action = 0x7f0d008f;
        public static int notification_action_tombstone = 0x7f0d0090;
        public static int notification_template_custom_big = 0x7f0d0091;
        public static int notification_template_icon_group = 0x7f0d0092;
        public static int notification_template_part_chronometer = 0x7f0d0093;
        public static int notification_template_part_time = 0x7f0d0094;

        private layout() {
        }
    }

    public static final class string {
        public static int status_bar_notification_info_overflow = 0x7f1302a1;

        private string() {
        }
    }

    public static final class style {
        public static int TextAppearance_Compat_Notification = 0x7f14020d;
        public static int TextAppearance_Compat_Notification_Info = 0x7f14020e;
        public static int TextAppearance_Compat_Notification_Line2 = 0x7f14020f;
        public static int TextAppearance_Compat_Notification_Time = 0x7f140210;
        public static int TextAppearance_Compat_Notification_Title = 0x7f140211;
        public static int Widget_Compat_NotificationActionContainer = 0x7f1403a4;
        public static int Widget_Compat_NotificationActionText = 0x7f1403a5;

        private style() {
        }
    }

    public static final class styleable {
        public static int ColorStateListItem_alpha = 0x00000003;
        public static int ColorStateListItem_android_alpha = 0x00000001;
        public static int ColorStateListItem_android_color = 0x00000000;
        public static int ColorStateListItem_android_lStar = 0x00000002;
        public static int ColorStateListItem_lStar = 0x00000004;
        public static int FontFamilyFont_android_font = 0x00000000;
        public static int FontFamilyFont_android_fontStyle = 0x00000002;
        public static int FontFamilyFont_android_fontVariationSettings = 0x00000004;
        public static int FontFamilyFont_android_fontWeight = 0x00000001;
        public static int FontFamilyFont_android_ttcIndex = 0x00000003;
        public static int FontFamilyFont_font = 0x00000005;
        public static int FontFamilyFont_fontStyle = 0x00000006;
        public static int FontFamilyFont_fontVariationSettings = 0x00000007;
        public static int FontFamilyFont_fontWeight = 0x00000008;
        public static int FontFamilyFont_ttcIndex = 0x00000009;
        public static int FontFamily_fontProviderAuthority = 0x00000000;
        public static int FontFamily_fontProviderCerts = 0x00000001;
        public static int FontFamily_fontProviderFallbackQuery = 0x00000002;
        public static int FontFamily_fontProviderFetchStrategy = 0x00000003;
        public static int FontFamily_fontProviderFetchTimeout = 0x00000004;
        public static int FontFamily_fontProviderPackage = 0x00000005;
        public static int FontFamily_fontProviderQuery = 0x00000006;
        public static int FontFamily_fontProviderSystemFontFamily = 0x00000007;
        public static int GradientColorItem_android_color = 0x00000000;
        public static int GradientColorItem_android_offset = 0x00000001;
        public static int GradientColor_android_centerColor = 0x00000007;
        public static int GradientColor_android_centerX = 0x00000003;
        public static int GradientColor_android_centerY = 0x00000004;
        public static int GradientColor_android_endColor = 0x00000001;
        public static int GradientColor_android_endX = 0x0000000a;
        public static int GradientColor_android_endY = 0x0000000b;
        public static int GradientColor_android_gradientRadius = 0x00000005;
        public static int GradientColor_android_startColor = 0x00000000;
        public static int GradientColor_android_startX = 0x00000008;
        public static int GradientColor_android_startY = 0x00000009;
        public static int GradientColor_android_tileMode = 0x00000006;
        public static int GradientColor_android_type = 0x00000002;
        public static int[] ColorStateListItem = {16843173, 16843551, 16844359, 2130968629, 2130969318};
        public static int[] FontFamily = {2130969192, 2130969193, 2130969194, 2130969195, 2130969196, 2130969197, 2130969198, 2130969199};
        public static int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130969190, 2130969200, 2130969201, 2130969202, 2130970051};
        public static int[] GradientColor = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        public static int[] GradientColorItem = {16843173, 16844052};

        private styleable() {
        }
    }
}
