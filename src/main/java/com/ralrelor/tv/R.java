package com.ralrelor.tv;

public final class R {
  private R() {}

  public static final class color {
    // aapt resource value: 0x7f06005e
    public static  int ic_launcher_background = 0x7f06005e;

    private color() {}
  }
  public static final class drawable {
    // aapt resource value: 0x7f080207
    public static  int tv_banner = 0x7f080207;

    // aapt resource value: 0x7f080208
    public static  int tv_header_logo = 0x7f080208;

    private drawable() {}
  }
  public static final class layout {
    // aapt resource value: 0x7f0d004e
    public static  int player_texture_surface = 0x7f0d004e;

    private layout() {}
  }
  public static final class mipmap {
    // aapt resource value: 0x7f0e0000
    public static  int ic_launcher = 0x7f0e0000;

    // aapt resource value: 0x7f0e0001
    public static  int ic_launcher_foreground = 0x7f0e0001;

    // aapt resource value: 0x7f0e0002
    public static  int ic_launcher_round = 0x7f0e0002;

    private mipmap() {}
  }
  public static final class string {
    // aapt resource value: 0x7f11001c
    public static  int app_name = 0x7f11001c;

    // aapt resource value: 0x7f110069
    public static  int drive_tv_oauth_client_id = 0x7f110069;

    // aapt resource value: 0x7f11006a
    public static  int drive_tv_oauth_client_secret = 0x7f11006a;

    // aapt resource value: 0x7f1100a2
    public static  int gcm_defaultSenderId = 0x7f1100a2;

    // aapt resource value: 0x7f1100a3
    public static  int google_api_key = 0x7f1100a3;

    // aapt resource value: 0x7f1100a4
    public static  int google_app_id = 0x7f1100a4;

    // aapt resource value: 0x7f1100a5
    public static  int google_crash_reporting_api_key = 0x7f1100a5;

    // aapt resource value: 0x7f1100a6
    public static  int google_storage_bucket = 0x7f1100a6;

    // aapt resource value: 0x7f110109
    public static  int project_id = 0x7f110109;

    private string() {}
  }
  public static final class style {
    // aapt resource value: 0x7f120149
    public static  int Theme_RalreLor = 0x7f120149;

    // aapt resource value: 0x7f12014a
    public static  int Theme_RalreLor_Cast = 0x7f12014a;

    private style() {}
  }
  public static final class xml {
    // aapt resource value: 0x7f140000
    public static  int backup_rules = 0x7f140000;

    // aapt resource value: 0x7f140001
    public static  int data_extraction_rules = 0x7f140001;

    // aapt resource value: 0x7f140002
    public static  int file_paths = 0x7f140002;

    private xml() {}
  }
}
