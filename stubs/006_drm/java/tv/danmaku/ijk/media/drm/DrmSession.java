// Stand-in for the DRM fork's DrmSession: one acquired DRM session.
package tv.danmaku.ijk.media.drm;

public interface DrmSession {
    int STATE_OPENED_WITH_KEYS = 4;

    int getState();

    ExoMediaCrypto getMediaCrypto();

    void release(DrmSessionEventListener.EventDispatcher eventDispatcher);
}
