package com.sellenia.wamp.social;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * The device's https connection as the Facebook SDK meets it: Android's connection sends a GET or
 * DELETE even when chunked streaming was asked for (the SDK asks on every connection), where the
 * JVM's refuses to read the answer without a body written. This one passes all to the JVM's
 * connection and leaves the streaming mode to it; graph.localhost resolves to the loopback address.
 */
class DeviceHttps extends HttpsURLConnection {

    private static final URL JVM = newJvmUrl();
    private static boolean installed;

    private final HttpsURLConnection jvm;

    private DeviceHttps(URL url) throws IOException {
        super(url);
        // The device's resolver knows graph.localhost as the loopback address (a JVM's may not).
        jvm = (HttpsURLConnection) new URL(JVM, url.toString().replace("://graph.localhost:", "://127.0.0.1:")).openConnection();
    }

    private static URL newJvmUrl() {
        try {
            return new URL("https://localhost/");
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Once per JVM: https URLs open this connection. */
    static synchronized void install() {
        if (!installed) {
            URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return new DeviceHttps(url);
                }
            });
            installed = true;
        }
    }

    @Override public void setChunkedStreamingMode(int chunkLength) { }
    @Override public void setRequestMethod(String method) throws java.net.ProtocolException { jvm.setRequestMethod(method); }
    @Override public String getRequestMethod() { return jvm.getRequestMethod(); }
    @Override public void setRequestProperty(String key, String value) { jvm.setRequestProperty(key, value); }
    @Override public String getRequestProperty(String key) { return jvm.getRequestProperty(key); }
    @Override public void setConnectTimeout(int timeout) { jvm.setConnectTimeout(timeout); }
    @Override public void setReadTimeout(int timeout) { jvm.setReadTimeout(timeout); }
    @Override public void setDoOutput(boolean doOutput) { jvm.setDoOutput(doOutput); }
    @Override public void setDoInput(boolean doInput) { jvm.setDoInput(doInput); }
    @Override public void setUseCaches(boolean useCaches) { jvm.setUseCaches(useCaches); }
    @Override public void setInstanceFollowRedirects(boolean follow) { jvm.setInstanceFollowRedirects(follow); }
    @Override public OutputStream getOutputStream() throws IOException { return jvm.getOutputStream(); }
    @Override public InputStream getInputStream() throws IOException { return jvm.getInputStream(); }
    @Override public InputStream getErrorStream() { return jvm.getErrorStream(); }
    @Override public int getResponseCode() throws IOException { return jvm.getResponseCode(); }
    @Override public String getResponseMessage() throws IOException { return jvm.getResponseMessage(); }
    @Override public String getHeaderField(String name) { return jvm.getHeaderField(name); }
    @Override public String getHeaderField(int n) { return jvm.getHeaderField(n); }
    @Override public String getHeaderFieldKey(int n) { return jvm.getHeaderFieldKey(n); }
    @Override public Map<String, List<String>> getHeaderFields() { return jvm.getHeaderFields(); }
    @Override public String getContentType() { return jvm.getContentType(); }
    @Override public int getContentLength() { return jvm.getContentLength(); }
    @Override public String getContentEncoding() { return jvm.getContentEncoding(); }
    @Override public URL getURL() { return jvm.getURL(); }
    @Override public void connect() throws IOException { jvm.connect(); }
    @Override public void disconnect() { jvm.disconnect(); }
    @Override public boolean usingProxy() { return jvm.usingProxy(); }
    @Override public String getCipherSuite() { return jvm.getCipherSuite(); }
    @Override public Certificate[] getLocalCertificates() { return jvm.getLocalCertificates(); }
    @Override public Certificate[] getServerCertificates() throws javax.net.ssl.SSLPeerUnverifiedException { return jvm.getServerCertificates(); }
}
