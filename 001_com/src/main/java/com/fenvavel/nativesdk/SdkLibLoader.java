/*
 * Lets callers choose how each native library is loaded by name.
 */
package com.fenvavel.nativesdk;

public interface SdkLibLoader {
	public void loadLibrary(String libName) throws UnsatisfiedLinkError, SecurityException;
}
