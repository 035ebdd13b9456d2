/*
 * Repeating-key XOR transform whose key position persists across calls, so consecutive crypt calls
 * continue one stream.
 */
package com.sellenia.wamp.security;

public class Cipher {
    private int position;
    private byte[] key;

    public Cipher(byte[] key) {
        this.key = key;
    }

    public void crypt(byte[] input, byte[] output, int bytes) {
        for (int i=0; i<bytes; ++i) {
            // With a 4-byte key, position 5 uses key[1]; the same call both encodes and decodes.
            output[i] = (byte) (input[i] ^ key[position % key.length]);
            ++position;
        }
    }

    /**
     * Advances the key position without touching data, keeping the key stream aligned with the
     * bytes passed over.
     */
    public void skip(long bytes) {
        position += bytes;
    }
}
