package tv.danmaku.ijk.media.drm;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "tv.danmaku.ijk.media.drm";
    public static final String BUILD_TYPE = "release";
    public static final String GIT_HASH = "d622a85";
    public static final String VERSION_CODE = "10203";
}
