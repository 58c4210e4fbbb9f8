/*
 * Part of the backend stand-in: a stand-in for the app's backend API at https://reader.example/readerapi/,
 * which no registry serves. This class holds the stand-in's data (loaded from the JSON files in the
 * data folder) and its state (sign-ups, passwords, login sessions, devices, notification
 * registrations, sent mails), all in memory for the life of the server.
 */
package readerbackend;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/** Data and state of the backend stand-in. Every public method is synchronized on this store. */
final class Store {

    /** User fields that stay on the server: never sent by user/get or the sign-up reply. */
    private static final String[] PRIVATE_USER_FIELDS = {
            "password", "devices", "booksLastReadLocation", "downloadedBooks", "downloadedCourses"};

    /** Fields a sign-up request may not set itself. */
    private static final String[] SERVER_ASSIGNED_FIELDS = {
            "_id", "orgId", "pubId", "altLoginId", "devices", "booksLastReadLocation", "downloadedBooks",
            "downloadedCourses", "unseenNotificationCount", "createdDate", "thirdPartyUser"};

    /** One login session. A user has at most one (single-session rule). */
    private static final class Session {
        final String token;
        final String orgId;
        long lastSeen;
        boolean expired;

        Session(String token, String orgId, long now) {
            this.token = token;
            this.orgId = orgId;
            this.lastSeen = now;
        }
    }

    /** Outcome of a credential check. */
    enum Check { LIVE, MISMATCH, TIMEOUT }

    private final Path dataDir;
    private final long idleMillis;
    private final SecureRandom random = new SecureRandom();
    private final AtomicLong idCounter = new AtomicLong();

    private final List<JSONObject> orgs = new ArrayList<>();
    private final List<JSONObject> institutes = new ArrayList<>();
    private final List<JSONObject> users = new ArrayList<>();
    private final Map<String, Session> sessionsByUserId = new HashMap<>();
    private final Map<String, JSONObject> notifications = new LinkedHashMap<>();
    private final Map<String, String> lastMailByAddress = new HashMap<>();

    Store(Path dataDir, long idleMillis) throws IOException {
        this.dataDir = dataDir;
        this.idleMillis = idleMillis;
        reload();
    }

    // ------------------------------------------------------------------ loading

    /** (Re)loads the data files and drops all state: sessions, registrations, mails, sign-ups. */
    synchronized void reload() throws IOException {
        orgs.clear();
        institutes.clear();
        users.clear();
        sessionsByUserId.clear();
        notifications.clear();
        lastMailByAddress.clear();
        try {
            addAll(orgs, readList("organizations.json", "organizations"));
            addAll(institutes, readList("institutes.json", "institutes"));
            addAll(users, readList("users.json", "users"));
        } catch (JSONException e) {
            throw new IOException("bad data file in " + dataDir + ": " + e.getMessage(), e);
        }
    }

    Path dataDir() {
        return dataDir;
    }

    private JSONArray readList(String file, String key) throws IOException, JSONException {
        return readJson(dataDir.resolve(file)).getJSONArray(key);
    }

    /** A JSON data file of the stand-in. */
    static JSONObject readJson(Path file) throws IOException, JSONException {
        return new JSONObject(readText(file));
    }

    /** A text data file of the stand-in. */
    static String readText(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    private static void addAll(List<JSONObject> target, JSONArray array) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            target.add(array.getJSONObject(i));
        }
    }

    // ------------------------------------------------------------------ time and ids

    /**
     * Wall-clock millis. java.time is used rather than System.currentTimeMillis(), because when these
     * classes are loaded inside a Robolectric sandbox that call is rewritten to the sandbox's fake
     * clock, while java.time's own classes are not.
     */
    static long now() {
        return Instant.now().toEpochMilli();
    }

    /** A new 24-hex-digit id: seconds, then a per-server counter, then random bits. */
    String newId() {
        long seconds = now() / 1000L;
        long counter = idCounter.incrementAndGet() & 0xFFFFFFL;
        long rnd = random.nextLong() & 0xFFFFFFFFFFL;
        return String.format(Locale.ROOT, "%08x%06x%010x", seconds & 0xFFFFFFFFL, counter, rnd);
    }

    private String newToken() {
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
        }
        return sb.toString();
    }

    private String newPassword() {
        String alphabet = "abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ organisations

    synchronized JSONObject orgById(String id) {
        if (id == null || id.isEmpty()) {
            return null;
        }
        for (JSONObject org : orgs) {
            if (id.equals(org.optString("_id"))) {
                return org;
            }
        }
        return null;
    }

    /** The organisation whose domainName (a string or an array of strings) equals name, ignoring case. */
    synchronized JSONObject orgByDomainName(String name) {
        for (JSONObject org : orgs) {
            Object dn = org.opt("domainName");
            if (dn instanceof JSONArray) {
                JSONArray names = (JSONArray) dn;
                for (int i = 0; i < names.length(); i++) {
                    if (names.optString(i).equalsIgnoreCase(name)) {
                        return org;
                    }
                }
            } else if (dn != null && String.valueOf(dn).equalsIgnoreCase(name)) {
                return org;
            }
        }
        return null;
    }

    /** The organisation whose alias is the prefix of an email the app sent ("alias-address"). */
    synchronized JSONObject orgByEmailPrefix(String email) {
        for (JSONObject org : orgs) {
            String prefix = org.optString("alias") + "-";
            if (email.toLowerCase(Locale.ROOT).startsWith(prefix.toLowerCase(Locale.ROOT))) {
                return org;
            }
        }
        return null;
    }

    static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A copy of the organisation as the organisation lookup sends it. */
    synchronized JSONObject publicOrg(JSONObject org) {
        return copy(org);
    }

    /** Sets a field of every organisation; jsonValue is a JSON literal, null removes the field. */
    synchronized void setOrgField(String key, String jsonValue) {
        try {
            Object value = jsonValue == null ? null : new JSONTokener(jsonValue).nextValue();
            for (JSONObject org : orgs) {
                if (value == null) {
                    org.remove(key);
                } else {
                    org.put(key, value);
                }
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("not a JSON value: " + jsonValue, e);
        }
    }

    // ------------------------------------------------------------------ institutes

    synchronized JSONObject instituteById(String id) {
        for (JSONObject inst : institutes) {
            if (inst.optString("_id").equals(id)) {
                return inst;
            }
        }
        return null;
    }

    /** The institutes of an organisation as the institutes list sends them. */
    synchronized JSONArray institutesOf(String orgId) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject inst : institutes) {
            if (inst.optString("orgId").equals(orgId)) {
                JSONObject item = new JSONObject();
                item.put("_id", inst.optString("_id"));
                item.put("publisherName", inst.optString("publisherName"));
                item.put("altLoginDispName", inst.optString("altLoginDispName"));
                list.put(item);
            }
        }
        return list;
    }

    // ------------------------------------------------------------------ users

    synchronized JSONObject userById(String id) {
        if (id == null || id.isEmpty()) {
            return null;
        }
        for (JSONObject user : users) {
            if (id.equals(user.optString("_id"))) {
                return user;
            }
        }
        return null;
    }

    /** The user with this email (as stored, "alias-address"), ignoring case; orgId narrows when given. */
    synchronized JSONObject userByEmail(String email, String orgId) {
        for (JSONObject user : users) {
            if (user.optString("email").equalsIgnoreCase(email)
                    && (orgId == null || orgId.isEmpty() || orgId.equals(user.optString("orgId")))) {
                return user;
            }
        }
        return null;
    }

    /** The user of an organisation with this alternate login id (roll number, CLID), ignoring case. */
    synchronized JSONObject userByAltLoginId(String altId, String orgId) {
        for (JSONObject user : users) {
            if (user.optString("altLoginId").length() > 0
                    && user.optString("altLoginId").equalsIgnoreCase(altId)
                    && orgId.equals(user.optString("orgId"))) {
                return user;
            }
        }
        return null;
    }

    /** A copy of the user without the server-side fields, as user/get sends it. */
    synchronized JSONObject publicUser(JSONObject user) {
        JSONObject copy = copy(user);
        for (String key : PRIVATE_USER_FIELDS) {
            copy.remove(key);
        }
        return copy;
    }

    synchronized boolean passwordMatches(JSONObject user, String password) {
        return user.optString("password").equals(password);
    }

    synchronized void setPassword(JSONObject user, String password) throws JSONException {
        user.put("password", password);
    }

    /** Sets a new random password and returns it. */
    synchronized String resetPassword(JSONObject user) throws JSONException {
        String password = newPassword();
        user.put("password", password);
        return password;
    }

    /** Records the device of a login (one entry per deviceId, updated on each login). */
    synchronized void recordDevice(JSONObject user, Map<String, String> p) throws JSONException {
        JSONArray devices = user.optJSONArray("devices");
        if (devices == null) {
            devices = new JSONArray();
            user.put("devices", devices);
        }
        String deviceId = p.getOrDefault("deviceId", "");
        JSONObject entry = null;
        for (int i = 0; i < devices.length(); i++) {
            if (devices.getJSONObject(i).optString("deviceId").equals(deviceId)) {
                entry = devices.getJSONObject(i);
            }
        }
        if (entry == null) {
            entry = new JSONObject();
            entry.put("deviceId", deviceId);
            entry.put("firstLogin", Instant.ofEpochMilli(now()).toString());
            devices.put(entry);
        }
        entry.put("app", p.getOrDefault("app", ""));
        entry.put("model", p.getOrDefault("model", ""));
        entry.put("osversion", p.getOrDefault("osversion", ""));
        entry.put("appVersion", p.getOrDefault("version", ""));
        entry.put("lastLogin", Instant.ofEpochMilli(now()).toString());
        int count = entry.optInt("logins", 0);
        entry.put("logins", count + 1);
    }

    /**
     * Creates a user from a sign-up. Returns null when the email is taken. Fields that the server
     * assigns are ignored when the request carries them.
     */
    synchronized JSONObject createUser(JSONObject request, JSONObject org) throws JSONException {
        String email = request.optString("email");
        if (userByEmail(email, null) != null) {
            return null;
        }
        JSONObject user = new JSONObject();
        Iterator<String> keys = request.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            user.put(key, request.get(key));
        }
        for (String key : SERVER_ASSIGNED_FIELDS) {
            user.remove(key);
        }
        user.put("_id", newId());
        user.put("orgId", org.optString("_id"));
        user.put("email", email);
        user.put("type", request.optString("type", "external"));
        user.put("role", request.optString("role", "student"));
        user.put("thirdPartyUser", false);
        user.put("unseenNotificationCount", 0);
        user.put("createdDate", Instant.ofEpochMilli(now()).toString());
        user.put("devices", new JSONArray());
        user.put("booksLastReadLocation", new JSONObject());
        user.put("downloadedBooks", new JSONArray());
        user.put("downloadedCourses", new JSONArray());
        users.add(user);
        return user;
    }

    // ------------------------------------------------------------------ sessions

    /** Starts a new session for the user, replacing any earlier one, and returns its token. */
    synchronized String newSession(JSONObject user) {
        String token = newToken();
        sessionsByUserId.put(user.optString("_id"), new Session(token, user.optString("orgId"), now()));
        return token;
    }

    /**
     * Checks that userId and authToken name the user's current session (in orgId, when given).
     * A live session counts as used (its idle time starts again).
     */
    synchronized Check checkSession(String orgId, String userId, String token) {
        Session s = sessionsByUserId.get(userId);
        if (s == null || token == null || token.isEmpty() || !s.token.equals(token)) {
            return Check.MISMATCH;
        }
        if (orgId != null && !orgId.isEmpty() && !orgId.equals(s.orgId)) {
            return Check.MISMATCH;
        }
        long now = now();
        if (s.expired || now - s.lastSeen > idleMillis) {
            s.expired = true;
            return Check.TIMEOUT;
        }
        s.lastSeen = now;
        return Check.LIVE;
    }

    /** True when token is the user's current token, live or timed out. */
    synchronized boolean isCurrentToken(String userId, String token) {
        Session s = sessionsByUserId.get(userId);
        return s != null && token != null && s.token.equals(token);
    }

    /** The id of the user whose current session holds this token, or "" when none does. */
    synchronized String userIdOfToken(String token) {
        for (Map.Entry<String, Session> e : sessionsByUserId.entrySet()) {
            if (e.getValue().token.equals(token)) {
                return e.getKey();
            }
        }
        return "";
    }

    synchronized void endSession(String userId) {
        sessionsByUserId.remove(userId);
    }

    /** Makes every current session time out, as if its idle lifetime had passed. */
    synchronized void expireSessions() {
        for (Session s : sessionsByUserId.values()) {
            s.expired = true;
        }
    }

    // ------------------------------------------------------------------ notification registrations

    synchronized String addNotification(JSONObject data) throws JSONException {
        String id = newId();
        JSONObject record = copy(data);
        record.put("_id", id);
        record.put("createdDate", Instant.ofEpochMilli(now()).toString());
        notifications.put(id, record);
        return id;
    }

    /** Merges the update into the registration; returns the result, or null for an unknown id. */
    synchronized JSONObject editNotification(String id, JSONObject update) throws JSONException {
        JSONObject record = notifications.get(id);
        if (record == null) {
            return null;
        }
        Iterator<String> keys = update.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!key.equals("_id")) {
                record.put(key, update.get(key));
            }
        }
        record.put("updatedDate", Instant.ofEpochMilli(now()).toString());
        return copy(record);
    }

    // ------------------------------------------------------------------ mail

    /** The address a mail really goes to: the stored email without its "alias-" prefix. */
    synchronized String mailAddress(String storedEmail) {
        JSONObject org = orgByEmailPrefix(storedEmail);
        if (org != null) {
            return storedEmail.substring(org.optString("alias").length() + 1).toLowerCase(Locale.ROOT);
        }
        return storedEmail.toLowerCase(Locale.ROOT);
    }

    /** "Sends" a mail: keeps it as the last mail to that address. */
    synchronized void sendMail(String storedEmail, String text) {
        lastMailByAddress.put(mailAddress(storedEmail), text);
    }

    /** The last mail sent to an address, given with or without the "alias-" prefix; null if none. */
    synchronized String lastMailTo(String email) {
        return lastMailByAddress.get(mailAddress(email));
    }
}
