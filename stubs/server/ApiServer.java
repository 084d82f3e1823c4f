// Replacement for the app's API server on the plain JDK HTTP server: the app's endpoints (AppApi) and the chat relay, push queue and uploads that the stand-ins use.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import server.AppApi.ApiError;
import server.Store.ChatEvent;
import server.Store.User;

public final class ApiServer {
    private final HttpServer http;
    private final Store store = new Store();
    private final AppApi api = new AppApi(store);

    private ApiServer(HttpServer http) {
        this.http = http;
    }

    /** Starts a server on the port (0 = any free port) and returns it running. */
    public static ApiServer start(int port) {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(port), 0);
            ApiServer server = new ApiServer(http);
            http.createContext("/", server::handle);
            http.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "api-server");
                t.setDaemon(true);
                return t;
            }));
            http.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException("cannot listen on port " + port, e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Publishes an app version: the update check offers it, and every user gets a version push (type 13). */
    public void addVersion(int code, String name, String url, String description) {
        synchronized (store) {
            Store.Version v = new Store.Version();
            v.code = code;
            v.name = name;
            v.url = url;
            v.description = description;
            store.versions.add(v);
            for (User u : store.users.values())
                store.notify(u, 13, AppApi.obj("version", AppApi.version(v), "title", "发现新版本 " + name, "description", description));
        }
    }

    /** Posts a system notice to every user, as the operators do: action 1 opens feed params, 2 the tag list params, 3 the page at url params. */
    public void addSystemNotification(int action, String params, String content) {
        synchronized (store) {
            for (User u : store.users.values())
                api.sysNote(u, action, params, content);
        }
    }

    public static void main(String[] args) {
        ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("API server on http://localhost:" + server.port());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = readAll(ex.getRequestBody());
            Map<String, String> params = form(ex.getRequestURI().getRawQuery());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (!path.startsWith("/stub/upload") && (type == null || type.contains("x-www-form-urlencoded")))
                params.putAll(form(new String(body, StandardCharsets.UTF_8)));
            if (path.startsWith("/stub/files/")) {
                file(ex, path.substring("/stub/files/".length()));
            } else if (path.startsWith("/stub/")) {
                JsonObject out;
                int status;
                synchronized (store) {
                    try {
                        out = stub(path, params, body, ex.getRequestHeaders().getFirst("Host"));
                        status = 200;
                    } catch (StubError e) {
                        out = AppApi.obj("ok", false, "error", e.getMessage());
                        status = e.status;
                    }
                }
                send(ex, status, out);
            } else {
                app(ex, path, params);
            }
        } catch (RuntimeException e) {
            send(ex, 500, AppApi.obj("code", 0, "error", AppApi.obj("description", String.valueOf(e))));
        } finally {
            ex.close();
        }
    }

    private void app(HttpExchange ex, String path, Map<String, String> params) throws IOException {
        AppApi.Handler h = api.routes.get(path);
        if (h == null) {
            send(ex, 404, AppApi.obj("code", 404, "error", AppApi.obj("description", "no such endpoint: " + path)));
            return;
        }
        JsonObject out;
        synchronized (store) {
            String sid = sessionId(ex.getRequestHeaders().getFirst("Cookie"));
            AppApi.Req r = new AppApi.Req(params, sid, store.users.get(store.sessions.get(sid)),
                    "http://" + ex.getRequestHeaders().getFirst("Host"));
            try {
                if (r.user == null && !api.open.containsKey(path)) throw new ApiError(AppApi.LOGIN_REQUIRED, "请先登录");
                out = AppApi.obj("code", 1, "result", h.handle(r));
            } catch (ApiError e) {
                out = AppApi.obj("code", e.code, "error", AppApi.obj("description", e.getMessage()));
            }
            if (r.setCookie != null) ex.getResponseHeaders().add("Set-Cookie", r.setCookie);
        }
        send(ex, 200, out);
    }

    private String sessionId(String cookies) {
        if (cookies == null) return null;
        for (String c : cookies.split(";")) {
            String[] kv = c.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals("sid") && store.sessions.containsKey(kv[1])) return kv[1];
        }
        return null;
    }

    private static final class StubError extends Exception {
        final int status;

        StubError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static String need(Map<String, String> p, String name) throws StubError {
        String v = p.get(name);
        if (v == null || v.isEmpty()) throw new StubError(400, "missing " + name);
        return v;
    }

    /** The plain endpoints the stand-ins call: chat relay, push queue, uploads. */
    private JsonObject stub(String path, Map<String, String> p, byte[] body, String host) throws StubError {
        switch (path) {
            case "/stub/chat/login": {
                User u = store.byEmName(need(p, "username"));
                if (u == null || !u.emPassword.equals(p.get("password"))) throw new StubError(401, "wrong chat account or password");
                String session = store.token(); // replaces the account's earlier chat login
                store.chatLogins.put(u.emName, session);
                return AppApi.obj("ok", true, "session", session);
            }
            case "/stub/chat/send": {
                if (store.byEmName(need(p, "from")) == null) throw new StubError(401, "unknown sender");
                if (store.byEmName(need(p, "to")) == null) throw new StubError(404, "unknown receiver");
                ChatEvent e = chatEvent(p.get("from"), p.get("to"), need(p, "msgId"), null);
                e.body = need(p, "body");
                return AppApi.obj("ok", true, "time", e.time);
            }
            case "/stub/chat/poll": {
                String user = need(p, "user"), latest = store.chatLogins.get(user); // none after a relay restart: the session goes on
                if (p.get("session") != null && latest != null && !p.get("session").equals(latest))
                    throw new StubError(409, "signed in on another device");
                long after = p.get("after") == null ? 0 : Long.parseLong(p.get("after"));
                JsonArray messages = new JsonArray(), acks = new JsonArray();
                for (ChatEvent e : store.chat) {
                    if (e.seq <= after || !e.to.equals(user)) continue;
                    if (e.ack == null)
                        messages.add(AppApi.obj("seq", e.seq, "msgId", e.msgId, "from", e.from, "to", e.to, "body", e.body, "time", e.time));
                    else acks.add(AppApi.obj("seq", e.seq, "msgId", e.msgId, "type", e.ack));
                }
                return AppApi.obj("messages", messages, "acks", acks);
            }
            case "/stub/chat/ack": {
                String user = need(p, "user"), msgId = need(p, "msgId"), type = need(p, "type");
                if (!type.equals("delivered") && !type.equals("read")) throw new StubError(400, "type is delivered or read");
                for (ChatEvent e : store.chat)
                    if (e.ack == null && e.msgId.equals(msgId) && e.to.equals(user)) {
                        chatEvent(user, e.from, msgId, type);
                        return AppApi.obj("ok", true);
                    }
                throw new StubError(404, "no such message for " + user);
            }
            case "/stub/push/register": {
                String id = store.token();
                store.pushClients.put(id, 0);
                return AppApi.obj("clientId", id);
            }
            case "/stub/push/poll": {
                String client = need(p, "clientId");
                Integer owner = store.pushClients.get(client);
                if (owner == null) throw new StubError(404, "unknown client id");
                JsonArray payloads = new JsonArray();
                for (Store.Notice n : store.notices)
                    if ((n.clientId == null ? n.userId == owner : n.clientId.equals(client)) && !n.delivered && !n.read) {
                        n.delivered = true;
                        payloads.add(n.body.toString());
                    }
                return AppApi.obj("payloads", payloads);
            }
            case "/stub/upload": {
                String name = need(p, "name").replaceAll("[/\\\\]", "_");
                String secret = p.get("secret");
                if (!"media".equals(secret) && !store.uploadSecrets.contains(secret)) throw new StubError(403, "bad upload secret");
                String key = store.id() + "/" + name;
                store.files.put(key, body);
                return AppApi.obj("url", "http://" + host + "/stub/files/" + key);
            }
            default:
                throw new StubError(404, "no such endpoint: " + path);
        }
    }

    private ChatEvent chatEvent(String from, String to, String msgId, String ack) {
        ChatEvent e = new ChatEvent();
        e.seq = store.id();
        e.time = System.currentTimeMillis();
        e.from = from;
        e.to = to;
        e.msgId = msgId;
        e.ack = ack;
        store.chat.add(e);
        return e;
    }

    /** Serves an upload; a "!style" suffix (thumbnail size the app appends) gives the same bytes. */
    private void file(HttpExchange ex, String key) throws IOException {
        int bang = key.indexOf('!');
        if (bang >= 0) key = key.substring(0, bang);
        byte[] data;
        synchronized (store) {
            data = store.files.get(URLDecoder.decode(key, "UTF-8"));
        }
        if (data == null) {
            send(ex, 404, AppApi.obj("ok", false, "error", "no such file"));
            return;
        }
        String type = URLConnection.guessContentTypeFromName(key);
        ex.getResponseHeaders().add("Content-Type", type == null ? "application/octet-stream" : type);
        ex.sendResponseHeaders(200, data.length);
        ex.getResponseBody().write(data);
    }

    private static void send(HttpExchange ex, int status, JsonObject json) throws IOException {
        byte[] out = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static Map<String, String> form(String raw) throws IOException {
        Map<String, String> m = new HashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            if (!kv[0].isEmpty()) m.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return m;
    }
}
