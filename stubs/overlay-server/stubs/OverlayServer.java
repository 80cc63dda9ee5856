// Replacement of the overlay server, which cannot be had here, written from the app's calls alone.
// It serves the overlays of a folder on 127.0.0.1: FOLDER/<overlay id>/overlay.properties (name=...)
// and, for each layer, <layer id>.properties (name=..., bbox=west,south,east,north) and <layer id>.png;
// a layer without its PNG is not listed. The list and a layer's info need the username and password
// that the server was started with.
//   java -cp target/test-classes stubs.OverlayServer PORT FOLDER USERNAME PASSWORD
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

/**
 * Serves overlay lists, layer info and layer PNGs over HTTP from a folder tree. handle picks the
 * answer from the path's shape: the list and a layer's info need the form credentials in the body,
 * the PNG download needs none, and any other request gets 404 when signed in and 401 otherwise.
 * Layer lookups scan the overlay folders in name order and accept only numeric ids whose PNG lies
 * beside the properties file. The held latch is shared between the caller's thread and the
 * handler: every answer waits on it, and stop() releases it before shutting down.
 */
public class OverlayServer implements HttpHandler {
    private final File folder;
    private final String username;
    private final String password;
    private final HttpServer server;
    /** A slow server: while this latch stands, each answer waits for it. */
    public volatile CountDownLatch held = new CountDownLatch(0);

    /**
     * The server binds to loopback only and is started here, so it answers as soon as it is
     * constructed; port 0 lets the system pick a free port, which url() then reports, and a
     * backlog of 0 means the system default.
     */
    public OverlayServer(int port, File folder, String username, String password) throws IOException {
        this.folder = folder;
        this.username = username;
        this.password = password;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        OverlayServer server = new OverlayServer(Integer.parseInt(args[0]), new File(args[1]), args[2], args[3]);
        System.out.println("Overlay server at " + server.url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Counting down first releases handlers blocked in held.await(), which would otherwise keep
     * waiting while the server stops.
     */
    public void stop() {
        held.countDown();
        server.stop(0);
    }

    /**
     * The path is split on "/", so "/overlay-list" gives ["", "overlay-list"] (2 parts) and
     * "/overlay-download/x/7/type/info" gives 6 parts with the layer id 7 at index 3. Every
     * answer, errors included, first waits on held, and the body is read for the credentials even
     * on the PNG path, which ignores them.
     */
    public void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        try {
            held.await();
            boolean signedIn = signedIn(exchange);
            if (path.length == 2 && path[1].equals("overlay-list") && signedIn) {
                reply(exchange, "application/json", list().getBytes("UTF-8"));
            } else if (path.length == 6 && path[1].equals("overlay-download") && path[4].equals("type")
                    && path[5].equals("info") && signedIn && layer(path[3]) != null) {
                reply(exchange, "application/json", ("{\"layer\": " + info(layer(path[3])) + "}").getBytes("UTF-8"));
            } else if (path.length == 4 && path[1].equals("overlay-download") && layer(path[3]) != null) {
                reply(exchange, "image/png", Files.readAllBytes(png(layer(path[3])).toPath()));
            } else {
                exchange.sendResponseHeaders(signedIn ? 404 : 401, -1);
            }
        } catch (InterruptedException e) {
            // An interrupted wait surfaces as an IOException, and the finally block still closes
            // the exchange.
            throw new IOException(e);
        } finally {
            exchange.close();
        }
    }

    /**
     * Parses the body as a URL-encoded form: "username=a%40b&password=x" gives username "a@b".
     * Pairs without "=" are skipped, a repeated key keeps its last value, and a missing field
     * never matches.
     */
    private boolean signedIn(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        StringBuilder body = new StringBuilder();
        Reader reader = new InputStreamReader(exchange.getRequestBody(), "UTF-8");
        for (int c = reader.read(); c != -1; c = reader.read())
            body.append((char) c);
        for (String pair : body.toString().split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2)
                form.put(URLDecoder.decode(keyValue[0], "UTF-8"), URLDecoder.decode(keyValue[1], "UTF-8"));
        }
        return username.equals(form.get("username")) && password.equals(form.get("password"));
    }

    private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /**
     * Only direct subfolders count, sorted by path text, so "10" comes before "9"; if the folder
     * is missing, listFiles gives null and the sort throws.
     */
    private File[] overlays() {
        File[] overlays = folder.listFiles(File::isDirectory);
        Arrays.sort(overlays);
        return overlays;
    }

    /** The layer's .properties file, or null when no overlay holds a layer with that id and its PNG. */
    private File layer(String id) {
        // When two overlays hold the same id, the first folder in name order wins.
        for (File overlay : overlays()) {
            File layer = new File(overlay, id + ".properties");
            // Ids other than digits, such as "7a", give null even if a matching file exists.
            if (id.matches("\\d+") && layer.exists() && png(layer).exists())
                return layer;
        }
        return null;
    }

    private static File png(File layer) {
        return new File(layer.getParentFile(), layer.getName().replace(".properties", ".png"));
    }

    /**
     * Builds the JSON by hand: overlay "1" named A with layer 3, and overlay "2" with no PNG
     * layers, give {"overlays": [{"id": 1, "name": "A", "layers": [{...}]}, {"id": 2, "name": ...,
     * "layers": []}]}.
     */
    private String list() throws IOException {
        StringBuilder json = new StringBuilder("{\"overlays\": [");
        String separator = "";
        for (File overlay : overlays()) {
            json.append(separator).append("{\"id\": ").append(overlay.getName())
                    .append(", \"name\": ").append(quote(properties(new File(overlay, "overlay.properties")).getProperty("name")))
                    .append(", \"layers\": [");
            // The separator is reset so that the first layer gets no leading comma; it is set
            // again below for the next overlay.
            separator = "";
            // Only digit-named properties files are layers, which leaves out overlay.properties.
            File[] layers = overlay.listFiles((dir, name) -> name.matches("\\d+\\.properties"));
            Arrays.sort(layers);
            for (File layer : layers) {
                if (!png(layer).exists())
                    continue;
                json.append(separator).append(info(layer));
                separator = ", ";
            }
            json.append("]}");
            separator = ", ";
        }
        return json.append("]}").toString();
    }

    /**
     * The bbox value is pasted between brackets unchanged, so bbox=1.5,2,3,4 becomes "bbox":
     * [1.5,2,3,4].
     */
    private static String info(File layer) throws IOException {
        Properties properties = properties(layer);
        return "{\"id\": " + layer.getName().replace(".properties", "") + ", \"name\": " + quote(properties.getProperty("name"))
                + ", \"bbox\": [" + properties.getProperty("bbox") + "]}";
    }

    /**
     * Properties.load from a stream reads the file as ISO 8859-1.
     */
    private static Properties properties(File file) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        return properties;
    }

    /**
     * Backslashes are escaped before quotes, so the backslashes added for quotes are not doubled:
     * a"b\ becomes "a\"b\\".
     */
    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
