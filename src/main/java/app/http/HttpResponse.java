/*
 * Holds one HTTP reply as HttpClient fills it: status, header map and an open body stream. Date
 * and cookie strings are parsed from the headers only when asked. The caller owns the body and
 * should call close.
 */
package app.http;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

public final class HttpResponse {

    //--------------------------------------< fields >---------------------------------

    public int statusCode = -1;
    /**
     * Stays null for 302, 304, or when the status could not be read.
     */
    public InputStream body = null;

    public Map headers = null;

    // extracted from HTTP header
    public String setCookie = null;
    public String date = null;
    public int contentLength = -1;

    //--------------------------------------< methods >--------------------------------

    public void close() {
        StreamUtil.closeQuietly(body);
        body = null;
        headers = null;
    }

    /**
     * Keeps only the first Set-Cookie value; after close the headers are null, so this does
     * nothing.
     */
    public void parseSetCookie() {
        if (headers != null) {
            final List header = (List) headers.get("Set-Cookie");
            if (header != null && header.size() > 0) {
                setCookie = (String) header.get(0);
            }
        }
    }

    public void parseDate() {
        if (headers != null) {
            final List header = (List) headers.get("Date");
            if (header != null && header.size() > 0) {
                date = (String) header.get(0);
            }
        }
    }
}
