/*
 * Reports whether producing a fingerprint result succeeded.
 */
package com.sellenia.wamp.interfaces;

public interface FingerprintResultReadyListener {
    void onFingerprintResultReady(boolean success);
}
