/*
 * Runs a repeating timer on its own background thread so subclasses can batch logs. The
 * constructor starts a HandlerThread, and start() posts a record message that the handler re-posts
 * every mRecordInterval ms. Each tick calls onRecord(), which calls onReport() once reportLogs
 * reaches mReportCount. stop() clears pending ticks, quits the thread and flushes through
 * onReport().
 */
package tv.danmaku.ijk.media.logManger;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import java.util.ArrayList;

public abstract class LoopLogReporter {

    private static final String LOG_TAG = "LoopLogReporter";


    public static final int DEFAULT_RECORD_INTERVAL = 1000;


    public static final int DEFAULT_REPORT_COUNT = 30;

    /**
     * Milliseconds between ticks; it is read each time a tick is re-posted, so a change applies
     * from the next scheduled tick.
     */
    protected int mRecordInterval = DEFAULT_RECORD_INTERVAL;

    private int mReportCount = DEFAULT_REPORT_COUNT;
    private boolean mEnable = true;
    /**
     * Starts true so that no tick runs before start().
     */
    private boolean mStoped = true;

    private static final int MSG_RECORD = 90;
    
    public static final int MIN_VALUE = 0;
    public static final int MAX_VALUE = 600;
    protected ArrayList<String> reportLogs = new ArrayList<String>();
    HandlerThread mLogHT = null;
    Handler mHandler = null;

    private class LogHandler extends Handler {
        public LogHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Checked on the looper thread, so a tick already queued when stop() or
            // setEnable(false) runs does nothing and is not re-posted, which ends the loop.
            if (!mEnable || mStoped) {
                return;
            }
            if (msg.what == MSG_RECORD) {
                onRecord();
                // Drops any other pending record message so only one tick is ever scheduled.
                removeMessages(MSG_RECORD);
                sendEmptyMessageDelayed(MSG_RECORD, mRecordInterval);
            }
        }

    }

    public LoopLogReporter() {
        mLogHT = new HandlerThread("RecordingCmdHandle", Process.THREAD_PRIORITY_DISPLAY);
        mLogHT.start();

        mHandler = new LogHandler(mLogHT.getLooper());
    }


    public void start() {
        if (!mEnable)
            return;
        mStoped = false;
        // Clearing first means calling start() twice still leaves one pending tick rather than two
        // loops.
        mHandler.removeCallbacksAndMessages(null);
        if (!mHandler.sendEmptyMessageDelayed(MSG_RECORD, mRecordInterval)) {
            // stop() quit the thread: the loop runs on a new one, as the constructor makes it.
            mLogHT = new HandlerThread("RecordingCmdHandle", Process.THREAD_PRIORITY_DISPLAY);
            mLogHT.start();
            mHandler = new LogHandler(mLogHT.getLooper());
            mHandler.sendEmptyMessageDelayed(MSG_RECORD, mRecordInterval);
        }
    }


    public void stop() {
        mStoped = true;
        if (!mEnable) {
            // Nothing to report, but the thread still ends; start() makes a new one.
            mLogHT.quit();
            return;
        }
        mHandler.removeCallbacksAndMessages(null);
        mLogHT.quit();
        // Flushes whatever reportLogs holds, even when it is below mReportCount.
        onReport();
    }


    public boolean isStart() {
        return !mStoped;
    }

    public int getRecordInterval() {
        return mRecordInterval;
    }


    public void setRecordInterval(int interval) {
        if (interval <= 0)
            return;
        mRecordInterval = interval;
        Log.i(LOG_TAG, "looplogReporter mRecordInterval : " + mRecordInterval);
    }


    public void setReportCount(int count) {
        if (count <= 0)
            return;
        mReportCount = count;
        Log.i(LOG_TAG, "looplogReporter mReportCount : " + mReportCount);
    }


    public int getReportCount() {
        return mReportCount;
    }


    public void setEnable(boolean enable) {
        mEnable = enable;
        if (!enable) {
            // Only the pending tick goes; after re-enabling, start() must be called to resume.
            mHandler.removeMessages(MSG_RECORD);
        }
        Log.i(LOG_TAG, "looplogReporter enable : " + enable);
    }


    public boolean getEnable() {
        return mEnable;
    }


    public void onRecord() {
        // reportLogs is not cleared here, so onReport() has to empty it. Otherwise the size stays
        // at or above mReportCount and every tick reports again.
        if (reportLogs != null && reportLogs.size() >= mReportCount) {
            onReport();
        }
    }

    public abstract void onReport();
}
