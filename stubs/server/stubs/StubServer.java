// Stand-in for the AGI API server (http://localhost:8089/api/, /web/, /media/) and Amazon Cognito sign-in (https://localhost:8443).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State in memory, seeded from data.json (directory: system property stubs.dir, default "stubs").
 * start() keeps the running instance in a static; a copy started by this class from another class loader
 * (a Robolectric sandbox) is found in System.getProperties().get("stubs.StubServer") and stopped, so the
 * caller's own instance always holds the ports and its methods set the state.
 */
public class StubServer {
    public static final int PORT = 8089;
    public static final int COGNITO_PORT = 8443;
    private static final String HOLDER = "stubs.StubServer";
    private static final String API_KEY = "agi-stub-key";
    private static final String GUEST = "Guest";
    private static final List<String> KEYED = Arrays.asList("register", "support", "bind", "unbind", "push", "mail");
    private static final List<String> OPEN = Arrays.asList("register", "support", "update");
    private static final String[] ITEM = {"id", "ref", "network_term", "primary_category", "pubdate", "title", "content", "content_type"};

    private static StubServer running;

    private final String dir = System.getProperty("stubs.dir", "stubs");
    private final HttpServer http;
    private final HttpsServer https;
    private JSONObject data;
    private final List<JSONObject> articles = new ArrayList<>();
    private String latest;
    private String minimum;
    private int failures;
    private String failing;
    private final List<JSONObject> mails = new ArrayList<>();
    private final List<JSONObject> registrations = new ArrayList<>();
    private final List<JSONObject> supports = new ArrayList<>();
    private final Map<String, JSONObject> pushConfigs = new HashMap<>();
    private final Map<String, String> boundDevices = new HashMap<>();
    private final Map<String, Set<String>> bookmarks = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();

    public static synchronized StubServer start() throws Exception {
        if (running == null) {
            Object old = System.getProperties().get(HOLDER);
            if (old != null) {
                old.getClass().getMethod("stop").invoke(old);
            }
            running = new StubServer();
            System.getProperties().put(HOLDER, running);
        }
        return running;
    }

    private StubServer() throws Exception {
        reset();
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new FileInputStream(new File(dir, "stub.p12")), password);
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpHandler handler = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        };
        http = HttpServer.create(new InetSocketAddress(PORT), 0);
        http.createContext("/", handler);
        https = HttpsServer.create(new InetSocketAddress(COGNITO_PORT), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", handler);
        http.start();
        https.start();
    }

    public static synchronized void stop() {
        if (running != null) {
            running.http.stop(0);
            running.https.stop(0);
            System.getProperties().remove(HOLDER);
            running = null;
        }
    }

    /** Back to the state of data.json: versions, bookmarks; drops mails, forms, push configs, bindings, failures. */
    public synchronized void reset() throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(new File(dir, "data.json").toPath()), "UTF-8"));
        latest = data.getJSONObject("versions").getString("latest");
        minimum = data.getJSONObject("versions").getString("minimum");
        failures = 0;
        mails.clear();
        registrations.clear();
        supports.clear();
        pushConfigs.clear();
        boundDevices.clear();
        bookmarks.clear();
        JSONObject seeded = data.getJSONObject("bookmarks");
        for (String user : names(seeded)) {
            for (String id : strings(seeded.getJSONArray(user))) {
                bookmarks(user).add(id);
            }
        }
        articles.clear();
        for (int i = 0; i < data.getJSONArray("articles").length(); i++) {
            articles.add(data.getJSONArray("articles").getJSONObject(i));
        }
        Collections.sort(articles, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return OffsetDateTime.parse(b.optString("pubdate")).compareTo(OffsetDateTime.parse(a.optString("pubdate")));
            }
        });
    }

    public synchronized void setVersions(String latest, String minimum) {
        this.latest = latest;
        this.minimum = minimum;
    }

    /** The next count calls of /api/{call} answer 500. */
    public synchronized void failNext(String call, int count) {
        failing = call;
        failures = count;
    }

    public List<JSONObject> mails() {
        return mails;
    }

    public List<JSONObject> registrations() {
        return registrations;
    }

    public List<JSONObject> supports() {
        return supports;
    }

    /** Posted push configs by device id. */
    public Map<String, JSONObject> pushConfigs() {
        return pushConfigs;
    }

    /** Bound device id by user name. */
    public Map<String, String> boundDevices() {
        return boundDevices;
    }

    /** Bookmarked article ids of a user name ("Guest" for the guest). */
    public synchronized Set<String> bookmarks(String user) {
        if (!bookmarks.containsKey(user)) {
            bookmarks.put(user, new HashSet<String>());
        }
        return bookmarks.get(user);
    }

    private synchronized void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String body = read(exchange.getRequestBody());
            // Every HTTPS request is handled as an InitiateAuth call, whatever its path or
            // X-Amz-Target header, and ClientId is never read. Real Amazon Cognito dispatches on
            // X-Amz-Target and rejects unknown app clients. A RespondToAuthChallenge body has no
            // AuthParameters, so it fails in cognito() and gets a 500 here.
            if (exchange instanceof HttpsExchange) {
                cognito(exchange, new JSONObject(body));
            } else if (path.startsWith("/api/")) {
                api(exchange, path.substring(5), query, body);
            } else if (path.startsWith("/web/") && data.getJSONObject("pages").has(path.substring(5))) {
                String page = String.format(data.getJSONObject("pages").getString(path.substring(5)), query.get("device"));
                send(exchange, 200, "text/html; charset=utf-8", page.getBytes("UTF-8"));
            } else if (path.startsWith("/media/") && path.endsWith(".png")) {
                send(exchange, 200, "image/png", png(path.hashCode()));
            } else if (path.startsWith("/media/")) {
                send(exchange, 200, "video/mp4", new byte[0]);
            } else {
                message(exchange, 404, "Not found");
            }
        } catch (Exception e) {
            message(exchange, 500, e.toString());
        }
    }

    private void cognito(HttpExchange exchange, JSONObject request) throws Exception {
        JSONObject params = request.getJSONObject("AuthParameters");
        // Only REFRESH_TOKEN_AUTH counts as a refresh. Every other AuthFlow value, including the
        // REFRESH_TOKEN alias and USER_SRP_AUTH, is checked as a plain USERNAME/PASSWORD sign-in.
        // Cognito rejects flows a client does not allow, and it answers SRP with a
        // PASSWORD_VERIFIER challenge.
        boolean refresh = "REFRESH_TOKEN_AUTH".equals(request.getString("AuthFlow"));
        String user = refreshTokens.get(params.optString("REFRESH_TOKEN"));
        if (!refresh) {
            user = params.optString("USERNAME");
            JSONObject account = data.getJSONObject("users").optJSONObject(user);
            if (account == null || !account.getString("password").equals(params.optString("PASSWORD"))) {
                user = null;
            } else if (account.optBoolean("mustReset")) {
                // The NEW_PASSWORD_REQUIRED challenge comes with empty ChallengeParameters.
                // Cognito fills in userAttributes and requiredAttributes there. Nothing here can
                // answer the challenge, so a user flagged mustReset never gets tokens.
                json(exchange, 200, new JSONObject().put("ChallengeName", "NEW_PASSWORD_REQUIRED")
                        .put("Session", UUID.randomUUID().toString()).put("ChallengeParameters", new JSONObject()));
                return;
            }
        }
        if (user == null) {
            json(exchange, 400, new JSONObject().put("__type", "NotAuthorizedException").put("message", "Incorrect username or password."));
            return;
        }
        // Tokens are opaque "at-", "id-" and "rt-" strings, not the signed JWTs Cognito issues, so
        // a client that decodes their claims fails. ExpiresIn is always 3600, but the tokens and
        // refreshTokens maps are never pruned, and reset() leaves them alone, so tokens stay valid
        // while the server runs.
        String access = "at-" + UUID.randomUUID();
        tokens.put(access, user);
        JSONObject result = new JSONObject().put("AccessToken", access).put("IdToken", "id-" + UUID.randomUUID())
                .put("ExpiresIn", 3600).put("TokenType", "Bearer");
        if (!refresh) {
            String refreshToken = "rt-" + UUID.randomUUID();
            refreshTokens.put(refreshToken, user);
            result.put("RefreshToken", refreshToken);
        }
        // The response is sent as application/json. Cognito labels its JSON
        // application/x-amz-json-1.1.
        json(exchange, 200, new JSONObject().put("AuthenticationResult", result).put("ChallengeParameters", new JSONObject()));
    }

    private void api(HttpExchange exchange, String path, Map<String, String> query, String body) throws Exception {
        String[] parts = path.split("/", 2);
        String call = parts[0];
        String arg = parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : null;
        String method = exchange.getRequestMethod();
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String user = GUEST.equals(auth) ? GUEST : auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
        JSONObject article = arg == null ? null : article(arg);

        if (failures > 0 && call.equals(failing)) {
            failures--;
            message(exchange, 500, "Errore del server");
        } else if (KEYED.contains(call) && !API_KEY.equals(exchange.getRequestHeaders().getFirst("X-API-KEY"))) {
            message(exchange, 403, "APIKey missing or not valid");
        } else if (user == null && !OPEN.contains(call)) {
            message(exchange, 401, "Token non valido");
        } else if (user != null && !user.equals(GUEST) && !data.getJSONObject("users").getJSONObject(user).optBoolean("active", true)) {
            message(exchange, 403, "L'utente non è attivo");
        } else if (call.equals("user")) {
            JSONObject account = user.equals(GUEST) ? data.getJSONObject("guest") : data.getJSONObject("users").getJSONObject(user);
            json(exchange, 200, new JSONObject().put("name", account.getString("name"))
                    .put("readOnly", account.optBoolean("readOnly")).put("producerFree", account.optBoolean("producerFree")));
        } else if (call.equals("categories")) {
            json(exchange, 200, new JSONObject().put("hits", data.getJSONArray("categories")));
        } else if (call.equals("articles")) {
            articles(exchange, query, user);
        } else if (call.equals("article") && article != null) {
            json(exchange, 200, new JSONObject(article.toString()).put("favorite", bookmarks(user).contains(arg))
                    .put("created_at", article.get("pubdate")).put("updated_at", article.get("pubdate")).put("published_at", article.get("pubdate")));
        } else if (call.equals("bookmarks") && article != null) {
            if (method.equals("POST")) {
                bookmarks(user).add(arg);
            } else if (method.equals("DELETE")) {
                bookmarks(user).remove(arg);
            } else if (!bookmarks(user).contains(arg)) {
                message(exchange, 404, "Non tra i preferiti");
                return;
            }
            send(exchange, 204, null, new byte[0]);
        } else if (call.equals("push") && method.equals("GET")) {
            if (pushConfigs.containsKey(arg)) {
                json(exchange, 200, pushConfigs.get(arg));
            } else {
                message(exchange, 404, "Nessuna configurazione");
            }
        } else if (call.equals("push")) {
            JSONObject config = new JSONObject(body);
            if (method.equals("POST")) {
                pushConfigs.put(config.getString("device_id"), config);
            } else {
                pushConfigs.remove(config.getString("device_id"));
            }
            send(exchange, 204, null, new byte[0]);
        } else if (call.equals("bind") && !user.equals(GUEST) && boundDevices.containsKey(user) && !boundDevices.get(user).equals(arg)) {
            message(exchange, 409, "Utente già collegato a un altro dispositivo");
        } else if (call.equals("bind")) {
            if (!user.equals(GUEST)) {
                boundDevices.put(user, arg);
            }
            send(exchange, 204, null, new byte[0]);
        } else if (call.equals("unbind") && (user.equals(GUEST) || arg.equals(boundDevices.get(user)))) {
            boundDevices.remove(user);
            send(exchange, 204, null, new byte[0]);
        } else if (call.equals("update")) {
            json(exchange, 200, new JSONObject().put("upToDate", compare(arg, latest) >= 0)
                    .put("required", compare(arg, minimum) < 0).put("url", "http://localhost:" + PORT + "/web/download"));
        } else if (call.equals("register") && data.getJSONObject("users").has(new JSONObject(body).optString("email"))) {
            message(exchange, 409, "Utente già registrato");
        } else if (call.equals("register") || call.equals("support") || call.equals("mail")) {
            List<JSONObject> list = call.equals("register") ? registrations : call.equals("support") ? supports : mails;
            list.add(call.equals("mail") ? new JSONObject(body).put("user", user) : new JSONObject(body));
            send(exchange, 204, null, new byte[0]);
        } else {
            message(exchange, 404, "Not found");
        }
    }

    private void articles(HttpExchange exchange, Map<String, String> query, String user) throws Exception {
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject article : articles) {
            if (matches(article, query, user)) {
                hits.add(article);
            }
        }
        int from = "initial".equals(query.get("cursor")) ? 0 : Integer.parseInt(query.get("cursor"));
        JSONArray page = new JSONArray();
        for (int i = from; i < hits.size() && i < from + 10; i++) {
            JSONObject item = new JSONObject();
            for (String key : ITEM) {
                item.put(key, hits.get(i).get(key));
            }
            page.put(item);
        }
        json(exchange, 200, new JSONObject().put("hits", page).put("cursor", String.valueOf(from + page.length())));
    }

    private boolean matches(JSONObject article, Map<String, String> query, String user) throws JSONException {
        String text = query.containsKey("q") ? query.get("q").toLowerCase() : null;
        String day = article.getString("pubdate").substring(0, 10);
        if (text != null && !article.getString("title").toLowerCase().contains(text) && !article.getString("content").toLowerCase().contains(text)
                || "true".equals(query.get("bookmarks")) && !bookmarks(user).contains(article.getString("id"))
                || query.containsKey("from") && day.compareTo(query.get("from")) < 0
                || query.containsKey("to") && day.compareTo(query.get("to")) > 0
                || query.containsKey("content_types") && !Arrays.asList(query.get("content_types").split(",")).contains(article.getString("content_type"))) {
            return false;
        }
        if (!query.containsKey("categories")) {
            return true;
        }
        List<String> terms = strings(article.getJSONArray("categories"));
        terms.add(article.getString("primary_category"));
        for (String wanted : query.get("categories").split(",")) {
            for (String term : terms) {
                if (term.equals(wanted) || term.startsWith(wanted + "/")) {
                    return true;
                }
            }
        }
        return false;
    }

    private JSONObject article(String id) {
        for (JSONObject article : articles) {
            if (article.optString("id").equals(id)) {
                return article;
            }
        }
        return null;
    }

    private static int compare(String version, String other) {
        String[] a = version.split("\\.");
        String[] b = other.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int diff = (i < a.length ? Integer.parseInt(a[i]) : 0) - (i < b.length ? Integer.parseInt(b[i]) : 0);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static byte[] png(int seed) throws IOException {
        BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 160; x++) {
            for (int y = 0; y < 120; y++) {
                image.setRGB(x, y, (x / 20 + y / 20) % 2 == 0 ? seed & 0xffffff : 0xffffff);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                query.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        return query;
    }

    private static List<String> names(JSONObject object) {
        List<String> names = new ArrayList<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            names.add(keys.next());
        }
        return names;
    }

    private static List<String> strings(JSONArray array) throws JSONException {
        List<String> strings = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            strings.add(array.getString(i));
        }
        return strings;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void message(HttpExchange exchange, int code, String message) throws IOException {
        try {
            json(exchange, code, new JSONObject().put("message", message));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static void json(HttpExchange exchange, int code, JSONObject json) throws IOException {
        send(exchange, code, "application/json; charset=utf-8", json.toString().getBytes("UTF-8"));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(code, bytes.length > 0 ? bytes.length : -1);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
