package tv.danmaku.ijk.media.common.drm;

/**
 * A manager of the DRM sessions of a playback.
 */
public interface DrmManager {
    void prepare();

    void release();
}
