// Stand-in for the native libraries behind BaiduChannel (bdchannel, cmsffmpeg), the talkback
// channel of a cloud camera service, which can't be had: a Robolectric shadow. A channel connects
// only to an rtmp:// address with a device id set, starts only once connected, and counts the
// bytes pushed while started; close frees it.
package tv.danmaku.ijk.media.shadows;

import android.text.TextUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

@Implements(className = "tv.danmaku.ijk.media.widget.BaiduChannel", isInAndroidSdk = false)
public class ShadowBaiduChannel {
    private final Map<String, String> mOptions = new HashMap<>();
    private String mUrl;
    private boolean mStarted;
    long mPushedBytes;

    @Implementation
    protected static void _init() {
    }

    @Implementation
    protected void _setoption(String name, String value) {
        mOptions.put(name, value);
    }

    @Implementation
    protected int _connect(String url) {
        if (url == null || !url.startsWith("rtmp://") || TextUtils.isEmpty(mOptions.get("devid"))) return -1;
        mUrl = url;
        return 0;
    }

    @Implementation
    protected int _start() {
        if (mUrl == null) return -1;
        mStarted = true;
        return 0;
    }

    @Implementation
    protected int _push_data(byte[] buffer, int len) {
        if (!mStarted || buffer == null || len <= 0 || len > buffer.length) return -1;
        mPushedBytes += len;
        return len;
    }

    @Implementation
    protected int _close() {
        if (mUrl == null) return -1;
        mUrl = null;
        mStarted = false;
        return 0;
    }
}
