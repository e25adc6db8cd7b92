/*
 * Robolectric tests of MuduEngineLiveAdapter as an ILivePlayer. The first plays, pauses, completes
 * and replays a one-second WAV file; the second passes a Uri and headers to the inner player and
 * reports a load failure; the third covers sizing, rotation, snapshots and surface handoff of the
 * adapter's TextureRenderView. Listener callbacks become strings in events in the order they fire.
 * Playback time follows the main looper's clock, which advance moves. The inner mIjkMediaPlayer is
 * read by reflection for its data source, headers, surface and position.
 */
package com.ixtavik.yaguplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.ixtavik.yaguplayer.live.ILivePlayer;
import com.ixtavik.yaguplayer.video.widget.media.IRenderView;
import com.ixtavik.yaguplayer.video.widget.media.TextureRenderView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MuduEngineLiveAdapterTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final List<String> events = new ArrayList<>();
    /**
     * JUnit makes a new test instance per test, so each test gets its own adapter built on the
     * application context.
     */
    private final MuduEngineLiveAdapter adapter = new MuduEngineLiveAdapter(RuntimeEnvironment.getApplication());

    /**
     * Reads the named field of the adapter's inner mIjkMediaPlayer by reflection.
     */
    private Object engine(String field) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(adapter, "mIjkMediaPlayer"), field);
    }

    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A one-second 8 kHz 16-bit mono WAV file, whose length the engine stand-in reads. */
    private String wav() throws Exception {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The 44-byte header holds the RIFF size 36 + 16000 and a 16-byte PCM fmt chunk: format 1,
        // 1 channel, 8000 Hz, 16000 bytes a second (8000 × 2), block 2, 16 bits. It ends with the
        // data size, 16000.
        header.put("RIFF".getBytes()).putInt(36 + 16000).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(16000);
        File file = tmp.newFile("live.wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(header.array());
            // The data is silence; only its length matters.
            out.write(new byte[16000]);
        }
        return file.getPath();
    }

    private void listen() {
        adapter.setPrepareListener(p -> events.add("prepared"));
        adapter.setCompleteListener(p -> events.add("complete"));
        // Errors record what and extra; info records only what.
        adapter.setErrorListener((p, what, extra, msg) -> events.add("error " + what + " " + extra));
        adapter.setInfoListener((p, what, extra, msg) -> events.add("info " + what));
    }

    @Test
    public void playsPausesResumesAndReplaysAfterCompletion() throws Exception {
        listen();
        String source = wav();
        assertEquals(1221, adapter.startPlay(source));
        advance(0);
        // Preparing and the first info arrive as soon as the looper runs, before any time passes.
        assertEquals(List.of("prepared", "info 3"), events);
        assertTrue(adapter.isPlaying());

        advance(400);
        assertEquals(1221, adapter.pause());
        assertFalse(adapter.isPlaying());
        assertTrue(adapter.isPaused());
        ((TextureRenderView) adapter.getRenderView()).getSurfaceTextureListener()
                .onSurfaceTextureSizeChanged(new SurfaceTexture(1), 640, 360);
        // A surface size change while paused must not restart playback.
        assertFalse("a surface change keeps the pause", adapter.isPlaying());
        assertEquals(1221, adapter.resume());
        assertTrue(adapter.isPlaying());

        // 400 played before the pause plus 700 now passes the 1000 length, so playback completes.
        advance(700);
        assertEquals("complete", events.get(2));
        assertFalse(adapter.isPlaying());
        // start after completion prepares the source again.
        assertEquals(1221, adapter.start());
        advance(0);
        assertEquals("prepared again", "prepared", events.get(3));
        assertTrue(adapter.isPlaying());
        advance(300);
        // The position counts from 0 again: 300 after 300.
        assertEquals("from the start", 300L, ReflectionHelpers.<Long>callInstanceMethod(
                ReflectionHelpers.getField(adapter, "mIjkMediaPlayer"), "getCurrentPosition").longValue());

        // Another 700 reaches 1000 and completes the replay.
        advance(700);
        assertEquals("complete", events.get(events.size() - 1));
        int completed = events.size();
        assertEquals(1221, adapter.pause());
        // pause on a completed source still returns 1221 but does not enter the paused state, so
        // the resume below prepares again and plays from 0.
        assertFalse("a completed source is not paused", adapter.isPaused());
        assertEquals(1221, adapter.resume());
        advance(0);
        assertEquals("prepared again after a pause", "prepared", events.get(completed));
        assertTrue(adapter.isPlaying());
        advance(200);
        // 200 after 200 shows the restart began at 0.
        assertEquals("from the start", 200L, ReflectionHelpers.<Long>callInstanceMethod(
                ReflectionHelpers.getField(adapter, "mIjkMediaPlayer"), "getCurrentPosition").longValue());

        assertEquals(1221, adapter.stopPlay());
        assertFalse(adapter.isPlaying());
        // stopPlay leaves the adapter reusable for a new startPlay.
        assertEquals("the same adapter plays again", 1221, adapter.startPlay(source));
        advance(0);
        assertTrue(adapter.isPlaying());
        adapter.destroy();
        // After destroy the adapter is out of any playback state.
        assertFalse(adapter.isInPlaybackState());
    }

    @Test
    public void headersReachTheEngineAndErrorsTheListener() {
        listen();
        Map<String, String> headers = Map.of("Referer", "https://live.example/");
        assertEquals(1221, adapter.startPlay(Uri.parse("https://live.example/stream.flv"), headers));
        // The Uri reaches the inner player as its string, and the headers map arrives unchanged.
        assertEquals("https://live.example/stream.flv", engine("mDataSource"));
        assertEquals(headers, engine("mHeaders"));

        MuduEngineLiveAdapter broken = new MuduEngineLiveAdapter(RuntimeEnvironment.getApplication());
        broken.setErrorListener((p, what, extra, msg) -> events.add("error " + extra));
        // A path to a file that does not exist.
        broken.startPlay(new File(tmp.getRoot(), "missing.flv").getPath());
        advance(0);
        assertTrue(broken.isError());
        // The failure comes through the error listener with extra -2 and leaves the adapter in its
        // error state.
        assertTrue(events.contains("error -2"));
        assertFalse(broken.isPlaying());
    }

    /**
     * EXACTLY specs make the whole box the limit; layout then sets the real width and height,
     * which the snapshot uses.
     */
    private static void measure(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    @Test
    public void renderSettingsSnapshotAndSurface() {
        TextureRenderView view = (TextureRenderView) adapter.getRenderView();
        List<Bitmap> shots = new ArrayList<>();
        adapter.setSnapShotListener(shots::add);
        // Before any layout the view has no size, so the call still returns 1221 but the listener
        // gets null.
        assertEquals("before layout", 1221, adapter.snapShot());
        assertNull(shots.remove(0));
        view.setVideoSize(1600, 900);
        measure(view, 1000, 500);
        // Fit: 1.778 is narrower than 1000/500, so the height is 500 and the width round(500 ×
        // 1.778) = 889.
        assertEquals(889, view.getMeasuredWidth());
        assertEquals(500, view.getMeasuredHeight());
        assertEquals(1221, adapter.setAspectRatio(IRenderView.AR_ASPECT_FILL_PARENT));
        measure(view, 1000, 500);
        assertEquals(1000, view.getMeasuredWidth());
        // Fill: width 1000 and height 1000 / 1.778 = 562.5, rounded to 563.
        assertEquals(563, view.getMeasuredHeight());
        adapter.setAspectRatio(IRenderView.AR_ASPECT_FIT_PARENT);
        assertEquals(1221, adapter.setRenderRotation(ILivePlayer.RenderRotation.ROTATION_90));
        // Rotated 90 degrees, the limits swap to 500×1000, so the 16:9 video fits as 500 wide and
        // round(500 / 1.778) = 281 high.
        measure(view, 1000, 500);
        assertEquals(90f, view.getRotation(), 0f);
        assertEquals(500, view.getMeasuredWidth());
        assertEquals(281, view.getMeasuredHeight());

        assertEquals(1221, adapter.snapShot());
        // The snapshot has the view's laid-out size.
        assertEquals(500, shots.get(0).getWidth());
        assertEquals(281, shots.get(0).getHeight());

        SurfaceTexture texture = new SurfaceTexture(1);
        view.setSurfaceTexture(texture);
        // The test calls the listener itself. An available texture gives the inner player a
        // surface, and a destroyed one clears it.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 500, 281);
        assertNotNull(engine("mSurface"));
        view.getSurfaceTextureListener().onSurfaceTextureDestroyed(texture);
        assertNull(engine("mSurface"));
    }
}
