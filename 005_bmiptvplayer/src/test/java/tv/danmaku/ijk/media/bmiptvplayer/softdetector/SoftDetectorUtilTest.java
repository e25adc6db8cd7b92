/*
 * Checks the monitor broadcasts that SoftDetectorUtil sends for an IjkMediaPlayer. It covers which
 * calls are reported, which the pairing rules drop, and the periodic playable-seconds report
 * driven by the main looper. The player's property map is filled by hand, so the bit rate and
 * report values come from fixed cache figures.
 */
package tv.danmaku.ijk.media.bmiptvplayer.softdetector;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import tv.danmaku.ijk.media.bmiptvplayer.IjkMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class SoftDetectorUtilTest {
    /**
     * Counts the broadcasts sent() has already returned, so each call sees only the new ones.
     */
    private int seen;

    /** The monitor broadcasts sent since the last call, as TYPE (and the value of one extra). */
    private List<String> sent(String extra) {
        List<Intent> all = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        List<String> types = new ArrayList<>();
        for (Intent intent : all.subList(seen, all.size())) {
            // When an extra name is given its value is appended, as in PLAY_START 682666; without
            // one, only TYPE is listed.
            Object value = extra == null ? null : intent.getExtras().get(extra);
            types.add(intent.getStringExtra("TYPE") + (value == null ? "" : " " + value));
        }
        seen = all.size();
        return types;
    }

    /**
     * Builds a detector over a player whose cached-audio and cached-video properties hold the
     * given values; 20007 is fixed at 500000 for every detector.
     */
    private static SoftDetectorUtil detector(String source, long audioCachedMs, long videoCachedMs) throws Exception {
        IjkMediaPlayer player = new IjkMediaPlayer();
        player.setDataSource(source);
        Map<Integer, Number> properties = ReflectionHelpers.getField(player, "mProperties");
        properties.put(20006, audioCachedMs);
        properties.put(20005, videoCachedMs);
        properties.put(20007, 500000L);
        return new SoftDetectorUtil(player, RuntimeEnvironment.getApplication());
    }

    @Test
    public void broadcastsFollowTheirPairingRules() throws Exception {
        // An http source, so buffering is reported as BUFFER_START and BUFFER_END rather than as
        // UNLOAD events.
        SoftDetectorUtil util = detector("http://live.example/a.m3u8", 9000, 6000);
        util.sendPlayPrepareIntent();
        util.sendBufferStartIntent();
        util.sendPlayStartupIntent();
        util.sendPlayStartupIntent();
        // Both the buffer start before play start and the second startup are dropped.
        assertEquals("buffering is not reported before play start", List.of("PLAY_PREPARE", "PLAY_STARTUP"), sent(null));
        util.sendPlayStartIntent();
        assertEquals("bit rate from the cached bytes over the cached time", List.of("PLAY_START 682666"), sent("BITRATE"));

        util.sendBufferStartIntent();
        // Five calls give six broadcasts. The open buffering is closed with BUFFER_END before the
        // first seek, and the repeated starts and ends come out as two paired seeks.
        util.sendSeekStartIntent();
        util.sendSeekStartIntent();
        util.sendSeekEndIntent();
        util.sendSeekEndIntent();
        assertEquals(List.of("BUFFER_START", "BUFFER_END", "SEEK_START", "SEEK_END", "SEEK_START", "SEEK_END"), sent(null));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // 10 s of looper time gives one report: the smaller cache of 6000 ms is 6 s, and two
        // thirds of that is 4.
        assertEquals("two thirds of the smaller cache, in seconds", List.of("PLAYABE_REPORT 4"), sent("SECONDS"));
        util.sendBufferStartIntent();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // While buffering, the same caches report no more than 3.
        assertEquals("capped at 3 while buffering", List.of("BUFFER_START", "PLAYABE_REPORT 3"), sent("SECONDS"));

        util.sendPauseMessageIntent();
        util.sendResumeMessageIntent();
        // The second resume has no pause to pair with and is dropped.
        util.sendResumeMessageIntent();
        util.sendErrorMessageIntent();
        assertEquals(List.of("PAUSE_MESSAGE", "RESUME_MESSAGE", "ERROR_MESSAGE 10002"), sent("ERROR_CODE"));
        // After the error, 30 s pass without any playable report.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        util.sendPlayQuitIntent();
        util.sendPlayQuitIntent();
        assertEquals("no report after an error; quit once", List.of("PLAY_QUIT"), sent(null));
    }

    @Test
    public void nonHttpSourcesReportUnloads() throws Exception {
        // An rtp source, so buffering is reported as UNLOAD events; both starts are sent but only
        // one end.
        SoftDetectorUtil util = detector("rtp://239.1.1.1:5000", 0, 0);
        util.sendPlayPrepareIntent();
        util.sendPlayStartIntent();
        util.sendBufferStartIntent();
        util.sendBufferStartIntent();
        util.sendBufferEndIntent();
        util.sendBufferEndIntent();
        assertEquals(List.of("PLAY_PREPARE", "PLAY_START", "UNLOAD_START", "UNLOAD_START", "UNLOAD_END"), sent(null));
    }
}
