/*
 * Turns live-stream playback events and periodic player statistics into log records and passes
 * them to the shared MediaReportLogManager instance. One-shot methods stamp the current time, read
 * counters from the wrapped player and send a single record. These cover buffering, pull start and
 * stop, detect, seek, fast play and frame drops. startPullWatch and stopPullWatch drive the
 * embedded LoopLogReporter. Its onRecord samples per-interval deltas, and its onReport batches
 * them into one pullWatch upload. Status fields guard start/stop pairs against repeats, and
 * release stops the loop and drops the context and player, after which every player getter falls
 * back to 0.
 */
package tv.danmaku.ijk.media.player;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import com.immomo.baseutil.DebugLog;

import tv.danmaku.ijk.media.logManger.LoopLogReporter;
import tv.danmaku.ijk.media.logManger.MediaReportLogManager;
import tv.danmaku.ijk.media.logManger.NetUtil;
import tv.danmaku.ijk.media.momoplayer.pullDetect;

public class IjkPlayerLogHelper {

    private static final String TAG = "IjkPlayerLogHelper";
    /**
     * Wrapped player; statistics are read only when it is an IjkMediaPlayer, and release sets it
     * to null.
     */
    private IMediaPlayer mMediaPlayer = null;
    /**
     * Recording interval and report count are handed straight to mLoopLogReporter in the
     * constructor and are not read elsewhere in this class.
     */
    private int mInterval;
    private int mCount;
    /**
     * Set by logBufferInitStart and subtracted in logBufferInitStop, so the stop call must follow
     * the start call for the reported duration to mean anything.
     */
    private long mBufferInitTime;
    // 标定开始Buffering的时间
    private long mBufferlingTime;
    /**
     * The provider, room and session values are passed unchanged with every record this class
     * sends.
     */
    private int mProvider;
    private String mRoomID;
    private String mSessionTime;

    /**
     * Values stored in the guard fields below; each guarded method compares its field against one
     * value and returns early on a repeat.
     */
    public enum logStatus {
        PULLNULL, // 未开始
        PULLINIT, // 初始化
        STARTWATCH, // 开始普通观看
        STOPWATCH, // 停止普通观看
        PULLDETECT, // 检测
        PULLSTART, // 开始连接
        PULLSTOP, // 停止连接
        PULLBUFFERSTART, // 开始Buffering
        PULLBUFFERSTOP // 停止Buffering
    }

    /**
     * Toggles between STARTWATCH and STOPWATCH so the loop reporter is started or stopped at most
     * once per transition.
     */
    private logStatus mLogWatchStatus = logStatus.PULLNULL;
    /**
     * Holds PULLSTART or PULLSTOP so logPullStart and logPullStop alternate; a second start with
     * no stop in between is ignored.
     */
    private logStatus mLogPullStatus = logStatus.PULLNULL;
    private logStatus mLogBufferlingStatus = logStatus.PULLNULL;
    /**
     * Set to PULLDETECT by the first logPullDetect; nothing in this class resets it, so later
     * calls on the same instance send nothing.
     */
    private logStatus mLogPullDetectStatus = logStatus.PULLNULL;

    Context mContext = null;
    private NetUtil mNetUtil = null;

    /**
     * mLoopLogReporter already exists here because field initializers run before the constructor
     * body. The constructor configures it, registers the upload callback on the shared manager,
     * and creates the NetUtil used for the Wi-Fi check in logPullStart.
     */
    public IjkPlayerLogHelper(Context cxt, IMediaPlayer mediaPlayer, int iterval, int count,
            MediaReportLogManager.LogUploadCallBack cb) {
        mMediaPlayer = mediaPlayer;
        mInterval = iterval;
        mCount = count;
        mLoopLogReporter.setEnable(true);
        mLoopLogReporter.setRecordInterval(mInterval);
        mLoopLogReporter.setReportCount(mCount);
        mContext = cxt;
        MediaReportLogManager.getInstance().updataLogUploadCallBack(cb);
        mNetUtil = new NetUtil(mContext);
    }

    /**
     * Each getter below forwards to the matching IjkMediaPlayer statistic and yields 0 when the
     * player is null (as after release) or is another IMediaPlayer type, so records still build
     * with zero values.
     */
    private float getVideoOutputFrames() {
        if (this.mMediaPlayer != null && (this.mMediaPlayer instanceof IjkMediaPlayer)) {
            return ((IjkMediaPlayer) mMediaPlayer).getVideoOutputFrames();
        }
        return 0;
    }

    private float getVideoDecodeFrames() {
        if (this.mMediaPlayer != null && (this.mMediaPlayer instanceof IjkMediaPlayer)) {
            return ((IjkMediaPlayer) mMediaPlayer).getVideoDecodeFrames();
        }
        return 0;
    }

    private float getConnetTimes() {
        if (this.mMediaPlayer != null && (this.mMediaPlayer instanceof IjkMediaPlayer)) {
            return ((IjkMediaPlayer) mMediaPlayer).getConnetTimes();
        }
        return 0;
    }

    private float getFirstVRenderTimes() {
        if (this.mMediaPlayer != null && (this.mMediaPlayer instanceof IjkMediaPlayer)) {
            return ((IjkMediaPlayer) mMediaPlayer).getFirstVRenderTimes();
        }
        return 0;
    }

    private float getFirstARenderTimes() {
        if (this.mMediaPlayer != null && (this.mMediaPlayer instanceof IjkMediaPlayer)) {
            return ((IjkMediaPlayer) mMediaPlayer).getFirstARenderTimes();
        }
        return 0;
    }

    private float getFirstAPacketTimes() {
        if (this.mMediaPlayer != null && (this.mMediaPlayer instanceof IjkMediaPlayer)) {
            return ((IjkMediaPlayer) mMediaPlayer).getFirstAPacketTimes();
        }
        return 0;
    }

    private float getFirstVPacketTimes() {
        if (this.mMediaPlayer != null && (this.mMediaPlayer instanceof IjkMediaPlayer)) {
            return ((IjkMediaPlayer) mMediaPlayer).getFirstVPacketTimes();
        }
        return 0;
    }

    private float getFirstIFrameTimes() {
        if (this.mMediaPlayer != null && (this.mMediaPlayer instanceof IjkMediaPlayer)) {
            return ((IjkMediaPlayer) mMediaPlayer).getFirstIFrameTimes();
        }
        return 0;
    }

    private float getFirstAFrameTimes() {
        if (this.mMediaPlayer != null && (this.mMediaPlayer instanceof IjkMediaPlayer)) {
            return ((IjkMediaPlayer) mMediaPlayer).getFirstAFrameTimes();
        }
        return 0;
    }

    private long getAudioDecoderSize() {
        if (this.mMediaPlayer != null && (this.mMediaPlayer instanceof IjkMediaPlayer)) {
            return ((IjkMediaPlayer) mMediaPlayer).getAudioDecoderSize();
        }
        return 0;
    }

    private long getAudioRenderSize() {
        if (this.mMediaPlayer != null && (this.mMediaPlayer instanceof IjkMediaPlayer)) {
            return ((IjkMediaPlayer) mMediaPlayer).getAudioRenderSize();
        }
        return 0;
    }

    private long getVideoCachedDuration() {
        if (this.mMediaPlayer != null && (this.mMediaPlayer instanceof IjkMediaPlayer)) {
            return ((IjkMediaPlayer) mMediaPlayer).getVideoCachedDuration();
        }
        return 0;
    }

    private long getAudioCachedDuration() {
        if (this.mMediaPlayer != null && (this.mMediaPlayer instanceof IjkMediaPlayer)) {
            return ((IjkMediaPlayer) mMediaPlayer).getAudioCachedDuration();
        }
        return 0;
    }

    private long getVideoReadSize() {
        if (this.mMediaPlayer != null && (this.mMediaPlayer instanceof IjkMediaPlayer)) {
            return ((IjkMediaPlayer) mMediaPlayer).getVideoReadSize();
        }
        return 0;
    }

    private long getMetaSystemTime() {
        if (this.mMediaPlayer != null && (this.mMediaPlayer instanceof IjkMediaPlayer)) {
            return ((IjkMediaPlayer) mMediaPlayer).getMetaSystemTime();
        }
        return 0;
    }

    private long getAudioReadSize() {
        if (this.mMediaPlayer != null && (this.mMediaPlayer instanceof IjkMediaPlayer)) {
            return ((IjkMediaPlayer) mMediaPlayer).getAudioReadSize();
        }
        return 0;
    }

    private long getReadByte() {
        if (this.mMediaPlayer != null && (this.mMediaPlayer instanceof IjkMediaPlayer)) {
            return ((IjkMediaPlayer) mMediaPlayer).getReadByte();
        }
        return 0;
    }

    private long getStreamCount() {
        if (this.mMediaPlayer != null && (this.mMediaPlayer instanceof IjkMediaPlayer)) {
            return ((IjkMediaPlayer) mMediaPlayer).getStreamCount();
        }
        return 0;
    }

    private long getDelayTime() {
        if (this.mMediaPlayer != null && (this.mMediaPlayer instanceof IjkMediaPlayer)) {
            return ((IjkMediaPlayer) mMediaPlayer).getDelayTime();
        }
        return 0;
    }

    private float getAudioSampleRate() {
        if (this.mMediaPlayer != null && (this.mMediaPlayer instanceof IjkMediaPlayer)) {
            return ((IjkMediaPlayer) mMediaPlayer).getAudioSampleRate();
        }
        return 0;
    }

    /**
     * Returns available system memory in whole megabytes, or 0 if the lookup throws, for example
     * once release has set mContext to null.
     */
    private long getAvailMemory() {
        long size = 0;
        try {
            ActivityManager am = (ActivityManager) mContext
                    .getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            // 将获取的内存大小换算为MB
            size = mi.availMem / (1024 * 1024);
        } catch (Throwable e) {
        }

        return size;
    }

    /*
     * buffer开始
     */
    public void logBufferInitStart() {
        // Saved so that logBufferInitStop can report the elapsed initial-buffer time.
        mBufferInitTime = System.currentTimeMillis();
        String data = MediaReportLogManager.getInstance().makeLogItem(mBufferInitTime);
        MediaReportLogManager.getInstance().playbackReportLog("v2.bufferInitStart", mRoomID,
                mSessionTime, data, mProvider);
    }

    /*
     * buffer结束
     */
    public void logBufferInitStop() {
        long bufferStop = System.currentTimeMillis();
        // Duration in milliseconds: a start at 10,000 and a stop at 10,450 gives 450.
        String data = MediaReportLogManager.getInstance().makeLogItem(bufferStop,
                bufferStop - mBufferInitTime);
        MediaReportLogManager.getInstance().playbackReportLog("v2.bufferInitStop", mRoomID,
                mSessionTime, data, mProvider);
    }

    /* buffering开始 */
    public void logBufferStart() {
        // Marks the start of a rebuffering pause; the record also carries how much video is still
        // cached.
        mBufferlingTime = System.currentTimeMillis();
        String data = MediaReportLogManager.getInstance().makeLogItem(mBufferlingTime,
                getVideoCachedDuration());
        MediaReportLogManager.getInstance().playbackReportLog("v2.bufferStart", mRoomID,
                mSessionTime, data, mProvider);
    }

    /* buffering结束 */
    public void logBufferStop() {
        long bufferingStopTime = System.currentTimeMillis();
        // Sends the start time, not the stop time, followed by the pause length and the cache
        // level after refilling. A second logBufferStart before this call would overwrite the
        // start and shorten the measured pause.
        String data = MediaReportLogManager.getInstance().makeLogItem(mBufferlingTime,
                bufferingStopTime - mBufferlingTime, getVideoCachedDuration());
        MediaReportLogManager.getInstance().playbackReportLog("v2.bufferStop", mRoomID, mSessionTime,
                data, mProvider);
    }

    /*
     * 快放开始
     */
    public void logFastStart() {
        // The fast-play and drop-frame markers below carry only a timestamp and keep no state, so
        // each call sends its own record.
        String data = MediaReportLogManager.getInstance().makeLogItem(System.currentTimeMillis());
        MediaReportLogManager.getInstance().playbackReportLog("v2.fastStart", mRoomID, mSessionTime, data,
                mProvider);
    }

    /*
     * 快放结束
     */
    public void logFastStop() {
        String data = MediaReportLogManager.getInstance().makeLogItem(System.currentTimeMillis());
        MediaReportLogManager.getInstance().playbackReportLog("v2.fastStop", mRoomID, mSessionTime, data,
                mProvider);
    }

    /*
     * 丢帧开始
     */
    public void logDropFrameStart() {
        String data = MediaReportLogManager.getInstance().makeLogItem(System.currentTimeMillis());
        MediaReportLogManager.getInstance().playbackReportLog("v2.dropFrameStart", mRoomID, mSessionTime,
                data, mProvider);
    }

    /*
     * 丢帧结束
     */
    public void logDropFrameStop() {
        String data = MediaReportLogManager.getInstance().makeLogItem(System.currentTimeMillis());
        MediaReportLogManager.getInstance().playbackReportLog("v2.dropFrameStop", mRoomID, mSessionTime,
                data, mProvider);
    }

    /*
     * changeMaxBuffer 最大缓冲区变化
     */
    public void logUpdateMaxBuffer(int newMaxBuffer) {
        // Unlike the other records, the value comes before the timestamp here.
        String data = MediaReportLogManager.getInstance().makeLogItem(newMaxBuffer,
                System.currentTimeMillis());
        MediaReportLogManager.getInstance().playbackReportLog("v2.updateMaxBuffer", mRoomID, mSessionTime,
                data, mProvider);
    }

    /*
     * 开始拉流监控
     */
    public void startPullWatch() {
        // Repeated starts are ignored so the loop is not started twice; the initial PULLNULL state
        // passes this check.
        if (mLogWatchStatus == logStatus.STARTWATCH) {
            return;
        }

        mLoopLogReporter.start();
        mLogWatchStatus = logStatus.STARTWATCH;
    }

    /*
     * 停止拉流监控
     */
    public void stopPullWatch() {
        // The initial PULLNULL state also passes, so release before any start still stops the
        // reporter, which zeroes the delta baselines.
        if (mLogWatchStatus == logStatus.STOPWATCH) {
            return;
        }

        mLoopLogReporter.stop();
        mLogWatchStatus = logStatus.STOPWATCH;
    }

    public void release() {
        // Stopping first tells the loop reporter to end before the player reference it samples is
        // cleared.
        stopPullWatch();
        MediaReportLogManager.getInstance().release();
        if (mNetUtil != null) {
            mNetUtil.release();
            mNetUtil = null;
        }
        // Clearing these makes the later getters return 0 and makes onReport return early.
        mContext = null;
        mMediaPlayer = null;
    }

    /**
     * Anonymous reporter: each onRecord appends one sample to the inherited reportLogs list, and
     * onReport flushes that list as a single pullWatch upload.
     */
    protected LoopLogReporter mLoopLogReporter = new LoopLogReporter() {
        // Counter values from the previous sample turn cumulative player totals into per-interval
        // amounts; stop resets them to 0.
        long lastReadByte;
        long lastVideoReadSize;
        long lastAudioReadSize;

        float lastVideoDecodeFrames;

        long lastAudioDecoderSize;

        float lastVideoOutputFrames;

        long lastAudioRenderSize;

        @Override
        public void onRecord() {
            // 读取的总字节数
            long currentReadByte = getReadByte();
            // 读取的视频数据量
            long currentVideoReadSize = getVideoReadSize();
            // 读取的音频数据量
            long currentAudioReadSize = getAudioReadSize();
            // 解码出的视频帧数
            float currentVideoDecodeFrames = getVideoDecodeFrames();
            // 音频解码量
            long currentAudioDecoderSize = getAudioDecoderSize();
            // 视频渲染帧数
            float currentVideoOutputFrames = getVideoOutputFrames();
            // 音频渲染量
            long currentAudioRenderSize = getAudioRenderSize();
            // Cumulative counters become deltas: if the read-byte total was 40,000 at the last
            // sample and is 65,000 now, 25,000 is logged. Cache durations, memory, delay and
            // sample rate are logged as current values, and the literal zeros fill fixed positions
            // in the record.
            String data = MediaReportLogManager.getInstance().makeLogItem(System.currentTimeMillis(),
                    currentReadByte - lastReadByte, currentVideoReadSize - lastVideoReadSize,
                    currentAudioReadSize - lastAudioReadSize, getVideoCachedDuration(),
                    getAudioCachedDuration(),
                    currentVideoDecodeFrames - lastVideoDecodeFrames,
                    currentAudioDecoderSize - lastAudioDecoderSize,
                    currentVideoOutputFrames - lastVideoOutputFrames,
                    currentAudioRenderSize - lastAudioRenderSize, 0,
                    getAvailMemory(), 0, 0,
                    0, getDelayTime(), getAudioSampleRate());
            DebugLog.e(TAG, "onRecord:" + data);
            // The sample is buffered until onReport, so nothing is sent per sample.
            reportLogs.add(data);
            // Baselines are updated only after the record is built, so the next delta covers
            // exactly one interval.
            lastReadByte = currentReadByte;
            lastVideoReadSize = currentVideoReadSize;
            lastAudioReadSize = currentAudioReadSize;
            lastVideoDecodeFrames = currentVideoDecodeFrames;
            lastAudioDecoderSize = currentAudioDecoderSize;
            lastVideoOutputFrames = currentVideoOutputFrames;
            lastAudioRenderSize = currentAudioRenderSize;

            super.onRecord();
        };

        public void onReport() {
            // Nothing is sent when there are no samples or after release has nulled the player; in
            // that second case the pending samples stay in the list.
            if (reportLogs.size() == 0 || null == mMediaPlayer) {
                return;
            }

            StringBuilder sb = new StringBuilder();
            int size = reportLogs.size();
            // Samples are joined with no separator added here.
            for (int i = 0; i < size; i++) {
                sb.append(reportLogs.get(i));
            }

            // The list is cleared before sending, so this method uploads each sample at most once.
            reportLogs.clear();
            MediaReportLogManager.getInstance().reportLog("v2.pullWatch", mRoomID, mSessionTime,
                    sb.toString(), mProvider, "");
        };

        @Override
        public void stop() {
            super.stop();
            // With zeroed baselines, the first sample after a restart reports full cumulative
            // totals as its delta; for example, a read-byte total of 65,000 is logged as 65,000.
            lastReadByte = 0;
            lastVideoReadSize = 0;
            lastAudioReadSize = 0;
            lastVideoDecodeFrames = 0;
            lastAudioDecoderSize = 0;
            lastVideoOutputFrames = 0;
            lastAudioRenderSize = 0;
        };
    };

    /* 拉流初始化 */
    public void logPullInit(String url) {
        // A null or empty URL is logged as "0". This record goes through reportLog with the
        // "nonconf" argument rather than through playbackReportLog.
        String log = MediaReportLogManager.getInstance().makeLogItem(System.currentTimeMillis(),
                TextUtils.isEmpty(url) ? "0" : url);
        MediaReportLogManager.getInstance().reportLog("v2.pullInit", mRoomID, mSessionTime, log,
                mProvider, "nonconf");
    }

    /**
     * Returns the player's per-attempt connection details, or null after release; logPullSeek and
     * logPullDetect treat null as no entries.
     */
    public pullDetect[] getPullDetectStatus() {
        if(null != mMediaPlayer) {
            return ((IjkMediaPlayer)mMediaPlayer).getPullDetectStatus();
        }
        return null;
    }
    /* 拉流连接开始 */
    private long pulllStartTime;
    public void logPullStart(String url) {
        // A repeated start is ignored until logPullStop has run; the saved start time feeds the
        // duration in logPullStop.
        if (mLogPullStatus == logStatus.PULLSTART) {
            return;
        }

        pulllStartTime = System.currentTimeMillis();
        // Both mNetUtil and mMediaPlayer are dereferenced here without a check, so this needs to
        // run before release.
        boolean isWifi = mNetUtil.isWifi();
        // The record gathers the server address, network type and startup timing counters, with
        // the URL last.
        String data = MediaReportLogManager
                .getInstance()
                .makeLogItem(System.currentTimeMillis(), mMediaPlayer.getServerIpAddr(),
                        isWifi ? "wifi" : "other", getMetaSystemTime(), getConnetTimes(),
                        getFirstVPacketTimes(), getFirstAPacketTimes(), getFirstIFrameTimes(),
                        getFirstAFrameTimes(), getFirstVRenderTimes(), getFirstARenderTimes(),
                        getStreamCount(), url);
        MediaReportLogManager.getInstance().playbackReportLog("v2.pullStart", mRoomID,
                mSessionTime, data, mProvider);
        mLogPullStatus = logStatus.PULLSTART;
    }

    /* 拉流准备好 */
    public void logPullPrepared() {
        // No guard, so each call sends a record with the bytes read so far.
        String data = MediaReportLogManager.getInstance().makeLogItem(System.currentTimeMillis(), getReadByte());
        MediaReportLogManager.getInstance().playbackReportLog("v2.pullPrepared", mRoomID, mSessionTime,
                data, mProvider);
    }

    /* 拉流连接结束 */
    public void logPullStop(int errorCode, String url) {
        // Only the first stop after a start is reported. A call before any logPullStart passes,
        // because the state starts as PULLNULL, and pulllStartTime is then still 0.
        if (mLogPullStatus == logStatus.PULLSTOP) {
            return;
        }
        // calcDuration receives the current time and the saved start. As in logPullStart,
        // mMediaPlayer is dereferenced here, so a live player is needed.
        String data = MediaReportLogManager.getInstance().makeLogItem(
                System.currentTimeMillis(),
                errorCode,
                MediaReportLogManager.calcDuration(System.currentTimeMillis(), pulllStartTime),
                mMediaPlayer.getServerIpAddr(), url);
        MediaReportLogManager.getInstance().playbackReportLog("v2.pullStop", mRoomID, mSessionTime,
                data, mProvider);

        mLogPullStatus = logStatus.PULLSTOP;
    }

    /* Seek时上报拉流检测状态 */
    public void logPullSeek() {
        // Unlike logPullDetect, this has no guard, so each seek sends a record, with an empty
        // payload when the player returns no status.
        pullDetect[] status = getPullDetectStatus();
        StringBuilder sb = new StringBuilder();
        if(null != status) {
            for(pullDetect item : status) {
                // One item is built per detection entry, and all items share the player's overall
                // first-I-frame time.
                String data = MediaReportLogManager.getInstance().makeLogItem(item.timestamp, item.unixErrno,
                        item.dnsTime, item.tcpConnectTime, item.httpTime, item.httpResponseCode,
                        item.firstPacketTime, getFirstIFrameTimes(), item.url, item.cdnIp, item.ffmpegErrno);
                sb.append(data);
            }
        }
        MediaReportLogManager.getInstance().playbackReportLog("v2.pullSeek", mRoomID, mSessionTime,
                sb.toString(), mProvider);
    }

    /** 检测 */
    public void logPullDetect() {
        if (mLogPullDetectStatus == logStatus.PULLDETECT) {
            return;
        }

        pullDetect[] status = getPullDetectStatus();
        StringBuilder sb = new StringBuilder();
        if(null != status) {
            for(pullDetect item : status) {
                String data = MediaReportLogManager.getInstance().makeLogItem(item.timestamp, item.unixErrno,
                        item.dnsTime, item.tcpConnectTime, item.httpTime, item.httpResponseCode,
                        item.firstPacketTime, getFirstIFrameTimes(), item.url, item.cdnIp, item.ffmpegErrno);
                sb.append(data);
            }
        }
        MediaReportLogManager.getInstance().playbackReportLog("v2.pullDetect", mRoomID, mSessionTime,
                sb.toString(), mProvider);

        // Set after sending; see mLogPullDetectStatus for why later calls return early.
        mLogPullDetectStatus = logStatus.PULLDETECT;
    }
}
