/*
 * Hides and restores the first BUFFER_SIZE bytes of an offline track file. encrypt reads that
 * block, overwrites it with zeros and stores its AES encryption through TrackFactory, marked as
 * encrypted. reEncrypt zeros the block again and sets the mark, relying on the copy stored
 * earlier. decrypt decrypts the stored copy, writes it back at offset 0 and clears the mark, which
 * EncryptionManager reads to choose a strategy.
 */
package com.sellenia.wamp.security;

import com.sellenia.wamp.factory.TrackFactory;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class PartiallyEncryptedStrategy extends EncryptionStrategy {
    public PartiallyEncryptedStrategy(int trackId) {
        super(trackId);
    }

    @Override
    protected void decrypt() {
        if (file != null) {
            RandomAccessFile randomAccessFile = null;
            try {
                // A new RandomAccessFile starts at offset 0, so the restored block lands at the
                // start of the file.
                randomAccessFile = new RandomAccessFile(file, "rw");

                try {
                    javax.crypto.Cipher decryptionCipher = EncryptionManager.getInstance().getDecryptionCipher();
                    // The stored bytes are the AES output written by encrypt or by
                    // FullyEncryptedStrategy.decrypt, so decrypting them yields the original first
                    // block.
                    byte[] bytes = TrackFactory.getInstance().getEncryptedTrackData(trackId);
                    byte[] decrypted = decryptionCipher.doFinal(bytes);

                    randomAccessFile.write(decrypted);

                    // Cleared only after the write succeeds; any exception above skips this line
                    // and leaves the flag set to encrypted.
                    TrackFactory.getInstance().setEncryptedTrackEncrypted(trackId, false);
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
        if (file != null) {
            RandomAccessFile randomAccessFile = null;
            try {
                randomAccessFile = new RandomAccessFile(file, "rw");

                try {
                    javax.crypto.Cipher encryptionCipher = EncryptionManager.getInstance().getEncryptionCipher();
                    byte[] firstBytes = new byte[BUFFER_SIZE];
                    // On a file shorter than BUFFER_SIZE, the tail of firstBytes stays zero and is
                    // encrypted with the rest.
                    randomAccessFile.read(firstBytes);
                    // Encrypted before anything is overwritten, so a cipher failure leaves the
                    // file intact.
                    byte[] encrypted = encryptionCipher.doFinal(firstBytes);

                    // write null bytes (zeros)
                    randomAccessFile.seek(0);
                    // Zeroing a full block also extends a shorter file to BUFFER_SIZE bytes.
                    randomAccessFile.write(new byte[BUFFER_SIZE]);

                    // Stored only after the zeros are written; true makes requestDecryption pick
                    // this strategy to restore the block.
                    TrackFactory.getInstance().setEncryptedTrackData(trackId, encrypted, true);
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
    protected void reEncrypt() {
        if (file != null) {
            RandomAccessFile randomAccessFile = null;
            try {
                // Starting at offset 0, the write covers exactly the header block that decrypt
                // restores.
                randomAccessFile = new RandomAccessFile(file, "rw");

                // write null bytes (zeros)
                randomAccessFile.write(new byte[BUFFER_SIZE]);

                // No new header data is stored here, so the record saved earlier must already
                // exist; EncryptionManager calls this only when that record is present.
                TrackFactory.getInstance().setEncryptedTrackEncrypted(trackId, true);
            } catch (IOException e) {
                // On an I/O error the flag is left unchanged.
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
}
