/*
 * Wraps a platform MediaCodec AAC-LC encoder behind open, encode and close calls. Open configures
 * and starts the codec and resets the sample count. Each encode call queues at most one input
 * buffer of PCM, stamped from the frames queued so far. It then drains every output packet already
 * ready, adding an ADTS header when outputFormat is 1. Close stops, releases and clears the codec,
 * so later encode calls return an empty array.
 */
package tv.danmaku.ijk.media.widget;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * AAC-LC encoder of 16-bit PCM on the platform's MediaCodec. outputFormat chooses the framing of
 * the packets AACEncoderEncode returns: 0 raw access units, 1 ADTS (each unit behind its 7-byte
 * header).
 */
public class AacEncoder {
    private static final String TAG = "AacEncoder";
    private static final String MIME = MediaFormat.MIMETYPE_AUDIO_AAC;
    /**
     * Ordered as ADTS sampling-frequency indexes, so a rate's position is the index written in the
     * header; e.g. 11025 is at 10.
     */
    private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000,
            12000, 11025, 8000, 7350};
    /**
     * Input dequeue waits up to 10 ms.
     */
    private static final long TIMEOUT_US = 10000;

    public int outputFormat;
    public int bitRate = 32000;

    private MediaCodec mCodec;
    private int mSampleRate;
    private int mChannels;
    /**
     * PCM frames queued since open, the basis of each input's presentation time.
     */
    private long mSamplesQueued;

    /** Opens the encoder; returns 1, or 0 when the device has no AAC encoder for these settings. */
    public int AACEncoderOpen(int sampleRate, int bitRate, short channels, short type) {
        mSampleRate = sampleRate;
        mChannels = channels;
        mSamplesQueued = 0;
        outputFormat = type;
        try {
            MediaFormat format = MediaFormat.createAudioFormat(MIME, sampleRate, channels);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
            mCodec = MediaCodec.createEncoderByType(MIME);
            mCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mCodec.start();
            return 1;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "no AAC encoder", e);
            // Releases a codec that was created but failed to configure or start, and leaves
            // mCodec null.
            AACEncoderClose();
            return 0;
        }
    }

    /** Encodes the PCM; returns the packets that came out, empty while the encoder holds the input. */
    public byte[] AACEncoderEncode(byte[] pcm) {
        ByteArrayOutputStream packets = new ByteArrayOutputStream();
        if (mCodec == null) return packets.toByteArray();
        int in = mCodec.dequeueInputBuffer(TIMEOUT_US);
        if (in >= 0) {
            ByteBuffer buffer = mCodec.getInputBuffer(in);
            buffer.clear();
            // Only as many bytes as the input buffer holds are queued.
            int length = Math.min(pcm.length, buffer.remaining());
            buffer.put(pcm, 0, length);
            // The timestamp is in microseconds from the frames so far: after 1024 mono frames at
            // 11025 Hz it is 1024 × 1000000 / 11025 = 92879.
            mCodec.queueInputBuffer(in, 0, length, mSamplesQueued * 1000000L / mSampleRate, 0);
            // Frames are bytes over 2 × channels, so 2048 mono bytes are 1024 frames.
            mSamplesQueued += length / (2 * mChannels);
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int out;
        // A timeout of 0 drains what is ready without waiting, so output may lag input by several
        // calls.
        while ((out = mCodec.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
            // Negative codes other than TRY_AGAIN_LATER carry no data.
            if (out < 0) continue; // the output format or buffers changed
            // The codec-config buffer and empty buffers are skipped; only audio units are
            // returned.
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                ByteBuffer buffer = mCodec.getOutputBuffer(out);
                byte[] unit = new byte[info.size];
                buffer.position(info.offset);
                buffer.get(unit);
                if (outputFormat == 1) packets.write(adtsHeader(unit.length), 0, 7);
                packets.write(unit, 0, unit.length);
            }
            // Every dequeued buffer is given back, skipped ones too.
            mCodec.releaseOutputBuffer(out, false);
        }
        return packets.toByteArray();
    }

    private byte[] adtsHeader(int unitLength) {
        // The ADTS frame length counts the 7 header bytes, so a 16-byte unit gives 23.
        int frameLength = unitLength + 7;
        // Rates not in the table fall back to index 4, which is 44100.
        int rateIndex = 4;
        for (int i = 0; i < SAMPLE_RATES.length; i++) {
            if (SAMPLE_RATES[i] == mSampleRate) rateIndex = i;
        }
        // AAC-LC's object type 2 minus 1 gives the header's profile bits 01.
        int profile = MediaCodecInfo.CodecProfileLevel.AACObjectLC - 1;
        // 0xFF 0xF1 is the sync word with MPEG-4 and no CRC. The 13-bit frame length spans bytes 3
        // to 5, and buffer fullness is all ones. For 11025 Hz mono and 23 bytes, the bytes after
        // the sync word are 0x68, 0x40, 0x02, 0xFF, 0xFC.
        return new byte[] {(byte) 0xFF, (byte) 0xF1, (byte) ((profile << 6) | (rateIndex << 2) | (mChannels >> 2)),
                (byte) (((mChannels & 3) << 6) | (frameLength >> 11)), (byte) ((frameLength >> 3) & 0xFF),
                (byte) (((frameLength & 7) << 5) | 0x1F), (byte) 0xFC};
    }

    public void AACEncoderClose() {
        if (mCodec != null) {
            try {
                mCodec.stop();
            } catch (IllegalStateException e) {
                Log.e(TAG, "stop", e);
            }
            mCodec.release();
            mCodec = null;
        }
    }
}
