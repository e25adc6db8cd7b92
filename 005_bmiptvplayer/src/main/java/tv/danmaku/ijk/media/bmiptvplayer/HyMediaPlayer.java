/*
 * Wraps one of three playback engines behind a single player API and picks the engine for each
 * data source from a strategy returned by HyMediaPlayerManager, rebuilding the inner player when
 * that choice changes. A setDataSource call looks up the strategy, recreates the engine if needed,
 * applies Ijk options, then hands the source on. prepareAsync, start, pause, seekTo, stop, reset
 * and release forward to the engine and move MEDIA_STATE. Engine events arrive in
 * MediaPlayerListenerHolder, which updates MEDIA_STATE, reports to SoftDetectorUtil for
 * non-Android engines and re-emits them through the inherited notify methods. MEDIA_STATE gates
 * getCurrentPosition and getDuration, so callers are expected to go setDataSource, prepareAsync,
 * then start.
 */
package tv.danmaku.ijk.media.bmiptvplayer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Map;

import tv.danmaku.ijk.media.bmiptvplayer.bean.MediaPlayerStrategyBean;
import tv.danmaku.ijk.media.bmiptvplayer.exo.IjkExoMediaPlayer;
import tv.danmaku.ijk.media.bmiptvplayer.misc.IAndroidIO;
import tv.danmaku.ijk.media.bmiptvplayer.misc.IMediaDataSource;
import tv.danmaku.ijk.media.bmiptvplayer.misc.IjkTrackInfo;
import tv.danmaku.ijk.media.bmiptvplayer.pragma.DebugLog;
import tv.danmaku.ijk.media.bmiptvplayer.softdetector.SoftDetectorUtil;

public final class HyMediaPlayer extends AbstractMediaPlayer {
    /**
     * An instance field, so every player logs under "@@" plus its simple class name.
     */
    private final String TAG = "@@" + this.getClass().getSimpleName();

    /**
     * The active engine. createPlayer replaces it, and the Ijk-only methods cast it to
     * IjkMediaPlayer whenever mPlayerType is neither 1 nor 3.
     */
    private IMediaPlayer mInternalPlayer = null;
    /**
     * Created once and reused for every engine that createPlayer builds, so callbacks from a
     * rebuilt engine reach the same adapter and the same outer player.
     */
    private MediaPlayerListenerHolder mInternalListenerAdapter = null;

    private static String mVersion = "Sample-Player-1.2.15-1217c1c";

    // 1 = Android MediaPlayer, 3 = Exo, anything else (0, 2) = Ijk
    private int mPlayerType;
    /**
     * Read only by initOptions. A value above 1 selects the large-buffer option set, and anything
     * else selects the accurate-seek set.
     */
    private int mStreamType = 0;
    /**
     * Starts at DEAD until createPlayer sets IDLE. The numeric order matters: getCurrentPosition
     * and getDuration test "< PREPARED (6)". That means DEAD (2), IDLE (3), INITIALIZED (4) and
     * PREPARING (5) all give 0, while PREPARED and every later state, including STOPPED (11) and
     * PLAYCOMPLETED (12), query the engine.
     */
    private int MEDIA_STATE = MEDIA_STATE_DEAD;
    private static final int MEDIA_STATE_DEAD = 2; //  Player died due to a serious error

    private static final int MEDIA_STATE_IDLE = 3;  // idle
    private static final int MEDIA_STATE_INITIALIZED = 4; // dataSource set
    private static final int MEDIA_STATE_PREPARING = 5; //  prepareAsync
    private static final int MEDIA_STATE_PREPARED = 6; // The player is prepared
    private static final int MEDIA_STATE_STARTED = 7; // start
    private static final int MEDIA_STATE_PAUSE = 8; //pause

    private static final int MEDIA_STATE_SEEKED = 9;  // seek the start time
    private static final int MEDIA_STATE_SEEKCOMPLETED = 10;  // seek completed

    private static final int MEDIA_STATE_STOPPED = 11; //The media player has been stopped
    private static final int MEDIA_STATE_PLAYCOMPLETED = 12; // broadcasting has been completed


    /**
     * Native log levels. initOptions uses only DEFAULT and UNKNOWN, chosen by
     * DebugLog.ENABLE_VERBOSE.
     */
    public static final int IJK_LOG_UNKNOWN = 0;
    public static final int IJK_LOG_DEFAULT = 1;

    public static final int IJK_LOG_VERBOSE = 2;
    public static final int IJK_LOG_DEBUG = 3;
    public static final int IJK_LOG_INFO = 4;
    public static final int IJK_LOG_WARN = 5;
    public static final int IJK_LOG_ERROR = 6;
    public static final int IJK_LOG_FATAL = 7;
    public static final int IJK_LOG_SILENT = 8;

    /**
     * Category ids passed as the first argument of setOption. Strategy option entries carry the
     * same kind of id in bean.category.
     */
    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_CODEC = 2;
    public static final int OPT_CATEGORY_SWS = 3;
    public static final int OPT_CATEGORY_PLAYER = 4;

    /**
     * Values for the "overlay-format" option. initOptions sets RV32 in both of its branches.
     */
    public static final int SDL_FCC_YV12              = 0x32315659; // YV12
    public static final int SDL_FCC_RV16              = 0x36315652; // RGB565
    public static final int SDL_FCC_RV32              = 0x32335652; // RGBX--
    /**
     * Built only in the Ijk branch of createPlayer and bound to that IjkMediaPlayer instance. It
     * stays null until an Ijk engine has been created, which is why most callers check it for
     * null.
     */
    private SoftDetectorUtil softDetectorUtil;
    /**
     * Filled in by onVideoSizeChanged. The public size getters ask the engine directly instead of
     * reading these fields.
     */
    private int mVideoWidth;
    private int mVideoHeight;

    private int mVideoSarNum;
    private int mVideoSarDen;

    private Context mContext;
    private boolean mbIslive = false;
    /**
     * The last source string, also used as the key for the strategy lookup. The FileDescriptor and
     * IMediaDataSource overloads leave it unchanged.
     */
    private String mDataSource;
    /**
     * Kept so that createPlayer can reattach it to a rebuilt engine. A null argument to
     * setDisplay or setSurface clears it.
     */
    private Surface mVideoSurface;

    public HyMediaPlayer(Context context) {
        // Type 0 falls into the Ijk branch of createPlayer.
        this(context, 0);
    }

    public HyMediaPlayer(Context context, int playerType) {
        mContext = context;
        mPlayerType = playerType;
        createPlayer(mPlayerType);
    }

    /**
     * Builds the engine for playerType: 1 gives the Android player, 3 gives Exo, and every other
     * value (0, 2 or an unknown strategy id) gives Ijk together with a new SoftDetectorUtil. The
     * engine it replaces is released, and the cached surface goes to the new one. It then wires
     * the shared adapter to the engine and sets MEDIA_STATE to IDLE, so a player rebuilt partway
     * through must be given its source again.
     */
    private void createPlayer(int playerType) {
        DebugLog.initShowLog(mContext);
        DebugLog.i(TAG, "Create HyMediaPlayer [version: " + mVersion + "], with type: " + playerType);
        if (mInternalPlayer != null) {
            mInternalPlayer.release();
        }

        if (playerType == 1) {
            mInternalPlayer = new AndroidMediaPlayer();
        } else if (playerType == 3) {
            mInternalPlayer = new IjkExoMediaPlayer(mContext);
        } else {
            mInternalPlayer = new IjkMediaPlayer();
            softDetectorUtil = new SoftDetectorUtil((IjkMediaPlayer) mInternalPlayer, mContext);
        }
        if (mVideoSurface != null) {
            DebugLog.i(TAG, "重新创建播放器重新setSurface");
            mInternalPlayer.setSurface(mVideoSurface);
        }

        if (mInternalListenerAdapter == null) {
            mInternalListenerAdapter = new MediaPlayerListenerHolder(this);
        }

        // This has to run for every new engine. Without it the new engine's prepare, error and
        // info events would never reach this player's listeners.
        attachInternalListeners();
        MEDIA_STATE = MEDIA_STATE_IDLE;
    }

    private void attachInternalListeners() {
        mInternalPlayer.setOnPreparedListener(mInternalListenerAdapter);
        mInternalPlayer.setOnBufferingUpdateListener(mInternalListenerAdapter);
        mInternalPlayer.setOnCompletionListener(mInternalListenerAdapter);
        mInternalPlayer.setOnSeekCompleteListener(mInternalListenerAdapter);
        mInternalPlayer.setOnVideoSizeChangedListener(mInternalListenerAdapter);
        mInternalPlayer.setOnErrorListener(mInternalListenerAdapter);
        mInternalPlayer.setOnInfoListener(mInternalListenerAdapter);
        mInternalPlayer.setOnTimedTextListener(mInternalListenerAdapter);
    }


    @Override
    public void setDisplay(SurfaceHolder sh) {
        DebugLog.i(TAG, "setDisplay " + sh);
        // A null holder is forwarded to the engine and clears the cached surface.
        mVideoSurface = sh != null ? sh.getSurface() : null;
        DebugLog.i(TAG,"setDisplay surface:"+mVideoSurface);
        if (mInternalPlayer != null) {
            mInternalPlayer.setDisplay(sh);
        }
    }

    @Override
    public void setSurface(Surface surface) {
        DebugLog.i(TAG,"setSurface surface:"+surface);
        mVideoSurface = surface;
        if (mInternalPlayer != null) {
            mInternalPlayer.setSurface(surface);
        }
    }

    @Override
    public void setDataSource(Context context, Uri uri) throws IOException, IllegalArgumentException,
            SecurityException, IllegalStateException {
        DebugLog.i(TAG, "setDataSource:" + uri.toString());
        mDataSource = uri.toString();

        // The strategy is looked up with the stored context and the source string, not with the
        // context passed in.
        MediaPlayerStrategyBean strategyBean = HyMediaPlayerManager.getInstance().requestStrategy(mContext, mDataSource);
        // A missing bean or a missing id falls back to 0, the default Ijk engine.
        int strategyId = 0;
        if (strategyBean != null && strategyBean.strategyId != null) {
            strategyId = strategyBean.strategyId;
        }

        // The engine is rebuilt only when the strategy id differs or no engine exists. For
        // example, current type 0 with strategy 3 calls createPlayer(3), skips initOptions and
        // passes the URI to Exo. With the same id the existing engine and its state are kept.
        if (mPlayerType != strategyId || mInternalPlayer == null) {
            mPlayerType = strategyId;
            createPlayer(mPlayerType);
        }

        if (mInternalPlayer != null) {
            // For Ijk types the options are applied and the prepare intent is sent before the
            // source is handed to the engine, so the options are in place when the source is
            // opened.
            if (mPlayerType == 0 || mPlayerType == 2) {
                initOptions(strategyBean);
                softDetectorUtil.sendPlayPrepareIntent();
            }
            mInternalPlayer.setDataSource(context, uri);
            MEDIA_STATE = MEDIA_STATE_INITIALIZED;
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void setDataSource(Context context, Uri uri, Map<String, String> headers)
            throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        mDataSource = uri.toString();
        DebugLog.i(TAG, "setDataSource(Context, Uri, headers):" + mDataSource);

        MediaPlayerStrategyBean strategyBean = HyMediaPlayerManager.getInstance().requestStrategy(mContext, mDataSource);
        int strategyId = 0;
        if (strategyBean != null && strategyBean.strategyId != null) {
            strategyId = strategyBean.strategyId;
        }

        // Same selection rule as the Uri-only overload. The headers are forwarded unchanged to
        // whichever engine results.
        if (mPlayerType != strategyId || mInternalPlayer == null) {
            mPlayerType = strategyId;
            createPlayer(mPlayerType);
        }

        if (mInternalPlayer != null) {
            if (mPlayerType == 0 || mPlayerType == 2) {
                initOptions(strategyBean);
                softDetectorUtil.sendPlayPrepareIntent();
            }
            mInternalPlayer.setDataSource(context, uri, headers);
            MEDIA_STATE = MEDIA_STATE_INITIALIZED;
        }
    }

    @Override
    public void setDataSource(String path) throws IOException,
            IllegalArgumentException, SecurityException, IllegalStateException {
        mDataSource = path;
        DebugLog.i(TAG, "setDataSource(String path):" + mDataSource);

        MediaPlayerStrategyBean strategyBean = HyMediaPlayerManager.getInstance().requestStrategy(mContext, mDataSource);
        int strategyId = 0;
        if (strategyBean != null && strategyBean.strategyId != null) {
            strategyId = strategyBean.strategyId;
        }

        // Same strategy and rebuild rule as the Uri overloads, keyed on the raw path.
        if (mPlayerType != strategyId || mInternalPlayer == null) {
            mPlayerType = strategyId;
            createPlayer(mPlayerType);
        }

        if (mInternalPlayer != null) {
            if (mPlayerType == 0 || mPlayerType == 2) {
                initOptions(strategyBean);
                softDetectorUtil.sendPlayPrepareIntent();
            }
            mInternalPlayer.setDataSource(path);
            MEDIA_STATE = MEDIA_STATE_INITIALIZED;
        }
    }

    public void setDataSource(String path, int streamType) throws IOException,
            IllegalArgumentException, SecurityException, IllegalStateException {
        // Returns without doing anything for Android and Exo engines. For Ijk it goes through
        // setDataSource(path), which repeats the strategy lookup and may still replace the engine.
        if (mInternalPlayer == null || mPlayerType == 1 || mPlayerType == 3) {
            return;
        }

        DebugLog.i(TAG, "setDataSource with stream type: " + streamType);
        mStreamType = streamType;
        setDataSource(path);
        MEDIA_STATE = MEDIA_STATE_INITIALIZED;
    }

    /**
     * Configures the Ijk engine in three layers. It first sets the log level. Type 2 then gets a
     * short fixed set and returns early, so strategy options are never applied for type 2. Other
     * types get the default set, then one of two stream-dependent sets chosen by mStreamType, then
     * the strategy's own options last.
     */
    private void initOptions(MediaPlayerStrategyBean strategyBean) {
        if (mInternalPlayer == null || mPlayerType == 1 || mPlayerType == 3) {
            return;
        }

        final IjkMediaPlayer mediaPlayer = (IjkMediaPlayer) mInternalPlayer;

        // ENABLE_VERBOSE equal to 1 selects IJK_LOG_DEFAULT. Any other value selects
        // IJK_LOG_UNKNOWN.
        if (DebugLog.ENABLE_VERBOSE == 1) {
            mediaPlayer.native_setLogLevel(IJK_LOG_DEFAULT);
        } else {
            mediaPlayer.native_setLogLevel(IJK_LOG_UNKNOWN);
        }

        DebugLog.i(TAG, "initOption\n");
        if (mDataSource != null && !mDataSource.isEmpty()) {
            if (mDataSource.startsWith("rtsp://")) {
            }
        }
        if (mPlayerType == 2) {
            DebugLog.i(TAG, "initOption for special case\n");
            mediaPlayer.setOption(OPT_CATEGORY_PLAYER, "mediacodec", 0);
            mediaPlayer.setOption(OPT_CATEGORY_PLAYER, "framedrop",  60);
            mediaPlayer.setOption(OPT_CATEGORY_PLAYER, "mediacodec-all-videos", 0);
            mediaPlayer.setOption(OPT_CATEGORY_FORMAT, "http-detect-range-support", 0);
            mediaPlayer.setOption(OPT_CATEGORY_CODEC, "skip_loop_filter", 48);
            mediaPlayer.setOption(OPT_CATEGORY_PLAYER, "overlay-format", SDL_FCC_RV32);
            return;
        }

        // The default set: hardware decoding for all videos, "nobuffer" format flags, staged
        // high-water marks of 100, 1000 and 5000 ms, and no auto-start after preparing, so
        // playback waits for start().
        mediaPlayer.setOption(OPT_CATEGORY_PLAYER, "soundtouch", 1);
        mediaPlayer.setOption(OPT_CATEGORY_FORMAT, "http-detect-range-support", 0);

        mediaPlayer.setOption(OPT_CATEGORY_PLAYER, "mediacodec", 1);
        mediaPlayer.setOption(OPT_CATEGORY_PLAYER, "mediacodec-all-videos", 1);
        mediaPlayer.setOption(OPT_CATEGORY_PLAYER, "fps", 25);

        mediaPlayer.setOption(OPT_CATEGORY_CODEC, "skip_loop_filter", 48);
        mediaPlayer.setOption(OPT_CATEGORY_PLAYER, "overlay-format", SDL_FCC_RV32);

        mediaPlayer.setOption(OPT_CATEGORY_FORMAT, "fflags", "nobuffer");
        mediaPlayer.setOption(OPT_CATEGORY_PLAYER, "start-on-prepared", 0);

        mediaPlayer.setOption(OPT_CATEGORY_FORMAT, "dns_cache_clear", 1);

        mediaPlayer.setOption(OPT_CATEGORY_FORMAT, "flush_packets", 1);
        mediaPlayer.setOption(OPT_CATEGORY_FORMAT, "reconnect", 1);

        mediaPlayer.setOption(OPT_CATEGORY_FORMAT, "dns_cache_clear", 1);
        mediaPlayer.setOption(OPT_CATEGORY_PLAYER, "max-fps",50);

        mediaPlayer.setOption(OPT_CATEGORY_FORMAT, "analyzeduration", 1200000);
        mediaPlayer.setOption(OPT_CATEGORY_PLAYER, "first-high-water-mark-ms", 100);
        mediaPlayer.setOption(OPT_CATEGORY_PLAYER, "next-high-water-mark-ms", 1000);

        mediaPlayer.setOption(OPT_CATEGORY_PLAYER, "last-high-water-mark-ms", 5000);
        // Above 1 selects large buffers, unlimited probing and no packet buffering. Otherwise
        // accurate seek and "fastseek" are enabled, with packet buffering on and frame dropping
        // set to 2. The "fflags" and "analyzeduration" values set here are written after the
        // earlier defaults of the same name.
        if (mStreamType>1) {
            mediaPlayer.setOption(OPT_CATEGORY_FORMAT, "buffer_size", 1024000L);
            mediaPlayer.setOption(OPT_CATEGORY_PLAYER, "packet-buffering", 0);
            mediaPlayer.setOption(OPT_CATEGORY_PLAYER, "infbuf", 1);
            mediaPlayer.setOption(OPT_CATEGORY_FORMAT, "probesize", "2147483647");
            mediaPlayer.setOption(OPT_CATEGORY_FORMAT, "analyzeduration", "2147483647");
        } else {
            mediaPlayer.setOption(OPT_CATEGORY_PLAYER, "enable-accurate-seek", 1);
            mediaPlayer.setOption(OPT_CATEGORY_FORMAT, "fflags", "fastseek");
            mediaPlayer.setOption(OPT_CATEGORY_PLAYER, "packet-buffering", 1);
            mediaPlayer.setOption(OPT_CATEGORY_PLAYER, "infbuf", 0);
            mediaPlayer.setOption(OPT_CATEGORY_PLAYER, "framedrop", 2);
        }

        // Strategy options are set after all built-in defaults. String values pass through as they
        // are. Integer, Long and Double values go through their text form to a double and are then
        // truncated to long: Integer 48 becomes 48L and Double 1.9 becomes 1L. Values of any other
        // type, or null, are skipped silently.
        if (strategyBean != null && strategyBean.options != null) {
            for (MediaPlayerStrategyBean.OptionBean bean : strategyBean.options) {
                if (bean.value instanceof String) {
                    mediaPlayer.setOption(bean.category, bean.name, (String) bean.value);
                } else if (bean.value instanceof Double || bean.value instanceof Integer || bean.value instanceof Long) {
                    mediaPlayer.setOption(bean.category, bean.name, (long)Double.parseDouble(bean.value + ""));
                }
            }
        }
    }

    public void setDataSource(String path, Map<String, String> headers)
            throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        DebugLog.i(TAG, "setDataSource with header:" + path);
        mDataSource = path;

        MediaPlayerStrategyBean strategyBean = HyMediaPlayerManager.getInstance().requestStrategy(mContext, mDataSource);
        int strategyId = 0;
        if (strategyBean != null && strategyBean.strategyId != null) {
            strategyId = strategyBean.strategyId;
        }
        if (mPlayerType != strategyId || mInternalPlayer == null) {
            mPlayerType = strategyId;
            createPlayer(mPlayerType);
        }

        if (mInternalPlayer != null) {
            // Each engine takes the path its own way: Android gets a Uri with the headers, Exo
            // gets a Uri with the headers dropped, and Ijk gets the raw path and headers after
            // initOptions. Only here is the detector intent sent after the source and guarded by a
            // null check.
            if (mPlayerType == 1) {
                mInternalPlayer.setDataSource(mContext, Uri.parse(path), headers);
            } else if (mPlayerType == 3) {
                mInternalPlayer.setDataSource(mContext, Uri.parse(path));
            } else {
                initOptions(strategyBean);
                ((IjkMediaPlayer)mInternalPlayer).setDataSource(path, headers);
                if (softDetectorUtil != null) {
                    softDetectorUtil.sendPlayPrepareIntent();
                }
            }
            MEDIA_STATE = MEDIA_STATE_INITIALIZED;
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    @Override
    public void setDataSource(FileDescriptor fd)
            throws IOException, IllegalArgumentException, IllegalStateException {
        DebugLog.i(TAG, "setDataSource FileDescriptor");
        // No strategy lookup is done for descriptors. The current engine is kept, and if none
        // exists the call returns silently with MEDIA_STATE unchanged.
        if (mInternalPlayer == null) {
            return;
        }
        mInternalPlayer.setDataSource(fd);
        // The order is reversed from the URI overloads: the source is set first, then
        // initOptions(null) applies the built-in defaults only.
        if (mPlayerType != 1 && mPlayerType != 3) {
            initOptions(null);
            softDetectorUtil.sendPlayPrepareIntent();
        }
        MEDIA_STATE = MEDIA_STATE_INITIALIZED;
    }

    private void setDataSource(FileDescriptor fd, long offset, long length)
            throws IOException, IllegalArgumentException, IllegalStateException {
        setDataSource(fd);
    }

    @Override
    public void setDataSource(IMediaDataSource mediaDataSource)
            throws IllegalArgumentException, SecurityException, IllegalStateException {
        DebugLog.i(TAG, "setDataSource IMediaDataSource");
        // The Android engine accepts a media data source only from API 23 (M) onward. On older
        // devices this falls back to Ijk, and releasing the engine forces the createPlayer call
        // below. No options are applied on this path.
        if ((mPlayerType == 1) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)) {
            mPlayerType = 0;
            mInternalPlayer.release();
            mInternalPlayer = null;
        }
        if (mInternalPlayer == null) {
            createPlayer(mPlayerType);
        }
        if (mPlayerType == 0 || mPlayerType == 2) {
            softDetectorUtil.sendPlayPrepareIntent();
        }
        mInternalPlayer.setDataSource(mediaDataSource);
        MEDIA_STATE = MEDIA_STATE_INITIALIZED;
    }

    public void setAndroidIOCallback(IAndroidIO androidIO)
            throws IllegalArgumentException, SecurityException, IllegalStateException {
        if (mInternalPlayer == null || mPlayerType == 1 || mPlayerType == 3) {
            return;
        }
        ((IjkMediaPlayer)mInternalPlayer).setAndroidIOCallback(androidIO);
    }

    @Override
    public String getDataSource() {
        return mDataSource;
    }

    /**
     * Returns the surface last given through setDisplay or setSurface, null once cleared, even
     * after the engine has changed.
     */
    public Surface getVideoSurface() {
        return mVideoSurface;
    }

    @Override
    public void prepareAsync() throws IllegalStateException {
        DebugLog.i(TAG, "prepareAsync ");

        if (mInternalPlayer == null) {
            return;
        }

        // MEDIA_STATE becomes PREPARING, not PREPARED. Position and duration stay 0 until the
        // engine's onPrepared callback fires.
        mInternalPlayer.prepareAsync();
        MEDIA_STATE = MEDIA_STATE_PREPARING;
    }

    @Override
    public void start() throws IllegalStateException {
        DebugLog.i(TAG, "start ");

        if (mInternalPlayer == null) {
            return;
        }

        // For non-Android engines the startup and resume intents go to the detector before the
        // engine is started.
        if (mPlayerType != 1 && softDetectorUtil != null) {
            softDetectorUtil.sendPlayStartupIntent();
            softDetectorUtil.sendResumeMessageIntent();
        }

        mInternalPlayer.start();

        // The manager is told about the start together with the engine instance currently in use.
        HyMediaPlayerManager.getInstance().start(mContext, mInternalPlayer);
        MEDIA_STATE = MEDIA_STATE_STARTED;
    }

    @Override
    public void stop() throws IllegalStateException {
        DebugLog.i(TAG, "stop ");

        if (mInternalPlayer == null) {
            return;
        }

        mInternalPlayer.stop();
        // The manager is notified after the engine stops. STOPPED (11) is above PREPARED, so
        // position and duration still query the engine afterwards.
        HyMediaPlayerManager.getInstance().stop();
        MEDIA_STATE = MEDIA_STATE_STOPPED;
    }

    @Override
    public void pause() throws IllegalStateException {
        DebugLog.i(TAG, "pause ");

        if (mInternalPlayer == null) {
            return;
        }

        // The pause intent is sent before the engine pauses.
        if (mPlayerType != 1 && softDetectorUtil != null) {
            softDetectorUtil.sendPauseMessageIntent();
        }
        mInternalPlayer.pause();
        MEDIA_STATE = MEDIA_STATE_PAUSE;
    }

    @Override
    @SuppressLint("Wakelock")
    public void setWakeMode(Context context, int mode) {
        if (mInternalPlayer == null) {
            return;
        }

        mInternalPlayer.setWakeMode(context, mode);
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        if (mInternalPlayer == null) {
            return;
        }

        mInternalPlayer.setScreenOnWhilePlaying(screenOn);
    }

    @Override
    public IjkTrackInfo[] getTrackInfo() {
        if (mInternalPlayer == null) {
            return null;
        }
        return mInternalPlayer.getTrackInfo();
    }

    @Override
    public int getVideoWidth() {
        if (mInternalPlayer == null) {
            return 0;
        }

        return mInternalPlayer.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        if (mInternalPlayer == null) {
            return 0;
        }

        return mInternalPlayer.getVideoHeight();
    }

    @Override
    public int getVideoSarNum() {
        // Sample aspect values come from the engine only for the Android player. The other engines
        // report 0 here, even though onVideoSizeChanged receives their values.
        if (mInternalPlayer == null || mPlayerType != 1) {
            return 0;
        }
        return mInternalPlayer.getVideoSarNum();
    }

    @Override
    public int getVideoSarDen() {
        if (mInternalPlayer == null || mPlayerType != 1) {
            return 0;
        }
        return mInternalPlayer.getVideoSarDen();
    }

    @Override
    public boolean isPlaying() {
        // An IllegalStateException from the engine is logged and reported as not playing.
        try {
            return mInternalPlayer.isPlaying();
        } catch (IllegalStateException e) {
            DebugLog.printStackTrace(e);
        }

        return false;
    }

    @Override
    public void seekTo(final long msec) throws IllegalStateException {
        DebugLog.i(TAG, "MEDIA_SEEK_START: " + msec);
        if (mInternalPlayer == null) {
            return;
        }

        if (mPlayerType != 1) {
        }

        // When the manager's SEEK_SLEEP_MSEC is positive, the seek is posted to a Handler built on
        // the calling thread's Looper and runs after that delay. onInfo code 10050 sets the delay
        // to 100 ms. The detector intent and the SEEKED state below are set at once, before a
        // delayed seek actually runs.
        if (HyMediaPlayerManager.SEEK_SLEEP_MSEC > 0) {
            new Handler().postDelayed(() -> {
                DebugLog.i(TAG, "MEDIA_SEEK_START2: " + msec);
                mInternalPlayer.seekTo(msec);
            }, HyMediaPlayerManager.SEEK_SLEEP_MSEC);
        } else {
            mInternalPlayer.seekTo(msec);
        }

        if (mPlayerType != 1 && softDetectorUtil != null) {
            softDetectorUtil.sendSeekStartIntent();
        }
        MEDIA_STATE = MEDIA_STATE_SEEKED;
    }

    @Override
    public long getCurrentPosition() {
        DebugLog.i(TAG, "getCurrentPosition");
        // Gated by the numeric state order, so any state below PREPARED, including DEAD after
        // release, returns 0 without touching the engine.
        if (MEDIA_STATE < MEDIA_STATE_PREPARED) {
            DebugLog.i(TAG, "getCurrentPosition return0 MEDIA_STATE=" + MEDIA_STATE);
            return 0;
        }
        try {
            long currentPosition = mInternalPlayer.getCurrentPosition();
            DebugLog.i(TAG, "getCurrentPosition: " + currentPosition);
            return currentPosition;
        } catch (IllegalStateException e) {
            DebugLog.printStackTrace(e);
        }

        return 0;
    }

    @Override
    public long getDuration() {
        DebugLog.i(TAG, "getDuration");
        if (MEDIA_STATE < MEDIA_STATE_PREPARED) {
            DebugLog.i(TAG, "getDuration return0 MEDIA_STATE=" + MEDIA_STATE);
            return 0;
        }

        try {
            // Android and Exo report the engine's duration directly. Ijk takes the larger of the
            // engine duration and the metadata duration converted from microseconds to
            // milliseconds. For example, an engine value of 0 with mDurationUS 125000000 gives
            // 125000 ms.
            if (mPlayerType == 1 || mPlayerType == 3) {
                long duration = mInternalPlayer.getDuration();
                DebugLog.i(TAG, "getDuration:" + duration);
                return duration;
            } else {
                long duration1 = mInternalPlayer.getDuration();
                long duration2 = mInternalPlayer.getMediaInfo().mMeta.mDurationUS;
                DebugLog.i(TAG, "getDuration: " + duration1 +" getMediaInfo: "+(duration2 / 1000));
                return Math.max(mInternalPlayer.getDuration(), mInternalPlayer.getMediaInfo().mMeta.mDurationUS / 1000);
            }
        } catch (IllegalStateException e) {
            DebugLog.printStackTrace(e);
        }
        return 0;
    }

    @Override
    public void release() {
        DebugLog.i(TAG, "release ");

        if (mInternalPlayer == null) {
            return;
        }

        // The quit intent is sent before the engine is released. The engine reference is kept, and
        // MEDIA_STATE becomes DEAD so position and duration return 0 from then on.
        if (mPlayerType != 1 && softDetectorUtil != null) {
            softDetectorUtil.sendPlayQuitIntent();
        }

        mInternalPlayer.release();
        // The inherited listeners are cleared, and the adapter is then wired back onto the same
        // engine instance.
        resetListeners();
        attachInternalListeners();

        HyMediaPlayerManager.getInstance().release(mContext);

        MEDIA_STATE = MEDIA_STATE_DEAD;
    }

    @Override
    public void reset() {
        DebugLog.i(TAG, "reset ");

        // Unlike the other forwarding methods there is no null check on the engine here. Only an
        // IllegalStateException from the engine's reset is caught.
        if (mPlayerType != 1 && softDetectorUtil != null) {
            softDetectorUtil.sendPlayQuitIntent();
        }
        try {
            mInternalPlayer.reset();
        } catch (IllegalStateException e) {
            DebugLog.printStackTrace(e);
        }
        resetListeners();
        attachInternalListeners();
        // The cached size is cleared and the state returns to IDLE, so a new setDataSource and
        // prepareAsync are needed before playback.
        mVideoWidth = 0;
        mVideoHeight = 0;
        MEDIA_STATE = MEDIA_STATE_IDLE;
    }

    @Override
    public void setLooping(boolean looping) {
        if (mInternalPlayer == null) {
            return;
        }

        mInternalPlayer.setLooping(looping);
    }

    @Override
    public boolean isLooping() {
        if (mInternalPlayer == null) {
            return false;
        }

        return mInternalPlayer.isLooping();
    }

    public void setSpeed(float speed) {
        DebugLog.i(TAG, "setSpeed:" + speed);
        // Speed works only on Ijk and only while the manager's OPEN_SPEED_FUNCTION is set.
        // Otherwise the call is ignored.
        if (mInternalPlayer == null || mPlayerType == 1 || mPlayerType == 3 || !HyMediaPlayerManager.OPEN_SPEED_FUNCTION) {
            return;
        }
        // round down to a multiple of 0.25, clamped to [0.25, 2.0]
        speed = (int)(speed / 0.25f) * 0.25f;
        // Examples: 1.3 gives 5.2, truncated to 5, so 1.25. 0.1 gives 0, raised to 0.25. 3.0 stays
        // 3.0 and is capped at 2.0.
        if (speed == 0.0f) {
            speed = 0.25f;
        }
        if(speed>2.0f){
            speed=2.0f;
        }
        ((IjkMediaPlayer)mInternalPlayer).setSpeed(speed);
    }

    public int isSupportSpeedChange() {
        DebugLog.i(TAG, "isSupportSpeedChange");
        // Reports 1 whatever the engine type or the speed flag, even in cases where setSpeed
        // ignores the call.
        return 1;
    }

    public float getSpeed() {
        // Gives 0.0 in exactly the cases where setSpeed ignores the call.
        if (mInternalPlayer == null || mPlayerType == 1 || mPlayerType == 3 || !HyMediaPlayerManager.OPEN_SPEED_FUNCTION) {
            return 0.0f;
        }
        float speed = ((IjkMediaPlayer)mInternalPlayer).getSpeed();
        DebugLog.i(TAG, "getSpeed :" + speed);
        return speed;
    }

    public int getVideoDecoder() {
        if (mInternalPlayer == null || mPlayerType == 1 || mPlayerType == 3) {
            return 0;
        }
        return ((IjkMediaPlayer)mInternalPlayer).getVideoDecoder();
    }

    public float getVideoOutputFramesPerSecond() {
        if (mInternalPlayer == null || mPlayerType == 1 || mPlayerType == 3) {
            return 0.0f;
        }
        // The rate is truncated through an int before it is returned as a float, so 24.97 fps is
        // reported as 24.0.
        return (int)((IjkMediaPlayer)mInternalPlayer).getVideoOutputFramesPerSecond();
    }

    public float getVideoDecodeFramesPerSecond() {
        if (mInternalPlayer == null || mPlayerType == 1 || mPlayerType == 3) {
            return 0.0f;
        }
        return (int)((IjkMediaPlayer)mInternalPlayer).getVideoDecodeFramesPerSecond();
    }

    public long getVideoCachedDuration() {
        // These cache getters return 0 for Android and Exo. For Ijk the value is passed through an
        // int cast before being widened to long.
        if (mInternalPlayer == null || mPlayerType == 1 || mPlayerType == 3) {
            return 0;
        }
        return (int)((IjkMediaPlayer)mInternalPlayer).getVideoCachedDuration();
    }

    public long getAudioCachedDuration() {
        if (mInternalPlayer == null || mPlayerType == 1 || mPlayerType == 3) {
            return 0;
        }
        return (int)((IjkMediaPlayer)mInternalPlayer).getAudioCachedDuration();
    }

    public long getVideoCachedBytes() {
        if (mInternalPlayer == null || mPlayerType == 1 || mPlayerType == 3) {
            return 0;
        }
        return (int)((IjkMediaPlayer)mInternalPlayer).getVideoCachedBytes();
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        if (mInternalPlayer == null) {
            return;
        }

        mInternalPlayer.setVolume(leftVolume, rightVolume);
    }

    @Override
    public int getAudioSessionId() {
        if (mInternalPlayer == null) {
            // -1 marks that no engine exists. Otherwise the engine's own session id is returned.
            return -1;
        }

        return mInternalPlayer.getAudioSessionId();
    }

    public IjkMediaPlayer getInnerPlayer() {
        // Null for Android and Exo. For other types it also returns null while no engine has been
        // created.
        if (mPlayerType == 1 || mPlayerType == 3) {
            return null;
        }

        return ((IjkMediaPlayer) (mInternalPlayer));
    }

    @Override
    public MediaInfo getMediaInfo() {
        // Only the Ijk engine's media info is exposed. getDuration relies on it for the Ijk types.
        if (mInternalPlayer == null || mPlayerType == 1 || mPlayerType == 3) {
            return null;
        }
        return mInternalPlayer.getMediaInfo();
    }

    @Override
    public void setLogEnabled(boolean enable) {
        // do nothing
    }

    @Override
    public boolean isPlayable() {
        // Always true, whatever the engine or state.
        return true;
    }

    public void setOption(int category, String name, String value) {
        // Effective only while an Ijk engine exists. A later setDataSource runs initOptions, and
        // may build a new engine if the strategy changes, so options set here before that call can
        // be overwritten or lost.
        if (mInternalPlayer == null || mPlayerType == 1 || mPlayerType == 3) {
            return;
        }

        ((IjkMediaPlayer) (mInternalPlayer)).setOption(category, name, value);
    }

    public void setOption(int category, String name, long value) {
        // Same rules as the string overload, for numeric values.
        if (mInternalPlayer == null || mPlayerType == 1 || mPlayerType == 3) {
            return;
        }

        ((IjkMediaPlayer) (mInternalPlayer)).setOption(category, name, value);
    }

    public Bundle getMediaMeta() {
        // Null for Android and Exo, or while no engine exists.
        if (mInternalPlayer == null || mPlayerType == 1 || mPlayerType == 3) {
            return null;
        }

        return ((IjkMediaPlayer) (mInternalPlayer)).getMediaMeta();
    }

    public static String getColorFormatName(int mediaCodecColorFormat) {
        // Static, so it can be used before any player is created. It delegates to IjkMediaPlayer.
        return IjkMediaPlayer.getColorFormatName(mediaCodecColorFormat);
    }

    @Override
    public void setAudioStreamType(int streamtype) {
        // do nothing
    }

    @Override
    public void setKeepInBackground(boolean keepInBackground) {
        // do nothing
    }

    public void httphookReconnect() {
        // Applies only to an Ijk engine and does nothing otherwise.
        if (mInternalPlayer == null || mPlayerType == 1 || mPlayerType == 3) {
            return;
        }

        ((IjkMediaPlayer)mInternalPlayer).httphookReconnect();
    }

    public void setCacheShare(int share) {
        // Ijk-only, like the reconnect hook above. It is ignored for Android and Exo.
        if (mInternalPlayer == null || mPlayerType == 1 || mPlayerType == 3) {
            return;
        }

        ((IjkMediaPlayer)mInternalPlayer).setCacheShare(share);
    }

    /**
     * Single adapter for every engine event. As an inner class it reads and writes the outer
     * player's fields directly (MEDIA_STATE, mPlayerType, softDetectorUtil, size fields). Some
     * callbacks notify through the outer instance and others through the weak reference.
     */
    private class MediaPlayerListenerHolder implements
            IMediaPlayer.OnPreparedListener,
            IMediaPlayer.OnCompletionListener,
            IMediaPlayer.OnBufferingUpdateListener,
            IMediaPlayer.OnSeekCompleteListener,
            IMediaPlayer.OnVideoSizeChangedListener,
            IMediaPlayer.OnErrorListener,
            IMediaPlayer.OnInfoListener,
            IMediaPlayer.OnTimedTextListener {
        /**
         * Refers to the same outer player the inner class already holds. The callbacks that go
         * through it call get() without a null check.
         */
        public final WeakReference<HyMediaPlayer> mWeakMediaPlayer;

        public MediaPlayerListenerHolder(HyMediaPlayer mp) {
            mWeakMediaPlayer = new WeakReference<HyMediaPlayer>(mp);
        }

        @Override
        public void onPrepared(IMediaPlayer mp) {
            // The state is set first so that getDuration and getCurrentPosition already return
            // real values inside listeners triggered below. The manager's onPrepared result
            // decides whether the detector intent and the prepared notification go out. The
            // network receiver starts in either case.
            MEDIA_STATE = MEDIA_STATE_PREPARED;
            DebugLog.i(TAG, "onPrepared!");
            if(HyMediaPlayerManager.getInstance().onPrepared(HyMediaPlayer.this)) {
                if (mPlayerType != 1 && softDetectorUtil != null) {
                    softDetectorUtil.sendPrepareCompletedIntent();
                }
                notifyOnPrepared();
            }
            HyMediaPlayerManager.getInstance().startNetWorkReceiver(mContext, HyMediaPlayer.this);
        }

        @Override
        public void onCompletion(IMediaPlayer mp) {
            // Sets PLAYCOMPLETED (12), above PREPARED, so position and duration are still read
            // from the engine after completion.
            MEDIA_STATE = MEDIA_STATE_PLAYCOMPLETED;
            notifyOnCompletion();
        }

        @Override
        public void onBufferingUpdate(IMediaPlayer mp, int percent) {
            // Clamps negative values and computes a ratio against the duration, but the listener
            // receives the original percent argument.
            long bufferPosition = percent;
            if (bufferPosition < 0) {
                bufferPosition = 0;
            }

            long per = 0;
            long duration = getDuration();
            if (duration > 0) {
                per = bufferPosition * 100 / duration;
            }

            if (per >= 100) {
                per = 100;
            }
            mWeakMediaPlayer.get().notifyOnBufferingUpdate(percent);
        }

        @Override
        public void onSeekComplete(IMediaPlayer mp) {
            // Sets SEEKCOMPLETED (10), which replaces the SEEKED state set by seekTo.
            MEDIA_STATE = MEDIA_STATE_SEEKCOMPLETED;
            DebugLog.i(TAG, "MEDIA_SEEK_COMPLETE\n");
            notifyOnSeekComplete();
        }

        @Override
        public void onVideoSizeChanged(IMediaPlayer mp, int width, int height,
                                       int sar_num, int sar_den) {
            // Caches the new geometry, then passes the same four values on to the listeners.
            mVideoWidth = width;
            mVideoHeight = height;
            mVideoSarNum = sar_num;
            mVideoSarDen = sar_den;
            notifyOnVideoSizeChanged(width, height, sar_num, sar_den);
        }

        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            DebugLog.e(TAG, "Error message: " + what);
            // The detector is told about every error from non-Android engines. If no error
            // listener reports the error as handled, a completion notification follows. Returning
            // true keeps the engine from sending a second completion.
            if (mPlayerType != 1 && softDetectorUtil != null) {
                softDetectorUtil.sendErrorMessageIntent();
            }
            if (!mWeakMediaPlayer.get().notifyOnError(what, extra)) {
                mWeakMediaPlayer.get().notifyOnCompletion();
            }
            return true;
        }

        @Override
        public boolean onInfo(IMediaPlayer mp, int what, int extra) {
            DebugLog.i(TAG, "onInfo. what: " + what + "   extra:"+extra);

            // Each code is logged and some are sent to the detector. notifyOnInfo then runs for
            // every code, handled or not.
            switch (what) {
                case MEDIA_INFO_BUFFERING_START:
                    DebugLog.i(TAG, "Info: MEDIA_INFO_BUFFERING_START\n");
                    if (mPlayerType != 1 && softDetectorUtil != null) {
                        softDetectorUtil.sendBufferStartIntent();
                    }
                    break;

                case 702: // buffering end
                    DebugLog.i(TAG, "Info: MEDIA_INFO_BUFFERING_END\n");
                    if (mPlayerType != 1 && softDetectorUtil != null) {
                        softDetectorUtil.sendBufferEndIntent();
                    }
                    break;

                case 10008: // video seek rendering start
                {
                    // getDuration here is subject to the state gate, so it logs 0 if the state is
                    // below PREPARED.
                    long duration = mWeakMediaPlayer.get().getDuration();
                    DebugLog.i(TAG, "Info: MEDIA_INFO_VIDEO_SEEK_RENDERING_START. Duration: " + duration);
                    if (mPlayerType != 1 && softDetectorUtil != null) {
                        softDetectorUtil.sendSeekEndIntent();
                        softDetectorUtil.sendPlayStartIntent();
                    }
                }
                break;

                case 10009: { // audio seek rendering start
                    long duration = mWeakMediaPlayer.get().getDuration();
                    DebugLog.i(TAG, "Info: MEDIA_INFO_AUDIO_SEEK_RENDERING_START. Duration: " + duration);
                }
                break;

                case MEDIA_INFO_VIDEO_RENDERING_START: {
                    long duration = mWeakMediaPlayer.get().getDuration();
                    DebugLog.i(TAG, "Info: MEDIA_INFO_VIDEO_RENDERING_START. Duration: " + duration);
                    if (mPlayerType != 1 && softDetectorUtil != null) {
                        softDetectorUtil.sendPlayStartIntent();
                    }
                }
                break;

                case 10100: // accurate seek complete
                {
                    long duration = mWeakMediaPlayer.get().getDuration();
                    DebugLog.i(TAG, "Info: MEDIA_INFO_MEDIA_ACCURATE_SEEK_COMPLETE. Duration: " + duration);
                }
                break;

                case 10050:
                    // The manager's delay is a class-level value, so after this event every later
                    // seekTo on any player waits 100 ms before seeking.
                    HyMediaPlayerManager.SEEK_SLEEP_MSEC = 100;
                    break;

                default:
                    break;
            }

            notifyOnInfo(what, extra);

            return false;
        }

        @Override
        public void onTimedText(IMediaPlayer mp, IjkTimedText text) {
            // Null text is forwarded as null. Otherwise only the text is kept, and the bounds are
            // replaced by a fixed 1 by 1 rectangle at the origin.
            if (text == null) {
                notifyOnTimedText(null);
            } else {
                IjkTimedText tex = new IjkTimedText(new Rect(0, 0, 1, 1), text.getText());
                notifyOnTimedText(tex);
            }
        }
    }

    /**
     * Returns the class-wide version string that createPlayer also writes to the log.
     */
    public String getVersion() {
        return mVersion;
    }
}
