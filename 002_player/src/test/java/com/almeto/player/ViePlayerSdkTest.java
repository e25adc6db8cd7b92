/*
 * Robolectric test that ViePlayerSdk.mainShow shows no toast before init and, once init has been
 * given the application, shows the SDK's main-page toast.
 */
package com.almeto.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ViePlayerSdkTest {

    @Test
    public void initThenMainShowReachesTheSdkWithTheApplication() {
        ViePlayerSdk.INSTANCE.mainShow();
        // getLatestToast is null when no toast has been shown at all.
        assertNull("nothing shown before init", ShadowToast.getLatestToast());

        Application application = RuntimeEnvironment.getApplication();
        ViePlayerSdk.INSTANCE.init(application);
        ViePlayerSdk.INSTANCE.mainShow();
        assertEquals("XsdaSDK main page", ShadowToast.getTextOfLatestToast());
    }
}
