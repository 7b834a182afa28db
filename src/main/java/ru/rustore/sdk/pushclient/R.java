package ru.rustore.sdk.pushclient;

public final class R {

  private R() {
  }

  public static final class drawable {
    public static int vkpns_default_notification_icon = 2131231051; // 0x7f08014b
    private drawable() {
    }
  }

  public static final class string {
    public static int push_client_common_cancel = 2131886308; // 0x7f1200e4
    public static int push_client_common_close = 2131886309; // 0x7f1200e5
    public static int push_client_common_not_now = 2131886310; // 0x7f1200e6
    public static int push_client_common_ok = 2131886311; // 0x7f1200e7
    public static int push_client_default_open_error = 2131886312; // 0x7f1200e8
    public static int ru_store_push_client_background_work_unavailable_button = 2131886313; // 0x7f1200e9
    public static int ru_store_push_client_background_work_unavailable_text = 2131886314; // 0x7f1200ea
    public static int ru_store_push_client_background_work_unavailable_title = 2131886315; // 0x7f1200eb
    public static int ru_store_push_client_not_installed_button = 2131886316; // 0x7f1200ec
    public static int ru_store_push_client_not_installed_text = 2131886317; // 0x7f1200ed
    public static int ru_store_push_client_not_installed_title = 2131886318; // 0x7f1200ee
    public static int ru_store_push_client_outdated_button = 2131886319; // 0x7f1200ef
    public static int ru_store_push_client_outdated_text = 2131886320; // 0x7f1200f0
    public static int ru_store_push_client_outdated_title = 2131886321; // 0x7f1200f1
    public static int ru_store_push_client_unknown_feature_text = 2131886322; // 0x7f1200f2
    public static int ru_store_push_client_unknown_feature_title = 2131886323; // 0x7f1200f3
    public static int ru_store_push_client_user_unauthorized_button = 2131886324; // 0x7f1200f4
    public static int ru_store_push_client_user_unauthorized_text = 2131886325; // 0x7f1200f5
    public static int ru_store_push_client_user_unauthorized_title = 2131886326; // 0x7f1200f6
    public static int vkpns_default_notification_channel_name = 2131886348; // 0x7f12010c
    private string() {
    }
  }
}
