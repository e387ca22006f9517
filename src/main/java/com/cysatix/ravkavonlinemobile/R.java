package com.cysatix.ravkavonlinemobile;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int cdv_background_color=0x7f05002b;
    public static int cdv_splashscreen_background=0x7f05002c;
  }
  public static final class drawable {
    private drawable() {}

    public static int ic_cdv_splashscreen=0x7f070077;
    public static int ic_small_notification_icon=0x7f070078;
  }
  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=0x7f0c0001;
    public static int ic_launcher_background=0x7f0c0002;
    public static int ic_launcher_foreground=0x7f0c0003;
  }
  public static final class string {
    private string() {}

    public static int activity_name=0x7f0e001b;
    public static int app_name=0x7f0e001d;
    public static int asset_statements=0x7f0e001e;
    public static int default_web_client_id=0x7f0e0039;
    public static int firebase_database_url=0x7f0e003c;
    public static int gcm_defaultSenderId=0x7f0e003d;
    public static int google_api_key=0x7f0e003e;
    public static int google_app_id=0x7f0e003f;
    public static int google_crash_reporting_api_key=0x7f0e0040;
    public static int google_storage_bucket=0x7f0e0041;
    public static int launcher_name=0x7f0e0043;
    public static int project_id=0x7f0e0046;
  }
  public static final class style {
    private style() {}

    public static int Theme_App_SplashScreen=0x7f0f011d;
    public static int Theme_Cordova_App_DayNight=0x7f0f0134;
  }
  public static final class xml {
    private xml() {}

    public static int camera_provider_paths=0x7f110000;
    public static int cdv_core_file_provider_paths=0x7f110001;
    public static int config=0x7f110002;
    public static int provider_paths=0x7f110003;
  }
}
