/*
 * Checks what IjkPlayerLogHelper uploads, using an IjkMediaPlayer whose fields are set directly
 * and a Robolectric network reported as connected Wi-Fi. The upload callback collects each report
 * as "type body". The field helper then picks values out of a brace-wrapped, comma-separated item
 * by position. Pull-watch sampling runs on a looper thread named RecordingCmdHandle. sample sets
 * the player's read-byte counter and then moves that looper one second forward.
 */
package tv.danmaku.ijk.media.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import tv.danmaku.ijk.media.momoplayer.pullDetect;

@RunWith(RobolectricTestRunner.class)
public class IjkPlayerLogHelperTest {
    private final List<String> uploads = new ArrayList<>();
    private final IjkMediaPlayer player = new IjkMediaPlayer();
    private IjkPlayerLogHelper helper;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        player.mServerIpAddr = "10.1.2.3";
        player.mVideoCachedDuration = 800;
        // With these arguments, one pull-watch upload follows every three one-second samples, as
        // the second test shows.
        helper = new IjkPlayerLogHelper(context, player, 1000, 3, (type, body) -> uploads.add(type + " " + body));
    }

    private void sample(long readByte) {
        player.mReadByte = readByte;
        // Only a live RecordingCmdHandle looper is advanced. When no watch thread is running,
        // sample changes nothing but mReadByte.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("RecordingCmdHandle".equals(looper.getThread().getName()) && looper.getThread().isAlive()) {
                shadowOf(looper).idleFor(Duration.ofMillis(1000));
            }
        }
    }

    private static String field(String item, int index) {
        // Strips every brace and splits on commas; for example "{a,b,c}" at index 1 gives "b".
        return item.replaceAll("[{}]", "").split(",")[index];
    }

    @Test
    public void logCallsReachTheUploadWithThePlayersValues() {
        // Every call but bufferStart is made twice, yet only four uploads result: the second call
        // of each pair adds nothing.
        helper.logPullStart("rtmp://a/b");
        helper.logPullStart("rtmp://a/b");
        helper.logBufferStart();
        helper.logPullStop(-110, "rtmp://a/b");
        helper.logPullStop(-110, "rtmp://a/b");
        pullDetect detect = new pullDetect();
        detect.url = "rtmp://a/b";
        detect.cdnIp = "10.9.9.9";
        detect.httpResponseCode = 200;
        player.mPullDetects = new pullDetect[] {detect};
        helper.logPullDetect();
        helper.logPullDetect();

        assertEquals(4, uploads.size());
        assertTrue(uploads.get(0).startsWith("v2.pullStart {"));
        // A pull start carries the player's server address at index 1 and the network type at
        // index 2; the URL is the last field.
        assertEquals("10.1.2.3", field(uploads.get(0), 1));
        assertEquals("wifi", field(uploads.get(0), 2));
        assertTrue(uploads.get(0).endsWith(",rtmp://a/b}"));
        assertTrue(uploads.get(1).startsWith("v2.bufferStart {"));
        // A buffer start carries the player's video cached duration.
        assertEquals("800", field(uploads.get(1), 1));
        assertTrue(uploads.get(2).startsWith("v2.pullStop {"));
        // A pull stop carries the error code at index 1 and the server address at index 3.
        assertEquals("-110", field(uploads.get(2), 1));
        assertEquals("10.1.2.3", field(uploads.get(2), 3));
        assertTrue(uploads.get(3).startsWith("v2.pullDetect {"));
        // A detect report carries the probe's HTTP response code at index 5 and its CDN address at
        // index 9.
        assertEquals("200", field(uploads.get(3), 5));
        assertEquals("10.9.9.9", field(uploads.get(3), 9));
    }

    @Test
    public void pullWatchReportsDeltasAfterTheCountAndStopFlushes() {
        helper.startPullWatch();
        // Each sample reports the growth since the one before, counting from 0 at the watch's
        // start: 1000, then 1500-1000=500, then 2500-1500=1000.
        sample(1000);
        sample(1500);
        assertTrue(uploads.isEmpty());
        sample(2500);
        assertEquals(1, uploads.size());
        // The lookbehind splits just after each closing brace, so each item keeps its own braces.
        String[] items = uploads.get(0).substring("v2.pullWatch ".length()).split("(?<=})");
        assertEquals(3, items.length);
        assertEquals("1000", field(items[0], 1));
        assertEquals("500", field(items[1], 1));
        assertEquals("1000", field(items[2], 1));
        assertEquals("800", field(items[2], 4));

        // Stopping uploads the partial batch of one sample, 2600-2500=100. A second stop has
        // nothing left to send.
        sample(2600);
        helper.stopPullWatch();
        assertEquals(2, uploads.size());
        assertEquals("100", field(uploads.get(1).substring("v2.pullWatch ".length()), 1));
        helper.stopPullWatch();
        assertEquals(2, uploads.size());

        // After a restart the third delta is 6100-4600=1500, and the full batch is uploaded again.
        helper.startPullWatch();
        sample(3600);
        sample(4600);
        sample(6100);
        assertEquals("a watch started again reports", 3, uploads.size());
        assertEquals("1500", field(uploads.get(2).split("(?<=})")[2], 1));
    }

    @Test
    public void releaseStopsTheWatchAndTheUploads() {
        helper.startPullWatch();
        // Release flushes the pending one-sample batch. Log calls made after it upload nothing.
        sample(1000);
        helper.release();
        assertEquals(1, uploads.size());
        assertTrue(uploads.get(0).startsWith("v2.pullWatch {"));
        helper.logFastStart();
        assertEquals(1, uploads.size());
    }
}
