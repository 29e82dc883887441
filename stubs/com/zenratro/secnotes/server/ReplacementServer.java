// Replacement for the app's own backup server (the real one can't be had): a small HTTP server on loopback that answers the endpoints the client uses and keeps what it is sent in memory.
package com.zenratro.secnotes.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Accounts are made by the sign-in page (/website/?email=…, default me@localhost), which issues a token and ends in the
 * app link secnotes://login?token&token1&secval&sectype&promocode. Every other call carries "Authorization: Token …".
 * Payloads travel as scramble(Base64(JSON)), scramble swapping letter case as AppUtils.scramble does.
 * Start by hand (after a build; org.json comes from the android-all jar): java -cp target/classes:&lt;android-all jar&gt;
 * com.zenratro.secnotes.server.ReplacementServer [port, 8080 by default: the app's default address]
 */
public class ReplacementServer {
    public static final class Account {
        public final String email;
        final String key = UUID.randomUUID().toString();
        public String secval;
        public int sectype = 13;
        String syncId = UUID.randomUUID().toString();
        public String firebaseToken = "";
        public JSONArray recovery;
        final Set<String> deleted = new HashSet<>();

        Account(String email) {
            this.email = email;
        }
    }

    public static final class Note {
        public JSONObject data;
        public final String owner;
        // shared user's email -> "pending" (offered) or "accepted"
        public final Map<String, String> shares = new LinkedHashMap<>();

        Note(String owner) {
            this.owner = owner;
        }
    }

    private final HttpServer server;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> tokens = new HashMap<>();
    private final Map<String, Note> notes = new LinkedHashMap<>();
    private final Map<String, long[]> promoCodes = new HashMap<>();
    private final Map<String, Long> legacyPurchases = new HashMap<>();
    /** Push messages the server would send through Firebase, by device token; a test delivers them. */
    public final Map<String, List<Map<String, String>>> pushes = new HashMap<>();
    /** Log uploads received by /saveanalytics/. */
    public final List<JSONObject> logs = new ArrayList<>();

    public ReplacementServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        ReplacementServer s = new ReplacementServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Replacement server on " + s.baseUrl() + " (sign-in page " + s.baseUrl() + "/website/)");
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** For tests only: makes a promo code valid from start to end (epoch seconds). */
    public synchronized void addPromoCode(String code, long start, long end) {
        promoCodes.put(code, new long[] {start, end});
    }

    public synchronized Account account(String email) {
        Account a = accounts.get(email);
        if (a == null) {
            a = new Account(email);
            accounts.put(email, a);
        }
        return a;
    }

    public synchronized Note note(String uuid) {
        return notes.get(uuid);
    }

    public static String scramble(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            out.append(Character.isUpperCase(c) ? Character.toLowerCase(c) : Character.toUpperCase(c));
        }
        return out.toString();
    }

    static JSONObject unpack(String wire) throws JSONException {
        return new JSONObject(new String(Base64.getMimeDecoder().decode(scramble(wire)), StandardCharsets.UTF_8));
    }

    public static String pack(JSONObject json) {
        return scramble(Base64.getEncoder().encodeToString(json.toString().getBytes(StandardCharsets.UTF_8)));
    }

    private static List<String> keys(JSONObject json) {
        List<String> out = new ArrayList<>();
        for (java.util.Iterator<String> it = json.keys(); it.hasNext(); ) {
            out.add(it.next());
        }
        return out;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int code = 200;
        String type = "application/json";
        String reply;
        try {
            synchronized (this) {
                if (path.startsWith("/website/")) {
                    reply = signIn(path.substring("/website/".length()).replace("/", ""), ex.getRequestURI().getRawQuery());
                    type = "text/html";
                } else {
                    JSONObject body = new JSONObject("POST".equals(ex.getRequestMethod()) ? read(ex.getRequestBody()) : "{}");
                    String auth = ex.getRequestHeaders().getFirst("Authorization");
                    Account a = auth == null ? null : tokens.get(auth.replace("Token ", ""));
                    if (path.equals("/saveanalytics/")) {
                        logs.add(body);
                        reply = ok(new JSONObject()).toString();
                    } else if (path.equals("/auth/savecompsecpremium/")) {
                        // the purchase id is the proof here: the app may ask before any sign-in
                        reply = api(path, null, body).toString();
                    } else if (a == null) {
                        code = 401;
                        reply = "{\"status\":\"error\",\"message\":\"Not signed in\"}";
                    } else {
                        reply = api(path, a, body).toString();
                    }
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            code = 400;
            reply = "{\"status\":\"error\",\"message\":\"Bad request\"}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }

    /** The sign-in page: signs the account in with a new token and links back into the app. */
    private String signIn(String promo, String query) throws IOException {
        String email = "me@localhost";
        for (String p : query == null ? new String[0] : query.split("&")) {
            if (p.startsWith("email=")) {
                email = URLDecoder.decode(p.substring(6), "UTF-8");
            }
        }
        Account a = account(email);
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, a);
        String link = "secnotes://login?token=" + token
                + "&token1=" + URLEncoder.encode(Base64.getEncoder().encodeToString(a.key.getBytes(StandardCharsets.UTF_8)), "UTF-8")
                + "&secval=" + (a.secval == null ? "" : URLEncoder.encode(a.secval, "UTF-8"))
                + "&sectype=" + a.sectype + "&promocode=" + (promo.isEmpty() ? "false" : URLEncoder.encode(promo, "UTF-8"));
        return "<html><body><p>Signed in as " + email + ".</p><a id=\"back\" href=\"" + link + "\">Back to the app</a></body></html>";
    }

    private static JSONObject ok(JSONObject data) throws JSONException {
        return new JSONObject().put("status", "success").put("data", data);
    }

    private static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("status", "error").put("message", message).put("data", new JSONObject());
    }

    private boolean visible(Note n, Account a) {
        return n.owner.equals(a.email) || "accepted".equals(n.shares.get(a.email));
    }

    /** A change to the note: every account that sees it gets a new sync id. */
    private void changed(Note n) {
        account(n.owner).syncId = UUID.randomUUID().toString();
        for (Map.Entry<String, String> s : n.shares.entrySet()) {
            if ("accepted".equals(s.getValue())) {
                account(s.getKey()).syncId = UUID.randomUUID().toString();
            }
        }
    }

    private void push(Account to, String action, String uuid, String sharer, String title) {
        Map<String, String> m = new HashMap<>();
        m.put("action", action);
        m.put("uuid", uuid);
        m.put("sharer", sharer);
        m.put("title", title);
        List<Map<String, String>> list = pushes.get(to.firebaseToken);
        if (list == null) {
            pushes.put(to.firebaseToken, list = new ArrayList<>());
        }
        list.add(m);
    }

    private JSONObject api(String path, Account a, JSONObject body) throws JSONException {
        switch (path) {
            case "/app/getsyncid/":
                return new JSONObject().put("status", "success").put("secval", a.secval == null ? JSONObject.NULL : a.secval)
                        .put("sectype", a.sectype).put("sync_uuid", a.syncId);
            case "/app/list/": {
                JSONObject states = new JSONObject().put("normal", new JSONObject()).put("archived", new JSONObject())
                        .put("deleted", new JSONObject());
                for (Map.Entry<String, Note> e : notes.entrySet()) {
                    JSONObject d = e.getValue().data;
                    if (visible(e.getValue(), a) && states.has(d.getString("status"))) {
                        states.getJSONObject(d.getString("status")).put(e.getKey(),
                                new JSONObject().put("type", d.getString("type")).put("server_version", d.getInt("server_version")));
                    }
                }
                return new JSONObject().put("status", "success").put("notes", states);
            }
            case "/app/save/": {
                saveSec(a, body);
                JSONObject sent = unpack(body.getString("notes"));
                JSONObject deleted = new JSONObject();
                JSONObject newer = new JSONObject();
                for (String uuid : keys(sent)) {
                    JSONObject n = sent.getJSONObject(uuid);
                    Note stored = notes.get(uuid);
                    if (a.deleted.contains(uuid) && (stored == null || !visible(stored, a))) {
                        deleted.put(uuid, "");
                    } else if (stored != null && !visible(stored, a)) {
                        return error("Note belongs to another account");
                    } else if (stored != null && stored.data.getInt("server_version") > n.getInt("server_version")) {
                        newer.put(uuid, new JSONObject().put("type", stored.data.getString("type")));
                    } else {
                        if (stored == null) {
                            notes.put(uuid, stored = new Note(a.email));
                        }
                        stored.data = n.put("server_version", n.getInt("version"));
                        changed(stored);
                        // the other users of a shared note are told to fetch it again
                        for (Map.Entry<String, String> s : stored.shares.entrySet()) {
                            if ("accepted".equals(s.getValue()) && !s.getKey().equals(a.email)) {
                                push(account(s.getKey()), "refreshnote", uuid, a.email, "");
                            }
                        }
                        if (!stored.owner.equals(a.email)) {
                            push(account(stored.owner), "refreshnote", uuid, a.email, "");
                        }
                    }
                }
                JSONObject data = new JSONObject().put("sync_uuid", a.syncId);
                if (deleted.length() > 0) {
                    data.put("deleted", pack(deleted));
                }
                if (newer.length() > 0) {
                    data.put("newer", pack(newer));
                }
                return ok(data);
            }
            case "/app/fetchnotes/": {
                JSONObject out = new JSONObject();
                JSONObject asked = unpack(body.getString("notes"));
                for (String uuid : keys(asked)) {
                    Note n = notes.get(uuid);
                    if (n != null && visible(n, a)) {
                        out.put(uuid, new JSONObject(n.data.toString()).put("shared", n.shares.containsValue("accepted") ? 1 : 0));
                    }
                }
                return ok(new JSONObject().put("notes", pack(out)).put("sync_uuid", a.syncId));
            }
            case "/app/delete/": {
                saveSec(a, body);
                JSONObject gone = unpack(body.getString("notes"));
                for (String uuid : keys(gone)) {
                    Note n = notes.get(uuid);
                    if (n != null && n.owner.equals(a.email)) {
                        changed(n);
                        notes.remove(uuid);
                        for (Map.Entry<String, String> s : n.shares.entrySet()) {
                            account(s.getKey()).deleted.add(uuid);
                            push(account(s.getKey()), "deletenote", uuid, a.email, "");
                        }
                    } else if (n != null && visible(n, a)) {
                        n.shares.remove(a.email);
                    }
                    a.deleted.add(uuid);
                }
                a.syncId = UUID.randomUUID().toString();
                return ok(new JSONObject().put("sync_uuid", a.syncId));
            }
            case "/app/savesec/": {
                JSONObject v = unpack(body.getString("value"));
                a.secval = v.getString("secval");
                a.sectype = v.getInt("sectype");
                a.syncId = UUID.randomUUID().toString();
                return ok(new JSONObject().put("sync_uuid", a.syncId));
            }
            case "/auth/savefirebasetoken/":
                a.firebaseToken = body.getString("token");
                return ok(new JSONObject());
            case "/app/saverecoverytext/":
                a.recovery = body.getJSONArray("data");
                return ok(new JSONObject());
            case "/auth/getpromodata/": {
                long[] p = promoCodes.get(body.getString("promocode"));
                return p == null ? error("Invalid promo code") : ok(new JSONObject().put("starttime", p[0]).put("endtime", p[1]));
            }
            case "/auth/savecompsecpremium/": {
                // a legacy purchase gets one year of premium backup from the first time it is claimed
                String id = body.getString("purchaseid");
                if (!legacyPurchases.containsKey(id)) {
                    legacyPurchases.put(id, System.currentTimeMillis() / 1000L);
                }
                long start = legacyPurchases.get(id);
                return ok(new JSONObject().put("starttime", start).put("endtime", start + 365L * 24 * 3600));
            }
            case "/app/sharedusers/": {
                Note n = notes.get(body.getString("uuid"));
                JSONObject emails = new JSONObject();
                if (n != null && n.owner.equals(a.email)) {
                    for (Map.Entry<String, String> s : n.shares.entrySet()) {
                        emails.put(s.getKey(), s.getValue());
                    }
                }
                return ok(new JSONObject().put("emails", emails));
            }
            case "/app/savesharedusers/": {
                Note n = notes.get(body.getString("uuid"));
                Account to = accounts.get(body.getString("email"));
                if (n == null || !n.owner.equals(a.email)) {
                    return error("Sync the note before sharing it");
                } else if (to == null || to == a) {
                    return error("No other SecNotes user has this email");
                }
                if (!n.shares.containsKey(to.email)) {
                    n.shares.put(to.email, "pending");
                    push(to, "sharednote", body.getString("uuid"), a.email, body.optString("title"));
                }
                return ok(new JSONObject());
            }
            case "/app/deletesharedusers/": {
                Note n = notes.get(body.getString("uuid"));
                if (n == null || !n.owner.equals(a.email) || n.shares.remove(body.getString("email")) == null) {
                    return error("Not shared with this user");
                }
                Account from = account(body.getString("email"));
                from.deleted.add(body.getString("uuid"));
                from.syncId = UUID.randomUUID().toString();
                push(from, "unsharednote", body.getString("uuid"), a.email, body.optString("title"));
                return ok(new JSONObject().put("shared", n.shares.isEmpty() ? 0 : 1));
            }
            case "/app/acceptsharednote/":
            case "/app/rejectsharednote/": {
                Note n = notes.get(body.getString("uuid"));
                if (n == null || !"pending".equals(n.shares.get(a.email))) {
                    return error("This note is no longer shared with you");
                }
                if (path.contains("accept")) {
                    n.shares.put(a.email, "accepted");
                    a.deleted.remove(body.getString("uuid"));
                    changed(n);
                } else {
                    n.shares.remove(a.email);
                }
                return ok(new JSONObject());
            }
            default:
                return error("Unknown call " + path);
        }
    }

    /** save and delete carry the account's secval and sectype, and the device's push token. */
    private void saveSec(Account a, JSONObject body) throws JSONException {
        if (body.has("secval")) {
            a.secval = body.getString("secval");
            a.sectype = body.getInt("sectype");
        }
        a.firebaseToken = body.optString("firebasetoken", a.firebaseToken);
    }
}
