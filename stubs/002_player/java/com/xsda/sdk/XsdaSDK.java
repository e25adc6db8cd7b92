// Stand-in for the vendor SDK com.xsda.sdk.XsdaSDK (no registry serves it): it keeps the
// application it is started with, and its main page is a toast on that application saying so.
// Without initSDK nothing is shown.
package com.xsda.sdk;

import android.app.Application;
import android.widget.Toast;

public class XsdaSDK {
    private static Application sApplication;

    public static void initSDK(Application application) {
        sApplication = application;
    }

    public static void mainPageShow() {
        if (sApplication != null) {
            Toast.makeText(sApplication, "XsdaSDK main page", Toast.LENGTH_LONG).show();
        }
    }
}
