// Stand-in for the vendor logging SDK com.cosmos.mdlog (not served by any registry): writes to logcat.
package com.cosmos.mdlog;

import android.util.Log;

public class MDLog {
    public static void printErrStackTrace(String tag, Throwable throwable) {
        Log.e(tag, String.valueOf(throwable), throwable);
    }
}
