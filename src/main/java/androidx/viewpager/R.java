package androidx.viewpager;

public final class R {

  private R() {}

  public static final class attr {
    public static int alpha;

    public static int font;

    public static int fontProviderAuthority;

    public static int fontProviderCerts;

    public static int fontProviderFetchStrategy;

    public static int fontProviderFetchTimeout;

    public static int fontProviderPackage;

    public static int fontProviderQuery;

    public static int fontStyle;

    public static int fontVariationSettings;

    public static int fontWeight;

    public static int ttcIndex;

    private attr() {}

    static {
      alpha = 2130903087;
      font = 2130903221;
      fontProviderAuthority = 2130903223;
      fontProviderCerts = 2130903224;
      fontProviderFetchStrategy = 2130903226;
      fontProviderFetchTimeout = 2130903227;
      fontProviderPackage = 2130903228;
      fontProviderQuery = 2130903229;
      fontStyle = 2130903231;
      fontVariationSettings = 2130903232;
      fontWeight = 2130903233;
      ttcIndex = 2130903451;
    }
  }

  public static final class color {
    public static int notification_action_color_filter;

    public static int notification_icon_bg_color;

    public static int ripple_material_light;

    public static int secondary_text_default_material_light;

    private color() {}

    static {
      notification_action_color_filter = 2131034190;
      notification_icon_bg_color = 2131034191;
      ripple_material_light = 2131034208;
      secondary_text_default_material_light = 2131034210;
    }
  }

  public static final class dimen {
    public static int compat_button_inset_horizontal_material;

    public static int compat_button_inset_vertical_material;

    public static int compat_button_padding_horizontal_material;

    public static int compat_button_padding_vertical_material;

    public static int compat_control_corner_material;

    public static int compat_notification_large_icon_max_height;

    public static int compat_notification_large_icon_max_width;

    public static int notification_action_icon_size;

    public static int notification_action_text_size;

    public static int notification_big_circle_margin;

    public static int notification_content_margin_start;

    public static int notification_large_icon_height;

    public static int notification_large_icon_width;

    public static int notification_main_column_padding_top;

    public static int notification_media_narrow_margin;

    public static int notification_right_icon_size;

    public static int notification_right_side_padding_top;

    public static int notification_small_icon_background_padding;

    public static int notification_small_icon_size_as_large;

    public static int notification_subtext_size;

    public static int notification_top_pad;

    public static int notification_top_pad_large_text;

    private dimen() {}

    static {
      compat_button_inset_horizontal_material = 2131099729;
      compat_button_inset_vertical_material = 2131099730;
      compat_button_padding_horizontal_material = 2131099731;
      compat_button_padding_vertical_material = 2131099732;
      compat_control_corner_material = 2131099733;
      compat_notification_large_icon_max_height = 2131099734;
      compat_notification_large_icon_max_width = 2131099735;
      notification_action_icon_size = 2131099751;
      notification_action_text_size = 2131099752;
      notification_big_circle_margin = 2131099753;
      notification_content_margin_start = 2131099754;
      notification_large_icon_height = 2131099755;
      notification_large_icon_width = 2131099756;
      notification_main_column_padding_top = 2131099757;
      notification_media_narrow_margin = 2131099758;
      notification_right_icon_size = 2131099759;
      notification_right_side_padding_top = 2131099760;
      notification_small_icon_background_padding = 2131099761;
      notification_small_icon_size_as_large = 2131099762;
      notification_subtext_size = 2131099763;
      notification_top_pad = 2131099764;
      notification_top_pad_large_text = 2131099765;
    }
  }

  public static final class drawable {
    public static int notification_action_background;

    public static int notification_bg;

    public static int notification_bg_low;

    public static int notification_bg_low_normal;

    public static int notification_bg_low_pressed;

    public static int notification_bg_normal;

    public static int notification_bg_normal_pressed;

    public static int notification_icon_background;

    public static int notification_template_icon_bg;

    public static int notification_template_icon_low_bg;

    public static int notification_tile_bg;

    public static int notify_panel_notification_icon_bg;

    private drawable() {}

    static {
      notification_action_background = 2131165306;
      notification_bg = 2131165307;
      notification_bg_low = 2131165308;
      notification_bg_low_normal = 2131165309;
      notification_bg_low_pressed = 2131165310;
      notification_bg_normal = 2131165311;
      notification_bg_normal_pressed = 2131165312;
      notification_icon_background = 2131165313;
      notification_template_icon_bg = 2131165315;
      notification_template_icon_low_bg = 2131165316;
      notification_tile_bg = 2131165317;
      notify_panel_notification_icon_bg = 2131165318;
    }
  }

  public static final class id {
    public static int action_container;

    public static int action_divider;

    public static int action_image;

    public static int action_text;

    public static int actions;

    public static int async;

    public static int blocking;

    public static int chronometer;

    public static int forever;

    public static int icon;

    public static int icon_group;

    public static int info;

    public static int italic;

    public static int line1;

    public static int line3;

    public static int normal;

    public static int notification_background;

    public static int notification_main_column;

    public static int notification_main_column_container;

    public static int right_icon;

    public static int right_side;

    public static int tag_transition_group;

    public static int tag_unhandled_key_event_manager;

    public static int tag_unhandled_key_listeners;

    public static int text;

    public static int text2;

    public static int time;

    public static int title;

    private id() {}

    static {
      action_container = 2131230766;
      action_divider = 2131230768;
      action_image = 2131230769;
      action_text = 2131230775;
      actions = 2131230776;
      async = 2131230789;
      blocking = 2131230792;
      chronometer = 2131230805;
      forever = 2131230829;
      icon = 2131230845;
      icon_group = 2131230847;
      info = 2131230851;
      italic = 2131230852;
      line1 = 2131230856;
      line3 = 2131230857;
      normal = 2131230871;
      notification_background = 2131230872;
      notification_main_column = 2131230873;
      notification_main_column_container = 2131230874;
      right_icon = 2131230891;
      right_side = 2131230892;
      tag_transition_group = 2131230947;
      tag_unhandled_key_event_manager = 2131230948;
      tag_unhandled_key_listeners = 2131230949;
      text = 2131230953;
      text2 = 2131230954;
      time = 2131230957;
      title = 2131230958;
    }
  }

  public static final class integer {
    public static int status_bar_notification_info_maxnum;

    private integer() {}

    static {
      status_bar_notification_info_maxnum = 2131296264;
    }
  }

  public static final class layout {
    public static int notification_action;

    public static int notification_action_tombstone;

    public static int notification_template_custom_big;

    public static int notification_template_icon_group;

    public static int notification_template_part_chronometer;

    public static int notification_template_part_time;

    private layout() {}

    static {
      notification_action = 2131427361;
      notification_action_tombstone = 2131427362;
      notification_template_custom_big = 2131427363;
      notification_template_icon_group = 2131427364;
      notification_template_part_chronometer = 2131427365;
      notification_template_part_time = 2131427366;
    }
  }

  public static final class string {
    public static int status_bar_notification_info_overflow;

    private string() {}

    static {
      status_bar_notification_info_overflow = 2131624008;
    }
  }

  public static final class style {
    public static int TextAppearance_Compat_Notification;

    public static int TextAppearance_Compat_Notification_Info;

    public static int TextAppearance_Compat_Notification_Line2;

    public static int TextAppearance_Compat_Notification_Time;

    public static int TextAppearance_Compat_Notification_Title;

    public static int Widget_Compat_NotificationActionContainer;

    public static int Widget_Compat_NotificationActionText;

    private style() {}

    static {
      TextAppearance_Compat_Notification = 2131689749;
      TextAppearance_Compat_Notification_Info = 2131689750;
      TextAppearance_Compat_Notification_Line2 = 2131689751;
      TextAppearance_Compat_Notification_Time = 2131689752;
      TextAppearance_Compat_Notification_Title = 2131689753;
      Widget_Compat_NotificationActionContainer = 2131689870;
      Widget_Compat_NotificationActionText = 2131689871;
    }
  }

  public static final class styleable {
    public static int[] ColorStateListItem = { 16843173, 16843551, 16844359, 2130903087, 2130903259 };

    public static int ColorStateListItem_alpha = 3;

    public static int ColorStateListItem_android_alpha = 1;

    public static int ColorStateListItem_android_color;

    public static int ColorStateListItem_android_lStar = 2;

    public static int ColorStateListItem_lStar = 4;

    public static int[] FontFamily = { 2130903223, 2130903224, 2130903225, 2130903226, 2130903227, 2130903228, 2130903229, 2130903230 };

    public static int FontFamily_fontProviderAuthority;

    public static int FontFamily_fontProviderCerts = 1;

    public static int FontFamily_fontProviderFallbackQuery = 2;

    public static int FontFamily_fontProviderFetchStrategy = 3;

    public static int FontFamily_fontProviderFetchTimeout = 4;

    public static int FontFamily_fontProviderPackage = 5;

    public static int FontFamily_fontProviderQuery = 6;

    public static int FontFamily_fontProviderSystemFontFamily = 7;

    public static int[] FontFamilyFont;

    public static int FontFamilyFont_android_font;

    public static int FontFamilyFont_android_fontStyle = 2;

    public static int FontFamilyFont_android_fontVariationSettings = 4;

    public static int FontFamilyFont_android_fontWeight = 1;

    public static int FontFamilyFont_android_ttcIndex = 3;

    public static int FontFamilyFont_font = 5;

    public static int FontFamilyFont_fontStyle = 6;

    public static int FontFamilyFont_fontVariationSettings = 7;

    public static int FontFamilyFont_fontWeight = 8;

    public static int FontFamilyFont_ttcIndex = 9;

    public static int[] GradientColor;

    public static int GradientColorItem_android_color;

    public static int GradientColorItem_android_offset;

    public static int[] GradientColorItem;

    public static int GradientColor_android_centerColor;

    public static int GradientColor_android_centerX;

    public static int GradientColor_android_centerY;

    public static int GradientColor_android_endColor;

    public static int GradientColor_android_endX;

    public static int GradientColor_android_endY;

    public static int GradientColor_android_gradientRadius;

    public static int GradientColor_android_startColor = 0;

    public static int GradientColor_android_startX;

    public static int GradientColor_android_startY;

    public static int GradientColor_android_tileMode;

    public static int GradientColor_android_type;

    private styleable() {}

    static {
      FontFamilyFont = new int[] { 16844082, 16844083, 16844095, 16844143, 16844144, 2130903221, 2130903231, 2130903232, 2130903233, 2130903451 };
      FontFamilyFont_font = 5;
      FontFamilyFont_fontStyle = 6;
      FontFamilyFont_fontVariationSettings = 7;
      FontFamilyFont_fontWeight = 8;
      FontFamilyFont_ttcIndex = 9;
      GradientColor = new int[] { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };
      GradientColor_android_endColor = 1;
      GradientColor_android_type = 2;
      GradientColor_android_centerX = 3;
      GradientColor_android_centerY = 4;
      GradientColor_android_gradientRadius = 5;
      GradientColor_android_tileMode = 6;
      GradientColor_android_centerColor = 7;
      GradientColor_android_startX = 8;
      GradientColor_android_startY = 9;
      GradientColor_android_endX = 10;
      GradientColor_android_endY = 11;
      GradientColorItem = new int[] { 16843173, 16844052 };
      GradientColorItem_android_offset = 1;
    }
  }
}
