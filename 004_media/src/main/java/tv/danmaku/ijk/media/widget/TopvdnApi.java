/*
 * A static facade over one shared instance, _topvdnapi, which start_lyy_service creates and which
 * every other static method except getLyyVodPath calls into. Creating an instance loads the two
 * native libraries once per process and attaches an event handler to a looper. Live connections
 * are tracked in four two-int slot arrays, where index 1 holds an id and -1 marks the slot free. A
 * record connection instead stores its id inside the vod path string, and getVodFd parses it back
 * out. Native events arrive through postEventFromNative and are posted to the handler.
 */
package tv.danmaku.ijk.media.widget;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

import tv.danmaku.ijk.media.momoplayer.annotations.CalledByNative;

public final class TopvdnApi {
    /**
     * Slots start free. Shown code only ever writes -1 into index 1, so any other value there
     * comes from the native connect call.
     */
    private int mLyyFD[] = {-1, -1};
    private int mLyyFD1[] = {-1, -1};
    private int mLyyFD2[] = {-1, -1};
    private int mLyyFD3[] = {-1, -1};
    private static String mVodAddr = null;
    /**
     * Static, so each new instance replaces the previous instance's handler.
     */
    private static EventHandler mEventHandler;
    private static TopvdnApi _topvdnapi;

    interface CmsLibLoader {
        void loadLibrary(String libName) throws UnsatisfiedLinkError, SecurityException;
    }

    private static CmsLibLoader sLocalLibLoader = new CmsLibLoader() {
        public void loadLibrary(String libName) throws UnsatisfiedLinkError, SecurityException {
            System.loadLibrary(libName);
        }
    };
    /**
     * Volatile and set under the class lock, so the libraries load once per process even with
     * concurrent callers. If a load throws, the flag stays false and a later call tries again.
     */
    private static volatile boolean mIsLibLoaded = false;

    public static void loadLibrariesOnce(CmsLibLoader libLoader) {
        synchronized (TopvdnApi.class) {
            if (!mIsLibLoaded) {
                libLoader.loadLibrary("SDK_topvdn");
                libLoader.loadLibrary("cmslyy");
                mIsLibLoaded = true;
            }
        }
    }

    private static volatile boolean mIsNativeInitialized = false;

    private static void initNativeOnce() {
        synchronized (TopvdnApi.class) {
            if (!mIsNativeInitialized) {
                mIsNativeInitialized = true;
            }
        }
    }

    public TopvdnApi() {
        this(sLocalLibLoader);
    }

    public TopvdnApi(CmsLibLoader libLoader) {
        initLyy(libLoader);
    }

    private void initLyy(CmsLibLoader libLoader) {
        loadLibrariesOnce(libLoader);
        initNativeOnce();

        Looper looper;
        // Events go to the looper of the creating thread if it has one, otherwise to the main
        // looper.
        if ((looper = Looper.myLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else {
            mEventHandler = null;
        }
    }

    private native void lyy_log();

    private native int lyy_start(String sUserToken, String sConfigString, byte[] apData);

    private native String lyy_get_debug_info();

    private native int lyy_conn_rtmp_cam(String sRtmpURL, int fd[]);

    private native int lyy_conn_p2p_cam(String sDevToken, String sTrackIP, int iTrackPort, int fd[]);

    private native void lyy_get_data(int ifd);

    private native int lyy_push_data(byte[] b, int iLen);

    private native int lyy_push_data_rtmp(byte[] b, int iLen, int id);

    private native void lyy_disconn_cam();

    private native void lyy_disconn_cam_rtmp(int id);

    private native void lyy_disconn_cam_vod(int id);

    private native void lyy_stop();

    private native int lyy_vod_open(String sDevToken, String sDiskInfo, int st, int et, int playtime);

    private native int lyy_vod_seek(int ifd, int seekPos);

    private native void cmsMSendWifiInfo(String ssid,String pwd,byte authMode,String user,int IP,short port,String pAuthCode,
                                         String pDevId) throws IllegalStateException ;

    public static int start_lyy_service(String sUserToken, String sConfigString, byte[] apData) {
        // Each call builds a fresh instance, so all four slots return to -1 and the old instance's
        // slot state is dropped.
        _topvdnapi = new TopvdnApi();
        return _topvdnapi.lyy_start(sUserToken, sConfigString, apData);
    }

    public static void stop_lyy_service() {
        _topvdnapi.lyy_stop();
    }

    public static int connect_rtmp_live(String sRtmpURL) {
        _topvdnapi.lyy_log();
        return _topvdnapi.lyy_conn_rtmp_cam(sRtmpURL);
    }

    public static int connect_p2p_live(String sDevToken, String sTrackIP, int iTrackPort) {
        return _topvdnapi.lyy_conn_p2p_cam(sDevToken, sTrackIP, iTrackPort);
    }

    public static int connect_record(String sDevToken, String sDiskInfo, int st, int et, int playtime) {
        return _topvdnapi._lyy_vod_open(sDevToken, sDiskInfo, st, et, playtime);
    }

    public static int pushAudio(byte[] audio_data) {
        return _topvdnapi.lyy_push_data(audio_data);
    }

    public static void rtmp_disconnect() {
        _topvdnapi.lyy_disconn_cam_rtmp();
    }

    public static void record_disconnect() {
        _topvdnapi.lyy_disconn_cam_vod();
    }


    public static String getLyyVodPath() {
        return mVodAddr;
    }

    public static void send_smartconfig_wifi(String ssid, String pwd, byte authMode, String user,
                                             int IP, short port, String pAuthCode, String pDevId) throws IllegalStateException {
        _topvdnapi.cmsMSendWifiInfo(ssid, pwd, authMode, user, IP, port, pAuthCode, pDevId);
    }

    private int lyy_conn_rtmp_cam(String sRtmpURL) {
        int iRet = 0;
        // Takes the first free slot in order; when all four are busy, the first slot is reused.
        if (mLyyFD[1] == -1) {
            iRet = lyy_conn_rtmp_cam(sRtmpURL, mLyyFD);
        } else if (mLyyFD1[1] == -1) {
            iRet = lyy_conn_rtmp_cam(sRtmpURL, mLyyFD1);
        } else if (mLyyFD2[1] == -1) {
            iRet = lyy_conn_rtmp_cam(sRtmpURL, mLyyFD2);
        } else if (mLyyFD3[1] == -1) {
            iRet = lyy_conn_rtmp_cam(sRtmpURL, mLyyFD3);
        } else {
            iRet = lyy_conn_rtmp_cam(sRtmpURL, mLyyFD);
        }

        return iRet;
    }

    private int lyy_conn_p2p_cam(String sDevToken, String sTrackIP, int iTrackPort) {
        int iRet = lyy_conn_p2p_cam(sDevToken, sTrackIP, iTrackPort, mLyyFD);
        // A p2p connect returning 0 leaves slot 0 marked free. Pushes then take the plain
        // lyy_push_data path, and rtmp connects can still use slot 0.
        if (iRet == 0) {
            mLyyFD[1] = -1;
        }
        return iRet;
    }

    private int _lyy_vod_open(String sDevToken, String sDiskInfo, int st, int et, int playtime) {
        int iRet = lyy_vod_open(sDevToken, sDiskInfo, st, et, playtime);
        if (iRet < 0)
            mVodAddr = null;
        else
            mVodAddr = "lyy://vod_" + iRet + "_" + st + "_" + et;
        Log.d("ContentValues", "_lyy_vod_open:   ret : " + iRet + "mVodAddr :" + mVodAddr);
        return iRet;
    }

    private int lyy_push_data(byte byData[]) {
        // Null or empty data returns -1 without a native call. Otherwise data goes to the rtmp
        // connection in slot 0 if that slot holds an id.
        if ((byData == null) || (byData.length == 0))
            return -1;

        if (mLyyFD[1] < 0)
            return lyy_push_data(byData, byData.length);
        else
            return lyy_push_data_rtmp(byData, byData.length, mLyyFD[1]);
    }

    private int pushAudio(byte[] b, int iLen) {
        if ((b == null) || (b.length == 0))
            return -1;

        if (mLyyFD[1] == -1)
            return lyy_push_data(b, iLen);
        else
            return lyy_push_data_rtmp(b, iLen, mLyyFD[1]);
    }

    private void lyy_disconn_cam_rtmp() {
        // Closes and frees every busy slot; lyy_disconn_cam is called only when the fourth slot
        // held no id.
        if (mLyyFD[1] >= 0) {
            lyy_disconn_cam_rtmp(mLyyFD[1]);
            mLyyFD[1] = -1;
        }

        if (mLyyFD1[1] >= 0) {
            lyy_disconn_cam_rtmp(mLyyFD1[1]);
            mLyyFD1[1] = -1;
        }

        if (mLyyFD2[1] >= 0) {
            lyy_disconn_cam_rtmp(mLyyFD2[1]);
            mLyyFD2[1] = -1;
        }

        if (mLyyFD3[1] >= 0) {
            lyy_disconn_cam_rtmp(mLyyFD3[1]);
            mLyyFD3[1] = -1;
        } else lyy_disconn_cam();
    }

    private void lyy_disconn_cam_vod() {
        int vod_fd = getVodFd();
        // Does nothing when no vod path exists.
        if (vod_fd < 0) {
            return;
        }
        lyy_disconn_cam_vod(vod_fd);
    }

    private int getVodFd() {
        if (mVodAddr == null)
            return -1;

        String strTemp[] = mVodAddr.split("_");
        if (strTemp.length < 2)
            return -2;
        return Integer.parseInt(strTemp[1]);

    }

    // Called from native code to post an event to the handler.
    @CalledByNative
    private static void postEventFromNative(Object weakThiz, int what,
                                            int arg1, int arg2, String strMsg) {

        try {
            // weakThiz is cast to a WeakReference to the instance; once that reference is cleared,
            // the event is dropped.
            TopvdnApi lyy = (weakThiz == null) ? null : ((WeakReference<TopvdnApi>) weakThiz).get();
            if (lyy == null) {
                return;
            }
            Message m = new Message();
            m.what = what;
            // The message carries the event code and a string that is never null.
            m.obj = (strMsg == null) ? "" : strMsg;
            mEventHandler.sendMessage(m);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return;
    }

    /**
     * Holds the instance only weakly, so queued messages do not keep it alive.
     */
    private static class EventHandler extends Handler {
        private WeakReference<TopvdnApi> mWeakPlayer;

        public EventHandler(TopvdnApi mp, Looper looper) {
            super(looper);
            mWeakPlayer = new WeakReference<TopvdnApi>(mp);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                if (mWeakPlayer == null) {
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
