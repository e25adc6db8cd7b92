/*
 * Robolectric test of AudioRecorder fed by a shadow microphone that returns three full reads of
 * bytes of 10 and then empty reads. Callbacks arrive off the test thread, so results go into
 * CopyOnWriteArrayList and the stop is awaited on a latch.
 */
package tv.danmaku.ijk.media.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioRecorderTest {

    @After
    public void clear() {
        // Removes the shadow source so it does not carry over into other tests.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void deliversChunksAndVolumeUntilStopped() throws Exception {
        AtomicInteger left = new AtomicInteger(3);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // getAndDecrement lets exactly three reads fill the buffer; every later read
                // returns 0 bytes.
                if (left.getAndDecrement() <= 0) return 0;
                for (int i = 0; i < size; i++) data[offset + i] = 10;
                return size;
            }
        });
        List<Integer> chunks = new CopyOnWriteArrayList<>();
        List<Double> volumes = new CopyOnWriteArrayList<>();
        CountDownLatch stopped = new CountDownLatch(1);
        AudioRecorder recorder = new AudioRecorder();
        recorder.setAudioRecorderListener(new AudioRecorder.AudioRecorderListener() {
            public void audioVolume(double volume) { volumes.add(volume); }
            public void audioRecord(byte[] buffer) { chunks.add(buffer.length); }
            public void audioStoped() { stopped.countDown(); }
        });

        recorder.startRecord();
        assertTrue(recorder.isAudioRecording());
        // A second start while recording adds no chunks; exactly three are still expected.
        recorder.startRecord();
        recorder.stopRecord();
        assertTrue(stopped.await(5, TimeUnit.SECONDS));
        // One 2048-byte chunk arrives per filled read.
        assertEquals(List.of(2048, 2048, 2048), chunks);
        // Gives the volume callback time to arrive after the stop.
        Thread.sleep(100);
        // Two bytes of 10 make the sample 0x0A0A = 2570, so the level is 10 × log10(2570²) ≈ 68.2.
        assertEquals(10 * Math.log10(0x0A0A * 0x0A0A), volumes.get(0), 1e-9);
        assertFalse(recorder.isAudioRecording());
        assertTrue(recorder.release());
    }
}
