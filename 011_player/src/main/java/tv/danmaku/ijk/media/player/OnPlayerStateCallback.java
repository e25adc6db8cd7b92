/*
 * Callbacks a player user implements to hear of preparation, seek completion, playback end,
 * buffering progress, info events, and video size and decoder changes.
 */
package tv.danmaku.ijk.media.player;

public interface OnPlayerStateCallback {

    void onSeekComplete(IMediaPlayer player);

    void onPrepared(IMediaPlayer player);

    void onCompletion(IMediaPlayer player);

    void onBufferingUpdate(IMediaPlayer player, int percent);

    boolean onInfo(IMediaPlayer player, int what, int extra);

    void onVideoSizeChanged(IMediaPlayer player, int width, int height, int sarNum, int sarDen);

    void onVideoMediacodecChanged(IMediaPlayer player, int isMediacodec);
}
