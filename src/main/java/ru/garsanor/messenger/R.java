package ru.garsanor.messenger;

public final class R {

  private R() {
  }

  public static final class color {

    public static int garsanor_icon_background = 0x7f030006;

    private color() {
    }
  }

  public static final class drawable {

    public static int ic_launcher_background = 0x7f05000a;

    public static int ic_launcher_foreground = 0x7f05000b;

    public static int ic_notification = 0x7f05000c;

    public static int ic_ryadom_attachment = 0x7f05000d;

    public static int ic_ryadom_back = 0x7f05000e;

    public static int ic_ryadom_channels = 0x7f05000f;

    public static int ic_ryadom_chats = 0x7f050010;

    public static int ic_ryadom_check = 0x7f050011;

    public static int ic_ryadom_close = 0x7f050012;

    public static int ic_ryadom_delete = 0x7f050013;

    public static int ic_ryadom_edit = 0x7f050014;

    public static int ic_ryadom_emoji = 0x7f050015;

    public static int ic_ryadom_file = 0x7f050016;

    public static int ic_ryadom_message_more = 0x7f050017;

    public static int ic_ryadom_microphone = 0x7f050018;

    public static int ic_ryadom_more = 0x7f050019;

    public static int ic_ryadom_new_chat = 0x7f05001a;

    public static int ic_ryadom_pause = 0x7f05001b;

    public static int ic_ryadom_phone = 0x7f05001c;

    public static int ic_ryadom_play = 0x7f05001d;

    public static int ic_ryadom_profile = 0x7f05001e;

    public static int ic_ryadom_reply = 0x7f05001f;

    public static int ic_ryadom_search = 0x7f050020;

    public static int ic_ryadom_send = 0x7f050021;

    public static int ic_ryadom_stop = 0x7f050022;

    public static int ic_ryadom_video = 0x7f050023;

    public static int ic_ryadom_visibility = 0x7f050024;

    public static int ic_ryadom_visibility_off = 0x7f050025;

    public static int garsanor_launcher_foreground = 0x7f050035;

    public static int garsanor_launcher_monochrome = 0x7f050036;

    public static int garsanor_splash_icon = 0x7f050037;

    public static int garsanor_starting_background = 0x7f050038;

    public static int ryadom_icon_reference = 0x7f050039;

    private drawable() {
    }
  }

  public static final class mipmap {

    public static int ic_launcher = 0x7f090000;

    public static int ic_launcher_round = 0x7f090001;

    public static int garsanor_launcher = 0x7f090002;

    private mipmap() {
    }
  }

  public static final class string {

    public static int app_name = 0x7f0a0003;

    private string() {
    }
  }

  public static final class style {

    public static int Theme_Garsanor = 0x7f0b0010;

    public static int Theme_Garsanor_Starting = 0x7f0b0011;

    public static int Theme_Garsanor_Starting_Base = 0x7f0b0012;

    private style() {
    }
  }

  public static final class xml {

    public static int backup_rules = 0x7f0d0000;

    public static int data_extraction_rules = 0x7f0d0001;

    private xml() {
    }
  }
}
