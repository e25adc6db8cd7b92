/*
 * Robolectric tests of the NativeSDKEngine singleton and of CmsNative. The first test covers a
 * recording download reported through a listener, the second the camera search service and Wi-Fi
 * pairing, and the third fixed outputs of CRC, ADPCM and the AP password helper. The listener
 * turns each callback into one string in events, so a test can check the exact order and arguments
 * of the calls. Time moves only when advance idles the main looper, so download progress that
 * arrives there runs at the points the test picks.
 */
package com.fenvavel.nativesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeSDKEngineTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Filled in callback order. Assertions compare the whole list or index into it, so one extra
     * or missing callback shifts every later index.
     */
    private final List<String> events = new ArrayList<>();

    private final NativeSDKEngine.OnRTMP2MP4Listener listener = new NativeSDKEngine.OnRTMP2MP4Listener() {
        public void onRtmp2MP4StatusChanged(int what, int idx, long allSize, long allTime, int segId, long segTime) {
            // Joins the six status values with single spaces in parameter order, giving strings
            // such as "1005 1 <size> 300 2 500".
            events.add(what + " " + idx + " " + allSize + " " + allTime + " " + segId + " " + segTime);
        }
        public void onRtmp2MP4Start() { events.add("start"); }
        public void onRtmp2MP4Stopped() { events.add("stopped"); }
        public void onRtmp2MP4Error() { events.add("error"); }
    };

    /**
     * Builds a Record spanning st to et. With the records used below, record(100, 400) lasts 300
     * and record(400, 600) lasts 200, for 500 together.
     */
    private static NativeSDKEngine.Record record(long st, long et) {
        NativeSDKEngine.Record record = new NativeSDKEngine.Record();
        record.st = st;
        record.et = et;
        return record;
    }

    /**
     * idleFor runs every main-looper task that falls due within ms of the shadow clock; advance(0)
     * runs only those already due.
     */
    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void downloadReportsStartEachRecordAndStopped() throws Exception {
        NativeSDKEngine engine = NativeSDKEngine.instance();
        engine.setOnRTMP2MP4Listener(listener);
        ArrayList<NativeSDKEngine.Record> records = new ArrayList<>(List.of(record(100, 400), record(400, 600)));
        engine.startDownloadRTMP2MP4("cam1", "rtmp://cloud.example/live/cam1", tmp.getRoot().getPath(), "a.mp4", records);
        // The download counts as running as soon as it is started, before the looper has run
        // anything.
        assertTrue(engine.hasDownloadRTMP2MP4("cam1"));
        advance(0);
        File file = new File(tmp.getRoot(), "a.mp4");
        long firstSize = file.length();
        // Without moving time, the start callback and the first record's report arrive. The
        // report's fields are index 1, the file's current size, 300 (the first record's length),
        // then 2 and 500.
        assertEquals(List.of("start", "1005 1 " + firstSize + " 300 2 500"), events);
        // The second report comes only once the clock passes the first record's 300, and its
        // running time reaches the 500 total.
        advance(300);
        long size = file.length();
        assertEquals("1005 2 " + size + " 500 2 500", events.get(2));
        assertTrue(size > firstSize);
        assertTrue(engine.hasDownloadRTMP2MP4("cam1"));
        // After the second record's 200 more, the download stops and its id no longer counts as
        // running.
        advance(200);
        assertEquals("stopped", events.get(3));
        assertFalse(engine.hasDownloadRTMP2MP4("cam1"));
        // The file ends up with one line per record.
        assertEquals(2, Files.readAllLines(file.toPath()).size());

        // Reusing cam1 is allowed now that its download has stopped. An http URL instead of rtmp
        // ends in the error callback.
        engine.startDownloadRTMP2MP4("cam1", "http://cloud.example/cam1", tmp.getRoot().getPath(), "b.mp4", records);
        advance(0);
        assertEquals("error", events.get(4));

        engine.startDownloadRTMP2MP4("cam2", "rtmp://cloud.example/live/cam2", tmp.getRoot().getPath(), "c.mp4", records);
        // Stopped before the looper runs any of its work, so cam2 is gone at once.
        engine.stopDownloadRTMP2MP4("cam2");
        assertFalse(engine.hasDownloadRTMP2MP4("cam2"));
        // With the listener cleared and a second of time passing, the count stays at 5, so the
        // cancelled download reports nothing.
        engine.setOnRTMP2MP4Listener(null);
        advance(1000);
        assertEquals("callbacks are off without a listener", 5, events.size());

        int[] loads = {0};
        // The loader given here is never called, since the engine has already been used above.
        NativeSDKEngine.loadLibrariesOnce(name -> loads[0]++);
        assertEquals("libraries load once", 0, loads[0]);
    }

    @Test
    public void cameraSearchAndWifiPairing() {
        NativeSDKEngine engine = NativeSDKEngine.instance();
        // Pairing before the search service runs throws IllegalStateException.
        assertThrows(IllegalStateException.class,
                () -> engine.send_smartconfig_wifi("secret", "home", (byte) 1, "", 0, (short) 0));
        // An empty camera id is refused with -1 rather than an exception.
        assertEquals(-1, engine.start_lyy_service("", "pwd", new byte[4]));
        assertEquals(0, engine.start_lyy_service("cam1", "pwd", new byte[4]));
        // A second start while a service runs throws instead of replacing it.
        assertThrows(IllegalStateException.class, () -> engine.start_lyy_service("cam2", "pwd", new byte[4]));
        // With the service running, mode 0 with an empty address still throws. The next call, with
        // an address and a port, goes through.
        assertThrows(IllegalStateException.class,
                () -> engine.send_smartconfig_wifi("secret", "home", (byte) 0, "", 0, (short) 0));
        engine.send_smartconfig_wifi("secret", "home", (byte) 0, "192.168.1.20", 0, (short) 8080);
        engine.stop_lyy_service();
        // Stopping twice throws, so start and stop must alternate.
        assertThrows(IllegalStateException.class, engine::stop_lyy_service);
    }

    @Test
    public void crcAndAdpcmOfKnownInput() {
        byte[] message = "123456789".getBytes();
        // For this nine-digit input with initial value 0xFFFF, the expected CRC is 0x4B37.
        assertEquals(0x4B37, CmsNative.cmsCrcGet(message, message.length, 0xFFFF));
        short[] samples = {0, 1000, 2000, 3000, 2000, 0, -2000, -4000};
        byte[] pcm = new byte[16];
        // Each 16-bit sample is stored little-endian, low byte first: 1000 (0x03E8) becomes 0xE8,
        // 0x03.
        for (int i = 0; i < samples.length; i++) {
            pcm[2 * i] = (byte) samples[i];
            pcm[2 * i + 1] = (byte) (samples[i] >> 8);
        }
        byte[] adpcm = new byte[4];
        // Eight samples pack into four bytes, four bits a sample, and the call returns the byte
        // count.
        assertEquals(4, CmsNative.pcm2adpcm(pcm, pcm.length, adpcm));
        assertArrayEquals(new byte[] {0x70, 0x77, (byte) 0xE7, (byte) 0xFF}, adpcm);
        // The AP password is the same for the same salt and differs between salts.
        assertEquals(CmsNative.getIpcApPwd("salt1"), CmsNative.getIpcApPwd("salt1"));
        assertNotEquals(CmsNative.getIpcApPwd("salt1"), CmsNative.getIpcApPwd("salt2"));
    }
}
