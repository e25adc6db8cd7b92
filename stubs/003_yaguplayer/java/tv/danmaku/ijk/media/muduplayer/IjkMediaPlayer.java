// Stand-in for the ijkplayer fork's native IjkMediaPlayer (tv.danmaku.ijk.media.muduplayer), which
// can't be had. It decodes nothing, but keeps a player's state machine and answers from its input:
// the data source and its headers (a missing local file or an empty path ends in an error; a local
// WAV file plays for its real length, anything else as a live stream), the options, the surface
// and the calls made. Events are posted on the Looper of the thread that made it; with the
// start-on-prepared option (1 unless set to 0) it starts by itself once prepared.
package tv.danmaku.ijk.media.muduplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Surface;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

public class IjkMediaPlayer implements IMediaPlayer {
    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_CODEC = 2;
    public static final int OPT_CATEGORY_SWS = 3;
    public static final int OPT_CATEGORY_PLAYER = 4;
    public static final int SDL_FCC_RV32 = 0x32335652;

    private enum State { IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, COMPLETED, STOPPED, ERROR, END }

    private final Handler mHandler;
    private State mState = State.IDLE;
    private String mDataSource;
    private Map<String, String> mHeaders;
    private final Map<String, Object> mOptions = new HashMap<>();
    private Surface mSurface;
    private long mDurationMs;
    private long mPositionMs;
    private long mStartedAtMs;

    private OnPreparedListener mOnPreparedListener;
    private OnCompletionListener mOnCompletionListener;
    private OnErrorListener mOnErrorListener;
    private OnInfoListener mOnInfoListener;

    private final Runnable mCompletion = () -> {
        mPositionMs = mDurationMs;
        mState = State.COMPLETED;
        if (mOnCompletionListener != null) mOnCompletionListener.onCompletion(this);
    };

    public interface OnNativeInvokeListener {
        boolean onNativeInvoke(int what, Bundle args);
    }

    public IjkMediaPlayer(Context context) {
        mHandler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    }

    /**
     * Does nothing here, while the real player sets the native library's log level.
     */
    public static void native_setLogLevel(int level) {
    }

    public void setOption(int category, String name, long value) {
        mOptions.put(category + ":" + name, value);
    }

    public void setOption(int category, String name, String value) {
        mOptions.put(category + ":" + name, value);
    }

    public void setAudioStreamType(int streamType) {
    }

    public void setScreenOnWhilePlaying(boolean screenOn) {
    }

    public void setOnNativeInvokeListener(OnNativeInvokeListener listener) {
    }

    /**
     * The surface is only kept and nothing is drawn to it; the real player hands it to its native
     * video output.
     */
    public void setSurface(Surface surface) {
        mSurface = surface;
    }

    public void setDataSource(String path) throws IOException {
        if (mState != State.IDLE) throw new IllegalStateException("setDataSource in state " + mState);
        mDataSource = path;
        mState = State.INITIALIZED;
    }

    public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        setDataSource(uri.toString());
        mHeaders = headers == null ? null : new HashMap<>(headers);
    }

    public void prepareAsync() {
        if (mState != State.INITIALIZED && mState != State.STOPPED) {
            throw new IllegalStateException("prepareAsync in state " + mState);
        }
        mState = State.PREPARING;
        mHandler.post(() -> {
            boolean empty = TextUtils.isEmpty(mDataSource);
            File local = empty || (mDataSource.contains("://") && !mDataSource.startsWith("file://")) ? null
                    : new File(mDataSource.replaceFirst("^file://", ""));
            if (empty || (local != null && !local.isFile())) {
                mState = State.ERROR;
                if (mOnErrorListener != null) mOnErrorListener.onError(this, MEDIA_ERROR_IO, -2);
                return;
            }
            mDurationMs = local != null ? wavDurationMs(local) : 0;
            mPositionMs = 0;
            mState = State.PREPARED;
            if (mOnPreparedListener != null) mOnPreparedListener.onPrepared(this);
            if (mState == State.PREPARED && !"0".equals(String.valueOf(mOptions.get(OPT_CATEGORY_PLAYER + ":start-on-prepared")))) {
                start();
            }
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
        long byteRate = fields.getInt(28) & 0xffffffffL;
        return byteRate > 0 ? (fields.getInt(40) & 0xffffffffL) * 1000 / byteRate : 0;
    }

    public void start() {
        if (mState == State.COMPLETED) mPositionMs = 0;
        if (mState != State.PREPARED && mState != State.PAUSED && mState != State.COMPLETED) return;
        boolean first = mState == State.PREPARED;
        mState = State.STARTED;
        mStartedAtMs = SystemClock.uptimeMillis();
        if (mDurationMs > 0) mHandler.postDelayed(mCompletion, mDurationMs - mPositionMs);
        if (first) mHandler.post(() -> {
            if (mOnInfoListener != null) mOnInfoListener.onInfo(this, MEDIA_INFO_VIDEO_RENDERING_START, 0);
        });
    }

    public void pause() {
        if (mState == State.STARTED) mPositionMs = getCurrentPosition();
        if (mState == State.STARTED || mState == State.COMPLETED) mState = State.PAUSED;
        mHandler.removeCallbacks(mCompletion);
    }

    public void stop() {
        if (mState == State.END) throw new IllegalStateException("released");
        mHandler.removeCallbacksAndMessages(null);
        mState = State.STOPPED;
    }

    /** Back to idle: the source, its headers and the options are dropped, pending events too. */
    public void reset() {
        mHandler.removeCallbacksAndMessages(null);
        mState = State.IDLE;
        mDataSource = null;
        mHeaders = null;
        mOptions.clear();
    }

    public void release() {
        mHandler.removeCallbacksAndMessages(null);
        mState = State.END;
        mSurface = null;
    }

    public boolean isPlaying() {
        return mState == State.STARTED;
    }

    public long getCurrentPosition() {
        long position = mPositionMs + (mState == State.STARTED ? SystemClock.uptimeMillis() - mStartedAtMs : 0);
        return mDurationMs > 0 ? Math.min(position, mDurationMs) : position;
    }

    @Override
    public int getVideoWidth() {
        // Always 0 here because nothing is decoded, while the real player reports the decoded
        // video's size. The three getters below also give 0.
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

    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    /**
     * The listener is dropped, so buffering updates never arrive, unlike the real player, which
     * keeps and calls it. The seek-complete and video-size listeners below are dropped the same
     * way.
     */
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
    }

    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        mOnInfoListener = listener;
    }
}
