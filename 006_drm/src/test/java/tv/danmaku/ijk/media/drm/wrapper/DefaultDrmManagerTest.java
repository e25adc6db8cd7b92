/*
 * Runs `DefaultDrmManager` against a `MockWebServer` on the loopback address that plays the
 * license server. Each request and its body are recorded, and the reply uses the current `status`
 * with the body "keys-for-" plus the request body. The manager's work loop polls on the
 * Robolectric main looper, so each test moves that clock with `runUntil` or `idleFor` while the
 * server answers on its own threads. The tests cover queueing by `acquireSession`, the shape of
 * the POST, state changes, a double release, a seek that resets the queue, and errors reaching the
 * listener.
 */
package tv.danmaku.ijk.media.drm.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCrypto;
import android.os.HandlerThread;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import tv.danmaku.ijk.media.common.drm.DrmConstant.DrmSessionState;
import tv.danmaku.ijk.media.common.drm.DrmInitInfo;

@RunWith(RobolectricTestRunner.class)
public class DefaultDrmManagerTest {
    /**
     * The scheme UUID given both to the manager and to every `DrmInitInfo` the tests build.
     */
    private static final UUID WIDEVINE = UUID.fromString("edef8ba9-79d6-4ace-a3e6-d60a6f9f8c48");
    /**
     * Matches the track index rule of `DrmInitInfo`, where 1 is video and 0 is audio.
     */
    private static final int VIDEO = 1;
    /**
     * `INIT` and `SEEK` are the second argument of `acquireSession`; plain follow-up calls pass 0.
     */
    private static final int INIT = 2;
    private static final int SEEK = 1;

    private final MockWebServer server = new MockWebServer();
    /**
     * These lists are copy-on-write because the dispatcher adds to them on server threads while
     * the test thread reads them.
     */
    private final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    private final List<String> bodies = new CopyOnWriteArrayList<>();
    /**
     * Volatile so that a value set by a test before any request is seen by the dispatcher thread.
     */
    private volatile int status = 200;
    private DefaultDrmManager manager;

    @Before
    public void licenseServer() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request);
                bodies.add(request.getBody().readUtf8());
                // The reply echoes the body that was just added, so each license answer differs
                // per init data.
                return new MockResponse().setResponseCode(status).setBody("keys-for-" + bodies.get(bodies.size() - 1));
            }
        });
        // Port 0 lets the system pick a free port; `server.url` later builds the address from it.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void stop() throws Exception {
        // Only managers made through `manager(...)` are stored in the field; a test that builds
        // its own manager releases it itself.
        if (manager != null) manager.release();
        server.shutdown();
    }

    private DefaultDrmManager manager(boolean useOkhttp, int logLevel) {
        manager = new DefaultDrmManager(server.url("/license").toString(), Map.of("X-Auth", "token-1"), WIDEVINE,
                false, useOkhttp, logLevel);
        manager.prepare();
        return manager;
    }

    private static DrmInitInfo video(String pssh) {
        DrmInitInfo info = new DrmInitInfo();
        info.schemeType = "cenc";
        info.uuid = WIDEVINE;
        info.sampleMimeType = "video/mp4";
        info.psshData = pssh.getBytes();
        info.index = VIDEO;
        return info;
    }

    /** Moves Robolectric's clock (the work loop polls every 10 ms) until the condition holds. */
    private static void runUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void keyRequestIsPostedAndTheSessionLoads() throws Exception {
        DefaultDrmManager manager = manager(false, DefaultDrmManager.HTTP_LOG_LEVEL_NONE);
        // The first call with `INIT` only queues the data and reports `STATE_WAITING`.
        assertEquals(DrmSessionState.STATE_WAITING, manager.acquireSession(video("pssh-A"), INIT));
        assertEquals("the same data is not queued twice", DrmSessionState.STATE_WAITING,
                manager.acquireSession(video("pssh-A"), 0));
        // Polls with the same data until it reports `STATE_LOADED`; the single request asserted
        // next shows these polls never queue it again.
        runUntil(() -> manager.acquireSession(video("pssh-A"), 0) == DrmSessionState.STATE_LOADED);

        assertEquals(1, requests.size());
        RecordedRequest request = requests.get(0);
        assertEquals("POST", request.getMethod());
        assertEquals("/license", request.getPath());
        assertEquals("token-1", request.getHeader("X-Auth"));
        // The manager sets this User-Agent itself; the test supplies only `X-Auth`.
        assertEquals("ijk-drm-http", request.getHeader("User-Agent"));
        assertNotNull(manager.getMediaCrypto(VIDEO));
        // Index 0 gets a `MediaCrypto` as well, although no init data was ever given for audio.
        assertNotNull("the audio placeholder session without init data", manager.getMediaCrypto(0));

        assertEquals(DrmSessionState.STATE_LOADED, manager.acquireSession(video("pssh-A"), 0));
        // After the load, new init data even with `INIT` reports `STATE_LOADED`. The extra 100 ms
        // of clock with still one request shows nothing new was posted.
        assertEquals("single session mode is finished", DrmSessionState.STATE_LOADED,
                manager.acquireSession(video("pssh-C"), INIT));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, requests.size());
    }

    @Test
    public void aSecondReleaseAndALaterCryptoRequestEndCleanly() throws Exception {
        // Built without the helper and with a null header map, so `@After` does not release it a
        // third time.
        DefaultDrmManager manager = new DefaultDrmManager(server.url("/license").toString(), null, WIDEVINE,
                false, false, DefaultDrmManager.HTTP_LOG_LEVEL_NONE);
        manager.setOfflineLicenseKeySetId(new byte[] {1});
        manager.prepare();
        // The private `handlerThread` field is read by reflection so that uncaught errors on the
        // worker are caught in `crashes` instead of going unseen.
        HandlerThread worker = ReflectionHelpers.getField(manager, "handlerThread");
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        worker.setUncaughtExceptionHandler((thread, error) -> crashes.add(error));
        manager.release();
        manager.release();
        // Waits up to 5 s for the worker to end after the two releases before checking that it
        // threw nothing.
        worker.join(5000);
        assertEquals(List.of(), crashes);

        // The call runs on a separate daemon thread with a 5 s limit, so a call that blocked on
        // the stopped worker would fail the test instead of hanging the JVM.
        FutureTask<MediaCrypto> crypto = new FutureTask<>(() -> manager.getMediaCrypto(VIDEO));
        Thread caller = new Thread(crypto);
        caller.setDaemon(true);
        caller.start();
        assertNull("no session, and no wait on the stopped worker", crypto.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void aSeekToDataNotQueuedResetsTheQueue() throws Exception {
        List<String> okhttpLog = new CopyOnWriteArrayList<>();
        // Records logged under this `java.util.logging` name are captured, so the test can see the
        // header lines that OkHttp logs at `HTTP_LOG_LEVEL_HEADERS`.
        Logger okhttpLogger = Logger.getLogger("okhttp3.OkHttpClient");
        Handler handler = new Handler() {
            @Override public void publish(LogRecord record) { okhttpLog.add(record.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        };
        okhttpLogger.addHandler(handler);
        DefaultDrmManager manager = manager(true, DefaultDrmManager.HTTP_LOG_LEVEL_HEADERS);
        manager.acquireSession(video("pssh-A"), 0);
        manager.acquireSession(video("pssh-B"), 0);
        // A and B are queued with 0. D was never queued, so with `SEEK` it replaces the queue and
        // reports `STATE_WAITING`.
        assertEquals(DrmSessionState.STATE_WAITING, manager.acquireSession(video("pssh-D"), SEEK));
        runUntil(() -> manager.getDrmSessionState(VIDEO, 0) == DrmSessionState.STATE_LOADED);
        // Only D's body reaches the server; A and B were dropped before any request went out.
        assertEquals(List.of("pssh-D"), bodies);
        assertEquals("ijk-drm-http", requests.get(0).getHeader("User-Agent"));
        assertTrue("OkHttp logged the headers", okhttpLog.contains("X-Auth: token-1"));
        // The logger is JVM-wide, so the handler is removed to keep other tests from feeding this
        // list.
        okhttpLogger.removeHandler(handler);
    }

    @Test
    public void aFailingLicenseServerReachesTheErrorListener() throws Exception {
        // Set before the manager exists, so the very first license reply is a 404.
        status = 404;
        List<String> errors = new CopyOnWriteArrayList<>();
        DefaultDrmManager manager = manager(false, DefaultDrmManager.HTTP_LOG_LEVEL_NONE);
        manager.setOnDrmErrorListener((code, e) -> errors.add(code + " " + e.getClass().getSimpleName()));
        manager.acquireSession(video("pssh-A"), INIT);
        runUntil(() -> !errors.isEmpty());
        // The listener receives the manager's error code and the exception type that the test
        // expects for a 404 reply.
        assertEquals(List.of("20404 InvalidResponseCodeException"), errors);
        int seen = requests.size();
        // Ten more seconds of clock bring no new request and no second error, which shows the work
        // loop ended after the failure.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("the work loop stopped", seen, requests.size());
        assertEquals(1, errors.size());
    }
}
