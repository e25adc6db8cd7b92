/*
 * Checks the two `Tools` helpers under Robolectric. `isNetworkConnected` takes no context, so the
 * test first makes the app's context provider exist, and only then swaps the shadowed active
 * network. `isApkInstall` looks up package names through the given context.
 */
package tv.danmaku.ijk.media.bmiptvplayer.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    @Test
    public void networkStateAndInstalledPackages() {
        Context context = RuntimeEnvironment.getApplication();
        // The system creates the manifest's providers at start-up; Robolectric when first asked.
        context.getContentResolver().acquireContentProviderClient("tv.danmaku.ijk.media.bmiptvplayer.contextprovider");
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The fake network is Ethernet, subtype 0, marked available, with both states set to
        // CONNECTING, so the method must accept a network that is not yet fully connected.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTING));
        assertTrue("connecting counts as connected", Tools.isNetworkConnected());
        // With no active network at all, the method must answer false rather than fail.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(Tools.isNetworkConnected());

        // Robolectric registers the test app's own package, so its name is the one name sure to be
        // installed; an unknown name and the empty string both give false.
        assertTrue(Tools.isApkInstall(context, context.getPackageName()));
        assertFalse(Tools.isApkInstall(context, "com.example.not.installed"));
        assertFalse(Tools.isApkInstall(context, ""));
    }
}
