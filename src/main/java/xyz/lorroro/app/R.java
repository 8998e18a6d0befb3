package xyz.lorroro.app;

public final class R {

  public static final class animator {
    public static final int loop_draw = 0x7f010000;
  }

  public static final class color {
    public static final int bg = 0x7f020000;
    public static final int surface = 0x7f020003;
    public static final int text = 0x7f020004;
    public static final int muted = 0x7f020002;
    public static final int laser = 0x7f020001;
  }

  public static final class drawable {
    public static final int ic_loop = 0x7f030000;
    public static final int loop_animated = 0x7f030001;
    public static final int splash_window = 0x7f030002;
  }

  public static final class mipmap {
    public static final int ic_launcher = 0x7f040000;
  }

  public static final class string {
    public static final int app_name = 0x7f050000;
    public static final int unlock_title = 0x7f050010;
    public static final int unlock_subtitle = 0x7f05000f;
    public static final int unlock_use_credential = 0x7f050011;
    public static final int no_browser = 0x7f050007;
    public static final int share_too_big = 0x7f05000d;
    public static final int share_unreadable = 0x7f05000e;
    public static final int channel_capture = 0x7f050001;
    public static final int channel_capture_desc = 0x7f050002;
    public static final int channel_connection = 0x7f050003;
    public static final int channel_connection_desc = 0x7f050004;
    public static final int listener_ongoing = 0x7f050005;
    public static final int listener_ongoing_text = 0x7f050006;
    public static final int push_new_activity = 0x7f050008;
    public static final int push_new_activity_text = 0x7f050009;
    public static final int push_new_capture_title = 0x7f05000a;
    public static final int push_public_text = 0x7f05000b;
    public static final int push_test_text = 0x7f05000c;
  }

  public static final class style {
    public static final int Theme_Lwis = 0x7f060000;
  }

  public static final class xml {
    public static final int backup_rules = 0x7f070000;
    public static final int data_extraction_rules = 0x7f070001;
    public static final int network_security_config = 0x7f070002;
  }
}
