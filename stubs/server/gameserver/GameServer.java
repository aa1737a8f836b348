// Stands in for the game's server (http://203.0.113.10/android08/ and http://203.0.113.7/android08/), which
// cannot be had: a plain in-memory HTTP server for the tests and the start command (StartApp). The app reaches it through the
// JVM's proxy setting (http.proxyHost=127.0.0.1, http.proxyPort=<port>), so requests arrive in proxy form
// with an absolute URI, whatever the host. It answers the .jsp operations (Api), upoload.php and the image
// paths it hands out; its data is what the app sent before plus the seed packs (Seed).
package gameserver;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public final class GameServer {
    /** One request as received: host ("203.0.113.10" or "203.0.113.7"), path ("/android08/user.jsp") and parameters. */
    public record Request(String method, String host, String path, Map<String, String> params) {
        /** A parameter's value, "" when missing. */
        public String get(String name) {
            return params.getOrDefault(name, "");
        }
    }

    private static final Object LOCK = new Object();
    private static HttpServer server;
    private static State state = new State();
    private static String failNext;

    private GameServer() {
    }

    /** Starts the server on 127.0.0.1 at the port in the system property http.proxyPort, once per JVM; later
     *  calls do nothing. */
    public static synchronized void start() {
        if (server != null) return;
        String port = System.getProperty("http.proxyPort");
        if (port == null) throw new IllegalStateException("system property http.proxyPort is not set");
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(port)), 50);
        } catch (IOException e) {
            throw new IllegalStateException("port " + port + " is in use", e);
        }
        server.createContext("/", GameServer::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "gameserver");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    /** Forgets everything the app sent (users, friends, matches, challenges, logs, orders, photos, the request
     *  list) and restores the defaults of the setters; starts the server if needed. */
    public static void reset() {
        start();
        synchronized (LOCK) {
            state = new State();
            failNext = null;
        }
    }

    /** Test setter: the next request to file (e.g. "user.jsp") is answered "0", as on a server error. */
    public static void failNext(String file) {
        synchronized (LOCK) {
            failNext = file;
        }
    }

    /** All requests received since the last reset, oldest first (images and upoload.php included). */
    public static List<Request> requests() {
        synchronized (LOCK) {
            return new ArrayList<>(state.received);
        }
    }

    /** The received requests whose path ends with "/" + file, e.g. requests("user.jsp"). */
    public static List<Request> requests(String file) {
        List<Request> l = requests();
        l.removeIf(r -> !r.path().endsWith("/" + file));
        return l;
    }

    /** The received requests to file for operation on, e.g. requests("pack.jsp", "3"). */
    public static List<Request> requests(String file, String on) {
        List<Request> l = requests(file);
        l.removeIf(r -> !on.equals(r.get("on")));
        return l;
    }

    /** Runs one operation directly, as if a client had posted it, e.g. call("user.jsp", "on", "1", "did", "x");
     *  for tests that need other users. Not recorded in requests(). */
    public static String call(String file, String... nameValues) {
        Map<String, String> q = new LinkedHashMap<>();
        for (int i = 0; i + 1 < nameValues.length; i += 2) if (nameValues[i + 1] != null) q.put(nameValues[i], nameValues[i + 1]);
        return answer(file, q);
    }

    /** The versionName user.jsp on=2 reports (vna, default "1.0") and whether it forces an update (fup "1"). */
    public static void setVersion(String vna, boolean forceUpdate) {
        synchronized (LOCK) {
            state.vna = vna;
            state.fup = forceUpdate;
        }
    }

    private static String answer(String file, Map<String, String> q) {
        synchronized (LOCK) {
            try {
                return new Api(state, q).run(file);
            } catch (Exception e) {
                return "0";
            }
        }
    }

    private static void handle(HttpExchange x) throws IOException {
        try {
            URI u = x.getRequestURI();
            String path = u.getPath() == null ? "/" : u.getPath(), file = path.substring(path.lastIndexOf('/') + 1);
            byte[] body = x.getRequestBody().readAllBytes();
            String host = u.getHost() != null ? u.getHost() : String.valueOf(x.getRequestHeaders().getFirst("Host"));
            String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
            Map<String, String> q = new LinkedHashMap<>();
            form(u.getRawQuery(), q);
            if (type.startsWith("multipart/form-data")) multipart(body, type, q);
            else form(new String(body, UTF_8), q);
            synchronized (LOCK) {
                state.received.add(new Request(x.getRequestMethod(), host, path, Collections.unmodifiableMap(q)));
            }
            if (file.endsWith(".jsp")) {
                boolean fail;
                synchronized (LOCK) {
                    fail = file.equals(failNext);
                    if (fail) failNext = null;
                }
                send(x, 200, "text/plain; charset=utf-8", (fail ? "0" : answer(file, q)).getBytes(UTF_8));
            } else if (file.equals("upoload.php")) {
                String im = q.getOrDefault("im", ""), data = q.getOrDefault("base64", "");
                boolean ok = !im.isEmpty() && !im.contains("/") && !data.isEmpty();
                if (ok) synchronized (LOCK) {
                    state.photos.put(im, Base64.getMimeDecoder().decode(data));
                }
                send(x, ok ? 200 : 400, "text/plain", (ok ? "1" : "0").getBytes(UTF_8));
            } else {
                byte[] image = image(path);
                if (image == null) send(x, 404, "text/plain", new byte[0]);
                else send(x, 200, image[0] == (byte) 0x89 ? "image/png" : "image/jpeg", image);
            }
        } catch (Exception e) {
            send(x, 500, "text/plain", new byte[0]);
        } finally {
            x.close();
        }
    }

    private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) x.getResponseBody().write(body);
    }

    private static void form(String text, Map<String, String> q) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(pair.substring(0, i), UTF_8), URLDecoder.decode(pair.substring(i + 1), UTF_8));
        }
    }

    private static void multipart(byte[] body, String type, Map<String, String> q) {
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "").trim();
        for (String part : new String(body, ISO_8859_1).split(boundary)) {
            int head = part.indexOf("\r\n\r\n"), name = part.indexOf("name=\"");
            if (head < 0 || name < 0 || name > head) continue;
            String value = part.substring(head + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            q.put(part.substring(name + 6, part.indexOf('"', name + 6)), new String(value.getBytes(ISO_8859_1), UTF_8));
        }
    }

    /** An uploaded photo (when it decodes), or a placeholder for any other image path handed out; null if unknown. */
    private static byte[] image(String path) throws IOException {
        synchronized (LOCK) {
            if (path.startsWith("/images/user/")) {
                byte[] b = state.photos.get(path.substring(13));
                if (b != null && ImageIO.read(new ByteArrayInputStream(b)) != null) return b;
                boolean known = b != null;
                for (State.User u : state.users.values()) known |= u.ph.equals(path);
                if (!known) return null;
            } else if (!Seed.isImage(path)) {
                return null;
            }
        }
        BufferedImage im = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        int colour = 0x303030 | (path.hashCode() & 0xcfcfcf);
        for (int i = 0; i < 32 * 32; i++) im.setRGB(i % 32, i / 32, colour);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(im, "png", out);
        return out.toByteArray();
    }
}
