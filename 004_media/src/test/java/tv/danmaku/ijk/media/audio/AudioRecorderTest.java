/*
 * Robolectric tests of AudioRecorder's AAC path, with a shadow microphone and a shadow AAC encoder
 * installed before each test. One test checks the ADTS framing and the volume of packets from a
 * steady signal. Another holds each microphone read on semaphores, stops recording while the
 * fourth read is in progress, and checks that this read's packet still reaches its session's
 * listener; it does so for both output types on one recorder. The last drives AacEncoder directly
 * in raw mode.
 */
package tv.danmaku.ijk.media.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import tv.danmaku.ijk.media.widget.AacEncoder;

@RunWith(RobolectricTestRunner.class)
public class AudioRecorderTest {

    /** The device: a microphone hearing a steady level of 10, and an AAC encoder making 16-byte units. */
    @Before
    public void device() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Every read fills the requested range with 10 and reports all of it read.
                Arrays.fill(data, offset, offset + size, (byte) 10);
                return size;
            }
        });
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(4096, 16,
                (in, out) -> {
                    byte[] unit = new byte[16];
                    in.get(unit, 0, Math.min(16, in.remaining()));
                    out.put(unit);
                }));
    }

    @After
    public void clear() {
        ShadowAudioRecord.clearSource();
        // Removes both shadows so they do not reach other tests.
        ShadowMediaCodec.clearCodecs();
    }

    @Test
    public void recordsAdtsPacketsAndVolumeUntilStopped() throws Exception {
        List<byte[]> packets = new CopyOnWriteArrayList<>();
        List<Double> volumes = new CopyOnWriteArrayList<>();
        CountDownLatch first = new CountDownLatch(1);
        CountDownLatch stopped = new CountDownLatch(1);
        AudioRecorder recorder = new AudioRecorder();
        recorder.setAudioRecorderListener(new AudioRecorder.AudioRecorderListener() {
            public void audioRecord(byte[] data) { packets.add(data); first.countDown(); }
            public void audioVolume(double volume) { volumes.add(volume); }
            public void audioStoped() { stopped.countDown(); }
        });

        // Type 1 asks for ADTS packets.
        assertTrue(recorder.startRecord(1));
        assertFalse("a second start is refused while recording", recorder.startRecord(1));
        assertTrue(first.await(5, TimeUnit.SECONDS));
        recorder.stopRecord();
        assertTrue(stopped.await(5, TimeUnit.SECONDS));
        assertFalse(recorder.isRecording());

        byte[] packet = packets.get(0);
        // A 16-byte unit plus its 7-byte header.
        assertEquals(23, packet.length);
        assertEquals((byte) 0xFF, packet[0]);
        assertEquals((byte) 0xF1, packet[1]);
        // 0x40 is the LC profile bits and 10 is the table index of 11025 Hz; the mask drops the
        // channel bits.
        assertEquals("AAC-LC at 11025 Hz", 0x40 | (10 << 2), packet[2] & 0xFC);
        // The 13-bit frame length, reassembled from bytes 3 to 5, counts the header too.
        assertEquals("frame length", 23, ((packet[3] & 3) << 11) | ((packet[4] & 0xFF) << 3) | ((packet[5] & 0xFF) >> 5));
        // Volume may come after the packets, so this polls for up to about a second.
        for (int i = 0; i < 100 && volumes.isEmpty(); i++) Thread.sleep(10);
        assertEquals("16-bit samples of 0x0A0A", 10 * Math.log10(0x0A0A * 0x0A0A), volumes.get(0), 1e-9);
    }

    @Test
    public void aStopDuringAReadKeepsTheLastPacketInItsSession() throws Exception {
        // Each read releases reading on entry and then waits for a permit on read, so the test
        // decides how many reads finish.
        Semaphore reading = new Semaphore(0);
        Semaphore read = new Semaphore(0);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                reading.release();
                read.acquireUninterruptibly();
                // stopRecord interrupts the thread; a device's native codec ignores that, while
                // Robolectric's would drop the input, so the read leaves the thread as a device does.
                Thread.interrupted();
                return size;
            }
        });
        AudioRecorder recorder = new AudioRecorder();
        for (int type : new int[] {1, 0}) {
            List<byte[]> packets = new CopyOnWriteArrayList<>();
            CountDownLatch stopped = new CountDownLatch(1);
            recorder.setAudioRecorderListener(new AudioRecorder.AudioRecorderListener() {
                public void audioRecord(byte[] data) { packets.add(data); }
                public void audioVolume(double volume) { }
                public void audioStoped() { stopped.countDown(); }
            });
            assertTrue(recorder.startRecord(type));
            // Three reads may finish. Waiting for four reading permits makes sure the fourth read
            // has begun and is being held.
            read.release(3);
            assertTrue(reading.tryAcquire(4, 5, TimeUnit.SECONDS));
            // Waits for the three finished reads to come out as packets.
            for (int i = 0; i < 500 && packets.size() < 3; i++) Thread.sleep(10);
            // The stop lands while the fourth read is held; releasing that read afterwards lets
            // its data finish.
            recorder.stopRecord();
            read.release();
            assertTrue(stopped.await(5, TimeUnit.SECONDS));
            // Waits until the fourth packet is in and the push thread has ended, so no packet of
            // this session lands in the next session's list.
            for (int i = 0; i < 100 && (packets.size() < 4 || pushing()); i++) Thread.sleep(10);

            // Exactly four: the packet from the read in progress at the stop is kept with its
            // session.
            assertEquals("session of type " + type, 4, packets.size());
            for (byte[] packet : packets) {
                // Each session's packets keep that session's type: 23 bytes with ADTS, 16 raw.
                assertEquals(type == 1 ? 23 : 16, packet.length);
                assertEquals(type == 1, packet[0] == (byte) 0xFF);
            }
        }
    }

    /**
     * True while any live thread is named AudioRecordPushThread.
     */
    private static boolean pushing() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("AudioRecordPushThread"));
    }

    @Test
    public void rawFormatGivesBareUnits() {
        AacEncoder encoder = new AacEncoder();
        // 11025 Hz mono with type 0, which gives raw units.
        assertEquals(1, encoder.AACEncoderOpen(11025, encoder.bitRate, (short) 1, (short) 0));
        byte[] pcm = new byte[2048];
        for (int i = 0; i < pcm.length; i++) pcm[i] = (byte) i;
        // The shadow codec's unit is the first 16 input bytes, here 0 to 15, with no header.
        assertArrayEquals(Arrays.copyOf(pcm, 16), encoder.AACEncoderEncode(pcm));
        encoder.AACEncoderClose();
        // After close there is no codec, so encoding gives an empty array.
        assertEquals(0, encoder.AACEncoderEncode(pcm).length);
    }
}
