/*
 * Sends captured audio to a remote audio channel through a native library, with one active channel
 * held statically. startAudio derives a push URL from the stream's data source, closes any earlier
 * channel, creates a new one, sets its device and token options, connects and then starts it.
 * pushAudio hands encoded bytes to that channel, and stopAudio closes it. The native libraries are
 * loaded once per process. Native init runs again after each Close.
 */
package tv.danmaku.ijk.media.widget;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import tv.danmaku.ijk.media.player.IjkLibLoader;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class BaiduChannel {

    private static final String COMTAGS = "ContentValues";

    private static BaiduChannel _channel;
    private static IjkLibLoader sLocalLibLoader = new IjkLibLoader() {
        @Override
        public void loadLibrary(String libName) throws UnsatisfiedLinkError, SecurityException {
            System.loadLibrary(libName);
        }
    };

    private static volatile boolean mIsLibLoaded = false;

    /**
     * Checked under a lock, so the libraries load at most once. The flag is set only after both
     * loads succeed, so a failed load is tried again on the next construction.
     */
    private static void loadLibrariesOnce(IjkLibLoader libLoader) {
        synchronized (IjkMediaPlayer.class) {
            if (!mIsLibLoaded) {
                libLoader.loadLibrary("cmsffmpeg");
                libLoader.loadLibrary("bdchannel");
                mIsLibLoaded = true;
            }
        }
    }

    private static volatile boolean mIsNativeInitialized = false;

    private static void initNativeOnce() {
        synchronized (IjkMediaPlayer.class) {
            if (!mIsNativeInitialized) {
                _init();
                mIsNativeInitialized = true;
            }
        }
    }

    private BaiduChannel() {
        this(sLocalLibLoader);
    }

    private BaiduChannel(IjkLibLoader libLoader) {
        Init(libLoader);
    }

    private void Init(IjkLibLoader libLoader) {
        loadLibrariesOnce(libLoader);
        initNativeOnce();
    }

    public static int startAudio(String datasource,String accesstoken) {
        if(TextUtils.isEmpty(datasource)) return -1;

        String deviceId = Uri.parse(datasource).getQueryParameter("deviceid");
        String streamId = Uri.parse(datasource).getPathSegments().get(1);

        String rtmpserver = "rtmp://bj.cam.baidu.com:1935/live/"+streamId;
        if(!TextUtils.isEmpty(datasource) && datasource.contains("?")) {
            rtmpserver = datasource.substring(0,datasource.lastIndexOf("?"));
        }
        rtmpserver +="_audio?deviceid="+deviceId;

        Log.d(COMTAGS, "startAudio  0 : " + rtmpserver);
        stopAudio();
        _channel = new BaiduChannel();
        _channel.SetOption("devid",deviceId);
        _channel.SetOption("accesstoken",accesstoken);
        _channel.SetOption("user","true");
        _channel.SetOption("devtype","2");
        Log.d(COMTAGS, "startAudio  1 : " + datasource);
        int ret= _channel.Connect(rtmpserver);
        Log.d(COMTAGS, "startAudio: 2" + ret);
        // Start runs only after Connect returns 0.
        if(ret==0 && _channel!=null) {
            ret = _channel.Start();
        }
        return ret;
    }
    public static void stopAudio() {
        if(_channel!=null) {
            Log.d(COMTAGS, "stopAudio");
            _channel.Close();
            _channel = null;
        }
    }
    /**
     * Needs a channel created by startAudio. After stopAudio _channel is null and this throws.
     */
    public static int pushAudio(byte [] audio_data) {
        return _channel._push_data(audio_data,audio_data.length);
    }

    private static native void _init();

    private void SetOption(String name,String value){
        _setoption(name,value);
    };
    private int Connect(String bd_url){
        return _connect(bd_url);
    };
    private int Start(){
        return _start();
    };
    /**
     * Clearing the flag makes the next constructor call _init again.
     */
    private int Close() {
        mIsNativeInitialized = false;
        return _close();
    }
    private native void _setoption(String name,String value);
    private native int _connect(String bd_url);
    private native int _start();
    private native int _close();
    private native int _push_data(byte[] aac_buf, int len);
}
