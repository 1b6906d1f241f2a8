// Stand-in for the district web service: the central school search host and every district's
// virtual host, served from one process on 127.0.0.1 and computed from a JSON data file.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import net.dorrilin.common.Api.Paths;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Start: {@code java -cp <classes>:<android-all.jar> stubserver.DistrictServer <data.json> [port]}
 * (port 0 or none = any free port); prints the address. In-process: {@link #start(File, int)}.
 * <p>
 * Every "{base}" in the data file is replaced by this server's address, so a district's virtual
 * host is written "{base}/d/&lt;key&gt;" and the district's requests are routed by that prefix.
 * Logins, uploads and deletes change the loaded data only, never the file.
 */
public class DistrictServer implements HttpHandler {
    /** + district key gives a district's virtual host. */
    static final String DISTRICT_PREFIX = "/d/";
    /** + file name serves a file of the data. */
    static final String FILES = "/files/";

    private final HttpServer server;
    private final String base;
    private JSONObject data;
    private final Map<String, String> fileTypes = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    /** token -> session: district key and user */
    private final Map<String, Session> sessions = new HashMap<>();
    private int uploads;

    private static class Session {
        final String district;
        final JSONObject user;

        Session(String district, JSONObject user) {
            this.district = district;
            this.user = user;
        }
    }

    private static class Reply {
        final int status;
        final String type;
        final byte[] body;
        String location;

        Reply(int status, String type, String body) {
            this(status, type, body.getBytes(StandardCharsets.UTF_8));
        }

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private DistrictServer(File dataFile, int port) throws IOException, JSONException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        String text = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
        data = new JSONObject(text.replace("{base}", base));
        JSONObject jFiles = data.optJSONObject("files");
        if (jFiles != null) {
            for (String name : keys(jFiles)) {
                JSONObject f = jFiles.getJSONObject(name);
                fileTypes.put(name, f.getString("contentType"));
                files.put(name, Base64.getDecoder().decode(f.getString("base64")));
            }
        }
        server.createContext("/", this);
    }

    public static DistrictServer start(File dataFile, int port) throws IOException {
        try {
            DistrictServer s = new DistrictServer(dataFile, port);
            s.server.start();
            return s;
        } catch (JSONException e) {
            throw new IOException("Bad data file " + dataFile, e);
        }
    }

    public static void main(String[] args) throws IOException {
        DistrictServer s = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("District server listening at " + s.url());
    }

    /** The server's address, e.g. http://127.0.0.1:8123; a district's virtual host is url() + "/d/" + key. */
    public String url() {
        return base;
    }

    /** The push tokens devices registered with a district, in order. */
    public synchronized List<String> pushTokens(String district) throws JSONException {
        List<String> tokens = new ArrayList<>();
        JSONArray a = array(data.getJSONObject("districts").getJSONObject(district), "pushTokens");
        for (int i = 0; i < a.length(); i++) {
            tokens.add(a.getString(i));
        }
        return tokens;
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            synchronized (this) {
                reply = route(ex);
            }
        } catch (Exception e) {
            reply = error(500, String.valueOf(e));
        }
        if (reply.location != null) {
            ex.getResponseHeaders().set("Location", reply.location);
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(reply.status, head || reply.body.length == 0 ? -1 : reply.body.length);
        if (!head && reply.body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(reply.body);
        }
        ex.close();
    }

    private Reply route(HttpExchange ex) throws IOException, JSONException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
        boolean get = "GET".equals(method) || "HEAD".equals(method);

        if (get && path.equals(Paths.SEARCH)) {
            return json(search(query));
        }
        if (get && path.startsWith(FILES)) {
            String name = path.substring(FILES.length());
            byte[] body = files.get(name);
            return body == null ? error(404, "No file " + name) : new Reply(200, fileTypes.get(name), body);
        }
        if (!path.startsWith(DISTRICT_PREFIX)) {
            return error(404, "No such path");
        }
        String rest = path.substring(DISTRICT_PREFIX.length());
        int slash = rest.indexOf('/');
        String key = slash < 0 ? rest : rest.substring(0, slash);
        String sub = slash < 0 ? "" : rest.substring(slash);
        JSONObject district = data.getJSONObject("districts").optJSONObject(key);
        if (district == null) {
            return error(404, "No district " + key);
        }
        String vh = base + DISTRICT_PREFIX + key;

        // Anonymous requests
        if (get && sub.equals(Paths.ANONYMOUS_INFO)) {
            return found(district.optJSONObject("info"));
        }
        if (get && sub.equals(Paths.ORGANIZATIONS)) {
            return json(array(district, "organizations"));
        }
        if (get && sub.equals(Paths.CALENDARS)) {
            JSONArray cals = new JSONArray();
            String type = query.get(Paths.CALENDAR_TYPE);
            for (JSONObject cal : list(array(district, "calendars"))) {
                if (type == null || type.equals(cal.optString("calendarType"))) {
                    cals.put(cal);
                }
            }
            return json(cals);
        }
        if (get && sub.equals(Paths.ADVERTISEMENTS)) {
            return json(new JSONObject().put("ads", array(district, "advertisements")));
        }
        if (sub.equals(Paths.SAML_LOGIN)) {
            return samlLogin(ex, key, district, vh, "POST".equals(method));
        }
        if (get && sub.equals(Paths.SAML_COMPLETE)) {
            return new Reply(200, "text/html; charset=utf-8", "<html><body>Signed in.</body></html>");
        }
        if (get && sub.equals(Paths.USER)) {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth != null && auth.startsWith("Basic ")) {
                String[] up = new String(Base64.getDecoder().decode(auth.substring(6).trim()),
                        StandardCharsets.UTF_8).split(":", 2);
                JSONObject user = findUser(district, up[0], up.length > 1 ? up[1] : "");
                if (user == null) {
                    return error(401, "Invalid username or password");
                }
                return json(userJson(user).put("token", newSession(key, user)));
            }
        }

        if ("POST".equals(method) && sub.equals(Paths.PUSH_TOKENS)) {
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            if (!district.has("pushTokens")) {
                district.put("pushTokens", new JSONArray());
            }
            district.getJSONArray("pushTokens").put(new JSONObject(body).getString("token"));
            return json(new JSONObject());
        }

        // Requests that need a token issued for this district
        String token = ex.getRequestHeaders().getFirst(Paths.AUTH_TOKEN);
        Session session = token == null ? null : sessions.get(token);
        if (session == null || !session.district.equals(key)) {
            return error(401, "Missing or unknown " + Paths.AUTH_TOKEN);
        }
        if (get && sub.equals(Paths.USER)) {
            return json(userJson(session.user));
        }
        if (get && sub.startsWith(Paths.DIRECTORIES)) {
            return found(byId(array(district, "directories"), "directoryID", sub.substring(Paths.DIRECTORIES.length())));
        }
        if (get && sub.startsWith(Paths.DIRECTORY_STAFF)) {
            return found(byId(array(district, "staff"), "accountID", sub.substring(Paths.DIRECTORY_STAFF.length())));
        }
        if (get && sub.startsWith(Paths.BUSINESSES)) {
            return found(byId(array(district, "businesses"), "organizationID", sub.substring(Paths.BUSINESSES.length())));
        }
        if (get && sub.equals(Paths.STANDARDS_RATINGS)) {
            return json(ratings(district, query, session.user.optInt("accountID")));
        }
        if ("POST".equals(method) && sub.equals(Paths.PASSWORD)) {
            JSONObject body = readJson(ex);
            if (!session.user.optString("password").equals(body.optString("currentPassword"))) {
                return error(403, "The current password is wrong");
            }
            session.user.put("password", body.optString("newPassword"));
            return new Reply(200, "text/plain", "");
        }
        if (sub.startsWith(Paths.ACCOUNTS)) {
            String[] parts = sub.substring(Paths.ACCOUNTS.length()).split("/", 2);
            JSONObject account = byId(array(district, "accounts"), "accountID", parts[0]);
            String what = parts.length > 1 ? "/" + parts[1] : "";
            if (account == null) {
                return error(404, "No account " + parts[0]);
            }
            if (get && what.isEmpty()) {
                return json(accountJson(account));
            }
            if (get && what.equals(Paths.ATTENDANCE)) {
                return json(array(account, "attendance"));
            }
            if (get && what.equals(Paths.CLASSES)) {
                return json(array(account, "classes"));
            }
            if (get && what.equals(Paths.ASSIGNMENTS)) {
                return json(assignments(account, query.get(Paths.ASSIGNMENTS_FILTER)));
            }
            if (what.equals(Paths.DELIVERY_PREFERENCES) && (get || "PUT".equals(method))) {
                if ("PUT".equals(method)) {
                    for (JSONObject sent : list(array(readJson(ex), "addresses"))) {
                        JSONObject address = byId(array(account, "deliveryAddresses"), "id", sent.optString("id"));
                        if (address == null) {
                            return error(404, "No delivery address " + sent.optString("id"));
                        }
                        address.put("categoryIDs", array(sent, "categoryIDs"));
                    }
                }
                return json(deliveryPreferences(district, account));
            }
            if ("POST".equals(method) && what.equals(Paths.DELIVERY_ADDRESSES)) {
                if (!account.has("deliveryAddresses")) {
                    account.put("deliveryAddresses", new JSONArray());
                }
                JSONObject address = new JSONObject().put("id", nextAddressID(district)).put("removeAllowed", true)
                        .put("categoryIDs", new JSONArray());
                JSONObject sent = readJson(ex);
                int order = 0;
                for (JSONObject other : list(account.getJSONArray("deliveryAddresses"))) {
                    if (other.optString("type").equals(sent.optString("type"))) {
                        order = Math.max(order, other.optInt("order") + 1);
                    }
                }
                address.put("order", order);
                copyAddress(sent, address);
                account.getJSONArray("deliveryAddresses").put(address);
                return json(addressJson(address));
            }
            if ("PUT".equals(method) && what.startsWith(Paths.DELIVERY_ADDRESSES + "/")) {
                String id = what.substring(Paths.DELIVERY_ADDRESSES.length() + 1);
                JSONObject address = byId(array(account, "deliveryAddresses"), "id", id);
                if (address == null) {
                    return error(404, "No delivery address " + id);
                }
                copyAddress(readJson(ex), address);
                return json(addressJson(address));
            }
            if ("DELETE".equals(method) && what.startsWith(Paths.DELIVERY_ADDRESSES + "/")) {
                JSONArray addresses = array(account, "deliveryAddresses");
                String id = what.substring(Paths.DELIVERY_ADDRESSES.length() + 1);
                for (int i = 0; i < addresses.length(); i++) {
                    if (id.equals(addresses.getJSONObject(i).optString("id"))) {
                        addresses.remove(i);
                        return new Reply(200, "text/plain", "");
                    }
                }
                return error(404, "No delivery address " + id);
            }
            if ("DELETE".equals(method) && what.equals(Paths.PROFILE_PICTURE)) {
                account.remove("profilePicURL");
                return new Reply(200, "text/plain", "");
            }
            if ("PUT".equals(method) && what.equals(Paths.PROFILE_PICTURE)) {
                String name = "profilePic-" + account.optInt("accountID") + "-" + (++uploads) + ".jpg";
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                fileTypes.put(name, type != null ? type : "image/jpeg");
                files.put(name, readAll(ex.getRequestBody()));
                account.put("profilePicURL", base + FILES + name);
                return json(new JSONObject().put("profilePicURL", account.getString("profilePicURL")));
            }
        }
        return error(404, "No such path");
    }

    // ---------------------------------------------------------------- school search

    private JSONArray search(Map<String, String> query) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        JSONArray schools = array(data, "schools");
        String text = query.get(Paths.SEARCH_TEXT);
        if (text != null) {
            // A district whose name matches comes with all its children; otherwise its matching
            // children are listed on their own.
            text = text.toLowerCase(Locale.US);
            for (JSONObject school : list(schools)) {
                if (school.optString("name").toLowerCase(Locale.US).contains(text)) {
                    found.add(school);
                } else {
                    for (JSONObject child : list(array(school, "children"))) {
                        if (child.optString("name").toLowerCase(Locale.US).contains(text)) {
                            found.add(child);
                        }
                    }
                }
            }
        } else if (query.containsKey(Paths.LATITUDE) && query.containsKey(Paths.LONGITUDE)) {
            // Same rule by distance: nearest first, within the radius.
            final double lat = Double.parseDouble(query.get(Paths.LATITUDE));
            final double lng = Double.parseDouble(query.get(Paths.LONGITUDE));
            double radius = data.optDouble("searchRadiusKm", 50);
            for (JSONObject school : list(schools)) {
                if (distanceKm(school, lat, lng) <= radius) {
                    found.add(school);
                } else {
                    for (JSONObject child : list(array(school, "children"))) {
                        if (distanceKm(child, lat, lng) <= radius) {
                            found.add(child);
                        }
                    }
                }
            }
            Collections.sort(found, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject a, JSONObject b) {
                    return Double.compare(distanceKm(a, lat, lng), distanceKm(b, lat, lng));
                }
            });
        }
        JSONArray result = new JSONArray();
        int limit = data.optInt("searchLimit", 20);
        for (int i = 0; i < found.size() && i < limit; i++) {
            result.put(found.get(i));
        }
        if (found.size() > limit) {
            result.put(new JSONObject().put("moreRow", true));
        }
        return result;
    }

    private static double distanceKm(JSONObject place, double lat, double lng) {
        if (!place.has("latitude") || !place.has("longitude")) {
            return Double.MAX_VALUE;
        }
        double dLat = Math.toRadians(place.optDouble("latitude") - lat);
        double dLng = Math.toRadians(place.optDouble("longitude") - lng);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat))
                * Math.cos(Math.toRadians(place.optDouble("latitude"))) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    // ---------------------------------------------------------------- users and sign-on

    private static JSONObject findUser(JSONObject district, String username, String password) throws JSONException {
        for (JSONObject user : list(array(district, "users"))) {
            if (user.optString("username").equals(username) && user.optString("password").equals(password)) {
                return user;
            }
        }
        return null;
    }

    private String newSession(String district, JSONObject user) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, new Session(district, user));
        return token;
    }

    private static JSONObject userJson(JSONObject user) throws JSONException {
        return new JSONObject()
                .put("accountID", user.optInt("accountID"))
                .put("roleTypes", array(user, "roleTypes"))
                .put("permissions", user.has("permissions") ? user.getJSONObject("permissions") : new JSONObject());
    }

    /** The identity provider's sign-in page: a form that posts back here; success redirects to SAML_COMPLETE. */
    private Reply samlLogin(HttpExchange ex, String key, JSONObject district, String vh, boolean post)
            throws IOException, JSONException {
        String message = "";
        if (post) {
            Map<String, String> form = parseQuery(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
            JSONObject user = findUser(district, String.valueOf(form.get("username")), String.valueOf(form.get("password")));
            if (user != null) {
                Reply r = new Reply(302, "text/html; charset=utf-8", "");
                r.location = vh + Paths.SAML_COMPLETE + "?token=" + newSession(key, user);
                return r;
            }
            message = "<p id=\"error\">Invalid username or password.</p>";
        }
        return new Reply(200, "text/html; charset=utf-8", "<html><body><h1>Sign in</h1>" + message
                + "<form method=\"post\" action=\"" + vh + Paths.SAML_LOGIN + "\">"
                + "<input name=\"username\" id=\"username\"> <input name=\"password\" id=\"password\" type=\"password\">"
                + " <input type=\"submit\" value=\"Sign in\"></form></body></html>");
    }

    // ---------------------------------------------------------------- accounts

    /** Keys of a stored account that only the account's own routes answer. */
    private static final List<String> ACCOUNT_LISTS = Arrays.asList("attendance", "classes", "assignments");
    /** Keys a client may set on a delivery address. */
    private static final String[] ADDRESS_KEYS = {"type", "order", "value", "address1", "address2", "city", "state", "zip"};

    /** The stored account as Account.insertOrUpdate reads it. */
    private static JSONObject accountJson(JSONObject account) throws JSONException {
        JSONObject o = new JSONObject();
        for (String name : keys(account)) {
            if (!ACCOUNT_LISTS.contains(name)) {
                o.put(name, account.get(name));
            }
        }
        JSONArray addresses = new JSONArray();
        for (JSONObject address : list(array(account, "deliveryAddresses"))) {
            addresses.put(addressJson(address));
        }
        return o.put("deliveryAddresses", addresses);
    }

    private static JSONObject addressJson(JSONObject address) throws JSONException {
        return new JSONObject().put("id", address.optLong("id")).put("type", address.optString("type"))
                .put("order", address.optInt("order")).put("value", address.optString("value"))
                .put("removeAllowed", address.optBoolean("removeAllowed"))
                .put("address1", address.optString("address1")).put("address2", address.optString("address2"))
                .put("city", address.optString("city")).put("state", address.optString("state"))
                .put("zip", address.optString("zip"));
    }

    private static void copyAddress(JSONObject from, JSONObject to) throws JSONException {
        for (String key : ADDRESS_KEYS) {
            if (from.has(key)) {
                to.put(key, from.get(key));
            }
        }
    }

    /** Address ids are unique in the district, as the app keeps all accounts' addresses in one table. */
    private static long nextAddressID(JSONObject district) throws JSONException {
        long max = 0;
        for (JSONObject account : list(array(district, "accounts"))) {
            for (JSONObject address : list(array(account, "deliveryAddresses"))) {
                max = Math.max(max, address.optLong("id"));
            }
        }
        return max + 1;
    }

    /** missing: flagged missing; upcoming: due today or later; otherwise all. Sorted by due date. */
    private static JSONArray assignments(JSONObject account, String filter) throws JSONException {
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject a : list(array(account, "assignments"))) {
            if ("missing".equals(filter) ? a.optBoolean("missing")
                    : !"upcoming".equals(filter) || a.optString("dueDate").compareTo(today) >= 0) {
                found.add(a);
            }
        }
        Collections.sort(found, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return a.optString("dueDate").compareTo(b.optString("dueDate"));
            }
        });
        JSONArray result = new JSONArray();
        for (JSONObject a : found) {
            result.put(new JSONObject().put("name", a.optString("name")).put("className", a.optString("className"))
                    .put("dueDate", a.optString("dueDate")).put("score", a.optString("score")));
        }
        return result;
    }

    /** The district's message categories and which of them each of the account's addresses (value or postal fields) receives. */
    private static JSONObject deliveryPreferences(JSONObject district, JSONObject account) throws JSONException {
        JSONArray addresses = new JSONArray();
        for (JSONObject address : list(array(account, "deliveryAddresses"))) {
            JSONObject entry = new JSONObject().put("id", address.optLong("id")).put("type", address.optString("type"))
                    .put("categoryIDs", array(address, "categoryIDs"));
            for (String key : new String[]{"value", "address1", "address2", "city", "state", "zip"}) {
                entry.put(key, address.optString(key));
            }
            addresses.put(entry);
        }
        return new JSONObject().put("categories", array(district, "deliveryCategories")).put("addresses", addresses);
    }

    // ---------------------------------------------------------------- standards ratings

    /**
     * Groups carry scope lists: accountIDs, classIDs, sections [{sectionID, organizationID}]. The
     * request's limitToAccountID / limitToClassID / limitToSectionID + organizationID picks the groups
     * in scope; limitToUser, the groups of the signed-in account; with none of them, every group.
     */
    private static JSONObject ratings(JSONObject district, Map<String, String> q, int myAccountID) throws JSONException {
        JSONObject stored = district.has("ratings") ? district.getJSONObject("ratings") : new JSONObject();
        JSONArray groups = new JSONArray();
        for (JSONObject group : list(array(stored, "groups"))) {
            boolean match;
            if (q.containsKey("limitToAccountID")) {
                match = contains(array(group, "accountIDs"), q.get("limitToAccountID"));
            } else if (q.containsKey("limitToClassID")) {
                match = contains(array(group, "classIDs"), q.get("limitToClassID"));
            } else if (q.containsKey("limitToSectionID")) {
                match = false;
                for (JSONObject section : list(array(group, "sections"))) {
                    match |= section.optString("sectionID").equals(q.get("limitToSectionID"))
                            && section.optString("organizationID").equals(q.get("organizationID"));
                }
            } else if (q.containsKey("limitToUser")) {
                match = contains(array(group, "accountIDs"), String.valueOf(myAccountID));
            } else {
                match = true;
            }
            if (match) {
                groups.put(new JSONObject().put("name", group.getString("name")).put("ratings", array(group, "ratings")));
            }
        }
        return new JSONObject().put("groups", groups)
                .put("default_language_id", stored.optString("default_language_id", "en-US"));
    }

    // ---------------------------------------------------------------- helpers

    private static JSONArray array(JSONObject o, String name) throws JSONException {
        return o.has(name) ? o.getJSONArray(name) : new JSONArray();
    }

    private static List<JSONObject> list(JSONArray a) {
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            if (a.optJSONObject(i) != null) {
                l.add(a.optJSONObject(i));
            }
        }
        return l;
    }

    private static List<String> keys(JSONObject o) {
        List<String> l = new ArrayList<>();
        for (java.util.Iterator<String> it = o.keys(); it.hasNext(); ) {
            l.add(it.next());
        }
        return l;
    }

    private static boolean contains(JSONArray a, String value) {
        for (int i = 0; i < a.length(); i++) {
            if (a.optString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject byId(JSONArray a, String idKey, String id) {
        for (JSONObject o : list(a)) {
            if (o.optString(idKey).equals(id)) {
                return o;
            }
        }
        return null;
    }

    private static Reply found(JSONObject o) {
        return o == null ? error(404, "Not found") : json(o);
    }

    private static Reply json(Object o) {
        return new Reply(200, "application/json; charset=utf-8", String.valueOf(o));
    }

    private static Reply error(int status, String message) {
        return new Reply(status, "application/json; charset=utf-8", "{\"error\":" + JSONObject.quote(message) + "}");
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                if (pair.length() > 0) {
                    int eq = pair.indexOf('=');
                    String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                    q.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return q;
    }

    private static JSONObject readJson(HttpExchange ex) throws IOException, JSONException {
        return new JSONObject(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
