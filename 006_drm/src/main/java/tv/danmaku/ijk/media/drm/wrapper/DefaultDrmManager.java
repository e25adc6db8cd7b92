/*
 * Runs DRM license and session setup for one audio track and one video track on a private worker
 * thread. prepare builds that thread, a single DefaultDrmSessionManager and two DrmSessionHolder
 * slots (index 0 audio, index 1 video). acquireSession feeds or seeks init data into a slot and
 * wakes the worker, where doSomeWork polls both holders every 10 ms until they are done or an
 * error stops it. getMediaCrypto lets a playback thread block until the worker can read a slot's
 * MediaCrypto. Failures are turned into numeric codes for the error listener, and release tears
 * everything down on the worker thread.
 */
package tv.danmaku.ijk.media.drm.wrapper;

import android.media.MediaCrypto;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import tv.danmaku.ijk.media.common.drm.DrmConstant;
import tv.danmaku.ijk.media.common.drm.DrmInitInfo;
import tv.danmaku.ijk.media.common.drm.DrmManager;
import tv.danmaku.ijk.media.common.drm.OnDrmErrorListener;
import tv.danmaku.ijk.media.drm.DefaultDrmSessionManager;
import tv.danmaku.ijk.media.drm.DrmInitData;
import tv.danmaku.ijk.media.drm.FrameworkMediaDrm;
import tv.danmaku.ijk.media.drm.HttpMediaDrmCallback;
import tv.danmaku.ijk.media.drm.MediaDrmCallbackException;
import tv.danmaku.ijk.media.drm.upstream.DefaultHttpDataSource;
import tv.danmaku.ijk.media.drm.upstream.HttpDataSource;
import tv.danmaku.ijk.media.drm.upstream.OkHttpDataSource;
import tv.danmaku.ijk.media.drm.util.Assertions;

/**
 * 基于 DefaultDrmSessionManager 的 DrmManager 实现.
 * <pre>
 *     1. 每次开始播放之前调用 prepare 和 acquireSession 方法获取相关数据
 * </pre>
 */
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class DefaultDrmManager implements DrmManager {
    private static final String TAG = "DefaultDrmManager";

    /**
     * These take effect only when useOkhttp is true; createOkHttpDataSourceFactory maps them to
     * OkHttp logging levels, and any other value, such as 7, is treated as NONE.
     */
    public static final int HTTP_LOG_LEVEL_NONE = 0;
    public static final int HTTP_LOG_LEVEL_BASIC = 1;
    public static final int HTTP_LOG_LEVEL_HEADERS = 2;
    public static final int HTTP_LOG_LEVEL_BODY = 3;

    /**
     * Each message with this code runs one doSomeWork pass on the worker thread.
     */
    private static final int MSG_DO_SOME_WORK = 101;

    // drm error prefix
    private static final int MEDIA_DRM_ERROR_PREFIX = 10000;
    /**
     * A license server answer of 403 is reported as 20403, while the other two codes are sent as
     * they stand.
     */
    private static final int HTTP_DRM_ERROR_PREFIX = 20000;  // 注意这里后面跟着的是 http 响应码;
    private static final int UNKNOWN_DRM_ERROR_PREFIX = 90000;

    private final String drmLicenseUrl;
    /**
     * Filled from a new HashMap in the constructor, so later changes to the caller's map are not
     * seen; createManager turns each entry into a key request property.
     */
    private final Map<String, String> httpRequestHeaders;
    private final UUID uuid;
    private final boolean multiSession;
    private final boolean useOkhttp;
    private final int httpLogLevel;
    private OnDrmErrorListener errorListener;
    /**
     * Only read by prepare when the session manager is built, so it must be set before prepare; a
     * non-null value also skips the placeholder sessions.
     */
    private byte[] offlineLicenseKeySetId;

    /**
     * Set once by prepare and never cleared, so any later prepare returns early, even after
     * release.
     */
    private HandlerThread handlerThread = null;
    private Handler workHandler = null;

    private DefaultDrmSessionManager drmSessionManager = null;
    /**
     * Slot 0 is audio and slot 1 is video, matching drmInitInfo.index and the type argument of
     * getMediaCrypto; both stay null until prepare.
     */
    private final DrmSessionHolder[] drmSessionHolders = new DrmSessionHolder[2];

    /**
     * Written on the worker thread; once set, every later MSG_DO_SOME_WORK only prints the stack
     * and returns, so the loop is stopped for good.
     */
    private Exception doSomeWorkError = null;
    /**
     * When true, doSomeWork stops rescheduling itself, but each message sent by acquireSession
     * still runs one pass.
     */
    private boolean doSomeWorkLoopQuit = false;

    /**
     * Shared by waiting getMediaCrypto callers, the worker runnable that notifies them and
     * release, which can wake them early.
     */
    private final Object getCryptoLock = new Object();
    private volatile boolean isCryptoLock;

    public DefaultDrmManager(String drmLicenceUrl,
                             Map<String, String> httpRequestHeaders,
                             UUID uuid, boolean multiSession)
    {
        // Uses the platform HTTP stack and the BASIC log level.
        this(drmLicenceUrl, httpRequestHeaders, uuid, multiSession, false);
    }

    public DefaultDrmManager(String drmLicenceUrl,
                             Map<String, String> httpRequestHeaders,
                             UUID uuid, boolean multiSession, boolean useOkhttp)
    {
        this(drmLicenceUrl, httpRequestHeaders, uuid, multiSession, useOkhttp, HTTP_LOG_LEVEL_BASIC);
    }

    public DefaultDrmManager(String drmLicenceUrl,
                             Map<String, String> httpRequestHeaders,
                             UUID uuid, boolean multiSession,
                             boolean useOkhttp, int httpLogLevel)
    {
        this.drmLicenseUrl = drmLicenceUrl;
        // A null header map becomes an empty one, so createManager can iterate it without a check.
        this.httpRequestHeaders = new HashMap<>();
        if (httpRequestHeaders != null) {
            this.httpRequestHeaders.putAll(httpRequestHeaders);
        }
        this.uuid = uuid;
        this.multiSession = multiSession;
        this.useOkhttp = useOkhttp;
        this.httpLogLevel = httpLogLevel;
        Log.i(TAG, "external-ijkplayer version is 10203_d622a85");
    }

    /**
     * 注意调用 prepare 之后必须完成 acquireSession 调用, release 后不能重新调用此 prepare,
     * 如果需要重新使用, 需要再创建一个新的 DefaultDrmManager 实例.
     */
    @Override
    public synchronized void prepare() {
        if (handlerThread != null) {
            return;
        }

        handlerThread = new HandlerThread(DefaultDrmManager.class.getSimpleName());
        handlerThread.start();
        // The handler is bound to the worker looper, so session work, teardown and MediaCrypto
        // reads all run on that one thread, in queue order.
        workHandler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(@NonNull Message msg) {
                if (msg.what == MSG_DO_SOME_WORK) {
                    if (doSomeWorkError != null) {
                        doSomeWorkError.printStackTrace();
                        return;
                    }
                    try {
                        doSomeWork();
                    } catch (Exception e) {
                        Log.e(TAG, "doSomeWork error : " + e);
                        doSomeWorkError = e;
                        doSomeWorkError.printStackTrace();
                        // Stops rescheduling and drops any pending pass before the listener is
                        // told, all on the worker thread.
                        doSomeWorkLoopQuit = true;
                        workHandler.removeMessages(MSG_DO_SOME_WORK);
                        notifyError(e);
                    }
                }
            }
        };

        boolean needPlaceholderSession = false;
        // The manager and both holders are made only on the first prepare; the holders share the
        // manager and the worker looper and differ by MIME type.
        if (drmSessionManager == null) {
            drmSessionManager = createManager(drmLicenseUrl, httpRequestHeaders,
                    uuid, multiSession, offlineLicenseKeySetId, useOkhttp, httpLogLevel);

            drmSessionHolders[0] = new DrmSessionHolder(
                    drmSessionManager, workHandler.getLooper(), "audio/mp4", multiSession);
            drmSessionHolders[1] = new DrmSessionHolder(
                    drmSessionManager, workHandler.getLooper(), "video/mp4", multiSession);

            // API 23 以上先放入占位会话
            needPlaceholderSession = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        }

        // Posted before any MSG_DO_SOME_WORK sent below, so the manager is prepared before the
        // first pass runs.
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                drmSessionManager.prepare();
                Log.i("IJKMEDIA", "[DRMSTARTUP] prepare drm session manager");
            }
        });

        // On API 23 and above with no offline key, both slots get null init data and the loop
        // starts at once; with an offline key nothing runs until acquireSession.
        if (needPlaceholderSession && offlineLicenseKeySetId == null) {
            drmSessionHolders[0].feedDrmInitData(null);
            drmSessionHolders[1].feedDrmInitData(null);
            workHandler.sendEmptyMessage(MSG_DO_SOME_WORK);
        }
    }

    @Override
    public synchronized void release() {
        // Before prepare there is no manager, so release does nothing.
        if (drmSessionManager != null) {
            // Wakes a caller blocked in getMediaCrypto so it returns with whatever the result
            // holds, possibly null, instead of waiting on the worker.
            if (this.isCryptoLock) {
                Log.w(TAG, "force unlock get crypto method");
                synchronized (getCryptoLock) {
                    getCryptoLock.notifyAll();
                }
            }

            // Teardown is queued behind any work already on the worker, so it never runs in the
            // middle of a pass.
            Assertions.checkNotNull(workHandler).post(new Runnable() {
                @Override
                public void run() {
                    // A second release finds the manager already torn down.
                    if (drmSessionManager == null) {
                        return;
                    }
                    drmSessionManager.release();
                    drmSessionManager = null;
                    doSomeWorkLoopQuit = true;
                    // quitSafely runs messages already due and drops delayed ones, such as the
                    // next 10 ms pass.
                    handlerThread.quitSafely();

                    Log.i("IJKMEDIA", "[DRMSTARTUP] release drm session manager");
                }
            });
        }
    }

    /**
     * 根据 drm 信息为对应的音视频类型获取会话, 需在 prepare 之后调用.
     *
     * @param drmInitInfo drm_session 数据源, 其中 uuid 或 psshData 为 null 时按空的 drmInitData 处理;
     * @param flag 类型
     * @return 会话状态
     */
    public synchronized DrmConstant.DrmSessionState acquireSession(final DrmInitInfo drmInitInfo, final int flag) {
        // drmInitInfo.index must be 0 or 1, since it indexes the two-slot holder array.
        String schemeType = drmInitInfo.schemeType;
        UUID uuid = drmInitInfo.uuid;
        String sampleMimeType = drmInitInfo.sampleMimeType;
        byte[] psshData = drmInitInfo.psshData;

        // Bit 0 chooses seek and bit 1 marks an init request; flag 3 seeks and wakes the loop,
        // while flag 0 only feeds data, which is picked up only if the loop is already polling.
        boolean isSeek = (flag & 1) != 0;
        boolean isInit = (flag & 2) != 0;
        final DrmSessionHolder targetHolder = drmSessionHolders[drmInitInfo.index];

        DrmInitData drmInitData = null;
        // uuid and psshData are both needed; if either is null the holder gets null, the same
        // input the placeholder sessions get in prepare.
        if (uuid != null && psshData != null) {
            List<DrmInitData.SchemeData> schemeDataList = new ArrayList<>();
            schemeDataList.add(new DrmInitData.SchemeData(uuid, sampleMimeType, psshData));
            drmInitData = new DrmInitData(schemeType, schemeDataList);
        } else {
            Log.w(TAG, "acquireSession a null drmInitData");
        }

        DrmConstant.DrmSessionState result;
        if (isSeek) {
            result = targetHolder.seekDrmInitData(drmInitData);
        } else {
            result = targetHolder.feedDrmInitData(drmInitData);
        }

        // 如果请求是自动创建, 还要往 looper 中发送一个 msg 去激活一下 doSomeWork 方法.
        if (isInit || isSeek) {
            workHandler.sendEmptyMessage(MSG_DO_SOME_WORK);
        }

        return result;
    }

    /**
     * 外部调用, 获取指定类型的数据, 不存在返回 null;
     *
     * @param type 获取类型, 目前仅支持音视频, [0: 音频, 1: 视频].
     * @return 加密信息
     */
    public MediaCrypto getMediaCrypto(final int type) {
        // Any type other than 0 or 1 returns null without touching the holders.
        if (type == 0 || type == 1) {
            final DrmSessionHolder targetHolder = drmSessionHolders[type];
            final MediaCrypto[] result = new MediaCrypto[1];
            // First read is on the caller's thread; a non-null value returns at once with no wait
            // on the worker.
            result[0] = targetHolder.getCurrentMediaCrypto();

            final Object lock = getCryptoLock;
            if (result[0] == null) {
                Log.w(TAG, "waiting for creating MediaCrypto");
                synchronized (lock) {
                    // 在持有锁时投递, 保证工作线程的 notifyAll 不会早于 wait
                    boolean posted = Assertions.checkNotNull(workHandler).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Read again on the worker after all work queued ahead of it; the
                                // finally block notifies even if this read throws, so the waiting
                                // caller is released.
                                result[0] = targetHolder.getCurrentMediaCrypto();
                            } finally {
                                synchronized (lock) {
                                    lock.notifyAll();
                                }
                            }
                        }
                    });
                    try {
                        // Stays true only while a caller waits, which is what release checks
                        // before it forces a notify.
                        isCryptoLock = true;
                        // Returns after the first notify, including the one from release, or at
                        // once when a released worker took no post. If interrupted, the current
                        // value of result[0], possibly null, is returned.
                        if (posted) {
                            lock.wait();
                        }
                        isCryptoLock = false;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Log.w(TAG, "MediaCrypto is created");
            }

            return result[0];
        }

        return null;
    }

    /**
     * 获取当前的状态.
     *
     * @param type 获取类型, 目前仅支持音视频, [0: 音频, 1: 视频].
     * @param flag 未使用;
     * @return 返回当前状态描述
     */
    public DrmConstant.DrmSessionState getDrmSessionState(int type, int flag) {
        // Returns the holder's seek state for the slot; flag is not used, and any other type gives
        // STATE_UNKNOWN.
        if (type == 0 || type == 1) {
            final DrmSessionHolder targetHolder = drmSessionHolders[type];
            return targetHolder.getSeekDrmInitDataState();
        }

        return DrmConstant.DrmSessionState.STATE_UNKNOWN;
    }

    /**
     * Sets the listener for DrmManager errors.
     *
     * @param listener the listener called for errors. If not set, errors are only logged.
     * Maybe null.
     */
    public void setOnDrmErrorListener(OnDrmErrorListener listener) {
        // The listener is called from notifyError on the worker thread.
        errorListener = listener;
    }

    /**
     * 设置离线保存的时候的标记 ID, 暂时通过此 ID 标记下载的资源
     *
     * @param offlineLicenseKeySetId The key set identifier for the offline license.
     */
    public void setOfflineLicenseKeySetId(byte[] offlineLicenseKeySetId) {
        // Has effect only when called before prepare, since only prepare reads it.
        this.offlineLicenseKeySetId = offlineLicenseKeySetId;
    }

    /**
     * 唯一执行入口, 所有的逻辑都是从此处通过 looper 来驱动的.
     */
    private void doSomeWork() throws Exception {
        DrmSessionHolder audioDrmSessionHolder = drmSessionHolders[0];
        DrmSessionHolder videoDrmSessionHolder = drmSessionHolders[1];

        // A disabled holder counts as ready; with multiSession false, a disabled audio slot and a
        // finished video slot end the loop.
        boolean isAudioFirstSessionReady = true;
        boolean isVideoFirstSessionReady = true;

        // 首先要处理音频类加载
        if (audioDrmSessionHolder.isEnabled()) {
            audioDrmSessionHolder.doSomeWork();
            isAudioFirstSessionReady = audioDrmSessionHolder.isFinished();
        }

        // 其次要处理视频类加载
        if (videoDrmSessionHolder.isEnabled()) {
            videoDrmSessionHolder.doSomeWork();
            isVideoFirstSessionReady = videoDrmSessionHolder.isFinished();
        }

        // 如果不是多会话模式且首个会话都已加载, 则不再重复请求
        if (!multiSession && isAudioFirstSessionReady && isVideoFirstSessionReady) {
            // In multi-session mode this never triggers, so polling continues every 10 ms until an
            // error or release.
            doSomeWorkLoopQuit = true;
            Log.i(TAG, "quit doSomeWork looper when first session loaded for none-multi session");
        }

        // 检查退出状态！
        if (!doSomeWorkLoopQuit) {
            // The hasMessages check keeps a message from acquireSession and this reschedule from
            // piling up as two pending passes.
            if (!workHandler.hasMessages(MSG_DO_SOME_WORK)) {
                workHandler.sendEmptyMessageDelayed(MSG_DO_SOME_WORK, 10);
            }
        }
    }

    /**
     * 错误通知接口.
     * @param ex 错误
     */
    private void notifyError(Exception ex) {
        // Without a listener the error has already been logged by the handler and goes no further.
        if (errorListener == null) {
            return;
        }

        // MediaDrmCallbackException maps to 10000, an HTTP response code error to 20000 plus the
        // code, and anything else to 90000.
        if (ex instanceof MediaDrmCallbackException) {
            errorListener.onDrmError(MEDIA_DRM_ERROR_PREFIX, ex);
        } else if (ex instanceof HttpDataSource.InvalidResponseCodeException) {
            HttpDataSource.InvalidResponseCodeException rcEx = (HttpDataSource.InvalidResponseCodeException) ex;
            errorListener.onDrmError(HTTP_DRM_ERROR_PREFIX + rcEx.responseCode, ex);
        } else {
            errorListener.onDrmError(UNKNOWN_DRM_ERROR_PREFIX, ex);
        }
    }

    /**
     * 创建使用 OkHttp 进行网络请求的数据源工厂, 并按日志级别添加日志拦截器.
     * @return okhttp 数据源的工厂类型
     */
    private static OkHttpDataSource.Factory createOkHttpDataSourceFactory(int httpLogLevel) {
        // Each call builds a separate OkHttpClient, so each manager has its own client and logging
        // interceptor.
        final OkHttpClient.Builder builder = new OkHttpClient.Builder();
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        if (httpLogLevel == HTTP_LOG_LEVEL_BASIC) {
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        } else if (httpLogLevel == HTTP_LOG_LEVEL_HEADERS) {
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.HEADERS);
        } else if (httpLogLevel == HTTP_LOG_LEVEL_BODY) {
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        } else {
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
        }
        builder.addInterceptor(loggingInterceptor);

        final OkHttpClient client = builder.build();
        // License requests go through this Call.Factory, which hands every request to the client
        // built above.
        return new OkHttpDataSource.Factory(new Call.Factory() {
            @NonNull
            @Override
            public Call newCall(@NonNull Request request) {
                return client.newCall(request);
            }
        });
    }

    /**
     * 具体创建逻辑.
     * @param drmLicenseUrl 请求第三方 DRM 密钥的 URL
     * @param uuid DRM 方案的 UUID
     * @param multiSession 是否采用多会话
     * @param offlineLicenseKeySetId Null for streaming
     * @param useOkhttp 是否使用 OkHttp 进行请求
     * @return DrmSessionManager 返回 DRM 管理器
     */
    private static DefaultDrmSessionManager createManager(String drmLicenseUrl,
                                                          Map<String, String> httpRequestHeaders,
                                                          UUID uuid, boolean multiSession,
                                                          byte[] offlineLicenseKeySetId,
                                                          boolean useOkhttp, int httpLogLevel
    ) {
        HttpDataSource.Factory licenseDataSourceFactory;
        if (useOkhttp) {
            // Both branches send the same user agent, so the license server sees one value
            // whichever HTTP stack is used.
            licenseDataSourceFactory = createOkHttpDataSourceFactory(httpLogLevel).setUserAgent("ijk-drm-http");
        } else {
            licenseDataSourceFactory = new DefaultHttpDataSource.Factory().setUserAgent("ijk-drm-http");
        }
        HttpMediaDrmCallback drmCallback =
                new HttpMediaDrmCallback(drmLicenseUrl, licenseDataSourceFactory);

        // Each header is set as a key request property, so it is sent with every license request.
        for (Map.Entry<String, String> headerEntry : httpRequestHeaders.entrySet()) {
            drmCallback.setKeyRequestProperty(headerEntry.getKey(), headerEntry.getValue());
        }

        DefaultDrmSessionManager.Builder drmSessionManagerBuilder = new DefaultDrmSessionManager.Builder();

        // 多会话模式下设置会话保活时间
        if (multiSession) {
            drmSessionManagerBuilder.setSessionKeepaliveMs(Long.MIN_VALUE+1);
        }

        DefaultDrmSessionManager drmSessionManager = drmSessionManagerBuilder
                .setUuidAndExoMediaDrmProvider(uuid, FrameworkMediaDrm.DEFAULT_PROVIDER)
                .setMultiSession(multiSession)
                .setUseDrmSessionsForClearContent(1, 2)
                .build(drmCallback);
        // The key set id given here is the one held when prepare ran, null for streaming.
        drmSessionManager.setMode(0, offlineLicenseKeySetId);

        return drmSessionManager;
    }
}
