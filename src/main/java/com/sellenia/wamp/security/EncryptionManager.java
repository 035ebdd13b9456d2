/*
 * Holds the app-wide AES key and decides how an offline track file is decrypted or has its header
 * hidden again. The constructor derives the key once from a stored random salt and
 * Utils.getPassphrase, and the lazily built ciphers use that key. requestDecryption picks a
 * strategy from TrackFactory's record of the track and runs it, while requestReEncryptionAsync
 * schedules requestReEncryption on the io scheduler. The two synchronized sets mark track ids with
 * work in progress.
 */
package com.sellenia.wamp.security;

import com.sellenia.wamp.factory.TrackFactory;
import com.sellenia.wamp.misc.Utils;
import com.sellenia.wamp.util.SecurePreferences;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class EncryptionManager {
    /**
     * Created lazily by getInstance; this one instance holds the key and both ciphers.
     */
    private static EncryptionManager instance;
    private javax.crypto.Cipher decryptionCipher;
    private javax.crypto.Cipher encryptionCipher;
    private SecretKey secretKey;

    /**
     * Track ids being decrypted; requestReEncryption skips any id found here.
     */
    private Set<Integer> decryptQueue = Collections.synchronizedSet(new HashSet<Integer>());
    /**
     * Track ids being re-encrypted; requestReEncryptionAsync schedules nothing for an id found
     * here, and requestDecryption clears the id.
     */
    private Set<Integer> encryptQueue = Collections.synchronizedSet(new HashSet<Integer>());

    public static EncryptionManager getInstance() {
        if (instance == null) {
            instance = new EncryptionManager();
        }

        return instance;
    }

    private EncryptionManager() {
        final SecurePreferences securePreferences = SecurePreferences.getInstance();

        byte[] salt = securePreferences.getByteArray("encryption_salt", null);
        // The 256-byte salt is generated once and persisted, so later launches derive the same key
        // as long as the passphrase is unchanged.
        if (salt == null) {
            salt = new byte[256];

            SecureRandom random = new SecureRandom();
            random.nextBytes(salt);

            securePreferences.putByteArray("encryption_salt", salt).apply();
        }

        String passphrase = Utils.getPassphrase();

        // If derivation fails, the error is only printed and secretKey stays null; the cipher
        // getters then pass that null to init.
        try {
            secretKey = generateKey(passphrase.toCharArray(), salt);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }
    }

    /**
     * PBKDF2 with HMAC-SHA1 and 1000 iterations yields 256 bits, rewrapped as an AES key spec so
     * Cipher.getInstance("AES") accepts it.
     */
    public static SecretKey generateKey(char[] passphrase, byte[] salt) throws NoSuchAlgorithmException, InvalidKeySpecException {
        SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        KeySpec keySpec = new PBEKeySpec(passphrase, salt, 1000, 256);

        SecretKey key = secretKeyFactory.generateSecret(keySpec);

        return new SecretKeySpec(key.getEncoded(), "AES");
    }

    /**
     * Created and initialised on the first call, then reused; the cached instance is shared by
     * every strategy that calls this getter.
     */
    public javax.crypto.Cipher getDecryptionCipher() throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
        if (decryptionCipher == null) {
            decryptionCipher = javax.crypto.Cipher.getInstance("AES");
            decryptionCipher.init(javax.crypto.Cipher.DECRYPT_MODE, secretKey);
        }

        return decryptionCipher;
    }

    public javax.crypto.Cipher getEncryptionCipher() throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
        if (encryptionCipher == null) {
            encryptionCipher = javax.crypto.Cipher.getInstance("AES");
            encryptionCipher.init(javax.crypto.Cipher.ENCRYPT_MODE, secretKey);
        }

        return encryptionCipher;
    }

    /**
     * Wraps requestReEncryption so it runs only when subscribed, then emits one null and
     * completes.
     */
    private Observable<Void> getRequestReEncryptionObservable(final int trackId) {
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                requestReEncryption(trackId);
                subscriber.onNext(null);
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Returns the strategy whose decrypt has already run, so its getPath names the prepared file;
     * returns null when the id is already in decryptQueue.
     */
    public synchronized EncryptionStrategy requestDecryption(int trackId) {
        EncryptionStrategy encryptionStrategy = null;

        // Drops any re-encryption mark for the track before decrypting.
        encryptQueue.remove(trackId);

        // add returns false for an id already present, so a duplicate request does nothing and
        // gets null.
        if (decryptQueue.add(trackId)) {
            // No stored header record selects FullyEncryptedStrategy, which decodes the whole file
            // and stores its header; a record marked encrypted selects PartiallyEncryptedStrategy
            // to restore the header; otherwise the file is left as it is.
            if (TrackFactory.getInstance().encryptedTrackExists(trackId)) {
                if (TrackFactory.getInstance().isOfflineTrackEncrypted(trackId)) {
                    encryptionStrategy = new PartiallyEncryptedStrategy(trackId);
                } else {
                    encryptionStrategy = new FullyDecryptedStrategy(trackId);
                }
            } else {
                encryptionStrategy = new FullyEncryptedStrategy(trackId);
            }

            encryptionStrategy.decrypt();

            decryptQueue.remove(trackId);
        }

        return encryptionStrategy;
    }

    /**
     * Unlike the other requests, this one takes no lock and touches neither set; it hides the
     * first block of the file and stores that block encrypted.
     */
    public void requestEncryption(int trackId) {
        PartiallyEncryptedStrategy partiallyEncryptedStrategy = new PartiallyEncryptedStrategy(trackId);
        partiallyEncryptedStrategy.encrypt();
    }

    /**
     * Marks the id while the work runs, so requestReEncryptionAsync does not schedule a second run
     * for it.
     */
    private synchronized void requestReEncryption(int trackId) {
        if (!decryptQueue.contains(trackId)) {
            encryptQueue.add(trackId);

            // Only a file whose header record exists and is currently marked decrypted is zeroed
            // again; files in any other state are left alone.
            if (TrackFactory.getInstance().encryptedTrackExists(trackId) && !TrackFactory.getInstance().isOfflineTrackEncrypted(trackId)) {
                PartiallyEncryptedStrategy partiallyEncryptedStrategy = new PartiallyEncryptedStrategy(trackId);
                partiallyEncryptedStrategy.reEncrypt();
            }

            encryptQueue.remove(trackId);
        }
    }

    /**
     * Returns immediately; the encryptQueue check only skips ids whose re-encryption is already
     * running, and the work itself runs on the io scheduler.
     */
    public void requestReEncryptionAsync(final int trackId) {
        if (!encryptQueue.contains(trackId)) {
            getRequestReEncryptionObservable(trackId)
                    .subscribeOn(Schedulers.io())
                    .subscribe();
        }
    }
}
