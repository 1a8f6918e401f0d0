package app.dorranor;

public final class R {
  private R() {}
  public static final class color {
    private color() {}
    public static int ic_bg = 0x7f010000;
  }
  public static final class drawable {
    private drawable() {}
    public static int ic_launcher_foreground = 0x7f020000;
    public static int ic_tile = 0x7f020001;
  }
  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f030000;
  }
  public static final class string {
    private string() {}
    public static int app_name = 0x7f040000;
    public static int service_desc = 0x7f040001;
  }
  public static final class xml {
    private xml() {}
    public static int accessibility_config = 0x7f050000;
    public static int assist_service = 0x7f050001;
    public static int recognition_service = 0x7f050002;
  }
}
