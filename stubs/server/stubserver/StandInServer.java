/*
 * This is a plain stand-in for the app's API server and service desk (used by tests and by the
 * start example on this machine), keeping sessions and tasks in memory; the deleting work on the
 * social network is not rebuilt.
 *
 * Everything is served on one port on the loopback address:
 *   GET  /login[?user=<screen name>][&error=1]  HTML page whose first <pre> holds the auth JSON
 *   POST /task/new                              create a task      -> {"task": {...}}
 *   GET  /task/active                           the active task    -> {"task": {...}} or {"task": null}
 *   GET  /task/{id}                             poll (advances it) -> {"task": {...}}
 *   POST /task/{id}/cancel                      cancel             -> {"task": {...}}
 *   GET  /logout                                                   -> {"logout": "ok"}
 *   GET  /ispro, GET /bepro                                        -> {"ok": 0|1}
 *   POST /ticket/servicevoice                                      -> {"status": "ok", "ticket_id": "<n>"}
 *   GET  /photo/<anything>.png                  a 1x1 PNG
 * API calls must carry the query parameters api_id and sign (the signature is not verified) and,
 * except for the ticket, a known session in the X-Session-Auth header.
 *
 * Uses only the JDK.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public final class StandInServer {

    // ---- registry of running instances (per class loader) ----

    private static final Map<Integer, StandInServer> RUNNING = new HashMap<>();

    /**
     * Starts a server on the loopback address on {@code port} (0 picks a free port) and returns it.
     * If an earlier StandInServer of this class (same class loader) already runs on the port, that
     * instance is returned. If the port is taken by something else — typically an instance started
     * from another class loader in the same JVM, which then already serves the port — this returns
     * null.
     */
    public static StandInServer start(int port) {
        synchronized (StandInServer.class) {
            StandInServer running = RUNNING.get(port);
            if (running != null) {
                return running;
            }
            StandInServer server = new StandInServer();
            try {
                server.open(port);
            } catch (BindException e) {
                return null;
            } catch (IOException e) {
                throw new IllegalStateException("cannot start the stand-in server on port " + port, e);
            }
            RUNNING.put(server.port, server);
            return server;
        }
    }

    /** The port of a URL such as "http://localhost:18787" (default 80/443 when none is given). */
    public static int portFrom(String endpoint) {
        URI uri = URI.create(endpoint.trim());
        if (uri.getPort() != -1) {
            return uri.getPort();
        }
        return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }

    /** The port this server listens on. */
    public int port() {
        return port;
    }

    /** Stops the server and forgets all its state. */
    public void stop() {
        synchronized (StandInServer.class) {
            if (RUNNING.get(port) == this) {
                RUNNING.remove(port);
            }
        }
        httpServer.stop(0);
        executor.shutdownNow();
    }

    /**
     * The query parameters (decoded, including api_id, lang and sign) of the last /task/new
     * request that passed the parameter and session checks, whether or not it created a task;
     * an empty map if there was none.
     */
    public Map<String, String> lastTaskParams() {
        synchronized (lock) {
            return lastTaskParams == null ? Collections.emptyMap()
                    : Collections.unmodifiableMap(new LinkedHashMap<>(lastTaskParams));
        }
    }

    /**
     * The raw body of the last /ticket/servicevoice request that passed the parameter checks
     * (accepted or not); null if there was none.
     */
    public String lastFeedbackBody() {
        synchronized (lock) {
            return lastFeedbackBody;
        }
    }

    // ---- state ----

    private static final String DEFAULT_USER = "stand_in_user";
    private static final Pattern SCREEN_NAME = Pattern.compile("[A-Za-z0-9_]{2,30}");
    private static final Pattern TASK_PATH = Pattern.compile("/task/([^/]+)");
    private static final Pattern CANCEL_PATH = Pattern.compile("/task/([^/]+)/cancel");
    private static final Pattern PHOTO_PATH = Pattern.compile("/photo/[^/]+\\.png");
    private static final List<String> TYPES = List.of("hour", "day", "week", "month", "year", "all", "custom");
    private static final DateTimeFormatter DATE_TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US).withZone(ZoneId.systemDefault());
    private static final byte[] PNG = onePixelPng();

    private final Object lock = new Object();
    private final Map<String, Account> accountsByScreenName = new HashMap<>();
    private final Map<String, Account> accountsById = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final List<Map<String, String>> tickets = new ArrayList<>();
    private final AtomicInteger taskIds = new AtomicInteger(100);
    private Map<String, String> lastTaskParams;
    private String lastFeedbackBody;

    private HttpServer httpServer;
    private ExecutorService executor;
    private int port;

    private static final class Account {
        final String id;
        final String screenName;
        final String name;
        final Map<String, Task> tasks = new LinkedHashMap<>();
        int pro;

        Account(String id, String screenName, String name) {
            this.id = id;
            this.screenName = screenName;
            this.name = name;
        }

        Task active() {
            for (Task t : tasks.values()) {
                if (t.isActive()) {
                    return t;
                }
            }
            return null;
        }
    }

    private static final class Session {
        final String id;
        final Account account;

        Session(String id, Account account) {
            this.id = id;
            this.account = account;
        }
    }

    private static final class Task {
        final String id;
        final String type;
        final Map<String, String> params;
        final long created;
        final int statusesCount;
        String status = "wait";
        long updated;
        int deletedCount;

        Task(String id, String type, Map<String, String> params, long now, int statusesCount) {
            this.id = id;
            this.type = type;
            this.params = params;
            this.created = now;
            this.updated = now;
            this.statusesCount = statusesCount;
        }

        boolean isActive() {
            return "wait".equals(status) || "progress".equals(status);
        }
    }

    private StandInServer() {
    }

    private void open(int requestedPort) throws IOException {
        httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        port = httpServer.getAddress().getPort();
        executor = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "stand-in-server-" + port);
            t.setDaemon(true);
            return t;
        });
        httpServer.setExecutor(executor);
        httpServer.createContext("/", this::handle);
        httpServer.start();
    }

    // ---- dispatch ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = readAll(ex.getRequestBody());
            String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            String path = ex.getRequestURI().getRawPath();
            if (path == null || path.isEmpty()) {
                path = "/";
            }
            if (path.length() > 1 && path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());

            if (path.equals("/login")) {
                requireMethod(method, "GET");
                loginPage(ex, query);
                return;
            }
            if (PHOTO_PATH.matcher(path).matches()) {
                requireMethod(method, "GET");
                send(ex, 200, "image/png", PNG);
                return;
            }
            if (path.equals("/ticket/servicevoice")) {
                requireMethod(method, "POST");
                requireApiParams(query);
                ticket(ex, new String(body, StandardCharsets.UTF_8));
                return;
            }

            Matcher cancel = CANCEL_PATH.matcher(path);
            Matcher task = TASK_PATH.matcher(path);
            boolean known = path.equals("/logout") || path.equals("/ispro") || path.equals("/bepro")
                    || cancel.matches() || task.matches();
            if (!known) {
                throw new ApiError(404, "Not found: " + path);
            }
            requireApiParams(query);
            String sessionId = ex.getRequestHeaders().getFirst("X-Session-Auth");

            if (path.equals("/task/new")) {
                requireMethod(method, "POST");
                sendJson(ex, 200, createTask(sessionId, query));
            } else if (path.equals("/task/active")) {
                requireMethod(method, "GET");
                sendJson(ex, 200, activeTask(sessionId));
            } else if (cancel.matches()) {
                requireMethod(method, "POST");
                sendJson(ex, 200, cancelTask(sessionId, decode(cancel.group(1))));
            } else if (task.matches()) {
                requireMethod(method, "GET");
                sendJson(ex, 200, pollTask(sessionId, decode(task.group(1))));
            } else if (path.equals("/logout")) {
                requireMethod(method, "GET");
                sendJson(ex, 200, logout(sessionId));
            } else if (path.equals("/ispro")) {
                requireMethod(method, "GET");
                sendJson(ex, 200, isPro(sessionId));
            } else {
                requireMethod(method, "GET");
                sendJson(ex, 200, bePro(sessionId));
            }
        } catch (ApiError e) {
            sendJson(ex, e.status, error(e.getMessage(), String.valueOf(e.status)));
        } catch (RuntimeException e) {
            sendJson(ex, 500, error("Internal error: " + e, "500"));
        } finally {
            ex.close();
        }
    }

    private static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        ApiError(int status, String msg) {
            super(msg);
            this.status = status;
        }
    }

    private static void requireMethod(String actual, String expected) {
        if (!expected.equals(actual)) {
            throw new ApiError(405, "Method " + actual + " not allowed, use " + expected);
        }
    }

    private static void requireApiParams(Map<String, String> query) {
        if (!query.containsKey("api_id") || !query.containsKey("sign")) {
            throw new ApiError(400, "Missing api_id or sign parameter");
        }
    }

    private Session session(String sessionId) {
        Session s = sessionId == null ? null : sessions.get(sessionId);
        if (s == null) {
            throw new ApiError(401, "User authorization failed");
        }
        return s;
    }

    // ---- login ----

    private void loginPage(HttpExchange ex, Map<String, String> query) throws IOException {
        Map<String, Object> auth;
        if (query.containsKey("error") && !"0".equals(query.get("error"))) {
            auth = error("Sign-in with the social network was not completed", "403");
        } else {
            String screenName = query.getOrDefault("user", DEFAULT_USER).trim();
            if (screenName.isEmpty()) {
                screenName = DEFAULT_USER;
            }
            if (!SCREEN_NAME.matcher(screenName).matches()) {
                auth = error("Invalid screen name", "400");
            } else {
                synchronized (lock) {
                    Account account = account(screenName);
                    Session s = new Session(UUID.randomUUID().toString().replace("-", ""), account);
                    sessions.put(s.id, s);
                    Map<String, Object> user = obj(
                            "id", account.id,
                            "screen_name", account.screenName,
                            "name", account.name,
                            "photo", "http://localhost:" + port + "/photo/" + account.screenName + "_normal.png",
                            "pro", account.pro);
                    auth = obj("login", obj("session", s.id, "user", user));
                }
            }
        }
        String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Sign in</title></head>"
                + "<body><pre>" + json(auth) + "</pre></body></html>\n";
        send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** The account of a screen name; the id is derived from the name so it is stable across runs. */
    private Account account(String screenName) {
        String key = screenName.toLowerCase(Locale.ROOT);
        Account a = accountsByScreenName.get(key);
        if (a != null) {
            return a;
        }
        long id = 1001 + Math.floorMod((long) key.hashCode(), 1_000_000_000L);
        while (accountsById.containsKey(Long.toString(id))) {
            id++;
        }
        a = new Account(Long.toString(id), screenName, displayName(screenName));
        accountsByScreenName.put(key, a);
        accountsById.put(a.id, a);
        return a;
    }

    private static String displayName(String screenName) {
        StringBuilder sb = new StringBuilder();
        for (String part : screenName.split("_+")) {
            if (part.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return sb.length() > 1 ? sb.toString() : screenName;
    }

    // ---- tasks ----

    private Map<String, Object> createTask(String sessionId, Map<String, String> query) {
        synchronized (lock) {
            Session s = session(sessionId);
            lastTaskParams = new LinkedHashMap<>(query);
            String type = query.get("type");
            if (type == null || !TYPES.contains(type.toLowerCase(Locale.ROOT))) {
                throw new ApiError(400, "Unknown or missing task type");
            }
            type = type.toLowerCase(Locale.ROOT);
            int count = statusesCount(type, query);
            if (s.account.active() != null) {
                throw new ApiError(409, "An active task already exists");
            }
            Task t = new Task(Integer.toString(taskIds.incrementAndGet()), type,
                    new LinkedHashMap<>(query), System.currentTimeMillis(), count);
            s.account.tasks.put(t.id, t);
            return obj("task", taskJson(t));
        }
    }

    /** A made-up but deterministic number of posts a task of this type would cover. */
    private static int statusesCount(String type, Map<String, String> query) {
        switch (type) {
            case "hour": return 12;
            case "day": return 48;
            case "week": return 240;
            case "month": return 900;
            case "year": return 5200;
            case "all": return 15000;
            default: {
                String started = query.get("started");
                String finished = query.get("finished");
                if (started == null || finished == null) {
                    throw new ApiError(400, "Custom tasks need started and finished (yyyy-MM-dd)");
                }
                LocalDate from;
                LocalDate to;
                try {
                    from = LocalDate.parse(started);
                    to = LocalDate.parse(finished);
                } catch (DateTimeParseException e) {
                    throw new ApiError(400, "started and finished must be formatted yyyy-MM-dd");
                }
                if (to.isBefore(from)) {
                    throw new ApiError(400, "finished is before started");
                }
                return (int) Math.min(15000, 7 * (ChronoUnit.DAYS.between(from, to) + 1));
            }
        }
    }

    private Map<String, Object> activeTask(String sessionId) {
        synchronized (lock) {
            Task t = session(sessionId).account.active();
            return obj("task", t == null ? null : taskJson(t));
        }
    }

    private Task task(Session s, String taskId) {
        Task t = s.account.tasks.get(taskId);
        if (t == null) {
            throw new ApiError(404, "Task not found");
        }
        return t;
    }

    /** Each poll moves a running task one step: wait -> progress -> ready. */
    private Map<String, Object> pollTask(String sessionId, String taskId) {
        synchronized (lock) {
            Task t = task(session(sessionId), taskId);
            long now = System.currentTimeMillis();
            if ("wait".equals(t.status)) {
                t.status = "progress";
                t.updated = now;
            } else if ("progress".equals(t.status)) {
                t.status = "ready";
                t.deletedCount = t.statusesCount;
                t.updated = Math.max(now, t.created + 1000);
            }
            return obj("task", taskJson(t));
        }
    }

    /** Cancels a running task; a finished one (ready or cancel) is returned unchanged. */
    private Map<String, Object> cancelTask(String sessionId, String taskId) {
        synchronized (lock) {
            Task t = task(session(sessionId), taskId);
            if (t.isActive()) {
                t.status = "cancel";
                t.updated = System.currentTimeMillis();
            }
            return obj("task", taskJson(t));
        }
    }

    private static Map<String, Object> taskJson(Task t) {
        return obj(
                "id", t.id,
                "status", t.status,
                "type", t.type,
                "created", DATE_TIME.format(java.time.Instant.ofEpochMilli(t.created)),
                "updated", DATE_TIME.format(java.time.Instant.ofEpochMilli(t.updated)),
                "statuses_count", Integer.toString(t.statusesCount),
                "deleted_statuses_count", Integer.toString(t.deletedCount),
                "is_all", "all".equals(t.type) ? 1 : 0);
    }

    // ---- session, pro ----

    private Map<String, Object> logout(String sessionId) {
        synchronized (lock) {
            Session s = session(sessionId);
            sessions.remove(s.id);
            return obj("logout", "ok");
        }
    }

    private Map<String, Object> isPro(String sessionId) {
        synchronized (lock) {
            return obj("ok", session(sessionId).account.pro);
        }
    }

    private Map<String, Object> bePro(String sessionId) {
        synchronized (lock) {
            session(sessionId).account.pro = 1;
            return obj("ok", 1);
        }
    }

    // ---- service desk ----

    private void ticket(HttpExchange ex, String body) throws IOException {
        Map<String, Object> answer;
        synchronized (lock) {
            lastFeedbackBody = body;
            Map<String, String> fields = parseFlatJson(body);
            String data = fields == null ? null : fields.get("data");
            if (data == null || data.trim().isEmpty()) {
                answer = obj("status", "error", "ticket_id", "");
            } else {
                tickets.add(Collections.unmodifiableMap(fields));
                answer = obj("status", "ok", "ticket_id", Integer.toString(tickets.size()));
            }
        }
        sendJson(ex, 200, answer);
    }

    // ---- HTTP helpers ----

    private static byte[] readAll(InputStream in) throws IOException {
        try (in) {
            return in.readAllBytes();
        }
    }

    private static void sendJson(HttpExchange ex, int status, Map<String, Object> value) throws IOException {
        send(ex, status, "application/json; charset=utf-8", json(value).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> result = new LinkedHashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return result;
        }
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            result.put(key, value);
        }
        return result;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    // ---- tiny JSON ----

    private static Map<String, Object> error(String msg, String code) {
        return obj("error", obj("msg", msg, "code", code));
    }

    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    private static String json(Object value) {
        StringBuilder sb = new StringBuilder();
        writeJson(sb, value);
        return sb.toString();
    }

    private static void writeJson(StringBuilder sb, Object value) {
        if (value == null) {
            sb.append("null");
        } else if (value instanceof Number || value instanceof Boolean) {
            sb.append(value);
        } else if (value instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                writeString(sb, String.valueOf(e.getKey()));
                sb.append(':');
                writeJson(sb, e.getValue());
            }
            sb.append('}');
        } else {
            writeString(sb, value.toString());
        }
    }

    /** Also escapes <, > and & so the JSON reads back unchanged from a page's innerHTML. */
    private static void writeString(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == '\u2028' || c == '\u2029') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        sb.append('"');
    }

    /**
     * Reads a flat JSON object whose values are strings, numbers, booleans or null (kept as text);
     * returns null when the text is not such an object.
     */
    private static Map<String, String> parseFlatJson(String text) {
        FlatJson p = new FlatJson(text);
        try {
            Map<String, String> m = p.object();
            p.skipSpace();
            return p.pos == text.length() ? m : null;
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            return null;
        }
    }

    private static final class FlatJson {
        final String s;
        int pos;

        FlatJson(String s) {
            this.s = s == null ? "" : s;
        }

        void skipSpace() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
        }

        void expect(char c) {
            skipSpace();
            if (s.charAt(pos) != c) {
                throw new IllegalArgumentException("expected " + c);
            }
            pos++;
        }

        Map<String, String> object() {
            Map<String, String> m = new LinkedHashMap<>();
            expect('{');
            skipSpace();
            if (s.charAt(pos) == '}') {
                pos++;
                return m;
            }
            while (true) {
                skipSpace();
                String key = string();
                expect(':');
                skipSpace();
                m.put(key, value());
                skipSpace();
                char c = s.charAt(pos++);
                if (c == '}') {
                    return m;
                }
                if (c != ',') {
                    throw new IllegalArgumentException("expected , or }");
                }
            }
        }

        String value() {
            char c = s.charAt(pos);
            if (c == '"') {
                return string();
            }
            int start = pos;
            while (pos < s.length() && "-+.eE0123456789truefalsn".indexOf(s.charAt(pos)) >= 0) {
                pos++;
            }
            String raw = s.substring(start, pos);
            if (raw.equals("null")) {
                return null;
            }
            if (raw.equals("true") || raw.equals("false") || raw.matches("-?\\d+(\\.\\d+)?([eE][-+]?\\d+)?")) {
                return raw;
            }
            throw new IllegalArgumentException("unsupported value");
        }

        String string() {
            if (s.charAt(pos) != '"') {
                throw new IllegalArgumentException("expected string");
            }
            pos++;
            StringBuilder sb = new StringBuilder();
            while (true) {
                char c = s.charAt(pos++);
                if (c == '"') {
                    return sb.toString();
                }
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                char e = s.charAt(pos++);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u':
                        sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
                        pos += 4;
                        break;
                    default: sb.append(e);
                }
            }
        }
    }

    // ---- PNG ----

    /** A valid 1x1 grey PNG built with java.util.zip. */
    private static byte[] onePixelPng() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            byte[] ihdr = {0, 0, 0, 1, 0, 0, 0, 1, 8, 2, 0, 0, 0}; // 1x1, 8 bit, RGB
            chunk(out, "IHDR", ihdr);
            byte[] raw = {0, (byte) 0xcc, (byte) 0xcc, (byte) 0xcc}; // filter byte + one pixel
            Deflater deflater = new Deflater();
            deflater.setInput(raw);
            deflater.finish();
            byte[] buf = new byte[64];
            int n = deflater.deflate(buf);
            deflater.end();
            byte[] idat = new byte[n];
            System.arraycopy(buf, 0, idat, 0, n);
            chunk(out, "IDAT", idat);
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        writeInt(out, data.length);
        out.write(typeBytes);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }
}
