package tv.danmaku.ijk.media.widget;

import android.util.Log;

import java.util.Locale;

/**
 * Debug logging of the widgets, to logcat.
 */
public class DebugLog {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void dfmt(String tag, String fmt, Object... args) {
        Log.d(tag, String.format(Locale.US, fmt, args));
    }
}
