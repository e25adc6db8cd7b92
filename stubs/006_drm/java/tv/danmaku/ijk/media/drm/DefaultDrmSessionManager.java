// Stand-in for the DRM fork's DefaultDrmSessionManager: hands on to ExoPlayer 2.19.1's. A session
// is acquired on the playback looper given; ExoPlayer's events for it reach the fork's
// EventDispatcher the caller passed, with ExoPlayer's license errors turned into the fork's
// HttpDataSource.InvalidResponseCodeException (the server's status) or MediaDrmCallbackException.
package tv.danmaku.ijk.media.drm;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.analytics.PlayerId;
import com.google.android.exoplayer2.decoder.CryptoConfig;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.FrameworkCryptoConfig;
import com.google.android.exoplayer2.drm.MediaDrmCallback;
import com.google.android.exoplayer2.source.MediaSource;

import java.util.UUID;

import tv.danmaku.ijk.media.drm.upstream.HttpDataSource;

public final class DefaultDrmSessionManager implements DrmSessionManager {

    public static final class Builder {
        private final com.google.android.exoplayer2.drm.DefaultDrmSessionManager.Builder mBuilder =
                new com.google.android.exoplayer2.drm.DefaultDrmSessionManager.Builder();

        public Builder setSessionKeepaliveMs(long sessionKeepaliveMs) {
            mBuilder.setSessionKeepaliveMs(sessionKeepaliveMs);
            return this;
        }

        public Builder setUuidAndExoMediaDrmProvider(UUID uuid, ExoMediaDrm.Provider exoMediaDrmProvider) {
            mBuilder.setUuidAndExoMediaDrmProvider(uuid, exoMediaDrmProvider);
            return this;
        }

        public Builder setMultiSession(boolean multiSession) {
            mBuilder.setMultiSession(multiSession);
            return this;
        }

        public Builder setUseDrmSessionsForClearContent(int... useDrmSessionsForClearContentTrackTypes) {
            mBuilder.setUseDrmSessionsForClearContent(useDrmSessionsForClearContentTrackTypes);
            return this;
        }

        public DefaultDrmSessionManager build(MediaDrmCallback mediaDrmCallback) {
            return new DefaultDrmSessionManager(mBuilder.build(mediaDrmCallback));
        }
    }

    private final com.google.android.exoplayer2.drm.DefaultDrmSessionManager mManager;
    private boolean mPlayerSet;

    private DefaultDrmSessionManager(com.google.android.exoplayer2.drm.DefaultDrmSessionManager manager) {
        mManager = manager;
    }

    public void setMode(int mode, byte[] offlineLicenseKeySetId) {
        mManager.setMode(mode, offlineLicenseKeySetId);
    }

    @Override
    public void prepare() {
        mManager.prepare();
    }

    @Override
    public void release() {
        mManager.release();
    }

    @Override
    public DrmSession acquireSession(Looper playbackLooper, DrmSessionEventListener.EventDispatcher eventDispatcher,
                                     DrmInitData drmInitData, String sampleMimeType) {
        if (!mPlayerSet) {
            mPlayerSet = true;
            // ExoPlayer's manager needs a playback looper before acquireSession, so it is set on
            // the first call with PlayerId.UNSET; later calls' loopers are not passed on.
            mManager.setPlayer(playbackLooper, PlayerId.UNSET);
        }
        com.google.android.exoplayer2.drm.DrmSessionEventListener.EventDispatcher exoDispatcher =
                new com.google.android.exoplayer2.drm.DrmSessionEventListener.EventDispatcher();
        if (eventDispatcher != null) {
            exoDispatcher.addEventListener(new Handler(playbackLooper), new Forwarder(eventDispatcher));
        }
        Format format = new Format.Builder().setSampleMimeType(sampleMimeType)
                .setDrmInitData(drmInitData == null ? null : drmInitData.exoDrmInitData).build();
        com.google.android.exoplayer2.drm.DrmSession session = mManager.acquireSession(exoDispatcher, format);
        return session == null ? null : new Session(session, exoDispatcher);
    }

    /** ExoPlayer's license errors as the fork's: the server's status, or a failed callback. */
    static Exception translate(Exception error) {
        for (Throwable cause = error; cause != null; cause = cause.getCause()) {
            if (cause instanceof com.google.android.exoplayer2.upstream.HttpDataSource.InvalidResponseCodeException) {
                int responseCode = ((com.google.android.exoplayer2.upstream.HttpDataSource.InvalidResponseCodeException) cause).responseCode;
                return new HttpDataSource.InvalidResponseCodeException(responseCode, cause.getMessage(), error);
            }
        }
        if (error instanceof com.google.android.exoplayer2.drm.MediaDrmCallbackException) {
            return new MediaDrmCallbackException(error.getMessage(), error);
        }
        return error;
    }

    private static final class Forwarder implements com.google.android.exoplayer2.drm.DrmSessionEventListener {
        private final DrmSessionEventListener.EventDispatcher mDispatcher;

        Forwarder(DrmSessionEventListener.EventDispatcher dispatcher) {
            mDispatcher = dispatcher;
        }

        @Override
        public void onDrmSessionAcquired(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, int state) {
            mDispatcher.drmSessionAcquired(state == DrmSession.STATE_OPENED_WITH_KEYS);
        }

        @Override
        public void onDrmKeysLoaded(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
            mDispatcher.drmKeysLoaded();
        }

        @Override
        public void onDrmKeysRestored(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
            mDispatcher.drmKeysRestored();
        }

        @Override
        public void onDrmSessionManagerError(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, Exception error) {
            mDispatcher.drmSessionManagerError(translate(error));
        }
    }

    private static final class Session implements DrmSession {
        private final com.google.android.exoplayer2.drm.DrmSession mSession;
        private final com.google.android.exoplayer2.drm.DrmSessionEventListener.EventDispatcher mExoDispatcher;

        Session(com.google.android.exoplayer2.drm.DrmSession session,
                com.google.android.exoplayer2.drm.DrmSessionEventListener.EventDispatcher exoDispatcher) {
            mSession = session;
            mExoDispatcher = exoDispatcher;
        }

        @Override
        public int getState() {
            // ExoPlayer's state values pass through unchanged; its STATE_OPENED_WITH_KEYS is 4,
            // the same as the fork's constant.
            return mSession.getState();
        }

        @Override
        public ExoMediaCrypto getMediaCrypto() {
            CryptoConfig config = mSession.getCryptoConfig();
            if (config instanceof FrameworkCryptoConfig) {
                // FrameworkCryptoConfig's forceAllowInsecureDecoderComponents flag is not carried
                // over into the fork's FrameworkMediaCrypto.
                return new FrameworkMediaCrypto(((FrameworkCryptoConfig) config).uuid, ((FrameworkCryptoConfig) config).sessionId);
            }
            return null;
        }

        @Override
        public void release(DrmSessionEventListener.EventDispatcher eventDispatcher) {
            // The dispatcher given here is ignored, and ExoPlayer's session is released through
            // the one built at acquisition.
            mSession.release(mExoDispatcher);
        }
    }
}
