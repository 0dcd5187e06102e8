// Stand-in for the phone maker's servers (shop registration service, time, reachability probe,
// app store, trajectory report and the analytics backend): one loopback HTTP server with
// in-memory state and the small data files beside it. The app reaches it through the
// "persist.demovideo.server" property (see ProductUtil.getServerUrl).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.vivo.security.VivoSecurityCipher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StandInServer {
    public static final String APP_KEY = "YOUR_APP_KEY";
    public static final String APP_SECRET = "YOUR_APP_SECRET";
    private static final String[] RECORD_FIELDS = {"imei", "model", "province", "city", "zone", "store", "username",
            "phone", "clientStatus", "useage", "longitude", "latitude", "location"};

    private final String password;
    private final VivoSecurityCipher cipher = new VivoSecurityCipher(null);
    private final JsonArray regions = readJson("regions.json").getAsJsonArray();
    private final JsonArray faq = readJson("faq.json").getAsJsonArray();
    private final JsonObject moduleConfigs = readJson("vcode_config.json").getAsJsonObject();
    private HttpServer server;

    /** Phone records by IMEI. */
    public final Map<String, JsonObject> machines = new ConcurrentHashMap<>();
    /** Each day's use report, as sent. */
    public final List<Map<String, String>> useReports = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    /** Each trajectory record accepted. */
    public final List<String> trajectories = Collections.synchronizedList(new ArrayList<String>());
    /** Each analytics event accepted, with the path it came to. */
    public final List<JsonObject> analyticsEvents = Collections.synchronizedList(new ArrayList<JsonObject>());
    /** Added to the clock in the time answer. */
    public volatile long timeOffset = 0;
    /** The version code that the app store offers. */
    public volatile int appVersionCode = 2;
    /** Answer every request with this HTTP status instead, when not 0. */
    public volatile int failStatus = 0;
    /** Answer every shop service request with this code instead, when not 0. */
    public volatile int failCode = 0;
    /** Milliseconds to wait before answering. */
    public volatile long delayMillis = 0;

    public StandInServer(String password) {
        this.password = password;
    }

    /** Starts on 127.0.0.1 at the port, or a free one for 0; returns the origin to use. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        // Each request on its own thread, so a delayed answer holds up no other.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        return origin();
    }

    public String origin() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        Thread.sleep(delayMillis);
        if (failStatus != 0) {
            send(exchange, failStatus, new byte[0]);
        } else if (path.startsWith("/v2/")) {
            JsonObject answer = service(path, body);
            send(exchange, 200, cipher.aesEncryptString(answer.toString()).getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/v4/time/current")) {
            JsonObject data = new JsonObject();
            data.addProperty("time", System.currentTimeMillis() + timeOffset);
            sendJson(exchange, answer(0, data));
        } else if (path.equals("/")) {
            send(exchange, 200, "ok".getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/third-service/appinfo")) {
            JsonObject app = new JsonObject();
            app.addProperty("appId", 1001);
            app.addProperty("versionName", appVersionCode + ".0");
            app.addProperty("versionCode", String.valueOf(appVersionCode));
            app.addProperty("size", 5120);
            JsonArray value = new JsonArray();
            value.add(app);
            JsonObject answer = new JsonObject();
            answer.add("value", value);
            sendJson(exchange, answer);
        } else if (path.equals("/appinfo/downloadApkFile")) {
            send(exchange, 200, ("apk " + query.get("id")).getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/report/machineServlet")) {
            boolean signed = sign(query.get("appKey"), query.get("version"), query.get("timestamp"), body).equals(query.get("sign"));
            if (signed) {
                trajectories.add(body);
            }
            sendJson(exchange, answer(signed ? 0 : 1, null));
        } else if (path.equals("/config/module")) {
            JsonElement config = moduleConfigs.get(String.valueOf(query.get("mid")));
            sendJson(exchange, config == null ? answer(1, null) : answer(0, config));
        } else if (path.startsWith("/report/single/") || path.startsWith("/report/trace/")) {
            JsonObject upload = JsonParser.parseString(body).getAsJsonObject();
            for (JsonElement event : upload.getAsJsonArray("events")) {
                JsonObject stored = event.getAsJsonObject();
                stored.addProperty("_path", path);
                stored.add("_common", upload.get("common"));
                analyticsEvents.add(stored);
            }
            sendJson(exchange, answer(0, null));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    /** The shop registration service: decrypts the parameters, answers code 1 to a bad request. */
    private JsonObject service(String path, String body) {
        Map<String, String> params;
        try {
            params = parseQuery(cipher.aesDecryptString(parseQuery(body).get(VivoSecurityCipher.PARAM)));
        } catch (Exception e) {
            return answer(1, null);
        }
        if (failCode != 0) {
            return answer(failCode, null);
        }
        switch (path) {
            case "/v2/verify/":
                return params.containsKey("password") ? answer(0, new JsonPrimitive(password.equals(params.get("password")))) : answer(1, null);
            case "/v2/store/provinces/":
                return answer(0, level(regions, "province", "provFirstWord"));
            case "/v2/store/cities/": {
                JsonObject province = find(regions, "province", params.get("province"));
                return province == null ? answer(1, null) : answer(0, level(province.getAsJsonArray("cities"), "city", "cityFirstWord"));
            }
            case "/v2/store/zones/": {
                JsonObject city = findCity(params);
                return city == null ? answer(1, null) : answer(0, level(city.getAsJsonArray("zones"), "zone", "zoneFirstWord"));
            }
            case "/v2/store/exist/": {
                JsonObject city = findCity(params);
                return answer(0, new JsonPrimitive(city != null && find(city.getAsJsonArray("zones"), "zone", params.get("zone")) != null));
            }
            case "/v2/machine/info/": {
                if (!params.containsKey("imei")) {
                    return answer(1, null);
                }
                JsonObject record = machines.get(params.get("imei"));
                if (record == null) {
                    record = new JsonObject();
                    record.addProperty("imei", params.get("imei"));
                    record.addProperty("model", params.get("model"));
                }
                return answer(0, record);
            }
            case "/v2/machine/save/": {
                if (!params.containsKey("imei") || !params.containsKey("clientStatus")) {
                    return answer(1, null);
                }
                JsonObject record = machines.get(params.get("imei"));
                if (record == null) {
                    record = new JsonObject();
                    record.addProperty("registerTime", String.valueOf(System.currentTimeMillis()));
                    record.addProperty("status", "0");
                }
                for (String field : RECORD_FIELDS) {
                    if (params.containsKey(field)) {
                        record.addProperty(field, params.get(field));
                    }
                }
                machines.put(params.get("imei"), record);
                return answer(0, record);
            }
            case "/v2/machine/use/":
                if (!params.containsKey("date")) {
                    return answer(1, null);
                }
                useReports.add(params);
                return answer(0, null);
            case "/v2/faq/info/":
                return answer(0, faq);
            default:
                return answer(1, null);
        }
    }

    private JsonObject findCity(Map<String, String> params) {
        JsonObject province = find(regions, "province", params.get("province"));
        return province == null ? null : find(province.getAsJsonArray("cities"), "city", params.get("city"));
    }

    private static JsonObject find(JsonArray items, String key, String value) {
        for (JsonElement item : items) {
            if (item.getAsJsonObject().get(key).getAsString().equals(value)) {
                return item.getAsJsonObject();
            }
        }
        return null;
    }

    /** The items with only their name and first-word fields. */
    private static JsonArray level(JsonArray items, String nameKey, String firstWordKey) {
        JsonArray result = new JsonArray();
        for (JsonElement item : items) {
            JsonObject entry = new JsonObject();
            entry.add(nameKey, item.getAsJsonObject().get(nameKey));
            entry.add(firstWordKey, item.getAsJsonObject().get(firstWordKey));
            result.add(entry);
        }
        return result;
    }

    /** The trajectory report's sign, built as TrajectoryReporter builds it. */
    private static String sign(String appKey, String version, String timestamp, String body) throws Exception {
        String text = appKey + APP_SECRET + "appKey" + appKey + "format" + "json" + "param_json" + body
                + "timestamp" + timestamp + "version" + version + APP_SECRET + appKey;
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }

    private static JsonObject answer(int code, JsonElement data) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        if (data != null) {
            answer.add("data", data);
        }
        return answer;
    }

    private static Map<String, String> parseQuery(String query) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return params;
    }

    private static JsonElement readJson(String name) {
        try (InputStream in = StandInServer.class.getResourceAsStream(name)) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(name, e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static void sendJson(HttpExchange exchange, JsonObject json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, 200, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
