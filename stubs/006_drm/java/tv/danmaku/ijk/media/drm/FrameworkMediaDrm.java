// Stand-in for the content decryption module behind the DRM fork's FrameworkMediaDrm. The
// platform's MediaDrm does not exist under Robolectric, so DEFAULT_PROVIDER gives this plain CDM:
// it opens numbered sessions, makes a key request that carries the scheme's init data, keeps the
// license server's response as the session's keys (a session with keys answers queryKeyStatus),
// restores keys from a key set id, and gives a crypto config with the session id. It decrypts
// nothing.
package tv.danmaku.ijk.media.drm;

import android.os.PersistableBundle;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.decoder.CryptoConfig;
import com.google.android.exoplayer2.drm.DrmInitData.SchemeData;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.FrameworkCryptoConfig;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public final class FrameworkMediaDrm implements ExoMediaDrm {
    public static final ExoMediaDrm.Provider DEFAULT_PROVIDER = FrameworkMediaDrm::new;

    private static final AtomicInteger sNextSession = new AtomicInteger(1);

    private final UUID mUuid;
    private final Map<ByteBuffer, byte[]> mSessionKeys = new HashMap<>();
    private final Map<ByteBuffer, Integer> mKeyTypes = new HashMap<>();
    private final Map<String, String> mStringProperties = new HashMap<>();
    private final Map<String, byte[]> mByteArrayProperties = new HashMap<>();
    private int mReferenceCount = 1;

    private FrameworkMediaDrm(UUID uuid) {
        mUuid = uuid;
    }

    /**
     * Every listener is dropped, so this stub never raises key-required, key-status or expiry
     * events, unlike the platform MediaDrm.
     */
    @Override
    public void setOnEventListener(OnEventListener listener) {
    }

    @Override
    public void setOnKeyStatusChangeListener(OnKeyStatusChangeListener listener) {
    }

    @Override
    public void setOnExpirationUpdateListener(OnExpirationUpdateListener listener) {
    }

    @Override
    public synchronized byte[] openSession() {
        byte[] sessionId = ByteBuffer.allocate(4).putInt(sNextSession.getAndIncrement()).array();
        mSessionKeys.put(ByteBuffer.wrap(sessionId), null);
        return sessionId;
    }

    @Override
    public synchronized void closeSession(byte[] sessionId) {
        mSessionKeys.remove(ByteBuffer.wrap(sessionId));
        mKeyTypes.remove(ByteBuffer.wrap(sessionId));
    }

    @Override
    public KeyRequest getKeyRequest(byte[] scope, List<SchemeData> schemeDatas, int keyType,
                                    HashMap<String, String> optionalParameters) {
        synchronized (this) {
            mKeyTypes.put(ByteBuffer.wrap(scope), keyType);
        }
        byte[] initData = new byte[0];
        if (schemeDatas != null) {
            for (SchemeData schemeData : schemeDatas) {
                if (schemeData.matches(mUuid) && schemeData.data != null) {
                    initData = schemeData.data;
                    break;
                }
            }
        }
        // The empty default URL makes ExoPlayer's HttpMediaDrmCallback use its own default license
        // URL, whereas the platform MediaDrm may supply one.
        return new KeyRequest(initData, "", KeyRequest.REQUEST_TYPE_INITIAL);
    }

    @Override
    public synchronized byte[] provideKeyResponse(byte[] scope, byte[] response) {
        mSessionKeys.put(ByteBuffer.wrap(scope), response);
        // An offline license is kept under a key set id: here the session's own id.
        Integer keyType = mKeyTypes.get(ByteBuffer.wrap(scope));
        return keyType != null && keyType == KEY_TYPE_OFFLINE ? scope.clone() : null;
    }

    @Override
    public ProvisionRequest getProvisionRequest() {
        // Throws where the platform MediaDrm returns a provisioning request.
        throw new IllegalStateException("this CDM needs no provisioning");
    }

    @Override
    public void provideProvisionResponse(byte[] response) {
    }

    @Override
    public synchronized Map<String, String> queryKeyStatus(byte[] sessionId) {
        byte[] keys = mSessionKeys.get(ByteBuffer.wrap(sessionId));
        Map<String, String> status = new HashMap<>();
        // LicenseType stays Streaming even after an offline license.
        status.put("LicenseType", "Streaming");
        status.put("KeysLoaded", String.valueOf(keys != null));
        return status;
    }

    @Override
    public boolean requiresSecureDecoder(byte[] sessionId, String mimeType) {
        return false;
    }

    @Override
    public synchronized void acquire() {
        mReferenceCount++;
    }

    @Override
    public synchronized void release() {
        if (--mReferenceCount == 0) mSessionKeys.clear();
    }

    @Override
    public synchronized void restoreKeys(byte[] sessionId, byte[] keySetId) {
        // Any key set id is accepted and kept as the session's keys, so queryKeyStatus then
        // reports KeysLoaded true.
        mSessionKeys.put(ByteBuffer.wrap(sessionId), keySetId);
    }

    @Override
    public PersistableBundle getMetrics() {
        // Always null here, while the platform MediaDrm gives metrics from API 28.
        return null;
    }

    @Override
    public String getPropertyString(String propertyName) {
        String value = mStringProperties.get(propertyName);
        return value != null ? value : "";
    }

    @Override
    public byte[] getPropertyByteArray(String propertyName) {
        byte[] value = mByteArrayProperties.get(propertyName);
        return value != null ? value : new byte[0];
    }

    @Override
    public void setPropertyString(String propertyName, String value) {
        mStringProperties.put(propertyName, value);
    }

    @Override
    public void setPropertyByteArray(String propertyName, byte[] value) {
        mByteArrayProperties.put(propertyName, value);
    }

    @Override
    public CryptoConfig createCryptoConfig(byte[] sessionId) {
        return new FrameworkCryptoConfig(mUuid, sessionId, false);
    }

    @Override
    public int getCryptoType() {
        return C.CRYPTO_TYPE_FRAMEWORK;
    }
}
