package tv.danmaku.ijk.media.momoplayer;

/**
 * Root of the momo player classes.
 */
public abstract class BaseMediaPlayer {
}
