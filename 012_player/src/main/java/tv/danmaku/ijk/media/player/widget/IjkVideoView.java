/*
 * Wraps an IjkMediaPlayer in a FrameLayout that holds one SurfaceView. It tracks a current state
 * and a target state, so start and seekTo calls made before preparation take effect once the
 * prepared callback fires. setVideoPath releases any old player, builds a new one with listeners
 * that update the states and then forward to the host's listeners, and starts async preparation.
 * The surface callbacks attach and detach the display as the surface comes and goes.
 * attachMediaController links a controller with this view as its MediaPlayerControl once both a
 * player and a controller exist.
 */
package tv.danmaku.ijk.media.player.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.MediaController;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Plays one path with an IjkMediaPlayer drawn on its SurfaceView, hands the player's events to the
 * listeners set here and serves its controller as MediaPlayerControl. Background play is off
 * unless enabled.
 */
public class IjkVideoView extends FrameLayout implements MediaController.MediaPlayerControl {
    /**
     * The order matters: states at or above PREPARED (PREPARED, PLAYING, PAUSED) allow playback
     * calls, and ERROR sits below IDLE.
     */
    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;

    private final SurfaceView mSurfaceView;
    private IjkMediaPlayer mMediaPlayer;
    private IMediaController mMediaController;
    /**
     * mCurrentState is what the player has reached; mTargetState is what the host last asked for,
     * applied when preparation ends.
     */
    private int mCurrentState = STATE_IDLE;
    private int mTargetState = STATE_IDLE;
    /**
     * A seek asked for before preparation, done in the prepared callback; 0 means none, so a
     * pending seek to 0 is not replayed.
     */
    private int mSeekWhenPrepared;
    /**
     * The last percent from the buffering listener, returned as is to the controller.
     */
    private int mBufferPercentage;
    /**
     * Only stored and reported by this view.
     */
    private boolean mEnableBackgroundPlay;
    /**
     * Set by enterBackground and cleared by a new surface or by stopBackgroundPlay.
     */
    private boolean mInBackground;

    private IMediaPlayer.OnPreparedListener mOnPreparedListener;
    private IMediaPlayer.OnCompletionListener mOnCompletionListener;
    private IMediaPlayer.OnErrorListener mOnErrorListener;

    public IjkVideoView(Context context) {
        this(context, null);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSurfaceView = new SurfaceView(context);
        mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // A new surface means the host is visible again: the background play draws on it.
                mInBackground = false;
                if (mMediaPlayer != null) mMediaPlayer.setDisplay(holder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Detaches the display so the player holds no surface that has been destroyed.
                if (mMediaPlayer != null) mMediaPlayer.setDisplay(null);
            }
        });
        addView(mSurfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setVideoPath(String path) {
        // Passing false keeps the target state, so a start() called before any path was set still
        // plays once the new player is prepared.
        release(false);
        mMediaPlayer = new IjkMediaPlayer();
        // The view starts the player itself, once prepared and asked to play.
        mMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 0);
        mMediaPlayer.setOnPreparedListener(mp -> {
            // The state is set first, so the host listener, seekTo and start below all see a
            // player that is ready. seekTo then seeks directly and clears the pending value.
            mCurrentState = STATE_PREPARED;
            if (mMediaController != null) mMediaController.setEnabled(true);
            if (mOnPreparedListener != null) mOnPreparedListener.onPrepared(mp);
            if (mSeekWhenPrepared != 0) seekTo(mSeekWhenPrepared);
            if (mTargetState == STATE_PLAYING) start();
        });
        mMediaPlayer.setOnCompletionListener(mp -> {
            // Both states become PAUSED, so the view reports not playing until start is called
            // again.
            mCurrentState = STATE_PAUSED;
            mTargetState = STATE_PAUSED;
            if (mOnCompletionListener != null) mOnCompletionListener.onCompletion(mp);
        });
        mMediaPlayer.setOnErrorListener((mp, what, extra) -> {
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            if (mMediaController != null) mMediaController.hide();
            // The error counts as handled only when a host listener exists and returns true.
            return mOnErrorListener != null && mOnErrorListener.onError(mp, what, extra);
        });
        mMediaPlayer.setOnBufferingUpdateListener((mp, percent) -> mBufferPercentage = percent);
        try {
            mMediaPlayer.setDataSource(path);
            mMediaPlayer.setDisplay(mSurfaceView.getHolder());
            mMediaPlayer.prepareAsync();
            mCurrentState = STATE_PREPARING;
        } catch (IOException | IllegalArgumentException e) {
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            if (mOnErrorListener != null) mOnErrorListener.onError(mMediaPlayer, IMediaPlayer.MEDIA_ERROR_IO, 0);
        }
        // Runs after every new player, so the controller is hooked to it and stays disabled until
        // the prepared callback enables it.
        attachMediaController();
    }

    public void setMediaController(IMediaController controller) {
        // The old controller is hidden before it is replaced.
        if (mMediaController != null) mMediaController.hide();
        mMediaController = controller;
        attachMediaController();
    }

    private void attachMediaController() {
        if (mMediaPlayer != null && mMediaController != null) {
            mMediaController.setMediaPlayer(this);
            // Anchors to the parent view when there is one, otherwise to this view.
            mMediaController.setAnchorView(getParent() instanceof View ? (View) getParent() : this);
            mMediaController.setEnabled(isInPlaybackState());
        }
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    private boolean isInPlaybackState() {
        // False with no player and in IDLE, PREPARING or ERROR.
        return mMediaPlayer != null && mCurrentState >= STATE_PREPARED;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Taps toggle the controller only once playback is possible. Every touch is consumed
        // either way.
        if (ev.getAction() == MotionEvent.ACTION_UP && isInPlaybackState() && mMediaController != null) {
            if (mMediaController.isShowing()) mMediaController.hide();
            else mMediaController.show();
        }
        return true;
    }

    @Override
    public void start() {
        // The target is set even when the player is not ready, so preparation ends by starting
        // playback.
        if (isInPlaybackState()) {
            mMediaPlayer.start();
            mCurrentState = STATE_PLAYING;
        }
        mTargetState = STATE_PLAYING;
    }

    @Override
    public void pause() {
        // Pauses only a playing player, but the target becomes PAUSED either way, which cancels a
        // start still waiting on preparation.
        if (isInPlaybackState() && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mCurrentState = STATE_PAUSED;
        }
        mTargetState = STATE_PAUSED;
    }

    @Override
    public int getDuration() {
        // -1 until prepared. The player's long value is cut to int.
        return isInPlaybackState() ? (int) mMediaPlayer.getDuration() : -1;
    }

    @Override
    public int getCurrentPosition() {
        return isInPlaybackState() ? (int) mMediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public void seekTo(int msec) {
        if (isInPlaybackState()) {
            mMediaPlayer.seekTo(msec);
            mSeekWhenPrepared = 0;
        } else {
            // Kept until the prepared callback replays it.
            mSeekWhenPrepared = msec;
        }
    }

    @Override
    public boolean isPlaying() {
        return isInPlaybackState() && mMediaPlayer.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        return mBufferPercentage;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        // No audio session is reported.
        return 0;
    }

    public void setBackgroundPlayEnabled(boolean enabled) {
        mEnableBackgroundPlay = enabled;
    }

    public boolean isBackgroundPlayEnabled() {
        return mEnableBackgroundPlay;
    }

    /** Keeps playing without a surface while the host is not visible. */
    public void enterBackground() {
        mInBackground = true;
        // Playback goes on without a display. The controller is hidden since nothing is drawn.
        if (mMediaPlayer != null) mMediaPlayer.setDisplay(null);
        if (mMediaController != null) mMediaController.hide();
    }

    /** Ends the play that enterBackground kept going. */
    public void stopBackgroundPlay() {
        // Does nothing unless enterBackground ran and no surface has been created since.
        if (mInBackground) {
            mInBackground = false;
            // Also clears the target state, so nothing restarts on the next prepare.
            release(true);
        }
    }

    public void stopPlayback() {
        if (mMediaPlayer != null) {
            // Unlike release, this stops the player rather than resetting it, and it always clears
            // both states.
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
            mCurrentState = STATE_IDLE;
            mTargetState = STATE_IDLE;
        }
    }

    public void release(boolean clearTargetState) {
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
            mCurrentState = STATE_IDLE;
            if (clearTargetState) mTargetState = STATE_IDLE;
        }
    }
}
