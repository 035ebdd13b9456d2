package com.sellenia.wamp.lastfm;

import com.sellenia.wamp.core.Config;
import com.sellenia.wamp.util.SAXParserUtil;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

/**
 * Client for the Last.fm web service 2.0 at rootUrl (given by LastFmServerFactory). Each call is a
 * form POST of method, api_key, the call's parameters (sk for a session) and api_sig, the md5 of
 * every name and value sorted by name followed by the secret. The XML reply is
 * &lt;lfm status="ok"&gt; or &lt;lfm status="failed"&gt;&lt;error code="N"&gt;text&lt;/error&gt;.
 * Parameters that are null or empty are not sent.
 */
public class SimpleLastFmServer implements LastFmScrobbleServer
{
    private String rootUrl;
    private String apiKey;
    private String apiSecret;

    public SimpleLastFmServer(String rootUrl, String apiKey, String apiSecret)
    {
        this.rootUrl = rootUrl;
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
    }

    /**
     * authToken is md5(username + md5(password)). A reply without a key gives a Session with an
     * empty key.
     */
    @Override
    public Session getMobileSession(String username, String authToken) throws IOException, WSError
    {
        Map<String, String> params = new TreeMap<String, String>();
        params.put("username", username);
        params.put("authToken", authToken);

        ResponseHandler response = call("auth.getMobileSession", params);

        return new Session(response.sessionKey.toString());
    }

    @Override
    public void updateNowPlaying(String artist, String track, String album, long duration, String mbid, String key)
            throws IOException, WSError
    {
        call("track.updateNowPlaying", getTrackParams(artist, track, album, duration, mbid, key));
    }

    /**
     * time is the start of the play in Unix seconds.
     */
    @Override
    public void scrobbleTrack(String artist, String track, String album, long time, long duration, String mbid,
                              String autoCorrect, String key) throws IOException, WSError
    {
        Map<String, String> params = getTrackParams(artist, track, album, duration, mbid, key);
        params.put("timestamp", String.valueOf(time));
        params.put("autocorrect", autoCorrect);

        call("track.scrobble", params);
    }

    @Override
    public void removeNowPlaying(String artist, String track, String album, long duration, String mbid, String key)
            throws IOException, WSError
    {
        call("track.removeNowPlaying", getTrackParams(artist, track, album, duration, mbid, key));
    }

    private Map<String, String> getTrackParams(String artist, String track, String album, long duration,
                                               String mbid, String key)
    {
        Map<String, String> params = new TreeMap<String, String>();
        params.put("artist", artist);
        params.put("track", track);
        params.put("album", album);
        params.put("duration", String.valueOf(duration));
        params.put("mbid", mbid);
        params.put("sk", key);

        return params;
    }

    /**
     * Signs and posts the call. Throws IOException when the server cannot be reached or its reply
     * is not the service's XML, and WSError when the reply says the call failed.
     */
    private ResponseHandler call(String method, Map<String, String> callParams) throws IOException, WSError
    {
        // Sorted by name, as the signature needs.
        Map<String, String> params = new TreeMap<String, String>();
        for (Map.Entry<String, String> param : callParams.entrySet())
        {
            if (param.getValue() != null && param.getValue().length() > 0)
            {
                params.put(param.getKey(), param.getValue());
            }
        }
        params.put("method", method);
        params.put("api_key", apiKey);

        StringBuilder signature = new StringBuilder();
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet())
        {
            signature.append(param.getKey()).append(param.getValue());
            body.append(URLEncoder.encode(param.getKey(), "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(param.getValue(), "UTF-8"))
                    .append('&');
        }
        signature.append(apiSecret);

        MD5 md5 = MD5.getInstance();
        String apiSig;
        // MD5 shares one digest, and calls run on several io threads.
        synchronized (md5)
        {
            apiSig = md5.hash(signature.toString());
        }
        body.append("api_sig=").append(apiSig);

        byte[] bodyBytes = body.toString().getBytes("UTF-8");

        HttpURLConnection connection = (HttpURLConnection) new URL(Config.route(rootUrl)).openConnection();
        String xml;
        int responseCode;
        try
        {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setFixedLengthStreamingMode(bodyBytes.length);

            OutputStream outputStream = connection.getOutputStream();
            try
            {
                outputStream.write(bodyBytes);
            }
            finally
            {
                outputStream.close();
            }

            // Errors come with a 4xx/5xx status and the XML in the error stream.
            responseCode = connection.getResponseCode();
            InputStream inputStream = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (inputStream == null)
            {
                throw new IOException(method + ": HTTP " + responseCode + " without a body");
            }
            xml = readAll(inputStream);
        }
        finally
        {
            connection.disconnect();
        }

        ResponseHandler response = SAXParserUtil.parse(xml, ResponseHandler.class);
        if (response == null || response.status == null)
        {
            throw new IOException(method + ": unreadable reply, HTTP " + responseCode);
        }

        if (!response.status.equals("ok"))
        {
            throw new WSError(method, response.errorMessage.toString().trim(), response.errorCode);
        }

        return response;
    }

    private static String readAll(InputStream inputStream) throws IOException
    {
        try
        {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = inputStream.read(buffer)) != -1)
            {
                outputStream.write(buffer, 0, read);
            }

            return outputStream.toString("UTF-8");
        }
        finally
        {
            inputStream.close();
        }
    }

    /**
     * Reads the lfm status, the error code and text, and the session key. Public with a no-arg
     * constructor because SAXParserUtil creates it by reflection.
     */
    public static class ResponseHandler extends DefaultHandler
    {
        private String status;
        private int errorCode;
        private StringBuilder errorMessage = new StringBuilder();
        private StringBuilder sessionKey = new StringBuilder();

        private boolean inSession;
        private StringBuilder text;

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
        {
            text = null;

            if (qName.equals("lfm"))
            {
                status = attributes.getValue("status");
            }
            else if (qName.equals("error"))
            {
                String code = attributes.getValue("code");
                errorCode = code != null ? Integer.parseInt(code.trim()) : 0;
                text = errorMessage;
            }
            else if (qName.equals("session"))
            {
                inSession = true;
            }
            else if (qName.equals("key") && inSession)
            {
                text = sessionKey;
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName)
        {
            if (qName.equals("session"))
            {
                inSession = false;
            }
            text = null;
        }

        @Override
        public void characters(char[] ch, int start, int length)
        {
            if (text != null)
            {
                text.append(ch, start, length);
            }
        }
    }
}
