// Stand-in for the native libraries behind TopvdnApi (SDK_topvdn, cmslyy), a cloud camera
// service's client, which can't be had: a Robolectric shadow. After lyy_start with a user token,
// rtmp:// addresses and p2p devices (a token and a tracker port) get connection ids written into
// the fd slot given (fd[1], the one TopvdnApi reads); pushes count bytes on an open connection
// (the plain push goes to the p2p connection); disconnects free them; vod open gives an id for a
// record span of a device.
package tv.danmaku.ijk.media.shadows;

import android.text.TextUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@Implements(className = "tv.danmaku.ijk.media.widget.TopvdnApi", isInAndroidSdk = false)
public class ShadowTopvdnApi {
    private boolean mStarted;
    private int mNextId = 1;
    /** Bytes pushed, by open rtmp connection id. */
    final Map<Integer, Long> mRtmp = new HashMap<>();
    int mP2p = -1;
    long mP2pBytes;
    final Set<Integer> mVods = new HashSet<>();

    @Implementation
    protected void lyy_log() {
    }

    @Implementation
    protected int lyy_start(String sUserToken, String sConfigString, byte[] apData) {
        if (TextUtils.isEmpty(sUserToken)) return -1;
        mStarted = true;
        return 0;
    }

    @Implementation
    protected void lyy_stop() {
        mStarted = false;
        mRtmp.clear();
        mVods.clear();
        mP2p = -1;
    }

    @Implementation
    protected int lyy_conn_rtmp_cam(String sRtmpURL, int[] fd) {
        if (!mStarted || sRtmpURL == null || !sRtmpURL.startsWith("rtmp://")) return -1;
        int id = mNextId++;
        mRtmp.put(id, 0L);
        fd[1] = id;
        return 0;
    }

    @Implementation
    protected int lyy_conn_p2p_cam(String sDevToken, String sTrackIP, int iTrackPort, int[] fd) {
        if (!mStarted || TextUtils.isEmpty(sDevToken) || TextUtils.isEmpty(sTrackIP) || iTrackPort <= 0) return -1;
        mP2p = mNextId++;
        mP2pBytes = 0;
        fd[1] = mP2p;
        return 0;
    }

    @Implementation
    protected int lyy_push_data(byte[] b, int iLen) {
        if (mP2p < 0 || iLen <= 0) return -1;
        mP2pBytes += iLen;
        return iLen;
    }

    @Implementation
    protected int lyy_push_data_rtmp(byte[] b, int iLen, int id) {
        Long pushed = mRtmp.get(id);
        if (pushed == null || iLen <= 0) return -1;
        mRtmp.put(id, pushed + iLen);
        return iLen;
    }

    @Implementation
    protected void lyy_disconn_cam() {
        mP2p = -1;
    }

    @Implementation
    protected void lyy_disconn_cam_rtmp(int id) {
        mRtmp.remove(id);
    }

    @Implementation
    protected void lyy_disconn_cam_vod(int id) {
        mVods.remove(id);
    }

    @Implementation
    protected int lyy_vod_open(String sDevToken, String sDiskInfo, int st, int et, int playtime) {
        if (!mStarted || TextUtils.isEmpty(sDevToken) || et <= st) return -1;
        int id = mNextId++;
        mVods.add(id);
        return id;
    }

    @Implementation
    protected void cmsMSendWifiInfo(String ssid, String pwd, byte authMode, String user, int ip, short port,
                                    String pAuthCode, String pDevId) {
        if (!mStarted) throw new IllegalStateException("service not started");
        if (TextUtils.isEmpty(ssid)) throw new IllegalStateException("no ssid");
    }
}
