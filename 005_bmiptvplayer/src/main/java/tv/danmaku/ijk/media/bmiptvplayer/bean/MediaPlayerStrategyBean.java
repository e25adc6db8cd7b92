package tv.danmaku.ijk.media.bmiptvplayer.bean;

import java.util.List;

/**
 * One playback rule from the operator's config: the engine to use (strategyId), the URL fragment
 * it matches, and the engine options to apply.
 */
public class MediaPlayerStrategyBean {
    public Integer strategyId;
    public String url;
    public List<OptionBean> options;

    /** An engine option: its category (as in setOption), name and JSON value. */
    public static class OptionBean {
        public int category;
        public String name;
        public Object value;
    }
}
