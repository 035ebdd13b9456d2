// Stand-in for the recognition SDK's MediaType (its Java layer is not in the tree): tells the
// audio file types that DECODERJNI can fingerprint apart by the file name's extension.
package com.ixdavan.mmid.MobileSDK;

import java.util.Locale;

public class MediaType {

    public enum GNMediaFileType {
        SRC_UNKNOWN,
        SRC_MP3,
        SRC_AAC,
        SRC_WAV
    }

    public static GNMediaFileType getFileType(String path) {
        if (path == null) {
            return GNMediaFileType.SRC_UNKNOWN;
        }

        String name = path.toLowerCase(Locale.US);
        if (name.endsWith(".mp3")) {
            return GNMediaFileType.SRC_MP3;
        } else if (name.endsWith(".aac") || name.endsWith(".m4a") || name.endsWith(".mp4")) {
            return GNMediaFileType.SRC_AAC;
        } else if (name.endsWith(".wav")) {
            return GNMediaFileType.SRC_WAV;
        }
        return GNMediaFileType.SRC_UNKNOWN;
    }
}
