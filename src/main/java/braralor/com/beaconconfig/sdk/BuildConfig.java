package braralor.com.beaconconfig.sdk;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "braralor.com.beaconconfig.sdk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 23000;
  public static final String VERSION_NAME = "2.3.0";
}
