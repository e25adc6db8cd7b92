/*
 * Checks LayoutBinder under Robolectric. Handling a player creates one ViewHolder, keeps it as the
 * bound view's tag and passes it with the player to the listener on each call. The dialog builder
 * puts the given view into the shown dialog, and the static formatters pick their unit from the
 * value.
 */
package tv.danmaku.ijk.media.player.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.R;

@RunWith(RobolectricTestRunner.class)
public class LayoutBinderTest {

    @Test
    public void viewHolderCachesTagsAndReachesTheListener() {
        Context context = RuntimeEnvironment.getApplication();
        LayoutBinder binder = new LayoutBinder(context, R.layout.fragment_player);
        View loading = binder.buildLayout().findViewById(R.id.loadingView);
        List<Object> seen = new ArrayList<>();
        binder.handleMessage(new IjkMediaPlayer());
        // Without a listener the call leaves the view untagged, so no holder is made.
        assertNull("no listener, no holder", binder.mView.getTag());

        IjkMediaPlayer player = new IjkMediaPlayer();
        binder.setOnLayoutBindingListener((vh, mp) -> {
            seen.add(vh);
            seen.add(mp);
            seen.add(vh.getView(R.id.loadingView));
        });
        binder.handleMessage(player);
        // Each call adds three entries to seen, so index 3 is the second call's holder; matching
        // it with index 0 shows the tag is reused, not rebuilt.
        binder.handleMessage(player);
        LayoutBinder.ViewHolder holder = (LayoutBinder.ViewHolder) binder.mView.getTag();
        assertSame(holder, seen.get(0));
        assertSame(holder, seen.get(3));
        assertSame(player, seen.get(1));
        assertSame(loading, seen.get(2));
        // getView caches its lookup in items under the id.
        assertSame(loading, holder.items.get(R.id.loadingView));
    }

    @Test
    public void dialogBuilderCarriesTheViewAndFormatters() {
        android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        // AppCompat's AlertDialog needs an AppCompat theme on its context, so the theme is set
        // before the dialog is built.
        activity.setTheme(R.style.Theme_AppCompat_Light_Dialog_Alert);
        TextView hud = new TextView(activity);
        AlertDialog dialog = new LayoutBinder(activity, hud).buildAlertDialogBuilder().create();
        dialog.show();
        // After show the view is the first child of a FrameLayout and shares its root with the
        // dialog window's decor view.
        assertSame(hud, ((FrameLayout) hud.getParent()).getChildAt(0));
        assertSame(dialog.getWindow().getDecorView().getRootView(), hud.getRootView());

        // 1000 ms is the switch: 1500 prints as seconds with two decimals, while 999 stays in
        // milliseconds.
        assertEquals("1.50 sec", LayoutBinder.formatedDurationMilli(1500));
        assertEquals("999 msec", LayoutBinder.formatedDurationMilli(999));
        assertEquals("0.10 MB", LayoutBinder.formatedSize(100000));
        assertEquals("1.5 KB", LayoutBinder.formatedSize(1500));
        assertEquals("50 B", LayoutBinder.formatedSize(50));
    }
}
