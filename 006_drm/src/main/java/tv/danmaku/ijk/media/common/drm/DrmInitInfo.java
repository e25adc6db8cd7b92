package tv.danmaku.ijk.media.common.drm;

import java.util.UUID;

/**
 * The DRM init data of one track that a player hands to a DrmManager: scheme, system, sample
 * type, pssh data, and the track index (0 audio, 1 video).
 */
public class DrmInitInfo {
    public String schemeType;
    public UUID uuid;
    public String sampleMimeType;
    public byte[] psshData;
    public int index;
}
