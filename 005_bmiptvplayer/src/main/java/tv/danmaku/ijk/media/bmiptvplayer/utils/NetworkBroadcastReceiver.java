package tv.danmaku.ijk.media.bmiptvplayer.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Tells its status monitor whether the network is available each time connectivity changes.
 */
public class NetworkBroadcastReceiver extends BroadcastReceiver {
    private Tools.NetworkStatusListener mStatusMonitor;

    /** Null stops the reports. */
    public void setStatusMonitor(Tools.NetworkStatusListener statusMonitor) {
        mStatusMonitor = statusMonitor;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (mStatusMonitor != null && ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            mStatusMonitor.onNetworkChange(Tools.isNetworkConnected());
        }
    }
}
