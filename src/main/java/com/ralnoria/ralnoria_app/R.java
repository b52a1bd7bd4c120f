package com.ralnoria.ralnoria_app;

/**
 * Resource identifiers; each value must match the app's compiled resource table, so change the
 * resources, not these numbers.
 */
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    /**
     * Not final, so callers read the value at run time rather than having it inlined at compile
     * time.
     */
    public static int vrNavy = 2131034216;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_stat_ralnoria = 2131165299;
    public static int launch_background = 2131165300;
    public static int splash_logo = 2131165314;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131558400;
    public static int ic_launcher_background = 2131558401;
    public static int ic_launcher_foreground = 2131558402;
    public static int ic_launcher_round = 2131558403;
  }

  public static final class string {
    private string() {}

    /**
     * Firebase setup looks these strings up by name.
     */
    public static int com_google_firebase_crashlytics_mapping_file_id = 2131689512;
    public static int default_web_client_id = 2131689532;
    public static int gcm_defaultSenderId = 2131689537;
    public static int google_api_key = 2131689538;
    public static int google_app_id = 2131689539;
    public static int google_crash_reporting_api_key = 2131689540;
    public static int google_storage_bucket = 2131689541;
    public static int project_id = 2131689543;
  }

  public static final class style {
    private style() {}

    public static int LaunchTheme = 2131755171;
    public static int NormalTheme = 2131755172;
  }
}
