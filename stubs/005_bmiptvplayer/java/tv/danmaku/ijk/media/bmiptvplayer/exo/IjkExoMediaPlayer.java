// Stand-in for the bmiptvplayer fork's exo.IjkExoMediaPlayer: the player API over ExoPlayer
// 2.19.1, which does the playing.
package tv.danmaku.ijk.media.bmiptvplayer.exo;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.video.VideoSize;

import java.io.FileDescriptor;
import java.util.List;
import java.util.Map;

import tv.danmaku.ijk.media.bmiptvplayer.AbstractMediaPlayer;
import tv.danmaku.ijk.media.bmiptvplayer.MediaInfo;
import tv.danmaku.ijk.media.bmiptvplayer.misc.IjkTrackInfo;

public class IjkExoMediaPlayer extends AbstractMediaPlayer {
    private final ExoPlayer mPlayer;
    private String mDataSource;
    private boolean mPreparing;
    private boolean mSeeking;
    private int mVideoWidth;
    private int mVideoHeight;

    public IjkExoMediaPlayer(Context context) {
        mPlayer = new ExoPlayer.Builder(context).build();
        mPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_READY && mPreparing) {
                    mPreparing = false;
                    notifyOnPrepared();
                } else if (state == Player.STATE_READY && mSeeking) {
                    mSeeking = false;
                    notifyOnSeekComplete();
                } else if (state == Player.STATE_ENDED) {
                    notifyOnCompletion();
                } else if (state == Player.STATE_BUFFERING && !mPreparing) {
                    notifyOnInfo(MEDIA_INFO_BUFFERING_START, mPlayer.getBufferedPercentage());
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                notifyOnError(MEDIA_ERROR_UNKNOWN, error.errorCode);
            }

            @Override
            public void onVideoSizeChanged(VideoSize videoSize) {
                mVideoWidth = videoSize.width;
                mVideoHeight = videoSize.height;
                // ExoPlayer's VideoSize also carries pixelWidthHeightRatio, which this stub drops:
                // the sample aspect goes out as 1:1 here and from getVideoSarNum and
                // getVideoSarDen.
                notifyOnVideoSizeChanged(videoSize.width, videoSize.height, 1, 1);
            }

            @Override
            public void onRenderedFirstFrame() {
                notifyOnInfo(MEDIA_INFO_VIDEO_RENDERING_START, 0);
            }
        });
    }

    @Override
    public void setDisplay(SurfaceHolder sh) {
        mPlayer.setVideoSurfaceHolder(sh);
    }

    @Override
    public void setSurface(Surface surface) {
        mPlayer.setVideoSurface(surface);
    }

    @Override
    public void setDataSource(Context context, Uri uri) {
        mDataSource = uri.toString();
        mPlayer.setMediaItem(MediaItem.fromUri(uri));
    }

    @Override
    public void setDataSource(Context context, Uri uri, Map<String, String> headers) {
        setDataSource(context, uri);
    }

    @Override
    public void setDataSource(String path) {
        setDataSource(null, Uri.parse(path));
    }

    @Override
    public void setDataSource(FileDescriptor fd) {
        throw new UnsupportedOperationException("no file descriptors in ExoPlayer");
    }

    @Override
    public String getDataSource() {
        return mDataSource;
    }

    @Override
    public void prepareAsync() {
        mPreparing = true;
        mPlayer.setPlayWhenReady(false);
        mPlayer.prepare();
    }

    @Override
    public void start() {
        mPlayer.setPlayWhenReady(true);
    }

    @Override
    public void stop() {
        mPlayer.stop();
    }

    @Override
    public void pause() {
        mPlayer.setPlayWhenReady(false);
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
    }

    @Override
    public int getVideoWidth() {
        return mVideoWidth;
    }

    @Override
    public int getVideoHeight() {
        return mVideoHeight;
    }

    @Override
    public int getVideoSarNum() {
        return 1;
    }

    @Override
    public int getVideoSarDen() {
        return 1;
    }

    @Override
    public boolean isPlaying() {
        return mPlayer.getPlayWhenReady() && mPlayer.getPlaybackState() == Player.STATE_READY;
    }

    @Override
    public void seekTo(long msec) {
        mSeeking = true;
        mPlayer.seekTo(msec);
    }

    @Override
    public long getCurrentPosition() {
        return mPlayer.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        long duration = mPlayer.getDuration();
        return duration == C.TIME_UNSET ? 0 : duration;
    }

    @Override
    public void release() {
        mPlayer.release();
        resetListeners();
    }

    @Override
    public void reset() {
        mPlayer.stop();
        mPlayer.clearMediaItems();
        mDataSource = null;
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        // ExoPlayer takes one volume for all channels, so this stub averages left and right
        // instead of setting them apart: 1.0 and 0.0 give 0.5.
        mPlayer.setVolume((leftVolume + rightVolume) / 2);
    }

    @Override
    public int getAudioSessionId() {
        return mPlayer.getAudioSessionId();
    }

    @Override
    public MediaInfo getMediaInfo() {
        MediaInfo info = new MediaInfo();
        info.mMeta = new MediaInfo.Meta();
        info.mMeta.mDurationUS = getDuration() * 1000;
        return info;
    }

    @Override
    public void setAudioStreamType(int streamtype) {
    }

    @Override
    public void setWakeMode(Context context, int mode) {
    }

    @Override
    public void setLooping(boolean looping) {
        mPlayer.setRepeatMode(looping ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
    }

    @Override
    public boolean isLooping() {
        return mPlayer.getRepeatMode() == Player.REPEAT_MODE_ONE;
    }

    @Override
    public IjkTrackInfo[] getTrackInfo() {
        List<Tracks.Group> groups = mPlayer.getCurrentTracks().getGroups();
        IjkTrackInfo[] infos = new IjkTrackInfo[groups.size()];
        for (int i = 0; i < infos.length; i++) {
            int type = groups.get(i).getType();
            infos[i] = new IjkTrackInfo(type == C.TRACK_TYPE_VIDEO ? IjkTrackInfo.MEDIA_TRACK_TYPE_VIDEO
                    : type == C.TRACK_TYPE_AUDIO ? IjkTrackInfo.MEDIA_TRACK_TYPE_AUDIO
                    : type == C.TRACK_TYPE_TEXT ? IjkTrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT
                    : IjkTrackInfo.MEDIA_TRACK_TYPE_UNKNOWN, groups.get(i).getTrackFormat(0).language);
        }
        return infos;
    }
}
