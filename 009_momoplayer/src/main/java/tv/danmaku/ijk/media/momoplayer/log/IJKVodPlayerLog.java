/*
 * Builds JSON log records for a video-on-demand player session from the stream URI, feed ID and
 * network status held in the outer object. logPullError creates an error record whose toString
 * reads the outer fields only when called, so a later setNetworkStatus still shows up in it.
 * getPullErrorLog returns that JSON, or an empty string if logPullError has not run or building
 * failed.
 */
package tv.danmaku.ijk.media.momoplayer.log;

import android.net.Uri;

import org.json.JSONObject;

import tv.danmaku.ijk.media.momoplayer.IjkVodMediaPlayer;

/*
    IjkVodMediaPlayer 内部使用，用于日志记录。
*/
public class IJKVodPlayerLog{


    private String feedID = null;
    private Uri currentUri = null;
    /**
     * Stays -1 until setNetworkStatus is called, and that -1 is then written as network_type.
     */
    private int networkStatus = -1;
    private boolean isFirstVideoRendered;
    private IjkVodMediaPlayer player;
    private String fileKey;
    private boolean isCacheExist;

    private IJKVodPullStartLog vodPullStartLog;
    private IJKVodPullErrorLog vodPullErrorLog;

    public IJKVodPlayerLog(IjkVodMediaPlayer player, Uri uri, String feedID){
        this.player = player;
        this.currentUri = uri;
        this.isFirstVideoRendered = false;
        this.feedID = feedID;

        // With a null uri the file key stays null until setFileKey supplies one.
        if (uri != null) {
            this.fileKey = uri.getPath();
        }
    };

    public void setNetworkStatus(int networkStatus) {

        this.networkStatus = networkStatus;
    }

    public int getNetWorkStatus() {
        return networkStatus;
    }

    public String getFeedID() {
        return this.feedID;
    }

    public void setFileKey(String fileKey) {
        this.fileKey = fileKey;
    }

    /**
     * Each call replaces any earlier start record with a new one.
     */
    public void logPullStart(boolean isCacheExist) {

        this.isFirstVideoRendered = true;
        this.isCacheExist = isCacheExist;

        this.vodPullStartLog = new IJKVodPullStartLog();
    }

    public void logPullError() {

        this.vodPullErrorLog = new IJKVodPullErrorLog();
    }

    public String getPullErrorLog() {

        // Starts empty so callers get an empty string rather than null when logPullError has not
        // run.
        String pullErrorLog = "";
        if (this.vodPullErrorLog != null) {
            pullErrorLog = this.vodPullErrorLog.toString();
        }
        return pullErrorLog;
    }

    public void logPullStop() {

    }


    /**
     * Being an inner class, toString reads the outer fields as they are at call time.
     */
    public class IJKVodPlayerInitLog {
        @Override
        public String toString() {
            JSONObject json = new JSONObject();
            try {
                json.put("player_log_type", "vodPullInit");
                json.put("feed_id", getFeedID());

                // Only the path is logged, so a URI with path /a/b.mp4 logs "/a/b.mp4"; a null uri
                // gives "".
                if (currentUri != null) {
                    String urlPath = currentUri.getPath();
                    json.put("url", urlPath);
                } else {
                    json.put("url", "");
                }

                json.put("network_type", getNetWorkStatus());
            } catch (Exception e) {
                return "";
            }
            return json.toString();
        }
    }

    public class IJKVodPullStartLog {
    }

    public class IJKVodPullErrorLog {
        @Override
        public String toString() {
            JSONObject json = new JSONObject();
            try {
                json.put("player_log_type", "vodPullError");
                json.put("feed_id", getFeedID());

                if (currentUri != null) {
                    String urlPath = currentUri.getPath();
                    json.put("url", urlPath);
                } else {
                    json.put("url", "");
                }
                json.put("network_type", getNetWorkStatus());
            } catch (Exception e) {
                return "";
            }
            return json.toString();
        }
    }

    public class IJKVodBufferStartLog {
    }

    /**
     * Like the pull-start and buffer-start classes, it declares no members, so it adds no JSON of
     * its own.
     */
    public class IJKVodBufferStopLog {
    }
}
