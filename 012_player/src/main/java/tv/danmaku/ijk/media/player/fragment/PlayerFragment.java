/*
 * Plays one video in a fragment. The path arrives in the arguments bundle. Once the view exists, a
 * loading indicator, a media controller and playback listeners are wired onto an IjkVideoView and
 * playback starts. Lifecycle callbacks drive the player: onStart loads the native libraries,
 * onStop pauses or switches to background play, and onDestroy releases the player. The current
 * position goes through the saved state bundle so a recreated fragment seeks back to it. The host
 * calls setBackPressed before leaving to force release even when background play is enabled.
 */
package tv.danmaku.ijk.media.player.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.R;
import tv.danmaku.ijk.media.player.widget.AndroidMediaController;
import tv.danmaku.ijk.media.player.widget.IjkVideoView;

public class PlayerFragment extends Fragment {
    private static final String TAG = "PlayerFragment";

    protected String mVideoPath;
    protected IjkVideoView mVideoView;
    protected View mLoadingView;
    protected AndroidMediaController mMediaController;
    /**
     * Set by the host through setBackPressed; when true, onDestroy releases the player even if
     * background play is enabled.
     */
    protected boolean mBackPressed;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_player, container, false);
        mVideoView = root.findViewById(R.id.video_view);
        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Requires the arguments bundle set by newInstance or intentTo. The three init calls run
        // in this order because initController needs mVideoView from onCreateView and initBiz's
        // listeners use mLoadingView from initUI.
        mVideoPath = getArguments().getString(Config.VIDEO_PLAY_PATH);
        initUI(view);
        initController();
        initBiz();
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // Progress is saved whenever the view exists, playing or paused.
            int progress = savedInstanceState.getInt(Config.VIDEO_PROGRESS);
            // This runs after onViewCreated, so the path is already set and the seek moves the
            // newly started player to the saved position.
            if (mVideoView != null)
                mVideoView.seekTo(progress);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start and pairs with native_profileEnd in onStop when background play is
        // off.
        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");
    }

    @Override
    public void onStop() {
        super.onStop();
        // Without background play the video pauses and profiling ends; with it, the view is
        // switched to background mode and nothing is paused here.
        if (!mVideoView.isBackgroundPlayEnabled()) {
            mVideoView.pause();
            IjkMediaPlayer.native_profileEnd();
        } else {
            mVideoView.enterBackground();
        }
    }

    @Override
    public void onDestroy() {
        // Release happens when the user left with back or background play is off; otherwise the
        // player is not stopped here.
        if (mBackPressed || !mVideoView.isBackgroundPlayEnabled()) {
            mVideoView.stopPlayback();
            mVideoView.release(true);
            mVideoView.stopBackgroundPlay();
        }
        super.onDestroy();
    }




    /**
     * Packs the path under VIDEO_PLAY_PATH, which onViewCreated reads back.
     */
    public static PlayerFragment newInstance(String playPath) {
        PlayerFragment fragment = new PlayerFragment();
        Bundle parm = new Bundle();
        parm.putString(Config.VIDEO_PLAY_PATH, playPath);
        fragment.setArguments(parm);
        return fragment;
    }

    protected void initUI(View root) {
        mLoadingView = root.findViewById(R.id.loadingView);
        mLoadingView.setVisibility(View.VISIBLE);
    }

    protected void initController() {
        mMediaController = new AndroidMediaController(getActivity());
        // Key events go to the activity, and its action bar is used, only when the activity
        // provides them; otherwise those hooks stay unset.
        if (getActivity() instanceof AndroidMediaController.OnKeyPressedListener) {
            mMediaController.setOnKeyPressedListener((AndroidMediaController.OnKeyPressedListener) getActivity());
        }
        if (getActivity() instanceof AppCompatActivity && ((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            mMediaController.setSupportActionBar(((AppCompatActivity) getActivity()).getSupportActionBar());
        }
        mVideoView.setMediaController(mMediaController);
    }

    protected void initBiz() {
        // Playback starts as soon as the path is set. A null path logs and throws, so the
        // listeners below are never attached.
        if (mVideoPath != null) {
            mVideoView.setVideoPath(mVideoPath);
            mVideoView.start();
        } else {
            Log.e(TAG, "Null Data Source\n");
            throw new NullPointerException("No usable video link");
        }
        mVideoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                // Hides the loading view that initUI made visible, once the media is ready.
                mLoadingView.setVisibility(View.GONE);
                mp.start();
            }
        });
        mVideoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                // Hides the loading view on error too, and returns true as the handled result.
                mLoadingView.setVisibility(View.GONE);
                return true;
            }
        });
        mVideoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                // rewind to the start and wait paused when playback ends
                mp.seekTo(0);
                mp.pause();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mVideoView != null) {
            // Stores the current position, which onViewStateRestored reads back.
            outState.putInt(Config.VIDEO_PROGRESS, mVideoView.getCurrentPosition());
        }
    }




    /*
    * some Static methods
    * */
    public static PlayerFragment intentTo(
            FragmentManager manager,
            int resId,
            String videoPath
    ) {
        // replace removes whatever fragment sits in container resId. commit is asynchronous, so
        // the returned fragment has no view yet and getVideoView returns null until onCreateView
        // runs.
        PlayerFragment fragment = newInstance(videoPath);
        manager.beginTransaction().replace(resId, fragment).commit();
        return fragment;
    }


    /*
    * some setter and getter
    * */
    public IjkVideoView getVideoView() {
        return mVideoView;
    }

    public AndroidMediaController getMediaController() {
        return mMediaController;
    }

    public void setBackPressed(boolean backPressed) {
        mBackPressed = backPressed;
    }

    /**
     * Bundle keys shared by newInstance, onViewCreated and the save and restore pair.
     */
    protected interface Config {
        String VIDEO_PLAY_PATH = "video play path";
        String VIDEO_PROGRESS = "video_progress";
    }
}
