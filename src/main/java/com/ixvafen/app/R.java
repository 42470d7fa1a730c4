package com.ixvafen.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int appearance_background = 2131099677;

    public static int ic_launcher_background = 2131099721;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 2131230839;

    public static int ic_launcher_foreground = 2131230840;

    public static int splash = 2131230858;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 2131492892;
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

    public static int app_name = 2131623966;

    public static int custom_url_scheme = 2131623994;

    public static int package_name = 2131624010;

    public static int title_activity_main = 2131624013;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131689477;

    public static int AppTheme_NoActionBar = 2131689478;

    public static int AppTheme_NoActionBarLaunch = 2131689480;

    public static int AppTheme_NoActionBar_Base = 2131689479;
  }

  public static final class xml {
    private xml() {}

    public static int config = 2131820544;

    public static int file_paths = 2131820545;

    public static int shortcuts = 2131820547;
  }
}
