/*
 * Inflates a layout with a title, time text, play/pause button, seek bar and close view, and
 * controls the MediaPlayerControl given to setMediaPlayer. show makes the controller visible,
 * restarts a once-a-second progress refresh and schedules hide after the timeout. hide cancels
 * both posted tasks and hides the views added through showOnce. Play/pause taps and seek-bar drags
 * call the player and show the controller again, so the timeout starts over. The controller starts
 * hidden.
 */
package tv.danmaku.ijk.media.player.widget.controller;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import tv.danmaku.ijk.media.player.R;
import tv.danmaku.ijk.media.player.widget.IMediaController;

/**
 * A controller laid over the video in a layout: title and close button on top, play/pause,
 * progress and time below. It hides itself a while after it is shown.
 */
public class UniversalMediaController extends FrameLayout implements IMediaController {
    private static final int DEFAULT_TIMEOUT = 3000;

    private final TextView mTitle;
    private final TextView mTime;
    private final Button mPlayPause;
    private final SeekBar mProgress;
    private final View mClose;
    private final ArrayList<View> mShowOnceViews = new ArrayList<>();
    private MediaController.MediaPlayerControl mPlayer;
    private boolean mShowing;

    /**
     * Held as fields so removeCallbacks can cancel exactly these instances.
     */
    private final Runnable mHide = this::hide;
    private final Runnable mUpdate = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            // Posts itself again only while showing; hide removes any pending run.
            if (mShowing) postDelayed(this, 1000);
        }
    };

    public UniversalMediaController(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.universal_media_controller, this);
        mTitle = findViewById(R.id.title);
        mTime = findViewById(R.id.time);
        mClose = findViewById(R.id.close);
        mPlayPause = findViewById(R.id.play_pause);
        mProgress = findViewById(R.id.progress);
        mPlayPause.setOnClickListener(v -> {
            // Taps before a player is set do nothing.
            if (mPlayer == null) return;
            if (mPlayer.isPlaying()) mPlayer.pause();
            else mPlayer.start();
            show();
        });
        mProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser && mPlayer != null) {
                    // The long product avoids int overflow. For example, duration 2000, progress
                    // 50 and max 100 give seekTo(1000).
                    mPlayer.seekTo((int) ((long) mPlayer.getDuration() * progress / bar.getMax()));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                // A timeout of 0 keeps the controller up while the thumb is dragged; releasing it
                // starts the default timeout again.
                show(0);
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                show();
            }
        });
        // Starts hidden, with mShowing false.
        hide();
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public void setCloseListener(View.OnClickListener listener) {
        mClose.setOnClickListener(listener);
    }

    private void updateProgress() {
        if (mPlayer == null) return;
        int position = mPlayer.getCurrentPosition();
        int duration = mPlayer.getDuration();
        // For example, position 1500, duration 2000 and max 100 give 75. A duration of 0 or less,
        // such as -1 from an unprepared view, shows 0.
        mProgress.setProgress(duration > 0 ? (int) ((long) position * mProgress.getMax() / duration) : 0);
        // Clamping turns a -1 duration into 00:00.
        mTime.setText(format(position) + " / " + format(Math.max(duration, 0)));
        mPlayPause.setText(mPlayer.isPlaying() ? R.string.pause : R.string.play);
    }

    private static String format(int ms) {
        // Minutes do not wrap into hours: 3700000 ms gives "61:40". Locale.US keeps ASCII digits.
        int seconds = ms / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A tap on the controller hides it; every touch is consumed so none reach the video below.
        if (event.getAction() == MotionEvent.ACTION_UP) hide();
        return true;
    }

    @Override
    public void hide() {
        mShowing = false;
        setVisibility(GONE);
        removeCallbacks(mUpdate);
        removeCallbacks(mHide);
        for (View view : mShowOnceViews) view.setVisibility(GONE);
        mShowOnceViews.clear();
    }

    @Override
    public boolean isShowing() {
        return mShowing;
    }

    /** The controller lies over the video in the layout, so it needs no anchor. */
    @Override
    public void setAnchorView(View view) {
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mPlayPause.setEnabled(enabled);
        mProgress.setEnabled(enabled);
    }

    @Override
    public void setMediaPlayer(MediaController.MediaPlayerControl player) {
        mPlayer = player;
        updateProgress();
    }

    /** Stays until hide when timeout is 0. */
    @Override
    public void show(int timeout) {
        mShowing = true;
        setVisibility(VISIBLE);
        // The first refresh is posted rather than run, so it happens on the next pass of the
        // looper.
        removeCallbacks(mUpdate);
        post(mUpdate);
        removeCallbacks(mHide);
        // A timeout of 0 or below leaves the controller up until hide.
        if (timeout > 0) postDelayed(mHide, timeout);
    }

    @Override
    public void show() {
        show(DEFAULT_TIMEOUT);
    }

    @Override
    public void showOnce(View view) {
        // The view is hidden again at the next hide.
        mShowOnceViews.add(view);
        view.setVisibility(VISIBLE);
        show();
    }
}
