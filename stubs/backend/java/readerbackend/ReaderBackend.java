/*
 * Backend stand-in: a stand-in for the app's backend API at https://reader.example/readerapi/ (and
 * the other hosts the app names, listed in stubs/hosts), which no registry serves. A small HTTPS
 * server on the JDK's com.sun.net.httpserver, listening on 127.0.0.1:443. Its data are the JSON
 * files in the folder named by -Dreader.backend.data; its state (sign-ups, passwords, sessions,
 * devices, notification registrations) lives in memory for the life of the server. Every reply is
 * computed from the request and that data.
 *
 * System properties: reader.backend.keystore (PKCS12, password changeit; made by make-cert.sh),
 * reader.backend.data (data folder), optional reader.backend.port (443), reader.backend.idleMinutes
 * (30), reader.backend.log (true logs each request to stderr).
 */
package readerbackend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The backend stand-in's server: start(), the request router and the endpoint handlers, and the
 * static test hooks.
 *
 * <p>Test hooks. Tests load classes in Robolectric sandbox class loaders, so the ReaderBackend class
 * a test calls may not be the one that started the server, and static fields are not shared
 * between them. The running server therefore registers a control MBean in the JVM-wide platform
 * MBean server, and the static hooks below reach it by name with JDK types only.
 */
public final class ReaderBackend {

    /** JVM-wide flag (a System property) that the server is running. */
    public static final String STARTED_PROPERTY = "reader.backend.started";
    public static final String KEYSTORE_PROPERTY = "reader.backend.keystore";
    public static final String DATA_PROPERTY = "reader.backend.data";
    public static final String PORT_PROPERTY = "reader.backend.port";
    public static final String IDLE_MINUTES_PROPERTY = "reader.backend.idleMinutes";
    public static final String LOG_PROPERTY = "reader.backend.log";
    /** Name of the control MBean that the static test hooks call. */
    public static final String CONTROL_NAME = "readerbackend:type=Control";

    /** The bodies that ApiClient and its callers test for (sent with status 200). */
    public static final String AUTH_TOKEN_MISMATCH = "Auth token do not match";
    public static final String SESSION_TIME_OUT = "Session time out";

    static final String API_PREFIX = "/readerapi/";

    /**
     * JVM-wide lock for start(): a string literal is interned once per JVM, so every class loader's
     * copy of this class sees the same object.
     */
    private static final Object JVM_WIDE_LOCK = "readerbackend.ReaderBackend.start";

    private static final String KEYSTORE_PASSWORD = "changeit";

    private final Store store;
    private final boolean log;
    /** The API's areas beyond sign-in (store, library, tests, ...), each in its own class. */
    private final List<Area> areas;

    private ReaderBackend(Store store, boolean log) throws IOException {
        this.store = store;
        this.log = log;
        Catalogue catalogue = new Catalogue(store.dataDir());
        Library library = new Library(store.dataDir());
        DiscussionsApi discussions = new DiscussionsApi(store);
        AssessmentsApi assessments = new AssessmentsApi(store, catalogue, library);
        this.areas = java.util.Arrays.<Area>asList(catalogue, library,
                new LibraryApi(store, catalogue, library),
                new NewsApi(store.dataDir()),
                discussions,
                assessments,
                new ProfileApi(store),
                new StoreApi(store, catalogue),
                new BranchApi(),
                new PaymentsApi(store, catalogue, library),
                new VideosApi(store, catalogue, library),
                new ReadersApi(store, catalogue, library),
                new CoursesApi(store, catalogue, library, discussions, assessments));
    }

    /**
     * An area of the API, in its own class beside this one, with its own data files and state.
     * dispatch() asks each area in turn after the sign-in endpoints; the first reply is sent.
     */
    interface Area {
        /** The reply to r, or null when r is not one of this area's endpoints. */
        Reply handle(Request r) throws JSONException, IOException;

        /** Reloads the area's data files and drops its state (the reset test hook). */
        void reset() throws IOException;
    }

    // ================================================================== start

    /**
     * Starts the server once per JVM: returns at once when the System property
     * reader.backend.started is set (by this or another class loader's copy of this class).
     * Binds 127.0.0.1:443 (or reader.backend.port); all its threads are daemon threads.
     */
    public static synchronized void start() {
        synchronized (JVM_WIDE_LOCK) {
            if (System.getProperty(STARTED_PROPERTY) != null) {
                return;
            }
            try {
                startServer();
            } catch (Exception e) {
                throw new IllegalStateException("backend stand-in did not start: " + e, e);
            }
            System.setProperty(STARTED_PROPERTY, "true");
        }
    }

    /** Starts the server and keeps running (for manual runs). */
    public static void main(String[] args) throws Exception {
        if (System.getProperty(LOG_PROPERTY) == null) {
            System.setProperty(LOG_PROPERTY, "true");
        }
        start();
        System.err.println("backend stand-in listening on https://127.0.0.1:" + port() + API_PREFIX);
        new CountDownLatch(1).await();
    }

    private static int port() {
        return Integer.parseInt(System.getProperty(PORT_PROPERTY, "443"));
    }

    private static void startServer() throws Exception {
        String keystorePath = System.getProperty(KEYSTORE_PROPERTY);
        if (keystorePath == null || keystorePath.isEmpty()) {
            throw new IllegalStateException("System property " + KEYSTORE_PROPERTY + " is not set");
        }
        String dataPath = System.getProperty(DATA_PROPERTY);
        if (dataPath == null || dataPath.isEmpty()) {
            throw new IllegalStateException("System property " + DATA_PROPERTY + " is not set");
        }
        Path dataDir = Paths.get(dataPath);
        long idleMillis = TimeUnit.MINUTES.toMillis(Long.parseLong(System.getProperty(IDLE_MINUTES_PROPERTY, "30")));
        Store store = new Store(dataDir, idleMillis);
        ReaderBackend backend = new ReaderBackend(store, Boolean.parseBoolean(System.getProperty(LOG_PROPERTY, "false")));

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(keystorePath))) {
            keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        InetSocketAddress address = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port());
        HttpsServer server = HttpsServer.create(address, 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(daemonPool());
        server.createContext("/", backend::handle);

        // The server's dispatcher thread takes its daemon status from the thread that starts it,
        // so start it from a daemon thread: then the JVM can exit while the server runs.
        Exception[] failure = new Exception[1];
        Thread starter = new Thread(() -> {
            try {
                server.start();
            } catch (RuntimeException e) {
                failure[0] = e;
            }
        }, "reader-backend-start");
        starter.setDaemon(true);
        starter.start();
        starter.join();
        if (failure[0] != null) {
            throw failure[0];
        }

        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = new ObjectName(CONTROL_NAME);
        if (mbs.isRegistered(name)) {
            mbs.unregisterMBean(name);
        }
        mbs.registerMBean(new StandardMBean(new Control(store, backend.areas), ControlMBean.class), name);
    }

    private static ExecutorService daemonPool() {
        AtomicInteger count = new AtomicInteger();
        ThreadPoolExecutor pool = new ThreadPoolExecutor(8, 8, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> {
            Thread t = new Thread(r, "reader-backend-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }

    // ================================================================== test hooks

    /**
     * Operations of the control MBean (JDK types only, so any class loader can call them). No name
     * starts with get/set/is: JMX would take such a method for an attribute, not an operation.
     */
    public interface ControlMBean {
        void expireSessions();

        void changeOrgType(String type);

        void changeOrgField(String key, String jsonValue);

        String lastMailTo(String email);

        void reset();

        String markPaid(String orderId);

        String ownedItems(String userId, String kind);
    }

    /** The control MBean: acts on the running server's store. */
    static final class Control implements ControlMBean {
        private final Store store;
        private final List<Area> areas;

        Control(Store store, List<Area> areas) {
            this.store = store;
            this.areas = areas;
        }

        @Override
        public void expireSessions() {
            store.expireSessions();
        }

        @Override
        public void changeOrgType(String type) {
            store.setOrgField("type", JSONObject.quote(type));
        }

        @Override
        public void changeOrgField(String key, String jsonValue) {
            store.setOrgField(key, jsonValue);
        }

        @Override
        public String lastMailTo(String email) {
            return store.lastMailTo(email);
        }

        @Override
        public String markPaid(String orderId) {
            try {
                return area(PaymentsApi.class).markPaid(orderId);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public String ownedItems(String userId, String kind) {
            return new JSONArray(area(Library.class).owned(userId, kind)).toString();
        }

        private <T extends Area> T area(Class<T> type) {
            for (Area area : areas) {
                if (type.isInstance(area)) {
                    return type.cast(area);
                }
            }
            throw new IllegalStateException("no area " + type.getSimpleName());
        }

        @Override
        public void reset() {
            try {
                store.reload();
                for (Area area : areas) {
                    area.reset();
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Makes every current login session time out, as if its idle lifetime had passed. */
    public static void expireSessions() {
        control("expireSessions");
    }

    /** Sets the organisation's type ("publisher-store", "coaching", or any other value). */
    public static void setOrgType(String type) {
        control("changeOrgType", type);
    }

    /**
     * Sets a field of the organisation; jsonValue is a JSON literal ("true", "\"Roll No\"", "[]"),
     * null removes the field. Example: setOrgField("alternateLoginSupport", "true").
     */
    public static void setOrgField(String key, String jsonValue) {
        control("changeOrgField", key, jsonValue);
    }

    /**
     * The last mail the server "sent" to an address (sign-up welcome, reset password with the new
     * password), or null. The address may be given with or without the "alias-" prefix.
     */
    public static String lastMailTo(String email) {
        return (String) control("lastMailTo", email);
    }

    /**
     * Marks an order (a pre-transaction, by its ORDERID) paid, as the gateway's report of a payment
     * would: it becomes the user's transaction and fills the user's library. Returns the gateway's
     * payment id. Tests alone call this: every gateway of the stand-in answers unpaid.
     */
    public static String markPaid(String orderId) {
        return (String) control("markPaid", orderId);
    }

    /** The ids of the items of one kind ("books", "courses", ...) in a user's library, as a JSON array. */
    public static String ownedItems(String userId, String kind) {
        return (String) control("ownedItems", userId, kind);
    }

    /** Reloads the data files and drops all state (sessions, sign-ups, registrations, mails). */
    public static void reset() {
        control("reset");
    }

    private static Object control(String operation, String... args) {
        try {
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            ObjectName name = new ObjectName(CONTROL_NAME);
            if (!mbs.isRegistered(name)) {
                throw new IllegalStateException("backend stand-in is not running (call ReaderBackend.start())");
            }
            String[] signature = new String[args.length];
            java.util.Arrays.fill(signature, String.class.getName());
            return mbs.invoke(name, operation, args, signature);
        } catch (MBeanException e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ================================================================== HTTP plumbing

    /** A reply: status, content type and body. */
    static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        Reply(int status, String contentType, String body) {
            this(status, contentType, body.getBytes(StandardCharsets.UTF_8));
        }

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply json(int status, Object json) {
            return new Reply(status, "application/json; charset=utf-8", json.toString());
        }

        static Reply text(int status, String text) {
            return new Reply(status, "text/plain; charset=utf-8", text);
        }

        /** A message: {"message": ...} (an error, or the confirmation of an action). */
        static Reply message(int status, String message) {
            JSONObject o = new JSONObject();
            try {
                o.put("message", message);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return json(status, o);
        }
    }

    /** One parsed request. */
    static final class Request {
        final String method;
        /**
         * Path segments after /readerapi/, doubled slashes collapsed, each percent-decoded; on
         * another host, the host name and then the path's segments.
         */
        final List<String> segments;
        /** Query and form-body parameters (the body wins on a repeated name). */
        final Map<String, String> params;
        /** The body of a POST as sent (a multipart body is not parsed into params) and its type. */
        final byte[] body;
        final String contentType;
        /** The POST body as text (a JSON body, say); "" for a GET or a multipart body. */
        final String text;

        Request(String method, List<String> segments, Map<String, String> params, byte[] body, String contentType,
                String text) {
            this.method = method;
            this.segments = segments;
            this.params = params;
            this.body = body;
            this.contentType = contentType;
            this.text = text;
        }

        String param(String name) {
            String v = params.get(name);
            return v == null ? "" : v;
        }

        /** True when the path is exactly these segments; "*" matches any one segment. */
        boolean is(String method, String... pattern) {
            if (!this.method.equals(method) || segments.size() != pattern.length) {
                return false;
            }
            for (int i = 0; i < pattern.length; i++) {
                if (!pattern[i].equals("*") && !pattern[i].equals(segments.get(i))) {
                    return false;
                }
            }
            return true;
        }

        String path() {
            return String.join("/", segments);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        String path = exchange.getRequestURI().getRawPath();
        try {
            reply = route(exchange);
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.message(500, "Server error: " + e);
        }
        if (log) {
            System.err.println("[backend] " + exchange.getRequestMethod() + " " + path + " -> " + reply.status);
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            if (reply.body.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(reply.body);
                }
            }
        } finally {
            exchange.close();
        }
    }

    private Reply route(HttpExchange exchange) throws IOException, JSONException {
        String rawPath = exchange.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
        String method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
        boolean api = rawPath.startsWith(API_PREFIX);
        List<String> segments = new ArrayList<>();
        if (!api) {
            // another host's path (a third party's API, a static page): the host name comes first
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"));
            segments.add(host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT));
        }
        for (String s : (api ? rawPath.substring(API_PREFIX.length()) : rawPath).split("/")) {
            if (!s.isEmpty()) {
                segments.add(decodePathSegment(s));
            }
        }
        Map<String, String> params = new LinkedHashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = new byte[0];
        String text = "";
        if (method.equals("POST")) {
            body = readAll(exchange.getRequestBody());
            if (type == null || !type.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
                text = new String(body, StandardCharsets.UTF_8);
                parseForm(text, params);
            }
        }
        Request r = new Request(method, segments, params, body, type == null ? "" : type, text);
        return api ? dispatch(r) : otherHost(r, rawPath);
    }

    /** A request to another host: an area that stands in for that host's API, else a static page. */
    private Reply otherHost(Request r, String rawPath) throws JSONException, IOException {
        for (Area area : areas) {
            Reply reply = area.handle(r);
            if (reply != null) {
                return reply;
            }
        }
        return staticPage(rawPath);
    }

    private Reply dispatch(Request r) throws JSONException, IOException {
        // Public endpoints: no session needed.
        if (r.is("GET", "organizations", "domainName")) {
            return organizationByDomainName(r);
        }
        if (r.is("POST", "login")) {
            return login(r);
        }
        if (r.is("POST", "users")) {
            return signUp(r);
        }
        if (r.is("GET", "user", "get")) {
            return getUser(r);
        }
        if (r.is("POST", "users", "*", "resetPassword")) {
            return resetPassword(r);
        }
        if (r.is("POST", "users", "*", "logout")) {
            return logout(r);
        }
        if (r.is("POST", "notification", "add")) {
            return addNotification(r);
        }
        if (r.is("POST", "notification", "*", "edit")) {
            return editNotification(r);
        }
        if (r.is("GET", "bs", "organizations", "*", "institutes", "list")) {
            return institutesList(r);
        }
        // Endpoints for a logged-in user.
        if (r.is("POST", "users", "*", "changePassword")) {
            return changePassword(r);
        }
        for (Area area : areas) {
            Reply reply = area.handle(r);
            if (reply != null) {
                return reply;
            }
        }
        return Reply.text(404, "No such endpoint: " + r.method + " " + API_PREFIX + r.path());
    }

    /** Static pages (terms, privacy, help) and images (offer banners) are files under the data folder's static/ directory. */
    private static Reply staticPage(String rawPath) throws IOException {
        Path root = Paths.get(System.getProperty(DATA_PROPERTY), "static").normalize();
        Path file = root.resolve(rawPath.substring(1)).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            return Reply.text(404, "Not found: " + rawPath);
        }
        String name = file.toString();
        String type = name.endsWith(".html") ? "text/html; charset=utf-8"
                : name.endsWith(".png") ? "image/png" : "text/plain; charset=utf-8";
        return new Reply(200, type, Files.readAllBytes(file));
    }

    private static String decodePathSegment(String s) {
        try {
            // In a path '+' is a plain character; only %XX escapes are decoded.
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /** Parses "k=v&k2=v2&" (form encoding, as URLEncoder writes it) into params. */
    private static void parseForm(String text, Map<String, String> params) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (Exception e) {
                params.put(key, value);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    // ================================================================== shared credential rules

    /**
     * The session rule of endpoints for a logged-in user: userId and authToken must name the user's
     * current session (in orgId, when sent). Returns null when they do; otherwise the reply to send:
     * "Auth token do not match" (unknown token, or one replaced by a newer login of the same user)
     * or "Session time out" (idle lifetime passed), both with status 200 as the app expects.
     */
    static Reply sessionFailure(Store store, Request r) {
        switch (store.checkSession(r.param("orgId"), r.param("userId"), r.param("authToken"))) {
            case LIVE:
                return null;
            case TIMEOUT:
                return Reply.text(200, SESSION_TIME_OUT);
            default:
                return Reply.text(200, AUTH_TOKEN_MISMATCH);
        }
    }

    static JSONObject parseJsonParam(Request r, String name) {
        String text = r.param(name);
        if (text.isEmpty()) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    // ================================================================== endpoints

    /** GET organizations/domainName {domainName} -> {"response": organisation}. Public. */
    private Reply organizationByDomainName(Request r) throws JSONException {
        String domainName = r.param("domainName").trim();
        if (domainName.isEmpty()) {
            return Reply.message(400, "domainName is required");
        }
        JSONObject org = store.orgByDomainName(domainName);
        if (org == null) {
            return Reply.message(404, "No organization with domain name " + domainName);
        }
        JSONObject reply = new JSONObject();
        reply.put("response", store.publicOrg(org));
        return Reply.json(200, reply);
    }

    /**
     * POST login {email, password, app, deviceId, model, osversion, [pubId]}. email is
     * "alias-address", or the alternate login id (when the organisation has alternateLoginSupport,
     * or with pubId for an institute's CLID). Checks the password, records the device, starts a new
     * session (the user's earlier token stops working) and returns the user and organisation
     * fields the callers read. Refusals: 403 {"message", "errorCode"}: 100 wrong password,
     * 101 no such account, 102 not a user of the chosen institute.
     */
    private Reply login(Request r) throws JSONException {
        String id = r.param("email").trim();
        String password = r.param("password");
        String pubId = r.param("pubId").trim();
        if (id.isEmpty() || password.isEmpty()) {
            return Reply.message(400, "email and password are required");
        }
        JSONObject org = null;
        if (!r.param("orgId").isEmpty()) {
            org = store.orgById(r.param("orgId"));
            if (org == null) {
                return Reply.message(404, "No organization with id " + r.param("orgId"));
            }
        }
        JSONObject institute = null;
        if (!pubId.isEmpty()) {
            institute = store.instituteById(pubId);
            if (institute == null || (org != null && !institute.optString("orgId").equals(org.optString("_id")))) {
                return loginRefusal(102, "Unknown institute " + pubId);
            }
        }
        String orgId = org != null ? org.optString("_id")
                : institute != null ? institute.optString("orgId") : "";

        JSONObject user;
        if (id.indexOf('@') > 0) {
            user = store.userByEmail(id, orgId);
        } else {
            user = null;
            JSONObject scope = org != null ? org : institute != null ? store.orgById(orgId) : null;
            boolean altAllowed = institute != null
                    || (scope != null && "true".equalsIgnoreCase(scope.optString("alternateLoginSupport")));
            if (altAllowed && scope != null) {
                user = store.userByAltLoginId(id, scope.optString("_id"));
            }
        }
        if (user == null) {
            return loginRefusal(101, "No account found for " + id + ". Please sign up first.");
        }
        if (institute != null && !institute.optString("_id").equals(user.optString("pubId"))) {
            return loginRefusal(102, "This account is not registered with " + institute.optString("publisherName") + ".");
        }
        if (!store.passwordMatches(user, password)) {
            return loginRefusal(100, "Incorrect email id or password.");
        }
        JSONObject userOrg = store.orgById(user.optString("orgId"));
        if (userOrg == null) {
            return Reply.message(404, "No organization for this account");
        }

        store.recordDevice(user, r.params);
        String token = store.newSession(user);

        JSONObject reply = new JSONObject();
        reply.put("_id", userOrg.optString("_id"));
        reply.put("userId", user.optString("_id"));
        reply.put("authToken", token);
        reply.put("userEmail", user.optString("email"));
        reply.put("name", userOrg.optString("name"));
        reply.put("type", userOrg.optString("type"));
        reply.put("alias", userOrg.optString("alias"));
        reply.put("fname", user.optString("fname"));
        if (!user.optString("phone").isEmpty()) {
            reply.put("phone", user.optString("phone"));
        }
        if (!user.optString("pubId").isEmpty()) {
            reply.put("pubId", user.optString("pubId"));
        }
        JSONObject lastRead = user.optJSONObject("booksLastReadLocation");
        reply.put("booksLastReadLocation", lastRead != null ? Store.copy(lastRead) : new JSONObject());
        // The app reads downloadedBooks, else downloadedCourses: a course store sends the latter.
        if (userOrg.optBoolean("storeCourses", false)) {
            JSONArray courses = user.optJSONArray("downloadedCourses");
            reply.put("downloadedCourses", courses != null ? new JSONArray(courses.toString()) : new JSONArray());
        } else {
            JSONArray books = user.optJSONArray("downloadedBooks");
            reply.put("downloadedBooks", books != null ? new JSONArray(books.toString()) : new JSONArray());
        }
        return Reply.json(200, reply);
    }

    private static Reply loginRefusal(int errorCode, String message) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("message", message);
        o.put("errorCode", errorCode);
        return Reply.json(403, o);
    }

    /**
     * POST users {user = JSON {email "alias-address", password, type, role, custom fields},
     * SendEmail}: sign-up. 400 "Account exists ..." for a taken email; otherwise creates the user
     * and answers 200 with the new user (as user/get shows it). Public.
     */
    private Reply signUp(Request r) throws JSONException {
        JSONObject request = parseJsonParam(r, "user");
        if (request == null) {
            return Reply.message(400, "user must be a JSON object");
        }
        String email = request.optString("email").trim();
        String password = request.optString("password");
        if (email.isEmpty() || password.isEmpty()) {
            return Reply.message(400, "email and password are required");
        }
        JSONObject org = r.param("orgId").isEmpty() ? store.orgByEmailPrefix(email) : store.orgById(r.param("orgId"));
        if (org == null) {
            return Reply.message(400, "Unknown organization");
        }
        String prefix = org.optString("alias") + "-";
        if (!email.toLowerCase(Locale.ROOT).startsWith(prefix.toLowerCase(Locale.ROOT))
                || email.indexOf('@') <= prefix.length()) {
            return Reply.message(400, "Invalid email id " + email);
        }
        if (!"publisher-store".equals(org.optString("type"))) {
            return Reply.message(403, "Sign-up is not open for this organization");
        }
        request.put("email", email);
        JSONObject user = store.createUser(request, org);
        if (user == null) {
            return Reply.text(400, "Account exists with email id " + store.mailAddress(email));
        }
        if ("true".equalsIgnoreCase(r.param("SendEmail"))) {
            store.sendMail(email, "Welcome to " + org.optString("name") + ". Your account "
                    + store.mailAddress(email) + " is ready.");
        }
        return Reply.json(200, store.publicUser(user));
    }

    /**
     * GET user/get {email}. Without credentials (userId and authToken both empty: the forgot-password
     * lookup of a signed-out app) the reply is only {"_id"}. Otherwise the session rule applies and
     * the reply is the session user's full profile; another user's email is refused (403).
     * Unknown email: 404.
     */
    private Reply getUser(Request r) throws JSONException {
        String email = r.param("email").trim();
        if (email.isEmpty()) {
            return Reply.message(400, "email is required");
        }
        if (r.param("authToken").isEmpty() && r.param("userId").isEmpty()) {
            JSONObject user = store.userByEmail(email, r.param("orgId"));
            if (user == null) {
                return Reply.message(404, "No user with email id " + email);
            }
            JSONObject reply = new JSONObject();
            reply.put("_id", user.optString("_id"));
            return Reply.json(200, reply);
        }
        Reply failure = sessionFailure(store, r);
        if (failure != null) {
            return failure;
        }
        JSONObject user = store.userByEmail(email, r.param("orgId"));
        if (user == null) {
            return Reply.message(404, "No user with email id " + email);
        }
        if (!user.optString("_id").equals(r.param("userId"))) {
            return Reply.message(403, "Not allowed to read another user's profile");
        }
        return Reply.json(200, store.publicUser(user));
    }

    /**
     * POST users/{id}/resetPassword: forgot password. Sets a new random password and "mails" it to
     * the user (see lastMailTo). Public. Unknown id: 404.
     */
    private Reply resetPassword(Request r) throws JSONException {
        JSONObject user = store.userById(r.segments.get(1));
        if (user == null) {
            return Reply.message(404, "No user with id " + r.segments.get(1));
        }
        String password = store.resetPassword(user);
        store.sendMail(user.optString("email"), "Your password has been reset. Your new password is: " + password);
        return Reply.message(200, "A new password has been sent to your registered email id.");
    }

    /**
     * POST users/{id}/changePassword {oldPassword, newPassword}: needs the user's session; the
     * session user must be {id}. Wrong old password: 403. The session stays.
     */
    private Reply changePassword(Request r) throws JSONException {
        Reply failure = sessionFailure(store, r);
        if (failure != null) {
            return failure;
        }
        JSONObject user = store.userById(r.segments.get(1));
        if (user == null) {
            return Reply.message(404, "No user with id " + r.segments.get(1));
        }
        if (!user.optString("_id").equals(r.param("userId"))) {
            return Reply.message(403, "Not allowed to change another user's password");
        }
        if (!store.passwordMatches(user, r.param("oldPassword"))) {
            return Reply.message(403, "The current password is not correct");
        }
        if (r.param("newPassword").isEmpty()) {
            return Reply.message(400, "newPassword is required");
        }
        store.setPassword(user, r.param("newPassword"));
        return Reply.message(200, "Password changed");
    }

    /**
     * POST users/{id}/logout: ends the user's session when authToken is that user's current token
     * (a timed-out one too: logging out needs no re-login). Without a token: 403; another token:
     * "Auth token do not match".
     */
    private Reply logout(Request r) {
        String userId = r.segments.get(1);
        if (store.userById(userId) == null) {
            return Reply.message(404, "No user with id " + userId);
        }
        String token = r.param("authToken");
        if (token.isEmpty()) {
            return Reply.message(403, "Not logged in");
        }
        if (!store.isCurrentToken(userId, token)) {
            return Reply.text(200, AUTH_TOKEN_MISMATCH);
        }
        store.endSession(userId);
        return Reply.message(200, "Logged out");
    }

    /**
     * POST notification/add {registrationIdData = JSON {androidNotificationId, orgId?, userId?,
     * preLoginEmail}} -> the new registration's id as the raw body. Public (sent before login).
     */
    private Reply addNotification(Request r) throws JSONException {
        JSONObject data = parseJsonParam(r, "registrationIdData");
        if (data == null) {
            return Reply.message(400, "registrationIdData must be a JSON object");
        }
        if (data.optString("androidNotificationId").isEmpty()) {
            return Reply.message(400, "androidNotificationId is required");
        }
        String orgId = data.optString("orgId", r.param("orgId"));
        if (!orgId.isEmpty() && store.orgById(orgId) == null) {
            return Reply.message(400, "Unknown organization " + orgId);
        }
        if (!orgId.isEmpty()) {
            data.put("orgId", orgId);
        }
        return Reply.text(200, store.addNotification(data));
    }

    /** POST notification/{id}/edit {updatedData = JSON}: merges the fields. Unknown id: 404. Public. */
    private Reply editNotification(Request r) throws JSONException {
        JSONObject update = parseJsonParam(r, "updatedData");
        if (update == null) {
            return Reply.message(400, "updatedData must be a JSON object");
        }
        JSONObject record = store.editNotification(r.segments.get(1), update);
        if (record == null) {
            return Reply.message(404, "No notification registration with id " + r.segments.get(1));
        }
        return Reply.json(200, record);
    }

    /** GET bs/organizations/{orgId}/institutes/list -> {"data": [{_id, publisherName, altLoginDispName}]}. Public. */
    private Reply institutesList(Request r) throws JSONException {
        String orgId = r.segments.get(2);
        if (store.orgById(orgId) == null) {
            return Reply.message(404, "No organization with id " + orgId);
        }
        JSONObject reply = new JSONObject();
        reply.put("data", store.institutesOf(orgId));
        return Reply.json(200, reply);
    }
}
