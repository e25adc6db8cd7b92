/*
 * Wraps an ExoPlayer DefaultAudioSink and forwards the AudioSink calls to it, adding write
 * statistics on the side. supportsFormat is derived from the delegate's getFormatSupport.
 * handleBuffer also updates the counters of a single AudioStat, and getAudioStat hands that object
 * out. The delegate's settings are fixed once in the constructor, so changing output mode means
 * building a new IjkAudioSink.
 */
package tv.danmaku.ijk.media.exo;

import android.content.Context;
import android.util.Log;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.analytics.PlayerId;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.audio.AudioCapabilities;
import com.google.android.exoplayer2.audio.AudioSink;
import com.google.android.exoplayer2.audio.AuxEffectInfo;
import com.google.android.exoplayer2.audio.DefaultAudioSink;

import java.nio.ByteBuffer;

public final class IjkAudioSink implements AudioSink {
    /**
     * Delegate that does all the audio work; it is created in the constructor and never reassigned
     * in this class.
     */
    DefaultAudioSink asink;

    /**
     * Counters updated only by handleBuffer. writeCount minus finishCount gives the calls that
     * neither returned normally nor ended in a WriteException, such as an InitializationException.
     */
    public class AudioStat { // buffer write statistics
        /**
         * Incremented on entry to each handleBuffer call, before the delegate runs.
         */
        public long writeCount;
        /**
         * Incremented after each normal return; on a WriteException it is set equal to writeCount
         * instead.
         */
        public long finishCount;

        public long prevfinishCount;
        /**
         * Counts only WriteException; other exceptions from the delegate pass through uncounted.
         */
        public long exceptionCount;
    }

    /**
     * Live instance shared with callers of getAudioStat, so they see counts change without polling
     * again.
     */
    AudioStat audioStat;

    /**
     * The sink's settings are fixed here at construction; offload, gapless required, is on only
     * when enableOffload is true.
     */
    public IjkAudioSink(Context context, boolean enableFloatOutput, boolean enableAudioTrackPlaybackParams, boolean enableOffload) {
        audioStat = new AudioStat();
        asink = new DefaultAudioSink.Builder()
                .setAudioCapabilities(AudioCapabilities.getCapabilities(context))
                .setEnableFloatOutput(enableFloatOutput)
                .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
                .setOffloadMode(enableOffload ? DefaultAudioSink.OFFLOAD_MODE_ENABLED_GAPLESS_REQUIRED : DefaultAudioSink.OFFLOAD_MODE_DISABLED)
                .build();
    }

    public AudioStat getAudioStat() {
        return audioStat;
    }

    @Override
    public void setListener(Listener listener) {
        asink.setListener(listener);
    }

    @Override
    public void setPlayerId(@Nullable PlayerId playerId) {
        asink.setPlayerId(playerId);
    }

    @Override
    public boolean supportsFormat(Format format) {
        // Any support level other than unsupported counts as supported, including support that
        // needs transcoding.
        return asink.getFormatSupport(format) != AudioSink.SINK_FORMAT_UNSUPPORTED;
    }

    @Override
    public int getFormatSupport(Format format) {
        return asink.getFormatSupport(format);
    }

    @Override
    public long getCurrentPositionUs(boolean sourceEnded) {
        return asink.getCurrentPositionUs(sourceEnded);
    }

    @Override
    public void configure(Format inputFormat, int specifiedBufferSize, @Nullable int[] outputChannels) throws ConfigurationException {
        asink.configure(inputFormat, specifiedBufferSize, outputChannels);
    }

    @Override
    public void play() {
        asink.play();
    }

    @Override
    public void handleDiscontinuity() {
        asink.handleDiscontinuity();
    }

    @Override
    public boolean handleBuffer(ByteBuffer buffer, long presentationTimeUs, int encodedAccessUnitCount) throws InitializationException, WriteException {
        // Counted before the delegate runs, so calls that throw are still counted.
        audioStat.writeCount++;
        boolean result = false;
        try {
            result = asink.handleBuffer(buffer, presentationTimeUs,
                    encodedAccessUnitCount);
        } catch (WriteException e) {
            Log.d("IjkAudioSInk", "write exception");
            audioStat.exceptionCount++;
            // Resyncs finishCount so the gap left by earlier uncounted failures is cleared.
            // Example: writeCount 10 and finishCount 9 after an InitializationException; a
            // WriteException on call 11 sets both to 11.
            audioStat.finishCount = audioStat.writeCount;
            // Rethrown so the caller still sees the failure after the counters are updated.
            throw e;
        }
        // A false return, meaning the buffer was not fully consumed, still counts as finished, so
        // a buffer submitted again raises both counters once more.
        audioStat.finishCount++;
        return result;

    }

    @Override
    public void playToEndOfStream() throws WriteException {
        asink.playToEndOfStream();
    }

    @Override
    public boolean isEnded() {
        return asink.isEnded();
    }

    @Override
    public boolean hasPendingData() {
        return asink.hasPendingData();
    }

    @Override
    public void setPlaybackParameters(PlaybackParameters playbackParameters) {
        asink.setPlaybackParameters(playbackParameters);
    }

    @Override
    public PlaybackParameters getPlaybackParameters() {
        return asink.getPlaybackParameters();
    }

    @Override
    public void setSkipSilenceEnabled(boolean skipSilenceEnabled) {
        asink.setSkipSilenceEnabled(skipSilenceEnabled);
    }

    @Override
    public boolean getSkipSilenceEnabled() {
        return asink.getSkipSilenceEnabled();
    }

    @Override
    public void setAudioAttributes(AudioAttributes audioAttributes) {
        asink.setAudioAttributes(audioAttributes);
    }

    @Override
    public AudioAttributes getAudioAttributes() {
        return asink.getAudioAttributes();
    }

    @Override
    public void setAudioSessionId(int audioSessionId) {
        asink.setAudioSessionId(audioSessionId);
    }

    @Override
    public void setAuxEffectInfo(AuxEffectInfo auxEffectInfo) {
        asink.setAuxEffectInfo(auxEffectInfo);
    }

    @Override
    public void enableTunnelingV21() {
        asink.enableTunnelingV21();
    }

    @Override
    public void disableTunneling() {
        asink.disableTunneling();
    }

    @Override
    public void setVolume(float volume) {
        asink.setVolume(volume);
    }

    @Override
    public void pause() {
        asink.pause();
    }

    @Override
    public void flush() {
        asink.flush();
    }

    @Override
    public void experimentalFlushWithoutAudioTrackRelease() {
        asink.experimentalFlushWithoutAudioTrackRelease();
    }

    @Override
    public void reset() {
        // Only the delegate is reset; flush and reset leave the AudioStat counters unchanged.
        asink.reset();
    }
}
