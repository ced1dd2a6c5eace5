/*
 * Before each test an HttpServer starts on a loopback port, and after each test it stops. Its root
 * handler copies the method, Date, Authorization and body of each request into fields and answers
 * with replyStatus and replyBody. Tests call RestClient and then assert on those fields: request
 * signing, how error replies turn into ServerException codes, the If-Modified-Since header and a
 * reply cut off mid-body.
 */
package api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.Signature;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.http.HttpResponse;

/** Checks what RestClient puts on the wire, against a local server that records each request. */
@RunWith(RobolectricTestRunner.class)
public class RestClientTest {
    private HttpServer server;
    private String url;
    private String method, date, authorization, body;
    /**
     * Replies default to 200 with an empty JSON object; tests set these before a call, and since
     * every request overwrites the recorded fields, assertions see only the latest request.
     */
    private int replyStatus = 200;
    private String replyBody = "{}";

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; the URL at the end of setUp uses the one
        // actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            method = exchange.getRequestMethod();
            date = exchange.getRequestHeaders().getFirst("Date");
            authorization = exchange.getRequestHeaders().getFirst("Authorization");
            ByteArrayOutputStream in = new ByteArrayOutputStream();
            try (InputStream is = exchange.getRequestBody()) {
                // The request body is read in full before replying, so the recorded body is
                // complete when the client call returns.
                is.transferTo(in);
            }
            body = in.toString(StandardCharsets.UTF_8);
            byte[] out = replyBody.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(replyStatus, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/devices/f/7";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Checks an SHA256withRSA signature over text with the public half of keys; signatures are
     * Base64 without line breaks.
     */
    private static boolean verifies(KeyPair keys, String text, String signature) throws Exception {
        Signature v = Signature.getInstance("SHA256withRSA");
        v.initVerify(keys.getPublic());
        v.update(text.getBytes());
        return v.verify(Base64.decode(signature, Base64.NO_WRAP));
    }

    @Test
    public void signsMethodDateAndBody() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        KeyPair keys = CryptoUtils.generateKeyPair();
        JSONObject out = new JSONObject().put("lang", "en");
        replyBody = "{\"device-id\":\"7\"}";

        JSONObject reply = RestClient.putServerJson(ctx, url, "7", out, keys.getPrivate());

        assertEquals("7", reply.getString("device-id"));
        assertEquals("PUT", method);
        assertEquals(out.toString(), body);
        assertTrue(date.endsWith(" GMT"));
        // Authorization is keyId:signature; the limit of 2 splits only at the first colon.
        String[] auth = authorization.split(":", 2);
        assertEquals("7", auth[0]);
        // The signed text is method, Date header and body joined by newlines, e.g. PUT, the date,
        // then {"lang":"en"}.
        assertTrue(verifies(keys, "PUT\n" + date + "\n" + body, auth[1]));

        RestClient.getServer(ctx, url, "7", keys.getPrivate());
        assertEquals("GET", method);
        // A GET has no body, so its signed text ends with the newline after the date.
        assertTrue(verifies(keys, "GET\n" + date + "\n", authorization.split(":", 2)[1]));

        // without a key id the request goes out unsigned, with its Date only
        RestClient.postServer(ctx, url, null, out, keys.getPrivate());
        assertEquals("POST", method);
        assertNull(authorization);
        assertNotNull(date);
    }

    @Test
    public void serverCodesBecomeServerExceptions() {
        Context ctx = RuntimeEnvironment.getApplication();
        replyStatus = 401;
        replyBody = "{\"code\":401,\"message\":\"bad signature\"}";
        // A 401 keeps its own code only for the device-not-found message; another 401 message, and
        // a 200 whose body is not JSON, give -1.
        assertEquals(-1, getServerCode(ctx));
        replyBody = "{\"code\":401,\"message\":\"device ID not found\"}";
        assertEquals(401, getServerCode(ctx));
        replyStatus = 400;
        replyBody = "{\"code\":1234,\"message\":\"bad request\"}";
        // On other error statuses the code comes from the reply body, 1234 here, not from the HTTP
        // status.
        assertEquals(1234, getServerCode(ctx));
        replyStatus = 200;
        replyBody = "not json";
        assertEquals(-1, getServerCode(ctx));
    }

    private int getServerCode(Context ctx) {
        try {
            RestClient.getServer(ctx, url, null, null);
        } catch (ServerException e) {
            return e.code;
        }
        // 200 stands for a call that threw nothing.
        return 200;
    }

    @Test
    public void fetchIfModifiedSendsTheDate() {
        String[] seen = new String[1];
        // The more specific /since context takes these requests instead of the root handler.
        server.createContext("/since", exchange -> {
            seen[0] = exchange.getRequestHeaders().getFirst("If-Modified-Since");
            // A length of -1 sends the 304 with no body; RestClient returns it as a response
            // rather than throwing.
            exchange.sendResponseHeaders(304, -1);
            exchange.close();
        });
        String since = "Tue, 05 Mar 2024 09:07:03 GMT";
        HttpResponse r = RestClient.fetchIfModified(RuntimeEnvironment.getApplication(),
                url.replace("/api/devices/f/7", "/since"), since, null);
        assertEquals(304, r.statusCode);
        assertEquals(since, seen[0]);
    }

    @Test
    public void putServerReportsOtherUnauthorisedRepliesAsMinusOne() {
        Context ctx = RuntimeEnvironment.getApplication();
        replyStatus = 401;
        replyBody = "{\"code\":401,\"message\":\"bad signature\"}";
        // putServer maps these two 401 replies the same way as getServer.
        assertEquals(-1, putServerCode(ctx));
        replyBody = "{\"code\":401,\"message\":\"device ID not found\"}";
        assertEquals(401, putServerCode(ctx));
    }

    private int putServerCode(Context ctx) {
        try {
            RestClient.putServer(ctx, url, null, new JSONObject(), null);
        } catch (ServerException e) {
            return e.code;
        }
        return 200;
    }

    @Test
    public void aReplyCutOffMidBodyIsAFailure() {
        Context ctx = RuntimeEnvironment.getApplication();
        server.createContext("/cut", exchange -> {
            // Length 0 makes the reply chunked; throwing after the first bytes drops the
            // connection before the final chunk, so the body is incomplete.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("{}".getBytes(StandardCharsets.UTF_8));
            exchange.getResponseBody().flush();
            throw new IOException("connection dropped");
        });
        String cut = url.replace("/api/devices/f/7", "/cut");
        try {
            RestClient.getServer(ctx, cut, null, null);
            fail();
        } catch (ServerException e) {
            // GET and POST both report such a reply as code -1.
            assertEquals(-1, e.code);
        }
        try {
            RestClient.postServer(ctx, cut, null, new JSONObject(), null);
            fail();
        } catch (ServerException e) {
            assertEquals(-1, e.code);
        }
    }
}
