/*
 * Builds image requests for catalogue items through one shared Picasso instance. It picks a pixel
 * size from per-type size tables, prefers locally stored artwork, and otherwise formats a remote
 * URL. getNearestSizeIndex maps a requested width to a table row. loadImageWithOffline then looks
 * for a stored file at that row or a larger one. Failing that, loadImage formats the resource URL,
 * or a fallback URL keyed by id when there is no resource, and passes it through Config.route.
 * Stored artwork lives under "/artwork" with names from getOfflineFilename, which the save and
 * lookup paths share.
 */
package com.sellenia.wamp.util;

import android.graphics.Bitmap;
import android.net.Uri;

import com.sellenia.wamp.App;
import com.sellenia.wamp.core.Config;
import com.sellenia.wamp.core.UserSession;
import com.sellenia.wamp.factory.StorageFactory;
import com.sellenia.wamp.misc.Utils;
import com.sellenia.wamp.model.Album;
import com.sellenia.wamp.model.Artist;
import com.sellenia.wamp.model.EditorialItem;
import com.sellenia.wamp.model.Playlist;
import com.sellenia.wamp.model.PromotionElement;
import com.sellenia.wamp.model.Track;
import com.sellenia.wamp.model.User;
import com.sellenia.wamp.model.Video;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {
    /**
     * Each row is {width, height}, and rows must stay in ascending width order:
     * getNearestSizeIndex returns the first row whose width reaches the request, and
     * getOfflineFile treats later rows as larger ones.
     */
    public static final int[][] AVAILABLE_SIZES_ALBUM = {
            {80, 80},
            {160, 160},
            {320, 320},
            {640, 640},
            {750, 750},
            {1080, 1080},
            {1280, 1280},
    };

    /**
     * Lookup uses width only, so the height is whatever the row pairs with the chosen width, e.g.
     * a request of 300 yields 320x214.
     */
    public static final int[][] AVAILABLE_SIZES_PLAYLIST = {
            {160, 107},
            {320, 214},
            {480, 320},
            {640, 428},
            {750, 500},
            {1080, 720},
    };

    public static final int[][] AVAILABLE_SIZES_VIDEO = {
            {150, 100},
            {300, 200},
            {450, 300},
            {600, 400},
            {900, 600},
            {1500, 1000},
    };

    public static final int[][] AVAILABLE_SIZES_ARTIST = {
            {160, 107},
            {320, 214},
            {640, 428},
            {750, 500},
            {1080, 720}
    };

    /**
     * Only two rows: any request up to 210 picks 210x210, and anything larger picks 600x600
     * because no wider row exists.
     */
    public static final int[][] AVAILABLE_SIZES_USER = {
            {210, 210},
            {600, 600},
    };

    public static final int[][] AVAILABLE_SIZES_PROMOTION_ELEMENT = {
            {160, 116},
            {320, 232},
            {550, 400},
            {640, 465},
            {750, 545},
            {1080, 785},
    };

    public static final int[][] AVAILABLE_SIZES_ARTIST_SQUARE = {
            {160, 160},
            {320, 320},
            {480, 480},
            {750, 750},
    };

    /**
     * Heights do not rise with width here (1920x375 follows 1600x800), which does not matter for
     * selection because rows are chosen by width alone.
     */
    public static final int[][] AVAILABLE_SIZES_GENRES_BANNER = {
            {1080, 590},
            {1200, 600},
            {1600, 800},
            {1920, 375},
            {2560, 500},
    };

    public static final int[][] AVAILABLE_SIZES_GENRES_GRID = {
            {400, 266},
            {480, 320},
            {533, 355},
            {540, 360},
            {640, 426},
    };

    public static final int[][] AVAILABLE_SIZES_MOODS_BANNER = {
            {1080, 420},
            {1200, 416},
            {1600, 555},
            {1920, 375},
            {2560, 500},
    };

    public static final int[][] AVAILABLE_SIZES_MOODS_GRID = {
            {320, 320},
            {426, 426},
            {540, 540},
    };

    /**
     * Width-to-height ratios matching the tables, e.g. 750/500 = 1.5 and 550/400 = 1.375.
     */
    public static final float ARTIST_IMAGE_RATIO = 1.5f;
    public static final float PLAYLIST_IMAGE_RATIO = 1.5f;
    public static final float VIDEO_IMAGE_RATIO = 1.5f;
    public static final float PROMOTION_ELEMENT_IMAGE_RATIO = 1.375f;
    public static final float GENRE_IMAGE_RATIO = 1.5f;

    /**
     * Takes the resource path, then width and height; see getUrl for how the path is formed.
     */
    private static final String IMAGE_URL_FORMAT = "http://resources.wimpmusic.com/images/%s/%dx%d.jpg";
    /**
     * Takes width, height and an image path; in this class only loadVideoImage uses it.
     */
    private static final String DEFAULT_SCALABLE_IMAGE_URL_FORMAT = "http://images.wimpmusic.com/im/im?w=%d&h=%d&img=%s&noph";
    /**
     * The fallback formats take width, height and an id, filled in that order by getImageUrl when
     * an item has no resource.
     */
    private static final String FALLBACK_PLAYLIST_IMG_URL_FORMAT = "http://images.wimpmusic.com/im/im?w=%d&h=%d&uuid=%s&rows=2&cols=3&noph";
    private static final String FALLBACK_ALBUM_IMG_URL_FORMAT = "http://images.wimpmusic.com/im/im?w=%d&h=%d&albumid=%s&noph";
    private static final String FALLBACK_ARTIST_IMG_URL_FORMAT = "http://images.wimpmusic.com/im/im?w=%d&h=%d&artistid=%s&noph";

    /**
     * Created once at class load from the application instance and shared by every loader and by
     * invalidate, so all requests go through one Picasso memory cache.
     */
    private static Picasso picasso = Picasso.with(App.getInstance());

    /**
     * JPEG quality passed to Bitmap.compress for every saved artwork file.
     */
    private static final int COMPRESS_QUALITY_JPEG = 85;
    /**
     * Key that is hashed into stored artwork names: id, width and height, e.g. "123_320x320" for
     * album 123 at 320x320.
     */
    private static final String OFFLINE_FILE_FORMAT = "%s_%dx%d";

    /**
     * Returns the table row itself, not a copy, so callers must not modify the array.
     */
    public static int[] getAlbumImageSizes(int requestedSize) {
        return getImageSizes(requestedSize, AVAILABLE_SIZES_ALBUM);
    }

    public static int[] getPlaylistImageSizes(int requestedSize) {
        return getImageSizes(requestedSize, AVAILABLE_SIZES_PLAYLIST);
    }

    public static int[] getUserImageSizes(int requestedSize) {
        return getImageSizes(requestedSize, AVAILABLE_SIZES_USER);
    }

    private static int[] getImageSizes(int requestedSize, int[][] availableSizes) {
        int nearestSizeIndex = getNearestSizeIndex(requestedSize, availableSizes);
        return availableSizes[nearestSizeIndex];
    }

    /**
     * Returns a URL string rather than a request and never checks stored files; sizes is a row
     * such as one from getPlaylistImageSizes.
     */
    public static String getPlaylistImageUrl(Playlist playlist, int[] sizes) {
        String resource = playlist.getImage();
        String id = playlist.getUuid();
        return getImageUrl(sizes, resource, id, FALLBACK_PLAYLIST_IMG_URL_FORMAT);
    }

    public static String getTrackImageUrl(Track track, int[] sizes) {
        String resource = track.getAlbumCover();
        String id = String.valueOf(track.getAlbumId());
        return getImageUrl(sizes, resource, id, FALLBACK_ALBUM_IMG_URL_FORMAT);
    }

    /**
     * Tries stored artwork first, then the cover resource, then the album-id fallback URL.
     */
    public static RequestCreator loadAlbumImage(Album album, int requestedSize) {
        String resource = album.getCover();
        String id = String.valueOf(album.getAlbumId());
        return loadImageWithOffline(requestedSize, AVAILABLE_SIZES_ALBUM, resource, id, FALLBACK_ALBUM_IMG_URL_FORMAT);
    }

    /**
     * With no cover resource, the network path always uses the album-id fallback URL.
     */
    public static RequestCreator loadAlbumImage(int albumId, int requestedSize) {
        String id = String.valueOf(albumId);
        return loadImageWithOffline(requestedSize, AVAILABLE_SIZES_ALBUM, null, id, FALLBACK_ALBUM_IMG_URL_FORMAT);
    }

    public static RequestCreator loadArtistImage(Artist artist, int requestedSize) {
        return loadArtistImage(artist, requestedSize, false);
    }

    /**
     * Artist images skip the stored-artwork lookup and go straight to the network.
     */
    public static RequestCreator loadArtistImage(Artist artist, int requestedSize, boolean square) {
        int[][] sizes = square ? AVAILABLE_SIZES_ARTIST_SQUARE : AVAILABLE_SIZES_ARTIST;
        String resource = artist.getPicture();
        String id = String.valueOf(artist.getArtistId());
        return loadImage(requestedSize, sizes, resource, id, FALLBACK_ARTIST_IMG_URL_FORMAT);
    }

    public static RequestCreator loadGenreBannerImage(EditorialItem editorialItem, int requestedSize) {
        return loadEditorialItemImage(editorialItem, requestedSize, AVAILABLE_SIZES_GENRES_BANNER);
    }

    public static RequestCreator loadGenreGridImage(EditorialItem editorialItem, int requestedSize) {
        return loadEditorialItemImage(editorialItem, requestedSize, AVAILABLE_SIZES_GENRES_GRID);
    }

    public static RequestCreator loadMoodBannerImage(EditorialItem editorialItem, int requestedSize) {
        return loadEditorialItemImage(editorialItem, requestedSize, AVAILABLE_SIZES_MOODS_BANNER);
    }

    public static RequestCreator loadMoodGridImage(EditorialItem editorialItem, int requestedSize) {
        return loadEditorialItemImage(editorialItem, requestedSize, AVAILABLE_SIZES_MOODS_GRID);
    }

    /**
     * Editorial items, like promotions, pass no id or fallback format, so an item with an empty
     * image reaches Config.route with a null URL.
     */
    private static RequestCreator loadEditorialItemImage(EditorialItem editorialItem, int requestedSize, int[][] availableSizes) {
        String resource = editorialItem.getImage();
        return loadImage(requestedSize, availableSizes, resource);
    }

    public static RequestCreator loadPlaylistImage(Playlist playlist, int requestedSize) {
        String resource = playlist.getImage();
        String id = playlist.getUuid();
        return loadImageWithOffline(requestedSize, AVAILABLE_SIZES_PLAYLIST, resource, id, FALLBACK_PLAYLIST_IMG_URL_FORMAT);
    }

    public static RequestCreator loadPromotionElementImage(PromotionElement promotionElement, int requestedSize) {
        String resource = promotionElement.getImageId();
        return loadImage(requestedSize, AVAILABLE_SIZES_PROMOTION_ELEMENT, resource);
    }

    public static RequestCreator loadTrackImage(Track track, int requestedSize) {
        String resource = track.getAlbumCover();
        String id = String.valueOf(track.getAlbumId());
        return loadImageWithOffline(requestedSize, AVAILABLE_SIZES_ALBUM, resource, id, FALLBACK_ALBUM_IMG_URL_FORMAT);
    }

    /**
     * Only the signed-in user's own picture can come from local storage; any other user's picture
     * is always fetched by URL.
     */
    public static RequestCreator loadUserImage(User user, int requestedSize) {
        RequestCreator request;
        String resource = user.getPicture();

        // load user saved image for profile user, else load using image url
        if (user.getId() == UserSession.getInstance().getLogin().getUserId()) {
            // A stored profile.jpg takes priority over every sized artwork file.
            File offlineFile = StorageFactory.getInstance().getFile("profile.jpg");
            if (offlineFile != null) {
                // Memory caching is skipped for both reading and storing, so a newly written
                // profile.jpg shows up instead of an earlier cached bitmap.
                request = picasso.load(offlineFile)
                        .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE);
            } else {
                String id = "user";
                // The fixed id "user" matches the name saveUserImage writes under; with no
                // fallback format, a missing picture yields a null URL.
                request = loadImageWithOffline(requestedSize, AVAILABLE_SIZES_USER, resource, id, null);
            }
        } else {
            request = loadImage(requestedSize, AVAILABLE_SIZES_USER, resource);
        }

        return request;
    }

    /**
     * The path goes in as the id with a null resource, so getUrl returns null and the path is
     * always placed in the scalable format, e.g. a request of 300 gives width 300 and height 200.
     */
    public static RequestCreator loadVideoImage(Video video, int requestedSize) {
        String resource = video.getImagePath();
        return loadImage(requestedSize, AVAILABLE_SIZES_VIDEO, null, resource, DEFAULT_SCALABLE_IMAGE_URL_FORMAT);
    }

    /**
     * Looks for a stored file at the nearest row or any larger row, and makes a network request
     * only when none exists.
     */
    private static RequestCreator loadImageWithOffline(int requestedSize, int[][] availableSizes, String resource, String id, String fallbackUrlFormat) {
        int nearestSizeIndex = getNearestSizeIndex(requestedSize, availableSizes);
        File offlineFile = getOfflineFile(id, nearestSizeIndex, availableSizes);
        return offlineFile != null ? picasso.load(offlineFile) : loadImage(requestedSize, availableSizes, resource, id, fallbackUrlFormat);
    }

    private static RequestCreator loadImage(int requestedSize, int[][] availableSizes, String resource) {
        return loadImage(requestedSize, availableSizes, resource, null, null);
    }

    /**
     * Worked example: album table, request 300, row 320x320, then the resource URL if there is
     * one, else the fallback filled with 320, 320 and the id.
     */
    private static RequestCreator loadImage(int requestedSize, int[][] availableSizes, String resource, String id, String fallbackUrlFormat) {
        int nearestSizeIndex = getNearestSizeIndex(requestedSize, availableSizes);
        int[] description = availableSizes[nearestSizeIndex];
        String url = getImageUrl(description, resource, id, fallbackUrlFormat);

        return picasso.load(url);
    }

    /**
     * A non-empty resource always wins; the fallback is used only when the resource is null or
     * empty and a format is given.
     */
    private static String getImageUrl(int[] description, String resource, String id, String fallbackUrlFormat) {
        String url = getUrl(resource, description);

        if (url == null && fallbackUrlFormat != null) {
            url = String.format(fallbackUrlFormat, description[0], description[1], id);
        }

        // Every URL, including null, passes through Config.route before loading.
        return Config.route(url);
    }

    private static String getUrl(String resource, int[] description) {
        if (resource == null || resource.isEmpty()) {
            return null;
        }
        // Dashes in the resource become path separators, e.g. resource "ab-cd" at 320x320 fills
        // the format with "ab/cd", 320 and 320.
        return String.format(IMAGE_URL_FORMAT, resource.replaceAll("-", "/"), description[0], description[1]);
    }

    public static RequestCreator loadImageResource(int resourceId) {
        return picasso.load(resourceId);
    }

    public static RequestCreator loadImageUri(Uri uri) {
        return picasso.load(uri);
    }

    public static RequestCreator loadImageUrl(String url) {
        return picasso.load(url);
    }

    /**
     * Picks by width only: the first row whose width is at least the request, else the widest row.
     * In the album table, 300 gives index 2 (320), 2000 gives index 6 (1280), and 0 or a negative
     * value gives index 0.
     */
    private static int getNearestSizeIndex(int requestedSize, int[][] availableSizes) {
        int nearestIndex = 0;
        int nearestSize = 0;
        for (int i = 0; i < availableSizes.length; i++) {
            int currentSize = availableSizes[i][0];
            if (currentSize >= requestedSize) {
                return i;
            }
            // Tracks the widest row seen so far, so an oversized request still gets the largest
            // available image.
            if (currentSize > nearestSize) {
                nearestSize = currentSize;
                nearestIndex = i;
            }
        }
        return nearestIndex;
    }

    /**
     * Walks from startIndex to larger rows and returns the first file StorageFactory reports under
     * "/artwork" for that row's name, or null if none is found. For example, a request for 320 may
     * be served by a stored 640 file but never by a stored 160 one.
     */
    private static File getOfflineFile(String id, int startIndex, int[][] availableSizes) {
        File offlineFile = null;
        // for given index try to find offline file and if not found try again with bigger index
        for (int i = startIndex; i < availableSizes.length; i++) {
            int width = availableSizes[i][0];
            int height = availableSizes[i][1];
            String fileName = getOfflineFilename(id, width, height);
            offlineFile = StorageFactory.getInstance().getFile("/artwork", fileName);

            // exit loop when offline file has found
            if (offlineFile != null) {
                break;
            }
        }

        return offlineFile;
    }

    /**
     * Lookup, removal and saving all use this name, so changing the key format or the hashing
     * means earlier stored files are no longer found.
     */
    public static String getOfflineFilename(String id, int width, int height) {
        return Utils.md5(String.format(OFFLINE_FILE_FORMAT, id, width, height));
    }

    /**
     * Deletes only when StorageFactory returns a file; the result of delete is not reported.
     */
    public static void removeOfflineArtwork(String id, int width, int height) {
        String fileName = getOfflineFilename(id, width, height);
        File file = StorageFactory.getInstance().getFile("/artwork", fileName);
        if (file != null) {
            file.delete();
        }
    }

    /**
     * Downloads the user picture at the offline size and stores it under the fixed id "user",
     * which loadUserImage later looks up; the calling thread blocks while the picture downloads.
     */
    public static void saveUserImage(User user) {
        int requestedSize = SizeUtils.getUserSizeOffline();
        int[] imageSizes = getUserImageSizes(requestedSize);
        String url = getUserImageUrl(user, imageSizes);
        String id = "user";

        try {
            // get() downloads synchronously; an IOException from it is caught below and nothing is
            // saved.
            Bitmap originalBitmap = loadImageUrl(url).get();
            if (originalBitmap == null) {
                return;
            }

            // get file and save
            String offlineFileName = getOfflineFilename(id, originalBitmap.getWidth(), originalBitmap.getHeight());
            // The name uses the bitmap's actual width and height, so it matches a table row only
            // when the downloaded image has that row's dimensions.
            File file = StorageFactory.getInstance().createFile("/artwork", offlineFileName);
            boolean success = saveCompressedBitmapToFile(originalBitmap, file);

            // invalidate picasso
            if (success) {
                // Drops Picasso's cached entry for this file so the next load reads the new bytes.
                picasso.invalidate(file);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes a null fallback format, so a user with no picture yields Config.route(null).
     */
    private static String getUserImageUrl(User user, int[] imageSizes) {
        String resource = user.getPicture();
        String id = String.valueOf(user.getId());
        return getImageUrl(imageSizes, resource, id, null);
    }

    /**
     * A null bitmap returns false without creating a file.
     */
    public static boolean saveCompressedBitmapToFile(Bitmap originalBitmap, String id) {
        boolean success = false;
        if (originalBitmap != null) {

            // get file and save
            String offlineFileName = getOfflineFilename(id, originalBitmap.getWidth(), originalBitmap.getHeight());
            File file = StorageFactory.getInstance().createFile("/artwork", offlineFileName);

            success = saveCompressedBitmapToFile(originalBitmap, file);
        }

        return success;
    }

    /**
     * Returns the result of compress; any exception, such as a null file or a failed write, leaves
     * it false. The stream is closed in finally whether or not writing succeeded.
     */
    public static boolean saveCompressedBitmapToFile(Bitmap originalBitmap, File file) {
        boolean success = false;
        BufferedOutputStream outputStream = null;
        try {
            // Append is false, so an existing file is truncated and a resave replaces the earlier
            // bytes.
            outputStream = new BufferedOutputStream(new FileOutputStream(file, false));
            success = originalBitmap.compress(Bitmap.CompressFormat.JPEG, COMPRESS_QUALITY_JPEG, outputStream);
            outputStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return success;
    }
}
