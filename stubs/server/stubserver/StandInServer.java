/*
 * This is a plain stand-in for the app's API server and service desk (used by tests and by the
 * start example on this machine), keeping users, sessions and tasks in memory; the deleting work
 * on the social network is not rebuilt.
 *
 * Everything is served on one port on the loopback address:
 *   /login[?user=<screen name>]        redirects to the callback page /oauth?oauth_token=<new token>
 *   /oauth?oauth_token=<token>         the callback page: its first <pre> holds the auth JSON
 *   POST /task/new                     create a task      -> {"task": {...}}
 *   GET  /task/active                  the active task    -> {"task": {...}} or {"task": null}
 *   GET  /task/{id}                    each poll moves it: wait -> progress (half deleted) -> ready
 *   POST /task/{id}/cancel             cancel, keeping what was deleted so far -> {"task": {...}}
 *   GET  /logout                       -> {"logout": "ok"}
 *   GET  /ispro, GET /bepro            -> {"ok": 0|1}
 *   POST /ticket/servicevoice          -> {"status": "ok", "ticket_id": "<n>"}
 *   GET  /photo/<name>.png             a 1x1 PNG
 * Task, logout and pro calls need a known session in the X-Session-Auth header.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class StandInServer {

    private static final Map<Integer, StandInServer> RUNNING = new HashMap<>();
    /** A made-up number of posts that a task of each type covers. */
    private static final Map<String, Integer> COUNTS = Map.of("hour", 12, "day", 48, "week", 240,
            "month", 900, "year", 5200, "all", 15000, "custom", 300);
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGM4c+YMAATMAmU5mmUsAAAAAElFTkSuQmCC");

    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> sessions = new HashMap<>();
    private final List<Object> tickets = new ArrayList<>();
    private int port;
    private int taskIds = 100;
    private Map<String, String> lastTaskParams = Map.of();
    private String lastFeedbackBody;

    private static final class Account {
        String id;
        String screen_name;
        String name;
        String photo;
        int pro;
        transient Map<String, Task> tasks = new LinkedHashMap<>();

        Task active() {
            return tasks.values().stream().filter(t -> t.status.equals("wait") || t.status.equals("progress"))
                    .findFirst().orElse(null);
        }
    }

    private static final class Task {
        String id;
        String type;
        String status = "wait";
        String created = LocalDateTime.now().format(DATE_TIME);
        String updated = created;
        int statuses_count;
        int deleted_statuses_count;
    }

    /**
     * Starts a server on the loopback address on {@code port}, or returns the one that already runs
     * there; null when the port is taken by a server of another class loader, which then serves it.
     */
    public static synchronized StandInServer start(int port) {
        StandInServer server = RUNNING.get(port);
        if (server == null) {
            server = new StandInServer();
            try {
                HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
                http.createContext("/", server::handle);
                http.start();
            } catch (BindException e) {
                return null;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            server.port = port;
            RUNNING.put(port, server);
        }
        return server;
    }

    /** The port of a URL such as "http://localhost:18787". */
    public static int portFrom(String endpoint) {
        return URI.create(endpoint).getPort();
    }

    /** The query parameters of the last /task/new request of a known session. */
    public synchronized Map<String, String> lastTaskParams() {
        return lastTaskParams;
    }

    /** The body of the last /ticket/servicevoice request. */
    public synchronized String lastFeedbackBody() {
        return lastFeedbackBody;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = new LinkedHashMap<>();
        String rawQuery = ex.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(decode(keyValue[0]), keyValue.length > 1 ? decode(keyValue[1]) : "");
        }
        String session = ex.getRequestHeaders().getFirst("X-Session-Auth");
        Account account = sessions.get(session);
        Task task = account == null || !path.startsWith("/task/") ? null : account.tasks.get(path.split("/")[2]);

        if (path.equals("/login")) {
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, query.getOrDefault("user", "stand_in_user"));
            ex.getResponseHeaders().set("Location", "http://localhost:" + port + "/oauth?oauth_token=" + token);
            send(ex, 302, "text/html", new byte[0]);
        } else if (path.equals("/oauth")) {
            Account user = accounts.computeIfAbsent(tokens.get(query.get("oauth_token")), this::newAccount);
            session = UUID.randomUUID().toString().replace("-", "");
            sessions.put(session, user);
            String html = "<html><body><pre>" + gson.toJson(Map.of("login", Map.of("session", session, "user", user)))
                    + "</pre></body></html>";
            send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/photo/")) {
            send(ex, 200, "image/png", PNG);
        } else if (path.equals("/ticket/servicevoice")) {
            lastFeedbackBody = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            tickets.add(gson.fromJson(lastFeedbackBody, Map.class));
            sendJson(ex, 200, Map.of("status", "ok", "ticket_id", String.valueOf(tickets.size())));
        } else if (account == null) {
            sendJson(ex, 401, Map.of("error", Map.of("msg", "User authorization failed", "code", "401")));
        } else if (path.equals("/task/new")) {
            lastTaskParams = query;
            if (account.active() != null) {
                sendJson(ex, 409, Map.of("error", Map.of("msg", "An active task already exists", "code", "409")));
                return;
            }
            Task created = new Task();
            created.id = String.valueOf(++taskIds);
            created.type = query.get("type");
            created.statuses_count = COUNTS.get(created.type);
            account.tasks.put(created.id, created);
            sendTask(ex, created);
        } else if (path.equals("/task/active")) {
            sendTask(ex, account.active());
        } else if (task == null && path.startsWith("/task/")) {
            sendJson(ex, 404, Map.of("error", Map.of("msg", "Task not found", "code", "404")));
        } else if (path.endsWith("/cancel")) {
            if (task.status.equals("wait") || task.status.equals("progress")) {
                move(task, "cancel", task.deleted_statuses_count);
            }
            sendTask(ex, task);
        } else if (path.startsWith("/task/")) {
            if (task.status.equals("wait")) {
                move(task, "progress", task.statuses_count / 2);
            } else if (task.status.equals("progress")) {
                move(task, "ready", task.statuses_count);
            }
            sendTask(ex, task);
        } else if (path.equals("/logout")) {
            sessions.remove(session);
            sendJson(ex, 200, Map.of("logout", "ok"));
        } else {
            if (path.equals("/bepro")) {
                account.pro = 1;
            }
            sendJson(ex, 200, Map.of("ok", account.pro));
        }
    }

    private Account newAccount(String screenName) {
        Account account = new Account();
        account.id = String.valueOf(1001 + accounts.size());
        account.screen_name = screenName;
        account.name = screenName;
        account.photo = "http://localhost:" + port + "/photo/" + screenName + "_normal.png";
        return account;
    }

    private static void move(Task task, String status, int deleted) {
        task.status = status;
        task.deleted_statuses_count = deleted;
        task.updated = LocalDateTime.now().format(DATE_TIME);
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    private void sendTask(HttpExchange ex, Task task) throws IOException {
        Map<String, Object> answer = new HashMap<>();
        answer.put("task", task);
        sendJson(ex, 200, answer);
    }

    private void sendJson(HttpExchange ex, int status, Object value) throws IOException {
        send(ex, status, "application/json; charset=utf-8", gson.toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
