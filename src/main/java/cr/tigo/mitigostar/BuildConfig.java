package cr.tigo.mitigostar;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cr.tigo.mitigostar";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "9.14.0";
  public static final int VERSION_CODE = 9900918;
}
