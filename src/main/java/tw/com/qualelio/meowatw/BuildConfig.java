package tw.com.qualelio.meowatw;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "tw.com.qualelio.meowatw";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 1193;
    public static final String VERSION_NAME = "1.1.46";
}
