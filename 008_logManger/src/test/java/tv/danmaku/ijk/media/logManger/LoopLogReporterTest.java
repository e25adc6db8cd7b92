/*
 * Drives `LoopLogReporter` with Robolectric's clock on the reporter's own looper thread `mLogHT`.
 * `Counting` adds one entry to `reportLogs` per record and clears it in `onReport`. The tests
 * check that records come every interval on that thread, that a report follows at the set count,
 * that `stop` flushes once, that a restart uses a new thread, and the handling of disabling and
 * bad settings.
 */
package tv.danmaku.ijk.media.logManger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoopLogReporterTest {

    static class Counting extends LoopLogReporter {
        final List<Thread> recordThreads = new ArrayList<>();
        int reports;

        @Override
        public void onRecord() {
            // The entry is added before `super.onRecord()`, so the base class sees the new size
            // when it compares it with the report count.
            recordThreads.add(Thread.currentThread());
            reportLogs.add("r" + recordThreads.size());
            super.onRecord();
        }

        @Override
        public void onReport() {
            reports++;
            reportLogs.clear();
        }

        /**
         * Advances the clock of the reporter's looper only; the main looper is left alone.
         */
        void advance(long ms) {
            shadowOf(mLogHT.getLooper()).idleFor(Duration.ofMillis(ms));
        }
    }

    @Test
    public void recordsEveryIntervalOnItsThreadAndReportsAtTheCount() {
        Counting reporter = new Counting();
        reporter.setRecordInterval(200);
        reporter.setReportCount(3);
        reporter.start();
        assertTrue(reporter.isStart());
        // The timeline uses an interval of 200 and a count of 3. At 199 ms nothing has run, and at
        // 200 ms the first record runs. At 400 and 600 ms come the second and third, and the third
        // triggers one report.
        reporter.advance(199);
        assertEquals(0, reporter.recordThreads.size());
        reporter.advance(1);
        assertEquals(1, reporter.recordThreads.size());
        assertEquals(reporter.mLogHT, reporter.recordThreads.get(0));
        reporter.advance(400);
        assertEquals(3, reporter.recordThreads.size());
        assertEquals(1, reporter.reports);

        // The fourth record lands at 800 ms. `stop` then calls `onReport` for the remaining entry,
        // bringing reports to 2.
        reporter.advance(200);
        reporter.stop();
        assertFalse(reporter.isStart());
        assertEquals("stop flushes with onReport", 2, reporter.reports);
        assertEquals(4, reporter.recordThreads.size());

        Thread first = reporter.mLogHT;
        // The restart creates a new `mLogHT`, and the next record after 200 ms runs on that new
        // thread.
        reporter.start();
        reporter.advance(200);
        assertEquals("records resume after a stop", 5, reporter.recordThreads.size());
        assertTrue(reporter.recordThreads.get(4) != first);
        assertEquals(reporter.mLogHT, reporter.recordThreads.get(4));
    }

    @Test
    public void disablingDropsPendingRecordsAndBadValuesAreIgnored() {
        Counting reporter = new Counting();
        // Zero and negative intervals and a zero count are ignored, so the defaults remain.
        reporter.setRecordInterval(0);
        reporter.setRecordInterval(-5);
        reporter.setReportCount(0);
        assertEquals(LoopLogReporter.DEFAULT_RECORD_INTERVAL, reporter.getRecordInterval());
        assertEquals(LoopLogReporter.DEFAULT_REPORT_COUNT, reporter.getReportCount());

        reporter.start();
        // Disabled after `start`, the reporter records nothing over 5000 ms, and its `stop` does
        // not call `onReport`.
        reporter.setEnable(false);
        reporter.advance(5000);
        assertEquals(0, reporter.recordThreads.size());
        reporter.stop();
        assertEquals("a disabled stop does not flush", 0, reporter.reports);
    }
}
