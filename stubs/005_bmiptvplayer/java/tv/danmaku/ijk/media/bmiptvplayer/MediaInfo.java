// Stand-in for the bmiptvplayer fork's MediaInfo: what an engine knows of the opened media.
package tv.danmaku.ijk.media.bmiptvplayer;

public class MediaInfo {
    public Meta mMeta;

    public static class Meta {
        public long mDurationUS;
    }
}
