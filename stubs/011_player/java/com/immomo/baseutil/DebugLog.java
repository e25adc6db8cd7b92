// Stand-in for the vendor utility SDK's com.immomo.baseutil.DebugLog: writes to logcat.
package com.immomo.baseutil;

import android.util.Log;

public class DebugLog {
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
