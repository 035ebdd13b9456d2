/*
 * Converts a wholly XOR-encoded track into a plain file plus an AES-encrypted copy of its first
 * block. decrypt decodes the file in place, block by block, with the track's key. It then encrypts
 * the first decoded block with EncryptionManager's cipher and records it through TrackFactory as
 * not encrypted. encrypt and reEncrypt do nothing.
 */
package com.sellenia.wamp.security;

import com.sellenia.wamp.factory.TrackFactory;
import com.sellenia.wamp.misc.Utils;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class FullyEncryptedStrategy extends EncryptionStrategy {

    public FullyEncryptedStrategy(int trackId) {
        super(trackId);
    }

    @Override
    protected void decrypt() {
        if (file != null) {
            RandomAccessFile randomAccessFile = null;
            try {
                // Opened read-write because each block is decoded into the same buffer and written
                // back where it was read.
                randomAccessFile = new RandomAccessFile(file, "rw");

                int bytesRead;
                byte[] firstBytes = null;

                // A new Cipher starts at key position 0, matching the start of the file; its
                // position advances with every block, so the key stream stays aligned.
                Cipher cipher = new Cipher(Utils.getCryptoKey(trackId));
                byte[] data = new byte[BUFFER_SIZE];

                while ((bytesRead = randomAccessFile.read(data)) != -1) {
                    cipher.crypt(data, data, bytesRead);

                    // Copies the first decoded block; data is reused by later reads, so keeping a
                    // reference would see it overwritten.
                    if (firstBytes == null) {
                        firstBytes = data.clone();
                    }

                    // write back to the file. We need to go back [bytesRead] bytes in the file.
                    randomAccessFile.seek(randomAccessFile.getFilePointer() - bytesRead);
                    // The write restores the pointer: reading 16384 bytes from offset 0 ends at
                    // 16384, the seek goes back to 0, and this write ends at 16384 again for the
                    // next read.
                    randomAccessFile.write(data, 0, bytesRead);
                }

                // Runs only after the whole file is decoded; for an empty file firstBytes stays
                // null.
                try {
                    javax.crypto.Cipher encryptionCipher = EncryptionManager.getInstance().getEncryptionCipher();
                    byte[] encrypted = encryptionCipher.doFinal(firstBytes);

                    // Passing false makes a later requestDecryption treat the file as already
                    // plain.
                    TrackFactory.getInstance().setEncryptedTrackData(trackId, encrypted, false);
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (NoSuchPaddingException e) {
                    e.printStackTrace();
                } catch (InvalidKeyException e) {
                    e.printStackTrace();
                } catch (IllegalBlockSizeException e) {
                    e.printStackTrace();
                } catch (BadPaddingException e) {
                    e.printStackTrace();
                }
            } catch (IOException e) {
                // I/O errors are printed and swallowed, so the file may be left partly decoded
                // with no header record written.
                e.printStackTrace();
            } finally {
                if (randomAccessFile != null) {
                    try {
                        randomAccessFile.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    protected void encrypt() {

    }

    @Override
    protected void reEncrypt() {

    }
}
