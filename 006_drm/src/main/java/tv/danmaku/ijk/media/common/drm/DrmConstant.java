package tv.danmaku.ijk.media.common.drm;

/**
 * Constants shared by the DRM managers.
 */
public final class DrmConstant {
    private DrmConstant() {
    }

    /** Where a session for given init data stands. */
    public enum DrmSessionState {
        STATE_UNKNOWN,
        /** Queued, not yet acquired. */
        STATE_WAITING,
        /** Acquired; its keys are being loaded or not yet in use. */
        STATE_LOADING,
        /** Its keys are loaded and in use. */
        STATE_LOADED
    }
}
