/*
 * Static helpers that build HttpURLConnection requests and wrap the replies. Every request starts
 * in openConnection, which parses the URI and applies timeouts and a JSON Content-Type from
 * ConnectionSettings. The GET, POST and PUT helpers then add headers from a map of header name to
 * list of values and read the status. getResponse and the POST/PUT path return an HttpResponse
 * whose body stream is left open, so the caller owns it and must close it. fetchString instead
 * reads the body straight to text through StreamUtil. No state is kept between calls.
 */
package app.http;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class HttpClient {
    /**
     * Returns an unconnected connection, or null when the URI is empty or anything throws, such as
     * a malformed URL or a non-HTTP scheme whose connection cannot be cast. The network is not
     * touched until a later call such as getResponseCode or getInputStream.
     */
    private static HttpURLConnection openConnection(final Context context, final String uri,
                                                    final ConnectionSettings settings, final Logger lg) {
            if (TextUtils.isEmpty(uri)) return null;
            try {
                final URL url = new URL(uri);
                final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                applyConfig(conn, settings);
                // This branch and the fall-through both return the same configured connection.
                // With default settings maxRetries is -1, so the condition is false.
                if (context != null && uri.startsWith("https:") && settings!=null && settings.maxRetries > 0 &&
                        !TextUtils.isEmpty(settings.keyStoreType)) {
                    // no extra https configuration is applied
                    TextUtils.isEmpty(settings.extraHeader);
                    return conn;
                }
                return conn;
            } catch (final Exception e) {
                // Failures are logged at WARN only when a logger is given; the caller just sees
                // null.
                if (lg != null) {
                    lg.log(Log.WARN, HttpClient.class, "createConnection: ", e);
                }
                Log.d("TESTE", e.toString());
            }
            return null;
    }
        //--------------------------------------< core action methods >---------------------------------------

        // form HTTP cookie headers
        public static Map cookieHeader(final String cookie) {
            // Builds the header-map shape applyHeaders expects, here "Cookie" mapped to a one-item
            // list holding the given string. It can be passed as the headers argument of
            // getResponse, postRequest or putRequest.
            final HashMap cookieMap = new HashMap(1);
            final ArrayList cookies = new ArrayList(1);
            cookies.add(cookie);
            cookieMap.put("Cookie", cookies);
            return cookieMap;
        }

        // execute a GET request and return response body as string
        public static String fetchString(final Context context, final String uri, final ConnectionSettings settings, final Logger logger)
                throws IOException {
            // A null stream means openConnection failed, so null is returned rather than an empty
            // string. An IOException from getInputStream, for example on a 404, propagates to the
            // caller.
            final InputStream inputStream = openStream(context, uri, settings, logger);
            if (inputStream != null) {
                // readToString gives an empty string for an empty body, and the stream is closed
                // here once it has been fully read.
                final String body = StreamUtil.readToString(inputStream, logger);
                StreamUtil.closeQuietly(inputStream);
                return body;
            }
            return null;
        }

        // open a GET connection and return its response stream
        private static InputStream openStream(final Context context, final String uri,
                                              final ConnectionSettings settings, final Logger logger) throws IOException {
            final HttpURLConnection conn = openConnection(context, uri, settings, logger);
            if (conn != null) {
                // getInputStream performs the request lazily, so connection and HTTP errors
                // surface here as IOException.
                return conn.getInputStream();
            }
            return null;
        }

        // execute a GET request and return response object
        public static HttpResponse getResponse(final Context context, final String uri,
                                               final ConnectionSettings settings, final Map headers, final Logger logger) {
            HttpResponse response = null;
            try {
                final HttpURLConnection conn = openConnection(context, uri, settings, logger);
                if (conn != null) {
                    // Headers must be added before the status is read, because request properties
                    // cannot be changed once the connection is made.
                    applyHeaders(headers, conn);

                    Log.d("TEST222222", conn.getRequestProperties().keySet().toString());
                    // If getResponseCode throws, this object already exists, so the caller gets it
                    // back with statusCode -1 and null headers and body.
                    response = new HttpResponse();
                    response.statusCode = conn.getResponseCode();

                    response.headers = conn.getHeaderFields();
                    // Only this GET path fills date. Neither path calls parseSetCookie, so callers
                    // must parse the cookie themselves.
                    response.parseDate();
                    // Status 200 gives the normal stream and its Content-Length, which is -1 when
                    // unknown. 302 and 304 leave body null, and any other status takes the error
                    // stream, which can be null when the server sent no body.
                    if (response.statusCode == HttpURLConnection.HTTP_OK) {
                        response.body = conn.getInputStream();
                        response.contentLength = conn.getContentLength();
                        logger.debug(HttpClient.class, "getResponse: length = "+response.contentLength);
                    } else if (response.statusCode != HttpURLConnection.HTTP_MOVED_TEMP
                            && response.statusCode != HttpURLConnection.HTTP_NOT_MODIFIED) {
                        response.body = conn.getErrorStream();
                    }
                }
            } catch (final IOException e) {
                // Only IOException is caught; it is logged at INFO and swallowed, so the caller
                // gets null or the partly filled response.
                logger.log(Log.INFO, HttpClient.class, "getResponse: " + e.getClass(), e);
            }
            return response;
        }

        // execute a POST request and return response object
        public static HttpResponse postRequest(final Context context, final String uri,
                                               final ConnectionSettings settings, final Map headers, final String body, final Logger logger) throws IOException {
            final HttpURLConnection conn = openConnection(context, uri, settings, logger);
            if (conn != null) {
                // The method must be set before any output stream is opened, since it cannot
                // change once the connection starts.
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                applyHeaders(headers, conn);
                // Shared with putRequest; the two differ only in the method string.
                return sendAndReceive(body, conn);
            }
            return null;
        }

        // execute a PUT request and return response object
        public static HttpResponse putRequest(final Context context, final String uri,
                                              final ConnectionSettings settings, final Map headers, final String body, final Logger logger) throws IOException {
            final HttpURLConnection conn = openConnection(context, uri, settings, logger);
            if (conn != null) {
                conn.setRequestMethod("PUT");
                conn.setDoInput(true);
                applyHeaders(headers, conn);
                return sendAndReceive(body, conn);
            }
            return null;
        }

        // send POST/PUT request and receive response
        private static HttpResponse sendAndReceive(final String body, final HttpURLConnection conn) throws IOException {
            OutputStream outputStream = null;
            BufferedWriter writer = null;
            try {
                // A null or empty body sends no payload and leaves doOutput off. Otherwise
                // doOutput has to be set before getOutputStream, and the body is written as UTF-8.
                if (!TextUtils.isEmpty(body)) {
                    conn.setDoOutput(true);
                    outputStream = conn.getOutputStream();
                    writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                    writer.write(body);
                    writer.flush();
                }
                // connect does nothing further if getOutputStream has already connected;
                // getResponseCode then completes the exchange.
                conn.connect();
                final HttpResponse response = new HttpResponse();
                response.statusCode = conn.getResponseCode();
                response.headers = conn.getHeaderFields();
                // Same status rule as getResponse, but contentLength stays -1 and date stays null
                // on this path.
                if (response.statusCode == HttpURLConnection.HTTP_OK)
                    response.body = conn.getInputStream();
                else if (response.statusCode != HttpURLConnection.HTTP_MOVED_TEMP
                        && response.statusCode != HttpURLConnection.HTTP_NOT_MODIFIED)
                    response.body = conn.getErrorStream();
                return response;
            } finally {
                // Only the request side is closed here. The response body stays open for the
                // caller to close through HttpResponse.close, and the writer is closed first so
                // its buffer reaches the stream.
                StreamUtil.closeWriter(writer);
                StreamUtil.closeOutputStream(outputStream);
            }
        }

        //--------------------------------------< request configuration methods >---------------------------------------

        private static void applyHeaders(final Map headers, final HttpURLConnection conn) {
            // With a null map nothing is added, including the no-cache header and
            // setUseCaches(false) below.
            if (headers != null && conn != null) {
                final Set keySet = headers.keySet();
                // max-age=0 together with disabled caches asks for a fresh response instead of a
                // cached one on each request that passes headers.
                conn.addRequestProperty("Cache-Control", "max-age=0");
                conn.setUseCaches(false);
                for (final Iterator i = keySet.iterator(); i.hasNext(); ) {
                    final String headerField = (String) i.next();
                    // Each value must be a List of Strings. Any other shape throws
                    // ClassCastException and a missing list throws NullPointerException, and
                    // neither is caught by the callers.
                    for (final Iterator j = ((List) headers.get(headerField)).iterator(); j.hasNext(); ) {
                        final String headerValue = (String) j.next();
                        // Empty names or values are skipped. addRequestProperty appends, so two
                        // cookies under one name are both kept.
                        if (!TextUtils.isEmpty(headerField) && !TextUtils.isEmpty(headerValue)) {
                            conn.addRequestProperty(headerField, headerValue);
                        }
                    }
                }
            }
        }

        /**
         * Runs for every connection, so every request, GET included, carries Content-Type
         * application/json. The two http.* entries are sent as ordinary request headers.
         */
        private static void applyConfig(final HttpURLConnection conn, ConnectionSettings settings) {
            // Null settings fall back to the defaults: 15 s to connect and 25 s to read.
            if (settings == null) settings = new ConnectionSettings();
            conn.setConnectTimeout(settings.connectTimeout);
            conn.setReadTimeout(settings.readTimeout);
            conn.setRequestProperty("http.connection.stalecheck", Boolean.TRUE.toString());
            conn.setRequestProperty("http.protocol.expect-continue", Boolean.FALSE.toString());
            conn.setRequestProperty("Content-Type", "application/json");
        }

        //--------------------------------------< classes & interfaces >---------------------------------

        /**
         * Connection settings
         */
        public static class ConnectionSettings {
            /**
             * Timeouts are in milliseconds and are passed straight to HttpURLConnection, where 0
             * means wait without limit.
             */
            public int connectTimeout = 15000;
            public int readTimeout = 25000;
            public String keyStoreType = "BKS";
            public String[] pins = new String[0];
            /**
             * The https branch in openConnection is reached only with a positive maxRetries, a
             * non-empty keyStoreType, a non-null context and an https URI; the default -1 keeps it
             * off.
             */
            public int maxRetries = -1;
            public String extraHeader = null;
            public boolean trustAllCerts = false;
        }
    }
