/*
 * Turns media player lifecycle events into broadcasts with the action
 * "MEDIA_PLAY_MONITOR_MESSAGE", each carrying a TYPE, the session ID and timestamps, plus playback
 * statistics read from the player. Callers invoke the send methods as the player reports prepare,
 * start, seek, buffering, pause, resume, quit and error. Boolean flags shared by these methods
 * pair start and end events and drop events that arrive twice or in the wrong phase. A Handler
 * loop started by sendPlayPrepareIntent broadcasts cached playable time every ten seconds until
 * quit or error removes its pending messages.
 */
package tv.danmaku.ijk.media.bmiptvplayer.softdetector;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import tv.danmaku.ijk.media.bmiptvplayer.IjkMediaPlayer;
import tv.danmaku.ijk.media.bmiptvplayer.pragma.DebugLog;

public class SoftDetectorUtil {
    private Context context;
    private IjkMediaPlayer mPlayer;
    private Boolean isSendBroadcast = false;
    /**
     * Every broadcast goes out through the given context, and every statistic is read from the
     * given player, so neither may be null.
     */
    public SoftDetectorUtil (IjkMediaPlayer mediaPlayer, Context context){
        mPlayer = mediaPlayer;
        this.context = context;
    }
    private int MSG_WHAT_PLAYABE_REPORT = 1;
    private String TAG = "MediaPlayerUtil:";
    // Sends the playable report every 10 seconds while playing
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_WHAT_PLAYABE_REPORT) {
                sendPlayabePeportIntent();
                sendEmptyMessageDelayed(MSG_WHAT_PLAYABE_REPORT, 10*1000);
            }

        }
    };

/**
 * The counter is static, so it is shared by every instance. Only sendPlayPrepareIntent advances
 * it, so all events of one play session carry the same ID.
 */
private static int id = 0;
    private boolean isPrepared = false;
    private boolean isPause = false;
    /**
     * True from sendPlayPrepareIntent until sendPlayStartIntent clears it. While it is true,
     * buffer and unload start events are suppressed and PLAY_STARTUP may still fire.
     */
    private boolean isPrepare = false;
    private boolean isQuit = false;
    private boolean isStartUp = false;
    /**
     * Marks an open seek. It blocks startup, start and buffer events and caps the SECONDS value in
     * playable reports.
     */
    private boolean isSeekStart = false;
    private boolean isBufferStart = false;
    private boolean isUnloadStart = false;
    private boolean isMediaInfoBufferStart = false;

    /**
     * Returns seconds of play position. With a known duration, this is the player position in ms
     * divided by 1000, for example 83500 ms gives 83. With no duration and a source containing
     * "playseek", it is wall-clock seconds minus the native base value minus eight hours. Any
     * other source with a data source set gives 0.
     */
    public int getCurrentPlayTime() {
        int playTime = 0;

        // The value read here survives only when duration is not positive and the data source is
        // null, because every other branch overwrites it.
        playTime = (int)mPlayer._getPropertyLong(20400, 0);
        DebugLog.d(TAG, "PlayTime:_getPropertyLong(FFP_PROP_INT64_PLAYING_BASE_TIME, 0): " + playTime);
        if (mPlayer.getDuration() > 0){
            playTime = (int) mPlayer.getCurrentPosition()/1000;
        } else if (mPlayer.getDataSource() != null) {
            if (mPlayer.getDataSource().contains("playseek")) {
                // seconds since the base time, shifted by 8 hours (UTC+8)
                playTime = (int)((System.currentTimeMillis()/1000 - playTime - 8*60*60));
            } else {
                playTime = 0;
            }
        }
        DebugLog.d(TAG, "PlayTime:getCurrentPlayTime: " + playTime);
        return playTime;
    }

    /**
     * Opens a new session: it advances the ID, resets the phase flags, broadcasts PLAY_PREPARE
     * with the URL, and schedules the first playable report ten seconds later. Later events rely
     * on the ID and isPrepare set here, so this call must come first.
     */
    public void sendPlayPrepareIntent() {
        try {
                id ++;
                isPrepared = false;
                isQuit = false;
                isPrepare = true;
                isStartUp = false;
                Intent intent = new Intent("MEDIA_PLAY_MONITOR_MESSAGE");
                intent.putExtra("TYPE", "PLAY_PREPARE");
                intent.putExtra("ID", id);
                intent.putExtra("URL", mPlayer.getDataSource());
                intent.putExtra("START_TIME", System.currentTimeMillis());
                context.sendBroadcast(intent);
                DebugLog.d(TAG, "sendPlayPrepareIntent: ===== 开始准备播放事件" + " ID" + id);
                if (handler != null) {
                    handler.removeMessages(MSG_WHAT_PLAYABE_REPORT);
                    handler.sendEmptyMessageDelayed(MSG_WHAT_PLAYABE_REPORT, 10*1000);
                }

        } catch (Exception e) {
            // Failures are only logged and swallowed, so flags changed before the failing call
            // stay changed and nothing reaches the player callback.
            DebugLog.d(TAG, "sendPlayPrepareIntent: " + "error: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Has no guard, so each call broadcasts PREPARE_COMPLETED under the current ID.
     */
    public void sendPrepareCompletedIntent() {
        try {
                isPrepared = true;
                Intent intent = new Intent("MEDIA_PLAY_MONITOR_MESSAGE");
                intent.putExtra("TYPE", "PREPARE_COMPLETED");
                intent.putExtra("ID", id);
                intent.putExtra("TIME", System.currentTimeMillis());
                context.sendBroadcast(intent);
                DebugLog.d(TAG, "sendPrepareCompletedIntent: ===== 准备播放完成事件   ");

        } catch (Exception e) {
            DebugLog.d(TAG, "sendPlayPrepareIntent: " + "error: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Fires at most once per session, because isStartUp is reset only by sendPlayPrepareIntent. It
     * fires only before PLAY_START clears isPrepare and never during a seek. A seek that blocked
     * it gets another chance from sendSeekEndIntent.
     */
    public void sendPlayStartupIntent() {
        try {
                if (isPrepare && !isStartUp && !isSeekStart ){
                    isStartUp = true;
                    Intent intent = new Intent("MEDIA_PLAY_MONITOR_MESSAGE");
                    intent.putExtra("TYPE", "PLAY_STARTUP");
                    intent.putExtra("ID", id);
                    intent.putExtra("TIME", System.currentTimeMillis());
                    context.sendBroadcast(intent);
                    DebugLog.d(TAG, "sendPlayStartupIntent: ===== 开始播放启动事件 ");
                }
        } catch (Exception e) {
             e.printStackTrace();
        }
    }

    /**
     * Sends PLAY_START once per session, since clearing isPrepare both blocks a repeat and enables
     * buffer and unload events. Missing values fall back: a framerate of 0 becomes 25, empty codec
     * names become "H265" and "AAC", and a bitrate of 0 is estimated from the video cache.
     */
    public void sendPlayStartIntent() {
        try {
                if (isPrepare && !isSeekStart) {
                    isPrepare = false;
                    int FRAMERATE = (int)mPlayer.getVideoOutputFramesPerSecond();
                    if (FRAMERATE == 0) {
                        FRAMERATE = 25;
                    }
                    String video_codec = mPlayer._getVideoCodecInfo();
                    String audio_codec = mPlayer._getAudioCodecInfo();
                    if (TextUtils.isEmpty(video_codec)) {
                        video_codec = "H265";
                    }
                    if (TextUtils.isEmpty(audio_codec)) {
                        audio_codec = "AAC";
                    }
                    long bitrate = mPlayer.getBitRate();
                    if (bitrate == 0) {
                        if (mPlayer.getVideoCachedDuration() != 0) {
                            // Example: 500000 cached bytes over 2000 cached ms gives 500000 * 1024
                            // * 8 / 2000 = 2048000. The value is later cast to int for the intent.
                            bitrate = mPlayer.getVideoCachedBytes() * 1024 * 8 / mPlayer.getVideoCachedDuration();
                        }
                    }
                    Intent intent = new Intent("MEDIA_PLAY_MONITOR_MESSAGE");
                    intent.putExtra("TYPE", "PLAY_START");
                    intent.putExtra("ID", id);
                    intent.putExtra("PLAY_TIME", getCurrentPlayTime());
                    intent.putExtra("END_TIME", System.currentTimeMillis());
                    intent.putExtra("BITRATE", (int) bitrate);
                    intent.putExtra("WIDTH", mPlayer.getVideoWidth());
                    intent.putExtra("HEIGHT", mPlayer.getVideoHeight());
                    intent.putExtra("FRAMERATE", FRAMERATE);
                    intent.putExtra("VIDEO_CODEC", video_codec);
                    intent.putExtra("AUDIO_CODEC", audio_codec);
                    context.sendBroadcast(intent);
                    DebugLog.d(TAG, "sendPlayStartIntent: ===== 开始播放事件  BITRATE: " + bitrate + ",ID: " + id + ",FRAMERATE:" + FRAMERATE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Set at the end of sendSeekStartIntent and read by sendSeekEndIntent only to log the elapsed
     * milliseconds.
     */
    long startSeekTime =0;
    /**
     * An open buffer and an open seek are closed first, so every START event is matched by an END
     * before a new one begins. Back-to-back seeks therefore produce SEEK_END followed by a fresh
     * SEEK_START.
     */
    public void sendSeekStartIntent() {
        try {
           if (isBufferStart) {
                sendBufferEndIntent();
            }
            if (isSeekStart) {
                sendSeekEndIntent();
            }
            isSeekStart = true;
            Intent intent = new Intent("MEDIA_PLAY_MONITOR_MESSAGE");
            intent.putExtra("TYPE", "SEEK_START");
            intent.putExtra("ID", id);
            intent.putExtra("START_TIME", System.currentTimeMillis());
            intent.putExtra("PLAY_TIME", getCurrentPlayTime());
            context.sendBroadcast(intent);
            DebugLog.d(TAG, "sendSeekStartIntent: ===== 开始 SEEK 事件  ");
            startSeekTime = System.currentTimeMillis();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only while a seek is open. Its final call lets a PLAY_STARTUP that was held back during
     * the seek fire now, if play start has not happened yet.
     */
    public void sendSeekEndIntent() {
        try {
            if (isSeekStart) {
                isSeekStart = false;
                Intent intent = new Intent("MEDIA_PLAY_MONITOR_MESSAGE");
                intent.putExtra("TYPE", "SEEK_END");
                intent.putExtra("ID", id);
                intent.putExtra("PLAY_TIME", getCurrentPlayTime());
                intent.putExtra("END_TIME", System.currentTimeMillis());
                context.sendBroadcast(intent);
                DebugLog.d(TAG, "sendSeekEndIntent: ===== SEEK 结束事件   getCurrentPosition():" + mPlayer.getCurrentPosition());
                DebugLog.d(TAG, "seek耗时"+(System.currentTimeMillis() - startSeekTime));
                sendPlayStartupIntent();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Has no guard, so repeated pauses each broadcast. Setting isPause is what lets the next
     * resume through.
     */
    public void sendPauseMessageIntent() {

        try {

                isPause = true;
                Intent intent = new Intent("MEDIA_PLAY_MONITOR_MESSAGE");
                intent.putExtra("TYPE", "PAUSE_MESSAGE");
                intent.putExtra("ID", id);
                intent.putExtra("PLAY_TIME", getCurrentPlayTime());
                intent.putExtra("TIME", System.currentTimeMillis());
                context.sendBroadcast(intent);
                DebugLog.d(TAG, "sendPauseMessageIntent: ===== 暂停事件  ");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Broadcasts RESUME_MESSAGE only after a pause, and clears isPause so a second resume is
     * dropped. It uses the same codec and bitrate fallbacks as sendPlayStartIntent and also adds
     * the URL.
     */
    public void sendResumeMessageIntent() {
        try {
                if (isPause) {
                    isPause = false;
                    String video_codec = mPlayer._getVideoCodecInfo();
                    String audio_codec = mPlayer._getAudioCodecInfo();
                    if (TextUtils.isEmpty(video_codec)) {
                        video_codec = "H265";
                    }
                    if (TextUtils.isEmpty(audio_codec)) {
                        audio_codec = "AAC";
                    }
                    long bitrate = mPlayer.getBitRate();
                    if (bitrate == 0) {
                        if (mPlayer.getVideoCachedDuration() != 0) {
                            bitrate = mPlayer.getVideoCachedBytes() * 1024 * 8 / mPlayer.getVideoCachedDuration();
                        }
                    }
                    Intent intent = new Intent("MEDIA_PLAY_MONITOR_MESSAGE");
                    intent.putExtra("TYPE", "RESUME_MESSAGE");
                    intent.putExtra("ID", id);
                    intent.putExtra("PLAY_TIME", getCurrentPlayTime());
                    intent.putExtra("TIME", System.currentTimeMillis());
                    intent.putExtra("URL", mPlayer.getDataSource());
                    intent.putExtra("BITRATE", (int) bitrate);
                    intent.putExtra("WIDTH", mPlayer.getVideoWidth());
                    intent.putExtra("HEIGHT", mPlayer.getVideoHeight());
                    intent.putExtra("VIDEO_CODEC", video_codec);
                    intent.putExtra("AUDIO_CODEC", audio_codec);
                    context.sendBroadcast(intent);
                    DebugLog.d(TAG, "sendResumeMessageIntent: ===== 继续播放事件 bitRate:" + bitrate + ",ace:" + mPlayer.getVideoCachedBytes() * 1000 / mPlayer.getVideoCachedDuration());
                }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendStartIntent() {
            if (isPause) {

            }
            isPause = false;
    }

    /**
     * Sources whose data source contains "http", which includes "https", get BUFFER_START once
     * play start has happened and no seek is open. A buffer that is still open is closed first.
     * All other sources are reported as UNLOAD_START instead.
     */
    public void sendBufferStartIntent() {
        try {
                if (mPlayer.getDataSource().contains("http")) {
                    if (!isPrepare && !isSeekStart) {
                        if (isBufferStart) {
                            sendBufferEndIntent();
                        }
                        isBufferStart = true;
                        Intent intent = new Intent("MEDIA_PLAY_MONITOR_MESSAGE");
                        intent.putExtra("TYPE", "BUFFER_START");
                        intent.putExtra("ID", id);
                        intent.putExtra("START_TIME", System.currentTimeMillis());
                        intent.putExtra("PLAY_TIME", getCurrentPlayTime());
                        context.sendBroadcast(intent);
                        DebugLog.d(TAG, "sendBufferStartIntent: ===== 开始缓冲事件  ");
                    }
                } else {
                    sendUnloadStartIntent();
                }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * BUFFER_END is sent only if a buffer is open, but the unload end is always attempted, so one
     * call closes either kind of stall.
     */
    public void sendBufferEndIntent() {
        try {
                if (isBufferStart) {
                    Intent intent = new Intent("MEDIA_PLAY_MONITOR_MESSAGE");
                    intent.putExtra("TYPE", "BUFFER_END");
                    intent.putExtra("ID", id);
                    intent.putExtra("END_TIME", System.currentTimeMillis());
                    context.sendBroadcast(intent);
                    DebugLog.d(TAG, "sendBufferEndIntent: ===== 缓冲结束事件  ");
                    isBufferStart = false;
                }
                sendUnloadEndIntent();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * SECONDS is two thirds of the smaller cached duration, in whole seconds, capped at 3 while
     * buffering or seeking. Example: audio 9000 ms and video 6000 ms give 6 * 2 / 3 = 4, or 3
     * during a buffer. Dividing by 1000 first truncates, so 5999 ms gives 5 * 2 / 3 = 3.
     */
    public void sendPlayabePeportIntent() {
        try {
                long seconds = Math.min( mPlayer.getAudioCachedDuration(),mPlayer.getVideoCachedDuration())/1000 * 2 /3;
                if ((isBufferStart || isSeekStart) && seconds > 3) {
                    seconds = 3;
                }
                Intent intent = new Intent("MEDIA_PLAY_MONITOR_MESSAGE");
                intent.putExtra("TYPE", "PLAYABE_REPORT");
                intent.putExtra("ID", id);
                intent.putExtra("TIME", System.currentTimeMillis());
                intent.putExtra("SECONDS", seconds);
                intent.putExtra("PLAY_TIME", getCurrentPlayTime());
                intent.putExtra("BYTES", mPlayer.getVideoCachedBytes());
                context.sendBroadcast(intent);
            DebugLog.d(TAG, "getAudioCachedDuration: " + mPlayer.getAudioCachedDuration());
            DebugLog.d(TAG, "getVideoCachedDuration: " + mPlayer.getVideoCachedDuration());
            DebugLog.d(TAG, "playabeReportIntent: ===== " + " 播放器目前缓存的可播时长（或字节数）事件   ID" + id);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Stops the report loop on every call, before the guard. PLAY_QUIT itself goes out once per
     * session, until the next prepare resets isQuit.
     */
    public void sendPlayQuitIntent() {
        try {
            isPause = false;
            if (handler != null) {
                handler.removeMessages(MSG_WHAT_PLAYABE_REPORT);
            }
                if (!isQuit) {
                    isQuit = true;
                    Intent intent = new Intent("MEDIA_PLAY_MONITOR_MESSAGE");
                    intent.putExtra("TYPE", "PLAY_QUIT");
                    intent.putExtra("ID", id);
                    intent.putExtra("TIME", System.currentTimeMillis());
                    intent.putExtra("PLAY_TIME", getCurrentPlayTime());
                    context.sendBroadcast(intent);
                    DebugLog.d(TAG, "sendPlayQuitIntent: ===== 播放结束事件   ");
                }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the report loop but leaves isQuit unset, so a later quit still broadcasts. The error
     * code is always 10002.
     */
    public void sendErrorMessageIntent() {
        try {
            if (handler != null) {
                handler.removeMessages(MSG_WHAT_PLAYABE_REPORT);
            }
                Intent intent = new Intent("MEDIA_PLAY_MONITOR_MESSAGE");
                intent.putExtra("TYPE", "ERROR_MESSAGE");
                intent.putExtra("ID", id);
                intent.putExtra("ERROR_CODE", 10002);
                intent.putExtra("TIME", System.currentTimeMillis());
                context.sendBroadcast(intent);
                DebugLog.d(TAG, "sendErrorMessageIntent: ===== 播放错误事件  ");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Suppressed only before play start. Unlike buffer start, it does not check for a seek or an
     * already open unload, so repeated calls each broadcast and a single UNLOAD_END follows them
     * all.
     */
    public void sendUnloadStartIntent() {
        try {
                if (!isPrepare){
                    isUnloadStart = true;
                    Intent intent = new Intent("MEDIA_PLAY_MONITOR_MESSAGE");
                    intent.putExtra("TYPE", "UNLOAD_START");
                    intent.putExtra("ID", id);
                    intent.putExtra("START_TIME", System.currentTimeMillis());
                    intent.putExtra("PLAY_TIME", getCurrentPlayTime());
                    context.sendBroadcast(intent);
                    DebugLog.d(TAG, "sendUnloadStartIntent: ===== 开始欠载事件  ");
                }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends UNLOAD_END only while an unload is open, and clears the flag after the broadcast so a
     * second call does nothing.
     */
    public void sendUnloadEndIntent() {
        try {
                if (isUnloadStart) {
                    Intent intent = new Intent("MEDIA_PLAY_MONITOR_MESSAGE");
                    intent.putExtra("TYPE", "UNLOAD_END");
                    intent.putExtra("ID", id);
                    intent.putExtra("END_TIME", System.currentTimeMillis());
                    context.sendBroadcast(intent);
                    DebugLog.d(TAG, "sendUnloadEndIntent: ===== 欠载结束事件  ");
                    isUnloadStart = false;
                }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
