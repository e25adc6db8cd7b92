/*
 * Matches playback URLs against rules and manages a player's lifecycle side effects through a
 * lazily created singleton. requestStrategy reads rules once from a content provider into a static
 * map and static flags, then returns the rule whose key occurs in the URL. startNetWorkReceiver
 * stops playback when connectivity drops and re-prepares it later; onPrepared then restarts it and
 * seeks to the saved position. setOptionForStream picks a stream type and player options from URL
 * patterns. start may pause playback behind a timed or endless notice, and release unregisters the
 * receiver and ends those notices.
 */
package tv.danmaku.ijk.media.bmiptvplayer;

import android.content.ContentResolver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.ijk.media.bmiptvplayer.bean.MediaPlayerStrategyBean;
import tv.danmaku.ijk.media.bmiptvplayer.pragma.DebugLog;
import tv.danmaku.ijk.media.bmiptvplayer.utils.NetworkBroadcastReceiver;
import tv.danmaku.ijk.media.bmiptvplayer.utils.Tools;
import tv.danmaku.ijk.media.bmiptvplayer.view.BToast;

public class HyMediaPlayerManager {

    private static final String TAG = "@@HyMediaPlayerManager";

    // 断网重连开关，小于0时不注册网络监听
    private static int IS_RECONNECTION_PLAY;


    /**
     * 是否断网重连配置项关键字
     */
    private static final String RECONNECT_NETWORK_CONFIG_KEYWORD = "reconnectNetworkConfig";

    /**
     * 是否开启倍速开关配置项关键字
     */
    private static final String SPEED_SWITCH_KEYWORD = "speedSwitch";

    /**
     * seek暂停时间(毫秒数)
     */
    private static final String SLEEP_SEEK_KEYWORD = "sleepSeek";

    /**
     * 播放器开关配置项关键字 1：每天提示一次，倒计时后继续播放 2：每2小时提示一次，倒计时后继续播放 3：暂停播放并持续提示
     */
    private static final String MEDIA_PLAYER_OPEN_KEYWORD = "media_player_open_keyword";

    // 海思平台三方播放器标记属性
    private static final String HISI_EXTERNAL_PLAYER_PROPERTY = "third.get.socmediaplayer";

    // 海思平台三方播放器标记持久属性
    private static final String HISI_EXTERNAL_PLAYER_PERSIST_PROPERTY = "persist.third.socmediaplayer";

    // seek暂停时间(毫秒数)
    public static int SEEK_SLEEP_MSEC;//0

    /**
     * Stays true until a provider row with the speed-switch key is read; after that it is true
     * only when that row's value is exactly 1.
     */
    public static boolean OPEN_SPEED_FUNCTION = true;

    /**
     * Defaults to 0; start shows a timed countdown for 1 and 2, an endless notice for 3, and does
     * nothing for any other value.
     */
    public static int MEDIA_PLAYER_OPEN_CONFIG;//0

    /**
     * Private, so getInstance is the only way to obtain the manager.
     */
    private HyMediaPlayerManager() {

    }

    /**
     * Creates the shared instance on the first call and returns that same instance afterwards.
     */
    public static HyMediaPlayerManager getInstance() {
        if (mHyMediaPlayerManager == null) {
            mHyMediaPlayerManager = new HyMediaPlayerManager();
        }
        return mHyMediaPlayerManager;
    }

    /**
     *  true:开启断网重连；  false:关闭断网重连；
     */
    public static void setReconnectionPlay(boolean isPlay) {
        // Only -1 makes startNetWorkReceiver return early; a later first call to requestStrategy
        // can overwrite this value with the raw value from the provider.
        if (isPlay) {
            IS_RECONNECTION_PLAY = 1;
        } else {
            IS_RECONNECTION_PLAY = -1;
        }
    }


    /**
     * Static and loaded once: keys are URL fragments and values are JSON strings. Null means the
     * provider has not been read yet, and an empty map is never reloaded.
     */
    private static HashMap<String, String> mMediaPlayerConfigMap;

    /**
     * Position saved at disconnect, only for media longer than 10 s; 0 means onPrepared does no
     * seek.
     */
    private long mCurrentPosition = 0;

    /**
     * True from a disconnect that stopped active playback until the next connect event, which
     * schedules the replay.
     */
    private boolean mIsStillPlaying = false;

    /**
     * Set on every handled disconnect, whether or not playback was running, and consumed by the
     * next onPrepared.
     */
    private boolean mIsNetBroken = false;

    private NetworkBroadcastReceiver mNetworkReceiver = null;

    private static final String SP_FILE_NAME = "media_data";

    /**
     * Held softly so this singleton does not keep the context alive; the countdown and notice
     * threads stop once it reads null.
     */
    private SoftReference<Context> mContextSoftReference;

    private SoftReference<View> mSoftReferencePlayView;

    private static HyMediaPlayerManager mHyMediaPlayerManager;

    /**
     * The view is held softly; start uses it to force a one-pixel re-layout.
     */
    public void setPlayView(View vi) {
        DebugLog.i(TAG, "setPlayView: ");
        mSoftReferencePlayView = new SoftReference<>(vi);
    }

    /**
     * Registers at most one receiver. Nothing happens when reconnect is disabled (negative flag),
     * when the player has no surface yet, or when it has no data source. The player and surface
     * captured here stay bound until releaseReceiver clears mNetworkReceiver.
     */
    void startNetWorkReceiver(Context context, HyMediaPlayer hyMediaPlayer) {
        Surface videoSurface = hyMediaPlayer.getVideoSurface();
        if (mNetworkReceiver != null || IS_RECONNECTION_PLAY < 0 || videoSurface == null || TextUtils.isEmpty(hyMediaPlayer.getDataSource())) {
            return;
        }
        mNetworkReceiver = new NetworkBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // The application context is used so registration does not depend on an activity; release
        // must unregister with the same application context.
        context.getApplicationContext().registerReceiver(mNetworkReceiver, filter);
        mNetworkReceiver.setStatusMonitor(isConnected -> {
            DebugLog.i(TAG, "onNetworkChange: mVideoSurface.isValid():" + videoSurface.isValid()
                    + "   isConnected:" + isConnected
                    + "   mIsStillPlaying:" + mIsStillPlaying
                    + "   mDataSource:" + hyMediaPlayer.getDataSource());
            // An invalid surface means there is nowhere to render, so the event is ignored.
            if (!videoSurface.isValid()) {
                return;
            }
            if (isConnected) {
                // Resumes only when the earlier disconnect actually stopped playback.
                if (mIsStillPlaying) {
                    mIsStillPlaying = false;
                    //停掉的话 进行恢复播放
                    Handler handler = new Handler();
                    // After 3000 ms the player is reset, given the same source and surface again,
                    // and prepared; onPrepared then starts it and restores the position.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            DebugLog.i(TAG, "mediaPlayer Let's replay. ");
                            hyMediaPlayer.reset();
                            try {
                                hyMediaPlayer.setDataSource(hyMediaPlayer.getDataSource());
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            hyMediaPlayer.setSurface(videoSurface);
                            hyMediaPlayer.prepareAsync();
                        }
                    }, 3000);
                }
            } else {
                //断网之前如果正在播放就停掉
                if (mIsStillPlaying) {
                    // After playback has been stopped, isPlaying would read false. A repeated
                    // disconnect is therefore ignored so the resume flag is not lost.
                    return;
                }
                mIsStillPlaying = hyMediaPlayer.isPlaying();
                // Set even when nothing was playing, so the next prepare started by reconnect will
                // auto-start.
                mIsNetBroken = true;
                if (mIsStillPlaying) {
                    // Only media longer than 10 000 ms keep a resume position; shorter or live
                    // streams reporting duration 0 restart from the beginning.
                    if (hyMediaPlayer.getDuration() > 10 * 1000) {
                        mCurrentPosition = hyMediaPlayer.getCurrentPosition();
                    }

                    hyMediaPlayer.stop();
                }
                DebugLog.i(TAG, "onNetworkChange: 断网:mIsStillPlaying:" + mIsStillPlaying + "  mCurrentPosition:" + mCurrentPosition);
            }
        });
    }

    /**
     * The monitor is detached before unregistering so a late event cannot act. Saved position and
     * flags are reset even when no receiver was registered.
     */
    private void releaseReceiver(Context context) {
        if (mNetworkReceiver != null) {
            mNetworkReceiver.setStatusMonitor(null);
            context.getApplicationContext().unregisterReceiver(mNetworkReceiver);
            mNetworkReceiver = null;
        }
        mCurrentPosition = 0;
        mIsStillPlaying = false;
        mIsNetBroken = false;
    }

    /**
     * Handles only the prepare that follows a disconnect: it starts playback and clears the flag
     * so later prepares are left alone.
     */
    boolean onPrepared(HyMediaPlayer hyMediaPlayer) {
        if (mIsNetBroken) {
            hyMediaPlayer.start();
            mIsNetBroken = false;
            // Seeks only when a position was saved, then zeroes it so a later prepare does not
            // seek again.
            if (mCurrentPosition != 0) {
                hyMediaPlayer.seekTo(mCurrentPosition);
                DebugLog.i(TAG, "start: 断网seek" + mCurrentPosition);
                mCurrentPosition = 0;
            }
            DebugLog.i(TAG, "onPrepared let's player replay!");
        }
        return !mIsNetBroken;
    }


    /**
     * Calls the hidden SystemProperties.get by reflection with "unknown" as the lookup fallback,
     * so an unset key returns "unknown". defaultValue is returned only when reflection throws.
     */
    private static String getProperty(String key, String defaultValue) {
        String value = defaultValue;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            value = (String) (get.invoke(c, key, "unknown"));
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable t) {
        }
        return value;
    }


    /**
     * Calls SystemProperties.set by reflection; any failure, such as a missing permission, is
     * printed and ignored.
     */
    private static void setProperty(String key, String value) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method set = c.getMethod("set", String.class, String.class);
            set.invoke(c, key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 请求播放策略
     *
     * @param context 上下文
     * @param url     播放地址
     * @return 播放策略
     */
    synchronized MediaPlayerStrategyBean requestStrategy(Context context, String url) {
        if (context == null) {
            return null;
        }
        url = url == null ? "" : url;
        DebugLog.i(TAG, "requestStrategy:" + url);

        // On matching device and brand strings, sets both platform properties to "true" on every
        // call and logs their values before and after.
        if (Build.DEVICE.toLowerCase().contains("hi3751v551") || Build.DEVICE.toLowerCase().contains("hi3751v553")) {
            if (Build.BRAND.toLowerCase().contains("skyworth")) {
                DebugLog.i(TAG, "default third.get.socmediaplayer: " + getProperty(HISI_EXTERNAL_PLAYER_PROPERTY, "false"));
                DebugLog.i(TAG, "default persist.third.socmediaplayer: " + getProperty(HISI_EXTERNAL_PLAYER_PERSIST_PROPERTY, "false"));
                setProperty(HISI_EXTERNAL_PLAYER_PROPERTY, "true");
                setProperty(HISI_EXTERNAL_PLAYER_PERSIST_PROPERTY, "true");
                DebugLog.i(TAG, "change third.get.socmediaplayer to: " + getProperty(HISI_EXTERNAL_PLAYER_PROPERTY, "false"));
                DebugLog.i(TAG, "change persist.third.socmediaplayer to: " + getProperty(HISI_EXTERNAL_PLAYER_PERSIST_PROPERTY, "false"));
                DebugLog.i(TAG, "requestStrategy: 海思hi3751v55X芯片设置Property");
            }
        }

        //第一次从ContentProvider读取策略
        if (mMediaPlayerConfigMap == null) {
            // The map is created before the query, so a failed or empty read still counts as
            // loaded and is never retried.
            mMediaPlayerConfigMap = new HashMap<>();

            try {
                ContentResolver cr = context.getContentResolver();
                // Tries the newer table at a first authority and then at a second one. Only when
                // both return null does it read the older integer table.
                Cursor c = cr.query(Uri.parse("content://com.cmhi.informationreportlib/config2"), new String[]{"k", "v"}, null, null, null);
                if (c == null) {
                    c = cr.query(Uri.parse("content://com.cmhi.bottomsit.informationreportlib/config2"), new String[]{"k", "v"}, null, null, null);
                }
                if (c != null) {
                    while (c.moveToNext()) {
                        String url0 = c.getString(0);
                        String settings0 = c.getString(1);
                        DebugLog.i(TAG, "requestStrategy: 初始化获取播放地址对应配置 视频url:" + url0 + " mediaSettings:" + settings0);
                        // A value that is not valid JSON throws to the outer catch, which ends the
                        // read and keeps only the rows already stored.
                        JSONObject jsonObject = new JSONObject(settings0);
                        int data;
                        // strategyId takes precedence over data; a value with neither becomes 0.
                        if (jsonObject.has("strategyId")) {
                            data = jsonObject.getInt("strategyId");
                        } else if (jsonObject.has("data")) {
                            data = jsonObject.getInt("data");
                        } else {
                            data = 0;
                        }
                        // 特殊关键字不放入配置列表，直接赋值
                        if (RECONNECT_NETWORK_CONFIG_KEYWORD.equals(url0)) {
                            IS_RECONNECTION_PLAY = data;
                        } else if (MEDIA_PLAYER_OPEN_KEYWORD.equals(url0)) {
                            MEDIA_PLAYER_OPEN_CONFIG = data;
                        } else if (SPEED_SWITCH_KEYWORD.equals(url0)) {
                            OPEN_SPEED_FUNCTION = (data == 1);
                        } else if (SLEEP_SEEK_KEYWORD.equals(url0)) {
                            SEEK_SLEEP_MSEC = data;
                        } else {
                            // The raw JSON is stored as is and parsed only when a URL matches.
                            mMediaPlayerConfigMap.put(url0, settings0);
                        }
                    }
                    c.close();
                } else {
                    // Older rows hold an integer strategy id per key. They are wrapped as
                    // {strategyId, url} so the matching code parses both formats the same way.
                    // This table has no open-mode key.
                    Cursor c1 = context.getContentResolver().query(Uri.parse("content://com.cmhi.informationreportlib/config"), new String[]{"k", "v"}, null, null, null);
                    if (c1 != null) {
                        while (c1.moveToNext()) {
                            String url0 = c1.getString(0);
                            int strategyId0 = c1.getInt(1);
                            DebugLog.i(TAG, "requestStrategy: 初始化获取播放地址对应配置旧版本: 视频url:" + url0 + " strategyId:" + strategyId0);
                            if (RECONNECT_NETWORK_CONFIG_KEYWORD.equals(url0)) {
                                IS_RECONNECTION_PLAY = strategyId0;
                            } else if (SPEED_SWITCH_KEYWORD.equals(url0)) {
                                OPEN_SPEED_FUNCTION = (strategyId0 == 1);
                            } else if (SLEEP_SEEK_KEYWORD.equals(url0)) {
                                SEEK_SLEEP_MSEC = strategyId0;
                            } else {
                                JSONObject strategyJo = new JSONObject();
                                strategyJo.put("strategyId", strategyId0);
                                strategyJo.put("url", url0);
                                mMediaPlayerConfigMap.put(url0, strategyJo.toString());
                            }
                        }
                        c1.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        DebugLog.i(TAG, "requestStrategy: 规则Map: " + mMediaPlayerConfigMap.toString());

        for (String key : mMediaPlayerConfigMap.keySet()) {
            if (url.contains(key)) {
                String mediaSettings = mMediaPlayerConfigMap.get(key);
                DebugLog.i(TAG, "requestStrategy: 获取播放地址对应配置: " + key + ":" + mediaSettings);
                MediaPlayerStrategyBean mediaPlayerStrategyBean = new MediaPlayerStrategyBean();
                try {
                    JSONObject resultJo = new JSONObject(mediaSettings);
                    // strategyId and url are required. If either is missing, the JSONException is
                    // caught and the bean is returned with only the fields set before the throw.
                    int strategyId = resultJo.getInt("strategyId");
                    String url0 = resultJo.getString("url");
                    mediaPlayerStrategyBean.strategyId = strategyId;
                    mediaPlayerStrategyBean.url = url0;
                    if (resultJo.has("options")) {
                        JSONArray optionJa = resultJo.getJSONArray("options");
                        mediaPlayerStrategyBean.options = new ArrayList<>();
                        for (int i = 0; i < optionJa.length(); i++) {
                            MediaPlayerStrategyBean.OptionBean option = new MediaPlayerStrategyBean.OptionBean();
                            // Each option needs category, name and value; the value keeps whatever
                            // JSON type it had (number, string, boolean and so on).
                            JSONObject jo1 = (JSONObject) optionJa.get(i);
                            option.category = (jo1.getInt("category"));
                            option.name = (jo1.getString("name"));
                            option.value = jo1.get("value");
                            mediaPlayerStrategyBean.options.add(option);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return mediaPlayerStrategyBean;
            }
        }
        return null;
    }


    /**
     * 从stbconfig获取OTT终端品牌
     */
    static String getOTTTerminalBrand(Context context) {
        String OTTTerminalBrand = "";
        if (context != null) {
            try {
                ContentResolver cr = context.getContentResolver();
                Cursor ch = cr.query(Uri.parse("content://stbconfig/shareinfo"), null, "sharekey=?", new String[]{"OTTTerminalBrand"}, null);
                if (ch != null) {
                    if (ch.getCount() > 0) {
                        ch.moveToNext();
                        int valueIndex = ch.getColumnIndex("value");
                        OTTTerminalBrand = ch.getString(valueIndex);
                    }
                    DebugLog.i(TAG, "getOTTTerminalBrand() :" + OTTTerminalBrand);
                    ch.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        DebugLog.i(TAG, "getOTTTerminalBrand() :" + OTTTerminalBrand);
        return OTTTerminalBrand;
    }


    /**
     * Removes every 'T' and 'Z' and parses the rest as yyyyMMddHHmmss in the default time zone. An
     * ISO-like "yyyyMMddTHHmmssZ" becomes 14 digits, and the dropped Z means it is read as local
     * time. Returns 0 when parsing fails.
     */
    private long string2Time(String time) {
        String dateString = time;
        if (dateString.contains("T")) {
            dateString = dateString.replace("T", "");
        }
        if (dateString.contains("Z")) {
            dateString = dateString.replace("Z", "");
        }
        long dt = 0;
        DebugLog.i(TAG, "string2Time, from " + time + " to: " + dateString);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

        Date date = null;
        try {
            date = sdf.parse(dateString);
            // Milliseconds since the epoch.
            dt = date.getTime();
            DebugLog.i(TAG, "string to time: " + date);
            DebugLog.i(TAG, "string to time: " + date.getTime());
        } catch (ParseException e) {
            DebugLog.e(TAG, "wrong to call format.parse");
            e.printStackTrace();
        }
        DebugLog.i(TAG, "string2Time, from " + dateString + " to: " + dt);
        return dt;


    }

    /**
     * 根据播放地址判断流类型，并为回看/时移链接设置播放器参数
     *
     * @param ijkMediaPlayer
     * @param url
     * @return 流类型
     */
    int setOptionForStream(IjkMediaPlayer ijkMediaPlayer, String url) {
        int streamType = 0;
        String startTimeStr;
        long startTimeMillis;
        // Replay patterns are checked first, so a URL matching both replay and time-shift patterns
        // is treated as replay.
        if (url.contains("&playtype=2&") || url.contains("?playseek=")) {
            // 回看链接
            streamType = 3;
            ijkMediaPlayer.setOption(HyMediaPlayer.OPT_CATEGORY_FORMAT, "stream_type", 0);
            DebugLog.i(TAG, "getStreamType 发现回看参数！");
        } else if (url.contains("&playtype=1&") || url.contains("?timeshift=1&")) {
            // 时移链接，对startpos字段进行处理
            if (url.contains("&startpos=")) {
                int startTimePosition = url.indexOf("&startpos=");
                DebugLog.i(TAG, "getStreamType 发现starpos: " + startTimePosition);
                // Takes the text from the first "&startpos=" to the end, then everything after its
                // "=". Any later parameters stay appended, and DateFormat.parse(String) ignores
                // text after the 14 parsed digits.
                startTimeStr = url.substring(url.indexOf("&startpos="));//&startpos=yyyyMMddHHmmss
                DebugLog.i(TAG, "getStreamType 发现starpos: " + startTimeStr);
                startTimeStr = startTimeStr.substring(startTimeStr.indexOf("=") + 1);
                startTimeMillis = string2Time(startTimeStr);
                DebugLog.i(TAG, "getStreamType 发现时移参数: " + startTimeMillis);

                ijkMediaPlayer.setOption(HyMediaPlayer.OPT_CATEGORY_FORMAT, "stream_type", 1);
                // Converts milliseconds to seconds, for example 1 500 000 ms becomes 1500.
                ijkMediaPlayer.setOption(HyMediaPlayer.OPT_CATEGORY_FORMAT, "start_time", startTimeMillis / 1000L);
                streamType = 4;

            }

            DebugLog.i(TAG, "getStreamType 发现时移参数！");
        } else if (url.startsWith("rtp://")) {
            DebugLog.i(TAG, "视频流为组播，getStreamType 发现时移参数！" + streamType);
            streamType = 4;
        }
        DebugLog.i(TAG, "getStreamType : " + streamType);
        return streamType;
    }


    /**
     * Forces a re-layout of the play view, then applies the open mode read by requestStrategy: a
     * countdown for 1 or 2, an endless notice for 3.
     */
    void start(Context context, IMediaPlayer iMediaPlayer) {
        if (mSoftReferencePlayView != null) {
            View vi = mSoftReferencePlayView.get();
            // Only for a visible, shown view. After 300 ms the size alternates between its
            // original and one pixel larger: with no tag it grows and tags "+", and the next call
            // shrinks and tags "-". Repeated starts therefore do not drift.
            if (vi != null && vi.getVisibility() == View.VISIBLE && vi.isShown()) {
                vi.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        DebugLog.i(TAG, "start: 重新设置大小");
                        String tag = (String) vi.getTag();
                        if ("+".equals(tag)) {
                            vi.setTag("-");
                            ViewGroup.LayoutParams layoutParams = vi.getLayoutParams();
                            layoutParams.width = layoutParams.width - 1;
                            layoutParams.height = layoutParams.height - 1;
                            vi.setLayoutParams(layoutParams);
                        } else {
                            vi.setTag("+");
                            ViewGroup.LayoutParams layoutParams = vi.getLayoutParams();
                            layoutParams.width = layoutParams.width + 1;
                            layoutParams.height = layoutParams.height + 1;
                            vi.setLayoutParams(layoutParams);
                        }
                    }
                }, 300);
            }
        }
        mContextSoftReference = new SoftReference<>(context);
        SoftReference<IMediaPlayer> hyMediaPlayerSoftReference = new SoftReference<>(iMediaPlayer);
        if (MEDIA_PLAYER_OPEN_CONFIG == 1 || MEDIA_PLAYER_OPEN_CONFIG == 2) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(SP_FILE_NAME, Context.MODE_PRIVATE);
            // Time of the last notice in private preferences; 0 means never shown, so the notice
            // always appears.
            long lastTipsTime = sharedPreferences.getLong("lastTipsTime", 0);
            // 1：每天提示一次 1000 * 60 * 60 * 24;
            // 2：每2小时提示一次 1000 * 60 * 60* 2;
            if (MEDIA_PLAYER_OPEN_CONFIG == 1 && (System.currentTimeMillis() - lastTipsTime < 1000 * 60 * 60 * 24)
                    || MEDIA_PLAYER_OPEN_CONFIG == 2 && (System.currentTimeMillis() - lastTipsTime < 1000 * 60 * 60 * 2)) {
                return;
            }
            // The time is saved before the countdown, so starting again during the countdown stays
            // inside the window and is skipped.
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putLong("lastTipsTime", System.currentTimeMillis());
            edit.apply();


            // The handler is bound to the caller's looper, so notices and the resume run there
            // while the background thread sleeps.
            Handler handler = new Handler();
            iMediaPlayer.pause();
            new Thread(() -> {
                // Mode 1 counts 5 seconds and mode 2 counts 10, with one notice per second.
                int configTime = MEDIA_PLAYER_OPEN_CONFIG == 1 ? 5 : 10;
                for (int i = configTime; i > 0; i--) {
                    int finalI = i;
                    // Ends early once release clears the context reference; the player then stays
                    // paused.
                    Context context1 = mContextSoftReference.get();
                    if (context1 == null) {
                        break;
                    }
                    handler.post(() -> {
                        if (MEDIA_PLAYER_OPEN_CONFIG == 1) {
                            SpannableString message = new SpannableString("您正在使用体验版播放器，在" + finalI + "秒倒计时后可继续播放");
                            // The fixed prefix is 13 characters long, so index 13 is the first
                            // digit of the count; for 10 the underline spans both digits (13 to
                            // 15).
                            message.setSpan(new UnderlineSpan(), 13, 14, 0);
                            message.setSpan(new ForegroundColorSpan(Color.parseColor("#0421c5")), 13, 14, 0);
                            BToast.showText(context1, message);
                        } else {
                            SpannableString message = new SpannableString("您正在使用体验版播放器，在" + finalI + "秒倒计时后可继续体验2小时，若想升级为永久播放器，请联系运营商。");
                            if (finalI == 10) {
                                message.setSpan(new UnderlineSpan(), 13, 15, 0);
                            } else {
                                message.setSpan(new UnderlineSpan(), 13, 14, 0);
                            }
                            message.setSpan(new ForegroundColorSpan(Color.parseColor("#0421c5")), 13, 14, 0);
                            BToast.showText(context1, message);
                        }
                    });
                    SystemClock.sleep(1000);
                    // Only after the final one-second wait (finalI equals 1) is the player
                    // resumed; earlier iterations post a no-op.
                    handler.post(() -> {
                        if (finalI == 1) {
                            IMediaPlayer iMediaPlayer1 = hyMediaPlayerSoftReference.get();
                            iMediaPlayer1.start();
                        }
                    });
                }
            }).start();
        } else if (MEDIA_PLAYER_OPEN_CONFIG == 3) {
            // Mode 3 pauses and never resumes. The notice repeats every 1500 ms until release
            // clears the context reference.
            Handler handler = new Handler();
            iMediaPlayer.pause();
            new Thread(() -> {
                while (mContextSoftReference.get() != null) {
                    Context context1 = mContextSoftReference.get();
                    handler.post(() -> BToast.showText(context1, "您正在使用体验版播放器，若想升级为永久播放器，请联系运营商。"));
                    SystemClock.sleep(1500);
                }
            }).start();
        }

    }

    /**
     * Clears only the view reference; the receiver and context reference remain until release.
     */
    void stop(){
        if (mSoftReferencePlayView != null) {
            mSoftReferencePlayView.clear();
        }
    }

    /**
     * Unregisters the receiver and resets the reconnect state. Clearing the context reference
     * stops the countdown and notice threads at their next check.
     */
    void release(Context context) {
        releaseReceiver(context);
        if (mSoftReferencePlayView != null) {
            mSoftReferencePlayView.clear();
        }
        if(mContextSoftReference != null){
            mContextSoftReference.clear();
        }
    }


}
