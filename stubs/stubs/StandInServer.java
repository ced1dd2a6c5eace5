/*
 * Stand-in for the app's back-end services, which can't be had here: the notification REST API
 * (devices, categories, messages), the static files (trash list, sources and their icons, server
 * status, banners, info documents), the version document and migrate check, the survey service
 * (list, spec, labels, captcha, submit) and the site-check service. One plain HTTP/1.1 server on
 * 127.0.0.1:18080 (the default of R.string.server_url) serves all of them, keeps its state in
 * memory, and sends every URL it hands out pointing at itself.
 *
 * It is written on a plain ServerSocket rather than com.sun.net.httpserver because that server
 * rewrites response header names ("Set-Cookie" -> "Set-cookie") and the app looks its headers up
 * by exact name (X-MNOT-Reactivated, Last-Modified, Set-Cookie, Date).
 *
 * Tests and the start command call start() (idempotent) and act as the operator and the push
 * service through addMessage, trashMessage, setVersionDocument and the readers below.
 */
package stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.imageio.ImageIO;

public class StandInServer {

    public static final int PORT = 18080;
    public static final String BASE = "http://127.0.0.1:" + PORT;
    static final String[] LANGS = {"en", "tc", "sc"};
    static final long MAX_CLOCK_SKEW = 15 * 60 * 1000L;
    static final long STARTED = System.currentTimeMillis() / 1000 * 1000;

    private static StandInServer instance;

    static final String OWNER = "stubs.StandInServer.owner";

    private final ServerSocket socket;
    private final String owner = Long.toHexString(System.nanoTime()) + "@" + System.identityHashCode(this);
    private final SecureRandom random = new SecureRandom();

    // state
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private long nextDeviceId = 100001;
    private final List<Category> categories = new ArrayList<>();
    private final List<Msg> messages = new ArrayList<>();
    private final List<String> trash = new ArrayList<>();
    private final List<String[]> sources = new ArrayList<>();   // id, icon, name_en, name_tc, name_sc
    private int sourcesVersion = 1;
    private JSONObject versionDocument;
    private long clockOffset;
    private final List<Survey> surveys = new ArrayList<>();
    private long surveysModified;
    private final Map<String, String> captchas = new HashMap<>();       // captcha session -> answer
    private String lastCaptchaAnswer;
    private final List<JSONObject> surveyAnswers = new ArrayList<>();
    private final Map<String, String[]> siteSessions = new HashMap<>(); // JSESSIONID -> {c, t1}
    private final Map<String, String> siteTokens = new HashMap<>();     // token -> device id

    static class Device {
        String id, token, lang, appId, model, osVersion, dailyMute = "", mute = "";
        PublicKey publicKey;
        final Map<String, String> values = new HashMap<>();
    }

    static class Category {
        String id, type, parent, seq, defaultValue;
        String[] names, descriptions;
    }

    static class Msg {
        String id, subject, body, type, source;
        long time;
    }

    static class Survey {
        String id;
        String[] titles; // en, zh_TW, zh_CN
        long start, end;
    }

    //--------------------------------------< start >---------------------------------------

    /**
     * Starts the server once and returns it. A new Robolectric sandbox loads this class again; its
     * first start() then takes the port over from the earlier copy (that sandbox's tests are
     * over), with fresh state, as the app in the new sandbox starts fresh too. The system
     * property OWNER names the copy that may keep the port.
     */
    public static synchronized StandInServer start() {
        if (instance == null) {
            try {
                instance = new StandInServer();
            } catch (Exception e) {
                throw new IllegalStateException("stand-in server cannot listen on " + BASE, e);
            }
        }
        return instance;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Stand-in server listening on " + BASE);
        Thread.sleep(Long.MAX_VALUE);
    }

    private StandInServer() throws IOException, InterruptedException {
        System.setProperty("java.awt.headless", "true");
        seed();
        System.setProperty(OWNER, owner);
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        for (int tries = 0; !s.isBound(); tries++) {
            try {
                s.bind(new java.net.InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 50);
            } catch (BindException e) {
                if (tries == 40) throw e;
                Thread.sleep(50);   // an earlier copy in this JVM is letting go
            }
        }
        s.setSoTimeout(200);
        socket = s;
        Thread acceptor = new Thread(this::acceptLoop, "stand-in-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void seed() {
        long now = System.currentTimeMillis();
        sources.add(new String[]{"WC", "wc.png", "Notify", "通知", "通知"});
        // senders of the app's built-in messages "-1" and "-2"
        sources.add(new String[]{"OGCMN0", "ogcmn0.png", "Notification service", "通知服務", "通知服务"});
        sources.add(new String[]{"MYG001", "myg001.png", "Site check", "網站檢查", "网站检查"});
        sources.add(new String[]{"WTR", "wtr.png", "Weather Desk", "天氣台", "天气台"});
        sources.add(new String[]{"TRN", "trn.png", "Transport Desk", "交通台", "交通台"});

        addCategory("10", "X", "0", "1", null, new String[]{"Alerts", "警報", "警报"});
        addCategory("11", "B", "10", "1", "T", new String[]{"Weather alerts", "天氣警報", "天气警报"});
        addCategory("12", "B", "10", "2", "T", new String[]{"Traffic alerts", "交通警報", "交通警报"});

        addMessageAt("1001", "Light rain this afternoon", "<p>Light rain is expected this afternoon. "
                + "Take an umbrella.</p>", "M", "WTR", now - 3 * 3600000L);
        JSONObject body = new JSONObject();
        try {
            body.put("body", new JSONArray()
                    .put(new JSONObject().put("type", "P").put("val", "The harbour road is closed for works until Friday."))
                    .put(new JSONObject().put("type", "I").put("val", BASE + "/images/roadworks.png").put("alt", "Map of the closed road"))
                    .put(new JSONObject().put("type", "A").put("val", BASE + "/docs/faq").put("alt", "Detour details")));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        addMessageAt("1002", "Harbour road closed", body.toString(), "M", "TRN", now - 2 * 3600000L);
        addMessageAt("1003", "Ferry timetable changed", "New ferry times apply from Monday.", "M", "TRN", now - 3600000L);

        Survey s = new Survey();
        s.id = "s1";
        s.titles = new String[]{"Service feedback", "服務意見", "服务意见"};
        s.start = now - 86400000L;
        s.end = now + 30 * 86400000L;
        surveys.add(s);
        surveysModified = now / 1000 * 1000;

        versionDocument = defaultVersionDocument();
    }

    private void addCategory(String id, String type, String parent, String seq, String value, String[] names) {
        Category c = new Category();
        c.id = id;
        c.type = type;
        c.parent = parent;
        c.seq = seq;
        c.defaultValue = value;
        c.names = names;
        c.descriptions = new String[]{names[0] + " on this device", names[1], names[2]};
        categories.add(c);
    }

    private JSONObject defaultVersionDocument() {
        try {
            JSONObject os = new JSONObject();
            for (int api = 21; api <= 36; api++) os.put(String.valueOf(api), "Y");
            return new JSONObject()
                    .put("app", "YOUR_APP_ID")
                    .put("latestappver", "1.0")
                    .put("minsupportappver", "1.0")
                    .put("appurl", new JSONObject().put("*", "market://details?id=hk.gov.solvalia.ogcmn"))
                    .put("supportos", os)
                    .put("newOsWarning", new JSONObject())
                    .put("decommissdetail", new JSONObject())
                    .put("ismigrate", "N")
                    .put("isdecommiss", "N")
                    .put("migrate", new JSONObject()
                            .put("migrateID", "hk.gov.solvalia.ogcmn2")
                            .put("migrateurl", BASE + "/docs/about")
                            .put("migratecheckurl", BASE + "/api/migrate/")
                            .put("migrateInstall", "")
                            .put("migrateiAMSmart", ""));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    //--------------------------------------< operator side >---------------------------------------

    /**
     * Stores a message (same subject in every language) and returns the data a push carries for
     * it, addressed to the newest registered device (device-id empty when none is registered).
     */
    public synchronized Map<String, String> addMessage(String id, String subject, String body, String type, String source) {
        Msg m = addMessageAt(id, subject, body, type, source, System.currentTimeMillis());
        String deviceId = "";
        for (String d : devices.keySet()) deviceId = d;
        Map<String, String> push = new HashMap<>();
        JSONObject names = new JSONObject();
        try {
            for (String l : LANGS) names.put(l, subject);
            push.put("custom", new JSONObject().put("subject", names).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        push.put("id", m.id);
        push.put("device-id", deviceId);
        push.put("timestamp", iso(m.time));
        push.put("message", m.body);
        push.put("type", m.type);
        push.put("source", m.source);
        return push;
    }

    private Msg addMessageAt(String id, String subject, String body, String type, String source, long time) {
        Msg m = new Msg();
        m.id = id;
        m.subject = subject;
        m.body = body;
        m.type = type;
        m.source = source;
        m.time = time;
        messages.add(m);
        return m;
    }

    /** Withdraws a message: it leaves the store and goes on the trash list. */
    public synchronized void trashMessage(String id) {
        messages.removeIf(m -> m.id.equals(id));
        if (!trash.contains(id)) trash.add(id);
    }

    public synchronized void setVersionDocument(JSONObject document) {
        versionDocument = document;
    }

    /** Moves the time the server reports at registration by the given milliseconds. */
    public synchronized void setClockOffset(long millis) {
        clockOffset = millis;
    }

    public synchronized int deviceCount() {
        return devices.size();
    }

    /** What the server holds for a device (token, lang, daily-mute, mute, app-id, and "cat." + id values), or null. */
    public synchronized Map<String, String> device(String id) {
        Device d = devices.get(id);
        if (d == null) return null;
        Map<String, String> r = new HashMap<>();
        r.put("id", d.id);
        r.put("token", d.token);
        r.put("lang", d.lang);
        r.put("daily-mute", d.dailyMute);
        r.put("mute", d.mute);
        r.put("app-id", d.appId);
        for (Map.Entry<String, String> e : d.values.entrySet()) r.put("cat." + e.getKey(), e.getValue());
        return r;
    }

    /** The answer of the captcha issued last (what a person would read off the image or hear). */
    public synchronized String lastCaptchaAnswer() {
        return lastCaptchaAnswer;
    }

    /** The last accepted survey submission: {"survey": id, "answers": the filled survey JSON}, or null. */
    public synchronized JSONObject lastSurveyAnswers() {
        return surveyAnswers.isEmpty() ? null : surveyAnswers.get(surveyAnswers.size() - 1);
    }

    //--------------------------------------< HTTP plumbing >---------------------------------------

    static class Request {
        String method, path, body;
        final Map<String, String> query = new HashMap<>();
        final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    }

    static class Reply {
        int code;
        String type;
        byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }

        Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    /** Ends a handler early with an error reply. */
    static class Fail extends Exception {
        final Reply reply;

        Fail(int code, String message) {
            super(message);
            reply = error(code, message);
        }
    }

    private void acceptLoop() {
        while (owner.equals(System.getProperty(OWNER))) {
            try {
                Socket client = socket.accept();
                Thread t = new Thread(() -> serve(client), "stand-in-request");
                t.setDaemon(true);
                t.start();
            } catch (SocketTimeoutException e) {
                // look at OWNER again
            } catch (IOException e) {
                break;
            }
        }
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    private void serve(Socket client) {
        try (Socket c = client) {
            InputStream in = new BufferedInputStream(c.getInputStream());
            OutputStream out = c.getOutputStream();
            Request r = read(in, out);
            if (r == null) return;
            Reply reply;
            try {
                reply = handle(r);
            } catch (Fail f) {
                reply = f.reply;
            } catch (Exception e) {
                e.printStackTrace();
                reply = error(500, String.valueOf(e));
            }
            write(out, reply);
        } catch (IOException e) {
            // client went away
        }
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') sb.append((char) b);
        }
        return b == -1 && sb.length() == 0 ? null : sb.toString();
    }

    private static Request read(InputStream in, OutputStream out) throws IOException {
        String first = line(in);
        if (first == null || first.isEmpty()) return null;
        String[] parts = first.split(" ");
        Request r = new Request();
        r.method = parts[0];
        String target = parts.length > 1 ? parts[1] : "/";
        int q = target.indexOf('?');
        r.path = q < 0 ? target : target.substring(0, q);
        if (q >= 0) {
            for (String pair : target.substring(q + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) r.query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        for (String h; (h = line(in)) != null && !h.isEmpty(); ) {
            int colon = h.indexOf(':');
            if (colon <= 0) continue;
            String name = h.substring(0, colon).trim(), value = h.substring(colon + 1).trim();
            String had = r.headers.get(name);
            r.headers.put(name, had == null ? value : had + ("Cookie".equalsIgnoreCase(name) ? "; " : ", ") + value);
        }
        if ("100-continue".equalsIgnoreCase(r.headers.get("Expect"))) {
            out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        }
        int length = r.headers.containsKey("Content-Length") ? Integer.parseInt(r.headers.get("Content-Length")) : 0;
        byte[] body = new byte[length];
        for (int n = 0; n < length; ) {
            int k = in.read(body, n, length - n);
            if (k < 0) break;
            n += k;
        }
        r.body = new String(body, StandardCharsets.UTF_8);
        return r;
    }

    private static void write(OutputStream out, Reply reply) throws IOException {
        StringBuilder h = new StringBuilder("HTTP/1.1 ").append(reply.code).append(' ')
                .append(reply.code == 200 ? "OK" : "Status").append("\r\n");
        h.append("Date: ").append(httpDate(System.currentTimeMillis())).append("\r\n");
        h.append("Content-Type: ").append(reply.type).append("\r\n");
        h.append("Content-Length: ").append(reply.body.length).append("\r\n");
        h.append("Connection: close\r\n");
        for (Map.Entry<String, String> e : reply.headers.entrySet()) {
            h.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
        }
        h.append("\r\n");
        out.write(h.toString().getBytes(StandardCharsets.UTF_8));
        out.write(reply.body);
        out.flush();
    }

    static Reply json(int code, Object json) {
        return new Reply(code, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    static Reply error(int code, String message) {
        try {
            return json(code, new JSONObject().put("code", code).put("message", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static Reply html(int code, String title, String bodyHtml) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + bodyHtml + "</body></html>";
        return new Reply(code, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    //--------------------------------------< routing >---------------------------------------

    private synchronized Reply handle(Request r) throws Exception {
        String p = r.path, m = r.method;
        if (p.equals("/api/devices/f/") && (m.equals("POST") || m.equals("PUT"))) return registerDevice(r);
        if (p.startsWith("/api/devices/f/") && m.equals("PUT")) return updateDevice(r, p.substring("/api/devices/f/".length()));
        if (p.equals("/api/categories/") && m.equals("GET")) return getCategories(r);
        if (p.equals("/api/categories/") && m.equals("PUT")) return putCategories(r);
        if (p.equals("/api/messages/") && m.equals("GET")) return getMessages(r);
        if (p.startsWith("/api/messages/") && m.equals("GET")) return getMessage(r, p.substring("/api/messages/".length()));
        if (p.startsWith("/api/migrate/") && m.equals("GET")) return migrateCheck(r, p.substring("/api/migrate/".length()));
        if (p.equals("/api/start") && m.equals("GET")) return siteStart();
        if (p.equals("/api/verify") && m.equals("POST")) return siteVerify(r);
        if (!m.equals("GET") && !p.startsWith("/surveys/submit/")) return error(405, "method not allowed");
        switch (p) {
            case "/trash/list-trash.json":
                return json(200, new JSONObject().put("trash_message_id", String.join(",", trash)));
            case "/sources/list-version.json":
                return json(200, new JSONObject().put("ver", sourcesVersion).put("survey_list", BASE + "/surveys/list.json"));
            case "/sources/list-sources.json":
                return listSources();
            case "/sources/version.json":
                return json(200, new JSONObject().put("ver", sourcesVersion));
            case "/banners/android.json":
                return json(200, new JSONObject().put("banner1", "banner1.png").put("link1", BASE + "/docs/about")
                        .put("banner2", "").put("link2", "").put("banner3", "").put("link3", ""));
            case "/version/android2.json":
                return json(200, versionDocument);
            case "/checkSite.json":
                return json(200, new JSONObject().put("url", BASE));
            case "/checkJsCookie":
                return checkJsCookie(r);
            case "/surveys/list.json":
                return listSurveys();
            case "/surveys/captcha/image":
            case "/surveys/captcha/audio":
                return captcha(p.endsWith("image"));
        }
        if (p.startsWith("/sources/images/")) {
            for (String[] s : sources) {
                if (p.endsWith("/" + s[1])) return image(64, 64, colourOf(s[0]), true, s[0]);
            }
        }
        if (p.startsWith("/banners/android/") && p.endsWith(".png")) return image(640, 160, new Color(0x1565C0), false, "Notify");
        if (p.startsWith("/images/") && p.endsWith(".png")) return image(320, 180, colourOf(p), false, null);
        if (p.startsWith("/docs/")) return doc(p.substring("/docs/".length()));
        if (p.startsWith("/surveys/submit/") && m.equals("POST")) return submitSurvey(r, p.substring("/surveys/submit/".length()));
        if (p.startsWith("/surveys/")) return surveyFile(p.substring("/surveys/".length()));
        return error(404, "not found");
    }

    //--------------------------------------< devices, categories, messages >---------------------------------------

    private Reply registerDevice(Request r) throws Exception {
        JSONObject in = body(r);
        String key = in.optString("public-key");
        if (key.isEmpty()) {
            // A token update before any registration (the app's PUT with an empty device id): no
            // device to update; the hash is that of a device with no categories.
            if (r.method.equals("PUT") && !in.optString("token").isEmpty()) {
                return json(200, new JSONObject().put("category-hash", categoryHash(null)));
            }
            throw new Fail(400, "public-key missing");
        }
        Device d = new Device();
        try {
            d.publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key)));
        } catch (Exception e) {
            throw new Fail(400, "public-key invalid");
        }
        d.token = in.optString("token");
        if (d.token.isEmpty()) throw new Fail(400, "token missing");
        d.lang = lang(in.optString("lang", "en"));
        d.appId = in.optString("app-id");
        d.model = in.optString("model");
        d.osVersion = in.optString("os-version");
        for (Category c : categories) {
            if (c.defaultValue != null) d.values.put(c.id, c.defaultValue);
        }
        d.id = String.valueOf(nextDeviceId++);
        devices.put(d.id, d);
        return json(200, new JSONObject().put("device-id", d.id).put("timestamp", iso(System.currentTimeMillis() + clockOffset))
                .put("categories", categoriesJson(d, d.lang)));
    }

    private Reply updateDevice(Request r, String id) throws Exception {
        Device d = authenticate(r, id);
        JSONObject in = body(r);
        String mute = in.optString("daily-mute", null);
        if (mute != null && !mute.isEmpty() && !mute.matches("\\d{4}-\\d{4}")) throw new Fail(400, "daily-mute invalid");
        if (in.has("lang")) d.lang = lang(in.getString("lang"));
        if (!in.optString("token").isEmpty()) d.token = in.getString("token");
        if (mute != null) d.dailyMute = mute;
        if (in.has("mute")) d.mute = in.getString("mute");
        if (in.has("os-version")) d.osVersion = in.getString("os-version");
        return json(200, new JSONObject().put("category-hash", categoryHash(d)));
    }

    private Reply getCategories(Request r) throws Exception {
        Device d = authenticate(r, null);
        // "since" asks for changes; the full list is always a correct answer to it.
        return json(200, new JSONObject().put("categories", categoriesJson(d, lang(r.query.getOrDefault("lang", d.lang)))));
    }

    private Reply putCategories(Request r) throws Exception {
        Device d = authenticate(r, null);
        JSONArray list = body(r).optJSONArray("categories");
        if (list == null) throw new Fail(400, "categories missing");
        Map<String, String> values = new HashMap<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            Category c = category(o.optString("id"));
            String v = o.optString("value");
            if (c == null || !"B".equals(c.type) || !(v.equals("T") || v.equals("F"))) {
                throw new Fail(400, "bad category " + o);
            }
            values.put(c.id, v);
        }
        d.values.putAll(values);
        return json(200, new JSONObject().put("category-hash", categoryHash(d)));
    }

    private Category category(String id) {
        for (Category c : categories) if (c.id.equals(id)) return c;
        return null;
    }

    private JSONArray categoriesJson(Device d, String lang) throws JSONException {
        int l = langIndex(lang);
        JSONArray a = new JSONArray();
        for (Category c : categories) {
            JSONObject o = new JSONObject().put("id", c.id).put("name", c.names[l]).put("type", c.type)
                    .put("description", c.descriptions[l]).put("seq", c.seq);
            if (c.parent != null) o.put("parent", c.parent);
            if (d.values.containsKey(c.id)) o.put("value", d.values.get(c.id));
            a.put(o);
        }
        return a;
    }

    /**
     * md5 hex of the text MessageJson.buildCategoryText makes: "OGCMN0\tT", then "\nid\tvalue" for
     * each category with a value, in id order (the order the app lists them in).
     */
    static String categoryHash(Device d) {
        StringBuilder text = new StringBuilder("OGCMN0\tT");
        if (d != null) {
            for (String id : new TreeMap<>(d.values).keySet()) {
                text.append('\n').append(id).append('\t').append(d.values.get(id));
            }
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Reply getMessages(Request r) throws Exception {
        Device d = authenticate(r, null);
        int l = langIndex(lang(r.query.getOrDefault("lang", d.lang)));
        int count = 100;
        try {
            count = Math.max(1, Math.min(100, Integer.parseInt(r.query.getOrDefault("count", "100"))));
        } catch (NumberFormatException ignored) {
        }
        List<Msg> sorted = new ArrayList<>(messages);
        sorted.sort((a, b) -> Long.compare(a.time, b.time));
        List<Msg> out;
        String start = r.query.get("start");
        if (start != null) {
            long since = parseIso(start);
            out = new ArrayList<>();
            // not older than start: the app sends start in whole seconds
            for (Msg m : sorted) if (m.time >= since && out.size() < count) out.add(m);
        } else {
            out = sorted.subList(Math.max(0, sorted.size() - count), sorted.size());
        }
        JSONArray a = new JSONArray();
        for (Msg m : out) {
            a.put(new JSONObject().put("id", m.id).put("subject", m.subject).put("type", m.type)
                    .put("message", m.body).put("source", m.source).put("timestamp", iso(m.time)));
        }
        JSONObject o = new JSONObject().put("messages", a);
        if (!out.isEmpty()) o.put("latest", iso(out.get(out.size() - 1).time));
        return json(200, o);
    }

    private Reply getMessage(Request r, String id) throws Exception {
        authenticate(r, null);
        for (Msg m : messages) {
            if (m.id.equals(id)) {
                return json(200, new JSONObject().put("subject", m.subject).put("message", m.body)
                        .put("type", m.type).put("timestamp", iso(m.time)));
            }
        }
        return error(404, "message not found");
    }

    /** The device counts as migrated once a device with the same push token registered under the new app's id. */
    private Reply migrateCheck(Request r, String id) throws Exception {
        Device d = authenticate(r, id);
        JSONObject migrate = versionDocument.optJSONObject("migrate");
        String newApp = migrate == null ? "" : migrate.optString("migrateID");
        boolean migrated = false;
        for (Device other : devices.values()) {
            migrated |= other != d && !newApp.isEmpty() && newApp.equals(other.appId) && other.token.equals(d.token);
        }
        return json(200, new JSONObject().put("success", String.valueOf(migrated)));
    }

    /**
     * Checks a request signed the way api/RestClient signs: "Authorization: id:base64" over
     * METHOD\nDate\nbody with the device's key, and the Date header near server time.
     */
    private Device authenticate(Request r, String pathId) throws Fail {
        String auth = r.headers.get("Authorization");
        int colon = auth == null ? -1 : auth.indexOf(':');
        String id = colon < 0 ? pathId : auth.substring(0, colon);
        Device d = id == null ? null : devices.get(id);
        if (d == null) throw new Fail(401, "device ID not found");
        if (colon < 0) throw new Fail(401, "signature missing");
        if (pathId != null && !pathId.equals(id)) throw new Fail(401, "device ID does not match");
        String date = r.headers.getOrDefault("Date", "");
        String text = r.method + "\n" + date + "\n" + r.body;
        if (!verify(d.publicKey, text, auth.substring(colon + 1))) throw new Fail(401, "signature invalid");
        long when;
        try {
            when = ZonedDateTime.parse(date, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
        } catch (Exception e) {
            throw new Fail(403, "Date header missing or unreadable");
        }
        if (Math.abs(System.currentTimeMillis() - when) > MAX_CLOCK_SKEW) throw new Fail(403, "Date too far from server time");
        return d;
    }

    static boolean verify(PublicKey key, String text, String base64Signature) {
        try {
            Signature s = Signature.getInstance("SHA256withRSA");
            s.initVerify(key);
            s.update(text.getBytes(StandardCharsets.UTF_8));
            return s.verify(Base64.getDecoder().decode(base64Signature.trim()));
        } catch (Exception e) {
            return false;
        }
    }

    private static JSONObject body(Request r) throws Fail {
        try {
            return new JSONObject(r.body);
        } catch (JSONException e) {
            throw new Fail(400, "body is not a JSON object");
        }
    }

    private static String lang(String l) throws Fail {
        if (langIndex(l) < 0) throw new Fail(400, "lang must be en, tc or sc");
        return l;
    }

    private static int langIndex(String l) {
        for (int i = 0; i < LANGS.length; i++) if (LANGS[i].equals(l)) return i;
        return -1;
    }

    //--------------------------------------< files >---------------------------------------

    private Reply listSources() throws JSONException {
        JSONArray a = new JSONArray();
        for (String[] s : sources) {
            a.put(new JSONObject().put("id", s[0]).put("icon", s[1]).put("name_en", s[2]).put("name_tc", s[3]).put("name_sc", s[4]));
        }
        return json(200, new JSONObject().put("sources", a));
    }

    /** Info documents; the app asks for them by names from its string resources (about, copyright, ...). */
    private Reply doc(String name) {
        String[][] docs = {
                {"about", "About", "<p>Notify brings messages from public service desks to this device.</p>"
                        + "<p>Questions: <a href=\"mailto:help@notify.example\">help@notify.example</a></p>"},
                {"copyright", "Copyright", "<p>All content is provided by the service desks named in each message.</p>"},
                {"policy", "Privacy policy", "<p>The service keeps a device number, a push token, the chosen "
                        + "language and categories. Nothing else is collected.</p>"},
                {"disclaimer", "Disclaimer", "<p>Messages are given for information only.</p>"},
                {"faq", "Frequently asked questions", "<p><b>How do I pick categories?</b> Open Settings, then "
                        + "Message categories.</p><p><b>How do I stop sounds at night?</b> Set a daily mute period.</p>"}};
        for (String[] d : docs) {
            if (name.startsWith(d[0])) return html(200, d[1], d[2]);
        }
        return html(404, "Not found", "<p>No document " + name + "</p>");
    }

    private static Color colourOf(String key) {
        Color[] palette = {new Color(0x2E7D32), new Color(0xC62828), new Color(0x6A1B9A), new Color(0xEF6C00), new Color(0x00838F)};
        return palette[Math.abs(key.hashCode()) % palette.length];
    }

    /** A PNG of one solid shape (oval or rectangle), with an optional word on it. */
    static Reply image(int w, int h, Color colour, boolean oval, String word) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(colour);
        if (oval) g.fillOval(0, 0, w, h); else g.fillRect(0, 0, w, h);
        if (word != null) {
            g.setColor(Color.WHITE);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, h / 4));
            g.drawString(word, (w - g.getFontMetrics().stringWidth(word)) / 2, h / 2 + h / 10);
        }
        g.dispose();
        return new Reply(200, "image/png", png(img)).header("Last-Modified", httpDate(STARTED));
    }

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    //--------------------------------------< surveys and captcha >---------------------------------------

    /** start and end in the server's timestamp form, as util.DateFormats.dateFormat reads them. */
    private Reply listSurveys() throws JSONException {
        JSONArray a = new JSONArray();
        for (Survey s : surveys) {
            a.put(new JSONObject().put("id", s.id).put("start", iso(s.start)).put("end", iso(s.end))
                    .put("title_en", s.titles[0]).put("title_zh_TW", s.titles[1]).put("title_zh_CN", s.titles[2])
                    .put("host", BASE + "/surveys")
                    .put("acaptcha", BASE + "/surveys/captcha/audio")
                    .put("vcaptcha", BASE + "/surveys/captcha/image")
                    .put("submit", BASE + "/surveys/submit/" + s.id));
        }
        return json(200, a).header("Last-Modified", httpDate(surveysModified));
    }

    private Survey survey(String id) {
        for (Survey s : surveys) if (s.id.equals(id)) return s;
        return null;
    }

    /**
     * <id>-spec.json: the form's fields as a JSON schema of one object; <id>-label-<en|zh_TW|zh_CN>.json:
     * {"title", "<field>": {"title", "enum": {value: text}}} (the shapes assets/app.js reads).
     */
    private Reply surveyFile(String name) throws JSONException {
        int dash = name.indexOf('-');
        Survey s = dash < 0 ? null : survey(name.substring(0, dash));
        if (s == null) return error(404, "not found");
        String rest = name.substring(dash + 1);
        if (rest.equals("spec.json")) {
            return json(200, new JSONObject().put("id", s.id).put("type", "object")
                    .put("properties", new JSONObject()
                            .put("rating", new JSONObject().put("type", "string").put("enum", new JSONArray().put("good").put("fair").put("poor")))
                            .put("comment", new JSONObject().put("type", "string").put("maxLength", 500)))
                    .put("required", new JSONArray().put("rating")));
        }
        String[][] labels = {
                {"label-en.json", "How do you rate the service?", "Good", "Fair", "Poor", "Any comments?"},
                {"label-zh_TW.json", "你覺得服務如何？", "好", "一般", "差", "其他意見？"},
                {"label-zh_CN.json", "你觉得服务如何？", "好", "一般", "差", "其他意见？"}};
        for (int i = 0; i < labels.length; i++) {
            String[] l = labels[i];
            if (rest.equals(l[0])) {
                return json(200, new JSONObject().put("title", s.titles[i])
                        .put("rating", new JSONObject().put("title", l[1])
                                .put("enum", new JSONObject().put("good", l[2]).put("fair", l[3]).put("poor", l[4])))
                        .put("comment", new JSONObject().put("title", l[5])));
            }
        }
        return error(404, "not found");
    }

    /** A new challenge per request, tied to its session cookie: the digits drawn on a PNG, or beeped in a WAV. */
    private Reply captcha(boolean visual) throws IOException {
        StringBuilder answer = new StringBuilder();
        for (int i = 0; i < 4; i++) answer.append(random.nextInt(10));
        String sid = Long.toHexString(random.nextLong());
        captchas.put(sid, answer.toString());
        lastCaptchaAnswer = answer.toString();
        Reply reply = new Reply(200, visual ? "image/png" : "audio/wav", visual ? captchaImage(answer.toString()) : captchaAudio(answer.toString()));
        return reply.header("Set-Cookie", "CAPTCHAID=" + sid + "; Path=/surveys");
    }

    private byte[] captchaImage(String answer) throws IOException {
        BufferedImage img = new BufferedImage(240, 96, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xF5F5DC));
        g.fillRect(0, 0, 240, 96);
        g.setColor(Color.GRAY);
        g.setStroke(new BasicStroke(2));
        for (int i = 0; i < 6; i++) g.drawLine(random.nextInt(240), random.nextInt(96), random.nextInt(240), random.nextInt(96));
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 56));
        for (int i = 0; i < answer.length(); i++) {
            g.drawString(answer.substring(i, i + 1), 24 + i * 52, 66 + random.nextInt(12) - 6);
        }
        g.dispose();
        return png(img);
    }

    /** 8 kHz 8-bit mono WAV: each digit is that many short beeps (0 = ten), digits apart by a pause. */
    static byte[] captchaAudio(String answer) {
        final int rate = 8000;
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        tone(pcm, rate, 0, 300);
        for (char c : answer.toCharArray()) {
            int beeps = c == '0' ? 10 : c - '0';
            for (int i = 0; i < beeps; i++) {
                tone(pcm, rate, 880, 90);
                tone(pcm, rate, 0, 110);
            }
            tone(pcm, rate, 0, 700);
        }
        byte[] data = pcm.toByteArray();
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        wav.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
        le(wav, 36 + data.length, 4);
        wav.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        le(wav, 16, 4);
        le(wav, 1, 2);      // PCM
        le(wav, 1, 2);      // mono
        le(wav, rate, 4);
        le(wav, rate, 4);   // bytes per second
        le(wav, 1, 2);      // block align
        le(wav, 8, 2);      // bits per sample
        wav.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
        le(wav, data.length, 4);
        wav.writeBytes(data);
        return wav.toByteArray();
    }

    private static void tone(ByteArrayOutputStream out, int rate, int hz, int ms) {
        int n = rate * ms / 1000;
        for (int i = 0; i < n; i++) {
            out.write(hz == 0 ? 128 : (int) (128 + 100 * Math.sin(2 * Math.PI * hz * i / rate)));
        }
    }

    private static void le(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) out.write((value >> (8 * i)) & 0xff);
    }

    /**
     * Checks the captcha answer of the session named by the cookie (each challenge is good for
     * one try), then stores the filled survey. 200 + {"message": text} (what util.Codec.decode
     * reads) when accepted, 403 on a wrong answer.
     */
    private Reply submitSurvey(Request r, String id) throws Exception {
        Survey s = survey(id);
        if (s == null) return error(404, "no survey " + id);
        String expected = captchas.remove(cookie(r, "CAPTCHAID"));
        String[] decoded = decodeSubmission(r.body);   // {answer, siteKey}
        if (expected == null || decoded == null || !expected.equals(decoded[0].trim())) {
            return new Reply(403, "text/plain; charset=utf-8", "wrong answer".getBytes(StandardCharsets.UTF_8));
        }
        JSONObject answers;
        try {
            answers = new JSONObject(new String(Base64.getDecoder().decode(decoded[1].trim()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return error(400, "answers are not Base64 of a JSON object");
        }
        surveyAnswers.add(new JSONObject().put("survey", id).put("answers", answers));
        String text = "Your answers were received (reference " + id.toUpperCase(Locale.US) + "-" + surveyAnswers.size() + ").";
        return json(200, new JSONObject().put("message", text));
    }

    /** The body util.Codec.encode makes: {"answer": typed answer, "data": Base64 of the filled survey JSON}. */
    static String[] decodeSubmission(String body) {
        try {
            JSONObject o = new JSONObject(body);
            return new String[]{o.getString("answer"), o.getString("data")};
        } catch (JSONException e) {
            return null;
        }
    }

    private static String cookie(Request r, String name) {
        String all = r.headers.get("Cookie");
        if (all == null) return null;
        for (String part : all.split(";")) {
            part = part.trim();
            if (part.startsWith(name + "=")) return part.substring(name.length() + 1);
        }
        return null;
    }

    //--------------------------------------< site check >---------------------------------------

    private Reply siteStart() throws JSONException {
        String sid = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        byte[] c = new byte[24];
        random.nextBytes(c);
        String[] session = {Base64.getEncoder().encodeToString(c), String.valueOf(System.currentTimeMillis())};
        siteSessions.put(sid, session);
        return json(200, new JSONObject().put("c", session[0]).put("t1", session[1]))
                .header("Set-Cookie", "JSESSIONID=" + sid + "; Path=/; HttpOnly");
    }

    /**
     * /api/verify?d=<device>&t1=<t1>&h=<hash>: the session (cookie or sessionID header) must hold
     * that t1; header s must be the device key's signature of the session's c; h (and header hash)
     * must be sha256-base64url of "HASH_SALT_PLACEHOLDER" + s + d + t1 (app/session/Session.sign).
     */
    private Reply siteVerify(Request r) throws Exception {
        String sid = cookie(r, "JSESSIONID");
        if (sid == null) sid = r.headers.get("sessionID");
        String[] session = sid == null ? null : siteSessions.remove(sid);
        if (session == null) return error(401, "no session");
        String deviceId = r.query.getOrDefault("d", ""), t1 = r.query.getOrDefault("t1", "");
        Device d = devices.get(deviceId);
        if (d == null) return error(401, "device ID not found");
        if (!session[1].equals(t1)) return error(401, "t1 does not match the session");
        String s = r.headers.getOrDefault("s", "");
        if (!verify(d.publicKey, session[0], s)) return error(401, "signature invalid");
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(("HASH_SALT_PLACEHOLDER" + s + deviceId + t1).getBytes(StandardCharsets.UTF_8));
        String hash = Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        if (!hash.equals(r.query.get("h")) || !hash.equals(r.headers.getOrDefault("hash", hash))) {
            return error(401, "hash invalid");
        }
        String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        siteTokens.put(token, deviceId);
        return json(200, new JSONObject().put("token", token).put("statusCode", "0"));
    }

    private Reply checkJsCookie(Request r) {
        String deviceId = siteTokens.get(r.query.getOrDefault("token", ""));
        if (deviceId == null) return html(403, "Check failed", "<p>This link is not valid or has expired.</p>");
        return html(200, "Check passed", "<p>This app on device " + deviceId + " is genuine and talks to the real service.</p>");
    }

    //--------------------------------------< dates >---------------------------------------

    /** Server timestamps: yyyyMMdd'T'HHmmss.SSS'Z' in UTC (api/ApiDateUtils isoDateFormat). */
    static String iso(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    static long parseIso(String text) throws Fail {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return f.parse(text).getTime();
        } catch (Exception e) {
            throw new Fail(400, "start must look like 20240305T090703.000Z");
        }
    }

    static String httpDate(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(millis));
    }
}
