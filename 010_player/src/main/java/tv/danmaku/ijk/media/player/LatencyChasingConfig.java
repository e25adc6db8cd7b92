/*
 * Holds the tunables that LatencyChasingController reads on each poll: sampling, smoothing,
 * hysteresis, hold, ramp and reconnect settings. It also holds an ordered tier list that maps
 * smoothed latency to a playback speed, and two option maps. speedyDefaults fills in tiers and
 * player options. applyPlayerOptions pushes both maps into a player, and the controller's default
 * reconnect calls it again before re-preparing. All fields are public and mutable.
 */
package tv.danmaku.ijk.media.player;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Configuration of latency-chasing (speeding up live streams).
 * 追踪直播延迟并通过 speed + 解码缓冲等手段调节播放速度的配置。
 */
public final class LatencyChasingConfig {

    /** Tier definition: when latency <= maxLatencyMs, use this speed. */
    public static final class Tier {
        /**
         * Compared against the smoothed latency average in milliseconds. The controller takes the
         * first tier whose bound is not below that average, so tiers need ascending bounds.
         */
        public final long maxLatencyMs;
        public final float speed;

        public Tier(long maxLatencyMs, float speed) {
            this.maxLatencyMs = maxLatencyMs;
            this.speed = speed;
        }
    }

    public boolean enabled = true;
    public long sampleIntervalMs = 300;
    /**
     * Read only when the controller's setConfig builds its sample window, so changing it later has
     * no effect until setConfig is called again.
     */
    public int smoothingWindow = 5;
    public long hysteresisMs = 300;
    public long minHoldMs = 1200;
    public boolean disableWhenBuffering = true;
    public boolean disableBeforeFirstFrame = true;
    public long reconnectThresholdMs = 10000;
    public long reconnectCooldownMs = 10000;
    public boolean resetSpeedOnReconnect = true;
    public boolean autoStartAfterReconnect = true;
    public boolean speedRampEnabled = true;
    public float speedRampStep = 0.1f;
    public long speedRampIntervalMs = 300;

    public final List<Tier> tiers = new ArrayList<>();
    public final Map<String, Long> playerOptionsLong = new LinkedHashMap<>();
    public final Map<String, String> playerOptionsString = new LinkedHashMap<>();

    public LatencyChasingConfig() {
    }

    public static LatencyChasingConfig speedyDefaults() {
        LatencyChasingConfig config = new LatencyChasingConfig();
        // Example: a smoothed latency of 3000 ms lands in the 4000 tier at 1.2x. Above 10000 ms
        // the last tier applies, but with the default reconnectThresholdMs an average of 10000 or
        // more triggers a reconnect first, whenever the cooldown allows.
        config.tiers.add(new Tier(2000, 1.0f));
        config.tiers.add(new Tier(4000, 1.2f));
        config.tiers.add(new Tier(7000, 1.4f));
        config.tiers.add(new Tier(10000, 2.0f));
        config.playerOptionsLong.put("start-on-prepared", 1L);
        config.playerOptionsLong.put("packet-buffering", 1L);
        config.playerOptionsLong.put("infbuf", 0L);
        config.playerOptionsLong.put("framedrop", 1L);
        config.playerOptionsLong.put("max-fps", 31L);
        config.playerOptionsLong.put("min-frames", 2L);
        config.playerOptionsLong.put("max-buffer-size", 2L * 1024 * 1024);
        config.playerOptionsLong.put("first-high-water-mark-ms", 200L);
        config.playerOptionsLong.put("next-high-water-mark-ms", 1000L);
        config.playerOptionsLong.put("last-high-water-mark-ms", 3000L);
        config.playerOptionsLong.put("soundtouch", 1L);
        return config;
    }

    public void applyPlayerOptions(IjkMediaPlayer player) {
        if (player == null) return;
        // LinkedHashMap keeps insertion order, so options are set on the player in the order they
        // were put.
        for (Map.Entry<String, Long> entry : playerOptionsLong.entrySet()) {
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, entry.getKey(), entry.getValue());
        }
        for (Map.Entry<String, String> entry : playerOptionsString.entrySet()) {
            player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, entry.getKey(), entry.getValue());
        }
    }
}
