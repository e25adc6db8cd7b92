/*
 * Serves a 1000-byte body from a local `HttpServer` that answers only Range requests with 206 and
 * a matching Content-Range. It runs `WBCacheManager` against it in a temporary folder. Each task's
 * end is signalled through `netStatisticsCallback`, which counts down the `done` latch, while the
 * `release` latch can hold the server's reply so a task stays in flight. The tests cover a cached
 * range with its headers and callback order, trimming to a size limit, stopping tasks, clearing
 * expired entries, and a new manager reading the same folder.
 */
package tv.danmaku.ijk.media.momoplayer.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WBCacheManagerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each byte holds its offset modulo 256, so a cached file can be compared byte by byte with
     * the source.
     */
    private final byte[] body = new byte[1000];
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<String> hooks = new CopyOnWriteArrayList<>();
    /**
     * Each test that waits on a second task makes a new latch first, because a counted-down latch
     * stays open.
     */
    private volatile CountDownLatch done = new CountDownLatch(1);
    /**
     * A count of 0 lets the handler reply at once; a test sets it to 1 to keep a request open.
     */
    private volatile CountDownLatch release = new CountDownLatch(0);
    private HttpServer server;
    private String url;

    @Before
    public void serve() throws Exception {
        for (int i = 0; i < body.length; i++) body[i] = (byte) i;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The handler expects a Range of the form bytes=from-to and records it along with the
            // X-Token and X-Retry header values.
            String range = exchange.getRequestHeaders().getFirst("Range");
            requests.add(range + " " + exchange.getRequestHeaders().getFirst("X-Token")
                    + " " + exchange.getRequestHeaders().getFirst("X-Retry"));
            try { release.await(5, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
            // For example "bytes=100-399" gives from 100 and to 399, so 300 bytes are sent.
            String[] span = range.substring("bytes=".length()).split("-");
            int from = Integer.parseInt(span[0]), to = Integer.parseInt(span[1]);
            exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
            exchange.sendResponseHeaders(206, to - from + 1);
            exchange.getResponseBody().write(body, from, to - from + 1);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/clip.mp4";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private WBCacheManager manager(File folder) {
        WBCacheManager manager = new WBCacheManager();
        manager.initHttpCallback(new WBCacheManager.HttpCallbackInterface() {
            public void httpRequestCallback(WBHttpCallbackInfo info) { hooks.add("request " + info.mRequestUrl); }
            public void httpResponseCallback(WBHttpCallbackInfo info) {
                // Records the result code and whether the raw response headers contain the exact
                // Content-Range of the 100-399 request.
                hooks.add("response " + info.getResult() + " " + info.mResponseHeader.toLowerCase().contains("content-range: bytes 100-399/1000"));
            }
            public String httpGetProxyPathCallback() { return null; }
            public void cacheManagerNetworkState(int mode) { hooks.add("mode " + mode); }
            public void netStatisticsCallback(String uuid, String format, int size) {
                hooks.add("stats " + uuid + " " + size);
                done.countDown();
            }
        });
        // Creates the folder if it is missing; the first test checks that it is a directory.
        manager.createCacheManager(folder.getPath());
        return manager;
    }

    @Test
    public void taskCachesTheRangeWithHeadersAndHooks() throws Exception {
        File folder = new File(tmp.getRoot(), "cache");
        WBCacheManager manager = manager(folder);
        assertTrue(folder.isDirectory());
        manager.setHttpOptions("X-Token", "abc");
        manager.setHttpOptionsLong("X-Retry", 3);
        // Before any task, the path is not cached and its type is the network mode.
        assertEquals(0, manager.checkCacheExist("/local/clip.mp4", "clip"));
        assertEquals(WBCacheManager.CacheManagerNetworkMode, manager.checkCacheType("/local/clip.mp4"));

        // Start 100 and length 300 lead to the Range header bytes=100-399. A positive return is a
        // task id.
        assertTrue(manager.createNewCacheTask(url, "/local/clip.mp4", "clip", 100, 300, "User-Agent: test\r\n", "user1") > 0);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(List.of("bytes=100-399 abc 3"), requests);
        // The expected callback order is the mode change, the request, a response with result 0,
        // and the statistics with the user value and 300 bytes.
        assertEquals(List.of("mode 2", "request " + url, "response 0 true", "stats user1 300"), hooks);
        assertEquals(1, manager.checkCacheExist("/local/clip.mp4", "clip"));
        assertEquals(WBCacheManager.CacheManagerLocalMode, manager.checkCacheType("/local/clip.mp4"));
        byte[] cached = Files.readAllBytes(new File(folder, "clip").toPath());
        // The file is written at the source offsets, so it is 400 bytes long: zeros up to offset
        // 100, then bytes 100 to 399 of the body.
        byte[] expected = new byte[400];
        System.arraycopy(body, 100, expected, 100, 300);
        assertArrayEquals(expected, cached);

        // A null URL is refused with -1 before any request is made.
        assertEquals(-1, manager.createNewCacheTask(null, "/p", "k", 0, 10, null, null));
    }

    @Test
    public void limitTrimsOldestAndClearAllStopsTasks() throws Exception {
        File folder = new File(tmp.getRoot(), "cache");
        WBCacheManager manager = manager(folder);
        manager.createNewCacheTask(url, "/a", "a", 0, 500, null, null);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Setting an early modification time makes "a" the oldest entry.
        new File(folder, "a").setLastModified(1000);
        done = new CountDownLatch(1);
        manager.createNewCacheTask(url, "/b", "b", 0, 400, null, null);
        assertTrue(done.await(10, TimeUnit.SECONDS));

        // The entries hold 500 + 400 = 900 bytes, above the limit of 600. Dropping the oldest,
        // "a", leaves 400, so "b" stays.
        manager.setCacheLimit(600);
        assertEquals(0, manager.checkCacheExist("/a", "a"));
        assertEquals(1, manager.checkCacheExist("/b", "b"));

        // Holding the server's reply keeps task "c" running, so `clearAllTask` finds one task to
        // stop.
        release = new CountDownLatch(1);
        done = new CountDownLatch(1);
        manager.createNewCacheTask(url, "/c", "c", 0, 100, null, null);
        assertEquals(1, manager.clearAllTask());
        // Once the reply is released, the stopped task still ends with its statistics callback,
        // yet "c" does not count as cached.
        release.countDown();
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(0, manager.checkCacheExist("/c", "c"));
        manager.clearExipredCache();
        // After clearing, the test expects the folder to hold exactly "b" and ".complete".
        assertEquals(Set.of("b", ".complete"), Set.of(folder.list()));

        // A second manager on the same folder reports "b" as cached and keeps its file through
        // `clearExipredCache`.
        WBCacheManager restarted = manager(folder);
        assertEquals("a new manager knows what was cached", 1, restarted.checkCacheExist("/b", "b"));
        restarted.clearExipredCache();
        assertTrue(new File(folder, "b").isFile());
    }
}
