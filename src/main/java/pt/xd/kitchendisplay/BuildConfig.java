package pt.xd.kitchendisplay;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "pt.xd.kitchendisplay.v2026";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 9;

  public static final String VERSION_NAME = "2027.01";

  public static final boolean ENABLE_SMART_CONNECT_GOOGLE_LOGIN = false;
}
