// Stand-in for the DRM fork's DrmInitData: ExoPlayer 2.19.1's DrmInitData under the fork's name.
package tv.danmaku.ijk.media.drm;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class DrmInitData {
    final com.google.android.exoplayer2.drm.DrmInitData exoDrmInitData;

    public DrmInitData(String schemeType, List<SchemeData> schemeDatas) {
        List<com.google.android.exoplayer2.drm.DrmInitData.SchemeData> exoSchemeDatas = new ArrayList<>();
        for (SchemeData schemeData : schemeDatas) exoSchemeDatas.add(schemeData.exoSchemeData);
        exoDrmInitData = new com.google.android.exoplayer2.drm.DrmInitData(schemeType, exoSchemeDatas);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DrmInitData && exoDrmInitData.equals(((DrmInitData) o).exoDrmInitData);
    }

    @Override
    public int hashCode() {
        return exoDrmInitData.hashCode();
    }

    @Override
    public String toString() {
        return "DrmInitData{" + exoDrmInitData.schemeType + ", " + exoDrmInitData.schemeDataCount + " scheme data}";
    }

    public static final class SchemeData {
        final com.google.android.exoplayer2.drm.DrmInitData.SchemeData exoSchemeData;

        public SchemeData(UUID uuid, String mimeType, byte[] data) {
            exoSchemeData = new com.google.android.exoplayer2.drm.DrmInitData.SchemeData(uuid, mimeType, data);
        }
    }
}
