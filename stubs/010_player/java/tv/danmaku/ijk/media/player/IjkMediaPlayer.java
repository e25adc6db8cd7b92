// Stand-in for ijkplayer's native IjkMediaPlayer, which can't be had. It decodes nothing, but keeps
// a player's state machine and answers from its input: the data source (a missing local file or an
// empty path ends in an error; a local WAV file gives its real duration, anything else plays as a
// live stream), the options set, and the calls made. Events are posted on the Looper of the thread
// that made it. What a stream would deliver (cached durations, byte and frame counts, buffering,
// server ip, pull-detect results) has no source here: it is this object's own state, which whoever
// drives the stand-in sets (the package-private fields below).
package tv.danmaku.ijk.media.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

import tv.danmaku.ijk.media.momoplayer.pullDetect;

public class IjkMediaPlayer implements IMediaPlayer {
    public static final int OPT_CATEGORY_PLAYER = 4;

    static final int STATE_IDLE = 0, STATE_INITIALIZED = 1, STATE_PREPARING = 2, STATE_PREPARED = 3,
            STATE_STARTED = 4, STATE_PAUSED = 5, STATE_COMPLETED = 6, STATE_STOPPED = 7, STATE_ERROR = 8,
            STATE_END = 9;

    private final Handler mHandler;
    int mState = STATE_IDLE;
    private String mDataSource;
    /** Options by category, as setOption gave them. */
    final Map<Integer, Map<String, Object>> mOptions = new HashMap<>();
    SurfaceHolder mSurfaceHolder;
    float mSpeed = 1.0f;
    private long mPositionMs;
    private long mStartedAtMs;
    private long mDurationMs;
    boolean mFirstFrameRendered;

    boolean mBuffering;
    long mVideoCachedDuration, mAudioCachedDuration, mVideoReadSize, mAudioReadSize, mReadByte;
    long mAudioDecoderSize, mAudioRenderSize, mStreamCount, mDelayTime, mMetaSystemTime;
    float mVideoOutputFrames, mVideoDecodeFrames, mConnectTimes, mAudioSampleRate;
    float mFirstVRenderTimes, mFirstARenderTimes, mFirstAPacketTimes, mFirstVPacketTimes;
    float mFirstIFrameTimes, mFirstAFrameTimes;
    String mServerIpAddr;
    pullDetect[] mPullDetects;

    private OnPreparedListener mOnPreparedListener;
    private OnCompletionListener mOnCompletionListener;
    private OnSeekCompleteListener mOnSeekCompleteListener;
    private OnErrorListener mOnErrorListener;
    private OnInfoListener mOnInfoListener;

    private final Runnable mCompletion = () -> {
        mPositionMs = mDurationMs;
        mState = STATE_COMPLETED;
        if (mOnCompletionListener != null) mOnCompletionListener.onCompletion(this);
    };

    public IjkMediaPlayer() {
        Looper looper = Looper.myLooper();
        mHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    /** The native libraries can't be had: nothing to load. */
    public static void loadLibrariesOnce(IjkLibLoader libLoader) {
    }

    /**
     * In ijkplayer these profiling calls are native; here both do nothing.
     */
    public static void native_profileBegin(String libName) {
    }

    public static void native_profileEnd() {
    }

    public void setOption(int category, String name, String value) {
        mOptions.computeIfAbsent(category, c -> new HashMap<>()).put(name, value);
    }

    public void setOption(int category, String name, long value) {
        mOptions.computeIfAbsent(category, c -> new HashMap<>()).put(name, value);
    }

    @Override
    public void setDisplay(SurfaceHolder sh) {
        mSurfaceHolder = sh;
    }

    @Override
    public void setDataSource(String path) throws IOException {
        if (mState != STATE_IDLE) throw new IllegalStateException("setDataSource in state " + mState);
        mDataSource = path;
        mState = STATE_INITIALIZED;
    }

    @Override
    public String getDataSource() {
        return mDataSource;
    }

    @Override
    public void prepareAsync() {
        if (mState != STATE_INITIALIZED && mState != STATE_STOPPED) {
            throw new IllegalStateException("prepareAsync in state " + mState);
        }
        mState = STATE_PREPARING;
        mHandler.post(() -> {
            File local = localFile(mDataSource);
            if (TextUtils.isEmpty(mDataSource) || (local != null && !local.isFile())) {
                mState = STATE_ERROR;
                if (mOnErrorListener != null) mOnErrorListener.onError(this, MEDIA_ERROR_IO, -2);
                return;
            }
            mDurationMs = local != null ? wavDurationMs(local) : 0;
            mPositionMs = 0;
            mState = STATE_PREPARED;
            if (mOnPreparedListener != null) mOnPreparedListener.onPrepared(this);
            Object startOnPrepared = mOptions.getOrDefault(OPT_CATEGORY_PLAYER, new HashMap<>()).get("start-on-prepared");
            if (mState == STATE_PREPARED && (startOnPrepared == null || "1".equals(String.valueOf(startOnPrepared)))) {
                start();
            }
        });
    }

    private static File localFile(String path) {
        if (path == null) return null;
        if (path.startsWith("file://")) return new File(path.substring("file://".length()));
        return path.contains("://") ? null : new File(path);
    }

    /** The length of a canonical PCM WAV file from its header; 0 (a live stream) for anything else. */
    private static long wavDurationMs(File file) {
        byte[] header = new byte[44];
        try (FileInputStream in = new FileInputStream(file)) {
            if (in.read(header) < 44 || !new String(header, 0, 4, "US-ASCII").equals("RIFF")) return 0;
        } catch (IOException e) {
            return 0;
        }
        ByteBuffer fields = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        long byteRate = fields.getInt(28) & 0xffffffffL;
        return byteRate > 0 ? (fields.getInt(40) & 0xffffffffL) * 1000 / byteRate : 0;
    }

    @Override
    public void start() {
        if (mState == STATE_COMPLETED) mPositionMs = 0;
        if (mState != STATE_PREPARED && mState != STATE_PAUSED && mState != STATE_COMPLETED) return;
        mState = STATE_STARTED;
        mStartedAtMs = SystemClock.uptimeMillis();
        scheduleCompletion();
        if (!mFirstFrameRendered) {
            mFirstFrameRendered = true;
            mHandler.post(() -> {
                if (mOnInfoListener != null) mOnInfoListener.onInfo(this, MEDIA_INFO_VIDEO_RENDERING_START, 0);
            });
        }
    }

    private void scheduleCompletion() {
        mHandler.removeCallbacks(mCompletion);
        if (mState == STATE_STARTED && mDurationMs > 0) {
            mHandler.postDelayed(mCompletion, (long) Math.max(0, (mDurationMs - mPositionMs) / mSpeed));
        }
    }

    /** Folds the playing time since the last start into the position. */
    private void settlePosition() {
        mPositionMs = getCurrentPosition();
        mStartedAtMs = SystemClock.uptimeMillis();
    }

    @Override
    public void pause() {
        if (mState != STATE_STARTED && mState != STATE_PAUSED && mState != STATE_COMPLETED) return;
        if (mState == STATE_STARTED) settlePosition();
        mState = STATE_PAUSED;
        mHandler.removeCallbacks(mCompletion);
    }

    @Override
    public void stop() {
        if (mState == STATE_STARTED) settlePosition();
        mHandler.removeCallbacksAndMessages(null);
        mState = STATE_STOPPED;
    }

    @Override
    public void seekTo(long msec) {
        if (mState < STATE_PREPARED || mState > STATE_COMPLETED) return;
        mPositionMs = mDurationMs > 0 ? Math.min(Math.max(0, msec), mDurationMs) : Math.max(0, msec);
        mStartedAtMs = SystemClock.uptimeMillis();
        scheduleCompletion();
        mHandler.post(() -> {
            if (mOnSeekCompleteListener != null) mOnSeekCompleteListener.onSeekComplete(this);
        });
    }

    public void setSpeed(float speed) {
        if (mState == STATE_STARTED) settlePosition();
        mSpeed = speed;
        scheduleCompletion();
    }

    @Override
    public boolean isPlaying() {
        return mState == STATE_STARTED;
    }

    @Override
    public long getCurrentPosition() {
        if (mState != STATE_STARTED) return mPositionMs;
        long position = mPositionMs + (long) ((SystemClock.uptimeMillis() - mStartedAtMs) * mSpeed);
        return mDurationMs > 0 ? Math.min(position, mDurationMs) : position;
    }

    @Override
    public long getDuration() {
        return mDurationMs;
    }

    /**
     * Width and height are always 0 here, because nothing is decoded; ijkplayer reports the
     * decoded video's size.
     */
    @Override
    public int getVideoWidth() {
        return 0;
    }

    @Override
    public int getVideoHeight() {
        return 0;
    }

    @Override
    public void reset() {
        mHandler.removeCallbacksAndMessages(null);
        mState = STATE_IDLE;
        mDataSource = null;
        mOptions.clear();
        mPositionMs = 0;
        mDurationMs = 0;
        mSpeed = 1.0f;
        mFirstFrameRendered = false;
    }

    @Override
    public void release() {
        reset();
        mState = STATE_END;
        mSurfaceHolder = null;
        mOnPreparedListener = null;
        mOnCompletionListener = null;
        mOnSeekCompleteListener = null;
        mOnErrorListener = null;
        mOnInfoListener = null;
    }

    public boolean isBuffering() {
        return mBuffering;
    }

    public boolean hasFirstFrameRendered() {
        return mFirstFrameRendered;
    }

    public long getVideoCachedDuration() {
        return mVideoCachedDuration;
    }

    public long getAudioCachedDuration() {
        return mAudioCachedDuration;
    }

    public float getVideoOutputFrames() {
        return mVideoOutputFrames;
    }

    public float getVideoDecodeFrames() {
        return mVideoDecodeFrames;
    }

    public float getConnetTimes() {
        return mConnectTimes;
    }

    public float getFirstVRenderTimes() {
        return mFirstVRenderTimes;
    }

    public float getFirstARenderTimes() {
        return mFirstARenderTimes;
    }

    public float getFirstAPacketTimes() {
        return mFirstAPacketTimes;
    }

    public float getFirstVPacketTimes() {
        return mFirstVPacketTimes;
    }

    public float getFirstIFrameTimes() {
        return mFirstIFrameTimes;
    }

    public float getFirstAFrameTimes() {
        return mFirstAFrameTimes;
    }

    public long getAudioDecoderSize() {
        return mAudioDecoderSize;
    }

    public long getAudioRenderSize() {
        return mAudioRenderSize;
    }

    public long getVideoReadSize() {
        return mVideoReadSize;
    }

    public long getAudioReadSize() {
        return mAudioReadSize;
    }

    public long getMetaSystemTime() {
        return mMetaSystemTime;
    }

    public long getReadByte() {
        return mReadByte;
    }

    public long getStreamCount() {
        return mStreamCount;
    }

    public long getDelayTime() {
        return mDelayTime;
    }

    public float getAudioSampleRate() {
        return mAudioSampleRate;
    }

    public pullDetect[] getPullDetectStatus() {
        return mPullDetects;
    }

    @Override
    public String getServerIpAddr() {
        return mServerIpAddr;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    /**
     * The listener is dropped, so no buffering update is ever delivered; ijkplayer reports
     * buffering progress to it.
     */
    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        mOnSeekCompleteListener = listener;
    }

    /**
     * This listener is dropped too, so no size change is ever reported; ijkplayer calls it once
     * the stream's video size is known.
     */
    @Override
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        mOnInfoListener = listener;
    }
}
