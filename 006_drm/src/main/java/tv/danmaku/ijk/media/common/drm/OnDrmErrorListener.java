package tv.danmaku.ijk.media.common.drm;

/**
 * Told of a DrmManager's errors, with the manager's error code.
 */
public interface OnDrmErrorListener {
    void onDrmError(int errorCode, Exception e);
}
