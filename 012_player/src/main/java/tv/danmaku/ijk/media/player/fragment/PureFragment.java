/*
 * Plays one video in a fragment like PlayerFragment, but with a PureVideoView and a
 * UniversalMediaController taken from its own layout, and with no loading indicator. onCreateView
 * binds the controller to the view and routes its close button to finishing the host activity.
 * onViewCreated reads the path from the arguments and starts playback. Lifecycle callbacks load
 * native libraries on start, pause or go to background on stop, and release on destroy unless
 * background play is on and back was not pressed. The position travels through the saved state
 * bundle.
 */
package tv.danmaku.ijk.media.player.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.R;
import tv.danmaku.ijk.media.player.widget.PureVideoView;
import tv.danmaku.ijk.media.player.widget.controller.UniversalMediaController;

public class PureFragment extends Fragment {
    private static final String TAG = "PureFragment";

    protected String mVideoPath;
    protected PureVideoView mVideoView;
    protected UniversalMediaController mMediaController;
    protected boolean mBackPressed;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_pure, container, false);
        mVideoView = root.findViewById(R.id.videoView);
        mMediaController = root.findViewById(R.id.media_controller);
        // The title is a fixed string, not taken from the video.
        mMediaController.setTitle("Streamly+");
        mMediaController.setCloseListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing finishes the whole activity, not just this fragment.
                quit();
            }
        });
        // Links controller and view before initBiz starts playback in onViewCreated.
        mVideoView.setMediaController(mMediaController);
        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Requires the arguments bundle set by newInstance or intentTo.
        mVideoPath = getArguments().getString(Config.VIDEO_PLAY_PATH);
        initBiz();
    }

    private void quit() {
        getActivity().finish();
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // The key is written whenever the view exists, playing or paused.
            int progress = savedInstanceState.getInt(Config.VIDEO_PROGRESS);
            // This runs after onViewCreated has set the path, so the seek applies to the newly
            // started player.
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
        // Without background play the video pauses and profiling ends; otherwise the view only
        // enters background mode.
        if (!mVideoView.isBackgroundPlayEnabled()) {
            mVideoView.pause();
            IjkMediaPlayer.native_profileEnd();
        } else {
            mVideoView.enterBackground();
        }
    }

    @Override
    public void onDestroy() {
        // The player is stopped and released when back was pressed or background play is off.
        if (mBackPressed || !mVideoView.isBackgroundPlayEnabled()) {
            mVideoView.stopPlayback();
            mVideoView.release(true);
            mVideoView.stopBackgroundPlay();
        }
        super.onDestroy();
    }




    /**
     * Packs the path under VIDEO_PLAY_PATH for onViewCreated.
     */
    public static PureFragment newInstance(String playPath) {
        PureFragment fragment = new PureFragment();
        Bundle parm = new Bundle();
        parm.putString(Config.VIDEO_PLAY_PATH, playPath);
        fragment.setArguments(parm);
        return fragment;
    }

    protected void initBiz() {
        // A null path logs and throws before any listener is attached.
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
                // There is no loading view in this layout, so preparing only starts playback.
                mp.start();
            }
        });
        mVideoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                // The error is reported as handled and otherwise ignored.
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
            // Stores the current position for onViewStateRestored.
            outState.putInt(Config.VIDEO_PROGRESS, mVideoView.getCurrentPosition());
        }
    }




    /*
    * some Static methods
    * */
    public static PureFragment intentTo(
            FragmentManager manager,
            int resId,
            String videoPath
    ) {
        // commit is asynchronous, so the returned fragment has no view and getVideoView returns
        // null until onCreateView runs.
        PureFragment fragment = newInstance(videoPath);
        manager.beginTransaction().replace(resId, fragment).commit();
        return fragment;
    }


    /*
    * some setter and getter
    * */
    public PureVideoView getVideoView() {
        return mVideoView;
    }

    public UniversalMediaController getMediaController() {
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
