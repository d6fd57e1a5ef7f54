// Stand-in for the push server's apns.php, as RegPush and UnRegPush call it: an HTTP server on
// localhost that keeps device (reg_server), phone (reg_client) and phone-to-device (reg_mapping)
// registrations. The app reaches it as its HTTP proxy (http.proxyHost / http.proxyPort), so requests
// come with absolute URIs; only the path's ending apns.php counts. A line with "is OK" answers
// success, one with "failed" a refusal.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PushServerStandIn {
    /** Registered devices: did to "device_type device_version". */
    public final Map<String, String> servers = new ConcurrentHashMap<String, String>();
    /** Registered phones: token to appid. */
    public final Map<String, String> clients = new ConcurrentHashMap<String, String>();
    /** Mappings, each "token did". */
    public final Set<String> mappings = Collections.synchronizedSet(new HashSet<String>());

    private final int port;
    private HttpServer server;

    public PushServerStandIn(int port) {
        this.port = port;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void close() {
        if (server != null) {
            server.stop(0);
        }
    }

    public boolean hasMapping(String token, String did) {
        return mappings.contains(token + " " + did);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path == null || !path.endsWith("apns.php")) {
            reply(exchange, 404, "not found");
            return;
        }
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String cmd = query.get("cmd");
        reply(exchange, 200, cmd + " " + answer(cmd, query));
    }

    private String answer(String cmd, Map<String, String> query) {
        String did = query.get("did");
        String token = query.get("token");
        String appid = query.get("appid");
        if ("reg_server".equals(cmd)) {
            if (did == null) {
                return "failed: no did";
            }
            servers.put(did, query.get("device_type") + " " + query.get("device_version"));
            return "is OK";
        } else if ("reg_client".equals(cmd)) {
            if (token == null || token.length() == 0 || appid == null) {
                return "failed: no token or appid";
            }
            clients.put(token, appid);
            return "is OK";
        } else if ("reg_mapping".equals(cmd)) {
            if (did == null || !servers.containsKey(did)) {
                return "failed: unknown did";
            }
            if (token == null || appid == null || !appid.equals(clients.get(token))) {
                return "failed: unknown token";
            }
            mappings.add(token + " " + did);
            return "is OK";
        } else if ("unreg_client".equals(cmd)) {
            if (token == null || appid == null || !appid.equals(clients.get(token))) {
                return "failed: unknown token";
            }
            clients.remove(token);
            synchronized (mappings) {
                mappings.removeIf(m -> m.startsWith(token + " "));
            }
            return "is OK";
        } else if ("unreg_mapping".equals(cmd)) {
            if (!mappings.remove(token + " " + did)) {
                return "failed: unknown mapping";
            }
            return "is OK";
        }
        return "failed: unknown command";
    }

    private static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = (text + "\n").getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
