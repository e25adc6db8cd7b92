/*
 * Maps FFmpeg/IJKPlayer negative error codes to a registered name, a description and a
 * network-related flag. TABLE holds the entries in declared order, and TABLE_MAP indexes them by
 * code. explain, describe and isNetworkRelated all look codes up through that map, so a code
 * missing from TABLE gives null, an "UNKNOWN(code)" string or false. All members are static, and
 * the private constructor keeps the class from being instantiated.
 */
package tv.danmaku.ijk.media.player;

import java.util.HashMap;
import java.util.Map;

/**
 * FFmpeg / IJKPlayer 错误码速查表。
 * <p>
 * FFmpeg 错误码是负数，通常用 {@code -}(errno) 表示，其中 errno 为 Linux 错误码。
 * </p>
 * <ul>
 *   <li>网络相关（EIO/ECONNREFUSED/ETIMEDOUT/EHOSTUNREACH/ENETUNREACH/ECONNRESET/EPIPE/EAGAIN）</li>
 *   <li>EPERM/EACCES 表示权限问题</li>
 * </ul>
 */
public final class IjkMediaError {

    /** 代表 FFmpeg 的 AVERROR_EOF。 */
    public static final int AVERROR_EOF = -541478725;

    /** 代表 FFmpeg 的 AVERROR_EXIT。 */
    public static final int AVERROR_EXIT = -1414092869;

    /**
     * One immutable table row; networkRelated is the value isNetworkRelated reports for this code.
     */
    public static final class Entry {
        public final int code;
        public final String name;
        public final String description;
        public final boolean networkRelated;

        public Entry(int code, String name, String description, boolean networkRelated) {
            this.code = code;
            this.name = name;
            this.description = description;
            this.networkRelated = networkRelated;
        }
    }

    /**
     * Row order matters only to getTable; if two rows share a code, buildTable keeps the later one
     * in the map.
     */
    private static final Entry[] TABLE = new Entry[] {
            new Entry(0,   "UNKNOWN",        "No error code provided", false),
            new Entry(-1,  "EPERM",          "Operation not permitted (may also map to EIJK_FAILED)", false),
            new Entry(-2,  "ENOENT",         "No such file or directory", false),
            new Entry(-4,  "EINTR",          "Interrupted system call", true),
            new Entry(-5,  "EIO",            "I/O error", true),
            new Entry(-9,  "EBADF",          "Bad file descriptor", false),
            new Entry(-11, "EAGAIN",         "Resource temporarily unavailable", true),
            new Entry(-12, "ENOMEM",         "Out of memory", false),
            new Entry(-13, "EACCES",         "Permission denied", false),
            new Entry(-22, "EINVAL",         "Invalid argument", false),
            new Entry(-32, "EPIPE",          "Broken pipe", true),
            new Entry(-98, "EADDRINUSE",     "Address already in use", true),
            new Entry(-99, "EADDRNOTAVAIL",  "Cannot assign requested address", true),
            new Entry(-101,"ENETUNREACH",    "Network is unreachable", true),
            new Entry(-102,"ENETRESET",      "Network dropped connection on reset", true),
            new Entry(-104,"ECONNRESET",     "Connection reset by peer", true),
            new Entry(-110,"ETIMEDOUT",      "Connection timed out", true),
            new Entry(-111,"ECONNREFUSED",   "Connection refused", true),
            new Entry(-113,"EHOSTUNREACH",   "No route to host", true),
            new Entry(-115,"EINPROGRESS",    "Operation now in progress", true),
            new Entry(AVERROR_EOF,  "AVERROR_EOF",  "End of file", false),
            new Entry(AVERROR_EXIT, "AVERROR_EXIT", "Immediate exit requested", false),
    };

    /**
     * Static initializers run in textual order, so TABLE is already filled when buildTable
     * iterates it; declaring this field above TABLE would iterate a null array.
     */
    private static final Map<Integer, Entry> TABLE_MAP = buildTable();

    private static Map<Integer, Entry> buildTable() {
        Map<Integer, Entry> map = new HashMap<>();
        for (Entry e : TABLE) {
            map.put(e.code, e);
        }
        return map;
    }

    /** 枚举出已登记的错误码表。 */
    public static Entry[] getTable() {
        // Returns a fresh array so callers cannot reorder or replace rows in TABLE; the Entry
        // objects are shared, but all their fields are final.
        Entry[] copy = new Entry[TABLE.length];
        System.arraycopy(TABLE, 0, copy, 0, TABLE.length);
        return copy;
    }

    /** 根据错误码获取描述，未知时返回 null。 */
    public static Entry explain(int errorCode) {
        return TABLE_MAP.get(errorCode);
    }

    /** 根据错误码生成可读字符串。 */
    public static String describe(int errorCode) {
        // Example: describe(-110) gives "ETIMEDOUT(-110): Connection timed out", while an
        // unregistered -7 gives "UNKNOWN(-7)". Code 0 is registered, so it gets the "UNKNOWN(0):
        // No error code provided" form.
        Entry e = explain(errorCode);
        if (e == null) {
            return "UNKNOWN(" + errorCode + ")";
        }
        return e.name + "(" + e.code + "): " + e.description;
    }

    /** 标记是否是网络相关错误码。 */
    public static boolean isNetworkRelated(int errorCode) {
        Entry e = explain(errorCode);
        // Unregistered codes count as not network related.
        return e != null && e.networkRelated;
    }

    private IjkMediaError() {}
}
