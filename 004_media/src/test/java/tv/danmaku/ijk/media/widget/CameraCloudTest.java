/*
 * Exercises the static audio entry points of two camera cloud APIs under Robolectric. BaiduChannel
 * opens a channel from an RTMP URL that carries a deviceid query, pushes audio and closes.
 * TopvdnApi keeps a single static instance that holds four RTMP connection slots, a p2p connection
 * and a record session. The TopvdnApi test is one ordered scenario: each step relies on the
 * service and connections left by the step before it.
 */
package tv.danmaku.ijk.media.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraCloudTest {

    @Test
    public void baiduChannelConnectsStartsPushesAndCloses() {
        // An empty URL fails with -1 before the deviceid check is reached.
        assertEquals(-1, BaiduChannel.startAudio("", "token"));
        assertEquals("no device id", -1, BaiduChannel.startAudio("rtmp://cam.example/live/abc", "token"));
        assertEquals(0, BaiduChannel.startAudio("rtmp://cam.example/live/abc?deviceid=7", "token"));
        assertEquals(320, BaiduChannel.pushAudio(new byte[320]));
        // The channel from the first start is kept so the restart below can be checked against it;
        // its Robolectric shadow holds the URL it was opened with.
        Object first = ReflectionHelpers.getStaticField(BaiduChannel.class, "_channel");
        assertEquals(0, BaiduChannel.startAudio("rtmp://cam.example/live/abc?deviceid=7", "token"));
        assertNull("a new start closes the channel before it", ReflectionHelpers.getField(Shadow.extract(first), "mUrl"));
        BaiduChannel.stopAudio();
        // Once stopped, the static channel is gone, so a push throws NullPointerException instead
        // of returning a byte count.
        assertThrows(NullPointerException.class, () -> BaiduChannel.pushAudio(new byte[320]));
    }

    /**
     * Returns element 1 of the named int[] field on TopvdnApi's static instance; -1 there means
     * the slot holds no connection.
     */
    private static int slot(String name) {
        Object api = ReflectionHelpers.getStaticField(TopvdnApi.class, "_topvdnapi");
        return ReflectionHelpers.<int[]>getField(api, name)[1];
    }

    @Test
    public void topvdnConnectionsSlotsPushesAndRecords() {
        assertEquals(-1, TopvdnApi.start_lyy_service("", "cfg", null));
        assertEquals(0, TopvdnApi.start_lyy_service("user-token", "cfg", null));
        // Only rtmp URLs open a slot, so the http URL is refused and the first slot stays at -1.
        assertEquals(-1, TopvdnApi.connect_rtmp_live("http://cam.example/1"));
        assertEquals(-1, slot("mLyyFD"));
        assertEquals("plain push without a p2p connection", -1, TopvdnApi.pushAudio(new byte[10]));

        // Four connects fill the four slots with consecutive ids; for example, a first id of 5
        // gives 5, 6, 7 and 8.
        for (int i = 0; i < 4; i++) assertEquals(0, TopvdnApi.connect_rtmp_live("rtmp://cam.example/" + i));
        int first = slot("mLyyFD");
        assertTrue(first >= 0);
        assertEquals(first + 1, slot("mLyyFD1"));
        assertEquals(first + 2, slot("mLyyFD2"));
        assertEquals(first + 3, slot("mLyyFD3"));
        assertEquals("pushed to the first rtmp id", 10, TopvdnApi.pushAudio(new byte[10]));
        assertEquals(-1, TopvdnApi.pushAudio(new byte[0]));
        assertEquals(-1, TopvdnApi.pushAudio(null));
        TopvdnApi.rtmp_disconnect();
        assertArrayEquals(new int[] {-1, -1, -1, -1},
                new int[] {slot("mLyyFD"), slot("mLyyFD1"), slot("mLyyFD2"), slot("mLyyFD3")});

        // With the rtmp slots cleared, a p2p connection takes the plain pushes while the first
        // slot stays empty.
        assertEquals(0, TopvdnApi.connect_p2p_live("dev-token", "10.0.0.2", 8000));
        assertEquals(-1, slot("mLyyFD"));
        assertEquals("plain push to the p2p connection", 12, TopvdnApi.pushAudio(new byte[12]));

        int vod = TopvdnApi.connect_record("dev-token", "disk", 100, 200, 0);
        assertEquals("lyy://vod_" + vod + "_100_200", TopvdnApi.getLyyVodPath());
        TopvdnApi.record_disconnect();
        // A start after the end is refused, and because the earlier record was closed, no path is
        // left.
        assertEquals(-1, TopvdnApi.connect_record("dev-token", "disk", 200, 100, 0));
        assertNull(TopvdnApi.getLyyVodPath());

        TopvdnApi.send_smartconfig_wifi("home", "secret", (byte) 0, "user", 0, (short) 0, "code", "dev");
        TopvdnApi.stop_lyy_service();
        assertEquals("stopped service: the p2p connection is gone", -1, TopvdnApi.pushAudio(new byte[12]));
        // After stop_lyy_service, smartconfig throws instead of sending.
        assertThrows(IllegalStateException.class, () ->
                TopvdnApi.send_smartconfig_wifi("home", "secret", (byte) 0, "user", 0, (short) 0, "code", "dev"));
    }
}
