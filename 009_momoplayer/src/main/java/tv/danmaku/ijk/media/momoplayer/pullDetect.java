package tv.danmaku.ijk.media.momoplayer;

/**
 * Data structure for pull detection results.
 */
public class pullDetect {

    /**
     * The URL accessed
     */
    public String url;

    /**
     * CDN server IP
     */
    public String cdnIp;

    /**
     * HTTP return code
     */
    public int httpResponseCode;

    /**
     * The time taken for DNS resolution
     */
    public int dnsTime;

    /**
     * The time taken for TCP connection
     */
    public long tcpConnectTime;

    /**
     * HTTP request to response time
     */
    public long httpTime;

    /**
     * First I frame time
     */
    public long firstIFrameTime;

    /**
     * API return error code
     */
    public int unixErrno;

    /**
     * ffmpeg error code
     */
    public int ffmpegErrno;

    /**
     * receive first packet time
     */
    public long firstPacketTime;

    /**
     * current timestamp
     */
    public long timestamp;
}
