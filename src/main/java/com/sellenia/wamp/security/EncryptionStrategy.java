/*
 * Base for the per-state handling of one track's offline file: the constructor locates the file by
 * the MD5 of the track id in "/offline", falling back to the cache directory, and subclasses
 * transform it in place.
 */
package com.sellenia.wamp.security;

import com.sellenia.wamp.factory.StorageFactory;
import com.sellenia.wamp.misc.Utils;

import java.io.File;

public abstract class EncryptionStrategy {
    /**
     * Block size for the XOR passes and the length of the header that is hidden and restored.
     */
    protected final int BUFFER_SIZE = 0x4000;

    protected File file;
    protected int trackId;

    public EncryptionStrategy(int trackId) {
        this.trackId = trackId;

        final String md5 = Utils.md5(trackId);

        String offlineDir = "/offline";
        file = StorageFactory.getInstance().getFile(offlineDir, md5);

        // file stays null if neither lookup finds it; subclasses then do nothing and getPath
        // returns null.
        if (file == null) {
            file = StorageFactory.getInstance().getCacheFile(offlineDir, md5);
        }
    }

    protected abstract void decrypt();
    protected abstract void encrypt();
    protected abstract void reEncrypt();

    public String getPath() {
        return file != null ? file.getAbsolutePath() : null;
    }
}
