// Stand-in for the SDK's web service (the real one can't be had here): a small HTTP server
// written from the SDK's calls. It registers devices and gives each an id, stores their events,
// keeps an encryption key per device, and serves the in-app messages and contents of the JSON data
// it is given ({"inAppMessages": [...], "inAppContents": [...]}). Every call must carry a JWT
// signed with the private key of a client id that the server knows.
// Run alone: java webservice.SdkWebService PORT CLIENT_ID PRIVATE_KEY [DATA_FILE]
package webservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SdkWebService {
    private final Map<String, String> clients = new ConcurrentHashMap<>();
    private final int port;
    private HttpServer server;
    private final Map<String, JsonObject> devices = new ConcurrentHashMap<>();
    private final Map<String, String> keys = new ConcurrentHashMap<>();
    private final Map<String, List<JsonObject>> events = new ConcurrentHashMap<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private volatile JsonObject data = new JsonObject();
    private volatile int failureStatus;

    public SdkWebService(int port, String clientId, String privateKey) {
        this.port = port;
        addClient(clientId, privateKey);
    }

    public static void main(String[] args) throws Exception {
        SdkWebService service = new SdkWebService(Integer.parseInt(args[0]), args[1], args[2]);
        if (args.length > 3) service.setData(new String(Files.readAllBytes(Paths.get(args[3])), StandardCharsets.UTF_8));
        service.start();
        System.out.println("SDK web service stand-in listening on 127.0.0.1:" + args[0]);
    }

    /** Starts answering; a stopped service starts again with what it had received. */
    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Accepts the calls of another client id, signed with its private key. */
    public void addClient(String clientId, String privateKey) {
        clients.put(clientId, privateKey);
    }

    /** The in-app messages and contents to serve, as {"inAppMessages": [...], "inAppContents": [...]}. */
    public void setData(String json) {
        data = JsonParser.parseString(json).getAsJsonObject();
    }

    /** While not 0, every call is answered with this status, as a failing service would. */
    public void failWith(int status) {
        failureStatus = status;
    }

    public JsonObject device(String deviceId) {
        return devices.get(deviceId);
    }

    public String encryptionKey(String deviceId) {
        return keys.get(deviceId);
    }

    public List<JsonObject> events(String deviceId) {
        return events.getOrDefault(deviceId, new ArrayList<>());
    }

    /** "METHOD path" of every call received, in order, each listed once its answer is decided. */
    public List<String> requests() {
        return requests;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String[] parts = path.split("/");
        String id = parts.length > 2 ? parts[2] : "";
        int status = 200;
        String answer;
        String action;
        if (failureStatus != 0) {
            status = failureStatus;
            answer = "{\"description\":\"failing on purpose\"}";
            action = "failed with " + status;
        } else if (!tokenValid(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
            answer = "{\"description\":\"bad token\"}";
            action = "refused: bad token";
        } else if (method.equals("POST") && path.equals("/Devices/Register")) {
            JsonObject info = JsonParser.parseString(body).getAsJsonObject();
            String deviceId = info.has("DeviceID") ? info.get("DeviceID").getAsString() : "";
            if (!devices.containsKey(deviceId)) deviceId = UUID.randomUUID().toString();
            devices.put(deviceId, info);
            answer = "{\"Id\":\"" + deviceId + "\"}";
            action = "SetInfo of device " + deviceId;
        } else if (!devices.containsKey(id)) {
            status = 404;
            answer = "{\"description\":\"unknown device\"}";
            action = "unknown device " + id;
        } else if (method.equals("POST") && parts[1].equals("Events")) {
            JsonObject event = JsonParser.parseString(body).getAsJsonObject();
            events.computeIfAbsent(id, k -> new CopyOnWriteArrayList<>()).add(event);
            status = 201;
            answer = "{}";
            action = "event " + event.get("Action").getAsString();
        } else if (method.equals("GET") && parts[1].equals("Devices")) {
            String key = keys.computeIfAbsent(id, k -> newKey());
            answer = "{\"EncryptionKey\":\"" + key + "\"}";
            action = "encryption key";
        } else if (method.equals("GET") && (parts[1].equals("IAM") || parts[1].equals("IAC"))) {
            String kind = parts[1].equals("IAM") ? "inAppMessages" : "inAppContents";
            JsonArray items = data.has(kind) ? data.getAsJsonArray(kind) : new JsonArray();
            answer = items.toString();
            action = items.size() + " " + kind;
        } else {
            status = 404;
            answer = "{\"description\":\"no such call\"}";
            action = "no such call";
        }
        requests.add(method + " " + path);
        System.out.println("[web service] " + method + " " + path + " -> " + status + " " + action);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** An HS256 JWT for a known client id, signed with its private key, not expired. */
    private boolean tokenValid(String authorization) {
        try {
            String[] jwt = authorization.substring("Bearer ".length()).split("\\.");
            JsonObject payload = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(jwt[1]), StandardCharsets.UTF_8)).getAsJsonObject();
            String privateKey = clients.get(payload.get("aud").getAsString());
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(privateKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] signature = mac.doFinal((jwt[0] + "." + jwt[1]).getBytes(StandardCharsets.UTF_8));
            return MessageDigest.isEqual(signature, Base64.getUrlDecoder().decode(jwt[2]))
                    && payload.get("exp").getAsLong() >= System.currentTimeMillis() / 1000;
        } catch (Exception e) {
            return false;
        }
    }

    private static String newKey() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder key = new StringBuilder();
        for (byte b : bytes) key.append(String.format("%02x", b));
        return key.toString();
    }
}
