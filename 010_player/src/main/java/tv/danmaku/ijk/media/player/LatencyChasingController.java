/*
 * Adjusts an IjkMediaPlayer's playback speed from its cached duration, reposting itself as a
 * Runnable on a Handler until stopped. Each poll measures latency, adds it to a fixed-size ring
 * window and averages the window. When that average reaches the threshold outside the cooldown, it
 * triggers a reconnect; otherwise it picks a tier, applies hysteresis and a minimum hold, then
 * steps the speed toward that tier's speed. During polling, speed state changes only through
 * ensureSpeed, and the listener is called only when the speed actually changes. Call start to
 * begin; stop cancels polling and resets the speed to 1.0.
 */
package tv.danmaku.ijk.media.player;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

import tv.danmaku.ijk.media.player.pragma.DebugLog;

/**
 * Latency controller that adjusts playback speed based on cache latency.
 * 基于缓存计算延迟，并用 {@link IjkMediaPlayer#setSpeed(float)} 调整播放速度的简单控制器。
 */
public final class LatencyChasingController implements Runnable {

    /** 可选回调，用于外部定制重连行为。 */
    public interface ReconnectCallback {
        /** 延迟超过阈值时触发。外部可在此重新构造 DataSource 并执行重连逻辑。 */
        void onLatencyReconnect(IjkMediaPlayer player, long latencyMs);
    }

    /** 速度调整监听器。 */
    public interface OnSpeedChangedListener {
        /** 在速度真正发生变化时触发。 */
        void onSpeedChanged(IjkMediaPlayer player, float speed, int tierIndex, long latencyMs);
    }

    /**
     * Weak, so the controller does not keep the player alive; run ends the polling chain once the
     * reference is cleared.
     */
    private final WeakReference<IjkMediaPlayer> playerRef;
    private final Handler handler;
    private LatencyChasingConfig config;

    private ReconnectCallback reconnectCallback;
    private OnSpeedChangedListener speedChangedListener;

    private boolean running;

    /**
     * Ring buffer of recent latency samples. windowIndex is the next slot to write, windowCount is
     * the number of filled slots (at most window.length), and windowSum is their running total.
     */
    private long[] window;
    private int windowIndex;
    private int windowCount;
    private long windowSum;

    private int currentTierIndex;
    private float currentSpeed;
    /**
     * Set by ensureSpeed and checked against minHoldMs in resolveTierSwitch; starting at 0 lets
     * the first tier switch happen immediately.
     */
    private long lastSpeedChangeAt;
    private long lastReconnectAt;
    private long lastRampAt;

    public LatencyChasingController(IjkMediaPlayer player, LatencyChasingConfig config) {
        this(player, config, Looper.getMainLooper());
    }

    public LatencyChasingController(IjkMediaPlayer player, LatencyChasingConfig config, Looper looper) {
        this.playerRef = new WeakReference<>(player);
        this.handler = new Handler(looper);
        setConfig(config);
    }

    public void setReconnectCallback(ReconnectCallback callback) {
        this.reconnectCallback = callback;
    }

    public void setOnSpeedChangedListener(OnSpeedChangedListener listener) {
        this.speedChangedListener = listener;
    }

    /** Replace config and reset internal state. */
    public void setConfig(LatencyChasingConfig config) {
        if (config == null) {
            this.config = LatencyChasingConfig.speedyDefaults();
        } else {
            this.config = config;
        }
        // This mutates the caller's config. An empty tier list gets one 1.0x tier bounded by the
        // reconnect threshold, so the tiers.get calls in run never face an empty list.
        if (this.config.tiers.isEmpty()) {
            this.config.tiers.add(new LatencyChasingConfig.Tier(Math.max(0, this.config.reconnectThresholdMs), 1.0f));
        }
        // A smoothingWindow of 0 or less still yields a one-slot window, which means no smoothing.
        int size = Math.max(1, this.config.smoothingWindow);
        window = new long[size];
        windowIndex = 0;
        windowCount = 0;
        windowSum = 0;
        currentTierIndex = 0;
        currentSpeed = 1.0f;
        lastSpeedChangeAt = 0;
        lastReconnectAt = Long.MIN_VALUE;
        lastRampAt = 0;
    }

    public void start() {
        // The guard prevents a second post, which would run two polling chains in parallel.
        if (running) return;
        running = true;
        handler.post(this);
    }

    public void stop() {
        running = false;
        // Speed is set directly rather than through ensureSpeed, so no listener is notified. Tier
        // and window state are kept for a later start.
        handler.removeCallbacks(this);
        IjkMediaPlayer player = playerRef.get();
        if (player != null) {
            player.setSpeed(1.0f);
        }
        currentSpeed = 1.0f;
    }

    @Override
    public void run() {
        if (!running) return;
        IjkMediaPlayer player = playerRef.get();
        if (player == null) {
            running = false;
            return;
        }
        // A disabled config ends the chain; start must be called again after re-enabling.
        if (!config.enabled) {
            running = false;
            return;
        }
        // While paused, polling continues without sampling or changing speed.
        if (!player.isPlaying()) {
            scheduleNext();
            return;
        }
        if (config.disableWhenBuffering && player.isBuffering()) {
            // Both gates force 1.0x and report latency as -1, because no sample is taken on these
            // paths.
            if (ensureSpeed(player, 1.0f)) {
                notifySpeedChanged(player, 1.0f, currentTierIndex, -1);
            }
            scheduleNext();
            return;
        }
        if (config.disableBeforeFirstFrame && !player.hasFirstFrameRendered()) {
            if (ensureSpeed(player, 1.0f)) {
                notifySpeedChanged(player, 1.0f, currentTierIndex, -1);
            }
            scheduleNext();
            return;
        }

        long latencyMs = measureLatencyMs(player);
        addLatencySample(latencyMs);
        long smoothLatency = getLatencyAverage();
        long now = System.currentTimeMillis();

        // Long.MIN_VALUE marks "never reconnected"; subtracting it would overflow
        if (smoothLatency >= config.reconnectThresholdMs
                && (lastReconnectAt == Long.MIN_VALUE || now - lastReconnectAt >= config.reconnectCooldownMs)) {
            lastReconnectAt = now;
            currentTierIndex = 0;
            // The window is cleared so the old high samples cannot immediately trigger another
            // reconnect.
            clearWindow();
            if (config.resetSpeedOnReconnect && ensureSpeed(player, 1.0f)) {
                notifySpeedChanged(player, 1.0f, currentTierIndex, smoothLatency);
            }
            triggerReconnect(player, smoothLatency);
            scheduleNext();
            return;
        }

        int targetTierIndex = getTierIndex(smoothLatency, config.tiers);
        int newTierIndex = resolveTierSwitch(targetTierIndex, smoothLatency, now);
        float targetSpeed = config.tiers.get(newTierIndex).speed;
        // The ramp may return an intermediate speed, so currentTierIndex can move to the new tier
        // before the speed reaches that tier's speed.
        targetSpeed = applyRamp(now, targetSpeed);
        if (ensureSpeed(player, targetSpeed)) {
            notifySpeedChanged(player, targetSpeed, newTierIndex, smoothLatency);
        }
        currentTierIndex = newTierIndex;
        scheduleNext();
    }

    private void scheduleNext() {
        // Intervals below 100 ms are raised to 100.
        handler.postDelayed(this, Math.max(100, config.sampleIntervalMs));
    }

    /** 使用 video/audio cached duration 的较小值作为缓存延迟。 */
    private long measureLatencyMs(IjkMediaPlayer player) {
        long videoCached = player.getVideoCachedDuration();
        long audioCached = player.getAudioCachedDuration();
        // Example: video 800 ms and audio 500 ms give 500; audio 500 ms alone gives 500; if
        // neither is positive the result is 0.
        if (videoCached > 0 && audioCached > 0) return Math.min(videoCached, audioCached);
        if (videoCached > 0) return videoCached;
        if (audioCached > 0) return audioCached;
        return 0;
    }

    private void addLatencySample(long latency) {
        // Example with a 5-slot window: samples 100, 200 and 300 give count 3, sum 600 and average
        // 200. Once the window is full, the oldest sample at windowIndex is subtracted before it
        // is overwritten.
        if (windowCount < window.length) {
            windowCount++;
        } else {
            windowSum -= window[windowIndex];
        }
        window[windowIndex] = latency;
        windowSum += latency;
        windowIndex = (windowIndex + 1) % window.length;
    }

    private long getLatencyAverage() {
        if (windowCount <= 0) return 0;
        return windowSum / windowCount;
    }

    private void clearWindow() {
        for (int i = 0; i < window.length; i++) {
            window[i] = 0;
        }
        windowIndex = 0;
        windowCount = 0;
        windowSum = 0;
    }

    private int getTierIndex(long latencyMs, List<LatencyChasingConfig.Tier> tiers) {
        if (tiers == null || tiers.isEmpty()) return 0;
        for (int i = 0; i < tiers.size(); i++) {
            // The first tier whose bound is at or above the latency wins; a latency above every
            // bound falls into the last tier.
            if (latencyMs <= tiers.get(i).maxLatencyMs) {
                return i;
            }
        }
        return tiers.size() - 1;
    }

    private int resolveTierSwitch(int targetTier, long latencyMs, long now) {
        if (targetTier == currentTierIndex) return currentTierIndex;
        if (now - lastSpeedChangeAt < config.minHoldMs) return currentTierIndex;
        // Example with the default tiers and hysteresis 300: from tier 0, moving up needs a
        // latency of at least 2000 + 300 = 2300. From tier 2, moving down needs a latency at or
        // below tier 1's 4000 - 300 = 3700. A single switch may skip several tiers.
        if (targetTier > currentTierIndex) {
            long boundary = config.tiers.get(currentTierIndex).maxLatencyMs;
            if (latencyMs >= boundary + config.hysteresisMs) {
                return targetTier;
            }
        } else {
            long boundary = currentTierIndex > 0 ? config.tiers.get(currentTierIndex - 1).maxLatencyMs : 0;
            if (latencyMs <= boundary - config.hysteresisMs) {
                return targetTier;
            }
        }
        return currentTierIndex;
    }

    private float applyRamp(long now, float targetSpeed) {
        if (!config.speedRampEnabled) {
            return targetSpeed;
        }
        // Between ramp intervals the current speed is held.
        if (now - lastRampAt < config.speedRampIntervalMs) {
            return currentSpeed;
        }
        lastRampAt = now;
        // Example with step 0.1, going from 1.0 to 1.4: each interval adds 0.1, and a final gap
        // within one step snaps to the exact target.
        if (Math.abs(targetSpeed - currentSpeed) <= config.speedRampStep) {
            return targetSpeed;
        }
        if (targetSpeed > currentSpeed) {
            return currentSpeed + config.speedRampStep;
        }
        return currentSpeed - config.speedRampStep;
    }

    private boolean ensureSpeed(IjkMediaPlayer player, float targetSpeed) {
        // False means nothing changed, so callers skip the listener; the tolerance absorbs float
        // rounding.
        if (Math.abs(targetSpeed - currentSpeed) < 0.0001f) {
            return false;
        }
        player.setSpeed(targetSpeed);
        currentSpeed = targetSpeed;
        lastSpeedChangeAt = System.currentTimeMillis();
        return true;
    }

    private void notifySpeedChanged(IjkMediaPlayer player, float speed, int tierIndex, long latencyMs) {
        if (speedChangedListener != null) {
            speedChangedListener.onSpeedChanged(player, speed, tierIndex, latencyMs);
        }
    }

    private void triggerReconnect(IjkMediaPlayer player, long latencyMs) {
        // A registered callback replaces the built-in reconnect entirely.
        if (reconnectCallback != null) {
            reconnectCallback.onLatencyReconnect(player, latencyMs);
            return;
        }
        defaultReconnect(player);
    }

    private void defaultReconnect(IjkMediaPlayer player) {
        String currentDataSource = player.getDataSource();
        // Without a stored data source there is nothing to reopen, so the reconnect is skipped.
        if (currentDataSource == null || currentDataSource.length() == 0) {
            return;
        }
        try {
            // Options are reapplied after reset, before setDataSource and prepareAsync.
            player.reset();
            config.applyPlayerOptions(player);
            player.setDataSource(currentDataSource);
            player.prepareAsync();
            if (config.autoStartAfterReconnect) {
                player.start();
            }
        } catch (IllegalStateException e) {
            DebugLog.e("LatencyChasing", "reconnect IllegalStateException", e);
        } catch (IOException e) {
            DebugLog.e("LatencyChasing", "reconnect IOException", e);
        } catch (Exception e) {
            DebugLog.e("LatencyChasing", "reconnect error", e);
        }
    }
}
