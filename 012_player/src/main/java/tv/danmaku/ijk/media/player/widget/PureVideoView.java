package tv.danmaku.ijk.media.player.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The video view of PureFragment, driven by the UniversalMediaController of its layout.
 */
public class PureVideoView extends IjkVideoView {
    public PureVideoView(Context context) {
        super(context);
    }

    public PureVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
