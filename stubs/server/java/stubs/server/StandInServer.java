/*
 * Stand-in for the two servers the app talks to, which can't be had here (a stand-in, for the tests
 * and the start):
 * - the guide data service, HTTPS guideadmin.example:443, GET /jsonrpc/aerzte_stmk, answered from
 *   the data file stubs/server/guide-data.json, plus placeholder PNGs for the media URLs under /media/;
 * - the app backend, HTTP push.example:8080, POST participate_contest and client/register under the
 *   path of BackendClient.BASE_URL, which store what they are sent.
 * Both names reach 127.0.0.1 through stubs/server/hosts (-Djdk.net.hosts.file); stubs/server/server.p12
 * is the server key and the client's trust store. Paths are relative to the working directory.
 */
package stubs.server;

import at.ralnelio.aerzteguide.support.BackendClient;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInServer {

    private static final String KEY_STORE = "stubs/server/server.p12";
    private static final char[] KEY_STORE_PASSWORD = "changeit".toCharArray();
    private static final String DATA_FILE = "stubs/server/guide-data.json";
    private static final int ERR_CODE_OK = 100;
    private static final String[] CONTEST_FIELDS = {"tag", "name", "email"};

    private StandInServer() {
    }

    /**
     * The running servers' stopper and the stored records. Under Robolectric every sandbox loads its
     * own copy of this class, so they live in the system properties (JDK types only), where every
     * copy finds the one server and its records.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> state() {
        return (Map<String, Object>) System.getProperties().computeIfAbsent(StandInServer.class.getName(), key -> {
            Map<String, Object> state = new ConcurrentHashMap<>();
            state.put("contest", Collections.synchronizedList(new ArrayList<Map<String, String>>()));
            state.put("clients", Collections.synchronizedList(new ArrayList<Map<String, String>>()));
            return state;
        });
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, String>> records(String name) {
        return (List<Map<String, String>>) state().get(name);
    }

    /**
     * Starts both servers; does nothing when they already run in this JVM.
     *
     * @throws UncheckedIOException when a port can't be bound or the key store can't be read
     */
    public static void start() {
        Map<String, Object> state = state();
        synchronized (state) {
            if (state.containsKey("stop")) {
                return;
            }
            HttpsServer https = null;
            try {
                https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
                https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
                https.createContext("/jsonrpc/aerzte_stmk", StandInServer::guideData);
                https.createContext("/media/", StandInServer::media);
                HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
                String backend = URI.create(BackendClient.BASE_URL).getPath();
                http.createContext(backend + "participate_contest", StandInServer::participateContest);
                http.createContext(backend + "client/register", StandInServer::register);
                https.start();
                http.start();
                HttpsServer started = https;
                state.put("stop", (Runnable) () -> {
                    http.stop(0);
                    started.stop(0);
                });
            } catch (IOException e) {
                if (https != null) {
                    https.stop(0);
                }
                throw new UncheckedIOException(e);
            } catch (GeneralSecurityException e) {
                throw new UncheckedIOException(new IOException(e));
            }
        }
    }

    /** Stops both servers if they run; the stored records stay. */
    public static void stop() {
        Runnable stop = (Runnable) state().remove("stop");
        if (stop != null) {
            stop.run();
        }
    }

    /** Contest entries received so far (tag, name, email), oldest first. */
    public static List<Map<String, String>> contestEntries() {
        return copy(records("contest"));
    }

    /** Device registrations received so far (deviceToken, clientType, app), oldest first. */
    public static List<Map<String, String>> registeredClients() {
        return copy(records("clients"));
    }

    private static List<Map<String, String>> copy(List<Map<String, String>> records) {
        synchronized (records) {
            return Collections.unmodifiableList(new ArrayList<>(records));
        }
    }

    /**
     * The first provider's TLS: under Robolectric that is Conscrypt, whose EC classes break the
     * JDK's own SunJSSE.
     */
    private static SSLContext sslContext() throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            keyStore.load(in, KEY_STORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEY_STORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    /**
     * GET ?lastUpdate=<seconds>&version=<v>: the doctors changed after lastUpdate (all of them when
     * the version differs; an empty or missing version differs) and the ids deleted after it.
     */
    private static void guideData(HttpExchange exchange) throws IOException {
        Map<String, String> query = decodeForm(exchange.getRequestURI().getRawQuery());
        JSONObject answer = new JSONObject();
        try {
            long lastUpdate = Long.parseLong(query.get("lastUpdate"));
            JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8));
            String version = data.getString("version");
            boolean all = !version.equals(query.get("version"));
            JSONArray doctors = data.getJSONArray("doctors");
            JSONArray addUpdate = new JSONArray();
            for (int i = 0; i < doctors.length(); i++) {
                JSONObject doctor = doctors.getJSONObject(i);
                long changed = doctor.getLong("changed");
                doctor.remove("changed");
                if (all || changed > lastUpdate) {
                    addUpdate.put(doctor);
                }
            }
            JSONArray deleted = data.getJSONArray("deleted");
            JSONArray delete = new JSONArray();
            for (int i = 0; i < deleted.length(); i++) {
                if (deleted.getJSONObject(i).getLong("at") > lastUpdate) {
                    delete.put(deleted.getJSONObject(i).getLong("id"));
                }
            }
            answer.put("error", new JSONObject().put("code", ERR_CODE_OK).put("message", "OK"));
            answer.put("timestamp", System.currentTimeMillis() / 1000L);
            answer.put("version", version);
            answer.put("addupdate", addUpdate);
            answer.put("delete", delete);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        respond(exchange, 200, answer);
    }

    /** GET /media/<name>.png: a small PNG in a colour taken from the name. */
    private static void media(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!path.endsWith(".png")) {
            respond(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        int rgb = path.hashCode() & 0xffffff;
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        respond(exchange, 200, "image/png", png.toByteArray());
    }

    /** POST form tag, name, email: stores the entry when none of them is missing or empty. */
    private static void participateContest(HttpExchange exchange) throws IOException {
        Map<String, String> form = decodeForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        Map<String, String> entry = new LinkedHashMap<>();
        for (String field : CONTEST_FIELDS) {
            String value = form.get(field);
            if (value == null || value.isEmpty()) {
                respond(exchange, 200, result("failed", "Field " + field + " missing"));
                return;
            }
            entry.put(field, value);
        }
        records("contest").add(Collections.unmodifiableMap(entry));
        respond(exchange, 200, result("ok", null));
    }

    /** POST JSON {deviceToken, clientType, app}: stores the registration, replacing one for the same token. */
    private static void register(HttpExchange exchange) throws IOException {
        JSONObject body;
        try {
            body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            body = new JSONObject();
        }
        String token = body.optString("deviceToken");
        if (token.isEmpty()) {
            respond(exchange, 400, result("failed", "deviceToken missing"));
            return;
        }
        Map<String, String> client = new LinkedHashMap<>();
        client.put("deviceToken", token);
        client.put("clientType", body.optString("clientType"));
        client.put("app", body.optString("app"));
        List<Map<String, String>> clients = records("clients");
        synchronized (clients) {
            clients.removeIf(c -> token.equals(c.get("deviceToken")));
            clients.add(Collections.unmodifiableMap(client));
        }
        respond(exchange, 200, result("ok", null));
    }

    private static JSONObject result(String result, String reason) throws IOException {
        try {
            JSONObject json = new JSONObject().put("result", result);
            return reason == null ? json : json.put("reason", reason);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** name=value pairs joined by '&', URL-encoded; a pair without '=' has the value "". */
    private static Map<String, String> decodeForm(String text) {
        Map<String, String> values = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                values.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static void respond(HttpExchange exchange, int status, JSONObject json) throws IOException {
        respond(exchange, status, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void respond(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
