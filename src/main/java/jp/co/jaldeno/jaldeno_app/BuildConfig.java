package jp.co.jaldeno.jaldeno_app;

public final class BuildConfig {
    public static final String APPLICATION_ID = "jp.co.jaldeno.jaldeno_App";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 26;
    public static final String VERSION_NAME = "3.0.13";
}
