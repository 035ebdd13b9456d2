/*
 * Computes an audio fingerprint string through a native decoder library. setSource stores a path
 * and the type MediaType.getFileType gives for it; getFingerprint later switches on that stored
 * type to call one of three native methods. Each of those fills a BlobHolder and returns an error
 * code, which getErrorCode reports afterwards. setSource must run first, because the fields it
 * sets drive that dispatch.
 */
package com.ixdavan.mmid.MobileSDK;

import android.util.Log;

class DECODERJNI {

    static {
        // As for the tag library, a failure only logs, so the native fingerprint calls throw later.
        try {
            System.loadLibrary("gnmc_decoder.3.3.3.15");
        } catch (UnsatisfiedLinkError e) {
            Log.e("JNI", "WARNING: Could not load libgnmc_decoder.so");
        }
    }

    protected native int nativeGetFingerprintFromMP3(String filePath, Object b);
    protected native int nativeGetFingerprintFromAAC(String filePath, Object b);
    protected native int nativeGetFingerprintFromWAV(String filePath, Object b);

    private String filePath = null;
    private MediaType.GNMediaFileType fileType = MediaType.GNMediaFileType.SRC_UNKNOWN;
    private int error = 0;

    protected boolean setSource(String p) {
        filePath = p;
        fileType = MediaType.getFileType(filePath);
        // The path and type are stored even when false is returned, and getFingerprint then calls
        // no native method.
        return fileType != MediaType.GNMediaFileType.SRC_UNKNOWN;
    }

    protected String getFingerprint() {
        String fp = null;
        BlobHolder fpBuffer = new BlobHolder();

        switch (fileType) {
        case SRC_MP3:
            error = nativeGetFingerprintFromMP3(filePath, fpBuffer);
            break;
        case SRC_AAC:
            error = nativeGetFingerprintFromAAC(filePath, fpBuffer);
            break;
        case SRC_WAV:
            error = nativeGetFingerprintFromWAV(filePath, fpBuffer);
            break;
        default:
            break;
        }

        // Zero counts as success; a non-zero code or a null blob leaves the result null.
        if (error == 0 && fpBuffer.blob != null) {
            fp = new String(fpBuffer.blob);
        }
        return fp;
    }

    protected int getErrorCode() {
        return error;
    }
}
