package tv.danmaku.ijk.media.bmiptvplayer.view;

import android.content.Context;
import android.widget.Toast;

/**
 * A toast that replaces the one it showed before, so a countdown shows one notice at a time.
 */
public class BToast {
    private static Toast sToast;

    public static void showText(Context context, CharSequence text) {
        if (sToast != null) {
            sToast.cancel();
        }
        sToast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT);
        sToast.show();
    }
}
