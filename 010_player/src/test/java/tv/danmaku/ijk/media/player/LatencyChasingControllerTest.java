/*
 * Drives LatencyChasingController against an IjkMediaPlayer that is playing a live source under
 * Robolectric's main looper. Each test fakes a latency by writing the player's cached-duration
 * fields, then advances the looper clock so the controller's periodic checks run. Speed changes
 * are recorded through the listener as "speed@tier/latency" strings and checked alongside the
 * player's mSpeed. The tests cover tier choice with a ramp, hysteresis with a minimum hold, normal
 * speed while buffering or before the first frame, and reconnecting with a cooldown.
 */
package tv.danmaku.ijk.media.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LatencyChasingControllerTest {
    private final IjkMediaPlayer player = new IjkMediaPlayer();
    private final LatencyChasingConfig config = LatencyChasingConfig.speedyDefaults();
    private final List<String> changes = new ArrayList<>();
    private LatencyChasingController controller;

    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Audio is kept 500 ms above video; every latency recorded in these tests equals the video
     * figure.
     */
    private void latency(long ms) {
        player.mVideoCachedDuration = ms;
        player.mAudioCachedDuration = ms + 500;
    }

    @Before
    public void playLive() throws Exception {
        player.setDataSource("rtmp://live.example/app/stream");
        player.prepareAsync();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isPlaying());
        // With a window of 1, one new latency value decides the tier at the next check, which the
        // single-step assertions below depend on.
        config.smoothingWindow = 1;
        advance(2000); // Robolectric's clock starts near 0; a device's is far past the first hold.
        controller = new LatencyChasingController(player, config);
        controller.setOnSpeedChangedListener((p, speed, tier, latency) ->
                changes.add(String.format("%.1f@%d/%d", speed, tier, latency)));
    }

    @Test
    public void latencyPicksTheTierAndTheSpeedRampsToIt() {
        latency(5000);
        controller.start();
        // The first check runs at once and starts the ramp at 1.1. Within the next second the
        // speed climbs by 0.1 per step to tier 2's 1.4 and stops there.
        advance(0);
        advance(1000);
        assertEquals(List.of("1.1@2/5000", "1.2@2/5000", "1.3@2/5000", "1.4@2/5000"), changes);
        assertEquals(1.4f, player.mSpeed, 0.001f);
        long before = player.getCurrentPosition();
        // At 1.4x, one second of clock time moves the position by 1400 ms, give or take 2 ms.
        advance(1000);
        assertEquals(before + 1400, player.getCurrentPosition(), 2);

        // Stopping puts the speed back to 1.0. Starting again begins a fresh chase from that
        // speed.
        controller.stop();
        assertEquals(1.0f, player.mSpeed, 0.0001f);
        controller.start();
        advance(0);
        advance(1000);
        assertTrue("a restart chases again", player.mSpeed > 1.0f);
    }

    @Test
    public void hysteresisAndMinimumHoldKeepTheTier() {
        // With the ramp off, each tier change jumps straight to that tier's speed, so each change
        // appears as a single entry.
        config.speedRampEnabled = false;
        latency(2200);
        controller.start();
        advance(3000);
        assertTrue("2200 is inside the 300 ms hysteresis above tier 0", changes.isEmpty());
        latency(3000);
        advance(300);
        assertEquals(List.of("1.2@1/3000"), changes);
        latency(8000);
        // The last change came 300 ms earlier, so 900 ms more is still inside the hold and 1200 ms
        // in total is past it.
        advance(900);
        assertEquals("held for minHoldMs", 1, changes.size());
        advance(300);
        assertEquals("2.0@3/8000", changes.get(1));
        // Latency first moves up within tier 3, then falls to 7100, which is above 6700 (7000
        // minus the 300 ms hysteresis), so the tier stays.
        latency(9000);
        advance(1500);
        latency(7100);
        advance(1500);
        assertEquals("7100 is not 300 ms below the 7000 boundary", 2, changes.size());
    }

    @Test
    public void bufferingAndNoFirstFrameKeepNormalSpeed() {
        config.speedRampEnabled = false;
        latency(5000);
        controller.start();
        advance(0);
        // Buffering, and then a missing first frame, keep the speed at 1.0 the whole time. Only
        // one drop is recorded, with latency -1 and the tier left at 2.
        player.mBuffering = true;
        advance(300);
        player.mBuffering = false;
        player.mFirstFrameRendered = false;
        advance(1500);
        assertEquals(List.of("1.4@2/5000", "1.0@2/-1"), changes);
    }

    @Test
    public void reconnectThresholdPreparesTheSameSourceAgain() {
        // An option set before the reconnect must be gone after it, so the reconnect prepares with
        // a rebuilt option set.
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "stale", 1L);
        latency(12000);
        controller.start();
        advance(0);
        assertFalse(player.mOptions.get(IjkMediaPlayer.OPT_CATEGORY_PLAYER).containsKey("stale"));
        // The reconnect leaves the player with this max-buffer-size value.
        assertEquals(2097152L, player.mOptions.get(IjkMediaPlayer.OPT_CATEGORY_PLAYER).get("max-buffer-size"));
        assertTrue(player.isPlaying());
        assertEquals("rtmp://live.example/app/stream", player.getDataSource());

        List<Long> callbacks = new ArrayList<>();
        // Latency stays at 12000 ms, so another reconnect is due, but none comes within 9000 ms.
        // The second one falls between 9000 and 10500 ms and reports the latency that caused it.
        controller.setReconnectCallback((p, ms) -> callbacks.add(ms));
        advance(9000);
        assertTrue("cooldown", callbacks.isEmpty());
        advance(1500);
        assertEquals(List.of(12000L), callbacks);
        assertTrue(player.isPlaying());
    }
}
