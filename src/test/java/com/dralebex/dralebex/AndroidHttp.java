/*
 * Wraps a JDK http connection and sends every request and response call straight on to it; only
 * getHeaderFields is changed, to return a case-insensitive copy of the headers. install registers
 * a URL stream handler factory for the whole JVM, guarded by a static flag and synchronized, so it
 * takes effect at most once. After that, every http URL the JVM creates opens this wrapper, while
 * other protocols keep their usual handlers. URLs created before install keep the handler they
 * already had, so install has to run before the code under test builds its URLs.
 */
package com.dralebex.dralebex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The phone's http connection as the JVM's, with one difference kept from Android: Android's HttpURLConnection
 * (OkHttp inside) hands out the response headers in a map whose names match in any case, the JVM's in a map that
 * matches exactly. Aria reads "Content-Length" from that map, and the JDK's server (the stand-in) writes
 * "Content-length", so on the bare JVM Aria never learns a file's length. install() sets this for the test JVM.
 */
final class AndroidHttp extends HttpURLConnection {
    /**
     * URL.setURLStreamHandlerFactory may be called only once per JVM, and a second call throws an
     * Error, so repeated installs return early.
     */
    private static boolean installed;
    /**
     * Every overridden method reads and writes this connection rather than the fields inherited
     * from HttpURLConnection.
     */
    private final HttpURLConnection jdk;

    private AndroidHttp(URL url, HttpURLConnection jdk) {
        super(url);
        this.jdk = jdk;
    }

    static synchronized void install() throws IOException {
        if (installed) {
            return;
        }
        // a URL made in the context of this one keeps the JVM's own http handler
        URL jdkHttp = new URL("http://localhost/");
        // Returning null for any other protocol leaves the JVM's default handler in place, for
        // example for https or jar.
        URL.setURLStreamHandlerFactory(protocol -> !"http".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                // Each open wraps a new JDK connection for the same address.
                return new AndroidHttp(url, (HttpURLConnection) new URL(jdkHttp, url.toString()).openConnection());
            }
        });
        installed = true;
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        // The CASE_INSENSITIVE_ORDER comparator makes get("Content-Length") find a header sent as
        // Content-length. nullsFirst is needed because the JDK map keys the status line under
        // null. If two names differ only in case, putAll keeps the first name seen and the last
        // value. A new copy is made on each call.
        Map<String, List<String>> headers = new TreeMap<>(Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER));
        headers.putAll(jdk.getHeaderFields());
        return headers;
    }

    @Override
    public void connect() throws IOException {
        jdk.connect();
    }

    @Override
    public void disconnect() {
        jdk.disconnect();
    }

    @Override
    public boolean usingProxy() {
        return jdk.usingProxy();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return jdk.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return jdk.getOutputStream();
    }

    @Override
    public InputStream getErrorStream() {
        return jdk.getErrorStream();
    }

    @Override
    public int getResponseCode() throws IOException {
        return jdk.getResponseCode();
    }

    @Override
    public String getResponseMessage() throws IOException {
        return jdk.getResponseMessage();
    }

    @Override
    public String getHeaderField(String name) {
        // Single-header and indexed lookups are passed on unchanged; only the map view is changed.
        return jdk.getHeaderField(name);
    }

    @Override
    public String getHeaderField(int n) {
        return jdk.getHeaderField(n);
    }

    @Override
    public String getHeaderFieldKey(int n) {
        return jdk.getHeaderFieldKey(n);
    }

    @Override
    public void setRequestProperty(String key, String value) {
        jdk.setRequestProperty(key, value);
    }

    @Override
    public void addRequestProperty(String key, String value) {
        jdk.addRequestProperty(key, value);
    }

    @Override
    public String getRequestProperty(String key) {
        return jdk.getRequestProperty(key);
    }

    @Override
    public Map<String, List<String>> getRequestProperties() {
        return jdk.getRequestProperties();
    }

    @Override
    public void setRequestMethod(String method) throws java.net.ProtocolException {
        jdk.setRequestMethod(method);
    }

    @Override
    public String getRequestMethod() {
        return jdk.getRequestMethod();
    }

    @Override
    public void setConnectTimeout(int timeout) {
        jdk.setConnectTimeout(timeout);
    }

    @Override
    public int getConnectTimeout() {
        return jdk.getConnectTimeout();
    }

    @Override
    public void setReadTimeout(int timeout) {
        jdk.setReadTimeout(timeout);
    }

    @Override
    public int getReadTimeout() {
        return jdk.getReadTimeout();
    }

    @Override
    public void setDoInput(boolean doInput) {
        jdk.setDoInput(doInput);
    }

    @Override
    public boolean getDoInput() {
        return jdk.getDoInput();
    }

    @Override
    public void setDoOutput(boolean doOutput) {
        jdk.setDoOutput(doOutput);
    }

    @Override
    public boolean getDoOutput() {
        return jdk.getDoOutput();
    }

    @Override
    public void setUseCaches(boolean useCaches) {
        jdk.setUseCaches(useCaches);
    }

    @Override
    public boolean getUseCaches() {
        return jdk.getUseCaches();
    }

    @Override
    public void setInstanceFollowRedirects(boolean follow) {
        jdk.setInstanceFollowRedirects(follow);
    }

    @Override
    public boolean getInstanceFollowRedirects() {
        return jdk.getInstanceFollowRedirects();
    }

    @Override
    public void setIfModifiedSince(long since) {
        jdk.setIfModifiedSince(since);
    }

    @Override
    public long getIfModifiedSince() {
        return jdk.getIfModifiedSince();
    }

    @Override
    public void setChunkedStreamingMode(int chunkLength) {
        // The streaming modes go straight to the JDK connection and, as there, must be set before
        // it connects.
        jdk.setChunkedStreamingMode(chunkLength);
    }

    @Override
    public void setFixedLengthStreamingMode(int contentLength) {
        jdk.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setFixedLengthStreamingMode(long contentLength) {
        jdk.setFixedLengthStreamingMode(contentLength);
    }
}
