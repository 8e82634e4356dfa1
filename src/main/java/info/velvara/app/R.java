package info.velvara.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int accent = 0x7f040000;

    public static int icon_background = 0x7f040031;

    public static int ink = 0x7f040032;

    public static int paper = 0x7f040035;

    public static int splash_background = 0x7f040036;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 0x7f060028;

    public static int ic_notification = 0x7f060029;

    public static int widget_morning_background = 0x7f060038;
  }

  public static final class font {
    private font() {}

    public static int anton_regular = 0x7f070000;

    public static int caveat_bold = 0x7f070001;

    public static int caveat_medium = 0x7f070002;

    public static int inter_bold = 0x7f070003;

    public static int inter_medium = 0x7f070004;

    public static int inter_regular = 0x7f070005;

    public static int inter_semibold = 0x7f070006;

    public static int space_grotesk_bold = 0x7f070007;

    public static int space_grotesk_medium = 0x7f070008;

    public static int space_grotesk_regular = 0x7f070009;

    public static int space_grotesk_semibold = 0x7f07000a;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0c0000;

    public static int ic_launcher_round = 0x7f0c0001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0e0001;

    public static int widget_morning_description = 0x7f0e005e;

    public static int widget_morning_label = 0x7f0e005f;
  }

  public static final class style {
    private style() {}

    public static int Theme_Velvara = 0x7f0f0034;

    public static int Theme_Velvara_Alarm = 0x7f0f0035;

    public static int Theme_Velvara_Starting = 0x7f0f0036;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 0x7f110000;

    public static int file_paths = 0x7f110001;

    public static int morning_widget_info = 0x7f110003;
  }
}
