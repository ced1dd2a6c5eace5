/*
 * Drives a session handshake over HTTP, using the passed Session as shared state. fetchSession
 * GETs the URL with the session's own request headers and, on HTTP 200, feeds the body and headers
 * back into the session. fetchSessionSite does a header-less GET that updates the session's site.
 * sendSignature POSTs with the session headers and returns the body. Each method appends "HTTP
 * <status>" to session.info, with -1 when no response came back, and closes any response it gets.
 */
package api;

import android.content.Context;
import android.util.Log;

import app.http.HttpClient;
import app.http.HttpResponse;
import app.http.StreamUtil;

import logging.AppLog;

import app.session.Session;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A service class to connect server by HTTP
 */
public abstract class SessionClient {

    /**
     * Read once when the class loads; if the property is unset this is null and the header becomes
     * "GovHKNoti null" through string concatenation.
     */
    private static final String USER_AGENT = System.getProperty("http.agent");

    //
    // getSession
    //

    /**
     * Send HTTP GET to request a session from Server
     * @param ctx           Application Context
     * @param nonce         Nonce for the session hash
     * @param httpUrl       HTTP Url for GET
     * @param session       Session instance to be set
     */
	public static void fetchSession(Context ctx, String nonce, String httpUrl, Session session) {
        AppLog.logger.debug(SessionClient.class, "getSession:" + httpUrl);
        Map reqProps;
        final StringBuilder infoExtra = new StringBuilder("session");
        // Stays -1 when HttpClient returns null, so the info line then reads "session HTTP -1".
        int statusCode = -1;
        // The session supplies the headers, and setUserAgent then puts its entry into this same
        // map.
        reqProps = session.getRequestProperties();
        setUserAgent(reqProps);
        final HttpResponse r = HttpClient.getResponse(ctx, httpUrl, AppLog.requestConfig, reqProps, AppLog.logger);
        if (r != null) {
            statusCode = r.statusCode;
            AppLog.logger.debug(SessionClient.class, "getSession Status:[" + statusCode + "]");
            if (statusCode == HttpURLConnection.HTTP_OK) {
                try {
                    // Only on HTTP 200 are parseKeys, sign and parseCookie run, in that order; an
                    // IOException while reading the body skips all three.
                    final String result = StreamUtil.readToString(r.body, AppLog.logger);
                    AppLog.logger.debug(SessionClient.class, "Result of converstion: [" + result + "]");
                    session.parseKeys(result);
                    session.sign(ctx, nonce);
                    session.parseCookie(r.headers);
                } catch (IOException e1) {
                    AppLog.logger.log(Log.WARN, SessionClient.class, "getSession cannot read body", e1);
                    // Appended without a leading newline, so it runs straight on from any earlier
                    // info text.
                    session.info += "getSession Exception : " + e1.getMessage();
                }
            }
            // cleanup:
            r.close();
        }
        // Runs for every outcome, including a null response or a non-200 status, so info always
        // gains one status line per call.
        session.info += "\n" + infoExtra + " HTTP " + statusCode;
    }

    /**
     * This sends HTTP 'GET' to Web to find out the WebSessionSite
     * @param ctx               Application Context
     * @param httpUrl           HTTP Url for GET
     * @param session           Session instance to be set with Site
     */
	public static void fetchSessionSite(Context ctx, String httpUrl, Session session) {
        AppLog.logger.debug(SessionClient.class, "getSessionSite:" + httpUrl);
        Map reqProps;
        final StringBuilder infoExtra = new StringBuilder("sessionSite");
        int statusCode = -1;
        // A fresh map rather than session.getRequestProperties(), so only the User-Agent goes with
        // this request.
        reqProps = new HashMap();
        setUserAgent(reqProps);
        final HttpResponse r = HttpClient.getResponse(ctx, httpUrl, AppLog.requestConfig, reqProps, AppLog.logger);

        if (r != null) {
            statusCode = r.statusCode;
            AppLog.logger.debug(SessionClient.class, "getSessionSite Status:[" + statusCode + "]");
            if (statusCode == HttpURLConnection.HTTP_OK) {
                try {
                    final String result = StreamUtil.readToString(r.body, AppLog.logger);
                    AppLog.logger.debug(SessionClient.class, "Result of converstion: [" + result + "]");
                    // The raw body text is handed to the session unparsed.
                    session.updateSessionSite(result);
                } catch (IOException e1) {
                	AppLog.logger.log(Log.WARN, SessionClient.class, "getSessionSite cannot read body", e1);
                    session.info += "getSession Exception : " + e1.getMessage();
                }
            }
            // cleanup:
            r.close();
        }
        session.info += "\n" + infoExtra + " HTTP " + statusCode;
    }

    //
    // sign
    //

    public static String sendSignature(Context context, String httpUrl, Session session) {
        AppLog.logger.debug(SessionClient.class, "sendSignature: " + httpUrl);
        // session.signature must be non-null here; otherwise this throws NullPointerException
        // before any request is made.
        AppLog.logger.debug(SessionClient.class, "sendSignature Sig Len: " + session.signature.length());
        HttpResponse r = null;
        Map reqProps;
        final StringBuilder infoExtra = new StringBuilder("session");
        int statusCode = -1;
        String res = null;
        // Sending signature
        try {
            reqProps = session.getRequestProperties();
            setUserAgent(reqProps);
            // The body is null, so only the session headers carry data in this POST.
            r = HttpClient.postRequest(context, httpUrl, AppLog.requestConfig, reqProps, null, AppLog.logger);
            if(r != null) {
                statusCode = r.statusCode;
                AppLog.logger.debug(SessionClient.class, "sendSignature Status:[" + statusCode + "]");
                // res stays null for any non-200 status, so only session.info tells a non-200
                // apart from a read failure.
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    res = StreamUtil.readToString(r.body, AppLog.logger);
                    AppLog.logger.debug(SessionClient.class, "Result of converstion: [" + res + "]");
                }
                // cleanup:
                r.close();
            }
        } catch (IOException e) {
            // A read failure leaves res null; the response is still closed.
            AppLog.logger.log(Log.WARN, SessionClient.class, "getSession cannot read body", e);
            if (r != null) r.close();
        }
        session.info += "\n" + infoExtra + " HTTP " + statusCode;
        return res;
    }

    private static void setUserAgent(Map props) {
        final List list = new ArrayList<String>();
        // For example, if http.agent is "abc", the header value becomes "GovHKNoti abc".
        final String ua = "GovHKNoti " + USER_AGENT;
        list.add(ua);
        // Each header value is a list of strings, and put replaces any User-Agent entry already in
        // the map.
        props.put("User-Agent", list);
        AppLog.logger.debug(SessionClient.class, "setUserAgent UA = " + ua);
    }
}
