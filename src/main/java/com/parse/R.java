package com.parse;

public final class R {

  public static final class attr {
    public static final int font = 2130968782;
    public static final int fontProviderAuthority = 2130968784;
    public static final int fontProviderCerts = 2130968785;
    public static final int fontProviderFetchStrategy = 2130968786;
    public static final int fontProviderFetchTimeout = 2130968787;
    public static final int fontProviderPackage = 2130968788;
    public static final int fontProviderQuery = 2130968789;
    public static final int fontStyle = 2130968790;
    public static final int fontWeight = 2130968791;
  }

  public static final class bool {
    public static final int abc_action_bar_embed_tabs = 2131034112;
  }

  public static final class color {
    public static final int notification_action_color_filter = 2131099770;
    public static final int notification_icon_bg_color = 2131099771;
    public static final int ripple_material_light = 2131099783;
    public static final int secondary_text_default_material_light = 2131099785;
  }

  public static final class dimen {
    public static final int compat_button_inset_horizontal_material = 2131165287;
    public static final int compat_button_inset_vertical_material = 2131165288;
    public static final int compat_button_padding_horizontal_material = 2131165289;
    public static final int compat_button_padding_vertical_material = 2131165290;
    public static final int compat_control_corner_material = 2131165291;
    public static final int notification_action_icon_size = 2131165370;
    public static final int notification_action_text_size = 2131165371;
    public static final int notification_big_circle_margin = 2131165372;
    public static final int notification_content_margin_start = 2131165373;
    public static final int notification_large_icon_height = 2131165374;
    public static final int notification_large_icon_width = 2131165375;
    public static final int notification_main_column_padding_top = 2131165376;
    public static final int notification_media_narrow_margin = 2131165377;
    public static final int notification_right_icon_size = 2131165378;
    public static final int notification_right_side_padding_top = 2131165379;
    public static final int notification_small_icon_background_padding = 2131165380;
    public static final int notification_small_icon_size_as_large = 2131165381;
    public static final int notification_subtext_size = 2131165382;
    public static final int notification_top_pad = 2131165383;
    public static final int notification_top_pad_large_text = 2131165384;
  }

  public static final class drawable {
    public static final int notification_action_background = 2131230996;
    public static final int notification_bg = 2131230997;
    public static final int notification_bg_low = 2131230998;
    public static final int notification_bg_low_normal = 2131230999;
    public static final int notification_bg_low_pressed = 2131231000;
    public static final int notification_bg_normal = 2131231001;
    public static final int notification_bg_normal_pressed = 2131231002;
    public static final int notification_icon_background = 2131231003;
    public static final int notification_template_icon_bg = 2131231004;
    public static final int notification_template_icon_low_bg = 2131231005;
    public static final int notification_tile_bg = 2131231006;
    public static final int notify_panel_notification_icon_bg = 2131231007;
  }

  public static final class id {
    public static final int action_container = 2131296270;
    public static final int action_divider = 2131296272;
    public static final int action_image = 2131296273;
    public static final int action_text = 2131296281;
    public static final int actions = 2131296282;
    public static final int async = 2131296305;
    public static final int blocking = 2131296328;
    public static final int chronometer = 2131296378;
    public static final int forever = 2131296469;
    public static final int icon = 2131296486;
    public static final int icon_group = 2131296487;
    public static final int info = 2131296495;
    public static final int italic = 2131296500;
    public static final int line1 = 2131296520;
    public static final int line3 = 2131296521;
    public static final int normal = 2131296547;
    public static final int notification_background = 2131296548;
    public static final int notification_main_column = 2131296549;
    public static final int notification_main_column_container = 2131296550;
    public static final int right_icon = 2131296584;
    public static final int right_side = 2131296585;
    public static final int tag_transition_group = 2131296652;
    public static final int text = 2131296656;
    public static final int text2 = 2131296657;
    public static final int time = 2131296673;
    public static final int title = 2131296676;
  }

  public static final class integer {
    public static final int status_bar_notification_info_maxnum = 2131361804;
  }

  public static final class layout {
    public static final int notification_action = 2131427435;
    public static final int notification_action_tombstone = 2131427436;
    public static final int notification_template_custom_big = 2131427443;
    public static final int notification_template_icon_group = 2131427444;
    public static final int notification_template_part_chronometer = 2131427448;
    public static final int notification_template_part_time = 2131427449;
  }

  public static final class string {
    public static final int status_bar_notification_info_overflow = 2131689836;
  }

  public static final class style {
    public static final int TextAppearance_Compat_Notification = 2131755276;
    public static final int TextAppearance_Compat_Notification_Info = 2131755277;
    public static final int TextAppearance_Compat_Notification_Line2 = 2131755279;
    public static final int TextAppearance_Compat_Notification_Time = 2131755282;
    public static final int TextAppearance_Compat_Notification_Title = 2131755284;
    public static final int Widget_Compat_NotificationActionContainer = 2131755404;
    public static final int Widget_Compat_NotificationActionText = 2131755405;
  }

  public static final class styleable {
    public static final int[] FontFamily = {2130968784, 2130968785, 2130968786, 2130968787, 2130968788, 2130968789};
    public static final int FontFamily_fontProviderAuthority = 0;
    public static final int FontFamily_fontProviderCerts = 1;
    public static final int FontFamily_fontProviderFetchStrategy = 2;
    public static final int FontFamily_fontProviderFetchTimeout = 3;
    public static final int FontFamily_fontProviderPackage = 4;
    public static final int FontFamily_fontProviderQuery = 5;

    public static final int[] FontFamilyFont = {16844082, 16844083, 16844095, 2130968782, 2130968790, 2130968791};
    public static final int FontFamilyFont_android_font = 0;
    public static final int FontFamilyFont_android_fontStyle = 2;
    public static final int FontFamilyFont_android_fontWeight = 1;
    public static final int FontFamilyFont_font = 3;
    public static final int FontFamilyFont_fontStyle = 4;
    public static final int FontFamilyFont_fontWeight = 5;
  }
}
