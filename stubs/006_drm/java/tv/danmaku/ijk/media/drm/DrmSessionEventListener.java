// Stand-in for the DRM fork's DrmSessionEventListener: DefaultDrmSessionManager calls the
// EventDispatcher a session was acquired with as ExoPlayer reports that session's events.
package tv.danmaku.ijk.media.drm;

public interface DrmSessionEventListener {

    class EventDispatcher {
        /** The session was acquired; loaded tells whether its keys are already there. */
        public void drmSessionAcquired(boolean loaded) {
        }

        public void drmKeysLoaded() {
        }

        public void drmKeysRestored() {
        }

        public void drmSessionManagerError(Exception error) {
        }
    }
}
