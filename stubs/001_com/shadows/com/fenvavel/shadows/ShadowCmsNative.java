// Stand-in for the camera SDK's native CmsNative functions, which can't be had: a Robolectric
// shadow. cmsCrcGet is CRC-16/Modbus from the value passed, pcm2adpcm encodes 16-bit little-endian
// PCM to IMA ADPCM (low nibble first, a fresh encoder state per call), and the key and password
// calls derive their answer from the salt or token given (hex of SHA-256 over a per-call label
// and the input); the device's real derivations are not known here.
package com.fenvavel.shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

@Implements(className = "com.fenvavel.nativesdk.CmsNative", isInAndroidSdk = false)
public class ShadowCmsNative {
    private static final int[] INDEX_TABLE = {-1, -1, -1, -1, 2, 4, 6, 8};
    private static final int[] STEP_TABLE = {7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34,
            37, 41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279,
            307, 337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707,
            1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630,
            9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767};

    private static String derive(String label, String input, int length) {
        if (input == null) return null;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((label + ":" + input).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b));
            return hex.substring(0, length);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected static String getAppInfo(String salt) {
        return derive("appInfo", salt, 32);
    }

    @Implementation
    protected static String getAppInfoS(String salt) {
        return derive("appInfoS", salt, 32);
    }

    @Implementation
    protected static String getAppInfoA(String stringForGetAppinfoA) {
        return derive("appInfoA", stringForGetAppinfoA, 32);
    }

    @Implementation
    protected static String getIpcApPwd(String salt) {
        return derive("ipcApPwd", salt, 8);
    }

    @Implementation
    protected static String getIpcLogPwd(String salt) {
        return derive("ipcLogPwd", salt, 8);
    }

    @Implementation
    protected static String getPcsTokenS(String token) {
        return derive("pcsTokenS", token, 32);
    }

    /** Encodes len bytes of PCM (len / 2 samples) into adpcm; returns the bytes written. */
    @Implementation
    protected static int pcm2adpcm(byte[] pcmIn, int len, byte[] adpcm) {
        int predictor = 0;
        int index = 0;
        int samples = Math.min(len, pcmIn.length) / 2;
        int written = 0;
        for (int i = 0; i < samples && written < adpcm.length; i++) {
            int sample = (short) ((pcmIn[2 * i] & 0xff) | (pcmIn[2 * i + 1] << 8));
            int step = STEP_TABLE[index];
            int diff = sample - predictor;
            int code = 0;
            if (diff < 0) {
                code = 8;
                diff = -diff;
            }
            int delta = step >> 3;
            if (diff >= step) { code |= 4; diff -= step; delta += step; }
            if (diff >= step >> 1) { code |= 2; diff -= step >> 1; delta += step >> 1; }
            if (diff >= step >> 2) { code |= 1; delta += step >> 2; }
            predictor += (code & 8) != 0 ? -delta : delta;
            predictor = Math.max(-32768, Math.min(32767, predictor));
            index = Math.max(0, Math.min(88, index + INDEX_TABLE[code & 7]));
            if ((i & 1) == 0) {
                adpcm[written] = (byte) code;
            } else {
                adpcm[written] |= (byte) (code << 4);
                written++;
            }
        }
        if ((samples & 1) == 1 && written < adpcm.length) written++;
        return written;
    }

    /** CRC-16/Modbus (reflected polynomial 0xA001) of the first usDataLen bytes, from crc16. */
    @Implementation
    protected static int cmsCrcGet(byte[] puchMsg, int usDataLen, long crc16) {
        int crc = (int) (crc16 & 0xffff);
        for (int i = 0; i < usDataLen; i++) {
            crc ^= puchMsg[i] & 0xff;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }
}
