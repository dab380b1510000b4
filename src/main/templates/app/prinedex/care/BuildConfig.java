package app.prinedex.care;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "app.prinedex.care";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 24;
  public static final String VERSION_NAME = "1.12.0";
  public static final String PRINEDEX_API_ORIGIN = "${prinedex.api.origin}";
}
