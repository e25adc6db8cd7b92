/*
 * Acts as the central point for media event logs: a lazily created singleton that passes each
 * event's type and body to one LogUploadCallBack supplied by the host. It defines the event and
 * publisher type names used as tags, and a serializable ReportLog record. It also has helpers that
 * build brace-wrapped bodies and clamp durations. reportLog() and playbackReportLog() write to
 * Logcat and forward to the callback. release() detaches the callback, so later reports are only
 * logged.
 */
package tv.danmaku.ijk.media.logManger;

import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

import java.io.Serializable;
import java.util.UUID;

public class MediaReportLogManager {
    private static final String LOG_TAG = "MediaReportLogManager";

    private static String MEDIA_REPORT_CACHE = "MEDIA_REPORT_CACHE";

    public static final int MAX_RESTORE_CACHE_COUNT = 20;

    //发布构建的类型
    public static final String PUBLISHER_TYPE_NON_CONF = "nonconf";
    /**
     * Publisher type tags, passed as publisherType to reportLog, which only writes them to Logcat.
     */
    public static final String PUBLISHER_TYPE_AGORA_MASTER = "AgoraMaster";
    public static final String PUBLISHER_TYPE_AGORA_SLAVE = "AgoraSlaver";
    public static final String PUBLISHER_TYPE_WL_MASTER = "confMaster";
    public static final String PUBLISHER_TYPE_WL_SLAVE = "confSlaver";
    //是否支持控制日志事件记录
    private boolean mLogEventEnable = false;


    /**
     * Event type names; reportLog forwards the given type unchanged to the callback as eventType.
     */
    public static final String LOG_TYPE_PUSH_WATCH = "v2.pushWatch";
    public static final String LOG_TYPE_PULL_WATCH = "v2.pullWatch";
    public static final String LOG_TYPE_PUSH_START = "v2.pushStart";
    public static final String LOG_TYPE_PUSH_STOP = "v2.pushStop";
    public static final String LOG_TYPE_PUSH_FILTER = "v2.pushFilter";
   
    public static final String LOG_TYPE_PULL_PREPARED = "v2.pullPrepared";
    public static final String LOG_TYPE_PULL_INIT = "v2.pullInit";
    public static final String LOG_TYPE_PULL_START = "v2.pullStart";
    public static final String LOG_TYPE_PULL_STOP = "v2.pullStop";
    public static final String LOG_TYPE_PULL_DETECT = "v2.pullDetect";
    public static final String LOG_TYPE_BUFFER_START = "v2.bufferStart";
    public static final String LOG_TYPE_BUFFER_STOP = "v2.bufferStop";
    public static final String LOG_TYPE_FAST_START = "v2.fastStart";
    public static final String LOG_TYPE_FAST_STOP = "v2.fastStop";
    public static final String LOG_TYPE_DROP_FRAME_START = "v2.dropFrameStart";
    public static final String LOG_TYPE_DROP_FRAME_STOP = "v2.dropFrameStop";
    public static final String LOG_TYPE_BUFFER_INIT_START = "v2.bufferInitStart";
    public static final String LOG_TYPE_BUFFER_INIT_STOP = "v2.bufferInitStop";
    
    public static final String LOG_TYPE_BIT_RATE_ADAPT_START = "v2.bitRateAdaptStart";
    public static final String LOG_TYPE_BIT_RATE_ADAPT_STOP = "v2.bitRateAdaptStop";
    public static final String LOG_TYPE_PULL_UPDATE_MAX_BUFFER = "v2.updateMaxBuffer";

    public static final String LOG_TYPE_PUSH_BUFFER_START = "v2.pushBufferStart";
    public static final String LOG_TYPE_PUSH_BUFFER_STOP = "v2.pushBufferStop";

    public static final String LOG_TYPE_CONFERENCE_START = "v2.conferenceStart";
    public static final String LOG_TYPE_CONFERENCE_STOP = "v2.conferenceStop";

    public static final String LOG_TYPE_PUSH_AID_START = "v2.pushLiveAidStart";
    public static final String LOG_TYPE_PUSH_AID_STOP = "v2.pushLiveAidStop";
    public static final String LOG_TYPE_PUSH_AID_WATCH = "v2.pushLiveAidWatch";


    public static final String LOG_TYPE_PULL_SEEK = "v2.pullSeek";

	// 插播拉流成功率
    public static final String LOG_TYPE_PULL_STREAM_TO_CONF_SUCCESS = "";
    public static final String LOG_TYPE_PULL_STREAM_TO_CONF_FAIL = "";

    /**
     * Implemented by the host to ship logs. It receives only the event type and body, never the
     * room, session, provider or publisher fields.
     */
    public interface LogUploadCallBack{
        void LogUpload(String eventType, String jsonLog);
    }

    /**
     * Holds every argument of reportLog plus a UUID; as a Serializable it can be written with Java
     * object streams.
     */
    public static class ReportLog implements Serializable{
        UUID id;
        String type;
        String roomId;
        String sessionTime;
        String body;
        int provider;
        String publisherType;
        public ReportLog(UUID id, String type, String roomId, String sessionTime, String body, int provider, String publisherType) {
            this.id = id;
            this.type = type;
            this.roomId = roomId;
            this.sessionTime = sessionTime;
            this.body = body;
            this.provider = provider;
            this.publisherType = publisherType;
        }
    }



    LogUploadCallBack mLogUploadCallBack;

    static MediaReportLogManager sInstance = null;
    /**
     * Double-checked locking: the outer null check avoids the lock once the instance exists. The
     * inner check stops two threads that both saw null from creating two instances.
     */
    public static MediaReportLogManager getInstance() {
        if (null == sInstance) {
            synchronized (MediaReportLogManager.class) {
                if (null == sInstance) {
                    sInstance = new MediaReportLogManager();
                    sInstance.init();
                }
            }
        }
        return sInstance;
    }

    /**
     * Joins the arguments with commas inside braces, with no quoting, so callers pass ready-made
     * key:value fragments. For example, makeLogItem("\"a\":1", "\"b\":2") gives {"a":1,"b":2}. A
     * null array or no arguments gives {}, and a null element is appended as the text null.
     */
    public String makeLogItem(Object...args){
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        if (null != args) {
            for (int i = 0; i < args.length; i++) {
                if (i != 0) {
                    sb.append(",");
                }
                sb.append(args[i]);
            }
        }
        sb.append("}");
        return sb.toString();
    }


    /**
     * Replaces any earlier callback; passing null stops forwarding while Logcat output continues.
     */
    public void updataLogUploadCallBack(LogUploadCallBack cb){
        mLogUploadCallBack = cb;
    }
    /**
     * Differs from reportLog in logging before forwarding and in taking no publisherType; roomId,
     * sessionTime and provider reach only the Logcat line.
     */
    public void playbackReportLog(String type, String roomId, String sessionTime, String body, int provider) {
        Log.d(LOG_TAG, "reportLog, type:" + type + ", roomId:" + roomId + ", sessionTime:" + sessionTime + ", provider:" + provider + ", body:" + body);
        if(mLogUploadCallBack != null){
            mLogUploadCallBack.LogUpload(type, body);
        }
    }
    public void reportLog(String type, String roomId, String sessionTime, String body, int provider, String publisherType) {
        // With no callback set, the event is only written to Logcat.
        if(mLogUploadCallBack != null){
            mLogUploadCallBack.LogUpload(type, body);
        }
        Log.d(LOG_TAG, "reportLog, type:" + type + ", roomId:" + roomId + ", sessionTime:" + sessionTime + ", provider:" + provider+ ", body:" + body);
    }



    public void init() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    }
    public void setLogEventEnable(boolean logEventEnable) {
        mLogEventEnable = logEventEnable;
    }
    /**
     * Treats a startTime of 0 as never started. calcDuration(500, 0) is 0, calcDuration(500, 200)
     * is 300, and calcDuration(200, 500) clamps -300 to 0.
     */
    public static long calcDuration(long endTime, long startTime){
        if(startTime == 0){
            return 0;
        }
        return Math.max(0, endTime - startTime);
    }

    protected void finalize() throws Throwable {
        super.finalize();
        mLogUploadCallBack = null;
    }
    /**
     * Reports still reach Logcat afterwards, but not the host until updataLogUploadCallBack sets a
     * callback again; sInstance itself is kept.
     */
    public void release(){
        mLogUploadCallBack = null;
    }

}
