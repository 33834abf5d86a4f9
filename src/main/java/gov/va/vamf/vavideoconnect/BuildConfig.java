package gov.va.vamf.vavideoconnect;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");

  public static final String PROD = "prod.videoclinic.example";

  public static final String SANDBOX = "sandbox.videoclinic.example";

  public static final String DEMO = "demo.videoclinic.example";

  public static final String BASE_URL = "http://192.168.1.223";

  public static final String APPLICATION_ID = "gov.va.vamf.vavideoconnect";

  public static final String BUILD_TYPE = "release";

  public static final String BUILD_VARIANT_BASE_URL = "https://prod.videoclinic.example";

  public static final String VSIS_VERSION = "/vsis/v3";

  public static final String E911_VERSION = "/e911/v1";

  public static final Long HEARTBEAT_INTERVAL = 25000l;

  public static final Long SILENT_SIGNAL_PULL_PERIOD = 5000l;

  public static final String BUILD_APP_NAME = "VVC_ANDROID";

  public static final int VERSION_CODE = 74;

  public static final String VERSION_NAME = "1.12.11";
}
