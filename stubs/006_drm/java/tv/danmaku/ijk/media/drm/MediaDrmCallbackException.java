// Stand-in for the DRM fork's MediaDrmCallbackException: a license or provisioning request failed.
package tv.danmaku.ijk.media.drm;

import java.io.IOException;

public final class MediaDrmCallbackException extends IOException {
    public MediaDrmCallbackException(String message, Throwable cause) {
        super(message, cause);
    }
}
