package androidx.core.telecom;

public final class R {

  private R() {
  }

  public static final class string {

    public static int callendpoint_name_earpiece = 0x7f0a000b;

    public static int callendpoint_name_speaker = 0x7f0a000c;

    public static int callendpoint_name_wiredheadset = 0x7f0a000d;

    private string() {
    }
  }
}
