/*
 * Checks that `IjkAudioSink` hands format checks and buffers on to a default audio sink while its
 * `AudioStat` counts writes and finished writes. The checks run as format support, `configure`,
 * `play`, two buffers, then `reset`.
 */
package tv.danmaku.ijk.media.exo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.util.MimeTypes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@RunWith(RobolectricTestRunner.class)
public class IjkAudioSinkTest {

    /**
     * Builds a raw PCM format with 2 channels at 44100 Hz and the given encoding.
     */
    private static Format pcm(int encoding) {
        return new Format.Builder().setSampleMimeType(MimeTypes.AUDIO_RAW).setPcmEncoding(encoding)
                .setChannelCount(2).setSampleRate(44100).build();
    }

    @Test
    public void handsCallsToDefaultAudioSinkAndCountsWrites() throws Exception {
        IjkAudioSink sink = new IjkAudioSink(RuntimeEnvironment.getApplication(), false, false, false);
        assertTrue(sink.supportsFormat(pcm(C.ENCODING_PCM_16BIT)));
        assertFalse(sink.supportsFormat(pcm(C.ENCODING_INVALID)));

        // Uses ExoPlayer's `configure` with 0 as the buffer size and no output channel map.
        sink.configure(pcm(C.ENCODING_PCM_16BIT), 0, null);
        sink.play();
        ByteBuffer buffer = ByteBuffer.allocateDirect(4096).order(ByteOrder.nativeOrder());
        // `handleBuffer` returns true here, meaning the buffer was taken; both counters rise by
        // one per call.
        assertTrue(sink.handleBuffer(buffer, 0, 1));
        IjkAudioSink.AudioStat stat = sink.getAudioStat();
        assertEquals(1, stat.writeCount);
        assertEquals(1, stat.finishCount);
        // The timestamp follows on from the first buffer. 4096 bytes of 16-bit stereo is 1024
        // frames, and 1024 / 44100 s is about 23219 µs.
        assertTrue(sink.handleBuffer(ByteBuffer.allocateDirect(4096).order(ByteOrder.nativeOrder()), 23219, 1));
        assertEquals(2, stat.writeCount);
        assertEquals(2, stat.finishCount);
        assertTrue(sink.hasPendingData());

        sink.reset();
        assertFalse(sink.hasPendingData());
        // After `reset` no data is pending, and every write counted has also been counted as
        // finished.
        assertEquals(stat.writeCount, stat.finishCount);
    }
}
