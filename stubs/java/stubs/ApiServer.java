// Stand-in for the VPN provider's account and directory API server (details in the class comment).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN for the VPN provider's account and directory API (the service behind "/api/..."),
 * which cannot be had here. It serves the same paths on 127.0.0.1 from stubs/data.json (another
 * file through the system property "p4pn.stub.data"): checks passwords and issues session tokens,
 * checks them on every call that needs one, filters the directory, builds each user's profile,
 * and appends /event bodies to {@link #eventLog}. Point the app at it with
 * -Dp4pn.api=http://127.0.0.1:PORT. Run by hand: {@code java stubs.ApiServer [port]}, which also
 * starts a {@link UdpEcho} on each probe port and VPN port the directory names.
 */
public final class ApiServer {
    private final HttpServer server;
    private final JSONObject data;
    /** Session token to e-mail address. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** Web token (for the account page) to e-mail address. */
    private final Map<String, String> webTokens = new ConcurrentHashMap<>();
    /** Where /event bodies are appended, one per line. */
    public volatile File eventLog = new File(System.getProperty("p4pn.stub.events", "target/stub-events.log"));

    private ApiServer(HttpServer server, JSONObject data) {
        this.server = server;
        this.data = data;
    }

    /** Starts on 127.0.0.1:port; 0 picks a free port. */
    public static ApiServer start(int port) throws Exception {
        String path = System.getProperty("p4pn.stub.data", "stubs/data.json");
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ApiServer api = new ApiServer(http, data);
        http.createContext("/api/", api::handle);
        http.createContext("/", api::download);
        http.start();
        return api;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        ApiServer api = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        Set<Integer> echoPorts = new LinkedHashSet<>();
        JSONArray servers = api.data.getJSONArray("servers");
        for (int i = 0; i < servers.length(); i++) {
            echoPorts.add(servers.getJSONObject(i).optInt("port", 1985));
            echoPorts.add(servers.getJSONObject(i).optInt("vpn_port", 1984));
        }
        for (int echoPort : echoPorts) {
            UdpEcho.start(echoPort);
        }
        System.out.println("API at " + api.baseUrl() + " (-Dp4pn.api=" + api.baseUrl() + "), UDP echo on " + echoPorts);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath().substring("/api".length());
            String query = exchange.getRequestURI().getQuery();
            byte[] body = readAll(exchange.getRequestBody());
            switch (method + " " + path) {
                case "POST /login":
                    login(exchange, new JSONObject(new String(body, StandardCharsets.UTF_8)));
                    return;
                case "GET /directory":
                    directory(exchange, userFor(exchange.getRequestHeaders().getFirst("Authorization")), "all=1".equals(query));
                    return;
                case "GET /cert":
                    cert(exchange, userFor(exchange.getRequestHeaders().getFirst("Authorization")));
                    return;
                case "POST /web-token": {
                    JSONObject user = userFor(exchange.getRequestHeaders().getFirst("x-auth-token"));
                    if (user == null) {
                        send(exchange, 401, "{\"error\":\"unauthorized\"}");
                        return;
                    }
                    send(exchange, 200, new JSONObject().put("web_token", newToken(webTokens, user)).toString());
                    return;
                }
                case "GET /versions":
                    send(exchange, 200, data.getJSONObject("versions").toString());
                    return;
                case "GET /geo":
                    send(exchange, 200, new JSONObject().put("ip", exchange.getRemoteAddress().getAddress().getHostAddress()).toString());
                    return;
                case "GET /bypass/curated":
                    send(exchange, 200, new JSONObject().put("lists", data.getJSONObject("curated")).toString());
                    return;
                case "POST /event":
                    synchronized (this) {
                        try (OutputStream out = new FileOutputStream(eventLog, true)) {
                            out.write(body);
                            out.write('\n');
                        }
                    }
                    send(exchange, 204, null);
                    return;
                default:
                    send(exchange, 404, "{\"error\":\"not found\"}");
            }
        } catch (Exception e) {
            send(exchange, 400, "{\"error\":\"bad request\"}");
        }
    }

    /** The web site's files (the update named in "versions"), from the folder "p4pn.stub.files" (default stubs/files). */
    private void download(HttpExchange exchange) throws IOException {
        File file = new File(System.getProperty("p4pn.stub.files", "stubs/files"), new File(exchange.getRequestURI().getPath()).getName());
        if (!file.isFile()) {
            send(exchange, 404, null);
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Body {"email","password"} signs in; {"token"} renews a session that is still known. */
    private void login(HttpExchange exchange, JSONObject request) throws Exception {
        JSONObject user = null;
        if (request.has("token")) {
            user = userFor("Bearer " + request.optString("token"));
        } else {
            JSONObject candidate = findUser(request.optString("email"));
            if (candidate != null && candidate.getString("password").equals(request.optString("password"))) {
                user = candidate;
            }
        }
        if (user == null) {
            send(exchange, 401, "{\"error\":\"invalid credentials\"}");
            return;
        }
        String token = request.has("token") ? request.getString("token") : newToken(sessions, user);
        send(exchange, 200, new JSONObject().put("auth_token", token).put("id", user.getInt("id"))
                .put("name", user.optString("name")).put("email", user.getString("email")).toString());
    }

    private void directory(HttpExchange exchange, JSONObject user, boolean all) throws Exception {
        if (user == null) {
            send(exchange, 401, "{\"error\":\"unauthorized\"}");
            return;
        }
        JSONArray listed = new JSONArray();
        for (JSONObject server : visibleServers(user, all)) {
            JSONObject copy = new JSONObject(server.toString());
            copy.remove("owner");
            listed.put(copy);
        }
        send(exchange, 200, encodeFor(user, new JSONObject().put("servers", listed).toString()));
    }

    /** The profile: data.json's "profile" lines, the first listed server as remote, and the user's identity. */
    private void cert(HttpExchange exchange, JSONObject user) throws Exception {
        if (user == null) {
            send(exchange, 401, "{\"error\":\"unauthorized\"}");
            return;
        }
        StringBuilder profile = new StringBuilder();
        JSONArray lines = data.getJSONArray("profile");
        for (int i = 0; i < lines.length(); i++) {
            profile.append(lines.getString(i)).append('\n');
        }
        JSONObject first = visibleServers(user, false)[0];
        profile.append("remote ").append(first.getString("host")).append(' ').append(first.optInt("vpn_port", 1984))
                .append(' ').append(first.optString("proto", "udp")).append('\n');
        String identity = Base64.getMimeEncoder().encodeToString(("identity " + user.getInt("id") + " " + user.getString("email"))
                .getBytes(StandardCharsets.UTF_8));
        profile.append("<cert>\n-----BEGIN CERTIFICATE-----\n").append(identity).append("\n-----END CERTIFICATE-----\n</cert>\n");
        send(exchange, 200, encodeFor(user, profile.toString()));
    }

    /** Test servers only with all; personal servers only to their owner. */
    private JSONObject[] visibleServers(JSONObject user, boolean all) throws Exception {
        JSONArray servers = data.getJSONArray("servers");
        List<JSONObject> visible = new ArrayList<>();
        for (int i = 0; i < servers.length(); i++) {
            JSONObject server = servers.getJSONObject(i);
            boolean hiddenTest = server.optBoolean("test") && !all;
            boolean otherOwner = server.optBoolean("personal") && !user.getString("email").equals(server.optString("owner"));
            if (!hiddenTest && !otherOwner) {
                visible.add(server);
            }
        }
        return visible.toArray(new JSONObject[0]);
    }

    /** A user flagged "p4en" gets the stand-in encoding that OpenVPN3Client.Companion.decryptProfile reads. */
    private static String encodeFor(JSONObject user, String text) {
        if (!user.optBoolean("p4en")) {
            return text;
        }
        return "P4EN" + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject userFor(String header) throws Exception {
        if (header == null || !header.startsWith("Bearer ")) {
            return null;
        }
        String email = sessions.get(header.substring("Bearer ".length()).trim());
        return email != null ? findUser(email) : null;
    }

    private JSONObject findUser(String email) throws Exception {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("email").equalsIgnoreCase(email)) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    private String newToken(Map<String, String> tokens, JSONObject user) throws Exception {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user.getString("email"));
        return token;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body != null ? body.getBytes(StandardCharsets.UTF_8) : new byte[0];
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body != null ? bytes.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
