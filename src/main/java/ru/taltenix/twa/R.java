package ru.taltenix.twa;

public final class R {

  private R() {
  }

  public static final class color {
    public static int launch_background_color = 2131099776; // 0x7f060080
    public static int widget_accent = 2131100305; // 0x7f060291
    public static int widget_back = 2131100306; // 0x7f060292
    public static int widget_ink = 2131100307; // 0x7f060293
    public static int widget_on_accent = 2131100308; // 0x7f060294
    public static int widget_soft = 2131100309; // 0x7f060295
    private color() {
    }
  }

  public static final class drawable {
    public static int app_icon_free1_adaptive_bg = 2131230807; // 0x7f080057
    public static int app_icon_free2_adaptive_bg = 2131230808; // 0x7f080058
    public static int app_icon_free3_adaptive_bg = 2131230809; // 0x7f080059
    public static int app_icon_free4_adaptive_bg = 2131230810; // 0x7f08005a
    public static int app_icon_free5_adaptive_bg = 2131230811; // 0x7f08005b
    public static int app_icon_free6_adaptive_bg = 2131230812; // 0x7f08005c
    public static int app_icon_free7_adaptive_bg = 2131230813; // 0x7f08005d
    public static int app_icon_pro10_adaptive_bg = 2131230814; // 0x7f08005e
    public static int app_icon_pro11_adaptive_bg = 2131230815; // 0x7f08005f
    public static int app_icon_pro12_adaptive_bg = 2131230816; // 0x7f080060
    public static int app_icon_pro13_adaptive_bg = 2131230817; // 0x7f080061
    public static int app_icon_pro14_adaptive_bg = 2131230818; // 0x7f080062
    public static int app_icon_pro15_adaptive_bg = 2131230819; // 0x7f080063
    public static int app_icon_pro16_adaptive_bg = 2131230820; // 0x7f080064
    public static int app_icon_pro17_adaptive_bg = 2131230821; // 0x7f080065
    public static int app_icon_pro18_adaptive_bg = 2131230822; // 0x7f080066
    public static int app_icon_pro1_adaptive_bg = 2131230823; // 0x7f080067
    public static int app_icon_pro2_adaptive_bg = 2131230824; // 0x7f080068
    public static int app_icon_pro3_adaptive_bg = 2131230825; // 0x7f080069
    public static int app_icon_pro4_adaptive_bg = 2131230826; // 0x7f08006a
    public static int app_icon_pro5_adaptive_bg = 2131230827; // 0x7f08006b
    public static int app_icon_pro6_adaptive_bg = 2131230828; // 0x7f08006c
    public static int app_icon_pro7_adaptive_bg = 2131230829; // 0x7f08006d
    public static int app_icon_pro8_adaptive_bg = 2131230830; // 0x7f08006e
    public static int app_icon_pro9_adaptive_bg = 2131230831; // 0x7f08006f
    public static int ic_launcher = 2131230964; // 0x7f0800f4
    public static int ic_launcher_adaptive_bg = 2131230965; // 0x7f0800f5
    public static int ic_stat_taltenix = 2131230975; // 0x7f0800ff
    public static int launch_background = 2131230978; // 0x7f080102
    public static int launch_icon = 2131230979; // 0x7f080103
    public static int splash_transparent_icon = 2131231026; // 0x7f080132
    public static int widget_back = 2131231052; // 0x7f08014c
    public static int widget_badge = 2131231053; // 0x7f08014d
    private drawable() {
    }
  }

  public static final class id {
    public static int widget_badge_1 = 2131362389; // 0x7f0a0255
    public static int widget_badge_2 = 2131362390; // 0x7f0a0256
    public static int widget_badge_3 = 2131362391; // 0x7f0a0257
    public static int widget_badge_4 = 2131362392; // 0x7f0a0258
    public static int widget_badge_5 = 2131362393; // 0x7f0a0259
    public static int widget_count = 2131362394; // 0x7f0a025a
    public static int widget_empty = 2131362395; // 0x7f0a025b
    public static int widget_header = 2131362396; // 0x7f0a025c
    public static int widget_icon_1 = 2131362397; // 0x7f0a025d
    public static int widget_icon_2 = 2131362398; // 0x7f0a025e
    public static int widget_icon_3 = 2131362399; // 0x7f0a025f
    public static int widget_icon_4 = 2131362400; // 0x7f0a0260
    public static int widget_icon_5 = 2131362401; // 0x7f0a0261
    public static int widget_row_1 = 2131362402; // 0x7f0a0262
    public static int widget_row_2 = 2131362403; // 0x7f0a0263
    public static int widget_row_3 = 2131362404; // 0x7f0a0264
    public static int widget_row_4 = 2131362405; // 0x7f0a0265
    public static int widget_row_5 = 2131362406; // 0x7f0a0266
    public static int widget_text_1 = 2131362407; // 0x7f0a0267
    public static int widget_text_2 = 2131362408; // 0x7f0a0268
    public static int widget_text_3 = 2131362409; // 0x7f0a0269
    public static int widget_text_4 = 2131362410; // 0x7f0a026a
    public static int widget_text_5 = 2131362411; // 0x7f0a026b
    public static int widget_title_1 = 2131362412; // 0x7f0a026c
    public static int widget_title_2 = 2131362413; // 0x7f0a026d
    public static int widget_title_3 = 2131362414; // 0x7f0a026e
    public static int widget_title_4 = 2131362415; // 0x7f0a026f
    public static int widget_title_5 = 2131362416; // 0x7f0a0270
    private id() {
    }
  }

  public static final class layout {
    public static int taltenix_widget = 2131558580; // 0x7f0d00b4
    private layout() {
    }
  }

  public static final class mipmap {
    public static int app_icon_free1 = 2131689472; // 0x7f0f0000
    public static int app_icon_free2 = 2131689473; // 0x7f0f0001
    public static int app_icon_free3 = 2131689474; // 0x7f0f0002
    public static int app_icon_free4 = 2131689475; // 0x7f0f0003
    public static int app_icon_free5 = 2131689476; // 0x7f0f0004
    public static int app_icon_free6 = 2131689477; // 0x7f0f0005
    public static int app_icon_free7 = 2131689478; // 0x7f0f0006
    public static int app_icon_pro1 = 2131689479; // 0x7f0f0007
    public static int app_icon_pro10 = 2131689480; // 0x7f0f0008
    public static int app_icon_pro11 = 2131689481; // 0x7f0f0009
    public static int app_icon_pro12 = 2131689482; // 0x7f0f000a
    public static int app_icon_pro13 = 2131689483; // 0x7f0f000b
    public static int app_icon_pro14 = 2131689484; // 0x7f0f000c
    public static int app_icon_pro15 = 2131689485; // 0x7f0f000d
    public static int app_icon_pro16 = 2131689486; // 0x7f0f000e
    public static int app_icon_pro17 = 2131689487; // 0x7f0f000f
    public static int app_icon_pro18 = 2131689488; // 0x7f0f0010
    public static int app_icon_pro2 = 2131689489; // 0x7f0f0011
    public static int app_icon_pro3 = 2131689490; // 0x7f0f0012
    public static int app_icon_pro4 = 2131689491; // 0x7f0f0013
    public static int app_icon_pro5 = 2131689492; // 0x7f0f0014
    public static int app_icon_pro6 = 2131689493; // 0x7f0f0015
    public static int app_icon_pro7 = 2131689494; // 0x7f0f0016
    public static int app_icon_pro8 = 2131689495; // 0x7f0f0017
    public static int app_icon_pro9 = 2131689496; // 0x7f0f0018
    public static int ic_launcher = 2131689497; // 0x7f0f0019
    private mipmap() {
    }
  }

  public static final class raw {
    public static int notification = 2131820545; // 0x7f110001
    public static int ringtone_incoming = 2131820547; // 0x7f110003
    public static int ringtone_outgoing = 2131820548; // 0x7f110004
    private raw() {
    }
  }

  public static final class string {
    public static int default_notification_channel_id = 2131886145; // 0x7f120041
    public static int gcm_defaultSenderId = 2131886217; // 0x7f120089
    public static int google_api_key = 2131886221; // 0x7f12008d
    public static int google_app_id = 2131886222; // 0x7f12008e
    public static int google_crash_reporting_api_key = 2131886223; // 0x7f12008f
    public static int google_storage_bucket = 2131886224; // 0x7f120090
    public static int project_id = 2131886307; // 0x7f1200e3
    public static int widget_description = 2131886349; // 0x7f12010d
    public static int widget_title = 2131886350; // 0x7f12010e
    private string() {
    }
  }

  public static final class style {
    public static int BubbleTheme = 2131951887; // 0x7f13010f
    public static int LaunchTheme = 2131951926; // 0x7f130136
    public static int NormalTheme = 2131951946; // 0x7f13014a
    private style() {
    }
  }

  public static final class xml {
    public static int taltenix_widget_info = 2132082698; // 0x7f15000a
    private xml() {
    }
  }
}
