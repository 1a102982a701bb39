package app.connect.probe;

/**
 * Build constants for the crash reporter, which reads them the way it reads a generated
 * BuildConfig. The values match the manifest.
 */
public final class AppBuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.obravel.sounds";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
}
