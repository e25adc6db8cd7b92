/*
 * Runs PlayerFragment and PureFragment in Robolectric activities. They play a silent WAV written
 * to a temporary folder, and the main looper clock is advanced so playback time passes. host
 * creates an activity with an AppCompat theme, gives it a FrameLayout container with a fixed id
 * and brings it to resumed; intentTo places a fragment in that container. The tests cover the
 * loading view, completion, pausing on stop and restoring the position after recreation,
 * background play, the action bar following the controller, the null-path error, and
 * PureFragment's controls.
 */
package tv.danmaku.ijk.media.player.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Set;

import tv.danmaku.ijk.media.player.R;
import tv.danmaku.ijk.media.player.widget.IjkVideoView;
import tv.danmaku.ijk.media.player.widget.PureVideoView;

@RunWith(RobolectricTestRunner.class)
public class PlayerFragmentTest {
    static final int CONTAINER = 0x7f0a0fff;
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** A 16-bit mono 8 kHz WAV file of the given length, the one format whose length the engine reads. */
    static String wav(File dir, int seconds) throws IOException {
        // 8000 samples a second, 2 bytes each, one channel: 16000 bytes a second, so 2 s gives
        // 32000 data bytes.
        int data = 16000 * seconds;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // A standard 44-byte RIFF header. The RIFF size is the file length minus 8. Then come a
        // 16-byte fmt chunk for PCM (1), one channel, 8000 Hz, a byte rate of 16000, block align 2
        // and 16 bits, and last the data chunk's length.
        header.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(data);
        File file = new File(dir, "clip.wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(header.array());
            // All-zero samples, so the clip is silent.
            out.write(new byte[data]);
        }
        return file.getPath();
    }

    static <T extends FragmentActivity> ActivityController<T> host(Class<T> type, Bundle saved) {
        ActivityController<T> controller = Robolectric.buildActivity(type);
        // The theme is set before create because the AppCompat classes need an AppCompat theme.
        controller.get().setTheme(R.style.Theme_AppCompat_Light_DarkActionBar);
        controller.create(saved);
        FrameLayout container = new FrameLayout(controller.get());
        container.setId(CONTAINER);
        controller.get().setContentView(container);
        return controller.start().resume();
    }

    static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playsShowsLoadingUntilPreparedAndRewindsOnCompletion() throws Exception {
        ActivityController<FragmentActivity> activity = host(FragmentActivity.class, null);
        PlayerFragment fragment = PlayerFragment.intentTo(activity.get().getSupportFragmentManager(), CONTAINER,
                wav(tmp.getRoot(), 2));
        // intentTo does not run the transaction, so the view exists only once pending transactions
        // are executed.
        assertEquals(null, fragment.getVideoView());
        activity.get().getSupportFragmentManager().executePendingTransactions();
        IjkVideoView video = fragment.getVideoView();
        assertEquals(View.VISIBLE, fragment.mLoadingView.getVisibility());
        assertFalse(video.isPlaying());

        // The first looper pass delivers preparation: the loading view goes and playback starts.
        advance(0);
        assertEquals(View.GONE, fragment.mLoadingView.getVisibility());
        assertTrue(video.isPlaying());
        // Matches the 2-second clip.
        assertEquals(2000, video.getDuration());
        advance(1500);
        assertEquals(1500, video.getCurrentPosition());

        // 1500 + 600 runs past the 2000 ms end: completion leaves the video paused and rewound to
        // 0.
        advance(600);
        assertFalse("completion pauses", video.isPlaying());
        assertEquals("completion rewinds", 0, video.getCurrentPosition());

        // Plays 700 ms in, then stops the activity. The saved bundle carries that position into
        // the recreated activity.
        video.start();
        advance(700);
        Bundle saved = new Bundle();
        activity.pause().stop();
        assertFalse("onStop pauses", video.isPlaying());
        activity.saveInstanceState(saved);
        activity.destroy();

        // Recreating from the bundle restores the fragment, which resumes playing at the saved 700
        // ms.
        ActivityController<FragmentActivity> again = host(FragmentActivity.class, saved);
        advance(0);
        PlayerFragment restored = (PlayerFragment) again.get().getSupportFragmentManager().findFragmentById(CONTAINER);
        assertTrue(restored.getVideoView().isPlaying());
        assertEquals("the saved position is restored", 700, restored.getVideoView().getCurrentPosition());
    }

    @Test
    public void backgroundPlayGoesOnAwayAndDrawsAgainOnReturn() throws Exception {
        ActivityController<FragmentActivity> activity = host(FragmentActivity.class, null);
        PlayerFragment fragment = PlayerFragment.intentTo(activity.get().getSupportFragmentManager(), CONTAINER,
                wav(tmp.getRoot(), 6));
        advance(0);
        IjkVideoView video = fragment.getVideoView();
        video.setBackgroundPlayEnabled(true);
        // Child 0 is the SurfaceView that IjkVideoView adds in its constructor.
        SurfaceHolder holder = ((SurfaceView) video.getChildAt(0)).getHolder();
        // Robolectric has no window manager: the test creates and destroys the surface as one would.
        Set<SurfaceHolder.Callback> window = ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks();

        activity.pause().stop();
        // Destroying the surface drops the player's display while play goes on.
        window.forEach(callback -> callback.surfaceDestroyed(holder));
        advance(2000);
        assertTrue("plays on while away", video.isPlaying());
        activity.restart().start().resume();
        window.forEach(callback -> callback.surfaceCreated(holder));
        // Reads private fields by reflection to check that surfaceCreated handed the holder back
        // to the player.
        assertSame("draws on the view's surface again", holder,
                ReflectionHelpers.getField(ReflectionHelpers.getField(video, "mMediaPlayer"), "mSurfaceHolder"));
        assertTrue(video.isPlaying());
    }

    @Test
    public void actionBarHidesWithTheControllerAndNullPathThrows() throws Exception {
        ActivityController<AppCompatActivity> activity = host(AppCompatActivity.class, null);
        // The action bar shows before the fragment arrives, is hidden once playback starts, and
        // then follows the controller's show and hide.
        assertTrue(activity.get().getSupportActionBar().isShowing());
        PlayerFragment fragment = PlayerFragment.intentTo(activity.get().getSupportFragmentManager(), CONTAINER,
                wav(tmp.getRoot(), 2));
        advance(0);
        assertTrue(fragment.getVideoView().isPlaying());
        assertFalse(activity.get().getSupportActionBar().isShowing());
        fragment.getMediaController().show();
        assertTrue(activity.get().getSupportActionBar().isShowing());
        fragment.getMediaController().hide();
        assertFalse(activity.get().getSupportActionBar().isShowing());

        // A null path fails on the looper pass that runs the transaction, with a
        // NullPointerException carrying this message.
        PlayerFragment.intentTo(activity.get().getSupportFragmentManager(), CONTAINER, null);
        try {
            advance(0);
            fail();
        } catch (NullPointerException expected) {
            assertEquals("No usable video link", expected.getMessage());
        }
    }

    @Test
    public void pureFragmentPlaysWithItsTitledControllerAndCloseFinishes() throws Exception {
        ActivityController<FragmentActivity> activity = host(FragmentActivity.class, null);
        PureFragment fragment = PureFragment.intentTo(activity.get().getSupportFragmentManager(), CONTAINER,
                wav(tmp.getRoot(), 2));
        advance(0);
        PureVideoView video = fragment.getVideoView();
        assertTrue(video.isPlaying());
        View root = fragment.getView();
        // The title view in PureFragment's layout shows the fragment's title.
        assertEquals("Streamly+", ((TextView) root.findViewById(R.id.title)).getText().toString());

        // Tapping play/pause pauses playback and leaves the controller visible.
        root.findViewById(R.id.play_pause).performClick();
        assertFalse(video.isPlaying());
        assertEquals(View.VISIBLE, root.findViewById(R.id.media_controller).getVisibility());
        // The close view finishes the host activity.
        root.findViewById(R.id.close).performClick();
        assertTrue(activity.get().isFinishing());
    }
}
