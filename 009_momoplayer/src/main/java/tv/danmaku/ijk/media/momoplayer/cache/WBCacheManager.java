/*
 * Wraps native cache functions for media downloads behind Java methods that each check a shared
 * library-loaded flag before calling into native code. The constructor triggers loadLibrariesOnce,
 * which loads five native libraries and sets the flag only after all of them load; while it is
 * false every wrapper returns a default of 0 or -1 or does nothing. createCacheManager records the
 * config path that listCaches later reads, so it has to run first. One static
 * HttpCallbackInterface, registered through any instance, receives the request, response, proxy,
 * network-mode and statistics events passed through the static forwarders at the end.
 */
package tv.danmaku.ijk.media.momoplayer.cache;

import com.cosmos.mdlog.MDLog;
import com.getkeepsafe.relinker.ReLinker;

import tv.danmaku.ijk.media.momoplayer.common.ContextHolder;

public class WBCacheManager {

    private static final String TAG = "WBCacheManager";

    /**
     * Set only by createCacheManager with a non-null path while the libraries are loaded;
     * listCaches does nothing while it is still null.
     */
    private String mConfigPath;

    public WBCacheManager() {
        loadLibrariesOnce();
    }

    /**
     * Static and volatile so every instance shares one load result, and the wrappers, which read
     * it without the lock, see the value written inside loadLibrariesOnce.
     */
    private static volatile boolean mIsLibLoaded = false;

    /**
     * Synchronizes on the class so concurrent constructors load the libraries only once; a failed
     * attempt leaves the flag false, so the next constructor or direct call tries again.
     */
    public static void loadLibrariesOnce() {
        synchronized (WBCacheManager.class) {
            if (!mIsLibLoaded){
                // Loads in a fixed order; System.loadLibrary throws UnsatisfiedLinkError on the
                // first library it cannot load, which skips the remaining loads and the flag
                // assignment.
                try {
                    System.loadLibrary("mmcrypto");
                    System.loadLibrary("mmssl");
                    System.loadLibrary("cosmosffmpeg");
                    System.loadLibrary("ijkvodsdl");
                    System.loadLibrary("cache");
                    mIsLibLoaded = true;
                } catch (UnsatisfiedLinkError e) {
                    // Falls back to ReLinker, which needs an Android Context; without
                    // ContextHolder.sContext the original link error is only logged and the flag
                    // stays false.
                    try {
                        if (ContextHolder.sContext != null) {
                            ReLinker.loadLibrary(ContextHolder.sContext, "mmcrypto");
                            ReLinker.loadLibrary(ContextHolder.sContext, "mmssl");
                            ReLinker.loadLibrary(ContextHolder.sContext, "cosmosffmpeg");
                            ReLinker.loadLibrary(ContextHolder.sContext, "ijkvodsdl");
                            ReLinker.loadLibrary(ContextHolder.sContext, "cache");
                            mIsLibLoaded = true;
                        } else {
                            MDLog.printErrStackTrace("Player", e);
                        }
                    } catch (Throwable throwable) {
                        // Any failure in the fallback, even after some libraries have already
                        // loaded, is logged and keeps the flag false.
                        MDLog.printErrStackTrace("Player", throwable);
                        mIsLibLoaded = false;
                    }
                }
            }
        }
    }

    /***
     * 创建CacheManager
     * @param path, 资源路径
     */
    public void createCacheManager(String path) {
        // A null path or unloaded libraries make this a no-op that leaves mConfigPath unchanged.
        if (path != null && mIsLibLoaded) {
            mConfigPath = path;
            nativeCreateCacheManager(path);
        }
    }

    /**
     * 检查制定资源，对应的缓存是否存在
     * @param path, 资源路径
     * @param fileKey, 资源的key
     */
    public int checkCacheExist(String path, String fileKey) {
        // Returns 0 when either argument is null or the libraries are not loaded; otherwise the
        // native result is passed back unchanged.
        if (path != null && fileKey != null && mIsLibLoaded) {
            return nativeCheckCacheExist(path, fileKey);
        }
        return 0;
    }

    /***
     * 创建一个新的Task
     * @param url, 资源拉流的URL
     * @param path, 本地资源路径
     * @param key, 资源路径的key
     * @param startOffset, 起始偏移量
     * @param size, 拉流大小
     * @param header, mHttpHeader
     * @param user, mPlayingUserInfo
     */
    public int createNewCacheTask(String url, String path, String key,
                                  long startOffset, long size,
                                  String header, String user) {
        // Only url is checked, so path, key, header and user can reach native code as null; a null
        // url or unloaded libraries give -1 without any native call.
        if (url != null && mIsLibLoaded) {
            return nativeCreateNewCacheTask(url, path, key,
                    startOffset, size, header, user);
        }
        return -1;
    }

    /**
     * 按播放时间缓存，创建一个新的Task
     * @param url, 资源拉流的URL
     * @param path, 本地资源路径
     * @param key, 资源路径的key
     * @param startOffset, 起始偏移量
     * @param size, 拉流大小
     * @param header, mHttpHeader
     * @param user, mPlayingUserInfo
     * @param preloadMilliSeconds,预加载时间
     */
    public int createNewCacheTask(String url, String path, String key,
                                  long startOffset, long size,
                                  String header, String user,
                                  long preloadMilliSeconds) {
        // Same url guard and -1 default as the overload without a preload time.
        if (url != null && mIsLibLoaded) {
            return nativeCreateNewCacheTaskWithPreloadMilliSeconds(url, path, key,
                    startOffset, size, header, user, preloadMilliSeconds);
        }
        return -1;
    }

    /**
     * 移除所有task
     */
    public int clearAllTask() {
        // Returns -1 without touching native state when the libraries did not load.
        if (!mIsLibLoaded) {
            return -1;
        }
        return nativeClearAllTask();
    }

    /**
     * 销毁CacheManager
     */
    public void destroyCacheManager() {
        if (!mIsLibLoaded) {
            return;
        }
        nativeDestroyCacheManager();
    }

    /**
     * 清楚制定Task
     * @param taskIID, task ID
     * @param key, key
     */
    public void destroyCacheTask(int taskIID, String key){
        if (!mIsLibLoaded) {
            return;
        }
        nativeDestroyCacheTask(taskIID, key);
    }

    /**
     * 检查制定local path 对应的缓存
     * 路径为空或库未加载时返回 -1
     */
    public int checkCacheType(String localPath) {
        if (localPath != null && mIsLibLoaded) {
            return nativeCheckCacheType(localPath);
        }
        return -1;
    }

    /**
     * 设置拉流请求的http头域
     * @param header，头域字符串格式
     * @param value，key=value
     * 例：String str1 = "str1", str2 = "str2";
     * cacheManager.setHttpOptions(str1, str2);
     * http请求header中就增加了 str1: str2;
     */
    public void setHttpOptions(String header, String value) {
        if (header != null && mIsLibLoaded) {
            nativeSetHttpOptions(header, value);
        }
    }

    /**
     * 设置拉流请求的http头域
     * @param key，头域字符串格式
     * @param value，key=value
     */
    public void setHttpOptionsLong(String key, int value) {
        if (key != null && mIsLibLoaded) {
            nativeSetHttpOptionsLong(key, value);
        }
    }

    /**
     * 设置缓存上限
     * @param limit ,资源占用空间大小
     */
    public void setCacheLimit(long limit) {
        // Zero and negative limits are ignored, as are calls before the libraries load; for
        // example setCacheLimit(0) leaves the native limit as it was.
        if (limit > 0 && mIsLibLoaded) {
            nativeSetCacheLimit(limit);
        }
    }

    /**
     * 所有缓存资源
     */
    public void listCaches() {
        if (!mIsLibLoaded) {
            return;
        }
        // Lists under the path given earlier to createCacheManager rather than an argument, so
        // without that call nothing happens.
        if (mConfigPath != null) {
            nativeListCaches(mConfigPath);
        }
    }

    /**
     * 清除失效缓存
     */
    public void clearExipredCache() {
        if (!mIsLibLoaded) {
            return;
        }
        nativeClearExpiredCache();
    }

    /**
     * JNI接口
     */
    private native void nativeCreateCacheManager(String path);

    private native int nativeCreateNewCacheTask(String url, String path, String key,
                                                long startOffset, long size,
                                                String header, String user);

    private native int nativeCreateNewCacheTaskWithPreloadMilliSeconds(String url, String path, String key,
                                                                       long startOffset, long size,
                                                                       String header, String user,
                                                                       long preloadMillisecond);

    private native int nativeClearAllTask();

    private native void nativeDestroyCacheManager();

    private native void nativeDestroyCacheTask(int taskIID, String key);

    private native int nativeCheckCacheType(String localPath);

    private native void nativeSetHttpOptions(String header, String value);

    private native void nativeSetHttpOptionsLong(String key, int value);

    public native int nativeCheckCacheExist(String localPath, String key);

    public native void nativeSetCacheLimit(long value);

    public native void nativeListCaches(String folderPath);

    public native void nativeClearExpiredCache();

    public native void nativeClearExpiredCacheWithPath(String value);

    //-----------------http callback--------------------

    //CacheManager类型为本地
    public static int CacheManagerLocalMode = 1;
    //CacheManager类型为必须通过http协议从URL进行数据请求
    public static int CacheManagerNetworkMode = 2;
    //CacheManager请求成功
    public static int HttpResponseSuccess = 0;
    //CacheManager请求失败
    public static int HttpResponseOpenError = -1;
    //CacheManager数据读取失败
    public static int HttpResponseReadError = -2;

    /**
     * Static, so one callback serves all instances; the last initHttpCallback call replaces any
     * earlier one, and passing null turns every static forwarder into a no-op.
     */
    public static HttpCallbackInterface mStaticHttpCallbackInterface = null;

    //外部初始化cacheManager的http回调
    public void initHttpCallback(HttpCallbackInterface httpCallbackInterface) {
        mStaticHttpCallbackInterface = httpCallbackInterface;
    }

    /**
     * Each static forwarder reads the shared callback and returns without effect when none is
     * registered; httpGetProxyCallback returns null in that case.
     */
    public static void httpRequestCallback(WBHttpCallbackInfo info) {
        if (mStaticHttpCallbackInterface == null) {
            return;
        }
        mStaticHttpCallbackInterface.httpRequestCallback(info);
    }

    public static void httpResponseCallback(WBHttpCallbackInfo info) {
        if (mStaticHttpCallbackInterface == null) {
            return;
        }
        mStaticHttpCallbackInterface.httpResponseCallback(info);
    }

    public static String httpGetProxyCallback() {
        if (mStaticHttpCallbackInterface == null) {
            return null;
        }
        return mStaticHttpCallbackInterface.httpGetProxyPathCallback();
    }

    public static void cacheManagerNetworkState(int mode) {
        if (mStaticHttpCallbackInterface != null) {
            mStaticHttpCallbackInterface.cacheManagerNetworkState(mode);
        }
    }

    public static void cacheManagerNetStatistics(String uuid, String format, int size) {
        if (mStaticHttpCallbackInterface != null) {
            mStaticHttpCallbackInterface.netStatisticsCallback(uuid, format, size);
        }
    }

    /**
     * Implemented by the host to observe HTTP traffic: the request and response methods receive a
     * WBHttpCallbackInfo, and httpGetProxyPathCallback supplies the string that
     * httpGetProxyCallback returns.
     */
    public interface HttpCallbackInterface {
        public void httpRequestCallback(WBHttpCallbackInfo info);
        public void httpResponseCallback(WBHttpCallbackInfo info);
        public String httpGetProxyPathCallback();
        public void cacheManagerNetworkState(int mode);
        public void netStatisticsCallback(String uuid, String format, int size);
    }
}
