// Stand-in for the DRM fork's upstream.HttpDataSource: ExoPlayer 2.19.1's HTTP data source types
// under the fork's names, and the fork's response code error.
package tv.danmaku.ijk.media.drm.upstream;

import java.io.IOException;

public interface HttpDataSource extends com.google.android.exoplayer2.upstream.HttpDataSource {

    interface Factory extends com.google.android.exoplayer2.upstream.HttpDataSource.Factory {
    }

    /** The server answered with a status outside 2xx. */
    final class InvalidResponseCodeException extends IOException {
        public final int responseCode;

        public InvalidResponseCodeException(int responseCode, String message, Throwable cause) {
            super(message, cause);
            this.responseCode = responseCode;
        }
    }
}
