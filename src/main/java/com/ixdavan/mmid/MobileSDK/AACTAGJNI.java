/*
 * Reads tag data for an audio file through a native library: the static block loads the library
 * once, when the class is initialized, and each public getter passes the file path to its matching
 * native method and returns that method's string.
 */
package com.ixdavan.mmid.MobileSDK;

import android.util.Log;

class AACTAGJNI {

    static {
        // A failed load is only logged, and any native getter then throws UnsatisfiedLinkError.
        try {
            System.loadLibrary("gnmc_aactag.3.3.3.15");
        } catch (UnsatisfiedLinkError e) {
            Log.e("JNI", "WARNING: Could not load libgnmc_aactag.so");
        }
    }

    /**
     * Each native method takes only the file path, and the Java side keeps no state between calls.
     */
    public native String nativeGetGNID(String filePath);
    public native String nativeGetArtist(String filePath);
    public native String nativeGetAlbum(String filePath);
    public native String nativeGetTitle(String filePath);
    public native String nativeGetGenre(String filePath);

    public String GetGNID(String filePath) {
        return nativeGetGNID(filePath);
    }

    public String GetArtist(String filePath) {
        return nativeGetArtist(filePath);
    }

    public String GetAlbum(String filePath) {
        return nativeGetAlbum(filePath);
    }

    public String GetTitle(String filePath) {
        return nativeGetTitle(filePath);
    }

    public String GetGenre(String filePath) {
        return nativeGetGenre(filePath);
    }
}
