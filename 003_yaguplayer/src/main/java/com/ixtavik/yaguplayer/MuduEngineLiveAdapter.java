/*
 * Drives one IjkMediaPlayer engine and one TextureRenderView for live playback behind the
 * ILivePlayManager and ILivePlayer interfaces, with the int-returning control calls answering 1221
 * or a negative code. The constructor builds the engine with decoder options and the view with a
 * surface callback. startPlay then resets the engine, applies the options again, registers the
 * adapter's own engine callbacks, sets the source and prepares it asynchronously. Those callbacks
 * move mCurrentState (PREPARED, then PLAYING through start, or COMPLETED or ERROR) and forward
 * events to the caller's listeners. The surface callback attaches and detaches the engine as the
 * texture surface comes and goes, and while paused a captured frame is drawn back onto a recreated
 * surface.
 */
package com.ixtavik.yaguplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;
import android.view.View;

import androidx.annotation.NonNull;

import com.ixtavik.yaguplayer.live.ILivePlayManager;
import com.ixtavik.yaguplayer.live.ILivePlayer;
import com.ixtavik.yaguplayer.video.widget.media.IMediaController;
import com.ixtavik.yaguplayer.video.widget.media.IRenderView;
import com.ixtavik.yaguplayer.video.widget.media.TextureRenderView;

import java.io.IOException;
import java.util.Map;

import tv.danmaku.ijk.media.muduplayer.IMediaPlayer;
import tv.danmaku.ijk.media.muduplayer.IjkMediaPlayer;

public class MuduEngineLiveAdapter implements ILivePlayManager, ILivePlayer {
    private static final String TAG = MuduEngineLiveAdapter.class.getSimpleName();

    // all possible internal states
    public static final int STATE_ERROR = -1;
    /**
     * isInPlaybackState treats PREPARED, PLAYING, PAUSED and PLAYBACK_COMPLETED as playable;
     * ERROR, IDLE and PREPARING are not.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PREPARED = 2;
    public static final int STATE_PLAYING = 3;
    public static final int STATE_PAUSED = 4;
    public static final int STATE_PLAYBACK_COMPLETED = 5;

    // mCurrentState 播发视频播放器状态
    private int mCurrentState = STATE_IDLE;
    /**
     * Filled from the engine in the prepared and size-changed callbacks and zero until then;
     * onSurfaceChanged compares them with the new surface size.
     */
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;
    private int mVideoSarNum = 0;
    private int mVideoSarDen = 0;

    private Context mContext;
    private TextureRenderView mRenderView;
    /**
     * Created in onSurfaceCreated around the view's SurfaceTexture and released in
     * onSurfaceDestroyed; null while no surface exists.
     */
    private Surface mRenderSurface;
    private IMediaController mMediaController;
    /**
     * resume asks it for transient focus on the music stream, and the completion callback abandons
     * that focus.
     */
    private AudioManager mAudioManager;
    /**
     * Created once in the constructor and kept for every source; startPlay resets it instead of
     * creating a new engine, and destroy releases it.
     */
    private IjkMediaPlayer mIjkMediaPlayer;


    /**
     * Caller listeners, set through the setters below; each may be null and is checked before
     * every call.
     */
    private OnCompleteListener mOnCompletionListener;
    private OnPreparedListener mOnPreparedListener;
    private OnErrorListener mOnErrorListener;
    private OnInfoListener mOnInfoListener;
    private OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    private OnSnapShotListener mOnSnapShotListener;
    private LiveListener mLiveListener;


    /**
     * Field initializers, including the callback objects declared further down, run before this
     * body, so mShCallback is already set when initRenderView registers it. The engine is built
     * before the view, and the surface callback only finds an engine because of that order.
     */
    public MuduEngineLiveAdapter(Context context) {

        mContext = context.getApplicationContext();
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        initPlayer();
        mCurrentState = STATE_IDLE;
        initRenderView();
    }


    // 返回码：1221 成功，-201 无播放器，-203 无渲染层，-204 播放地址无效
    @Override
    public int setRenderRotation(RenderRotation rotation) {
        //视频画面，渲染方向配置
        if (null == mIjkMediaPlayer) {
            return -201;
        }
        if (null == mRenderView) {
            return -203;
        }

        // Only the view is rotated; the engine's output is unchanged.
        mRenderView.setVideoRotation(rotation.getRotation());
        return 1221;
    }

    @Override
    public int setAspectRatio(int aspectRatio) {
        //视频画面，宽高比参数配置
        if (null == mIjkMediaPlayer) {
            return -201;
        }
        if (null == mRenderView) {
            return -203;
        }
        // The value goes to the view unchanged; its meaning is defined by the render view.
        mRenderView.setAspectRatio(aspectRatio);

        return 1221;
    }

    @Override
    public int startPlay(String url) {
        //开始播放（url）
        if (null == mIjkMediaPlayer) {
            return -201;
        }
        if (null == mRenderView) {
            return -203;
        }
        try {
            // initVideo must run first: the reset inside it clears the previous source, so a
            // source set before it would be lost.
            initVideo();
            mIjkMediaPlayer.setDataSource(url);
            // prepareAsync returns at once. mCurrentState is not changed here; it becomes PREPARED
            // when the engine calls mPreparedListener, which then calls start.
            mIjkMediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            return -204;
        }
        return 1221;
    }

    @Override
    public int startPlay(Uri uri, Map<String, String> headers) {
        //开始播放（uri）
        if (null == mIjkMediaPlayer) {
            return -201;
        }
        if (null == mRenderView) {
            return -203;
        }
        try {
            initVideo();
            // The headers travel with the uri to the engine, which resolves the uri with the
            // application context.
            mIjkMediaPlayer.setDataSource(mContext, uri, headers);
            mIjkMediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            return -204;
        }

        return 1221;
    }

    @Override
    public int stopPlay() {
        //停止播放
        if (null == mIjkMediaPlayer) {
            return -201;
        }
        if (null == mRenderView) {
            return -203;
        }
        // Only the engine is stopped; mCurrentState keeps its previous value.
        mIjkMediaPlayer.stop();

        return 1221;
    }

    @Override
    public boolean isPlaying() {
        //播放器，是否在播放状态
        if (null == mIjkMediaPlayer) {
            return false;
        }
        if (null == mRenderView) {
            return false;
        }

        // Reads the engine's own flag, not mCurrentState, so it can disagree with isPaused.
        return mIjkMediaPlayer.isPlaying();
    }

    @Override
    public int pause() {
        //暂停
        if (null == mIjkMediaPlayer) {
            return -201;
        }
        if (null == mRenderView) {
            return -203;
        }
        // The engine is paused in any state, but the state and the pause cover change only from
        // PLAYING. Pausing while PREPARED leaves the state PREPARED and captures no frame.
        mIjkMediaPlayer.pause();
        if (mCurrentState == STATE_PLAYING) {
            mCurrentState = STATE_PAUSED;
            // Captures the current frame so onSurfaceCreated can draw it if the surface is
            // recreated while paused.
            updatePauseCover();
        }

        return 1221;
    }

    @Override
    public int resume() {
        //重新播放
        if (mAudioManager != null) {
            // Focus is requested before the null checks, so it is asked for even when -201 or -203
            // is returned.
            mAudioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }

        if (null == mIjkMediaPlayer) {
            return -201;
        }
        if (null == mRenderView) {
            return -203;
        }
        // Traces: PAUSED gives start and then PLAYING; PLAYBACK_COMPLETED is playable, so start
        // prepares again from the beginning; IDLE, PREPARING and ERROR skip start and prepare the
        // current source again.
        if (isInPlaybackState()) {
            start();
            if (mMediaController != null) {
                mMediaController.show();
            }
        } else {
            startPrepare();
        }
        return 1221;
    }


    @Override
    public int snapShot() {
        //快照
        if (null == mIjkMediaPlayer) {
            return -201;
        }
        if (null == mRenderView) {
            return -203;
        }

        //渲染层截屏
        Bitmap snapshot = null;
        // The view must be laid out, since Bitmap.createBitmap throws for a zero width or height.
        if (mRenderView instanceof TextureRenderView && mRenderView.getWidth() > 0 && mRenderView.getHeight() > 0) {
            //TextureView才可以
            snapshot = mRenderView.getBitmap(
                    Bitmap.createBitmap(
                            mRenderView.getWidth(),
                            mRenderView.getHeight(),
                            Bitmap.Config.RGB_565));
        }

        // Both listeners receive the same bitmap, and either may be null. The bitmap is null if
        // the view check fails or the view is not laid out yet.
        if (mLiveListener != null) {
            mLiveListener.onSnapShotComplete(this, snapshot);
        }
        if (mOnSnapShotListener != null) {
            mOnSnapShotListener.onSnapShot(snapshot);
        }
        return 1221;
    }

    @Override
    public void destroy() {
        //播放器销毁
        if (mIjkMediaPlayer != null) {
            mIjkMediaPlayer.setSurface(null);
            mIjkMediaPlayer.release();
        }

        if (mRenderView != null && mShCallback != null) {
            mRenderView.removeRenderCallback(mShCallback);
        }

        // The state must leave PAUSED before releasePauseCover, which recycles the bitmap only
        // when not paused; with the old order a paused adapter would keep its bitmap.
        mCurrentState = STATE_IDLE;
        // 释放暂停封面
        releasePauseCover();

        // The controller is only dropped here; nothing is called on it.
        if (mMediaController != null) {
            mMediaController = null;
        }

    }

    @Override
    public View getRenderView() {
        //获取渲染层
        return mRenderView;
    }

    @Override
    public void bindRenderView() {

    }

    /**
     * The controller is enabled in onPrepared, shown in resume and onPrepared, and hidden on
     * completion or error.
     */
    @Override
    public void bindMediaController(IMediaController controller) {
        //绑定UI控制器
        mMediaController = controller;
    }

    /**
     * Called after the state has become PLAYBACK_COMPLETED and the pause cover has been freed.
     */
    @Override
    public void setCompleteListener(OnCompleteListener listener) {
        //播放完成监听器赋值
        mOnCompletionListener = listener;
    }

    /**
     * Called right after the state becomes PREPARED and before the video size reaches the view; if
     * it starts playback itself, onPrepared does not start again.
     */
    @Override
    public void setPrepareListener(OnPreparedListener listener) {
        //播放准备就绪监听器赋值
        mOnPreparedListener = listener;
    }

    /**
     * Receives the width, height and sample aspect ratio exactly as the engine passed them to the
     * callback.
     */
    @Override
    public void setVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        //视频尺寸变化监听器赋值
        mOnVideoSizeChangedListener = listener;
    }

    /**
     * Its return value does not change the result: engine errors are reported as handled either
     * way.
     */
    @Override
    public void setErrorListener(OnErrorListener listener) {
        //播放器错误监听器赋值
        mOnErrorListener = listener;
    }

    /**
     * Receives every engine info event, after the adapter has handled rotation and event 10008,
     * with null as the last argument.
     */
    @Override
    public void setInfoListener(OnInfoListener listener) {
        //播放器信息监听赋值
        mOnInfoListener = listener;
    }

    /**
     * Receives the same bitmap snapShot builds, which may be null.
     */
    @Override
    public void setSnapShotListener(OnSnapShotListener listener) {

        mOnSnapShotListener = listener;
    }

    /**
     * Returns the player to idle for the new source, sets the options again (reset drops them),
     * keeps the screen on during playback and attaches all player callbacks. It runs on every
     * startPlay.
     */
    private void initVideo() {
        mIjkMediaPlayer.reset();
        initIJKVideoOption();

        //初始化视频播放，注册播放器回调
        mIjkMediaPlayer.setScreenOnWhilePlaying(true);
        // Each callback is one of the adapter's own fields; each updates mCurrentState or the view
        // before forwarding to the caller's listener.
        mIjkMediaPlayer.setOnPreparedListener(mPreparedListener);
        mIjkMediaPlayer.setOnVideoSizeChangedListener(mSizeChangedListener);
        mIjkMediaPlayer.setOnCompletionListener(mCompletionListener);
        mIjkMediaPlayer.setOnErrorListener(mErrorListener);
        mIjkMediaPlayer.setOnInfoListener(mInfoListener);
        mIjkMediaPlayer.setOnBufferingUpdateListener(mBufferingUpdateListener);
        mIjkMediaPlayer.setOnSeekCompleteListener(mSeekCompleteListener);


    }


    /**
     * Traces: PLAYBACK_COMPLETED prepares again and mPreparedListener starts it later; PREPARED,
     * PLAYING or PAUSED call the engine and set PLAYING; IDLE, PREPARING and ERROR do nothing. The
     * result is 1221 in every case, including when the engine throws.
     */
    public int start() {

        if (mCurrentState == STATE_PLAYBACK_COMPLETED) {
            //视频播放已完成后重新播放，从头进行
            startPrepare();
        } else if (isInPlaybackState()) {
            try {
                mIjkMediaPlayer.start();
                mCurrentState = STATE_PLAYING;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return 1221;
    }


    /**
     * Prepares the current source again; the prepared listener then starts it from the beginning.
     * Without a source the engine refuses, and the state stays.
     */
    private void startPrepare() {
        try {
            mIjkMediaPlayer.stop();
            mIjkMediaPlayer.prepareAsync();
            mCurrentState = STATE_PREPARING;
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Example: a null engine gives false in any state; with an engine, PAUSED gives true and
     * PREPARING gives false.
     */
    public boolean isInPlaybackState() {
        return (mIjkMediaPlayer != null
                && mCurrentState != STATE_ERROR
                && mCurrentState != STATE_IDLE
                && mCurrentState != STATE_PREPARING);
    }

    public boolean isError() {
        return mCurrentState == STATE_ERROR;
    }

    public boolean isPaused() {
        return mCurrentState == STATE_PAUSED;
    }


    /**
     * Called once from the constructor. Audio goes to the music stream, the same stream resume
     * requests focus for. The native invoke listener answers true for every event. Log level 6 is
     * set process-wide through the static call.
     */
    private void initPlayer() {
        mIjkMediaPlayer = new IjkMediaPlayer(mContext);
        mIjkMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mIjkMediaPlayer.setOnNativeInvokeListener(new IjkMediaPlayer.OnNativeInvokeListener() {

            @Override
            public boolean onNativeInvoke(int what, Bundle args) {
                return true;
            }
        });
        initIJKVideoOption();
        int level = 6;//verbose =2,debug=3,error=6
        IjkMediaPlayer.native_setLogLevel(level);
    }

    private void initIJKAudioOption() {
        // 音频配置
        mIjkMediaPlayer.setOption(
                IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                "start-on-prepared", 0);
        mIjkMediaPlayer.setOption(
                IjkMediaPlayer.OPT_CATEGORY_FORMAT,
                "http-detect-range-support", 1);
        mIjkMediaPlayer.setOption(
                IjkMediaPlayer.OPT_CATEGORY_FORMAT,
                "formatprobesize", 4096);
        //清除DNS解析缓存
        mIjkMediaPlayer.setOption(
                IjkMediaPlayer.OPT_CATEGORY_FORMAT,
                "dns_cache_clear", 1);

        //最大缓存10秒
        mIjkMediaPlayer.setOption(
                IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                "max_cached_duration", 10000);

        //断线重连
        mIjkMediaPlayer.setOption(
                IjkMediaPlayer.OPT_CATEGORY_FORMAT,
                "reconnect", 1);

        //精准seek
        mIjkMediaPlayer.setOption(
                IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                "enable-accurate-seek", 1);
        mIjkMediaPlayer.setOption(
                IjkMediaPlayer.OPT_CATEGORY_FORMAT,
                "fflags", "fastseek");
        mIjkMediaPlayer.setOption(
                IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                "max-buffer-size", 4096000);

        mIjkMediaPlayer.setOption(
                IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                "packet-buffering", 0);
        //禁用视频
        mIjkMediaPlayer.setOption(
                IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                "vn", 1);
        //关闭帧丢失
        mIjkMediaPlayer.setOption(
                IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                "framedrop", 0);

        mIjkMediaPlayer.setOption(
                IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                "min-frames", 2);
        mIjkMediaPlayer.setOption(
                IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                "soundtouch", 1);
    }


    /**
     * Applied at construction and again in initVideo after every reset, so each new source gets
     * the same set. Software decoding, RV32 overlay, no frame dropping, auto start after prepare,
     * a 30 fps cap, a 512000 buffer limit and reconnect are among the settings.
     */
    private void initIJKVideoOption() {
        // 关闭硬解码
        mIjkMediaPlayer.setOption(
                IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                "mediacodec", 0); //0-软解码,1-优先硬件解码

        mIjkMediaPlayer.setOption(
                IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                "mediacodec-auto-rotate", 0);

        mIjkMediaPlayer.setOption(
                IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                "mediacodec-handle-resolution-change", 0);

        mIjkMediaPlayer.setOption(
                IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                "opensles", 0);

        mIjkMediaPlayer.setOption(
                IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                "overlay-format", IjkMediaPlayer.SDL_FCC_RV32); //v_format-rgb32

        mIjkMediaPlayer.setOption(
                IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                "framedrop", 0);  //关闭v帧丢失

        mIjkMediaPlayer.setOption(
                IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                "start-on-prepared", 1);//准备完成后自动开始播放

        mIjkMediaPlayer.setOption(
                IjkMediaPlayer.OPT_CATEGORY_FORMAT,
                "http-detect-range-support", 1);

        mIjkMediaPlayer.setOption(
                IjkMediaPlayer.OPT_CATEGORY_FORMAT,
                "formatprobesize", 4096);

        //清除DNS解析缓存
        mIjkMediaPlayer.setOption(
                IjkMediaPlayer.OPT_CATEGORY_FORMAT,
                "dns_cache_clear", 1);
        mIjkMediaPlayer.setOption(
                IjkMediaPlayer.OPT_CATEGORY_SWS,
                "sws_flags", "fast_bilinear");
        mIjkMediaPlayer.setOption(
                IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                "vn", 0);

        //断线重连
        mIjkMediaPlayer.setOption(
                IjkMediaPlayer.OPT_CATEGORY_FORMAT,
                "reconnect", 1);

        mIjkMediaPlayer.setOption(
                IjkMediaPlayer.OPT_CATEGORY_CODEC,
                "skip_loop_filter", 0);
        mIjkMediaPlayer.setOption(
                IjkMediaPlayer.OPT_CATEGORY_FORMAT,
                "analyzeduration", 1);

        mIjkMediaPlayer.setOption(
                IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                "max-fps", 30);

        mIjkMediaPlayer.setOption(
                IjkMediaPlayer.OPT_CATEGORY_FORMAT,
                "flush_packets", 1);

        mIjkMediaPlayer.setOption(
                IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                "max-buffer-size", 512000);

        mIjkMediaPlayer.setOption(
                IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                "find_stream_info", 1);

        //精准seek
        mIjkMediaPlayer.setOption(
                IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                "enable-accurate-seek", 1);


        mIjkMediaPlayer.setOption(
                IjkMediaPlayer.OPT_CATEGORY_FORMAT,
                "fflags", "fastseek");

        mIjkMediaPlayer.setOption(
                IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                "soundtouch", 1);
    }


    /**
     * The view exists from construction, so getRenderView can be added to a layout before any
     * startPlay.
     */
    private void initRenderView() {
        //初始化渲染层
        mRenderView = new TextureRenderView(mContext);
        mRenderView.addRenderCallback(mShCallback);
    }


    /**
     * Links the engine to the texture surface's lifetime. The create, change and destroy methods
     * ignore holders that belong to any other render view.
     */
    private final IRenderView.IRenderCallback mShCallback = new IRenderView.IRenderCallback() {

        @Override
        public void onSurfaceCreated(@NonNull IRenderView.ISurfaceHolder holder, int width, int height) {

            Log.d(TAG, "onSurfaceCreated");
            if (holder.getRenderView() != mRenderView) {
                Log.e(TAG, "onSurfaceCreated: unmatched render callback\n");
                return;
            }

            if (mIjkMediaPlayer != null && holder.getSurfaceTexture() != null) {

                // A new Surface is made on each creation; the previous one was released in
                // onSurfaceDestroyed.
                mRenderSurface = new Surface(holder.getSurfaceTexture());
                Log.d(TAG, "mIjkMediaPlayer.setSurface");
                mIjkMediaPlayer.setSurface(mRenderSurface);

                // While paused, the saved frame is drawn onto the new surface so the paused
                // picture shows until playback moves on.
                if (isInPlaybackState() && mCurrentState == STATE_PAUSED) {
                    showPauseCover(mRenderSurface);
                }

            } else {
                startPrepare();
            }

        }


        @Override
        public void onSurfaceChanged(@NonNull IRenderView.ISurfaceHolder holder, int format, int width, int height) {
            Log.d(TAG, "onSurfaceChanged");
            if (holder.getRenderView() != mRenderView) {
                Log.e(TAG, "onSurfaceChanged: unmatched render callback\n");
                return;
            }
            // Restarts only while PLAYING. The size test passes if the view does not wait for a
            // resize, or if either dimension matches: a 1280x720 video on a 1280x600 surface
            // passes because the widths match.
            boolean isValidState = (mCurrentState == STATE_PLAYING);
            boolean hasValidSize = !mRenderView.shouldWaitForResize() || mVideoWidth == width || mVideoHeight == height;
            if (mIjkMediaPlayer != null && isValidState && hasValidSize) {
                start();
            }
        }

        @Override
        public void onSurfaceUpdated(@NonNull IRenderView.ISurfaceHolder holder) {
            // releasePauseCover keeps the bitmap while PAUSED; once resumed the state is PLAYING,
            // so the first updated frame frees it.
            releasePauseCover();
        }

        @Override
        public void onSurfaceDestroyed(@NonNull IRenderView.ISurfaceHolder holder) {
            Log.d(TAG, "onSurfaceDestroyed");
            if (holder.getRenderView() != mRenderView) {
                Log.e(TAG, "onSurfaceDestroyed: unmatched render callback\n");
                return;
            }
            // Clears the reference and detaches the player so it stops drawing into a destroyed
            // surface, then releases that Surface.
            Surface surface = mRenderSurface;
            mRenderSurface = null;
            mIjkMediaPlayer.setSurface(null);
            if (surface != null) {
                surface.release();
            }
        }
    };

    // 恢复播放前，渲染层界面（当前暂停的照片）
    private Bitmap mFullPauseBitmap;

    /**
     * Draws mFullPauseBitmap, the frame taken when pause moved PLAYING to PAUSED, onto the given
     * surface. It does nothing unless the state is still PAUSED, the bitmap is live and the
     * surface is valid.
     */
    private void showPauseCover(Surface surface) {
        if (mRenderView instanceof TextureRenderView) {
            if (mCurrentState == STATE_PAUSED && mFullPauseBitmap != null && !mFullPauseBitmap.isRecycled() && surface != null && surface.isValid()) {
                try {
                    // A null source rect draws the whole bitmap, scaled to the view: a 640x360
                    // capture is stretched to fill a 1080x608 view.
                    RectF dstRect = new RectF(0, 0, mRenderView.getWidth(), mRenderView.getHeight());
                    // lockCanvas can throw for a surface that is no longer usable; the catch below
                    // swallows it and nothing is drawn.
                    Canvas canvas = surface.lockCanvas(new Rect(0, 0, mRenderView.getWidth(), mRenderView.getHeight()));
                    if (canvas != null) {
                        canvas.drawBitmap(mFullPauseBitmap, null, dstRect, null);
                        // Posting also unlocks; a locked canvas that was never posted would block
                        // later locks on this surface.
                        surface.unlockCanvasAndPost(canvas);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Frees the pause frame only when the state is not PAUSED, so surface updates during a pause
     * keep it. It runs from destroy, completion and every surface update.
     */
    private void releasePauseCover() {
        try {
            if (mCurrentState != STATE_PAUSED && mFullPauseBitmap != null && !mFullPauseBitmap.isRecycled()) {
                mFullPauseBitmap.recycle();
                mFullPauseBitmap = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Captures the view's current frame once. An unlaid-out view is skipped, and a live bitmap is
     * kept, so repeated pauses keep the first capture unless onInfo event 10008 recycles it first.
     */
    private void updatePauseCover() {
        if (mRenderView instanceof TextureRenderView) {
            if (mRenderView.getHeight() == 0 || mRenderView.getWidth() == 0) {
                return;
            }

            if (mFullPauseBitmap == null || mFullPauseBitmap.isRecycled()) {
                try {
                    // RGB_565 uses two bytes per pixel: a 1080x608 view needs 656,640 pixels, or
                    // 1,313,280 bytes.
                    mFullPauseBitmap = mRenderView.getBitmap(Bitmap.createBitmap(mRenderView.getWidth(), mRenderView.getHeight(), Bitmap.Config.RGB_565));
                } catch (Exception e) {
                    e.printStackTrace();
                    mFullPauseBitmap = null;
                }
            }
        }
    }

    private final IMediaPlayer.OnPreparedListener mPreparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer mp) {

            Log.d(TAG, "onPrepared");

            //改为准备完成状态
            mCurrentState = STATE_PREPARED;

            // The caller's listener runs while the state is PREPARED and may change it, for
            // example by calling start.
            if (mOnPreparedListener != null) {
                //回调onprepare
                mOnPreparedListener.onPrepared(MuduEngineLiveAdapter.this);
            }
            if (mMediaController != null) {
                mMediaController.setEnabled(true);
            }


            // Read from the engine, not from the event, and kept for onSurfaceChanged.
            mVideoWidth = mp.getVideoWidth();
            mVideoHeight = mp.getVideoHeight();
            mVideoSarNum = mp.getVideoSarNum();
            mVideoSarDen = mp.getVideoSarDen();
            // A zero width or height leaves the view's size untouched.
            if (mVideoWidth != 0 && mVideoHeight != 0) {
                mRenderView.setVideoSize(mVideoWidth, mVideoHeight);

                // Controller handling waits while the view expects a resize; otherwise it is shown
                // normally when PLAYING and with show(0) when not playing.
                if (!mRenderView.shouldWaitForResize()) {
                    if (mCurrentState == STATE_PLAYING) {
                        if (mMediaController != null) {
                            mMediaController.show();
                        }

                    } else if (!isPlaying() && mMediaController != null) {
                        mMediaController.show(0);
                    }
                }

            }
            // Applied only when both ratio parts are nonzero.
            if (mVideoSarNum != 0 && mVideoSarDen != 0) {
                mRenderView.setVideoSampleAspectRatio(mVideoSarNum, mVideoSarDen);
            }

            // Starts only if the caller's listener has not already moved the state, so playback is
            // not started twice.
            if (mCurrentState == STATE_PREPARED) {
                start();
            }
        }
    };


    /**
     * onCompletion
     */
    private final IMediaPlayer.OnCompletionListener mCompletionListener = new IMediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(IMediaPlayer mp) {
            // Set first so a later start or resume prepares again from the beginning instead of
            // calling engine start.
            mCurrentState = STATE_PLAYBACK_COMPLETED;
            if (mMediaController != null) {
                mMediaController.hide();
            }
            // Abandons the focus resume requested with the same null listener.
            mAudioManager.abandonAudioFocus(null);
            // The state is no longer PAUSED, so any saved pause frame is freed here.
            releasePauseCover();
            if (mOnCompletionListener != null) {
                //回调as complete
                mOnCompletionListener.onCompletion(MuduEngineLiveAdapter.this);
            }

        }
    };


    private final IMediaPlayer.OnErrorListener mErrorListener = new IMediaPlayer.OnErrorListener() {

        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            Log.e(TAG, "Error: " + what + "," + extra);
            // ERROR keeps isInPlaybackState false, so a later resume prepares the source again.
            mCurrentState = STATE_ERROR;
            if (mMediaController != null) {
                mMediaController.hide();
            }

            /* If an error handler has been supplied, use it and finish. */
            if (mOnErrorListener != null) {

                //回调onerror
                if (mOnErrorListener.onError(MuduEngineLiveAdapter.this,
                        what, extra, null)) {
                    return true;
                }
            }

            // The engine always gets true, whether or not the caller's listener handled the error.
            return true;
        }
    };


    /**
     * OnBufferingUpdateListener
     */
    private final IMediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener =
            new IMediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(IMediaPlayer mp, int percent) {

                }
            };

    /**
     * OnSeekCompleteListener
     */
    private final IMediaPlayer.OnSeekCompleteListener mSeekCompleteListener = new IMediaPlayer.OnSeekCompleteListener() {

        @Override
        public void onSeekComplete(IMediaPlayer mp) {

        }
    };

    /**
     * OnVideoSizeChangedListener
     */
    private final IMediaPlayer.OnVideoSizeChangedListener mSizeChangedListener = new IMediaPlayer.OnVideoSizeChangedListener() {

        @Override
        public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sar_num, int sar_den) {
            //视频尺寸变化的回调
            mVideoWidth = mp.getVideoWidth();
            mVideoHeight = mp.getVideoHeight();
            mVideoSarNum = mp.getVideoSarNum();
            mVideoSarDen = mp.getVideoSarDen();
            if (mVideoWidth != 0 && mVideoHeight != 0) {
                if (mRenderView != null) {
                    mRenderView.setVideoSize(mVideoWidth, mVideoHeight);
                    // Unlike onPrepared, the ratio is applied even when a part is zero.
                    mRenderView.setVideoSampleAspectRatio(mVideoSarNum, mVideoSarDen);
                }
                mRenderView.requestLayout();
            }
            if (mOnVideoSizeChangedListener != null) {
                mOnVideoSizeChangedListener.onVideoSizeChanged(
                        MuduEngineLiveAdapter.this,
                        width, height, sar_num, sar_den);
            }
        }
    };

    private final IMediaPlayer.OnInfoListener mInfoListener = new IMediaPlayer.OnInfoListener() {

        @Override
        public boolean onInfo(IMediaPlayer mp, int arg1, int arg2) {
            // arg2 holds the rotation to apply to the view.
            if (arg1 == IMediaPlayer.MEDIA_INFO_VIDEO_ROTATION_CHANGED) {
                if (mRenderView != null)
                    mRenderView.setVideoRotation(arg2);
            }
            // 10008: seek 后重新开始渲染
            else if (arg1 == 10008) {
                // 暂停状态下重新渲染时，重新截取暂停封面
                if (mCurrentState == STATE_PAUSED) {
                    if (mFullPauseBitmap != null && !mFullPauseBitmap.isRecycled()) {
                        mFullPauseBitmap.recycle();
                        mFullPauseBitmap = null;
                    }
                    updatePauseCover();
                }
            }

            if (mOnInfoListener != null) {
                // Forwarded for every event, handled or not, after the adapter's own handling.
                mOnInfoListener.onInfo(MuduEngineLiveAdapter.this, arg1, arg2, null);
            }


            // Reported as handled for every event.
            return true;
        }
    };
}
