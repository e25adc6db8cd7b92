// Stand-in for the DRM fork's ExoMediaCrypto: what a session gives to configure a decoder.
package tv.danmaku.ijk.media.drm;

public interface ExoMediaCrypto {
}
