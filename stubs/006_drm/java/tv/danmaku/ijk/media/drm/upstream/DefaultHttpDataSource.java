// Stand-in for the DRM fork's upstream.DefaultHttpDataSource: its Factory hands on to ExoPlayer
// 2.19.1's DefaultHttpDataSource (HttpURLConnection).
package tv.danmaku.ijk.media.drm.upstream;

import java.util.Map;

public final class DefaultHttpDataSource {
    private DefaultHttpDataSource() {
    }

    public static final class Factory implements HttpDataSource.Factory {
        private final com.google.android.exoplayer2.upstream.DefaultHttpDataSource.Factory mFactory =
                new com.google.android.exoplayer2.upstream.DefaultHttpDataSource.Factory();

        public Factory setUserAgent(String userAgent) {
            mFactory.setUserAgent(userAgent);
            return this;
        }

        @Override
        public Factory setDefaultRequestProperties(Map<String, String> defaultRequestProperties) {
            mFactory.setDefaultRequestProperties(defaultRequestProperties);
            return this;
        }

        @Override
        public com.google.android.exoplayer2.upstream.HttpDataSource createDataSource() {
            return mFactory.createDataSource();
        }
    }
}
