// Stand-in for the app's music service, used when running the app here. Serves http on 127.0.0.1:80 for
// api.music-service.example (JSON API), a3.media-cdn.example (images) and api.music-stream.example (audio),
// dispatching on the Host header, and https on 127.0.0.1:443 with the same routes. Contract: api-contract.md.
package musicstub;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry points: {@link #startOnce()} (once per JVM, from any class loader), {@link #main}, {@link #events()}.
 * System properties: musicstub.data (seed file, default stubs/musicstub-data.json), musicstub.keystore (PKCS12,
 * password "musicstub", default stubs/musicstub.p12); musicstub.started is set once the servers run and
 * musicstub.events holds the received events (one JSON object per line).
 */
public final class MusicServiceStub {
    static final String CDN_HOST = "a3.media-cdn.example", STREAM_HOST = "api.music-stream.example";
    /** A string literal is interned, so this is one monitor for copies of this class in every class loader. */
    private static final String LOCK = "musicstub.lock";
    private static final String STARTED = "musicstub.started", EVENTS = "musicstub.events";
    private static final Pattern IMAGE_FILE = Pattern.compile("(.+)-(\\d{1,4})x(\\d{1,4})\\.jpg");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
    private static Store store;

    private MusicServiceStub() {
    }

    /** Starts both servers unless some class loader of this JVM already did; returns once they listen. */
    public static void startOnce() {
        synchronized (LOCK) {
            if (System.getProperty(STARTED) != null) return;
            Throwable[] failure = new Throwable[1];
            // Started from a daemon thread, the servers' dispatcher threads are daemons too and never keep a JVM alive.
            Thread starter = new Thread(() -> {
                try {
                    start();
                } catch (Throwable e) {
                    failure[0] = e;
                }
            }, "musicstub-start");
            starter.setDaemon(true);
            starter.start();
            try {
                starter.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("interrupted while starting the music service stub", e);
            }
            if (failure[0] != null) throw new IllegalStateException("music service stub failed to start", failure[0]);
            System.setProperty(STARTED, "true");
        }
    }

    public static void main(String[] args) throws InterruptedException {
        startOnce();
        System.out.println("music service stub: http on 127.0.0.1:80, https on 127.0.0.1:443");
        Thread.currentThread().join();
    }

    /** The event objects received by POST /events so far, oldest first (from whichever class loader runs the server). */
    public static List<JSONObject> events() {
        List<JSONObject> list = new ArrayList<>();
        for (String line : System.getProperty(EVENTS, "").split("\n")) {
            try {
                if (!line.isEmpty()) list.add(new JSONObject(line));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return list;
    }

    public static void clearEvents() {
        synchronized (LOCK) {
            System.setProperty(EVENTS, "");
        }
    }

    private static void start() throws Exception {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        String data = System.getProperty("musicstub.data", "stubs/musicstub-data.json");
        store = new Store(new JSONObject(new String(Files.readAllBytes(Paths.get(data)), StandardCharsets.UTF_8)));
        char[] password = "musicstub".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("musicstub.keystore", "stubs/musicstub.p12")))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(kmf.getKeyManagers(), null, null);
        // JSSE reads its list of named curves once, on the first engine. Under Robolectric the Conscrypt provider stands
        // first and rejects the binary curves of that list, so the list is read with the JDK's own providers.
        Provider[] providers = Security.getProviders();
        for (Provider provider : providers) Security.removeProvider(provider.getName());
        for (Provider provider : providers) if (provider.getClass().getModule().isNamed()) Security.addProvider(provider);
        try {
            tls.createSSLEngine();
        } finally {
            for (Provider provider : Security.getProviders()) Security.removeProvider(provider.getName());
            for (Provider provider : providers) Security.addProvider(provider);
        }

        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        ExecutorService pool = Executors.newFixedThreadPool(16, r -> {
            Thread t = new Thread(r, "musicstub-worker");
            t.setDaemon(true);
            return t;
        });
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 64);
        HttpsServer https;
        try {
            https = HttpsServer.create(new InetSocketAddress(loopback, 443), 64);
        } catch (IOException e) {
            http.stop(0);
            throw e;
        }
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        for (HttpServer server : List.of(http, https)) {
            server.createContext("/", MusicServiceStub::handle);
            server.setExecutor(pool);
            server.start();
        }
    }

    // ---------------------------------------------------------------- dispatch

    private static void handle(HttpExchange ex) {
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(java.util.Locale.ROOT);
            List<String> path = segments(ex.getRequestURI().getRawPath());
            if (host.equals(CDN_HOST)) cdn(ex, path);
            else if (host.equals(STREAM_HOST)) stream(ex, path);
            else api(ex, path);
        } catch (Store.Fail f) {
            try {
                send(ex, f.status, "application/json; charset=utf-8", f.payload().toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    private static void api(HttpExchange ex, List<String> path) throws IOException {
        JSONObject out;
        int status = 200;
        try {
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            JSONObject body;
            try {
                body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            } catch (JSONException e) {
                throw new Store.Fail(400, "7078", "The body is not a JSON object");
            }
            out = route(ex.getRequestMethod(), path, query(ex.getRequestURI().getRawQuery()),
                    ex.getRequestHeaders().getFirst("X-HD-Token"), body);
        } catch (Store.Fail f) {
            status = f.status;
            out = f.payload();
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 400;
            out = new Store.Fail(400, "7020", "Internal error: " + e).payload();
        }
        send(ex, status, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The API routes of api-contract.md section 2 (same on http and https). */
    private static JSONObject route(String method, List<String> p, Map<String, String> q, String token, JSONObject body) {
        int n = p.size();
        String a = n > 0 ? p.get(0) : "", b = n > 1 ? p.get(1) : "", c = n > 2 ? p.get(2) : "", d = n > 3 ? p.get(3) : "";
        boolean get = method.equals("GET"), post = method.equals("POST"), del = method.equals("DELETE");
        Store s = store;
        switch (a) {
            case "users":
                if (n == 2 && post && b.equals("register")) return s.register(body);
                if (n == 2 && get) return s.getUser(b);
                if (n == 2 && post) return s.editUser(token, b, body);
                if (n == 2 && del) return s.deleteUser(token, b);
                if (n == 3 && get && c.equals("playlists")) return s.userPlaylists(b);
                if (n == 3 && get && c.equals("following")) return s.following(b);
                if (n == 3 && get && c.equals("followers")) return s.followers(b);
                if (n == 3 && post && c.equals("following")) return s.follow(token, b, body);
                if (n == 4 && del && c.equals("following")) return s.unfollow(token, b, d);
                if (n >= 4 && c.equals("likes") && (d.equals("tracks") || d.equals("playlists"))) {
                    boolean track = d.equals("tracks");
                    if (n == 4 && get) return track ? s.likedTracks(b, Store.page(q)) : s.likedPlaylists(b);
                    if (n == 4 && post) return s.like(token, b, track, body);
                    if (n == 5 && del) return s.unlike(token, b, track, p.get(4));
                }
                break;
            case "tracks":
                if (n == 1 && get) return s.tracks(q);
                if (n == 2 && get) return s.getTrack(b);
                break;
            case "sets":
                if (n >= 2 && get && b.equals("dynamic")) return s.trackSet(String.join(" ", p.subList(2, n)));
                break;
            case "playlists":
                if (n == 1 && get) return s.playlistList(q);
                if (n == 1 && post) return s.createPlaylist(token, body);
                if (n == 2 && get) return s.getPlaylist(b);
                if (n == 2 && post) return s.editPlaylist(token, b, body);
                if (n == 2 && del) return s.deletePlaylist(token, b);
                if (n == 3 && get && c.equals("tracks")) return s.playlistTracks(b, q);
                if (n == 3 && post && c.equals("tracks")) return s.addTrack(token, b, body);
                break;
            case "smartlists":
                if (n == 1 && get) return s.smartlists();
                break;
            case "posts":
                if (n >= 2 && get) return s.getPost(String.join("/", p.subList(1, n)));
                break;
            case "search":
                if (get) return s.search(String.join("/", p.subList(1, n)), q);
                break;
            case "meta":
                if (n == 2 && get && b.equals("genres")) return s.genres();
                break;
            case "genie":
                if (n == 1 && get) return s.genie(null);
                if (n == 2 && get) return b.equals("recommendation") ? s.recommendation() : s.genie(b);
                break;
            case "auth":
                if (n == 3 && get && b.equals("validate")) return s.validate(token, c);
                if (n == 3 && post && b.equals("login") && c.equals("app")) return s.login(body);
                if (n == 4 && post && b.equals("login") && c.equals("app") && d.equals("facebook")) return s.facebookLogin(body);
                if (n == 2 && post && b.equals("request-password-reset")) return s.resetPassword(body);
                break;
            case "events":
                if (n == 1 && post) return recordEvents(body);
                break;
            case "uploads":
                if (n == 2 && post) {
                    String key = s.uploadKey(b, token, body);
                    s.putImage(key, Media.decode(Store.str(body, "image")));
                    return Store.obj("success", true, "url", "http://" + CDN_HOST + "/" + key + "-500x500.jpg");
                }
                break;
            default:
                break;
        }
        throw new Store.Fail(404, "7020", "No route for " + method + " /" + String.join("/", p));
    }

    private static JSONObject recordEvents(JSONObject body) {
        JSONArray events = body.optJSONArray("events");
        StringBuilder lines = new StringBuilder();
        for (int i = 0; events != null && i < events.length(); i++) {
            JSONObject e = events.optJSONObject(i);
            if (e != null) lines.append(e).append('\n');
        }
        synchronized (LOCK) {
            System.setProperty(EVENTS, System.getProperty(EVENTS, "") + lines);
        }
        return Store.obj("success", true, "received", events == null ? 0 : events.length());
    }

    /** GET/HEAD /<route>/<id>-<w>x<h>.jpg: the upload scaled to w x h, else a placeholder for known items. */
    private static void cdn(HttpExchange ex, List<String> path) throws IOException {
        Matcher m = path.size() == 2 ? IMAGE_FILE.matcher(path.get(1)) : null;
        if (m == null || !m.matches() || !isGetOrHead(ex) || !store.known(path.get(0), m.group(1))) {
            notFound(ex);
            return;
        }
        int w = Integer.parseInt(m.group(2)), h = Integer.parseInt(m.group(3));
        if (w < 1 || h < 1 || w > 3000 || h > 3000) {
            notFound(ex);
            return;
        }
        String id = m.group(1);
        send(ex, 200, "image/jpeg", Media.jpeg(store.image(path.get(0) + "/" + id), id, w, h));
    }

    /** GET/HEAD /tracks/<id>/stream: a short WAV for playable tracks (Range supported), else 404. */
    private static void stream(HttpExchange ex, List<String> path) throws IOException {
        if (path.size() != 3 || !path.get(0).equals("tracks") || !path.get(2).equals("stream") || !isGetOrHead(ex)
                || !store.playable(path.get(1))) {
            notFound(ex);
            return;
        }
        byte[] wav = Media.wav(path.get(1));
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        Matcher m = RANGE.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
        if (m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
            int len = wav.length, from, to;
            if (m.group(1).isEmpty()) {
                from = Math.max(0, len - Integer.parseInt(m.group(2)));
                to = len - 1;
            } else {
                from = Integer.parseInt(m.group(1));
                to = m.group(2).isEmpty() ? len - 1 : Math.min(len - 1, Integer.parseInt(m.group(2)));
            }
            if (from >= len || from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
                send(ex, 416, "text/plain", new byte[0]);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
            send(ex, 206, "audio/wav", java.util.Arrays.copyOfRange(wav, from, to + 1));
            return;
        }
        send(ex, 200, "audio/wav", wav);
    }

    // ---------------------------------------------------------------- HTTP helpers

    private static boolean isGetOrHead(HttpExchange ex) {
        return ex.getRequestMethod().equals("GET") || ex.getRequestMethod().equals("HEAD");
    }

    private static void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, "text/plain; charset=utf-8", "Not found\n".getBytes(StandardCharsets.UTF_8));
    }

    /** Sends the response with Content-Length; HEAD gets the headers only. */
    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
        }
    }

    /** Non-empty path segments, each percent-decoded ("+" stays a plus). */
    private static List<String> segments(String rawPath) {
        List<String> list = new ArrayList<>();
        for (String seg : (rawPath == null ? "" : rawPath).split("/"))
            if (!seg.isEmpty()) list.add(decode(seg.replace("+", "%2B")));
        return list;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                q.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return q;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new Store.Fail(400, "7078", "Malformed URL encoding: " + s);
        }
    }
}
