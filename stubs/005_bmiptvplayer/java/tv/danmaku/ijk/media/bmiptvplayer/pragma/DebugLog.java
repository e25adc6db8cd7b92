// Stand-in for the bmiptvplayer fork's pragma.DebugLog: logcat, verbose for debuggable apps.
package tv.danmaku.ijk.media.bmiptvplayer.pragma;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

public class DebugLog {
    public static int ENABLE_VERBOSE = 0;

    public static void initShowLog(Context context) {
        if (context != null) {
            ENABLE_VERBOSE = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ? 1 : 0;
        }
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void printStackTrace(Throwable e) {
        Log.w("DebugLog", e);
    }
}
