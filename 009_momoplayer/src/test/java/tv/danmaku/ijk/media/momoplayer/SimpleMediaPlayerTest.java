/*
 * Tests how `IjkVodMediaPlayer` passes events through `SimpleMediaPlayer`. Each `notifyOn*` call
 * must reach its listener in order, and the message-carrying listener variants must get the
 * message. `resetListeners` must silence them all, and `attachListeners` must hand the seven
 * interface listeners to another player. It also checks the pull-error JSON that `IJKVodPlayerLog`
 * builds for a player. Every listener writes a string into the shared `events` list, and each
 * assertion compares that list as a whole.
 */
package tv.danmaku.ijk.media.momoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import tv.danmaku.ijk.media.momoplayer.log.IJKVodPlayerLog;

@RunWith(RobolectricTestRunner.class)
public class SimpleMediaPlayerTest {
    /**
     * JUnit makes a new instance per test, so each test starts with an empty list and a fresh
     * player.
     */
    private final List<String> events = new ArrayList<>();
    private final IjkVodMediaPlayer player = new IjkVodMediaPlayer();

    /**
     * Sets listeners only through the `IMediaPlayer` interface, so the test covers exactly the
     * seven setters it declares.
     */
    private void listenToAll(IMediaPlayer mp) {
        mp.setOnPreparedListener(p -> events.add("prepared"));
        mp.setOnCompletionListener(p -> events.add("completion"));
        mp.setOnBufferingUpdateListener((p, percent) -> events.add("buffering " + percent));
        mp.setOnSeekCompleteListener(p -> events.add("seek"));
        mp.setOnVideoSizeChangedListener((p, w, h, n, d) -> events.add("size " + w + "x" + h + " " + n + ":" + d));
        mp.setOnErrorListener((p, what, extra) -> events.add("error " + what + " " + extra));
        mp.setOnInfoListener((p, what, extra) -> events.add("info " + what + " " + extra));
    }

    @Test
    public void eachNotifyReachesItsListener() {
        listenToAll(player);
        // These three setters are called on the concrete type, since the interface does not
        // declare them.
        player.setOnVideoResolutionChangedListener((p, w, h) -> events.add("resolution " + w + "x" + h));
        player.setOnRenderListener((pts, frame) -> events.add("render " + pts + " " + frame));
        player.setOnBufferingStartListener(time -> events.add("bufferingStart " + time));
        player.notifyOnPrepared();
        player.notifyOnBufferingUpdate(40);
        player.notifyOnSeekComplete();
        player.notifyOnVideoSizeChanged(640, 360, 1, 1);
        player.notifyOnVideoResolutionChanged(1280, 720);
        player.notifyOnRenderFrame(0.5, 12);
        player.notifyOnBufferingStart(300);
        // The lambda returns the result of `List.add`, which is true, and `notifyOnError` passes
        // it back.
        assertTrue(player.notifyOnError(-1, 2));
        // A plain `OnInfoListener` gets this call without the message, so the event reads "info 3
        // 0".
        assertTrue(player.notifyOnInfo(3, 0, "dropped"));
        player.notifyOnCompletion();
        assertEquals(List.of("prepared", "buffering 40", "seek", "size 640x360 1:1", "resolution 1280x720",
                "render 0.5 12", "bufferingStart 300", "error -1 2", "info 3 0", "completion"), events);
    }

    @Test
    public void withInfoListenersGetTheMessageAndResetClearsAll() {
        // The plain overload records "plain". Its absence from the expected list proves that the
        // message form chose the message variant.
        player.setOnErrorListener(new IMediaPlayer.OnErrorListenerWithInfo() {
            public boolean onError(IMediaPlayer mp, int what, int extra) { return events.add("plain"); }
            public boolean onError(IMediaPlayer mp, int what, int extra, String msg) { return events.add("error " + msg); }
        });
        player.setOnInfoListener(new IMediaPlayer.OnInfoListenerWithInfo() {
            public boolean onInfo(IMediaPlayer mp, int what, int extra) { return events.add("plain"); }
            public boolean onInfo(IMediaPlayer mp, int what, int extra, String msg) { return events.add("info " + msg); }
        });
        player.notifyOnError(1, 2, "timeout");
        assertTrue(player.notifyOnInfo(1, 2, "first frame"));
        assertEquals(List.of("error timeout", "info first frame"), events);

        // After the reset, all four notify forms return false and `notifyOnPrepared` adds nothing,
        // so the list stays at 2 entries.
        player.resetListeners();
        assertFalse(player.notifyOnError(1, 2));
        assertFalse(player.notifyOnError(1, 2, "x"));
        assertFalse(player.notifyOnInfo(1, 2));
        assertFalse(player.notifyOnInfo(1, 2, "x"));
        player.notifyOnPrepared();
        assertEquals(2, events.size());
    }

    @Test
    public void attachListenersHandsTheSevenOn() {
        listenToAll(player);
        IjkVodMediaPlayer other = new IjkVodMediaPlayer();
        // Afterwards, notify calls on `other` land in this test's lambdas; which player object
        // they receive is not checked.
        player.attachListeners(other);
        other.notifyOnPrepared();
        other.notifyOnBufferingUpdate(5);
        other.notifyOnSeekComplete();
        other.notifyOnVideoSizeChanged(1, 2, 3, 4);
        other.notifyOnError(7, 8);
        other.notifyOnInfo(9, 10);
        other.notifyOnCompletion();
        assertEquals(List.of("prepared", "buffering 5", "seek", "size 1x2 3:4", "error 7 8", "info 9 10",
                "completion"), events);
    }

    @Test
    public void pullErrorLogIsEmptyUntilLoggedThenJson() throws Exception {
        // The URI carries a host and a query, but the expected `url` field is only the path
        // "/v/clip.mp4".
        IJKVodPlayerLog log = new IJKVodPlayerLog(player, Uri.parse("https://cdn.example/v/clip.mp4?t=1"), "feed7");
        // Until `logPullError` runs, the log text is the empty string, not empty JSON.
        assertEquals("", log.getPullErrorLog());
        log.setNetworkStatus(1);
        log.logPullError();
        JSONObject json = new JSONObject(log.getPullErrorLog());
        assertEquals("vodPullError", json.getString("player_log_type"));
        assertEquals("/v/clip.mp4", json.getString("url"));
        assertEquals("feed7", json.getString("feed_id"));
        assertEquals(1, json.getInt("network_type"));
        // With a null URI the `url` field is still present, as an empty string.
        assertEquals("", new JSONObject(logged(new IJKVodPlayerLog(player, null, "f"))).getString("url"));
    }

    /**
     * Logs once and returns the text, so a throwaway log can be checked in one expression.
     */
    private static String logged(IJKVodPlayerLog log) {
        log.logPullError();
        return log.getPullErrorLog();
    }
}
