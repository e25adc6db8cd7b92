/*
 * Keeps one app-wide Context in a static field so code without its own Context can reach it;
 * sContext stays null until init has run.
 */
package tv.danmaku.ijk.media.momoplayer.common;

import android.content.Context;

/*
    用于持有顶层的Context
*/
public class ContextHolder {
    /**
     * Each init call replaces the previous value rather than keeping the first one.
     */
    public static Context sContext;

    public static void init( Context context) {
        sContext = context;
    }
}
