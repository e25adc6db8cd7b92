/*
 * Tests the `MediaReportLogManager` singleton. Reports reach the upload callback, which gets the
 * type string and body, until `release()`. The test also checks the JSON-like text built by
 * `makeLogItem` and the rules of `calcDuration`.
 */
package tv.danmaku.ijk.media.logManger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaReportLogManagerTest {

    @Test
    public void reportsReachTheUploadCallbackUntilRelease() {
        MediaReportLogManager manager = MediaReportLogManager.getInstance();
        assertSame(manager, MediaReportLogManager.getInstance());
        List<String> uploads = new ArrayList<>();
        // Only the type and body reach this callback; room, ids and counts are not part of what it
        // receives.
        manager.updataLogUploadCallBack((type, body) -> uploads.add(type + "=" + body));

        // The pieces are joined with commas inside braces, as given, without any quoting or
        // escaping.
        String body = manager.makeLogItem("\"a\":1", "\"b\":2");
        assertEquals("{\"a\":1,\"b\":2}", body);
        manager.playbackReportLog(MediaReportLogManager.LOG_TYPE_PULL_START, "room", "1", body, 2);
        manager.reportLog(MediaReportLogManager.LOG_TYPE_PULL_STOP, "room", "1", "{}", 2, "nonconf");
        // Both report paths deliver, and the types arrive as the "v2." strings shown, in call
        // order.
        assertEquals(List.of("v2.pullStart={\"a\":1,\"b\":2}", "v2.pullStop={}"), uploads);

        // After `release()` reports no longer reach the callback.
        manager.release();
        manager.reportLog(MediaReportLogManager.LOG_TYPE_PULL_STOP, "room", "1", "{}", 2, "nonconf");
        assertEquals(2, uploads.size());
    }

    @Test
    public void makeLogItemAndCalcDurationRules() {
        MediaReportLogManager manager = MediaReportLogManager.getInstance();
        assertEquals("{}", manager.makeLogItem());
        // A null array gives "{}" like no arguments, while a null element is written as the text
        // "null".
        assertEquals("{}", manager.makeLogItem((Object[]) null));
        assertEquals("{null,3}", manager.makeLogItem(null, 3));
        // With a start of 0 the result is 0. For 1500 and 1000 it is 500, and an end before the
        // start also gives 0.
        assertEquals(0, MediaReportLogManager.calcDuration(5000, 0));
        assertEquals(500, MediaReportLogManager.calcDuration(1500, 1000));
        assertEquals(0, MediaReportLogManager.calcDuration(900, 1000));
    }
}
