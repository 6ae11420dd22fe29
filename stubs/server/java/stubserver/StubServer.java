package stubserver;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import javax.imageio.ImageIO;

/**
 * Stands in for the app's backend on this machine: an HTTP server on 127.0.0.1:18080 (JDK
 * HttpServer), state from stubs/server/seed.json (see Sva). stubs/res points the app here.
 * Paths: /api (every SubAction), /healthcheck, /pages/NAME (T&C, FAQ, privacy, maintenance...),
 * /pics/NAME.png (placeholder pictures), /verify-email and /reset-password (the links it "sends",
 * which send the browser on to a done page on APP_HOST).
 * A run controls it through /stub/reset, /stub/outbox, /stub/health, /stub/reachable and /stub/nodata, which the static methods
 * below call, so they reach the one server whichever class loader (Robolectric's or not) runs them.
 */
public class StubServer {

    public static final int PORT = 18080;
    public static final String BASE = "http://127.0.0.1:" + PORT;
    /** The production host whose links the app's manifest routes into the app; its /pages are served here too. */
    public static final String APP_HOST = "https://www.prod-server.example";
    private static final String STARTED = "stubserver.started";
    private static final String JSON = "application/json; charset=utf-8";
    private static final String HTML = "text/html; charset=utf-8";

    private static Sva sva;
    private static boolean unreachable;

    /** What the server "sent" by SMS or e-mail: type "SMS" or "Email", to, text, and the code or link in it. */
    public static class Sent {
        public String type, to, text, code, link;
    }

    /** Starts the server once per JVM; later calls (from any class loader) do nothing. */
    public static void start() {
        synchronized (System.getProperties()) {
            if (System.getProperty(STARTED) != null) return;
            try {
                HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
                sva = new Sva(seed());
                server.createContext("/", StubServer::handle);
                server.start();
                System.out.println("[stub-server] listening on " + BASE);
            } catch (BindException e) {
                System.out.println("[stub-server] " + BASE + " is already taken; using the server there");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            System.setProperty(STARTED, BASE);
        }
    }

    /** Back to the seed: members, coupons, tokens, links and outbox as at start. */
    public static void reset() {
        get("/stub/reset");
    }

    /** Everything sent since the start or the last reset, oldest first. */
    public static List<Sent> outbox() {
        return new Gson().fromJson(get("/stub/outbox"), new TypeToken<List<Sent>>() {}.getType());
    }

    /** Sets the health check's Status (e.g. "Active"; "Down" answers 503) and the minimum and latest Android app versions. */
    public static void setHealth(String status, double minimumVersion, double latestVersion) {
        try {
            get("/stub/health?Status=" + URLEncoder.encode(status, "UTF-8") + "&MinimumAndroidAppVersion=" + minimumVersion
                    + "&LatestAndroidAppVersion=" + latestVersion);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** While false, /api and /healthcheck answer 503 as a server that can't be reached; reset() sets it back. */
    public static void setReachable(boolean reachable) {
        get("/stub/reachable?on=" + reachable);
    }

    /** The replies to that SubAction leave out their FF block, as a success with no data; reset() sets it back. */
    public static void dropData(String subAction) {
        get("/stub/nodata?SubAction=" + subAction);
    }

    public static void main(String[] args) {
        start();
    }

    private static String get(String path) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
            try (InputStream in = c.getInputStream(); Scanner sc = new Scanner(in, "UTF-8")) {
                return sc.useDelimiter("\\A").hasNext() ? sc.next() : "";
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String seed() throws IOException {
        return new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8);
    }

    private static void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        Map<String, String> q = new HashMap<>();
        String raw = x.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        }
        try {
            String page = path.startsWith("/pages/") ? sva.page(path.substring(7), q) : null;
            if (unreachable && (path.equals("/api") || path.equals("/healthcheck"))) {
                send(x, 503, HTML, "Service unavailable".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/api")) {
                send(x, 200, JSON, sva.api(q).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/healthcheck")) {
                send(x, sva.down() ? 503 : 200, JSON, sva.health().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/verify-email") || path.equals("/reset-password")) {
                String next = path.equals("/verify-email") ? sva.verifyEmail(q.get("k")) : sva.resetPassword(q.get("k"));
                if (next == null) {
                    send(x, 404, HTML, "This link is no longer valid.".getBytes(StandardCharsets.UTF_8));
                } else {
                    x.getResponseHeaders().set("Location", next);
                    x.sendResponseHeaders(302, -1);
                    x.close();
                }
            } else if (page != null) {
                send(x, 200, HTML, page.getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/pics/")) {
                send(x, 200, "image/png", picture(path.hashCode()));
            } else if (path.equals("/stub/reset")) {
                sva = new Sva(seed());
                unreachable = false;
                send(x, 200, JSON, "{}".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/stub/outbox")) {
                send(x, 200, JSON, sva.outbox.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/stub/reachable")) {
                unreachable = !"true".equals(q.get("on"));
                send(x, 200, JSON, "{}".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/stub/nodata")) {
                sva.noData = q.get("SubAction");
                send(x, 200, JSON, "{}".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/stub/health")) {
                sva.setHealth(q);
                send(x, 200, JSON, sva.health().getBytes(StandardCharsets.UTF_8));
            } else {
                send(x, 404, HTML, "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(x, 500, HTML, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A small PNG in a colour picked by the path, with a light band across it. */
    private static byte[] picture(int seed) throws IOException {
        BufferedImage img = new BufferedImage(160, 100, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 100; y++) {
            for (int x = 0; x < 160; x++) img.setRGB(x, y, y > 40 && y < 60 ? 0xF0F0F0 : (seed & 0x7F7F7F) | 0x404040);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }
}
