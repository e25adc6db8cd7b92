package tv.danmaku.ijk.media.momoplayer;

/**
 * The VOD player that IJKVodPlayerLog logs for; its events reach listeners through
 * SimpleMediaPlayer.
 */
public class IjkVodMediaPlayer extends SimpleMediaPlayer {
}
