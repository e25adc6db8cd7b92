// Stand-in for the DRM fork's HttpMediaDrmCallback: hands on to ExoPlayer 2.19.1's, which POSTs
// the key request to the license URL through the data source factory given.
package tv.danmaku.ijk.media.drm;

import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.MediaDrmCallback;

import java.util.UUID;

import tv.danmaku.ijk.media.drm.upstream.HttpDataSource;

public final class HttpMediaDrmCallback implements MediaDrmCallback {
    private final com.google.android.exoplayer2.drm.HttpMediaDrmCallback mCallback;

    public HttpMediaDrmCallback(String defaultLicenseUrl, HttpDataSource.Factory dataSourceFactory) {
        mCallback = new com.google.android.exoplayer2.drm.HttpMediaDrmCallback(defaultLicenseUrl, dataSourceFactory);
    }

    public void setKeyRequestProperty(String name, String value) {
        mCallback.setKeyRequestProperty(name, value);
    }

    @Override
    public byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request)
            throws com.google.android.exoplayer2.drm.MediaDrmCallbackException {
        return mCallback.executeProvisionRequest(uuid, request);
    }

    @Override
    public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request)
            throws com.google.android.exoplayer2.drm.MediaDrmCallbackException {
        return mCallback.executeKeyRequest(uuid, request);
    }
}
