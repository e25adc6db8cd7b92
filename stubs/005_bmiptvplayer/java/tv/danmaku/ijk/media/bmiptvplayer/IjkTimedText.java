// Stand-in for the bmiptvplayer fork's IjkTimedText: a subtitle text and where it shows.
package tv.danmaku.ijk.media.bmiptvplayer;

import android.graphics.Rect;

public final class IjkTimedText {
    private final Rect mTextBounds;
    private final String mTextChars;

    public IjkTimedText(Rect bounds, String text) {
        mTextBounds = bounds;
        mTextChars = text;
    }

    public Rect getBounds() {
        return mTextBounds;
    }

    public String getText() {
        return mTextChars;
    }
}
