// Stand-in for the ijkplayer library loader interface (the native player itself can't be had).
package tv.danmaku.ijk.media.player;

public interface IjkLibLoader {
    void loadLibrary(String libName) throws UnsatisfiedLinkError, SecurityException;
}
