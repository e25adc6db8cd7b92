// Stand-in for the native libraries of WBCacheManager (mmcrypto, mmssl, cosmosffmpeg, ijkvodsdl,
// cache), which can't be had: a Robolectric shadow that does the cache's work in Java. A task
// fetches its byte range of the URL over HTTP on its own thread into <cache folder>/<key> and calls
// WBCacheManager's static hooks as the native cache would. The keys cached in full are kept in the
// folder's index file, so a later manager over the same folder knows them.
package tv.danmaku.ijk.media.momoplayer.shadow;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import tv.danmaku.ijk.media.momoplayer.cache.WBCacheManager;
import tv.danmaku.ijk.media.momoplayer.cache.WBHttpCallbackInfo;

@Implements(className = "tv.danmaku.ijk.media.momoplayer.cache.WBCacheManager", isInAndroidSdk = false)
public class ShadowWBCacheManager {
    private static final String TAG = "ShadowWBCacheManager";
    private static final AtomicInteger sNextTaskId = new AtomicInteger(1);
    private static final String INDEX = ".complete";

    private File mFolder;
    private long mLimit;
    private final Map<String, String> mHttpOptions = new LinkedHashMap<>();
    private final Map<Integer, Thread> mTasks = new ConcurrentHashMap<>();
    private final Map<String, String> mKeyOfPath = new ConcurrentHashMap<>();
    private final Set<String> mComplete = ConcurrentHashMap.newKeySet();

    @Implementation
    protected void nativeCreateCacheManager(String path) {
        mFolder = new File(path);
        mFolder.mkdirs();
        try {
            mComplete.addAll(Files.readAllLines(new File(mFolder, INDEX).toPath()));
        } catch (IOException e) {
            Log.i(TAG, "no index yet in " + path);
        }
    }

    private static boolean isCache(File file) {
        return file.isFile() && !file.getName().equals(INDEX);
    }

    @Implementation
    protected int nativeCreateNewCacheTask(String url, String path, String key, long startOffset, long size,
                                           String header, String user) {
        if (mFolder == null || key == null) {
            return -1;
        }
        int id = sNextTaskId.getAndIncrement();
        if (path != null) {
            mKeyOfPath.put(path, key);
        }
        Thread task = new Thread(() -> fetch(id, url, key, startOffset, size, header, user), "cache-task-" + id);
        mTasks.put(id, task);
        task.start();
        return id;
    }

    @Implementation
    protected int nativeCreateNewCacheTaskWithPreloadMilliSeconds(String url, String path, String key, long startOffset,
                                                                  long size, String header, String user,
                                                                  long preloadMillisecond) {
        // Nothing is decoded here, so the play time can't be turned into bytes: the byte range
        // alone bounds the task.
        return nativeCreateNewCacheTask(url, path, key, startOffset, size, header, user);
    }

    private void fetch(int id, String url, String key, long offset, long size, String header, String user) {
        File file = new File(mFolder, key);
        boolean cached = mComplete.contains(key) && file.exists();
        WBCacheManager.cacheManagerNetworkState(cached ? WBCacheManager.CacheManagerLocalMode
                : WBCacheManager.CacheManagerNetworkMode);
        if (cached) {
            mTasks.remove(id);
            return;
        }
        WBHttpCallbackInfo info = new WBHttpCallbackInfo();
        info.mRequestUrl = url;
        info.mRequestKey = key;
        info.mRequestHeader = requestHeader(header, offset, size);
        WBCacheManager.httpRequestCallback(info);
        String target = info.mNewRequestUrl != null ? info.mNewRequestUrl : url;
        String headers = info.mNewRequestHeader != null ? info.mNewRequestHeader : info.mRequestHeader;

        HttpURLConnection connection = null;
        long read = 0;
        try {
            connection = (HttpURLConnection) new URL(target).openConnection();
            for (String line : headers.split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    connection.setRequestProperty(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
            }
            int code = connection.getResponseCode();
            info.mResponseHeader = responseHeader(connection);
            if (code / 100 != 2) {
                info.mResult = WBCacheManager.HttpResponseOpenError;
                WBCacheManager.httpResponseCallback(info);
                return;
            }
            info.mResult = WBCacheManager.HttpResponseSuccess;
            WBCacheManager.httpResponseCallback(info);
            try (InputStream in = connection.getInputStream(); RandomAccessFile out = new RandomAccessFile(file, "rw")) {
                out.seek(code == HttpURLConnection.HTTP_PARTIAL ? offset : 0);
                byte[] buffer = new byte[8192];
                int n;
                while (!Thread.currentThread().isInterrupted() && (n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    read += n;
                }
            }
            if (!Thread.currentThread().isInterrupted()) {
                mComplete.add(key);
                trim();
            }
        } catch (Exception e) {
            Log.e(TAG, "task " + id + " " + target, e);
            info.mResult = info.mResponseHeader == null ? WBCacheManager.HttpResponseOpenError
                    : WBCacheManager.HttpResponseReadError;
            WBCacheManager.httpResponseCallback(info);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            mTasks.remove(id);
            WBCacheManager.cacheManagerNetStatistics(user != null ? user : key,
                    connection != null ? connection.getContentType() : null, (int) read);
        }
    }

    private String requestHeader(String header, long offset, long size) {
        StringBuilder sb = new StringBuilder();
        if (header != null && !header.isEmpty()) {
            sb.append(header.endsWith("\r\n") ? header : header + "\r\n");
        }
        synchronized (mHttpOptions) {
            for (Map.Entry<String, String> option : mHttpOptions.entrySet()) {
                sb.append(option.getKey()).append(": ").append(option.getValue()).append("\r\n");
            }
        }
        sb.append("Range: bytes=").append(offset).append('-');
        if (size > 0) {
            sb.append(offset + size - 1);
        }
        return sb.append("\r\n").toString();
    }

    private static String responseHeader(HttpURLConnection connection) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
            for (String value : field.getValue()) {
                sb.append(field.getKey() == null ? "" : field.getKey() + ": ").append(value).append("\r\n");
            }
        }
        return sb.toString();
    }

    @Implementation
    protected int nativeClearAllTask() {
        int stopped = mTasks.size();
        for (Thread task : new ArrayList<>(mTasks.values())) {
            task.interrupt();
        }
        mTasks.clear();
        return stopped;
    }

    @Implementation
    protected void nativeDestroyCacheManager() {
        nativeClearAllTask();
        mFolder = null;
    }

    @Implementation
    protected void nativeDestroyCacheTask(int taskIID, String key) {
        Thread task = mTasks.remove(taskIID);
        if (task != null) {
            task.interrupt();
        }
    }

    @Implementation
    protected int nativeCheckCacheType(String localPath) {
        String key = mKeyOfPath.get(localPath);
        boolean local = (key != null && nativeCheckCacheExist(localPath, key) == 1) || new File(localPath).isFile();
        return local ? WBCacheManager.CacheManagerLocalMode : WBCacheManager.CacheManagerNetworkMode;
    }

    @Implementation
    protected void nativeSetHttpOptions(String header, String value) {
        synchronized (mHttpOptions) {
            mHttpOptions.put(header, value);
        }
    }

    @Implementation
    protected void nativeSetHttpOptionsLong(String key, int value) {
        nativeSetHttpOptions(key, String.valueOf(value));
    }

    @Implementation
    protected int nativeCheckCacheExist(String localPath, String key) {
        return mFolder != null && mComplete.contains(key) && new File(mFolder, key).isFile() ? 1 : 0;
    }

    @Implementation
    protected void nativeSetCacheLimit(long value) {
        mLimit = value;
        trim();
    }

    /** Deletes the oldest files of the folder until what is left fits the limit, then writes the index. */
    private synchronized void trim() {
        File[] files = mFolder == null ? null : mFolder.listFiles(ShadowWBCacheManager::isCache);
        if (files == null) {
            return;
        }
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        long total = 0;
        for (File file : files) {
            total += file.length();
        }
        for (int i = 0; mLimit > 0 && i < files.length && total > mLimit; i++) {
            total -= files[i].length();
            mComplete.remove(files[i].getName());
            files[i].delete();
        }
        try {
            Files.write(new File(mFolder, INDEX).toPath(), mComplete);
        } catch (IOException e) {
            Log.e(TAG, "index of " + mFolder, e);
        }
    }

    @Implementation
    protected void nativeListCaches(String folderPath) {
        File[] files = new File(folderPath).listFiles(ShadowWBCacheManager::isCache);
        for (File file : files == null ? new File[0] : files) {
            Log.i(TAG, file.getName() + " " + file.length() + (mComplete.contains(file.getName()) ? " cached" : " partial"));
        }
    }

    @Implementation
    protected void nativeClearExpiredCache() {
        if (mFolder != null) {
            nativeClearExpiredCacheWithPath(mFolder.getPath());
        }
    }

    /** Expired: files of the folder no task finished and none is writing any more. */
    @Implementation
    protected void nativeClearExpiredCacheWithPath(String value) {
        if (!mTasks.isEmpty()) {
            return;
        }
        File[] files = new File(value).listFiles(ShadowWBCacheManager::isCache);
        Set<String> complete = new HashSet<>(mComplete);
        for (File file : files == null ? new File[0] : files) {
            if (!complete.contains(file.getName())) {
                file.delete();
            }
        }
    }
}
