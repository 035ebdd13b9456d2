/*
 * Runs a loopback HTTP server that relays media requests to remote URLs through one OkHttp client
 * backed by a disk cache. start binds a free port and loops accepting connections, giving each to
 * a WorkerThread that parses the request, reads the trackId and url query parameters, and
 * registers in a shared per-track map so an earlier stream of that track is stopped. A
 * RequestHandler fetches the url with the client's headers and writes the remote status line,
 * headers and body back to the socket. An interceptor tries the cache before the network and turns
 * cached answers to Range requests into 206 responses.
 */
package com.sellenia.wamp.player;

import android.net.Uri;

import com.sellenia.wamp.App;
import com.google.common.base.Charsets;
import com.squareup.okhttp.Cache;
import com.squareup.okhttp.CacheControl;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.EnglishReasonPhraseCatalog;
import org.apache.http.message.BasicHttpRequest;

public class MediaProxy implements Runnable {
    /**
     * The worker decodes the url value twice, once while parsing the query and once in
     * getDecodedUrl, and the port comes from getPort.
     */
    public static final String URL_PROXY_FORMAT = "http://127.0.0.1:%d/?trackId=%d&url=%s";

    /**
     * Used as a divisor in calculateCacheSize; with 10 that yields a tenth of usable space.
     */
    private static final int PERCENTAGE_OF_FREE_SPACE_TO_USE_FOR_CACHE = 10;
    /**
     * Serves both as the reader buffer for incoming request lines and as the chunk size when
     * copying response bodies to the client.
     */
    private static final int BUFFER_SIZE = 50 * 1024;
    /**
     * Matches a single range whose bounds may be empty, e.g. "bytes=500-" or "bytes=-500"; a list
     * such as "bytes=0-1,5-9" does not match.
     */
    private static final String RANGE_VALUE_REGEX = "^bytes=(\\d*)-(\\d*)$";
    private static final String HEADER_VALUE_BYTES_FORMAT = "bytes %d-%d/%d";
    private static final String HEADER_NAME_HOST = "Host";
    private static final String HEADER_NAME_RANGE = "Range";
    private static final String HEADER_NAME_CONTENT_LENGTH = "Content-Length";
    private static final String HEADER_NAME_CONTENT_RANGE = "Content-Range";
    private static final String QUERY_PARAM_TRACK_ID = "trackId";
    private static final String QUERY_PARAM_URL = "url";
    private static final String CACHE_DIR = "cache";
    private static final String NEW_LINE = "\n";
    /**
     * Maps a trackId to the worker currently streaming it; shared by all workers and guarded by
     * synchronizing on the map itself.
     */
    private static final Map<Integer, WorkerThread> THREADS = new HashMap<>();

    /**
     * Static so getPort works without the instance; stays 0 until init binds a socket.
     */
    private static int port;
    /**
     * Shared by isUrlCached and RequestHandler's client; stays null if cache creation in the
     * static initializer throws.
     */
    private static Cache cache;
    private ServerSocket serverSocket;
    private Thread thread;
    /**
     * Volatile because stop writes it on another thread than the accept loop that reads it.
     */
    private volatile boolean isRunning;

    static {
        try {
            // The size is fixed once, from the free space at class load.
            long cacheSize = calculateCacheSize();
            cache = new Cache(getCacheDir(), cacheSize);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static File getCacheDir() {
        File dir = new File(App.getInstance().getFilesDir(), CACHE_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    private static long calculateCacheSize() {
        // For example, 5,000,000,000 usable bytes gives a 500,000,000 byte cache limit.
        long usableSpace = getCacheDir().getUsableSpace();
        return usableSpace / PERCENTAGE_OF_FREE_SPACE_TO_USE_FOR_CACHE;
    }

    public void start() {
        // The socket must be bound before the accept thread starts, since run reads serverSocket
        // right away.
        init();
        thread = new Thread(this);
        thread.start();
    }

    private void init() {
        try {
            serverSocket = new ServerSocket(0, 2, InetAddress.getByAddress(new byte[]{127, 0, 0, 1}));
            serverSocket.setReuseAddress(true);
            // Reading the port back is the only way to learn it, since port 0 was requested.
            port = serverSocket.getLocalPort();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        isRunning = true;

        // stop closes the socket, which also ends a loop that started after it.
        while (isRunning && !serverSocket.isClosed()) {
            try {
                // Blocks until a client connects; once the socket is closed it throws, the
                // exception is logged and the loop condition then ends the loop.
                Socket client = serverSocket.accept();
                if (client != null) {
                    // One thread per connection, so several connections from a player are served
                    // in parallel.
                    WorkerThread workerThread = new WorkerThread(client);
                    workerThread.start();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            serverSocket.close();
            // Nulling lets a later stop skip a socket that is already gone.
            serverSocket = null;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void stop() {
        // Cleared first so the loop accepts nothing more once accept returns.
        isRunning = false;
        if (thread != null) {
            thread.interrupt();
        }

        // An interrupt does not end a blocked accept; closing the socket does.
        ServerSocket socket = serverSocket;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Scans every URL key in the cache with an exact string match, so the url must equal the one
     * fetched character for character; false when url is null or the cache was never created.
     */
    public static boolean isUrlCached(String url) {
        if (url == null || cache == null) {
            return false;
        }

        Iterator<String> urls = cache.urls();
        while (urls.hasNext()) {
            String next = urls.next();
            if (next.equals(url)) {
                return true;
            }
        }

        return false;
    }

    public static int getPort() {
        return port;
    }

    /**
     * Swaps the map entry under the lock, then stops the previous worker outside it so a slow join
     * does not block other tracks. Shutting down output makes its socket writes fail, the
     * interrupt ends its copy loop at the next check, and join waits at most 5 seconds.
     */
    private static void addThreadAndShutdownPrevious(int trackId, WorkerThread workerThread) {
        WorkerThread currentWorkerThread;
        synchronized (THREADS) {
            currentWorkerThread = MediaProxy.THREADS.get(trackId);
            MediaProxy.THREADS.put(trackId, workerThread);
        }

        if (currentWorkerThread != null) {
            try {
                currentWorkerThread.getClient().shutdownOutput();
                currentWorkerThread.interrupt();
                currentWorkerThread.join(5000);
            } catch (InterruptedException | IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes the entry only while it still points at this worker, so a newer worker for the same
     * trackId stays registered.
     */
    private static void removeThread(int trackId, WorkerThread workerThread) {
        synchronized (THREADS) {
            WorkerThread currentWorkerThread = MediaProxy.THREADS.get(trackId);
            if (currentWorkerThread == workerThread) {
                MediaProxy.THREADS.remove(trackId);
            }
        }
    }

    private static class RequestHandler {
        private static OkHttpClient okHttpClient = new OkHttpClient();

        static {
            okHttpClient.setCache(cache);
            // As an application interceptor it sees each call once, before OkHttp's own cache
            // handling, so it can set the request's cache control.
            okHttpClient.interceptors().add(new RangeCacheInterceptor());
        }

        private final WorkerThread thread;

        public RequestHandler(WorkerThread thread) {
            this.thread = thread;
        }

        private Socket getClient() {
            return thread.client;
        }

        private HttpRequest getRequest() {
            return thread.request;
        }

        /**
         * A null response means the fetch threw; the client is then closed with no reply.
         * Otherwise header and body are written, and the body stream and socket are closed
         * whatever happens.
         */
        public void processRequest(String url) throws IOException {
            Response response = getExternalResponseFromRequest(url);
            if (response == null) {
                getClient().close();
                return;
            }

            InputStream is = response.body().byteStream();
            try {
                byte[] header = getHeaderBytesFromResponse(response);
                writeHeaderToClient(header);
                writeStreamToClient(is);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                is.close();
                getClient().close();
            }
        }

        private Response getExternalResponseFromRequest(String url) {
            Request.Builder builder = new Request.Builder().url(url);

            // forward the client's headers, including Range if there is one
            for (Header header : getRequest().getAllHeaders()) {
                builder.addHeader(header.getName(), header.getValue());
            }

            // replace the forwarded Host header with the actual target host
            String host = Uri.parse(url).getHost();
            builder.header(HEADER_NAME_HOST, host);

            Response response = null;
            try {
                Call call = okHttpClient.newCall(builder.build());
                response = call.execute();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return response;
        }

        private byte[] getHeaderBytesFromResponse(Response response) {
            // Protocol names print lowercase, e.g. "http/1.1", so upper-casing gives a status line
            // like "HTTP/1.1 200 OK".
            String httpVersion = response.protocol().toString().toUpperCase();
            int statusCode = response.code();
            String reasonPhrase = response.message();

            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(httpVersion).append(" ").append(statusCode).append(" ").append(reasonPhrase).append(NEW_LINE);

            // Each name is written once, with the value get returns, which is the last one for
            // repeated names.
            for (String headerName : response.headers().names()) {
                stringBuilder.append(headerName).append(": ").append(response.headers().get(headerName)).append(NEW_LINE);
            }

            // The blank line ends the header block; the body follows directly.
            stringBuilder.append(NEW_LINE);

            return stringBuilder.toString().getBytes();
        }

        private void writeHeaderToClient(byte[] header) throws IOException {
            OutputStream os = getClient().getOutputStream();
            os.write(header, 0, header.length);
        }

        private void writeStreamToClient(InputStream is) throws IOException {
            byte[] buffer = new byte[BUFFER_SIZE];
            int readBytes;

            // Ends on end of body, on an interrupt from a newer request for the same track, or
            // when the socket is closed; a write failure throws out to processRequest's catch.
            while (!thread.isInterrupted() && !getClient().isClosed()) {
                if ((readBytes = is.read(buffer, 0, buffer.length)) == -1) {
                    break;
                }

                getClient().getOutputStream().write(buffer, 0, readBytes);
            }
        }

        private static class RangeCacheInterceptor implements Interceptor {
            @Override
            public Response intercept(Chain chain) throws IOException {
                // With FORCE_CACHE, OkHttp answers only from the cache and returns a synthetic 504
                // when nothing usable is stored.
                Request.Builder builder = chain.request().newBuilder();
                builder.cacheControl(CacheControl.FORCE_CACHE);
                Request request = builder.build();

                Response originalResponse = chain.proceed(request);
                // not in cache, go to the network
                if (originalResponse.code() == 504) {
                    // The same request is then sent again with FORCE_NETWORK; a server honoring
                    // Range may itself reply 206, which passes through untouched.
                    builder = request.newBuilder();
                    builder.cacheControl(CacheControl.FORCE_NETWORK);
                    request = builder.build();

                    originalResponse = chain.proceed(request);
                }

                // partial response requested
                if (originalResponse.cacheResponse() != null && request.header(HEADER_NAME_RANGE) != null) {

                    // The full cached length serves both open-ended ranges and the total in
                    // Content-Range.
                    long contentLength = originalResponse.body().contentLength();
                    long[] bytePositions = getRangeBytePositions(request, contentLength);
                    Headers.Builder headersBuilder = originalResponse.headers().newBuilder();
                    addRangeToHeaders(bytePositions, contentLength, headersBuilder);

                    // 206 Partial Content, with its standard phrase taken from the catalog.
                    final int status = 206;
                    String reasonPhrase = EnglishReasonPhraseCatalog.INSTANCE.getReason(status, null);
                    // Advancing the source makes the first byte the client receives the range's
                    // start byte.
                    originalResponse.body().source().skip(bytePositions[0]);

                    Response.Builder responseBuilder = originalResponse.newBuilder();
                    originalResponse = responseBuilder.code(status).message(reasonPhrase).headers(headersBuilder.build()).build();

                }

                return originalResponse;
            }

            /**
             * Resolves each form against the full length; for 1000 bytes, "bytes=200-499" gives
             * {200, 499}, "bytes=200-" gives {200, 999}, and "bytes=-300" gives {700, 999}.
             */
            private long[] getRangeBytePositions(Request request, long contentLength) {
                String rangeValue = request.header(HEADER_NAME_RANGE);

                String[] stringBytePositions = getRawBytePositions(rangeValue);
                String firstBytePosition = stringBytePositions[0];
                String lastBytePosition = stringBytePositions[1];

                long startByte, endByte;
                if (firstBytePosition.isEmpty()) {
                    long suffixLength = Long.parseLong(lastBytePosition);
                    startByte = contentLength - suffixLength;
                    // Clearing the end makes a suffix range run to the last byte through the
                    // branch below.
                    lastBytePosition = "";
                } else {
                    startByte = Long.parseLong(firstBytePosition);
                }

                if (lastBytePosition.isEmpty()) {
                    endByte = contentLength - 1;
                } else {
                    endByte = Long.parseLong(lastBytePosition);
                }

                return new long[]{startByte, endByte};
            }

            /**
             * Returns the two captured groups, either possibly empty; if the value does not match,
             * both elements stay null.
             */
            private String[] getRawBytePositions(String rangeValue) {
                Pattern pattern = Pattern.compile(RANGE_VALUE_REGEX);
                Matcher matcher = pattern.matcher(rangeValue);

                String[] parts = new String[2];
                if (matcher.find()) {
                    parts[0] = matcher.group(1);
                    parts[1] = matcher.group(2);
                }

                return parts;
            }

            private void addRangeToHeaders(long[] bytePositions, long contentLength, Headers.Builder
                    headersBuilder) {
                long firstBytePosition = bytePositions[0];
                long lastBytePosition = bytePositions[1];
                // Bounds are inclusive, so bytes 200 to 499 are 300 bytes.
                long rangeLength = lastBytePosition - firstBytePosition + 1;

                headersBuilder.set(HEADER_NAME_CONTENT_LENGTH, String.valueOf(rangeLength));
                headersBuilder.set(HEADER_NAME_CONTENT_RANGE, buildContentRangeString(firstBytePosition, lastBytePosition, contentLength));
            }

            private String buildContentRangeString(long firstBytePosition, long lastBytePosition, long contentLength) {
                // For example, "bytes 200-499/1000".
                return String.format(HEADER_VALUE_BYTES_FORMAT, firstBytePosition, lastBytePosition, contentLength);
            }
        }
    }

    /**
     * Handles one accepted connection; run sets request and trackId, which RequestHandler and
     * removeThread then read.
     */
    private static class WorkerThread extends Thread {
        private Socket client;
        private HttpRequest request;
        private int trackId;

        private WorkerThread(Socket client) {
            this.client = client;
        }

        public Socket getClient() {
            return client;
        }

        @Override
        public void run() {
            try {
                request = getRequestFromClient();

                if (request != null) {
                    // A request without trackId gets 0, so all such requests share one slot and
                    // replace each other.
                    trackId = getTrackIdFromRequest();

                    // Registration comes before streaming so the older stream of this track stops
                    // before the new one's data flows.
                    MediaProxy.addThreadAndShutdownPrevious(trackId, this);

                    String url = getUrlFromRequest();
                    RequestHandler requestHandler = new RequestHandler(this);
                    requestHandler.processRequest(url);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Only a worker that parsed a request registered itself, so only it has an entry to
            // clear.
            if (request != null) {
                MediaProxy.removeThread(trackId, this);
            }
        }

        private HttpRequest getRequestFromClient() throws Exception {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()), BUFFER_SIZE);
            String line = in.readLine();

            // An empty first line or a closed connection gets no reply, and run then skips
            // registration.
            if (line == null || line.isEmpty()) {
                return null;
            }

            HttpRequest request;

            // request line
            StringTokenizer s = new StringTokenizer(line);
            String method = s.nextToken();
            // For example, "GET /?trackId=3&url=... HTTP/1.1" gives "?trackId=3&url=...", which
            // URI.create later parses as a query-only URI.
            String uri = s.nextToken().substring(1); // remove slash at the beginning
            request = new BasicHttpRequest(method, uri);

            // headers
            while ((line = in.readLine()) != null) {
                if (line.isEmpty()) {
                    break;
                }

                // The name is the text before the first colon; the value keeps the space that
                // follows the colon.
                s = new StringTokenizer(line, ":");
                String name = s.nextToken();
                String value = s.nextToken();
                request.addHeader(name, value);
            }

            return request;
        }

        private int getTrackIdFromRequest() throws Exception {
            URI uri = URI.create(request.getRequestLine().getUri());
            // Parsing with UTF-8 decodes percent escapes in each value once.
            List<NameValuePair> params = URLEncodedUtils.parse(uri, Charsets.UTF_8.name());

            for (NameValuePair param : params) {
                if (param.getName().equals(QUERY_PARAM_TRACK_ID)) {
                    // A non-numeric value throws NumberFormatException, which run catches and
                    // logs.
                    return Integer.parseInt(param.getValue());
                }
            }

            return 0;
        }

        private String getUrlFromRequest() throws Exception {
            URI uri = URI.create(request.getRequestLine().getUri());
            List<NameValuePair> params = URLEncodedUtils.parse(uri, Charsets.UTF_8.name());

            for (NameValuePair param : params) {
                if (param.getName().equals(QUERY_PARAM_URL)) {
                    String value = param.getValue();

                    // decode the url value once more after parsing
                    return getDecodedUrl(value);
                }
            }

            // Null when the request has no url parameter.
            return null;
        }

        private String getDecodedUrl(String value) throws Exception {
            return URLDecoder.decode(value, Charsets.UTF_8.name());
        }
    }
}
