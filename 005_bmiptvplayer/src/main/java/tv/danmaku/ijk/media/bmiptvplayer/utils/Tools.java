/*
 * Static helpers that answer two yes/no questions: whether the device has an active network, and
 * whether a package name is known to the package manager. Both turn lookup failures into false
 * instead of throwing.
 */
package tv.danmaku.ijk.media.bmiptvplayer.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import tv.danmaku.ijk.media.bmiptvplayer.provider.ContextProvider;

public class Tools {


    public interface NetworkStatusListener {
        void onNetworkChange(boolean networkAvailable);
    }


    public static boolean isNetworkConnected() {
        // Takes its context from ContextProvider rather than from a parameter, unlike
        // isApkInstall.
        Context context = ContextProvider.get().getContext();

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            boolean avail = false;
            try {
                NetworkInfo info = cm.getActiveNetworkInfo();
                if (info != null) {
                    // A connection still being set up counts as available.
                    avail = info.isConnectedOrConnecting();
                }
            } catch (Exception e) {
                // Any error while querying is printed and reported as not connected.
                e.printStackTrace();
            }
            return avail;
        }
        return false;
    }


    public static boolean isApkInstall(Context context, String packageName) {
        // Null or empty names return false without asking the package manager.
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            ApplicationInfo info;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                info = context.getPackageManager().getApplicationInfo(packageName, PackageManager.MATCH_UNINSTALLED_PACKAGES);
            } else {
                info = context.getPackageManager().getApplicationInfo(packageName, PackageManager.MATCH_UNINSTALLED_PACKAGES);
            }
            if (null == info) {
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package name surfaces as this exception and means not installed.
            return false;
        }
        return true;
    }


}
