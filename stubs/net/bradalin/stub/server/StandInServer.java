// Stand-in server for tests and the start command (not the service's server): it plays the storage
// service for the app's API client (stubs/net/bradalin/api, protocol in its OAuthStorageApi) and for
// the server pages the app opens itself, over HTTPS on 127.0.0.1, from a folder on disk and a seed.
package net.bradalin.stub.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import net.bradalin.api.v2.OAuthStorageApi;
import net.bradalin.api.v2.resources.Bookmark;
import net.bradalin.api.v2.resources.ConnectionList;
import net.bradalin.api.v2.resources.Group;
import net.bradalin.api.v2.resources.Hit;
import net.bradalin.api.v2.resources.Link;
import net.bradalin.api.v2.resources.Mount;
import net.bradalin.api.v2.resources.PathInfo;
import net.bradalin.api.v2.resources.Permissions;
import net.bradalin.api.v2.resources.SecuritySettings;
import net.bradalin.api.v2.resources.User;
import net.bradalin.api.v2.resources.UserInfo;

/**
 * The stand-in server. Each top-level folder of the data folder is one mount (id = folder name;
 * folders starting with "." are not). Files live on disk; tokens, bookmarks, links, receivers,
 * participants, security settings and download tickets live in memory.
 *
 * <p>Seed (JSON; every key optional):
 * <pre>
 * {
 *   "version": 1,                                   // profile version, answered by GET /profile
 *   "oauth": {"clientId": "android-app", "clientSecret": "..."},   // the one client it accepts;
 *                                                   // no secret = secret not checked
 *   "users": [{"id": "u1", "email": "a@b.c", "name": "Ana", "picture": "pics/a.png"}],
 *                                                   // first = signs in by default; picture relative
 *                                                   // to the seed's folder
 *   "groups": [{"id": "g1", "name": "Team", "members": ["u1", "u2"]}],
 *   "mounts": {"home": {"name": "My files", "origin": "hosted", "primary": true,
 *                       "quota": 100, "used": 95,   // MiB; no "used" = measured on disk
 *                       "online": true, "owner": "u1",          // owner default: first user
 *                       "users": {"u2": {"READ": true}}, "groups": {"g1": {"READ": true}}}},
 *                                                   // a mount without its folder gets one
 *   "security": {"u1": {"downloadLinkAutoPassword": true}},
 *   "appConfig": {"external": {"dropbox": {"enabled": true}}}   // answered as is by /user/config
 * }
 * </pre>
 * A folder without a seed entry is a hosted mount of the first user named after the folder. The
 * owner sees a top-level mount as DEVICE, one made on a folder by POST /mounts as EXPORT; anyone
 * else it is shared with sees it as IMPORT.
 *
 * <p>Pages the app opens itself: GET /oauth2/auth (stands in for the sign-in page: approves the
 * first user, or the one of {@code user=<email>}; {@code approve=false} denies), GET /profile,
 * GET /places/&lt;origin&gt;/connect and GET /api/v2/mounts/&lt;id&gt;/reauth (both redirect to the
 * connect callback GET /places/&lt;origin&gt;/auth?state=..., which, with the bearer token, adds or
 * puts back online that origin's mount of the user).
 */
public final class StandInServer {
    private static final long TICKET_MS = 2 * 3600 * 1000L;
    private static final int MAX_HITS = 200;
    private static final Map<String, String> CONNECTORS = new LinkedHashMap<>();

    static {
        CONNECTORS.put("googledrive", "Google Drive");
        CONNECTORS.put("dropbox", "Dropbox");
        CONNECTORS.put("onedrive", "OneDrive");
        CONNECTORS.put("clouddrive", "Amazon Cloud Drive");
    }

    private static final class Account {
        String id, email, name;
        File picture;
    }

    private static final class Team {
        String id, name;
        Set<String> members = new LinkedHashSet<>();
    }

    private static final class Share {
        String id, name, origin, owner;
        File root;
        boolean export, primary, online = true;
        Long quota, used;
        Map<String, Permissions> users = new LinkedHashMap<>();
        Map<String, Permissions> groups = new LinkedHashMap<>();
    }

    private static final class Shared {
        String id, mount, path, owner;
        boolean receiver;
    }

    private final ObjectMapper json = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private final SecureRandom random = new SecureRandom();
    private final File dataDir;
    private File tmpDir;
    private final Map<String, Account> users = new LinkedHashMap<>();
    private final Map<String, Team> groups = new LinkedHashMap<>();
    private final Map<String, Share> mounts = new LinkedHashMap<>();
    private final Map<String, List<Bookmark>> bookmarks = new HashMap<>();
    private final Map<String, SecuritySettings> security = new HashMap<>();
    private final Map<String, Shared> links = new LinkedHashMap<>();
    private final Map<String, String[]> codes = new HashMap<>();     // code -> user, redirect_uri
    private final Map<String, String> access = new HashMap<>();      // token -> user
    private final Map<String, String> refresh = new HashMap<>();     // token -> user
    private final Map<String, String[]> connects = new HashMap<>();  // state -> user, origin, mount
    private final Map<String, Object[]> tickets = new HashMap<>();   // ticket -> mount, path, expiry
    private Object appConfig;
    private String clientId = "android-app";
    private String clientSecret;
    private int version = 1;
    private HttpsServer http;
    private ExecutorService pool;
    private String baseUrl;

    private StandInServer(File dataDir) {
        this.dataDir = dataDir;
    }

    /** Serves dataDir (changed in place) with the seed on a free port of 127.0.0.1. */
    public static StandInServer start(File dataDir, File seedJson) throws IOException {
        StandInServer s = new StandInServer(dataDir);
        s.tmpDir = Files.createTempDirectory("stand-in-uploads").toFile();
        s.load(seedJson);
        s.listen();
        return s;
    }

    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        tmpDir.delete();
    }

    /** Revokes every access and refresh token, as signing out everywhere would: the next call is 401. */
    public synchronized void revokeTokens() {
        access.clear();
        refresh.clear();
    }

    // ---------------------------------------------------------------- seed and listening

    private void load(File seedJson) throws IOException {
        JsonNode seed = json.readTree(seedJson);
        File seedDir = seedJson.getAbsoluteFile().getParentFile();
        version = seed.path("version").asInt(1);
        clientId = seed.path("oauth").path("clientId").asText(clientId);
        clientSecret = seed.path("oauth").path("clientSecret").asText(null);
        for (JsonNode u : seed.path("users")) {
            Account a = new Account();
            a.id = u.path("id").asText();
            a.email = u.path("email").asText();
            a.name = u.path("name").asText(a.email);
            a.picture = u.hasNonNull("picture") ? new File(seedDir, u.get("picture").asText()) : null;
            users.put(a.id, a);
        }
        if (users.isEmpty()) {
            throw new IOException("The seed names no user.");
        }
        for (JsonNode g : seed.path("groups")) {
            Team t = new Team();
            t.id = g.path("id").asText();
            t.name = g.path("name").asText(t.id);
            for (JsonNode m : g.path("members")) {
                t.members.add(m.asText());
            }
            groups.put(t.id, t);
        }
        String first = users.keySet().iterator().next();
        Iterator<Map.Entry<String, JsonNode>> it = seed.path("mounts").fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> e = it.next();
            JsonNode m = e.getValue();
            Share s = newMount(e.getKey(), m.path("name").asText(e.getKey()), m.path("origin").asText("hosted"),
                    m.path("owner").asText(first), new File(dataDir, e.getKey()));
            s.primary = m.path("primary").asBoolean(false);
            s.online = m.path("online").asBoolean(true);
            s.quota = m.hasNonNull("quota") ? m.get("quota").asLong() : null;
            s.used = m.hasNonNull("used") ? m.get("used").asLong() : null;
            participants(m.path("users"), s.users);
            participants(m.path("groups"), s.groups);
            if (!s.root.isDirectory() && !s.root.mkdirs()) {
                throw new IOException("Cannot create " + s.root);
            }
        }
        File[] dirs = dataDir.listFiles();
        if (dirs == null) {
            throw new IOException("Not a folder: " + dataDir);
        }
        java.util.Arrays.sort(dirs);
        for (File d : dirs) {
            if (d.isDirectory() && !d.getName().startsWith(".") && !mounts.containsKey(d.getName())) {
                newMount(d.getName(), d.getName(), "hosted", first, d);
            }
        }
        Iterator<Map.Entry<String, JsonNode>> sec = seed.path("security").fields();
        while (sec.hasNext()) {
            Map.Entry<String, JsonNode> e = sec.next();
            security.put(e.getKey(), json.treeToValue(e.getValue(), SecuritySettings.class));
        }
        appConfig = seed.has("appConfig") ? json.treeToValue(seed.get("appConfig"), Object.class) : null;
    }

    private void participants(JsonNode node, Map<String, Permissions> into) throws IOException {
        Iterator<Map.Entry<String, JsonNode>> it = node.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> e = it.next();
            into.put(e.getKey(), full(json.treeToValue(e.getValue(), Permissions.class)));
        }
    }

    private Share newMount(String id, String name, String origin, String owner, File root) {
        Share s = new Share();
        s.id = id;
        s.name = name;
        s.origin = origin;
        s.owner = owner;
        s.root = root;
        mounts.put(id, s);
        return s;
    }

    private void listen() throws IOException {
        SSLContext ssl;
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            String path = System.getProperty("stub.server.keystore");
            if (path == null) {
                throw new IOException("System property stub.server.keystore is not set.");
            }
            try (InputStream in = new FileInputStream(path)) {
                ks.load(in, "changeit".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "changeit".toCharArray());
            ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("TLS setup failed", e);
        }
        http = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(ssl));
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
        baseUrl = "https://127.0.0.1:" + http.getAddress().getPort();
    }

    // ---------------------------------------------------------------- requests

    /** One request: method, decoded path segments, decoded query (and form) parameters. */
    private static final class Req {
        final HttpExchange ex;
        final String method;
        final String[] seg;
        final Map<String, String> q;
        String user;

        Req(HttpExchange ex) {
            this.ex = ex;
            method = ex.getRequestMethod();
            String raw = ex.getRequestURI().getRawPath();
            String[] parts = raw.replaceAll("^/+|/+$", "").split("/+");
            seg = new String[parts.length];
            for (int i = 0; i < parts.length; i++) {
                seg[i] = URLDecoder.decode(parts[i].replace("+", "%2B"), StandardCharsets.UTF_8);
            }
            q = form(ex.getRequestURI().getRawQuery());
        }

        boolean is(String m, String... pattern) {
            if (!method.equals(m) || pattern.length != seg.length) {
                return false;
            }
            for (int i = 0; i < pattern.length; i++) {
                if (!pattern[i].equals("*") && !pattern[i].equals(seg[i])) {
                    return false;
                }
            }
            return true;
        }

        String need(String key) {
            String v = q.get(key);
            if (v == null) {
                throw new Disk.Fail(400, "Missing parameter " + key);
            }
            return v;
        }
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                String k = i < 0 ? kv : kv.substring(0, i);
                String v = i < 0 ? "" : kv.substring(i + 1);
                m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
        return m;
    }

    private void handle(HttpExchange ex) {
        try {
            Req r = new Req(ex);
            try {
                route(r);
            } catch (Disk.Fail f) {
                drain(ex);
                text(ex, f.status, f.getMessage());
            } catch (java.nio.file.NoSuchFileException e) {
                text(ex, 404, "No such file");
            } catch (java.nio.file.FileAlreadyExistsException e) {
                text(ex, 409, "Exists");
            }
        } catch (Exception e) {
            try {
                text(ex, 500, String.valueOf(e));
            } catch (Exception ignore) {
                // the answer had begun, or the caller went away
            }
        } finally {
            ex.close();
        }
    }

    private void route(Req r) throws Exception {
        String[] s = r.seg;
        if (r.is("GET", "oauth2", "auth")) {
            authorize(r);
        } else if (r.is("POST", "oauth2", "token")) {
            token(r);
        } else if (r.is("GET", "profile")) {
            Map<String, Object> p = new LinkedHashMap<>();
            p.put("base", baseUrl);
            p.put("version", version);
            send(r.ex, 200, p);
        } else if (r.is("GET", "places", "*", "connect")) {
            redirect(r.ex, connectStart(bearer(r), s[1], null));
        } else if (r.is("GET", "places", "*", "auth")) {
            redirect(r.ex, connectFinish(bearer(r), s[1], r.need("state")));
        } else if (r.is("GET", "places", "*", "done")) {
            text(r.ex, 200, "Connected: " + r.q.get("mount"));
        } else if (s.length >= 2 && s[0].equals("api") && s[1].equals("v2")) {
            String[] a = java.util.Arrays.copyOfRange(s, 2, s.length);
            if (r.method.equals("GET") && a.length == 2 && a[0].equals("tickets")) {
                ticket(r, a[1]);
            } else {
                r.user = bearer(r);
                api(r, a);
            }
        } else {
            text(r.ex, 404, "No route");
        }
    }

    /** Reads what is left of the request, so the caller, still sending, gets the answer. */
    private static void drain(HttpExchange ex) {
        try (InputStream in = ex.getRequestBody()) {
            in.transferTo(OutputStream.nullOutputStream());
        } catch (IOException ignore) {
            // the caller went away
        }
    }

    private synchronized String bearer(Req r) {
        String h = r.ex.getRequestHeaders().getFirst("Authorization");
        String user = h != null && h.startsWith("Bearer ") ? access.get(h.substring(7).trim()) : null;
        if (user == null) {
            r.ex.getResponseHeaders().set("WWW-Authenticate", "Bearer");
            throw new Disk.Fail(401, "Not authorised");
        }
        return user;
    }

    // ---------------------------------------------------------------- OAuth

    private synchronized void authorize(Req r) throws IOException {
        if (!clientId.equals(r.q.get("client_id"))) {
            throw new Disk.Fail(400, "Unknown client");
        }
        String back = r.need("redirect_uri");
        String sep = back.contains("?") ? "&" : "?";
        Account who = users.values().iterator().next();
        if (r.q.containsKey("user")) {
            who = null;
            for (Account a : users.values()) {
                if (a.email.equalsIgnoreCase(r.q.get("user"))) {
                    who = a;
                }
            }
        }
        if (!"code".equals(r.q.get("response_type"))) {
            redirect(r.ex, back + sep + "error=unsupported_response_type");
        } else if (who == null || "false".equals(r.q.get("approve"))) {
            redirect(r.ex, back + sep + "error=access_denied");
        } else {
            String code = secret();
            codes.put(code, new String[] { who.id, back });
            redirect(r.ex, back + sep + "code=" + code);
        }
    }

    private void token(Req r) throws IOException {
        Map<String, String> f;
        try (InputStream in = r.ex.getRequestBody()) {
            f = form(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        OAuthStorageApi.OAuthToken t = new OAuthStorageApi.OAuthToken();
        synchronized (this) {
            if (!clientId.equals(f.get("client_id")) || (clientSecret != null && !clientSecret.equals(f.get("client_secret")))) {
                throw new Disk.Fail(401, "Unknown client");
            }
            String user;
            if ("authorization_code".equals(f.get("grant_type"))) {
                String[] c = codes.remove(String.valueOf(f.get("code")));
                if (c == null || (f.get("redirect_uri") != null && !c[1].equals(f.get("redirect_uri")))) {
                    throw new Disk.Fail(400, "Bad code");
                }
                user = c[0];
                t.refresh = secret();
                refresh.put(t.refresh, user);
            } else if ("refresh_token".equals(f.get("grant_type"))) {
                user = refresh.get(String.valueOf(f.get("refresh_token")));
                if (user == null) {
                    throw new Disk.Fail(400, "Bad refresh token");
                }
                t.refresh = f.get("refresh_token");
            } else {
                throw new Disk.Fail(400, "Unsupported grant type");
            }
            t.access = secret();
            access.put(t.access, user);
        }
        send(r.ex, 200, t);
    }

    // ---------------------------------------------------------------- connecting external clouds

    /** Stands in for the external cloud's consent too: goes straight to this server's callback. */
    private synchronized String connectStart(String user, String origin, String mountId) {
        if (!CONNECTORS.containsKey(origin)) {
            throw new Disk.Fail(404, "Unknown cloud: " + origin);
        }
        String state = secret();
        connects.put(state, new String[] { user, origin, mountId });
        return baseUrl + "/places/" + origin + "/auth?state=" + state;
    }

    private synchronized String connectFinish(String user, String origin, String state) {
        String[] c = connects.get(state);
        if (c == null || !c[0].equals(user) || !c[1].equals(origin)) {
            throw new Disk.Fail(400, "Unknown connect state");
        }
        connects.remove(state);
        Share s = c[2] != null ? mounts.get(c[2]) : null;
        if (s == null) {
            for (Share m : mounts.values()) {
                if (!m.export && m.owner.equals(user) && m.origin.equals(origin)) {
                    s = m;
                }
            }
        }
        if (s == null) {
            String id = unique(origin);
            File root = new File(dataDir, id);
            if (!root.mkdirs()) {
                throw new Disk.Fail(500, "Cannot create " + id);
            }
            s = newMount(id, CONNECTORS.get(origin), origin, user, root);
        }
        s.online = true;
        return baseUrl + "/places/" + origin + "/done?mount=" + URLEncoder.encode(s.id, StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- API

    private void api(Req r, String[] a) throws Exception {
        String u = r.user;
        if (a.length >= 1 && a.length <= 2 && a[0].equals("user")) {
            apiUser(r, a.length == 2 ? a[1] : "");
        } else if (r.is("GET", "api", "v2", "users", "*", "picture")) {
            Account who = users.get(a[1]);
            if (who == null || who.picture == null || !who.picture.isFile()) {
                throw new Disk.Fail(404, "No picture");
            }
            stream(r.ex, who.picture);
        } else if (r.is("GET", "api", "v2", "mounts")) {
            List<Mount> rv = new ArrayList<>();
            synchronized (this) {
                for (Share s : mounts.values()) {
                    if (perms(s, u) != null) {
                        rv.add(view(s, u, false));
                    }
                }
            }
            send(r.ex, 200, rv);
        } else if (r.is("POST", "api", "v2", "mounts")) {
            send(r.ex, 201, export(u, r.need("mount"), r.need("path"), r.need("name")));
        } else if (r.is("GET", "api", "v2", "bookmarks")) {
            synchronized (this) {
                send(r.ex, 200, new ArrayList<>(marks(u)));
            }
        } else if (r.is("GET", "api", "v2", "search")) {
            send(r.ex, 200, search(u, r.need("query"), r.q.get("mount"), r.q.get("path")));
        } else if (a.length >= 2 && a[0].equals("mounts")) {
            apiMount(r, a);
        } else {
            throw new Disk.Fail(404, "No route");
        }
    }

    private void apiUser(Req r, String what) throws IOException {
        Account me = users.get(r.user);
        if (what.equals("security") && r.method.equals("PUT")) {
            SecuritySettings in = json.readValue(r.ex.getRequestBody(), SecuritySettings.class);
            synchronized (this) {
                security.put(me.id, in);
            }
            send(r.ex, 200, in);
        } else if (!r.method.equals("GET")) {
            throw new Disk.Fail(405, "Method not allowed");
        } else if (what.isEmpty()) {
            UserInfo ui = new UserInfo();
            ui.setId(me.id);
            ui.setEmail(me.email);
            ui.setFormattedName(me.name);
            send(r.ex, 200, ui);
        } else if (what.equals("security")) {
            synchronized (this) {
                send(r.ex, 200, settings(me.id));
            }
        } else if (what.equals("config")) {
            if (appConfig == null) {
                throw new Disk.Fail(404, "No app config");
            }
            send(r.ex, 200, appConfig);
        } else if (what.equals("connections")) {
            send(r.ex, 200, connections(me.id));
        } else {
            throw new Disk.Fail(404, "No route");
        }
    }

    private void apiMount(Req r, String[] a) throws Exception {
        String u = r.user;
        String id = a[1];
        String m = r.method;
        String op = a.length > 2 ? a[2] : "";
        if (a.length == 2 && m.equals("GET")) {
            synchronized (this) {
                send(r.ex, 200, view(visible(id, u), u, true));
            }
        } else if (op.equals("reauth") && a.length == 3 && m.equals("GET")) {
            Share s = owned(id, u);
            redirect(r.ex, connectStart(u, s.origin, s.id));
        } else if (op.equals("users") || op.equals("groups")) {
            participant(r, owned(id, u), op.equals("users"), a.length > 3 ? a[3] : null);
        } else if (a.length == 3 && op.equals("files") && m.equals("GET")) {
            send(r.ex, 200, pathInfo(u, id, r.need("path")));
        } else if (a.length == 3 && op.equals("files") && m.equals("DELETE")) {
            remove(u, id, r.need("path"));
            empty(r.ex);
        } else if (a.length == 3 && op.equals("folders") && m.equals("POST")) {
            send(r.ex, 201, mkdir(u, id, r.need("path"), r.need("name")));
        } else if (a.length == 3 && op.equals("rename") && m.equals("POST")) {
            String p = r.need("path");
            send(r.ex, 200, transfer(u, id, p, id, Disk.join(Disk.parent(p), checked(r.need("name"))), true));
        } else if (a.length == 3 && (op.equals("copy") || op.equals("move")) && m.equals("POST")) {
            send(r.ex, 200, transfer(u, id, r.need("path"), r.need("toMount"), r.need("toPath"), op.equals("move")));
        } else if (a.length == 3 && op.equals("content") && m.equals("PUT")) {
            upload(r, id, r.need("path"), checked(r.need("name")), "true".equals(r.q.get("overwrite")));
        } else if (a.length == 3 && op.equals("content") && m.equals("GET")) {
            download(r, id, r.need("path"), r.q.get("thumb"));
        } else if (a.length == 3 && op.equals("tickets") && m.equals("POST")) {
            String t = secret();
            synchronized (this) {
                File f = Disk.existing(readable(id, u).root, r.need("path"));
                if (!f.isFile()) {
                    throw new Disk.Fail(400, "Not a file");
                }
                tickets.put(t, new Object[] { id, Disk.normalize(r.need("path")), System.currentTimeMillis() + TICKET_MS });
            }
            text(r.ex, 200, t);
        } else if (a.length == 3 && op.equals("bookmarks") && m.equals("POST")) {
            send(r.ex, 201, bookmark(u, id, r.need("path"), r.need("name")));
        } else if (a.length == 3 && op.equals("bookmarks") && m.equals("DELETE")) {
            synchronized (this) {
                String p = Disk.normalize(r.need("path"));
                if (!marks(u).removeIf(b -> b.getMountId().equals(id) && b.getPath().equals(p))) {
                    throw new Disk.Fail(404, "No bookmark");
                }
            }
            empty(r.ex);
        } else if (a.length == 3 && (op.equals("links") || op.equals("receivers")) && m.equals("POST")) {
            send(r.ex, 201, share(u, id, r.need("path"), op.equals("receivers")));
        } else if (a.length == 4 && (op.equals("links") || op.equals("receivers")) && m.equals("DELETE")) {
            synchronized (this) {
                Shared l = links.get(a[3]);
                if (l == null || !l.mount.equals(id) || l.receiver != op.equals("receivers") || !l.owner.equals(u)) {
                    throw new Disk.Fail(404, "No such link");
                }
                links.remove(a[3]);
            }
            empty(r.ex);
        } else {
            throw new Disk.Fail(404, "No route");
        }
    }

    // ---------------------------------------------------------------- users, mounts, participants

    private SecuritySettings settings(String user) {
        return security.computeIfAbsent(user, k -> new SecuritySettings());
    }

    private List<Bookmark> marks(String user) {
        return bookmarks.computeIfAbsent(user, k -> new ArrayList<>());
    }

    /** All five keys, a missing one false. */
    private static Permissions full(Map<String, Boolean> in) {
        Permissions p = new Permissions();
        for (Permissions.P k : Permissions.P.values()) {
            Boolean v = in == null ? null : in.get(k.toString());
            p.put(k.toString(), v != null && v);
        }
        return p;
    }

    /** What the user may do on the mount, or null when it is not theirs nor shared with them. */
    private Permissions perms(Share s, String user) {
        if (s.owner.equals(user)) {
            Permissions p = new Permissions();
            for (Permissions.P k : Permissions.P.values()) {
                p.put(k.toString(), true);
            }
            return p;
        }
        List<Permissions> all = new ArrayList<>();
        if (s.users.containsKey(user)) {
            all.add(s.users.get(user));
        }
        for (Map.Entry<String, Permissions> g : s.groups.entrySet()) {
            Team t = groups.get(g.getKey());
            if (t != null && t.members.contains(user)) {
                all.add(g.getValue());
            }
        }
        if (all.isEmpty()) {
            return null;
        }
        Permissions p = full(null);
        for (Permissions one : all) {
            one.forEach((k, v) -> p.put(k, p.get(k) || v));
        }
        return p;
    }

    private synchronized Share visible(String id, String user) {
        Share s = mounts.get(id);
        if (s == null || perms(s, user) == null) {
            throw new Disk.Fail(404, "No such mount: " + id);
        }
        return s;
    }

    private synchronized Share readable(String id, String user) {
        Share s = visible(id, user);
        if (!perms(s, user).get(Permissions.P.READ.toString())) {
            throw new Disk.Fail(403, "Not readable");
        }
        return s;
    }

    private synchronized Share writable(String id, String user) {
        Share s = visible(id, user);
        if (!perms(s, user).get(Permissions.P.WRITE.toString())) {
            throw new Disk.Fail(403, "Read-only");
        }
        return s;
    }

    private synchronized Share owned(String id, String user) {
        Share s = visible(id, user);
        if (!s.owner.equals(user)) {
            throw new Disk.Fail(403, "Not the owner");
        }
        return s;
    }

    private Mount view(Share s, String user, boolean withParticipants) {
        Mount m = new Mount();
        m.setId(s.id);
        m.setName(s.name);
        m.setType((!s.owner.equals(user) ? Mount.Type.IMPORT : s.export ? Mount.Type.EXPORT : Mount.Type.DEVICE).toString());
        m.setOrigin(s.origin);
        m.setOnline(s.online);
        m.setIsPrimary(s.primary && s.owner.equals(user));
        m.setCanWrite(perms(s, user).get(Permissions.P.WRITE.toString()));
        if (!s.export) {
            m.setSpaceTotal(s.quota);
            m.setSpaceUsed(s.used != null ? s.used : (Disk.size(s.root) + (1 << 20) - 1) >> 20);
        }
        if (withParticipants) {
            List<User> us = new ArrayList<>();
            us.add(user(users.get(s.owner), perms(s, s.owner)));
            s.users.forEach((id, p) -> us.add(user(users.get(id), p)));
            List<Group> gs = new ArrayList<>();
            s.groups.forEach((id, p) -> gs.add(group(groups.get(id), p)));
            m.setUsers(us);
            m.setGroups(gs);
        }
        return m;
    }

    private static User user(Account a, Permissions p) {
        User u = new User();
        u.setId(a.id);
        u.setEmail(a.email);
        u.setName(a.name);
        u.setPermissions(p);
        return u;
    }

    private static Group group(Team t, Permissions p) {
        Group g = new Group();
        g.setId(t.id);
        g.setName(t.name);
        g.setPermissions(p);
        return g;
    }

    /** Members of the user's groups and the people of the mounts the user sees; the user's groups. */
    private synchronized ConnectionList connections(String user) {
        Set<String> known = new LinkedHashSet<>();
        List<Group> gs = new ArrayList<>();
        for (Team t : groups.values()) {
            if (t.members.contains(user)) {
                known.addAll(t.members);
                gs.add(group(t, null));
            }
        }
        for (Share s : mounts.values()) {
            if (perms(s, user) != null) {
                known.add(s.owner);
                known.addAll(s.users.keySet());
            }
        }
        known.remove(user);
        List<User> us = new ArrayList<>();
        for (String id : known) {
            if (users.containsKey(id)) {
                us.add(user(users.get(id), null));
            }
        }
        ConnectionList c = new ConnectionList();
        c.setUsers(us);
        c.setGroups(gs);
        return c;
    }

    /** PUT adds or updates a user (by id, or by e-mail) or a group; DELETE takes one out. */
    private void participant(Req r, Share s, boolean isUser, String who) throws IOException {
        boolean put = r.method.equals("PUT");
        if (!put && !r.method.equals("DELETE") || (who == null && !(put && isUser))) {
            throw new Disk.Fail(405, "Method not allowed");
        }
        Permissions p = put ? full(json.readValue(r.ex.getRequestBody(), Permissions.class)) : null;
        Object rv = null;
        synchronized (this) {
            Map<String, Permissions> into = isUser ? s.users : s.groups;
            if (who == null) {
                for (Account a : users.values()) {
                    if (a.email.equalsIgnoreCase(r.need("email"))) {
                        who = a.id;
                    }
                }
            }
            if (who == null || (put && (isUser ? !users.containsKey(who) : !groups.containsKey(who)))
                    || (!put && into.remove(who) == null)) {
                throw new Disk.Fail(404, "No such " + (isUser ? "user" : "group"));
            }
            if (put && who.equals(s.owner) && isUser) {
                throw new Disk.Fail(400, "The owner is in already");
            }
            if (put) {
                into.put(who, p);
                rv = isUser ? user(users.get(who), p) : group(groups.get(who), p);
            }
        }
        if (rv == null) {
            empty(r.ex);
        } else {
            send(r.ex, 200, rv);
        }
    }

    private synchronized Mount export(String user, String mountId, String path, String name) {
        Share parent = writable(mountId, user);
        File dir = Disk.existing(parent.root, path);
        if (!dir.isDirectory() || dir.equals(parent.root)) {
            throw new Disk.Fail(400, "Not a sub folder: " + path);
        }
        Share s = exportOn(dir);
        if (s == null) {
            s = newMount(unique("share"), name, parent.origin, user, dir);
            s.export = true;
        }
        return view(s, user, true);
    }

    private Share exportOn(File dir) {
        for (Share s : mounts.values()) {
            if (s.export && s.root.equals(dir)) {
                return s;
            }
        }
        return null;
    }

    private String unique(String base) {
        String id = base;
        for (int i = 2; mounts.containsKey(id) || new File(dataDir, id).exists(); i++) {
            id = base + i;
        }
        return id;
    }

    // ---------------------------------------------------------------- files

    private net.bradalin.api.v2.resources.File file(Share s, String user, String path, File f) {
        net.bradalin.api.v2.resources.File rv = new net.bradalin.api.v2.resources.File();
        rv.setName(f.equals(s.root) ? s.name : f.getName());
        rv.setSize(f.isDirectory() ? 0 : f.length());
        rv.setModified(f.lastModified());
        rv.setContentType(Disk.contentType(f));
        rv.setType((f.isDirectory() ? net.bradalin.api.v2.resources.File.Type.DIR : net.bradalin.api.v2.resources.File.Type.FILE).toString());
        for (Bookmark b : marks(user)) {
            if (b.getMountId().equals(s.id) && b.getPath().equals(path)) {
                rv.setBookmark(b);
            }
        }
        return rv;
    }

    private synchronized PathInfo pathInfo(String user, String id, String path) {
        Share s = readable(id, user);
        String p = Disk.normalize(path);
        File f = Disk.existing(s.root, p);
        PathInfo pi = new PathInfo();
        pi.setFile(file(s, user, p, f));
        pi.getFile().setMount(view(s, user, false));
        if (f.isDirectory()) {
            List<net.bradalin.api.v2.resources.File> files = new ArrayList<>();
            for (File c : Disk.list(f)) {
                net.bradalin.api.v2.resources.File cf = file(s, user, Disk.join(p, c.getName()), c);
                Share on = exportOn(c);
                if (on != null && perms(on, user) != null) {
                    cf.setMount(view(on, user, false));
                }
                files.add(cf);
            }
            pi.setFiles(files);
        }
        return pi;
    }

    private static String checked(String name) {
        Disk.checkName(name);
        return name;
    }

    private synchronized net.bradalin.api.v2.resources.File mkdir(String user, String id, String path, String name) {
        Share s = writable(id, user);
        String p = Disk.join(path, checked(name));
        File f = Disk.resolve(s.root, p);
        Disk.mkdir(f);
        return file(s, user, p, f);
    }

    private synchronized void remove(String user, String id, String path) throws IOException {
        Share s = writable(id, user);
        String p = Disk.normalize(path);
        if (p.equals("/")) {
            throw new Disk.Fail(400, "Cannot remove the mount's root");
        }
        File f = Disk.existing(s.root, p);
        Disk.delete(f);
        moved(s.id, p, null, null, f, null);
    }

    /** Copy, move or rename (a move inside one folder); answers the File at the target. */
    private synchronized net.bradalin.api.v2.resources.File transfer(String user, String id, String path,
            String toId, String toPath, boolean move) throws IOException {
        Share from = move ? writable(id, user) : readable(id, user);
        Share to = writable(toId, user);
        String p = Disk.normalize(path);
        String tp = Disk.normalize(toPath);
        if (p.equals("/") || tp.equals("/")) {
            throw new Disk.Fail(400, "Not with a mount's root");
        }
        checked(Disk.last(tp));
        File src = Disk.existing(from.root, p);
        File dst = Disk.resolve(to.root, tp);
        if (move) {
            Disk.move(src, dst);
            moved(from.id, p, to.id, tp, src, dst);
        } else {
            Disk.copy(src, dst);
        }
        return file(to, user, tp, dst);
    }

    /** Bookmarks, links and mounts made on folders follow a moved path (to null: they go with a removed one). */
    private void moved(String mountId, String path, String toMount, String toPath, File src, File dst) {
        for (Iterator<Share> it = mounts.values().iterator(); it.hasNext();) {
            Share e = it.next();
            if (e.export && e.root.toPath().startsWith(src.toPath())) {
                if (dst == null) {
                    it.remove();
                } else {
                    e.root = dst.toPath().resolve(src.toPath().relativize(e.root.toPath())).toFile();
                }
            }
        }
        for (List<Bookmark> list : bookmarks.values()) {
            for (Iterator<Bookmark> it = list.iterator(); it.hasNext();) {
                Bookmark b = it.next();
                String np = under(b.getMountId(), b.getPath(), mountId, path, toPath);
                if (np != null && toMount == null) {
                    it.remove();
                } else if (np != null) {
                    b.setMountId(toMount);
                    b.setPath(np);
                }
            }
        }
        for (Iterator<Shared> it = links.values().iterator(); it.hasNext();) {
            Shared l = it.next();
            String np = under(l.mount, l.path, mountId, path, toPath);
            if (np != null && toMount == null) {
                it.remove();
            } else if (np != null) {
                l.mount = toMount;
                l.path = np;
            }
        }
    }

    private static String under(String m, String p, String mountId, String path, String toPath) {
        if (!m.equals(mountId) || !(p.equals(path) || p.startsWith(path + "/"))) {
            return null;
        }
        return toPath == null ? "" : toPath + p.substring(path.length());
    }

    private void upload(Req r, String id, String path, String name, boolean overwrite) throws IOException {
        File dst;
        synchronized (this) {
            Share s = writable(id, r.user);
            File dir = Disk.existing(s.root, path);
            if (!dir.isDirectory()) {
                throw new Disk.Fail(404, "Not a folder: " + path);
            }
            dst = new File(dir, name);
            if (dst.isDirectory() || (dst.exists() && !overwrite)) {
                throw new Disk.Fail(409, "Exists: " + name);
            }
        }
        File tmp = File.createTempFile("upload", ".part", tmpDir);
        try {
            long want = length(r.ex);
            long got;
            try (InputStream in = r.ex.getRequestBody()) {
                got = Files.copy(in, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            if (want >= 0 && got != want) {
                throw new IOException("Upload cut short");
            }
            synchronized (this) {
                if (dst.exists() && !overwrite) {
                    throw new Disk.Fail(409, "Exists: " + name);
                }
                Files.move(tmp.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
                send(r.ex, 200, file(mounts.get(id), r.user, Disk.join(path, name), dst));
            }
        } finally {
            tmp.delete();
        }
    }

    private static long length(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Content-Length");
        try {
            return h == null ? -1 : Long.parseLong(h.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private void download(Req r, String id, String path, String thumb) throws IOException {
        File f;
        synchronized (this) {
            f = Disk.existing(readable(id, r.user).root, path);
        }
        if (!f.isFile() && thumb != null) {
            throw new Disk.Fail(400, "Not a file: " + path);
        }
        if (thumb != null || f.isDirectory()) {
            byte[] b = thumb != null ? Disk.thumbnail(f, thumb) : Disk.zip(f);
            r.ex.getResponseHeaders().set("Content-Type", thumb != null ? "image/png" : "application/zip");
            r.ex.sendResponseHeaders(200, b.length);
            try (OutputStream out = r.ex.getResponseBody()) {
                out.write(b);
            }
        } else {
            stream(r.ex, f);
        }
    }

    private void ticket(Req r, String t) throws IOException {
        File f;
        synchronized (this) {
            Object[] tk = tickets.get(t);
            Share s = tk == null ? null : mounts.get((String) tk[0]);
            if (s == null || (Long) tk[2] < System.currentTimeMillis()) {
                throw new Disk.Fail(404, "Unknown ticket");
            }
            f = Disk.existing(s.root, (String) tk[1]);
        }
        stream(r.ex, f);
    }

    private synchronized List<Hit> search(String user, String query, String mountId, String path) {
        List<Hit> rv = new ArrayList<>();
        List<Share> where = new ArrayList<>();
        if (mountId != null) {
            where.add(readable(mountId, user));
        } else {
            for (Share s : mounts.values()) {
                Permissions p = perms(s, user);
                // the user's own exports lie inside the user's places already
                if (p != null && p.get(Permissions.P.READ.toString()) && !(s.export && s.owner.equals(user))) {
                    where.add(s);
                }
            }
        }
        for (Share s : where) {
            String base = mountId != null && path != null ? Disk.normalize(path) : "/";
            File dir = Disk.existing(s.root, base);
            List<String> hits = new ArrayList<>();
            if (dir.isDirectory() && !query.isEmpty()) {
                Disk.search(dir, base, query, hits, MAX_HITS - rv.size());
            }
            Mount m = view(s, user, false);
            for (String p : hits) {
                File f = Disk.resolve(s.root, p);
                net.bradalin.api.v2.resources.File fi = file(s, user, p, f);
                Hit h = new Hit();
                h.setName(fi.getName());
                h.setSize(fi.getSize());
                h.setModified(fi.getModified());
                h.setContentType(fi.getContentType());
                h.setType(fi.getType());
                h.setMountId(s.id);
                h.setPath(p);
                h.setMount(m);
                rv.add(h);
            }
        }
        return rv;
    }

    // ---------------------------------------------------------------- bookmarks and links

    private synchronized Bookmark bookmark(String user, String id, String path, String name) {
        String p = Disk.normalize(path);
        Disk.existing(readable(id, user).root, p);
        marks(user).removeIf(b -> b.getMountId().equals(id) && b.getPath().equals(p));
        Bookmark b = new Bookmark();
        b.setMountId(id);
        b.setPath(p);
        b.setName(name);
        marks(user).add(b);
        return b;
    }

    private synchronized Link share(String user, String id, String path, boolean receiver) {
        Share s = receiver ? writable(id, user) : readable(id, user);
        Permissions.P need = receiver ? Permissions.P.CREATE_RECEIVER : Permissions.P.CREATE_LINK;
        if (!perms(s, user).get(need.toString())) {
            throw new Disk.Fail(403, "Not allowed");
        }
        String p = Disk.normalize(path);
        File f = Disk.existing(s.root, p);
        if (receiver && !f.isDirectory()) {
            throw new Disk.Fail(400, "Not a folder: " + path);
        }
        SecuritySettings sec = settings(user);
        Shared l = new Shared();
        l.id = secret().substring(0, 10);
        l.mount = id;
        l.path = p;
        l.owner = user;
        l.receiver = receiver;
        String password = (receiver ? sec.getUploadLinkAutoPassword() : sec.getDownloadLinkAutoPassword())
                ? secret().substring(0, 8) : null;
        links.put(l.id, l);
        Link rv = new Link();
        rv.setId(l.id);
        rv.setName(f.equals(s.root) ? s.name : f.getName());
        rv.setShortUrl(baseUrl + "/s/" + l.id);
        rv.setHasPassword(password != null);
        rv.setPassword(password);
        return rv;
    }

    // ---------------------------------------------------------------- answers

    private String secret() {
        byte[] b = new byte[18];
        random.nextBytes(b);
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private void send(HttpExchange ex, int status, Object body) throws IOException {
        byte[] b = json.writeValueAsBytes(body);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    private static void text(HttpExchange ex, int status, String body) throws IOException {
        byte[] b = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        if (b.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(b);
            }
        }
    }

    private static void empty(HttpExchange ex) throws IOException {
        ex.sendResponseHeaders(204, -1);
    }

    private static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        ex.sendResponseHeaders(302, -1);
    }

    private static void stream(HttpExchange ex, File f) throws IOException {
        if (!f.isFile()) {
            throw new Disk.Fail(404, "No such file");
        }
        ex.getResponseHeaders().set("Content-Type", Disk.contentType(f));
        ex.sendResponseHeaders(200, f.length() == 0 ? -1 : f.length());
        if (f.length() > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                Files.copy(f.toPath(), out);
            }
        }
    }
}
