/*
 * Provides a lazily created singleton that loads three native libraries once, runs a one-time
 * native init, and registers a weak reference to itself with native code. Native code reports
 * events through postEventFromNative, which posts them to a Handler bound to the creating thread's
 * looper, or to the main looper if that thread has none. The handler maps RTMP2MP4 message codes
 * onto calls to one static listener. Libraries must be loaded before native_init or native_setup
 * run, which initSDK ensures by ordering its calls.
 */
package com.fenvavel.nativesdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import tv.danmaku.ijk.media.momoplayer.annotations.CalledByNative;
import tv.danmaku.ijk.media.player.pragma.DebugLog;

public class NativeSDKEngine {

	public static final int MSG_RTMP2MP4_IP = 1000;
	public static final int MSG_RTMP2MP4_IP_ERROR = 1001;
	public static final int MSG_RTMP2MP4_LAN = 1002;
	public static final int MSG_RTMP2MP4_LAN_ERROR = 1003;
	public static final int MSG_RTMP2MP4_INIT = 1004;
	public static final int MSG_RTMP2MP4_DOWNLOADING = 1005;
	public static final int MSG_RTMP2MP4_EOF_ERROR = 1006;
	public static final int MSG_RTMP2MP4_RTMP_ERROR = 1007;
	public static final int MSG_RTMP2MP4_RETRY = 1008;
	public static final int MSG_RTMP2MP4_START = 1009;
	public static final int MSG_RTMP2MP4_STOPPED = 1010;
	public static final int MSG_RTMP2MP4_ERROR = 1011;

	private static OnRTMP2MP4Listener mRtmp2MP4Listener;

	private static final String TAG = NativeSDKEngine.class.getName();
	private static NativeSDKEngine _instance = null;

	/**
	 * The first call builds the engine, which loads the libraries and binds the event handler to
	 * the calling thread's looper; later calls return that same object.
	 */
	public static NativeSDKEngine instance() {
		if (_instance == null) {
			synchronized (NativeSDKEngine.class) {
				if (_instance == null)
					_instance = new NativeSDKEngine();
			}
		}
		return _instance;
	}

	private NativeSDKEngine() {
		// Uses the System.loadLibrary loader, but loadLibrariesOnce does nothing here if a caller
		// already loaded the libraries with its own loader.
		initSDK(sLocalLibLoader);
    }

	/**
	 * 初始化SDK
	 */
	private void initSDK(SdkLibLoader libLoader) {
		/*
		 * We load the native library.
		 */
		loadLibrariesOnce(libLoader);
		// Runs after loading because native_init is itself native and needs the libraries present.
		initNativeOnce();

		Looper looper;
		// Events are delivered on the thread owning the chosen looper; if neither looper exists
		// the handler stays null and postEventFromNative drops every event.
		if ((looper = Looper.myLooper()) != null) {
			mEventHandler = new EventHandler(this, looper);
		} else if ((looper = Looper.getMainLooper()) != null) {
			mEventHandler = new EventHandler(this, looper);
		} else {
			mEventHandler = null;
		}

		// The weak reference is the cookie native code hands back as weakThiz, so native code
		// never holds the engine strongly.
		native_setup(new WeakReference<NativeSDKEngine>(this));
	}

	private static final SdkLibLoader sLocalLibLoader = new SdkLibLoader() {
		@Override
		public void loadLibrary(String libName) throws UnsatisfiedLinkError, SecurityException {
			System.loadLibrary(libName);
		}
	};

	private native void native_setup(Object sdk_media_this);

	private native void native_finalize();

	private static volatile boolean mIsLibLoaded = false;

	/**
	 * The flag is set only after all three loads succeed, so if one throws, a later call retries
	 * from the first library; a null loader falls back to System.loadLibrary.
	 */
	public static void loadLibrariesOnce(SdkLibLoader libLoader) {
		synchronized (NativeSDKEngine.class) {
			if (!mIsLibLoaded) {
				if (libLoader == null)
					libLoader = sLocalLibLoader;

				// Loaded in this fixed order, one after another.
				libLoader.loadLibrary("SDK_topvdn");
				libLoader.loadLibrary("cmsffmpeg");
				libLoader.loadLibrary("cmsplayer");

				mIsLibLoaded = true;
			}
		}
	}

	private static volatile boolean mIsNativeInitialized = false;

	private static void initNativeOnce() {
		synchronized (NativeSDKEngine.class) {
			if (!mIsNativeInitialized) {
				// The flag is set before native_init runs, so if native_init throws it is not
				// attempted again.
				mIsNativeInitialized = true;

				native_init();
			}
		}
	}

	private static native void native_init();

	// ----------------------------------------------------------------------
	// Hardware Scan

	/**
	 * 启动硬件搜索
	 * 
	 * @throws IllegalStateException
	 */
	public native int start_lyy_service(String did, String pwd, byte data[])
			throws IllegalStateException;

	/**
	 * 停止搜索
	 * 
	 * @throws IllegalStateException
	 */
	public native void stop_lyy_service() throws IllegalStateException;

	/**
	 * 开始配对
	 */
	public native void send_smartconfig_wifi(String wifi_pwd, String wifi_ssid, byte dhcp, String ip, int network_type, short port) throws IllegalStateException;

    // ----------------------------------------------------------------------
    // RTMP2MP4

	/**
	 * 开始下载转化视频
	 */
	public native void startDownloadRTMP2MP4(String did, String rtmpUrl, String saveMp4Path,
			String fileName, ArrayList<Record> list);

	/**
	 * 停止下载转化视频
	 */
	public native void stopDownloadRTMP2MP4(String did);

	/**
	 * 是否正在下载
	 */
	public native boolean hasDownloadRTMP2MP4(String did);

	/**
	 * 设置RTMP下载监听
	 */
	public void setOnRTMP2MP4Listener(OnRTMP2MP4Listener listener) {
		// Stored in a static field, so it is shared process-wide; it is read when each message is
		// handled, and null silences all callbacks.
		mRtmp2MP4Listener = listener;
	}

	public static class Record {
		public long st;
		public long et;
	}

	public static interface OnRTMP2MP4Listener {

		/**
		 * RTMP下载转化
		 * 
		 * @param what
		 *            状态
		 * @param idx
		 *            分段index
		 * @param allSize
		 *            总体size
		 * @param allTime
		 *            总体时长
		 * @param segId
		 *            分段ID
		 * @param segTime
		 *            分段时长
		 */
		void onRtmp2MP4StatusChanged(int what, int idx, long allSize, long allTime, int segId, long segTime);

		void onRtmp2MP4Start();

		void onRtmp2MP4Stopped();

		void onRtmp2MP4Error();
	}

	// ----------------------------------------------------------------------
	// Handle events

	private static EventHandler mEventHandler;

	/** Handle asynchronous events from the native layer. */
	private static class EventHandler extends Handler {
		/**
		 * Held weakly so a queued message does not keep the engine alive.
		 */
		private WeakReference<NativeSDKEngine> mWeakSdk;

		public EventHandler(NativeSDKEngine sdk, Looper looper) {
			super(looper);
			mWeakSdk = new WeakReference<NativeSDKEngine>(sdk);
		}

		@Override
		public void handleMessage(Message msg) {
			// Any exception, from the Bundle cast or from listener code, is caught and printed so
			// the looper thread keeps running.
			try {
				if (mWeakSdk == null)
					return;
				NativeSDKEngine sdk = mWeakSdk.get();
				switch (msg.what) {
				// These codes, including LAN_ERROR, EOF_ERROR and RTMP_ERROR, are reported as
				// status changes with progress values, not through onRtmp2MP4Error.
				case MSG_RTMP2MP4_IP:
				case MSG_RTMP2MP4_LAN:
				case MSG_RTMP2MP4_LAN_ERROR:
				case MSG_RTMP2MP4_INIT:
				case MSG_RTMP2MP4_DOWNLOADING:
				case MSG_RTMP2MP4_EOF_ERROR:
				case MSG_RTMP2MP4_RTMP_ERROR:
				case MSG_RTMP2MP4_RETRY:
					int idx = 0;
					long allSize = 0, allTime = 0, segTime = 0;
					int segId = 0;
					// obj must be a Bundle; missing keys read as 0, and a null obj leaves all five
					// values at 0, e.g. a bare MSG_RTMP2MP4_INIT reports idx 0, sizes 0. The
					// "total" key feeds segId.
					if (msg.obj != null) {
						Bundle bundle = (Bundle)msg.obj;
						idx = bundle.getInt("index");
						allSize = bundle.getLong("size");
						allTime = bundle.getLong("time");
						segId = bundle.getInt("total");
						segTime = bundle.getLong("tTime");
					}
					if (mRtmp2MP4Listener != null)
						mRtmp2MP4Listener.onRtmp2MP4StatusChanged(msg.what, idx, allSize, allTime, segId, segTime);
					break;

				// Only these two codes reach onRtmp2MP4Error.
				case MSG_RTMP2MP4_ERROR:
				case MSG_RTMP2MP4_IP_ERROR:
					if (mRtmp2MP4Listener != null)
						mRtmp2MP4Listener.onRtmp2MP4Error();
					break;

				case MSG_RTMP2MP4_START:
					if (mRtmp2MP4Listener != null)
						mRtmp2MP4Listener.onRtmp2MP4Start();
					break;

				case MSG_RTMP2MP4_STOPPED:
					if (mRtmp2MP4Listener != null)
						mRtmp2MP4Listener.onRtmp2MP4Stopped();
					break;
				default:
					// Unlisted codes are only logged; no listener call is made.
					DebugLog.e(TAG, "Unknown message type " + msg.what);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/*
	 * Called from native code when an interesting event happens. This method
	 * just uses the EventHandler system to post the event back to the main app
	 * thread. We use a weak reference to the original NativeSDKEngine object
	 * so that the native code is safe from the object disappearing from
	 * underneath it. (This is the cookie passed to native_setup().)
	 */
	@CalledByNative
	private static void postEventFromNative(Object weakThiz, int what, int arg1, int arg2, Object obj) {
		// Events are dropped when the cookie is null, the engine has been collected, or no handler
		// exists; arg1 and arg2 travel in the Message but the handler reads only what and obj.
		if (weakThiz == null)
			return;

		DebugLog.i(TAG, "postEventFromNative what=" + what + " arg1=" + arg1 + " arg2=" + arg2 + " obj=" + obj);

		// The cookie is expected to be the WeakReference passed to native_setup; any other type
		// throws ClassCastException here.
		NativeSDKEngine sdk = (NativeSDKEngine) ((WeakReference<?>) weakThiz).get();
		if (sdk == null) {
			return;
		}

		if (mEventHandler != null) {
			Message m = mEventHandler.obtainMessage(what, arg1, arg2, obj);
			mEventHandler.sendMessage(m);
		}
	}
}
