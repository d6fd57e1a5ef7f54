// Stand-in for the push server's apns.php, as RegPush and UnRegPush call it over HTTPS: a server on
// localhost that keeps device (reg_server), phone (reg_client) and phone-to-device (reg_mapping)
// registrations. The app reaches it as its HTTPS proxy (https.proxyHost / https.proxyPort): each
// connection is a CONNECT tunnel, inside which the stand-in speaks TLS with a self-signed
// certificate for the push hosts, made once with the JDK's keytool and trusted by this JVM's
// HttpsURLConnection (as a phone that trusts the server). Only the path's ending apns.php counts.
// A line with "is OK" answers success, one with "failed" a refusal.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class PushServerStandIn {
    private static final char[] PASSWORD = "standin".toCharArray();
    private static SSLContext tls;

    /** Registered devices: did to "device_type device_version". */
    public final Map<String, String> servers = new ConcurrentHashMap<String, String>();
    /** Registered phones: token to appid. */
    public final Map<String, String> clients = new ConcurrentHashMap<String, String>();
    /** Mappings, each "token did". */
    public final Set<String> mappings = Collections.synchronizedSet(new HashSet<String>());

    private final int port;
    private ServerSocket server;

    public PushServerStandIn(int port) {
        this.port = port;
    }

    public void start() throws Exception {
        HttpsURLConnection.setDefaultSSLSocketFactory(tls().getSocketFactory());
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket), "push-standin").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "push-standin-accept");
        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void close() {
        if (server != null) {
            try {
                server.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean hasMapping(String token, String did) {
        return mappings.contains(token + " " + did);
    }

    /** One key and certificate for both push hosts, serving and trusted. */
    private static synchronized SSLContext tls() throws Exception {
        if (tls == null) {
            File store = File.createTempFile("push-standin", ".p12");
            store.delete();
            store.deleteOnExit();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "standin", "-alias", "push",
                    "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=push.vendor.example",
                    "-ext", "SAN=dns:push.vendor.example,dns:push-server.example").inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keys.load(in, PASSWORD);
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, PASSWORD);
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagers.init(keys);
            tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        }
        return tls;
    }

    /** A CONNECT request, then one HTTPS request inside the tunnel. */
    private void serve(Socket tunnel) {
        try (Socket socket = tunnel) {
            String[] connect = readHead(socket.getInputStream()).split(" ");
            OutputStream out = socket.getOutputStream();
            if (!"CONNECT".equals(connect[0])) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("US-ASCII"));
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("US-ASCII"));
            out.flush();
            try (SSLSocket secure = (SSLSocket) tls().getSocketFactory().createSocket(socket, "localhost", socket.getPort(), false)) {
                secure.setUseClientMode(false);
                URI uri = new URI(readHead(secure.getInputStream()).split(" ")[1]);
                String text;
                int status = 200;
                if (uri.getPath() == null || !uri.getPath().endsWith("apns.php")) {
                    status = 404;
                    text = "not found";
                } else {
                    Map<String, String> query = parseQuery(uri.getRawQuery());
                    text = query.get("cmd") + " " + answer(query.get("cmd"), query);
                }
                byte[] body = (text + "\n").getBytes("UTF-8");
                OutputStream reply = secure.getOutputStream();
                reply.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: "
                        + body.length + "\r\nConnection: close\r\n\r\n").getBytes("US-ASCII"));
                reply.write(body);
                reply.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The request line of a request whose head (up to the empty line) is read byte by byte. */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            head.write(b);
            String text = head.toString("US-ASCII");
            if (text.endsWith("\r\n\r\n")) {
                return text.substring(0, text.indexOf("\r\n"));
            }
        }
        throw new IOException("request ended early");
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
}
