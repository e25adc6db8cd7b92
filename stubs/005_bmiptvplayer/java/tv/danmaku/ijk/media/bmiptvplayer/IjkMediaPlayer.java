// Stand-in for the bmiptvplayer fork's native IjkMediaPlayer, which can't be had. It decodes
// nothing, but keeps a player's state machine and answers from its input: the data source (a
// missing local file or an empty path ends in an error; a local PCM WAV file gives its real
// length, codec and track, anything else plays as a live stream), the options, the speed and the
// calls made. Events are posted on the Looper of the thread that made it; with start-on-prepared
// (1 unless set to 0) it starts by itself once prepared. What a stream would deliver (cached
// durations and bytes, bit rate, frame rates, the playing base time) has no source here: they are
// the engine's properties by ijkplayer's property ids, which whoever drives it sets in mProperties.
package tv.danmaku.ijk.media.bmiptvplayer;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

import tv.danmaku.ijk.media.bmiptvplayer.misc.IAndroidIO;
import tv.danmaku.ijk.media.bmiptvplayer.misc.IMediaDataSource;
import tv.danmaku.ijk.media.bmiptvplayer.misc.IjkTrackInfo;

/**
 * Posts all its events through one Handler. prepareAsync checks the source there, and start arms
 * mCompletion for the time left at the current speed; pause, stop, seek, speed and looping changes
 * cancel or re-arm it. Position comes from the uptime clock since the last start or seek, times
 * the speed.
 */
public final class IjkMediaPlayer extends AbstractMediaPlayer {
    static final int FFP_PROP_FLOAT_VIDEO_DECODE_FRAMES_PER_SECOND = 10001;
    static final int FFP_PROP_FLOAT_VIDEO_OUTPUT_FRAMES_PER_SECOND = 10002;
    static final int FFP_PROP_INT64_VIDEO_DECODER = 20003;
    static final int FFP_PROP_INT64_VIDEO_CACHED_DURATION = 20005;
    static final int FFP_PROP_INT64_AUDIO_CACHED_DURATION = 20006;
    static final int FFP_PROP_INT64_VIDEO_CACHED_BYTES = 20007;
    static final int FFP_PROP_INT64_BIT_RATE = 20100;

    private enum State { IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, COMPLETED, STOPPED, ERROR, END }

    private final Handler mHandler;
    private State mState = State.IDLE;
    private String mDataSource;
    final Map<String, Object> mOptions = new HashMap<>();
    final Map<Integer, Number> mProperties = new HashMap<>();
    private boolean mLooping;
    private float mSpeed = 1.0f;
    private long mDurationMs;
    private long mPositionMs;
    private long mStartedAtMs;
    private String mAudioCodec;

    private final Runnable mCompletion = () -> {
        mPositionMs = mDurationMs;
        mState = State.COMPLETED;
        notifyOnCompletion();
    };

    public IjkMediaPlayer() {
        mHandler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    }

    /**
     * Does nothing here, where ijkplayer's native_setLogLevel sets its native library's log level.
     */
    public static void native_setLogLevel(int level) {
    }

    /** The name of a MediaCodec color format, from MediaCodecInfo.CodecCapabilities. */
    public static String getColorFormatName(int mediaCodecColorFormat) {
        for (Field field : MediaCodecInfo.CodecCapabilities.class.getFields()) {
            try {
                if (field.getName().startsWith("COLOR_") && field.getType() == int.class
                        && field.getInt(null) == mediaCodecColorFormat) {
                    return field.getName();
                }
            } catch (IllegalAccessException ignored) {
            }
        }
        return null;
    }

    /**
     * Only stored, keyed "category:name", where ijkplayer passes each option to its native player;
     * prepareAsync reads back just "4:start-on-prepared".
     */
    public void setOption(int category, String name, String value) {
        mOptions.put(category + ":" + name, value);
    }

    public void setOption(int category, String name, long value) {
        mOptions.put(category + ":" + name, value);
    }

    public long _getPropertyLong(int property, long defaultValue) {
        Number value = mProperties.get(property);
        return value == null ? defaultValue : value.longValue();
    }

    private float getPropertyFloat(int property) {
        Number value = mProperties.get(property);
        return value == null ? 0f : value.floatValue();
    }

    /**
     * Ignored: nothing is drawn, where ijkplayer renders video to the given holder or surface.
     */
    @Override
    public void setDisplay(SurfaceHolder sh) {
    }

    @Override
    public void setSurface(Surface surface) {
    }

    @Override
    public void setDataSource(String path) throws IOException {
        if (mState != State.IDLE) throw new IllegalStateException("setDataSource in state " + mState);
        mDataSource = path;
        mState = State.INITIALIZED;
    }

    public void setDataSource(String path, Map<String, String> headers) throws IOException {
        setDataSource(path);
    }

    @Override
    public void setDataSource(Context context, Uri uri) throws IOException {
        setDataSource(uri.toString());
    }

    @Override
    public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        setDataSource(uri.toString(), headers);
    }

    /**
     * The "pipe:" and "ijkmds:" strings hold a colon, so prepareAsync takes them as streams of
     * unknown length and never reads the descriptor or data source.
     */
    @Override
    public void setDataSource(FileDescriptor fd) throws IOException {
        setDataSource("pipe:" + fd);
    }

    @Override
    public void setDataSource(IMediaDataSource mediaDataSource) {
        try {
            setDataSource("ijkmds:" + mediaDataSource);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setAndroidIOCallback(IAndroidIO androidIO) {
    }

    @Override
    public String getDataSource() {
        return mDataSource;
    }

    @Override
    public void prepareAsync() {
        if (mState != State.INITIALIZED && mState != State.STOPPED) {
            throw new IllegalStateException("prepareAsync in state " + mState);
        }
        mState = State.PREPARING;
        mHandler.post(() -> {
            boolean empty = TextUtils.isEmpty(mDataSource);
            File local = empty || mDataSource.contains(":") && !mDataSource.startsWith("file://") ? null
                    : new File(mDataSource.replaceFirst("^file://", ""));
            if (empty || (local != null && !local.isFile())) {
                mState = State.ERROR;
                notifyOnError(MEDIA_ERROR_IO, -2);
                return;
            }
            mDurationMs = local != null ? wavDurationMs(local) : 0;
            mAudioCodec = mDurationMs > 0 ? "pcm_s16le" : null;
            mPositionMs = 0;
            mState = State.PREPARED;
            notifyOnPrepared();
            if (mState == State.PREPARED && !"0".equals(String.valueOf(mOptions.get("4:start-on-prepared")))) start();
        });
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
        // Only the canonical 44-byte layout is read (byte rate at offset 28, data size at 40),
        // unlike ijkplayer's probing: 176400 data bytes at 176400 bytes a second give 1000 ms.
        long byteRate = fields.getInt(28) & 0xffffffffL;
        return byteRate > 0 ? (fields.getInt(40) & 0xffffffffL) * 1000 / byteRate : 0;
    }

    @Override
    public void start() {
        if (mState == State.COMPLETED) mPositionMs = 0;
        if (mState != State.PREPARED && mState != State.PAUSED && mState != State.COMPLETED) return;
        boolean first = mState == State.PREPARED;
        mState = State.STARTED;
        mStartedAtMs = SystemClock.uptimeMillis();
        scheduleCompletion();
        if (first) mHandler.post(() -> notifyOnInfo(MEDIA_INFO_VIDEO_RENDERING_START, 0));
    }

    private void scheduleCompletion() {
        mHandler.removeCallbacks(mCompletion);
        if (mState == State.STARTED && mDurationMs > 0 && !mLooping) {
            // Timed on the clock, not by decoding to the end: 10000 ms long, at 4000 ms, speed 2
            // fires after 3000 ms.
            mHandler.postDelayed(mCompletion, (long) ((mDurationMs - mPositionMs) / mSpeed));
        }
    }

    @Override
    public void pause() {
        if (mState == State.STARTED) mPositionMs = getCurrentPosition();
        if (mState == State.STARTED || mState == State.COMPLETED) mState = State.PAUSED;
        mHandler.removeCallbacks(mCompletion);
    }

    @Override
    public void stop() {
        if (mState == State.STARTED) mPositionMs = getCurrentPosition();
        mHandler.removeCallbacksAndMessages(null);
        mState = State.STOPPED;
    }

    @Override
    public void seekTo(long msec) {
        if (mState.ordinal() < State.PREPARED.ordinal() || mState.ordinal() > State.COMPLETED.ordinal()) return;
        mPositionMs = mDurationMs > 0 ? Math.min(Math.max(0, msec), mDurationMs) : Math.max(0, msec);
        mStartedAtMs = SystemClock.uptimeMillis();
        scheduleCompletion();
        mHandler.post(this::notifyOnSeekComplete);
    }

    public void setSpeed(float speed) {
        if (mState == State.STARTED) {
            mPositionMs = getCurrentPosition();
            mStartedAtMs = SystemClock.uptimeMillis();
        }
        mSpeed = speed;
        scheduleCompletion();
    }

    public float getSpeed() {
        return mSpeed;
    }

    @Override
    public boolean isPlaying() {
        return mState == State.STARTED;
    }

    @Override
    public long getCurrentPosition() {
        long position = mPositionMs + (mState == State.STARTED ? (long) ((SystemClock.uptimeMillis() - mStartedAtMs) * mSpeed) : 0);
        return mDurationMs > 0 && !mLooping ? Math.min(position, mDurationMs) : position;
    }

    @Override
    public long getDuration() {
        return mDurationMs;
    }

    @Override
    public MediaInfo getMediaInfo() {
        MediaInfo info = new MediaInfo();
        info.mMeta = new MediaInfo.Meta();
        info.mMeta.mDurationUS = mDurationMs * 1000;
        return info;
    }

    /**
     * Only duration_us and bitrate are set; ijkplayer's meta bundle also carries the format and
     * its streams.
     */
    public Bundle getMediaMeta() {
        Bundle meta = new Bundle();
        meta.putLong("duration_us", mDurationMs * 1000);
        meta.putLong("bitrate", getBitRate());
        return meta;
    }

    @Override
    public IjkTrackInfo[] getTrackInfo() {
        return mAudioCodec == null ? new IjkTrackInfo[0]
                : new IjkTrackInfo[] {new IjkTrackInfo(IjkTrackInfo.MEDIA_TRACK_TYPE_AUDIO, "und")};
    }

    public String _getVideoCodecInfo() {
        return null;
    }

    public String _getAudioCodecInfo() {
        return mAudioCodec;
    }

    public long getBitRate() {
        return _getPropertyLong(FFP_PROP_INT64_BIT_RATE, 0);
    }

    public int getVideoDecoder() {
        return (int) _getPropertyLong(FFP_PROP_INT64_VIDEO_DECODER, 0);
    }

    public float getVideoOutputFramesPerSecond() {
        return getPropertyFloat(FFP_PROP_FLOAT_VIDEO_OUTPUT_FRAMES_PER_SECOND);
    }

    public float getVideoDecodeFramesPerSecond() {
        return getPropertyFloat(FFP_PROP_FLOAT_VIDEO_DECODE_FRAMES_PER_SECOND);
    }

    public long getVideoCachedDuration() {
        return _getPropertyLong(FFP_PROP_INT64_VIDEO_CACHED_DURATION, 0);
    }

    public long getAudioCachedDuration() {
        return _getPropertyLong(FFP_PROP_INT64_AUDIO_CACHED_DURATION, 0);
    }

    public long getVideoCachedBytes() {
        return _getPropertyLong(FFP_PROP_INT64_VIDEO_CACHED_BYTES, 0);
    }

    /** There is no network source to open again here: the request does nothing. */
    public void httphookReconnect() {
    }

    public void setCacheShare(int share) {
    }

    @Override
    public void release() {
        reset();
        mState = State.END;
        resetListeners();
    }

    @Override
    public void reset() {
        mHandler.removeCallbacksAndMessages(null);
        mState = State.IDLE;
        mDataSource = null;
        mOptions.clear();
        mPositionMs = 0;
        mDurationMs = 0;
        mSpeed = 1.0f;
        mAudioCodec = null;
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
    }

    @Override
    public int getVideoWidth() {
        return 0;
    }

    @Override
    public int getVideoHeight() {
        return 0;
    }

    @Override
    public int getVideoSarNum() {
        return 0;
    }

    @Override
    public int getVideoSarDen() {
        return 0;
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    @Override
    public void setAudioStreamType(int streamtype) {
    }

    @Override
    public void setWakeMode(Context context, int mode) {
    }

    @Override
    public void setLooping(boolean looping) {
        mLooping = looping;
        scheduleCompletion();
    }

    @Override
    public boolean isLooping() {
        return mLooping;
    }
}
