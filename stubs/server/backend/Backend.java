// Replacement of the app's HTTPS backend for tests and the start runner: server, routing, seed state and accounts.
package backend;

/*
 * Decisions on what the client leaves open:
 *  1. u, p and d travel in the query (form fields of a multipart body count too); the file part is
 *     `uploaded_file`.
 *  2. Names are kept lower-case and compared ignoring case; passwords compare ignoring case.
 *  3. Meme lists are newest first (descending id), 10 per page; `o` returns the memes with an id below o.
 *     userMemeFeed = the user's own memes and those of the users they follow; latestMemes = everyone's;
 *     userProfileFeed = all of `ul`'s memes. `liked` is always computed for `u`.
 *  4. Lists of names (usersLiked, userFollowers, userFollowing, usernames) are [{"name":…}]; usernames
 *     matches the trimmed text as a part of the name, ignoring case (the first query " " lists everyone).
 *  5. createUserVocPack answers {msg, id, update}; newLootcard {msg, cid}; uploadMeme {msg, id};
 *     tvEPG is the list in data/tv.json; whatSubjectsMod and moderate_iframe show the courses in the
 *     user's `mods`.
 *  6. Economy: bucksAdd grants 10 L-Bucks each time; bucksRedeem costs 30 and gives a random card of any
 *     type but 0, the key card stays; newLootcard gives the type-0 key card. No rate limits.
 *  7. Battles: each side's battle card is held by the battle from invite/accept and goes back to its owner
 *     at the end or on card-back; a buff card is used up when played; a drawn round gives no point;
 *     four rounds; round info only for rounds both have played; battleCardsUsed lists attacks only;
 *     card-back (expired battles only) returns both held cards and deletes the battle.
 *  8. Timetable: no BREAK rows; a day's entries are kept sorted by hour.
 *  9. Trades: newTransaction checks the cards, they move when redeemed (checked again); once only, not by
 *     the creator; checkTransaction answers the creator only.
 * 10. Chats come from data/chats.json; a chat that is not a group is named after the other member.
 *     chatMessages' o/l skip o and take l of the newest-first list.
 * 11. Badges are stored per user (seed); ads is 0 until enableAds.php.
 * 12. deleteUser removes the account only; its memes, comments and messages stay.
 * 13. The type of an uploaded meme comes from the file's first bytes (jpg, png, gif, mp4); no file = text.
 * 14. Reads the client makes without password (timetable, userVocPacks, userVocPack) stay open.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class Backend {

    static final Path DATA = Paths.get("stubs/server/data");
    /** Shared by every class loader of the JVM (Robolectric may load this class more than once). */
    private static final Map<Object, Object> JVM = System.getProperties();
    private static final AtomicLong CLOCK = new AtomicLong();
    private static final Map<String, Handler> ROUTES = new HashMap<>();

    static Map<String, JSONObject> users;
    static Map<String, byte[]> uploads;

    interface Handler { Object run(Req r) throws Exception; }

    private Backend() {}

    /** Starts the server once per JVM on app.example:443 (the address the hosts file gives), with the seed state. */
    public static void start() {
        synchronized (JVM) {
            if (JVM.containsKey("backend.reset")) return;
            try {
                seed();
                KeyStore ks = KeyStore.getInstance("PKCS12");
                char[] pass = "libropass".toCharArray();
                try (FileInputStream in = new FileInputStream("stubs/server/backend.p12")) { ks.load(in, pass); }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, pass);
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(kmf.getKeyManagers(), null, null);
                HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("app.example"), 443), 0);
                server.setHttpsConfigurator(new HttpsConfigurator(ssl));
                server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "backend"); t.setDaemon(true); return t; }));
                server.createContext("/", Backend::handle);
                server.start();
            } catch (Exception e) {
                throw new IllegalStateException("backend did not start", e);
            }
            JVM.put("backend.reset", (Runnable) Backend::seed);
            JVM.put("backend.clock", CLOCK);
            JVM.put("backend.user", (Function<String, String>) name -> { synchronized (Backend.class) { return String.valueOf(users.get(name)); } });
        }
    }

    /** Starts the server if needed and puts its state back to the seed (clock offset 0). */
    public static void reset() {
        start();
        ((Runnable) JVM.get("backend.reset")).run();
    }

    /** The server's clock runs this many milliseconds off the real one (e.g. -25 h makes what is done next look a day old). */
    public static void setClockOffset(long millis) {
        start();
        ((AtomicLong) JVM.get("backend.clock")).set(millis);
    }

    /** The server's record of the account (JSON text, "null" if there is none), e.g. to see what the app's requests left there. */
    public static String user(String name) {
        start();
        return ((Function<String, String>) JVM.get("backend.user")).apply(name);
    }

    static long now() { return Instant.now().toEpochMilli() + CLOCK.get(); }

    static String stamp(String pattern) { return new SimpleDateFormat(pattern).format(new Date(now())); }

    static synchronized void seed() {
        try {
            seedAll();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void seedAll() throws JSONException {
        CLOCK.set(0);
        users = new LinkedHashMap<>();
        uploads = new HashMap<>();
        for (JSONObject s : list((JSONArray) load("users.json"))) {
            JSONObject u = newUser(s.getString("name"), s.getString("password"));
            for (Iterator<String> k = s.keys(); k.hasNext(); ) { String key = k.next(); u.put(key, s.get(key)); }
            users.put(u.getString("name"), u);
        }
        Content.seed();
        Memes.seed();
        Cards.seed();
    }

    static {
        obj("login.php", r -> { r.user(); return ok(); });
        obj("register.php", r -> {
            String name = r.p("u").toLowerCase();
            check(!name.trim().isEmpty() && !r.p("p").isEmpty() && !users.containsKey(name));
            users.put(name, newUser(name, r.p("p")));
            return ok();
        });
        obj("changeUserPassword.php", r -> { JSONObject u = r.user(); check(!r.p("nP").isEmpty()); u.put("password", r.p("nP")); return ok(); });
        obj("deleteUser.php", r -> { users.remove(name(r.user())); return ok(); });
        obj("fcmTokenSet.php", r -> { r.user().put("token", r.p("t")); return ok(); });
        obj("fcmTokenRemove.php", r -> {
            for (JSONObject u : users.values()) if (u.optString("token").equals(r.p("t"))) u.remove("token");
            return ok();
        });
        obj("enableAds.php", r -> { r.user().put("ads", 1); return ok(); });
        obj("disableAds.php", r -> { r.user().put("ads", 0); return ok(); });
        obj("uploadPB.php", r -> {
            String name = name(r.user());
            check(r.file != null);
            uploads.put("/api/profilepics/" + name + ".png", r.file);
            return ok();
        });
        Content.routes();
        Memes.routes();
        Cards.routes();
    }

    static JSONObject newUser(String name, String password) throws JSONException {
        return new JSONObject().put("name", name).put("password", password).put("bucks", 0).put("cards", new JSONObject())
                .put("badges", "").put("ads", 0).put("mods", new JSONArray()).put("follows", new JSONArray())
                .put("timetable", new JSONArray("[[],[],[],[],[]]"));
    }

    // ---- HTTP ----

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Handler h = ROUTES.get(path.substring(path.lastIndexOf('/') + 1));
            Object out;
            String type;
            if (h != null) {
                Req r = new Req(ex);
                synchronized (Backend.class) { out = h.run(r); }
                type = out.toString().startsWith("<") ? "text/html; charset=utf-8" : "application/json; charset=utf-8";
            } else {
                out = file(path);
                type = contentType(path);
            }
            if (out == null) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = out instanceof byte[] ? (byte[]) out : out.toString().getBytes(UTF_8);
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
        } catch (Exception e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private static byte[] file(String path) throws IOException {
        synchronized (Backend.class) {
            if (uploads.containsKey(path)) return uploads.get(path);
        }
        Path f = DATA.resolve("www" + path);
        return Files.isRegularFile(f) ? Files.readAllBytes(f) : null;
    }

    private static String contentType(String path) {
        String ext = path.substring(path.lastIndexOf('.') + 1);
        switch (ext) {
            case "json": return "application/json; charset=utf-8";
            case "png": return "image/png";
            case "jpg": return "image/jpeg";
            case "gif": return "image/gif";
            case "mp4": return "video/mp4";
            case "mp3": return "audio/mpeg";
            case "pdf": return "application/pdf";
            default: return "text/html; charset=utf-8";
        }
    }

    /** The parameters of one request: the query, the text fields of a multipart body and its `uploaded_file`. */
    static final class Req {
        final Map<String, String> q = new HashMap<>();
        byte[] file;

        Req(HttpExchange ex) throws IOException {
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) for (String kv : query.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type == null || !type.startsWith("multipart/")) return;
            String body = new String(ex.getRequestBody().readAllBytes(), ISO_8859_1);
            for (String part : body.split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "")))) {
                int h = part.indexOf("\r\n\r\n");
                Matcher m = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(h < 0 ? "" : part.substring(0, h));
                if (!m.find()) continue;
                byte[] value = part.substring(h + 4, Math.max(h + 4, part.length() - 2)).getBytes(ISO_8859_1);
                if (m.group(1).equals("uploaded_file")) file = value;
                else q.putIfAbsent(m.group(1), new String(value, UTF_8));
            }
        }

        /** A required parameter. */
        String p(String k) {
            String v = q.get(k);
            check(v != null);
            return v;
        }

        String opt(String k) { return q.getOrDefault(k, ""); }

        int i(String k) { return Integer.parseInt(p(k).trim()); }

        /** The user named by u whose password is p; fails otherwise. */
        JSONObject user() throws JSONException {
            JSONObject u = users.get(p("u").toLowerCase());
            check(u != null && u.getString("password").equalsIgnoreCase(p("p")));
            return u;
        }
    }

    // ---- helpers of the areas ----

    /** Registers a request answering a JSON object; a failure answers {"msg":"FAIL"}. */
    static void obj(String name, Handler h) { route(name, h, "{\"msg\":\"FAIL\"}"); }

    /** Registers a request answering a JSON array; a failure answers []. */
    static void arr(String name, Handler h) { route(name, h, "[]"); }

    static void route(String name, Handler h, String failure) {
        ROUTES.put(name, r -> {
            try {
                return h.run(r);
            } catch (RuntimeException | JSONException e) {
                return failure;
            }
        });
    }

    static void check(boolean ok) {
        if (!ok) throw new IllegalStateException("FAIL");
    }

    static JSONObject ok() throws JSONException { return new JSONObject().put("msg", "OK"); }

    static String name(JSONObject user) throws JSONException { return user.getString("name"); }

    static Object load(String file) throws JSONException {
        try {
            return new JSONTokener(new String(Files.readAllBytes(DATA.resolve(file)), UTF_8)).nextValue();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static List<JSONObject> list(JSONArray a) throws JSONException {
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) l.add(a.getJSONObject(i));
        return l;
    }

    static boolean has(JSONArray a, Object v) throws JSONException {
        for (int i = 0; i < a.length(); i++) if (String.valueOf(a.get(i)).equalsIgnoreCase(String.valueOf(v))) return true;
        return false;
    }
}
