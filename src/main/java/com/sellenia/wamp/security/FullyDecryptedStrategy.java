/*
 * Strategy for a file already stored in plain form: every operation is a no-op, so the strategy
 * serves only to supply the file path.
 */
package com.sellenia.wamp.security;

public class FullyDecryptedStrategy extends EncryptionStrategy {
    public FullyDecryptedStrategy(int trackId) {
        super(trackId);
    }

    @Override
    protected void decrypt() {
        // already decrypted
    }

    @Override
    protected void encrypt() {

    }

    @Override
    protected void reEncrypt() {

    }
}
