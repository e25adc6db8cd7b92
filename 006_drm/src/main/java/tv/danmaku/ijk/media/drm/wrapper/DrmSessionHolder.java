/*
 * Moves DRM init data for one sample MIME type through a wait queue, a current session slot and a
 * next session slot, and keeps a single MediaCrypto for the current session. Feed and seek calls
 * only queue or reorder entries and report a DrmSessionState. doSomeWork then takes its steps in
 * order: it rethrows any stored session error, acquires a session for the queue head, creates the
 * MediaCrypto once the current session reaches an opened state, and rebinds that MediaCrypto to
 * the next session after its keys load. Session callbacks set the loaded and activated flags that
 * these steps and the state queries read. In single-session mode, nothing changes after a session
 * with non-null init data has loaded.
 */
package tv.danmaku.ijk.media.drm.wrapper;

import android.media.MediaCrypto;
import android.media.MediaCryptoException;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import tv.danmaku.ijk.media.common.drm.DrmConstant;
import tv.danmaku.ijk.media.drm.DefaultDrmSessionManager;
import tv.danmaku.ijk.media.drm.DrmInitData;
import tv.danmaku.ijk.media.drm.DrmSession;
import tv.danmaku.ijk.media.drm.DrmSessionEventListener;
import tv.danmaku.ijk.media.drm.DrmSessionManager;
import tv.danmaku.ijk.media.drm.ExoMediaCrypto;
import tv.danmaku.ijk.media.drm.FrameworkMediaCrypto;
import tv.danmaku.ijk.media.drm.util.Assertions;

/**
 * 管理当前和下一个DrmSession：按队列顺序获取session，创建MediaCrypto，
 * 并在下一个session的密钥加载完成后切换MediaCrypto所绑定的session。
 */
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
class DrmSessionHolder {
    private final String TAG;
    private final DefaultDrmSessionManager drmSessionManager;
    private final Looper playbackLooper;
    private final String sampleMimeType;
    /**
     * Start time in nanoseconds, used only to log how many milliseconds each DRM step took after
     * construction.
     */
    private final long createdTime;
    /**
     * When false, isFinished can become true, and advancing does not require the next session to
     * match the seek target.
     */
    private final boolean multiSession;

    /**
     * Gives each queued init data value its own identity, even when the value is null. isActivated
     * is set once the value's session is the one the MediaCrypto uses: at key load for the first
     * session, and in advanceDrmSession for later ones.
     */
    private static class MyDrmInitData {
        private final @Nullable
        DrmInitData drmInitData;
        private volatile boolean isActivated;

        private MyDrmInitData(@Nullable DrmInitData drmInitData) {
            this.drmInitData = drmInitData;
        }

        /**
         * Matches when both references are the same, including both being null, or when the
         * wrapped value is non-null and equals the argument; a null wrapped value matches only a
         * null argument.
         */
        private boolean isSameWith(@Nullable DrmInitData drmInitData) {
            if (this.drmInitData == drmInitData) {
                return true;
            }
            return this.drmInitData != null && this.drmInitData.equals(drmInitData);
        }

        /**
         * Checks wrapper identity first and then the wrapped values, so two separate wrappers
         * around equal init data count as the same entry.
         */
        private boolean isSameWith(@Nullable MyDrmInitData item) {
            if (item == null) {
                return false;
            }
            return this == item || isSameWith(item.drmInitData);
        }

        @NonNull
        @Override
        public String toString() {
            return "MyDrmInitData@" + Integer.toHexString(hashCode()) + "{" +
                    "drmInitData=" + drmInitData +
                    ", isActivated=" + isActivated +
                    '}';
        }
    }

    /**
     * Passes itself as the event dispatcher to the manager, so load and error callbacks for one
     * acquired session land here; out is the owning holder, read for logging.
     */
    private static class MyDrmSession extends DrmSessionEventListener.EventDispatcher {
        private final DrmSessionHolder out;
        private final MyDrmInitData myDrmInitData;
        private final boolean isFirstSession;
        private DrmSession drmSession;
        /**
         * Volatile so the state queries see a write made in a callback; both key callbacks and the
         * acquire shortcut set it.
         */
        private volatile boolean isLoaded = false;
        /**
         * Last error reported by the manager; the next doSomeWork rethrows it through checkError.
         */
        private Exception error;

        private MyDrmSession(DrmSessionHolder out,
                             MyDrmInitData myDrmInitData) {
            this(out, myDrmInitData, false);
        }

        /**
         * isFirstSession is true only for the session created while no current session or
         * MediaCrypto exists. Its data is activated as soon as keys load, because the MediaCrypto
         * is built directly on it.
         */
        public MyDrmSession(DrmSessionHolder out,
                            MyDrmInitData myDrmInitData,
                            boolean isFirstSession) {
            this.out = out;
            this.myDrmInitData = myDrmInitData;
            this.isFirstSession = isFirstSession;
        }

        /**
         * Treats an acquisition that already has keys as a key load, so both paths set isLoaded.
         */
        @Override
        public void drmSessionAcquired(boolean loaded) {
            if (loaded) {
                drmKeysLoaded();
            }
        }

        @Override
        public void drmKeysRestored() {
            drmKeysLoaded();
        }

        /**
         * The logged time is elapsed nanoseconds divided by 1,000,000; for example, 250,000,000 ns
         * is logged as 250ms.
         */
        @Override
        public void drmKeysLoaded() {
            isLoaded = true;
            if (isFirstSession) {
                myDrmInitData.isActivated = true;
            }
            Log.i("IJKMEDIA", "[DRMSTARTUP] DRM_KEYS_LOADED " + out.sampleMimeType +
                    " " + myDrmInitData +
                    " " + (System.nanoTime() - out.createdTime) / 1000000 + "ms");
        }

        /**
         * Stores the error instead of throwing it; a null argument replaces any earlier stored
         * error with null.
         */
        @Override
        public void drmSessionManagerError(Exception error) {
            Log.e(out.TAG, "drmSessionManagerError " + error);
            this.error = error;
            if (error != null) {
                error.printStackTrace();
            }
        }

        /**
         * Passes this object as the dispatcher, so every callback for the acquired session updates
         * this holder's flags.
         */
        private void acquire(@NonNull DrmSessionManager drmSessionManager,
                             Looper playbackLooper,
                             @NonNull String sampleMimeType) {
            Log.i("IJKMEDIA", "[DRMSTARTUP] ACQUIRE_DRM_KEY " + out.sampleMimeType +
                    " " + myDrmInitData +
                    " " + (System.nanoTime() - out.createdTime) / 1000000 + "ms");
            drmSession = Assertions.checkNotNull(drmSessionManager).acquireSession(playbackLooper, this, myDrmInitData.drmInitData, sampleMimeType);
            if (myDrmInitData.drmInitData == null && drmSession != null && (drmSession.getState() == 3 || drmSession.getState() == DrmSession.STATE_OPENED_WITH_KEYS)) {
                //无加密数据(drmInitData为null)时，session已打开即视为加载成功。
                drmKeysLoaded();
            }
        }

        /**
         * Needs acquire to have stored a non-null session; otherwise the call throws
         * NullPointerException.
         */
        private void release() {
            drmSession.release(null);
        }

        @Nullable
        public Exception getError() {
            return error;
        }

        public boolean isActivated() {
            return myDrmInitData.isActivated;
        }
    }

    /**
     * Entries wait here until doSomeWork gives them a session, head first. ConcurrentLinkedQueue
     * iteration does not throw if the queue changes during a feed or seek scan.
     */
    @NonNull
    private final Queue<MyDrmInitData> drmInitDataQueue = new ConcurrentLinkedQueue<>();
    /**
     * Set on the first newly queued value from feedDrmInitData and never cleared here.
     */
    private boolean isEnabled = false;
    private MyDrmSession currentDrmSession;
    private MyDrmSession nextDrmSession;
    private MediaCrypto currentMediaCrypto;
    /**
     * Seek target. In multi-session mode, advancing requires the next session to match it. It
     * always refers to the same wrapper object that is queued or held by a session, so that
     * session's isActivated flag is the one read here.
     */
    private volatile MyDrmInitData seekDrmInitData;

    DrmSessionHolder(DefaultDrmSessionManager drmSessionManager,
                     Looper playbackLooper,
                     String sampleMimeType,
                     boolean multiSession) {
        this.drmSessionManager = drmSessionManager;
        this.playbackLooper = playbackLooper;
        this.sampleMimeType = sampleMimeType;
        this.multiSession = multiSession;
        // For example, "video/avc" gives the tag DrmSessionHolder-Video.
        if (sampleMimeType.contains("video")) {
            this.TAG = "DrmSessionHolder-Video";
        } else if (sampleMimeType.contains("audio")) {
            this.TAG = "DrmSessionHolder-Audio";
        } else {
            this.TAG = "DrmSessionHolder";
        }
        this.createdTime = System.nanoTime();
    }

    boolean isEnabled() {
        return isEnabled;
    }

    /**
     * Returns LOADED when finished or when the value matches an activated current session. It
     * returns LOADING for an unactivated current session or the next session, and WAITING when the
     * value is already queued or newly appended. Feeding the same data twice before doSomeWork
     * leaves one queue entry and returns WAITING both times.
     */
    @NonNull
    DrmConstant.DrmSessionState feedDrmInitData(@Nullable DrmInitData drmInitData) {
        if (isFinished()) {
            return DrmConstant.DrmSessionState.STATE_LOADED;
        }
        if (currentDrmSession != null && currentDrmSession.myDrmInitData.isSameWith(drmInitData)) {
            return currentDrmSession.isActivated() ? DrmConstant.DrmSessionState.STATE_LOADED : DrmConstant.DrmSessionState.STATE_LOADING;
        }
        if (nextDrmSession != null && nextDrmSession.myDrmInitData.isSameWith(drmInitData)) {
            return DrmConstant.DrmSessionState.STATE_LOADING;
        }
        for (MyDrmInitData item : drmInitDataQueue) {
            if (item.isSameWith(drmInitData)) {
                return DrmConstant.DrmSessionState.STATE_WAITING;
            }
        }
        MyDrmInitData myDrmInitData = new MyDrmInitData(drmInitData);
        drmInitDataQueue.add(myDrmInitData);
        isEnabled = true;
        Log.i(TAG, "feedDrmInitData new drmInitData " + myDrmInitData + " " + drmInitDataQueue.size());
        return DrmConstant.DrmSessionState.STATE_WAITING;
    }

    //seek时定位目标drmInitData：若已在当前或下一个session中则直接返回其状态，
    //否则在等待队列中查找，找不到则重置等待队列。
    @NonNull
    DrmConstant.DrmSessionState seekDrmInitData(@Nullable DrmInitData drmInitData) {
        if (isFinished()) {
            return DrmConstant.DrmSessionState.STATE_LOADED;
        }
        if (currentDrmSession != null && currentDrmSession.myDrmInitData.isSameWith(drmInitData)) {
            // Reassigns only when the target changes, so the log line appears once per change.
            if (seekDrmInitData != currentDrmSession.myDrmInitData) {
                seekDrmInitData = currentDrmSession.myDrmInitData;
                Log.i(TAG, "seekDrmInitData to currentDrmSession " + seekDrmInitData);
            }
            return currentDrmSession.isActivated() ? DrmConstant.DrmSessionState.STATE_LOADED : DrmConstant.DrmSessionState.STATE_LOADING;
        }
        if (nextDrmSession != null && nextDrmSession.myDrmInitData.isSameWith(drmInitData)) {
            if (seekDrmInitData != nextDrmSession.myDrmInitData) {
                seekDrmInitData = nextDrmSession.myDrmInitData;
                Log.i(TAG, "seekDrmInitData to nextDrmSession " + seekDrmInitData);
            }
            return DrmConstant.DrmSessionState.STATE_LOADING;
        }
        boolean found = false;
        for (MyDrmInitData item : drmInitDataQueue) {
            if (item.isSameWith(drmInitData)) {
                found = true;
                break;
            }
        }
        if (!found) {
            //如果在waitQueue和loading/loaded的currentSession中，都没有找到target，则重置waitQueue。
            drmInitDataQueue.clear();
            // This path does not set isEnabled, unlike feeding new data.
            seekDrmInitData = new MyDrmInitData(drmInitData);
            drmInitDataQueue.add(seekDrmInitData);
            Log.i(TAG, "seekDrmInitData clear all drmInitData " + seekDrmInitData + " " + drmInitDataQueue.size());
            return DrmConstant.DrmSessionState.STATE_WAITING;
        }

        //移除等待队列中排在target之前的不匹配项。
        while (!drmInitDataQueue.isEmpty()) {
            // The found check guarantees the loop meets the match before the queue empties, so the
            // target becomes the head and is acquired next. For example, seeking C in [A, B, C]
            // removes A and B.
            MyDrmInitData item = drmInitDataQueue.peek();
            assert item != null;
            if (item.isSameWith(drmInitData)) {
                seekDrmInitData = item;
                Log.i(TAG, "seekDrmInitData found target drmInitData " + seekDrmInitData + " " + drmInitDataQueue.size());
                break;
            } else {
                drmInitDataQueue.remove();
            }
        }

        return DrmConstant.DrmSessionState.STATE_WAITING;
    }

    MediaCrypto getCurrentMediaCrypto() {
        return currentMediaCrypto;
    }

    @NonNull
    DrmConstant.DrmSessionState getSeekDrmInitDataState() {
        if (isFinished()) {
            return DrmConstant.DrmSessionState.STATE_LOADED;
        }
        // With no seek target, the current session's activation decides between LOADED and
        // LOADING.
        if (seekDrmInitData == null) {
            return currentDrmSession != null && currentDrmSession.isActivated() ? DrmConstant.DrmSessionState.STATE_LOADED : DrmConstant.DrmSessionState.STATE_LOADING;
        }
        DrmConstant.DrmSessionState state = seekDrmInitData.isActivated ? DrmConstant.DrmSessionState.STATE_LOADED : DrmConstant.DrmSessionState.STATE_LOADING;
        // When the target is still loading but a loaded next session holds different data, that
        // session is released and dropped. The next-session slot is then free for a later
        // doSomeWork to acquire the queue head, which seekDrmInitData has made the target.
        if (state == DrmConstant.DrmSessionState.STATE_LOADING && currentMediaCrypto != null && nextDrmSession != null && nextDrmSession.isLoaded) {
            boolean isMatched = nextDrmSession.myDrmInitData.isSameWith(seekDrmInitData);
            if (!isMatched) {
                Log.e(TAG, "there was an invalid drmInitInfo " + nextDrmSession.myDrmInitData);
                nextDrmSession.release();
                nextDrmSession = null;
            }
        }
        return state;
    }

    /**
     * The error check runs first, so a failed session stops all progress. A step can enable the
     * next one in the same call; for example, if the acquired session is already open, its
     * MediaCrypto is created immediately.
     */
    void doSomeWork() throws Exception {
        checkError();
        if (canAcquireSession()) {
            acquireSession();
        }
        if (canCreateMediaCrypto()) {
            createMediaCrypto();
        }
        if (canAdvanceDrmSession()) {
            advanceDrmSession();
        }
    }

    /**
     * In single-session mode, this turns true once the current session has loaded with non-null
     * init data, after which feed, seek and state queries return LOADED without touching the
     * queue. A session for null init data never finishes it.
     */
    boolean isFinished() {
        if (multiSession) {
            return false;
        } else {
            return currentDrmSession != null && currentDrmSession.isLoaded && currentDrmSession.myDrmInitData.drmInitData != null;
        }
    }

    /**
     * When both sessions hold errors, the next session's error is the one thrown.
     */
    private void checkError() throws Exception {
        Exception err = null;
        if (currentDrmSession != null && currentDrmSession.error != null) {
            err = currentDrmSession.error;
        }
        if (nextDrmSession != null && nextDrmSession.error != null) {
            err = nextDrmSession.error;
        }
        if (err != null) {
            throw err;
        }
    }

    /**
     * Checks only for queued work; acquireSession decides whether a slot is free and may leave the
     * entry queued.
     */
    private boolean canAcquireSession() {
        return !drmInitDataQueue.isEmpty();
    }

    /**
     * The current slot is filled only when neither a MediaCrypto nor a current session exists. The
     * next slot is filled only after the current session's keys load and while it is empty;
     * otherwise nothing is removed.
     */
    private void acquireSession() {
        if (currentMediaCrypto == null && currentDrmSession == null) {
            MyDrmInitData myDrmInitData = drmInitDataQueue.remove();
            currentDrmSession = new MyDrmSession(this, myDrmInitData, true);
            Log.i(TAG, "acquireSession currentDrmSession " + currentDrmSession.myDrmInitData + " " + drmInitDataQueue.size());
            currentDrmSession.acquire(drmSessionManager, playbackLooper, sampleMimeType);
            return;
        }
        if (currentDrmSession != null && currentDrmSession.isLoaded) {
            if (nextDrmSession == null) {
                MyDrmInitData myDrmInitData = drmInitDataQueue.remove();
                nextDrmSession = new MyDrmSession(this, myDrmInitData);
                Log.i(TAG, "acquireSession nextDrmSession " + nextDrmSession.myDrmInitData + " " + drmInitDataQueue.size());
                nextDrmSession.acquire(drmSessionManager, playbackLooper, sampleMimeType);
            }
        }
    }

    private boolean canCreateMediaCrypto() {
        return currentMediaCrypto == null && currentDrmSession != null;
    }

    /**
     * Builds the MediaCrypto from the framework crypto's uuid and session id; any other crypto
     * type throws.
     */
    private void createMediaCrypto() throws MediaCryptoException {
        if (currentMediaCrypto != null) {
            return;
        }
        if (currentDrmSession == null) {
            throw new IllegalStateException("please create currentDrmSession first");
        }
        DrmSession session = currentDrmSession.drmSession;
        // Without a session (the manager may give none for clear content) or until the session
        // reaches one of these states, nothing is created; the next doSomeWork call retries.
        if (session == null || (session.getState() != 3 && session.getState() != DrmSession.STATE_OPENED_WITH_KEYS)) {
            return;
        }
        ExoMediaCrypto cryptoConfig;
        if (((cryptoConfig = session.getMediaCrypto()) instanceof FrameworkMediaCrypto)) {
            FrameworkMediaCrypto frameworkMediaCrypto = (FrameworkMediaCrypto) cryptoConfig;
            currentMediaCrypto = new MediaCrypto(frameworkMediaCrypto.uuid, frameworkMediaCrypto.sessionId);
            Log.i(TAG, "createMediaCrypto currentMediaCrypto " + currentMediaCrypto);
        } else {
            throw new IllegalStateException("createMediaCrypto:it is not a FrameworkMediaCrypto instance " + cryptoConfig);
        }
    }

    /**
     * In multi-session mode, a loaded next session must match the seek target, and
     * getSeekDrmInitDataState drops one that doesn't. In single-session mode, any loaded next
     * session qualifies.
     */
    private boolean canAdvanceDrmSession() {
        return currentMediaCrypto != null && nextDrmSession != null && nextDrmSession.isLoaded && (nextDrmSession.myDrmInitData.isSameWith(seekDrmInitData) || !multiSession);
    }

    private void advanceDrmSession() throws MediaCryptoException {
        if (currentMediaCrypto == null) {
            throw new IllegalStateException("please create currentMediaCrypto first");
        }
        if (nextDrmSession == null || !nextDrmSession.isLoaded) {
            throw new IllegalStateException("please load nextDrmSession first");
        }
        if (!nextDrmSession.myDrmInitData.isSameWith(seekDrmInitData) && multiSession) {
            throw new IllegalStateException("the nextDrmSession is not match seekDrmInitData");
        }
        // Both holders wrap the same DrmSession object, so the MediaCrypto needs no rebind; the
        // next holder only takes the current one's place.
        if (currentDrmSession.drmSession == nextDrmSession.drmSession) {
            currentDrmSession.release();
            currentDrmSession = nextDrmSession;
            nextDrmSession = null;
            currentDrmSession.myDrmInitData.isActivated = true;
            return;
        }
        // The sessions differ, so the MediaCrypto has to be pointed at the next session's id
        // before the old session is released.
        DrmSession session = nextDrmSession.drmSession;
        ExoMediaCrypto exoMediaCrypto = Assertions.checkNotNull(session).getMediaCrypto();
        if ((exoMediaCrypto instanceof FrameworkMediaCrypto)) {
            FrameworkMediaCrypto frameworkMediaCrypto = Assertions.checkNotNull((FrameworkMediaCrypto) exoMediaCrypto);
            byte[] sessionId = frameworkMediaCrypto.sessionId;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // setMediaDrmSession requires API 23.
                return;
            }

            // 将当前MediaCrypto改为绑定到下一个session的sessionId。
            currentMediaCrypto.setMediaDrmSession(sessionId);

            // 释放旧的DrmSession。
            currentDrmSession.release();

            // 下一个session成为当前session。
            currentDrmSession = nextDrmSession;
            nextDrmSession = null;
            // Activation is set only after the rebind, so getSeekDrmInitDataState reports LOADED
            // only once the MediaCrypto uses this session.
            currentDrmSession.myDrmInitData.isActivated = true;
            Log.i(TAG, "advanceDrmSession currentDrmSession " + currentDrmSession.myDrmInitData);
        } else {
            throw new IllegalStateException("advanceDrmSession:it is not a FrameworkMediaCrypto instance");
        }
    }
}
