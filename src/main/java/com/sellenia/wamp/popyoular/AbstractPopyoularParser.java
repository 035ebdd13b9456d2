/*
 * Builds one of three request URLs for the Popyoular music review API and opens an authenticated
 * GET against it. A setUrl overload stores the address in the shared url field, and getInputStream
 * then reads that field, so a subclass must call setUrl before fetching. Turning the response into
 * a PopyoularHandler is left to the subclass's parse. Failures reach the caller only as a null
 * stream.
 */
package com.sellenia.wamp.popyoular;

import android.util.Base64;

import com.sellenia.wamp.core.Config;
import com.sellenia.wamp.model.popyoular.CriticsFavoritesItem;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public abstract class AbstractPopyoularParser {
    /**
     * Partner and collection are read from Config once, in the constructor, and every URL built
     * afterwards reuses them.
     */
    private String partner;
    private String collection;
    private String url;

    protected AbstractPopyoularParser() {
        partner = Config.getPopyoularPartner();
        collection = Config.getPopyoularCollection();
    }

    /**
     * For time "weeks" and minCount 2 the query reads time=weeks&min-count=2, with the collection
     * in the path and the partner as mapped-by.
     */
    protected void setUrl(String time, int minCount) {
        String format = "https://apiv2.popyoular.se/music/review-sources/collections/shared/%s/toplist"
                + "?time=%s"
                + "&min-count=%d"
                + "&max-length=30"
                + "&mapped-by=%s"
                + "&quote-sort=source-priority"
                + "&review-sort=source-priority";

        url = String.format(format, collection, time, minCount, partner);
    }

    /**
     * The item's URI goes into the path as it is, with a fixed months window and min-count 1.
     */
    protected void setUrl(CriticsFavoritesItem criticsFavoritesItem) {
        String format = "https://apiv2.popyoular.se/music/review-sources/%s/toplist/reviews/shared/%s"
                + "?time=months"
                + "&min-count=1"
                + "&max-length=30"
                + "&mapped-by=%s"
                + "&quote-sort=source-priority"
                + "&review-sort=source-priority";

        url = String.format(format, criticsFavoritesItem.getUri(), collection, partner);
    }

    protected void setUrl(int albumId) {
        String format = "https://apiv2.popyoular.se/music/mappings/%s/%d/reviews/shared/%s/aggregated"
                + "?include-reviews=50"
                + "&locale=%s"
                + "&quote-sort=source-priority"
                + "&review-sort=source-priority";

        // The default Locale is formatted through its toString, which gives values such as en_US.
        url = String.format(format, partner, albumId, collection, Locale.getDefault());
    }

    protected InputStream getInputStream() {
        InputStream inputStream = null;

        try {
            HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(Config.route(url)).openConnection();
            httpURLConnection.setRequestMethod("GET");

            String username = Config.getPopyoularUsername();
            String password = Config.getPopyoularPassword();

            //"...Basic Base64String - where Base64String is a Base64 encoded string of "username:password"..."
            String userCredentials = username + ":" + password;
            // NO_WRAP keeps the encoded credentials on one line with no trailing newline, as a
            // header value must be; getBytes uses the platform charset.
            String basicAuth = "Basic " + Base64.encodeToString(userCredentials.getBytes(), Base64.NO_WRAP);

            httpURLConnection.setRequestProperty("Authorization", basicAuth);

            httpURLConnection.connect();

            // Only status 200 yields a stream, which the caller then reads and owns; any other
            // status or any exception leaves the result null.
            if (httpURLConnection.getResponseCode() == 200) {
                inputStream = httpURLConnection.getInputStream();
            } else {
                httpURLConnection.disconnect();
            }
        } catch (Exception e) {
            //swallow exception
        }

        return inputStream;
    }

    protected abstract PopyoularHandler parse();
}
