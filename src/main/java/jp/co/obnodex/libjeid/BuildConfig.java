package jp.co.obnodex.libjeid;

public final class BuildConfig {

    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "jp.co.obnodex.libjeid";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "free";
    public static final boolean FLAVOR_IS_FREE = true;
    public static final boolean FLAVOR_IS_FULL = false;
    public static final FlavorType FLAVOR_TYPE = FlavorType.FREE;
    public static final int VERSION_CODE = 20220207;
    public static final String VERSION_NAME = "20220207-free";
}
