// Stand-in for the DRM fork's util.Assertions (the fork is not served; ExoPlayer 2.19.1's is).
package tv.danmaku.ijk.media.drm.util;

public final class Assertions {
    private Assertions() {
    }

    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }
}
