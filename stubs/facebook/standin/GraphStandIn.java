/*
 * Stand-in for Facebook's Graph API server, which cannot be reached here: a small HTTPS server on
 * loopback. The real Facebook SDK reaches it unchanged through FacebookSdk.setFacebookDomain and
 * the hosts file stubs/hosts (graph.facebook.com -> 127.0.0.1); its certificate is in
 * stubs/graph.p12. It keeps albums with their photos (a folder of files per album) and answers the
 * calls the app makes: POST me/albums, GET {album}, POST {album}/photos and GET me. Everything
 * else, and any token that SignInStandIn did not issue, gets a Graph error; so does a post that the
 * token's permissions do not cover (publish_actions).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.OkUrlFactory;

public class GraphStandIn implements HttpHandler {

    /** The one test account. */
    public static final String USER_ID = "100000000000001";
    public static final String FIRST_NAME = "Ada";
    public static final String LAST_NAME = "Lovelace";
    /** Photos an album takes before can_upload turns false. */
    public static final int ALBUM_CAPACITY = 1000;

    /** Each token Facebook issued, with the permissions the user granted it. */
    private static final Map<String, Set<String>> tokens = new ConcurrentHashMap<>();

    /** An album: its fields and the folder that holds its photos. */
    public static class Album {
        public final String id;
        public final Map<String, String> fields;
        public final File folder;

        Album(String id, Map<String, String> fields, File folder) {
            this.id = id;
            this.fields = fields;
            this.folder = folder;
        }

        public List<byte[]> photos() throws IOException {
            List<byte[]> photos = new ArrayList<>();
            File[] files = folder.listFiles();
            if (files != null) {
                java.util.Arrays.sort(files);
                for (File file : files) photos.add(Files.readAllBytes(file.toPath()));
            }
            return photos;
        }
    }

    public final Map<String, Album> albums = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong(2000);
    /** Photo uploads that Facebook answers with its temporary error (code 2) before storing again. */
    public final AtomicInteger failingUploads = new AtomicInteger();
    private final File root;
    private final HttpsServer server;

    /**
     * Lets the Graph API accept a token with these permissions, as Facebook's login does when it
     * issues one; again for the same token, as the user changes what it is granted.
     */
    public static void acceptToken(String token, Collection<String> permissions) {
        tokens.put(token, new HashSet<>(permissions));
    }

    /**
     * Starts on a free loopback port. This JVM's https URLs then go through OkHttp, as Android's
     * do (the JDK's own connection fails the SDK's GET requests), trusting this server.
     */
    public GraphStandIn(File root) throws Exception {
        this.root = root;
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(stubsFolder() + "/graph.p12")) {
            keyStore.load(in, "standin".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "standin".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        OkHttpClient client = new OkHttpClient.Builder()
                .sslSocketFactory(context.getSocketFactory(), (X509TrustManager) trust.getTrustManagers()[0])
                .build();
        try {
            URL.setURLStreamHandlerFactory(new OkUrlFactory(client));
        } catch (Error alreadySet) {
            // one factory a JVM: an earlier stand-in in this JVM set it
        }

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", this);
        server.start();
    }

    private static String stubsFolder() {
        String hosts = System.getProperty("jdk.net.hosts.file");
        return hosts != null ? new File(hosts).getParent() : "stubs";
    }

    /** The domain to hand to FacebookSdk.setFacebookDomain. */
    public String domain() {
        return "facebook.com:" + server.getAddress().getPort();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            Map<String, String> params = new HashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            readParams(exchange.getRequestURI().getRawQuery(), params);
            readBody(exchange, params, files);
            // "/v3.2/me/albums" -> "me/albums"
            String path = exchange.getRequestURI().getPath().replaceFirst("^/(v\\d+\\.\\d+/)?", "");
            answer = answer(exchange.getRequestMethod(), path, params, files);
        } catch (GraphError e) {
            status = 400;
            answer = e.toJson();
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject answer(String method, String path, Map<String, String> params,
                              Map<String, byte[]> files) throws GraphError, IOException {
        String token = params.get("access_token");
        // Expiry is not checked: a token once accepted stays valid for every server in this JVM,
        // since the map is static.
        if (token == null || !tokens.containsKey(token)) {
            throw new GraphError(190, "OAuthException", "Invalid OAuth access token.");
        }
        if (method.equals("POST") && !tokens.get(token).contains("publish_actions")) {
            throw new GraphError(200, "OAuthException", "(#200) Requires extended permission: publish_actions");
        }
        String[] parts = path.split("/");
        // The fields parameter is ignored, and these five fields always come back, where Graph
        // returns only the fields asked for.
        if (method.equals("GET") && path.equals("me")) {
            return json("id", USER_ID, "first_name", FIRST_NAME, "last_name", LAST_NAME,
                    "name", FIRST_NAME + " " + LAST_NAME, "link", "https://www.facebook.com/" + USER_ID);
        }
        if (method.equals("POST") && path.equals("me/albums")) {
            // Albums and photos share one counter that starts at 2001, so the first album gets
            // 2001 and a first photo in it gets 2002.
            String id = String.valueOf(ids.incrementAndGet());
            File folder = new File(root, id);
            folder.mkdirs();
            Map<String, String> fields = new HashMap<>(params);
            fields.keySet().retainAll(java.util.Arrays.asList("name", "privacy", "description"));
            albums.put(id, new Album(id, fields, folder));
            return json("id", id);
        }
        Album album = albums.get(parts[0]);
        if (album == null) {
            throw new GraphError(100, "GraphMethodException", "Unsupported " + method.toLowerCase()
                    + " request. Object with ID '" + parts[0] + "' does not exist");
        }
        if (method.equals("GET") && parts.length == 1) {
            return json("id", album.id, "name", album.fields.get("name"),
                    "can_upload", album.photos().size() < ALBUM_CAPACITY);
        }
        if (method.equals("POST") && parts.length == 2 && parts[1].equals("photos")) {
            // The counter stops at zero. A failing upload stores nothing, and the image has not
            // been checked yet.
            if (failingUploads.getAndUpdate(n -> Math.max(n - 1, 0)) > 0) {
                throw new GraphError(2, "OAuthException", "An unexpected error has occurred. Please retry your request later.");
            }
            // Only one file part is taken, under any field name.
            byte[] image = files.isEmpty() ? null : files.values().iterator().next();
            if (image == null || ImageIO.read(new ByteArrayInputStream(image)) == null) {
                throw new GraphError(324, "OAuthException", "Requires upload file");
            }
            String id = String.valueOf(ids.incrementAndGet());
            Files.write(new File(album.folder, id).toPath(), image);
            return json("id", id);
        }
        throw new GraphError(100, "GraphMethodException", "Unknown path components: /" + path);
    }

    private static JSONObject json(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                object.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object;
    }

    private static void readParams(String query, Map<String, String> params) {
        if (query == null || query.isEmpty()) return;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(decode(key), decode(value));
        }
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Form fields go to params, parts with a file name to files. */
    private static void readBody(HttpExchange exchange, Map<String, String> params,
                                 Map<String, byte[]> files) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        // the SDK marks GET requests gzip too, with no body
        if (body.length > 0 && "gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            body = readAll(new GZIPInputStream(new ByteArrayInputStream(body)));
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) {
            readParams(new String(body, StandardCharsets.UTF_8), params);
            return;
        }
        byte[] delimiter = ("--" + type.substring(type.indexOf("boundary=") + 9).trim())
                .getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headersStart);
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (next < 0 || headersEnd < 0 || headersEnd > next) break;
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            // the part's content ends with the CRLF before the next delimiter
            byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            String name = attribute(headers, "name");
            if (attribute(headers, "filename") != null) files.put(name, content);
            else if (name != null) params.put(name, new String(content, StandardCharsets.UTF_8));
            start = next;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        return bytes.toByteArray();
    }

    private static String attribute(String headers, String attribute) {
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("[; ]" + attribute + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    /** A Graph error: HTTP 400 with {"error":{"message","type","code"}}. */
    private static class GraphError extends Exception {
        final int code;
        final String type;

        GraphError(int code, String type, String message) {
            super(message);
            this.code = code;
            this.type = type;
        }

        JSONObject toJson() {
            return json("error", json("message", getMessage(), "type", type, "code", code));
        }
    }
}
