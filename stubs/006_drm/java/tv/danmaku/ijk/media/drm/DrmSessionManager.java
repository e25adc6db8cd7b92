// Stand-in for the DRM fork's DrmSessionManager.
package tv.danmaku.ijk.media.drm;

import android.os.Looper;

public interface DrmSessionManager {
    void prepare();

    void release();

    DrmSession acquireSession(Looper playbackLooper, DrmSessionEventListener.EventDispatcher eventDispatcher,
                              DrmInitData drmInitData, String sampleMimeType);
}
