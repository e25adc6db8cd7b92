/*
 * Plays HyMediaPlayer under Robolectric against a config content provider. Its rows pick the
 * engine (Ijk, Android or Exo) and that engine's options for each URL, and they set manager
 * switches such as the seek delay and speed control. Sources are generated WAV files, so their
 * durations are known. The main looper is advanced by hand to release prepares, delayed seeks,
 * reconnects and notices. The manager keeps its instance, config map and switches in static
 * fields, so each test begins by clearing them; monitor broadcasts are checked by their TYPE
 * extra.
 */
package tv.danmaku.ijk.media.bmiptvplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import com.cmhi.informationreportlib.ConfigProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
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
public class HyMediaPlayerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();

    /**
     * Runs before every test, because the manager's static state would otherwise carry one test's
     * config and switches into the next.
     */
    @Before
    public void freshManagerAndProvider() {
        ReflectionHelpers.setStaticField(HyMediaPlayerManager.class, "mHyMediaPlayerManager", null);
        ReflectionHelpers.setStaticField(HyMediaPlayerManager.class, "mMediaPlayerConfigMap", null);
        ReflectionHelpers.setStaticField(HyMediaPlayerManager.class, "IS_RECONNECTION_PLAY", 0);
        HyMediaPlayerManager.MEDIA_PLAYER_OPEN_CONFIG = 0;
        HyMediaPlayerManager.SEEK_SLEEP_MSEC = 0;
        HyMediaPlayerManager.OPEN_SPEED_FUNCTION = true;
        // Registers ConfigProvider at its authority, so the inserts from row() and the player's
        // config reads reach the same provider.
        Robolectric.setupContentProvider(ConfigProvider.class, ConfigProvider.AUTHORITY);
        // Acquires a client for the context provider's authority so that provider exists before
        // any player is created.
        context.getContentResolver().acquireContentProviderClient("tv.danmaku.ijk.media.bmiptvplayer.contextprovider");
        network(true);
    }

    /**
     * Inserts a k/v row into the named table, storing the value as its string, so JSON rows and
     * the number 2 both arrive as text.
     */
    private void row(String table, String key, Object value) {
        ContentValues values = new ContentValues();
        values.put("k", key);
        values.put("v", String.valueOf(value));
        context.getContentResolver().insert(Uri.parse("content://" + ConfigProvider.AUTHORITY + "/" + table), values);
    }

    /**
     * Sets the active network to a connected Ethernet network, or to none. A connectivity
     * broadcast must still be sent for the player to hear of the change.
     */
    private void network(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /**
     * Moves the main looper's clock forward by ms and runs every task that falls due; advance(0)
     * runs only the tasks already due.
     */
    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A PCM WAV file of the given seconds (8 kHz, 16-bit mono), whose length the engines read. */
    private String wav(int seconds) throws Exception {
        // 8000 samples per second × 2 bytes per 16-bit mono sample gives 16000 bytes per second,
        // so wav(2) holds 32000 data bytes and lasts 2000 ms.
        int data = 16000 * seconds;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // Writes the 44-byte header. It has the RIFF size 36 + data and a 16-byte fmt chunk for
        // PCM (format 1). The fmt chunk gives one channel, 8000 Hz, a byte rate of 16000, a block
        // align of 2 and 16 bits, and the data chunk size follows.
        header.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(data);
        File file = tmp.newFile("clip" + seconds + ".wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(header.array());
            out.write(new byte[data]);
        }
        return file.getPath();
    }

    /**
     * Creates a player whose prepared and seek-complete callbacks append to events, recording each
     * seek with the position it reached.
     */
    private HyMediaPlayer player() {
        HyMediaPlayer player = new HyMediaPlayer(context);
        player.setOnPreparedListener(mp -> events.add("prepared"));
        player.setOnSeekCompleteListener(mp -> events.add("seek " + mp.getCurrentPosition()));
        return player;
    }

    /**
     * Returns the Ijk engine's options keyed category:name, such as 4:start-on-prepared; this only
     * works while the engine is Ijk, because getInnerPlayer returns null otherwise.
     */
    private static Map<String, Object> options(HyMediaPlayer player) {
        return ReflectionHelpers.getField(player.getInnerPlayer(), "mOptions");
    }

    private List<String> monitorTypes() {
        List<String> types = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("MEDIA_PLAY_MONITOR_MESSAGE".equals(intent.getAction())) types.add(intent.getStringExtra("TYPE"));
        }
        return types;
    }

    @Test
    public void ijkEngineWithoutConfigPlaysThroughItsLifecycle() throws Exception {
        HyMediaPlayer player = player();
        assertTrue(player.getInnerPlayer() instanceof IjkMediaPlayer);
        player.setDataSource(wav(2));
        // With no config rows the Ijk engine gets default options, and numeric option values are
        // held as Long.
        assertEquals(0L, options(player).get("4:start-on-prepared"));
        assertEquals("fastseek", options(player).get("1:fflags"));
        assertEquals(List.of("PLAY_PREPARE"), monitorTypes());
        assertEquals(0, player.getDuration());

        player.prepareAsync();
        // advance(0) delivers the prepared callback that prepareAsync queued; after that, the
        // 2-second WAV reports 2000 ms.
        advance(0);
        assertEquals(List.of("prepared"), events);
        assertEquals(2000, player.getDuration());
        assertEquals("the Ijk engine's tracks", 1, player.getTrackInfo().length);
        player.start();
        advance(500);
        assertTrue(player.isPlaying());
        assertEquals(500, player.getCurrentPosition());
        player.pause();
        assertFalse(player.isPlaying());

        // With a 200 ms seek delay, seekTo completes only after both 100 ms steps have run.
        HyMediaPlayerManager.SEEK_SLEEP_MSEC = 200;
        player.seekTo(1500);
        advance(100);
        assertEquals("the seek waits for the manager's delay", 1, events.size());
        advance(100);
        assertEquals("seek 1500", events.get(1));

        // Expects 1.3 to become 1.25, 0.1 to be raised to 0.25 and 3.0 to be lowered to 2.0; once
        // speed control is switched off, getSpeed reads 0.
        player.setSpeed(1.3f);
        assertEquals(1.25f, player.getSpeed(), 0f);
        player.setSpeed(0.1f);
        assertEquals(0.25f, player.getSpeed(), 0f);
        player.setSpeed(3.0f);
        assertEquals(2.0f, player.getSpeed(), 0f);
        HyMediaPlayerManager.OPEN_SPEED_FUNCTION = false;
        player.setSpeed(1.0f);
        assertEquals(0f, player.getSpeed(), 0f);

        player.stop();
        assertFalse(player.isPlaying());
        player.release();
        assertEquals(0, player.getDuration());
        assertTrue(monitorTypes().containsAll(List.of("PREPARE_COMPLETED", "PLAY_STARTUP", "PLAY_START",
                "PAUSE_MESSAGE", "SEEK_START", "PLAY_QUIT")));
    }

    @Test
    public void configRowsChooseEngineOptionsAndSpecialKeys() throws Exception {
        // strategyId 0 picks Ijk with extra options, 1 picks Android and 3 picks Exo. The
        // sleepSeek and speedSwitch rows set the manager switches through their data value.
        row("config2", "ijk.example", "{\"strategyId\":0,\"url\":\"ijk.example\",\"options\":["
                + "{\"category\":4,\"name\":\"max-fps\",\"value\":30},{\"category\":1,\"name\":\"fflags\",\"value\":\"genpts\"}]}");
        row("config2", "android.example", "{\"strategyId\":1,\"url\":\"android.example\"}");
        row("config2", "exo.example", "{\"strategyId\":3,\"url\":\"exo.example\"}");
        row("config2", "sleepSeek", "{\"data\":150}");
        row("config2", "speedSwitch", "{\"data\":0}");
        // A row in the older config table, which is read further down only once config2 is empty.
        row("config", "old.example", 2);

        HyMediaPlayer player = player();
        player.setDataSource("http://ijk.example/live.m3u8");
        // The rule's genpts replaces the default fastseek from the first test, which shows that
        // rule options are applied after the defaults.
        assertEquals("the strategy's options come last", "genpts", options(player).get("1:fflags"));
        assertEquals(30L, options(player).get("4:max-fps"));
        assertEquals(150, HyMediaPlayerManager.SEEK_SLEEP_MSEC);
        assertFalse(HyMediaPlayerManager.OPEN_SPEED_FUNCTION);
        player.reset();
        // Stream type 3 brings the large-buffer options, including infbuf 1.
        player.setDataSource("http://ijk.example/tv.ts", 3);
        assertEquals("a stream type above 1 takes the large buffers", 1L, options(player).get("4:infbuf"));

        String clip = "http://android.example/clip.mp4";
        // Gives Robolectric's MediaPlayer a 4000 ms duration for this URL so the Android engine
        // can prepare it.
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(
                org.robolectric.shadows.util.DataSource.toDataSource(clip),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(4000, 0));
        // Keeps a reference to the Ijk engine to check that switching to Android releases it.
        IjkMediaPlayer ijk = player.getInnerPlayer();
        player.reset();
        player.setOnPreparedListener(mp -> events.add("prepared"));
        player.setDataSource(clip);
        assertEquals("the replaced engine is released", "END", ReflectionHelpers.<Object>getField(ijk, "mState").toString());
        // getInnerPlayer returns only an Ijk engine, so it is null while the Android engine is in
        // use.
        assertNull(player.getInnerPlayer());
        assertTrue(ReflectionHelpers.getField(player, "mInternalPlayer") instanceof AndroidMediaPlayer);
        player.prepareAsync();
        advance(0);
        assertEquals(List.of("prepared"), events);
        assertEquals(4000, player.getDuration());
        assertEquals("the Android engine's tracks, no cast", 0, player.getTrackInfo().length);

        Surface surface = new Surface(new SurfaceTexture(1));
        player.setSurface(surface);
        player.reset();
        player.setOnPreparedListener(mp -> events.add("exo prepared"));
        player.setOnErrorListener((mp, what, extra) -> events.add("exo error " + extra));
        player.setOnSeekCompleteListener(mp -> events.add("seek " + mp.getCurrentPosition()));
        // The file name contains exo.example so the strategyId 3 rule matches the local path.
        File exoClip = new File(tmp.getRoot(), "exo.example.wav");
        new File(wav(1)).renameTo(exoClip);
        // The surface set before reset is handed on to the Exo engine created here.
        player.setDataSource(exoClip.getPath());
        Object exo = ReflectionHelpers.getField(player, "mInternalPlayer");
        assertTrue(exo instanceof tv.danmaku.ijk.media.bmiptvplayer.exo.IjkExoMediaPlayer);
        assertSame("the new engine gets the surface", surface,
                ReflectionHelpers.getField(ReflectionHelpers.getField(exo, "mPlayer"), "videoOutput"));
        player.setAndroidIOCallback(null);
        player.prepareAsync();
        // Exo prepares off the main thread, so the test polls for the callback; events[0] is still
        // the Android engine's prepare.
        idleUntil(() -> events.size() > 1);
        assertEquals("exo prepared", events.get(1));
        // The 1-second WAV gives 1000 ms.
        assertEquals(1000, player.getDuration());
        player.seekTo(500);
        idleUntil(() -> events.size() > 2);
        // The extra 500 ms confirms that no second seek-complete arrives.
        advance(500);
        assertEquals("the Exo engine's seek completes once", List.of("seek 500"), events.subList(2, events.size()));

        // Clearing both the cached map and the config2 rows forces the next setDataSource to read
        // the older table. There, old.example maps to 2, which brings framedrop 60.
        ReflectionHelpers.setStaticField(HyMediaPlayerManager.class, "mMediaPlayerConfigMap", null);
        context.getContentResolver().delete(Uri.parse("content://" + ConfigProvider.AUTHORITY + "/config2"), null, null);
        player.reset();
        player.setDataSource("http://old.example/a.mp4");
        assertEquals("the older table is read without config2", 60L, options(player).get("4:framedrop"));
    }

    @Test
    public void networkLossStopsAndTheReconnectResumesAtThePosition() throws Exception {
        HyMediaPlayer player = player();
        player.setSurface(new Surface(new SurfaceTexture(1)));
        player.setDataSource(wav(20));
        player.prepareAsync();
        advance(0);
        player.start();
        // Playback is now 12 s into the 20-second clip.
        advance(12000);

        network(false);
        // With no network, the connectivity broadcast makes the player stop.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        advance(0);
        assertFalse(player.isPlaying());
        network(true);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The restart is held back about 3 s: nothing has happened at 2900 ms, and the player is
        // playing by 3100 ms.
        advance(2900);
        assertFalse(player.isPlaying());
        advance(200);
        assertTrue("started again by the manager", player.isPlaying());
        // The restart seeks to 12000 ms, where playback stopped, and the remaining 100 ms of the
        // 3100 play on to 12100.
        assertEquals("sought to where it stopped, then 100 ms played", 12100, player.getCurrentPosition());
    }

    /**
     * Polls up to 500 times, each round moving the looper 10 ms and sleeping 5 ms of real time so
     * other threads can post. If time runs out it returns quietly, which leaves the assertion
     * after it to fail.
     */
    private static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
    }

    /**
     * On a device the notice threads sleep between notices; Robolectric's SystemClock.sleep only
     * moves its clock, which lets the endless notice flood the main looper. Here the sleep also
     * takes real time, a hundredth of it.
     */
    @Implements(SystemClock.class)
    public static class ShadowSleepingSystemClock extends ShadowPausedSystemClock {
        @Implementation
        protected static void sleep(long millis) {
            try {
                Thread.sleep(millis / 100);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that the catch cleared, so the sleeping thread can
                // still see it.
                Thread.currentThread().interrupt();
            }
            // Then moves Robolectric's clock by the full amount, as the ordinary sleep does.
            ShadowPausedSystemClock.sleep(millis);
        }
    }

    @Test
    @Config(shadows = ShadowSleepingSystemClock.class)
    public void trialNoticePausesThenCountsDownOrKeepsShowing() throws Exception {
        // The media_player_open_keyword row with data 1 sets the notice mode before the player is
        // created.
        row("config2", "media_player_open_keyword", "{\"data\":1}");
        HyMediaPlayer player = player();
        player.setDataSource(wav(20));
        player.prepareAsync();
        advance(0);
        player.start();
        // start pauses straight away behind the notice; the countdown resumes playback from
        // another thread, which is why idleUntil waits.
        assertFalse("paused behind the notice", player.isPlaying());
        idleUntil(player::isPlaying);
        assertTrue("resumed after the countdown", player.isPlaying());
        assertTrue(ShadowToast.getTextOfLatestToast().toString().contains("在1秒倒计时后可继续播放"));
        player.pause();
        player.start();
        // A second start on the same day plays at once, without the notice.
        assertTrue("once per day", player.isPlaying());
        player.release();

        // Mode 3 keeps showing notices and never resumes playback.
        HyMediaPlayerManager.MEDIA_PLAYER_OPEN_CONFIG = 3;
        HyMediaPlayer blocked = player();
        blocked.setDataSource(wav(5));
        blocked.prepareAsync();
        advance(0);
        // Clears earlier toasts so that the wait below counts only this player's notices.
        ShadowToast.reset();
        blocked.start();
        idleUntil(() -> ShadowToast.shownToastCount() > 1);
        blocked.release();
        assertTrue(ShadowToast.getTextOfLatestToast().toString().contains("若想升级为永久播放器"));
        assertFalse("mode 3 never resumes", blocked.isPlaying());
    }
}
