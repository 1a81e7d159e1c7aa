package se.fenronia.vp.ViewPoint;

public final class BuildConfig {
  // Fields from build type: release
  public static final String APPLICATION_ID = "se.fenronia.viewpoint";
  public static final String BUILD_DATE = "1793873194695";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 23464;
  public static final String VERSION_NAME = "1.4.21";
}
