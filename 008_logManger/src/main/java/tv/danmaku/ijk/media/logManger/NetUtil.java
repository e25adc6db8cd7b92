package tv.danmaku.ijk.media.logManger;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reads the connection type from the ConnectivityManager of the context it was given.
 */
public class NetUtil {
    private Context mContext;

    public NetUtil(Context context) {
        mContext = context;
    }

    /** True when the active network is a connected Wi-Fi network; false after release. */
    public boolean isWifi() {
        if (mContext == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public void release() {
        mContext = null;
    }
}
