package com.google.firebase.ktx;

public final class R {
  private R() {}

  public static final class attr {
    private attr() {}

    public static int alpha = 2130968626;
    public static int font = 2130969042;
    public static int fontProviderAuthority = 2130969044;
    public static int fontProviderCerts = 2130969045;
    public static int fontProviderFetchStrategy = 2130969047;
    public static int fontProviderFetchTimeout = 2130969048;
    public static int fontProviderPackage = 2130969049;
    public static int fontProviderQuery = 2130969050;
    public static int fontStyle = 2130969052;
    public static int fontVariationSettings = 2130969053;
    public static int fontWeight = 2130969054;
    public static int ttcIndex = 2130969733;
  }

  public static final class color {
    private color() {}

    public static int notification_action_color_filter = 2131100250;
    public static int notification_icon_bg_color = 2131100251;
    public static int ripple_material_light = 2131100265;
    public static int secondary_text_default_material_light = 2131100267;
  }

  public static final class dimen {
    private dimen() {}

    public static int compat_button_inset_horizontal_material = 2131165285;
    public static int compat_button_inset_vertical_material = 2131165286;
    public static int compat_button_padding_horizontal_material = 2131165287;
    public static int compat_button_padding_vertical_material = 2131165288;
    public static int compat_control_corner_material = 2131165289;
    public static int compat_notification_large_icon_max_height = 2131165290;
    public static int compat_notification_large_icon_max_width = 2131165291;
    public static int notification_action_icon_size = 2131165788;
    public static int notification_action_text_size = 2131165789;
    public static int notification_big_circle_margin = 2131165790;
    public static int notification_content_margin_start = 2131165791;
    public static int notification_large_icon_height = 2131165792;
    public static int notification_large_icon_width = 2131165793;
    public static int notification_main_column_padding_top = 2131165794;
    public static int notification_media_narrow_margin = 2131165795;
    public static int notification_right_icon_size = 2131165796;
    public static int notification_right_side_padding_top = 2131165797;
    public static int notification_small_icon_background_padding = 2131165798;
    public static int notification_small_icon_size_as_large = 2131165799;
    public static int notification_subtext_size = 2131165800;
    public static int notification_top_pad = 2131165801;
    public static int notification_top_pad_large_text = 2131165802;
  }

  public static final class drawable {
    private drawable() {}

    public static int notification_action_background = 2131231009;
    public static int notification_bg = 2131231010;
    public static int notification_bg_low = 2131231011;
    public static int notification_bg_low_normal = 2131231012;
    public static int notification_bg_low_pressed = 2131231013;
    public static int notification_bg_normal = 2131231014;
    public static int notification_bg_normal_pressed = 2131231015;
    public static int notification_icon_background = 2131231017;
    public static int notification_template_icon_bg = 2131231019;
    public static int notification_template_icon_low_bg = 2131231020;
    public static int notification_tile_bg = 2131231021;
    public static int notify_panel_notification_icon_bg = 2131231022;
  }

  public static final class id {
    private id() {}

    public static int accessibility_action_clickable_span = 2131361807;
    public static int accessibility_custom_action_0 = 2131361808;
    public static int accessibility_custom_action_1 = 2131361809;
    public static int accessibility_custom_action_10 = 2131361810;
    public static int accessibility_custom_action_11 = 2131361811;
    public static int accessibility_custom_action_12 = 2131361812;
    public static int accessibility_custom_action_13 = 2131361813;
    public static int accessibility_custom_action_14 = 2131361814;
    public static int accessibility_custom_action_15 = 2131361815;
    public static int accessibility_custom_action_16 = 2131361816;
    public static int accessibility_custom_action_17 = 2131361817;
    public static int accessibility_custom_action_18 = 2131361818;
    public static int accessibility_custom_action_19 = 2131361819;
    public static int accessibility_custom_action_2 = 2131361820;
    public static int accessibility_custom_action_20 = 2131361821;
    public static int accessibility_custom_action_21 = 2131361822;
    public static int accessibility_custom_action_22 = 2131361823;
    public static int accessibility_custom_action_23 = 2131361824;
    public static int accessibility_custom_action_24 = 2131361825;
    public static int accessibility_custom_action_25 = 2131361826;
    public static int accessibility_custom_action_26 = 2131361827;
    public static int accessibility_custom_action_27 = 2131361828;
    public static int accessibility_custom_action_28 = 2131361829;
    public static int accessibility_custom_action_29 = 2131361830;
    public static int accessibility_custom_action_3 = 2131361831;
    public static int accessibility_custom_action_30 = 2131361832;
    public static int accessibility_custom_action_31 = 2131361833;
    public static int accessibility_custom_action_4 = 2131361834;
    public static int accessibility_custom_action_5 = 2131361835;
    public static int accessibility_custom_action_6 = 2131361836;
    public static int accessibility_custom_action_7 = 2131361837;
    public static int accessibility_custom_action_8 = 2131361838;
    public static int accessibility_custom_action_9 = 2131361839;
    public static int action_container = 2131361848;
    public static int action_divider = 2131361850;
    public static int action_image = 2131361851;
    public static int action_text = 2131361857;
    public static int actions = 2131361858;
    public static int async = 2131361876;
    public static int blocking = 2131361886;
    public static int chronometer = 2131361912;
    public static int dialog_button = 2131361946;
    public static int forever = 2131362051;
    public static int icon = 2131362072;
    public static int icon_group = 2131362074;
    public static int info = 2131362085;
    public static int italic = 2131362088;
    public static int line1 = 2131362105;
    public static int line3 = 2131362106;
    public static int normal = 2131362188;
    public static int notification_background = 2131362189;
    public static int notification_main_column = 2131362190;
    public static int notification_main_column_container = 2131362191;
    public static int right_icon = 2131362226;
    public static int right_side = 2131362227;
    public static int tag_accessibility_actions = 2131362301;
    public static int tag_accessibility_clickable_spans = 2131362302;
    public static int tag_accessibility_heading = 2131362303;
    public static int tag_accessibility_pane_title = 2131362304;
    public static int tag_screen_reader_focusable = 2131362309;
    public static int tag_transition_group = 2131362312;
    public static int tag_unhandled_key_event_manager = 2131362313;
    public static int tag_unhandled_key_listeners = 2131362314;
    public static int text = 2131362321;
    public static int text2 = 2131362322;
    public static int time = 2131362341;
    public static int title = 2131362342;
  }

  public static final class integer {
    private integer() {}

    public static int google_play_services_version = 2131427338;
    public static int status_bar_notification_info_maxnum = 2131427385;
  }

  public static final class layout {
    private layout() {}

    public static int custom_dialog = 2131558434;
    public static int notification_action = 2131558522;
    public static int notification_action_tombstone = 2131558523;
    public static int notification_template_custom_big = 2131558530;
    public static int notification_template_icon_group = 2131558531;
    public static int notification_template_part_chronometer = 2131558535;
    public static int notification_template_part_time = 2131558536;
  }

  public static final class raw {
    private raw() {}

    public static int firebase_common_keep = 2131820544;
  }

  public static final class string {
    private string() {}

    public static int common_google_play_services_unknown_issue = 2131886131;
    public static int status_bar_notification_info_overflow = 2131886328;
  }

  public static final class style {
    private style() {}

    public static int TextAppearance_Compat_Notification = 2131952118;
    public static int TextAppearance_Compat_Notification_Info = 2131952119;
    public static int TextAppearance_Compat_Notification_Line2 = 2131952121;
    public static int TextAppearance_Compat_Notification_Time = 2131952124;
    public static int TextAppearance_Compat_Notification_Title = 2131952126;
    public static int Widget_Compat_NotificationActionContainer = 2131952472;
    public static int Widget_Compat_NotificationActionText = 2131952473;
  }

  public static final class styleable {
    private styleable() {}

    /** Attributes that can be used with a ColorStateListItem. */
    public static int[] ColorStateListItem =
        new int[] {16843173, 16843551, 16844359, 2130968626, 2130969146};
    /**
     * <p>This symbol is the offset where the {@link android.R.attr#color}
     * attribute's value can be found in the {@link #ColorStateListItem} array.
     *
     * @attr name android:color
     */
    public static int ColorStateListItem_android_color = 0;
    /**
     * <p>This symbol is the offset where the {@link android.R.attr#alpha}
     * attribute's value can be found in the {@link #ColorStateListItem} array.
     *
     * @attr name android:alpha
     */
    public static int ColorStateListItem_android_alpha = 1;
    /**
     * <p>This symbol is the offset where the android:lStar
     * attribute's value can be found in the {@link #ColorStateListItem} array.
     *
     * @attr name android:lStar
     */
    public static int ColorStateListItem_android_lStar = 2;
    /**
     * <p>This symbol is the offset where the {@link
     * com.google.firebase.ktx.R.attr#alpha} attribute's value can be found in
     * the {@link #ColorStateListItem} array.
     *
     * @attr name com.google.firebase.ktx:alpha
     */
    public static int ColorStateListItem_alpha = 3;
    /**
     * <p>This symbol is the offset where the lStar attribute's value can be
     * found in the {@link #ColorStateListItem} array.
     *
     * @attr name com.google.firebase.ktx:lStar
     */
    public static int ColorStateListItem_lStar = 4;
    /**
     * Attributes that can be used with a FontFamily.
     *
     * @see #FontFamily_fontProviderAuthority
     * @see #FontFamily_fontProviderCerts
     * @see #FontFamily_fontProviderFallbackQuery
     * @see #FontFamily_fontProviderFetchStrategy
     * @see #FontFamily_fontProviderFetchTimeout
     * @see #FontFamily_fontProviderPackage
     * @see #FontFamily_fontProviderQuery
     * @see #FontFamily_fontProviderSystemFontFamily
     */
    public static int[] FontFamily =
        new int[] {
          2130969044,
          2130969045,
          2130969046,
          2130969047,
          2130969048,
          2130969049,
          2130969050,
          2130969051
        };
    /**
     * <p>This symbol is the offset where the {@link
     * com.google.firebase.ktx.R.attr#fontProviderAuthority} attribute's value
     * can be found in the {@link #FontFamily} array.
     *
     * @attr name com.google.firebase.ktx:fontProviderAuthority
     */
    public static int FontFamily_fontProviderAuthority = 0;
    /**
     * <p>This symbol is the offset where the {@link
     * com.google.firebase.ktx.R.attr#fontProviderCerts} attribute's value can
     * be found in the {@link #FontFamily} array.
     *
     * @attr name com.google.firebase.ktx:fontProviderCerts
     */
    public static int FontFamily_fontProviderCerts = 1;
    /** @attr name com.google.firebase.ktx:fontProviderFallbackQuery */
    public static int FontFamily_fontProviderFallbackQuery = 2;
    /**
     * <p>This symbol is the offset where the {@link
     * com.google.firebase.ktx.R.attr#fontProviderFetchStrategy} attribute's
     * value can be found in the {@link #FontFamily} array.
     *
     * @attr name com.google.firebase.ktx:fontProviderFetchStrategy
     */
    public static int FontFamily_fontProviderFetchStrategy = 3;
    /**
     * <p>This symbol is the offset where the {@link
     * com.google.firebase.ktx.R.attr#fontProviderFetchTimeout} attribute's
     * value can be found in the {@link #FontFamily} array.
     *
     * @attr name com.google.firebase.ktx:fontProviderFetchTimeout
     */
    public static int FontFamily_fontProviderFetchTimeout = 4;
    /**
     * <p>This symbol is the offset where the {@link
     * com.google.firebase.ktx.R.attr#fontProviderPackage} attribute's value
     * can be found in the {@link #FontFamily} array.
     *
     * @attr name com.google.firebase.ktx:fontProviderPackage
     */
    public static int FontFamily_fontProviderPackage = 5;
    /**
     * <p>This symbol is the offset where the {@link
     * com.google.firebase.ktx.R.attr#fontProviderQuery} attribute's value can
     * be found in the {@link #FontFamily} array.
     *
     * @attr name com.google.firebase.ktx:fontProviderQuery
     */
    public static int FontFamily_fontProviderQuery = 6;
    /**
     * @attr name
     * com.google.firebase.ktx:fontProviderSystemFontFamily
     */
    public static int FontFamily_fontProviderSystemFontFamily = 7;
    /**
     * Attributes that can be used with a FontFamilyFont.
     *
     * <p>Includes the following attributes:
     *
     * <p>
     *
     * <table>
     *   <colgroup align="left" />
     *   <colgroup align="left" />
     *   <tr><th>Attribute</th><th>Description</th></tr>
     *   <tr><td><code>{@link #FontFamilyFont_android_font android:font}</code></td><td></td></tr>
     *   <tr><td><code>{@link #FontFamilyFont_android_fontStyle android:fontStyle}</code></td><td></td></tr>
     *   <tr><td><code>{@link #FontFamilyFont_android_fontVariationSettings android:fontVariationSettings}</code></td><td></td></tr>
     *   <tr><td><code>{@link #FontFamilyFont_android_fontWeight android:fontWeight}</code></td><td></td></tr>
     *   <tr><td><code>{@link #FontFamilyFont_android_ttcIndex android:ttcIndex}</code></td><td></td></tr>
     *   <tr><td><code>{@link #FontFamilyFont_font com.google.firebase.ktx:font}</code></td><td></td></tr>
     *   <tr><td><code>{@link #FontFamilyFont_fontStyle com.google.firebase.ktx:fontStyle}</code></td><td></td></tr>
     *   <tr><td><code>{@link #FontFamilyFont_fontVariationSettings com.google.firebase.ktx:fontVariationSettings}</code></td><td></td></tr>
     *   <tr><td><code>{@link #FontFamilyFont_fontWeight com.google.firebase.ktx:fontWeight}</code></td><td></td></tr>
     *   <tr><td><code>{@link #FontFamilyFont_ttcIndex com.google.firebase.ktx:ttcIndex}</code></td><td></td></tr>
     * </table>
     *
     * @see #FontFamilyFont_android_font
     * @see #FontFamilyFont_android_fontStyle
     * @see #FontFamilyFont_android_fontVariationSettings
     * @see #FontFamilyFont_android_fontWeight
     * @see #FontFamilyFont_android_ttcIndex
     * @see #FontFamilyFont_font
     * @see #FontFamilyFont_fontStyle
     * @see #FontFamilyFont_fontVariationSettings
     * @see #FontFamilyFont_fontWeight
     * @see #FontFamilyFont_ttcIndex
     */
    public static int[] FontFamilyFont =
        new int[] {
          16844082,
          16844083,
          16844095,
          16844143,
          16844144,
          2130969042,
          2130969052,
          2130969053,
          2130969054,
          2130969733
        };
    /**
     * <p>This symbol is the offset where the {@link android.R.attr#font}
     * attribute's value can be found in the {@link #FontFamilyFont} array.
     *
     * @attr name android:font
     */
    public static int FontFamilyFont_android_font = 0;
    /**
     * <p>This symbol is the offset where the {@link
     * android.R.attr#fontWeight} attribute's value can be found in the {@link
     * #FontFamilyFont} array.
     *
     * @attr name android:fontWeight
     */
    public static int FontFamilyFont_android_fontWeight = 1;
    /**
     * <p>This symbol is the offset where the {@link
     * android.R.attr#fontStyle} attribute's value can be found in the {@link
     * #FontFamilyFont} array.
     *
     * @attr name android:fontStyle
     */
    public static int FontFamilyFont_android_fontStyle = 2;
    /**
     * <p>This symbol is the offset where the {@link android.R.attr#ttcIndex}
     * attribute's value can be found in the {@link #FontFamilyFont} array.
     *
     * @attr name android:ttcIndex
     */
    public static int FontFamilyFont_android_ttcIndex = 3;
    /**
     * <p>This symbol is the offset where the {@link
     * android.R.attr#fontVariationSettings} attribute's value can be found in
     * the {@link #FontFamilyFont} array.
     *
     * @attr name android:fontVariationSettings
     */
    public static int FontFamilyFont_android_fontVariationSettings = 4;
    /**
     * <p>This symbol is the offset where the {@link
     * com.google.firebase.ktx.R.attr#font} attribute's value can be found in
     * the {@link #FontFamilyFont} array.
     *
     * @attr name com.google.firebase.ktx:font
     */
    public static int FontFamilyFont_font = 5;
    /**
     * <p>This symbol is the offset where the {@link
     * com.google.firebase.ktx.R.attr#fontStyle} attribute's value can be found
     * in the {@link #FontFamilyFont} array.
     *
     * @attr name com.google.firebase.ktx:fontStyle
     */
    public static int FontFamilyFont_fontStyle = 6;
    /**
     * <p>This symbol is the offset where the {@link
     * com.google.firebase.ktx.R.attr#fontVariationSettings} attribute's value
     * can be found in the {@link #FontFamilyFont} array.
     *
     * @attr name com.google.firebase.ktx:fontVariationSettings
     */
    public static int FontFamilyFont_fontVariationSettings = 7;
    /**
     * <p>This symbol is the offset where the {@link
     * com.google.firebase.ktx.R.attr#fontWeight} attribute's value can be found
     * in the {@link #FontFamilyFont} array.
     *
     * @attr name com.google.firebase.ktx:fontWeight
     */
    public static int FontFamilyFont_fontWeight = 8;
    /**
     * <p>This symbol is the offset where the {@link
     * com.google.firebase.ktx.R.attr#ttcIndex} attribute's value can be found
     * in the {@link #FontFamilyFont} array.
     *
     * @attr name com.google.firebase.ktx:ttcIndex
     */
    public static int FontFamilyFont_ttcIndex = 9;
    /** Attributes that can be used with a GradientColorItem. */
    public static int[] GradientColorItem =
        new int[] {16843173, 16844052};
    /**
     * <p>This symbol is the offset where the {@link android.R.attr#color}
     * attribute's value can be found in the {@link #GradientColorItem} array.
     *
     * @attr name android:color
     */
    public static int GradientColorItem_android_color = 0;
    /**
     * <p>This symbol is the offset where the {@link android.R.attr#offset}
     * attribute's value can be found in the {@link #GradientColorItem} array.
     *
     * @attr name android:offset
     */
    public static int GradientColorItem_android_offset = 1;
    /**
     * Attributes that can be used with a GradientColor.
     *
     * <p>Includes the following attributes:
     *
     * <p>
     *
     * <table>
     *   <colgroup align="left" />
     *   <colgroup align="left" />
     *   <tr><th>Attribute</th><th>Description</th></tr>
     *   <tr><td><code>{@link #GradientColor_android_centerColor android:centerColor}</code></td><td></td></tr>
     *   <tr><td><code>{@link #GradientColor_android_centerX android:centerX}</code></td><td></td></tr>
     *   <tr><td><code>{@link #GradientColor_android_centerY android:centerY}</code></td><td></td></tr>
     *   <tr><td><code>{@link #GradientColor_android_endColor android:endColor}</code></td><td></td></tr>
     *   <tr><td><code>{@link #GradientColor_android_endX android:endX}</code></td><td></td></tr>
     *   <tr><td><code>{@link #GradientColor_android_endY android:endY}</code></td><td></td></tr>
     *   <tr><td><code>{@link #GradientColor_android_gradientRadius android:gradientRadius}</code></td><td></td></tr>
     *   <tr><td><code>{@link #GradientColor_android_startColor android:startColor}</code></td><td></td></tr>
     *   <tr><td><code>{@link #GradientColor_android_startX android:startX}</code></td><td></td></tr>
     *   <tr><td><code>{@link #GradientColor_android_startY android:startY}</code></td><td></td></tr>
     *   <tr><td><code>{@link #GradientColor_android_tileMode android:tileMode}</code></td><td></td></tr>
     *   <tr><td><code>{@link #GradientColor_android_type android:type}</code></td><td></td></tr>
     * </table>
     *
     * @see #GradientColor_android_centerColor
     * @see #GradientColor_android_centerX
     * @see #GradientColor_android_centerY
     * @see #GradientColor_android_endColor
     * @see #GradientColor_android_endX
     * @see #GradientColor_android_endY
     * @see #GradientColor_android_gradientRadius
     * @see #GradientColor_android_startColor
     * @see #GradientColor_android_startX
     * @see #GradientColor_android_startY
     * @see #GradientColor_android_tileMode
     * @see #GradientColor_android_type
     */
    public static int[] GradientColor =
        new int[] {
          16843165,
          16843166,
          16843169,
          16843170,
          16843171,
          16843172,
          16843265,
          16843275,
          16844048,
          16844049,
          16844050,
          16844051
        };
    /**
     * <p>This symbol is the offset where the {@link
     * android.R.attr#centerColor} attribute's value can be found in the {@link
     * #GradientColor} array.
     *
     * @attr name android:centerColor
     */
    public static int GradientColor_android_centerColor = 7;
    /**
     * <p>This symbol is the offset where the {@link android.R.attr#centerX}
     * attribute's value can be found in the {@link #GradientColor} array.
     *
     * @attr name android:centerX
     */
    public static int GradientColor_android_centerX = 3;
    /**
     * <p>This symbol is the offset where the {@link android.R.attr#centerY}
     * attribute's value can be found in the {@link #GradientColor} array.
     *
     * @attr name android:centerY
     */
    public static int GradientColor_android_centerY = 4;
    /**
     * <p>This symbol is the offset where the {@link android.R.attr#endColor}
     * attribute's value can be found in the {@link #GradientColor} array.
     *
     * @attr name android:endColor
     */
    public static int GradientColor_android_endColor = 1;
    /**
     * <p>This symbol is the offset where the {@link android.R.attr#endX}
     * attribute's value can be found in the {@link #GradientColor} array.
     *
     * @attr name android:endX
     */
    public static int GradientColor_android_endX = 10;
    /**
     * <p>This symbol is the offset where the {@link android.R.attr#endY}
     * attribute's value can be found in the {@link #GradientColor} array.
     *
     * @attr name android:endY
     */
    public static int GradientColor_android_endY = 11;
    /**
     * <p>This symbol is the offset where the {@link
     * android.R.attr#gradientRadius} attribute's value can be found in the
     * {@link #GradientColor} array.
     *
     * @attr name android:gradientRadius
     */
    public static int GradientColor_android_gradientRadius = 5;
    /**
     * <p>This symbol is the offset where the {@link
     * android.R.attr#startColor} attribute's value can be found in the {@link
     * #GradientColor} array.
     *
     * @attr name android:startColor
     */
    public static int GradientColor_android_startColor = 0;
    /**
     * <p>This symbol is the offset where the {@link android.R.attr#startX}
     * attribute's value can be found in the {@link #GradientColor} array.
     *
     * @attr name android:startX
     */
    public static int GradientColor_android_startX = 8;
    /**
     * <p>This symbol is the offset where the {@link android.R.attr#startY}
     * attribute's value can be found in the {@link #GradientColor} array.
     *
     * @attr name android:startY
     */
    public static int GradientColor_android_startY = 9;
    /**
     * <p>This symbol is the offset where the {@link android.R.attr#tileMode}
     * attribute's value can be found in the {@link #GradientColor} array.
     *
     * @attr name android:tileMode
     */
    public static int GradientColor_android_tileMode = 6;
    /**
     * <p>This symbol is the offset where the {@link android.R.attr#type}
     * attribute's value can be found in the {@link #GradientColor} array.
     *
     * @attr name android:type
     */
    public static int GradientColor_android_type = 2;
  }
}
