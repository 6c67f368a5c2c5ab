// Stand-in for the app's music service, used when running the app here: the in-memory data (loaded from the
// seed file, never written back) and every operation of the API, rendered in the shapes of api-contract.md.
package musicstub;

import java.awt.image.BufferedImage;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Store {
    /*
     * Error codes. The app shows the text of R.string.error_<code> (see res/values/strings.xml); sign-up shows only
     * 7174/7178/7182 and login only 7042, so those two screens get exactly these codes.
     *   7020 unknown route or internal failure        7042 login: wrong e-mail or password
     *   7032 post / genre / item not found            7046 X-HD-Token missing or wrong ("please log in again")
     *   7054 not allowed (another user's playlist)    7058 playlist not found
     *   7062 track not found                          7074 user not found
     *   7078 malformed body or parameter              7086 track already in the playlist
     *   7098 following oneself                        7102 upload is not a decodable base64 image
     *   7110 password reset: e-mail not registered    7114 the user already has a playlist with that title
     *   7118 empty playlist title                     7146 playlist limit reached (message ends with the limit)
     *   7154 / 7158 / 7162 / 7166 / 7170  edit user: invalid name or slug / e-mail / password / location / text
     *   7174 name taken   7178 e-mail taken   7182 sign-up: empty name, invalid e-mail or password not 6-99 chars
     */
    static final int PAGE_SIZE = 20;
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);

    /** A rejected request: HTTP status plus the API error code and message. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final String code;

        Fail(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }

        JSONObject payload() {
            return obj("errors", new JSONArray().put(obj("code", code, "message", getMessage())));
        }
    }

    static final class User {
        String id, nicename, slug, email, password, text, location, userRole, facebookId;
        String linkFacebook, linkTwitter, linkSoundCloud, linkWebsite;
        long joinedAt;
        int playlistLimit;
        final List<String> likedTracks = new ArrayList<>(), likedPlaylists = new ArrayList<>(), following = new ArrayList<>();
    }

    static final class Track {
        String id, title, artist, postedIn, meta, streamType, streamUrl, backlink, postUrl, trend;
        long postedAt;
        int playCount;
        List<Integer> history = new ArrayList<>();
    }

    static final class Playlist {
        String id, title, type, creator;
        long createdAt, lastUpdated;
        final List<String> tracks = new ArrayList<>();
    }

    static final class Post {
        String id, slug, plainTitle, title, artist, editorial, artwork;
        long postedAt;
        final List<String> tracks = new ArrayList<>();
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Track> tracks = new LinkedHashMap<>();
    private final Map<String, Playlist> playlists = new LinkedHashMap<>();
    private final Map<String, Post> posts = new LinkedHashMap<>();
    private final Map<String, JSONObject> genres = new LinkedHashMap<>();
    private final List<JSONObject> smartlists = new ArrayList<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** Uploaded images by CDN key "route/id". */
    private final Map<String, BufferedImage> uploads = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final Random genieRandom = new Random();
    private final String recommendation;
    private String lastGenie = "";
    private int nextUserId, nextPlaylistId;

    Store(JSONObject seed) throws JSONException {
        for (JSONObject o : objects(seed, "users")) {
            User u = new User();
            u.id = o.getString("id");
            u.nicename = o.getString("nicename");
            u.slug = o.getString("slug");
            u.email = o.getString("email");
            u.password = o.getString("password");
            u.joinedAt = parseDate(o.getString("joinedAt"));
            u.text = o.optString("text");
            u.location = o.optString("location");
            u.userRole = o.optString("userRole", "user");
            u.playlistLimit = o.optInt("playlistLimit", 10);
            u.facebookId = o.optString("facebookId");
            u.linkFacebook = o.optString("linkFacebook");
            u.linkTwitter = o.optString("linkTwitter");
            u.linkSoundCloud = o.optString("linkSoundCloud");
            u.linkWebsite = o.optString("linkWebsite");
            u.likedTracks.addAll(strings(o.optJSONArray("likedTracks")));
            u.likedPlaylists.addAll(strings(o.optJSONArray("likedPlaylists")));
            u.following.addAll(strings(o.optJSONArray("following")));
            users.put(u.id, u);
        }
        for (JSONObject o : objects(seed, "genres")) genres.put(o.getString("id"), o);
        for (JSONObject o : objects(seed, "posts")) {
            Post p = new Post();
            p.id = o.getString("id");
            p.slug = o.getString("slug");
            p.plainTitle = o.getString("plainTitle");
            p.title = o.getString("title");
            p.artist = o.getString("artist");
            p.editorial = o.getString("editorial");
            p.artwork = o.getString("artwork");
            p.postedAt = parseDate(o.getString("postedAt"));
            p.tracks.addAll(strings(o.optJSONArray("tracks")));
            posts.put(p.id, p);
        }
        for (JSONObject o : objects(seed, "tracks")) {
            Track t = new Track();
            t.id = o.getString("id");
            t.title = o.getString("title");
            t.artist = o.getString("artist");
            t.postedAt = parseDate(o.getString("postedAt"));
            t.postedIn = o.getString("postedIn");
            t.meta = o.getString("meta");
            t.streamType = o.getString("streamType");
            t.streamUrl = o.optString("streamUrl");
            t.backlink = o.optString("backlink");
            t.postUrl = o.optString("postUrl");
            t.playCount = o.getInt("playCount");
            t.trend = o.optString("trend", "flat");
            for (String h : strings(o.optJSONArray("playCountHistory"))) t.history.add(Integer.parseInt(h));
            tracks.put(t.id, t);
        }
        for (JSONObject o : objects(seed, "playlists")) {
            Playlist p = new Playlist();
            p.id = o.getString("id");
            p.title = o.getString("title");
            p.type = o.getString("type");
            p.creator = o.getString("creator");
            p.createdAt = parseDate(o.getString("createdAt"));
            p.lastUpdated = parseDate(o.getString("lastUpdated"));
            p.tracks.addAll(strings(o.optJSONArray("tracks")));
            playlists.put(p.id, p);
        }
        smartlists.addAll(objects(seed, "smartlists"));
        recommendation = seed.optString("recommendation");
        nextUserId = maxId(users.keySet()) + 1;
        nextPlaylistId = maxId(playlists.keySet()) + 1;
    }

    // ---------------------------------------------------------------- users and auth

    synchronized JSONObject getUser(String key) {
        return obj("user", userJson(user(key)));
    }

    synchronized JSONObject register(JSONObject b) {
        String name = trim(str(b, "name")), email = trim(str(b, "email")), password = str(b, "password");
        if (name.isEmpty() || !validEmail(email) || password == null || password.length() < 6 || password.length() > 99)
            throw new Fail(400, "7182", "Name, e-mail or password is not valid");
        if (nameTaken(name, slugify(name), null)) throw new Fail(409, "7174", "This name is already taken");
        if (emailTaken(email, null)) throw new Fail(409, "7178", "This e-mail address is already registered");
        return obj("id", newUser(name, email, password).id);
    }

    synchronized JSONObject login(JSONObject b) {
        String email = trim(str(b, "user")), password = str(b, "password");
        for (User u : users.values())
            if (u.email.equalsIgnoreCase(email) && !u.password.isEmpty() && u.password.equals(password)) return loginData(u);
        throw new Fail(400, "7042", "Wrong e-mail or password");
    }

    synchronized JSONObject facebookLogin(JSONObject b) {
        String fbId = trim(str(b, "facebookId")), email = trim(str(b, "email")), name = trim(str(b, "name"));
        if (fbId.isEmpty()) throw new Fail(400, "7078", "facebookId is required");
        for (User u : users.values()) if (u.facebookId.equals(fbId)) return loginData(u);
        for (User u : users.values()) {
            if (!email.isEmpty() && u.email.equalsIgnoreCase(email)) {
                u.facebookId = fbId;
                return loginData(u);
            }
        }
        String base = name.isEmpty() ? "Listener" : name, unique = base;
        for (int i = 2; nameTaken(unique, slugify(unique), null); i++) unique = base + " " + i;
        User u = newUser(unique, email, "");
        u.facebookId = fbId;
        return loginData(u);
    }

    synchronized JSONObject resetPassword(JSONObject b) {
        String email = trim(str(b, "email"));
        for (User u : users.values())
            if (u.email.equalsIgnoreCase(email)) return obj("success", true, "message", "A reset link was sent to " + u.email);
        throw new Fail(404, "7110", "This e-mail address is not registered");
    }

    synchronized JSONObject validate(String token, String key) {
        String uid = token == null ? null : tokens.get(token);
        User u = uid == null ? null : users.get(uid);
        return obj("valid", u != null && (u.id.equals(key) || u.slug.equals(key)));
    }

    synchronized JSONObject editUser(String token, String key, JSONObject b) {
        User u = auth(token, key);
        String slug = str(b, "user_slug"), nicename = str(b, "nicename"), email = str(b, "email"), password = str(b, "password");
        String text = str(b, "text"), location = str(b, "location");
        if (slug != null && !(slug = slug.trim().toLowerCase(Locale.ROOT)).matches("[a-z0-9][a-z0-9-]{0,63}"))
            throw new Fail(400, "7154", "The slug is not valid");
        if (nicename != null && ((nicename = nicename.trim()).isEmpty() || nicename.length() > 100))
            throw new Fail(400, "7154", "The name is not valid");
        if (email != null && !validEmail(email = email.trim())) throw new Fail(400, "7158", "The e-mail address is not valid");
        if (password != null && (password.length() < 6 || password.length() > 99))
            throw new Fail(400, "7162", "The password must have 6 to 99 characters");
        if (location != null && location.length() > 100) throw new Fail(400, "7166", "The location is too long");
        if (text != null && text.length() > 1000) throw new Fail(400, "7170", "The description is too long");
        if (nameTaken(nicename, slug, u)) throw new Fail(409, "7174", "This name is already taken");
        if (email != null && emailTaken(email, u)) throw new Fail(409, "7178", "This e-mail address is already registered");
        if (slug != null) u.slug = slug;
        if (nicename != null) u.nicename = nicename;
        if (email != null) u.email = email;
        if (password != null) u.password = password;
        if (text != null) u.text = text;
        if (location != null) u.location = location;
        if (str(b, "link_facebook") != null) u.linkFacebook = str(b, "link_facebook");
        if (str(b, "link_twitter") != null) u.linkTwitter = str(b, "link_twitter");
        if (str(b, "link_soundcloud") != null) u.linkSoundCloud = str(b, "link_soundcloud");
        if (str(b, "link_website") != null) u.linkWebsite = str(b, "link_website");
        return obj("user", userJson(u));
    }

    synchronized JSONObject deleteUser(String token, String key) {
        User u = auth(token, key);
        users.remove(u.id);
        tokens.values().removeIf(u.id::equals);
        for (String pid : ownPlaylists(u.id).stream().map(p -> p.id).collect(Collectors.toList())) removePlaylist(pid);
        for (User other : users.values()) other.following.remove(u.id);
        uploads.remove("avatars/" + u.id);
        uploads.remove("profile-covers/" + u.id);
        return obj("success", true);
    }

    synchronized JSONObject following(String key) {
        return obj("following", arr(user(key).following.stream().map(users::get).filter(x -> x != null).map(Store::reduced)));
    }

    synchronized JSONObject followers(String key) {
        String id = user(key).id;
        return obj("followers", arr(users.values().stream().filter(x -> x.following.contains(id)).map(Store::reduced)));
    }

    synchronized JSONObject follow(String token, String key, JSONObject b) {
        User u = auth(token, key), target = user(need(b, "userId"));
        if (target == u) throw new Fail(400, "7098", "You can not follow yourself");
        if (!u.following.contains(target.id)) u.following.add(0, target.id);
        return obj("success", true);
    }

    synchronized JSONObject unfollow(String token, String key, String targetId) {
        auth(token, key).following.remove(targetId);
        return obj("success", true);
    }

    // ---------------------------------------------------------------- likes

    synchronized JSONObject likedTracks(String key, Integer page) {
        return paged("tracks", new ArrayList<Object>(user(key).likedTracks), page);
    }

    synchronized JSONObject likedPlaylists(String key) {
        return obj("playlists", arr(user(key).likedPlaylists.stream().map(playlists::get).filter(x -> x != null).map(this::playlistItem)));
    }

    synchronized JSONObject like(String token, String key, boolean track, JSONObject b) {
        User u = auth(token, key);
        String id = track ? track(need(b, "trackId")).id : playlist(need(b, "playlistId")).id;
        List<String> list = track ? u.likedTracks : u.likedPlaylists;
        if (!list.contains(id)) list.add(0, id);
        return obj("success", true);
    }

    synchronized JSONObject unlike(String token, String key, boolean track, String id) {
        User u = auth(token, key);
        (track ? u.likedTracks : u.likedPlaylists).remove(id);
        return obj("success", true);
    }

    // ---------------------------------------------------------------- tracks

    synchronized JSONObject getTrack(String id) {
        return obj("track", trackJson(track(id)));
    }

    synchronized JSONObject tracks(Map<String, String> q) {
        String order = q.get("order");
        Comparator<Track> newest = Comparator.comparingLong((Track t) -> t.postedAt).thenComparing(t -> t.id).reversed();
        if ("popular".equals(order) || "charts".equals(order)) {
            Comparator<Track> c = "popular".equals(order)
                    ? Comparator.comparingInt((Track t) -> t.history.isEmpty() ? 0 : t.history.get(t.history.size() - 1))
                    : Comparator.comparingInt((Track t) -> t.playCount);
            return obj("tracks", arr(tracks.values().stream().sorted(c.reversed().thenComparing(newest)).limit(PAGE_SIZE).map(this::trackJson)));
        }
        if (order != null && !order.equals("newest")) throw new Fail(400, "7078", "Unknown order: " + order);
        String meta = q.get("meta_id");
        if (meta != null && !genres.containsKey(meta)) throw new Fail(404, "7032", "Unknown genre: " + meta);
        List<Object> items = tracks.values().stream().filter(t -> meta == null || t.meta.equals(meta)).sorted(newest)
                .<Object>map(t -> "1".equals(q.get("ids_only")) ? t.id : trackJson(t)).collect(Collectors.toList());
        Integer page = page(q);
        return paged("tracks", items, page == null ? 1 : page);
    }

    synchronized JSONObject trackSet(String ids) {
        return obj("tracklist", arr(java.util.Arrays.stream(ids.trim().split("[\\s,]+")).map(tracks::get)
                .filter(t -> t != null).map(this::trackJson)));
    }

    synchronized JSONObject genie(String meta) {
        if (meta != null && !genres.containsKey(meta)) throw new Fail(404, "7032", "Unknown genre: " + meta);
        List<Track> pool = tracks.values().stream().filter(t -> !t.streamUrl.isEmpty() && (meta == null || t.meta.equals(meta)))
                .collect(Collectors.toList());
        if (pool.size() > 1) pool.removeIf(t -> t.id.equals(lastGenie));
        if (pool.isEmpty()) throw new Fail(404, "7062", "No playable track");
        Track t = pool.get(genieRandom.nextInt(pool.size()));
        lastGenie = t.id;
        return obj("track", trackJson(t));
    }

    synchronized boolean playable(String id) {
        Track t = tracks.get(id);
        return t != null && !t.streamUrl.isEmpty();
    }

    // ---------------------------------------------------------------- playlists

    synchronized JSONObject getPlaylist(String id) {
        Playlist p = playlist(id);
        User creator = users.get(p.creator);
        return obj("playlist", obj("playlistId", p.id, "title", p.title, "type", p.type, "createdAt", date(p.createdAt),
                "lastUpdated", date(p.lastUpdated), "creator", reduced(creator), "likeCount", likers(p.id).size(),
                "stats", obj("tracksCount", p.tracks.size()), "followers", arr(likers(p.id).stream().map(Store::reduced))));
    }

    synchronized JSONObject playlistList(Map<String, String> q) {
        String type = q.getOrDefault("type", "staff");
        Integer page = page(q);
        return paged("playlists", playlists.values().stream().filter(p -> p.type.equals(type))
                .sorted(Comparator.comparingLong((Playlist p) -> p.createdAt).thenComparing(p -> p.id).reversed())
                .map(this::playlistItem).collect(Collectors.toList()), page == null ? 1 : page);
    }

    synchronized JSONObject userPlaylists(String key) {
        return obj("playlists", arr(ownPlaylists(user(key).id).stream().map(this::playlistItem)));
    }

    synchronized JSONObject playlistTracks(String id, Map<String, String> q) {
        Playlist p = playlist(id);
        Integer page = page(q);
        List<Object> items = page != null && page > 1 ? List.of() : p.tracks.stream()
                .<Object>map(t -> "1".equals(q.get("ids_only")) || !tracks.containsKey(t) ? t : trackJson(tracks.get(t))).collect(Collectors.toList());
        return obj("tracks", arr(items.stream()), "pagination", pagination(page == null ? 1 : page, 1));
    }

    synchronized JSONObject createPlaylist(String token, JSONObject b) {
        User u = auth(token, need(b, "creator"));
        String title = checkTitle(str(b, "title"), u.id, null);
        if (ownPlaylists(u.id).size() >= u.playlistLimit)
            throw new Fail(403, "7146", "Playlist limit reached, maximum number of playlists: " + u.playlistLimit);
        Playlist p = new Playlist();
        p.id = String.valueOf(nextPlaylistId++);
        p.title = title;
        p.type = "user";
        p.creator = u.id;
        p.createdAt = p.lastUpdated = now();
        playlists.put(p.id, p);
        return obj("id", p.id, "date", date(p.createdAt), "data", obj("creator", u.id, "title", p.title));
    }

    synchronized JSONObject addTrack(String token, String id, JSONObject b) {
        Playlist p = ownPlaylist(token, id);
        Track t = track(need(b, "trackId"));
        if (p.tracks.contains(t.id)) throw new Fail(409, "7086", "This track is already in the playlist");
        p.tracks.add(t.id);
        p.lastUpdated = now();
        return obj("success", true);
    }

    synchronized JSONObject editPlaylist(String token, String id, JSONObject b) {
        Playlist p = ownPlaylist(token, id);
        String title = b.has("title") ? checkTitle(str(b, "title"), p.creator, p) : null;
        List<String> ids = null;
        Object raw = b.opt("tracks");
        if (raw != null && raw != JSONObject.NULL) {
            JSONArray a = raw instanceof JSONArray ? (JSONArray) raw : null;
            if (a == null) {
                String s = raw.toString().trim();
                try {
                    a = s.startsWith("[") ? new JSONArray(s) : new JSONArray(s.isEmpty() ? List.of() : List.of(s.split("[\\s,]+")));
                } catch (JSONException e) {
                    throw new Fail(400, "7078", "tracks must be an array of track ids");
                }
            }
            LinkedHashSet<String> set = new LinkedHashSet<>(strings(a));
            for (String t : set) track(t);
            ids = new ArrayList<>(set);
        }
        if (title != null) p.title = title;
        if (ids != null) {
            p.tracks.clear();
            p.tracks.addAll(ids);
        }
        p.lastUpdated = now();
        return obj("success", true);
    }

    synchronized JSONObject deletePlaylist(String token, String id) {
        removePlaylist(ownPlaylist(token, id).id);
        return obj("success", true);
    }

    synchronized JSONObject recommendation() {
        Playlist p = playlists.get(recommendation);
        if (p == null || !p.type.equals("staff"))
            p = playlists.values().stream().filter(x -> x.type.equals("staff")).findFirst().orElseThrow(() -> new Fail(404, "7058", "No staff playlist"));
        return obj("recommendation", obj("id", p.id, "type", "playlist", "title", p.title));
    }

    // ---------------------------------------------------------------- posts, genres, smartlists, search

    synchronized JSONObject getPost(String key) {
        Post p = posts.get(key);
        String k = key.startsWith("/") ? key : "/" + key, last = k.substring(k.lastIndexOf('/') + 1);
        for (Post x : posts.values()) if (p == null && x.slug.equals(k)) p = x;
        for (Post x : posts.values()) if (p == null && !last.isEmpty() && x.slug.substring(x.slug.lastIndexOf('/') + 1).equals(last)) p = x;
        if (p == null) throw new Fail(404, "7032", "Post not found: " + key);
        return obj("post", obj("id", p.id, "slug", p.slug, "plainTitle", p.plainTitle, "title", p.title, "artist", p.artist,
                "editorial", p.editorial, "postedAt", date(p.postedAt), "artwork", p.artwork,
                "tracks", arr(p.tracks.stream().map(tracks::get).filter(t -> t != null).map(this::trackJson))));
    }

    synchronized JSONObject genres() {
        return obj("genres", arr(genres.values().stream()));
    }

    synchronized JSONObject smartlists() {
        return obj("smartlists", arr(smartlists.stream()));
    }

    synchronized JSONObject search(String term, Map<String, String> q) {
        String s = term.trim().toLowerCase(Locale.ROOT);
        Predicate<String> hit = x -> !s.isEmpty() && x.toLowerCase(Locale.ROOT).contains(s);
        List<Object> items = new ArrayList<>();
        for (Track t : tracks.values())
            if (hit.test(t.title) || hit.test(t.artist)) items.add(searchItem(t.id, "track", t.title, t.artist, t.streamUrl));
        for (Playlist p : playlists.values())
            if (hit.test(p.title)) items.add(searchItem(p.id, "playlist", p.title, users.containsKey(p.creator) ? users.get(p.creator).nicename : "", ""));
        for (User u : users.values()) if (hit.test(u.nicename)) items.add(searchItem(u.id, "user", u.nicename, "", ""));
        Integer page = page(q);
        JSONObject r = paged("results", items, page == null ? 1 : page);
        return obj("results", new JSONArray().put(r.opt("results")), "pagination", r.opt("pagination"));
    }

    // ---------------------------------------------------------------- images

    /** Checks the uploader and returns the CDN key ("route/id") the image is published under. */
    synchronized String uploadKey(String kind, String token, JSONObject b) {
        User u = auth(token, need(b, "userId"));
        switch (kind) {
            case "avatar": return "avatars/" + u.id;
            case "profile-cover": return "profile-covers/" + u.id;
            case "playlist-cover":
                Playlist p = playlist(need(b, "playlistId"));
                if (!p.creator.equals(u.id)) throw new Fail(403, "7054", "Not your playlist");
                return "playlists/" + p.id;
            default: throw new Fail(404, "7020", "Unknown upload kind: " + kind);
        }
    }

    void putImage(String key, BufferedImage image) {
        uploads.put(key, image);
    }

    BufferedImage image(String key) {
        return uploads.get(key);
    }

    /** Whether the CDN knows the item behind route/id (uploaded or not). */
    synchronized boolean known(String route, String id) {
        switch (route) {
            case "artworks": return tracks.containsKey(id);
            case "avatars": case "profile-covers": return users.containsKey(id);
            case "playlists": return playlists.containsKey(id);
            case "posts": return posts.containsKey(id);
            case "smartlists": return smartlists.stream().anyMatch(s -> s.optString("term_id").equals(id));
            default: return false;
        }
    }

    // ---------------------------------------------------------------- rendering and lookup helpers

    private JSONObject userJson(User u) {
        return obj("id", u.id, "nicename", u.nicename, "joinedAt", date(u.joinedAt), "text", u.text, "location", u.location,
                "slug", u.slug, "userRole", u.userRole, "playlistLimit", u.playlistLimit, "linkFacebook", u.linkFacebook,
                "linkTwitter", u.linkTwitter, "linkSoundCloud", u.linkSoundCloud, "linkWebsite", u.linkWebsite,
                "stats", obj("likeCount", u.likedTracks.size(), "playlistCount", ownPlaylists(u.id).size(),
                        "followingCount", u.following.size()));
    }

    private static JSONObject reduced(User u) {
        return obj("id", u.id, "nicename", u.nicename, "slug", u.slug);
    }

    private JSONObject trackJson(Track t) {
        long likes = users.values().stream().filter(u -> u.likedTracks.contains(t.id)).count();
        return obj("id", t.id, "title", t.title, "artist", t.artist, "postedAt", date(t.postedAt), "postedIn", t.postedIn,
                "streamType", t.streamType, "streamUrl", t.streamUrl, "backlink", t.backlink, "postUrl", t.postUrl,
                "likeCount", (int) likes, "playCount", t.playCount, "trend", t.trend, "playCountHistory", new JSONArray(t.history));
    }

    private JSONObject playlistItem(Playlist p) {
        return obj("id", p.id, "title", p.title, "type", p.type, "createdAt", date(p.createdAt), "lastUpdated", date(p.lastUpdated),
                "creator", p.creator, "trackCount", p.tracks.size(), "likeCount", likers(p.id).size());
    }

    private static JSONObject searchItem(String id, String type, String primary, String secondary, String url) {
        return obj("id", id, "type", type, "primaryTitle", primary, "secondaryTitle", secondary, "url", url);
    }

    private List<User> likers(String playlistId) {
        return users.values().stream().filter(u -> u.likedPlaylists.contains(playlistId)).collect(Collectors.toList());
    }

    private List<Playlist> ownPlaylists(String userId) {
        return playlists.values().stream().filter(p -> p.creator.equals(userId))
                .sorted(Comparator.comparingLong((Playlist p) -> p.createdAt).thenComparing(p -> p.id).reversed()).collect(Collectors.toList());
    }

    private User user(String key) {
        User u = users.get(key);
        if (u == null) u = users.values().stream().filter(x -> x.slug.equalsIgnoreCase(key)).findFirst().orElse(null);
        if (u == null) throw new Fail(404, "7074", "User not found: " + key);
        return u;
    }

    private Track track(String id) {
        Track t = tracks.get(id);
        if (t == null) throw new Fail(404, "7062", "Track not found: " + id);
        return t;
    }

    private Playlist playlist(String id) {
        Playlist p = playlists.get(id);
        if (p == null) throw new Fail(404, "7058", "Playlist not found: " + id);
        return p;
    }

    /** The user named by key, if token belongs to that user. */
    private User auth(String token, String key) {
        String uid = token == null ? null : tokens.get(token);
        if (uid == null) throw new Fail(403, "7046", "Missing or invalid X-HD-Token");
        User u = user(key);
        if (!u.id.equals(uid)) throw new Fail(403, "7046", "The token does not belong to user " + key);
        return u;
    }

    private Playlist ownPlaylist(String token, String id) {
        String uid = token == null ? null : tokens.get(token);
        if (uid == null) throw new Fail(403, "7046", "Missing or invalid X-HD-Token");
        Playlist p = playlist(id);
        if (!p.creator.equals(uid)) throw new Fail(403, "7054", "Only the creator may change this playlist");
        return p;
    }

    private String checkTitle(String title, String userId, Playlist self) {
        String t = trim(title);
        if (t.isEmpty() || t.length() > 100) throw new Fail(400, "7118", "The playlist title is not valid");
        for (Playlist p : ownPlaylists(userId))
            if (p != self && p.title.equalsIgnoreCase(t)) throw new Fail(409, "7114", "A playlist with this title already exists");
        return t;
    }

    private void removePlaylist(String id) {
        playlists.remove(id);
        for (User u : users.values()) u.likedPlaylists.remove(id);
        uploads.remove("playlists/" + id);
    }

    private User newUser(String name, String email, String password) {
        User u = new User();
        u.id = String.valueOf(nextUserId++);
        u.nicename = name;
        u.slug = slugify(name).isEmpty() || nameTaken(null, slugify(name), null) ? "user-" + u.id : slugify(name);
        u.email = email;
        u.password = password;
        u.joinedAt = now();
        u.text = u.location = u.facebookId = u.linkFacebook = u.linkTwitter = u.linkSoundCloud = u.linkWebsite = "";
        u.userRole = "user";
        u.playlistLimit = 10;
        users.put(u.id, u);
        return u;
    }

    private JSONObject loginData(User u) {
        byte[] b = new byte[20];
        random.nextBytes(b);
        StringBuilder token = new StringBuilder();
        for (byte x : b) token.append(String.format("%02x", x));
        tokens.put(token.toString(), u.id);
        return obj("userId", u.id, "token", token.toString());
    }

    private boolean nameTaken(String name, String slug, User self) {
        return users.values().stream().anyMatch(u -> u != self
                && ((name != null && u.nicename.equalsIgnoreCase(name)) || (slug != null && u.slug.equalsIgnoreCase(slug))));
    }

    private boolean emailTaken(String email, User self) {
        return users.values().stream().anyMatch(u -> u != self && u.email.equalsIgnoreCase(email));
    }

    // ---------------------------------------------------------------- static helpers

    static JSONObject paged(String key, List<Object> items, Integer page) {
        int total = Math.max(1, (items.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        List<Object> slice = items;
        if (page != null) {
            int from = (int) Math.min((long) (page - 1) * PAGE_SIZE, items.size());
            slice = items.subList(from, Math.min(from + PAGE_SIZE, items.size()));
        }
        return obj(key, arr(slice.stream()), "pagination", pagination(page == null ? 1 : page, total));
    }

    static JSONObject pagination(int page, int totalPages) {
        return obj("page", page, "totalPages", totalPages, "itemsPerPage", PAGE_SIZE);
    }

    /** The "page" query parameter: null when absent, else a number from 1. */
    static Integer page(Map<String, String> q) {
        String p = q.get("page");
        if (p == null) return null;
        try {
            int n = Integer.parseInt(p.trim());
            if (n >= 1) return n;
        } catch (NumberFormatException e) {
            // falls through to the error
        }
        throw new Fail(400, "7078", "Invalid page: " + p);
    }

    /** A JSON object from key/value pairs; null values become "" (the app must never see JSON null). */
    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    static JSONArray arr(java.util.stream.Stream<?> items) {
        JSONArray a = new JSONArray();
        items.forEach(a::put);
        return a;
    }

    /** A body value as text (numbers and booleans coerced), or null when absent or JSON null. */
    static String str(JSONObject b, String key) {
        Object v = b.opt(key);
        return v == null || v == JSONObject.NULL ? null : v.toString();
    }

    static String need(JSONObject b, String key) {
        String v = trim(str(b, key));
        if (v.isEmpty()) throw new Fail(400, "7078", "Missing field: " + key);
        return v;
    }

    static String date(long millis) {
        return DATE.format(Instant.ofEpochMilli(millis));
    }

    static long parseDate(String s) {
        return LocalDateTime.parse(s.trim(), DATE).toInstant(ZoneOffset.UTC).toEpochMilli();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000 * 1000;
    }

    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }

    private static boolean validEmail(String s) {
        return s != null && s.length() <= 100 && s.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private static String slugify(String s) {
        return s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-+|-+$", "");
    }

    private static int maxId(Collection<String> ids) {
        return ids.stream().filter(s -> s.matches("\\d{1,9}")).mapToInt(Integer::parseInt).max().orElse(0);
    }

    private static List<JSONObject> objects(JSONObject o, String key) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray a = o.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++) list.add(a.getJSONObject(i));
        return list;
    }

    private static List<String> strings(JSONArray a) {
        List<String> list = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            Object v = a.opt(i);
            if (v != null && v != JSONObject.NULL) list.add(v.toString());
        }
        return list;
    }
}
