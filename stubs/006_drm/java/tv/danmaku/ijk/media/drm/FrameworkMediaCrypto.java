// Stand-in for the DRM fork's FrameworkMediaCrypto: the scheme and session a platform MediaCrypto
// is made for.
package tv.danmaku.ijk.media.drm;

import java.util.UUID;

public final class FrameworkMediaCrypto implements ExoMediaCrypto {
    public final UUID uuid;
    public final byte[] sessionId;

    public FrameworkMediaCrypto(UUID uuid, byte[] sessionId) {
        this.uuid = uuid;
        this.sessionId = sessionId;
    }
}
