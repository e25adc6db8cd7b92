// Stand-in for the camera SDK's native libraries (SDK_topvdn, cmsffmpeg, cmsplayer) behind
// NativeSDKEngine, which can't be had: a Robolectric shadow. It keeps the search state from its
// arguments and checks pairing's (refusing calls out of order with IllegalStateException, as
// declared) and "downloads" the records of an rtmp:// address into saveMp4Path/fileName, one
// record at a time on the caller's Looper, each taking its length (et - st) in ms, reporting
// through the engine's own postEventFromNative. Nothing is fetched: each record adds its own line
// to the file.
package com.fenvavel.shadows;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.fenvavel.nativesdk.NativeSDKEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@Implements(className = "com.fenvavel.nativesdk.NativeSDKEngine", isInAndroidSdk = false)
public class ShadowNativeSDKEngine {
    private Object mCookie;
    private String mSearchingDid;
    private final Map<String, Runnable> mDownloads = new HashMap<>();

    @Implementation
    protected static void native_init() {
    }

    @Implementation
    protected void native_setup(Object sdkMediaThis) {
        mCookie = sdkMediaThis;
    }

    /** Starts the search for device did; 0 when started, -1 without a did or its data. */
    @Implementation
    protected int start_lyy_service(String did, String pwd, byte[] data) {
        if (TextUtils.isEmpty(did) || data == null) return -1;
        if (mSearchingDid != null) throw new IllegalStateException("search for " + mSearchingDid + " is running");
        mSearchingDid = did;
        return 0;
    }

    @Implementation
    protected void stop_lyy_service() {
        if (mSearchingDid == null) throw new IllegalStateException("no search is running");
        mSearchingDid = null;
    }

    /** Pairing needs a running search, an SSID, and an ip unless the device takes one by DHCP. */
    @Implementation
    protected void send_smartconfig_wifi(String wifiPwd, String wifiSsid, byte dhcp, String ip, int networkType,
                                         short port) {
        if (mSearchingDid == null) throw new IllegalStateException("pairing needs a running search");
        if (TextUtils.isEmpty(wifiSsid)) throw new IllegalStateException("no ssid");
        if (dhcp == 0 && TextUtils.isEmpty(ip)) throw new IllegalStateException("a static address needs an ip");
    }

    private void post(int what, Bundle bundle) {
        ReflectionHelpers.callStaticMethod(NativeSDKEngine.class, "postEventFromNative",
                ClassParameter.from(Object.class, mCookie), ClassParameter.from(int.class, what),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
                ClassParameter.from(Object.class, bundle));
    }

    @Implementation
    protected void startDownloadRTMP2MP4(String did, String rtmpUrl, String saveMp4Path, String fileName,
                                         ArrayList<NativeSDKEngine.Record> list) {
        if (rtmpUrl == null || !rtmpUrl.startsWith("rtmp://") || list == null || list.isEmpty()) {
            post(NativeSDKEngine.MSG_RTMP2MP4_ERROR, null);
            return;
        }
        File file = new File(saveMp4Path, fileName);
        long totalTime = 0;
        for (NativeSDKEngine.Record record : list) totalTime += Math.max(0, record.et - record.st);
        final long tTime = totalTime;
        Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
        post(NativeSDKEngine.MSG_RTMP2MP4_START, null);
        Runnable step = new Runnable() {
            int index;
            long time;

            @Override
            public void run() {
                if (index == list.size()) {
                    mDownloads.remove(did);
                    post(NativeSDKEngine.MSG_RTMP2MP4_STOPPED, null);
                    return;
                }
                NativeSDKEngine.Record record = list.get(index++);
                String line = rtmpUrl + " " + record.st + "-" + record.et + "\n";
                try (FileOutputStream out = new FileOutputStream(file, index > 1)) {
                    out.write(line.getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    mDownloads.remove(did);
                    post(NativeSDKEngine.MSG_RTMP2MP4_ERROR, null);
                    return;
                }
                time += Math.max(0, record.et - record.st);
                Bundle bundle = new Bundle();
                bundle.putInt("index", index);
                bundle.putLong("size", file.length());
                bundle.putLong("time", time);
                bundle.putInt("total", list.size());
                bundle.putLong("tTime", tTime);
                post(NativeSDKEngine.MSG_RTMP2MP4_DOWNLOADING, bundle);
                handler.postDelayed(this, Math.max(0, record.et - record.st));
            }
        };
        mDownloads.put(did, () -> handler.removeCallbacks(step));
        handler.post(step);
    }

    @Implementation
    protected void stopDownloadRTMP2MP4(String did) {
        Runnable cancel = mDownloads.remove(did);
        if (cancel != null) {
            cancel.run();
            post(NativeSDKEngine.MSG_RTMP2MP4_STOPPED, null);
        }
    }

    @Implementation
    protected boolean hasDownloadRTMP2MP4(String did) {
        return mDownloads.containsKey(did);
    }
}
