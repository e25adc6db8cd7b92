/*
 * Declares static native entry points with no Java bodies; each takes strings or byte buffers and
 * returns a value computed in native code, so its library must already be loaded or the call
 * throws UnsatisfiedLinkError.
 */
package com.fenvavel.nativesdk;

public class CmsNative {

    public native static String getAppInfo(String salt);

    public native static String getAppInfoS(String salt);

    public native static String getAppInfoA(String stringForGetAppinfoA);

    public native static String getIpcApPwd(String salt);


    public native static String getIpcLogPwd(String salt);

    public native static String getPcsTokenS(String token);

	public native static int pcm2adpcm(byte[] pcm_in, int len, byte[] adpcm);

	public native static int cmsCrcGet(byte[] puchMsg, int usDataLen, long CRC16);
}
