package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

/**
 * Stand-in for the SDK server and the game's resource server, on this machine (config.json and YREHost point
 * here). Every answer is computed from the request and what the server holds; each request is printed.
 * Resources: GET /bin/version.json lists the files of the served folder with the MD5 of each as its version,
 * GET /bin/PATH serves a file. SDK: /sdk/init accepts a request that names its game and package; /sdk/login
 * signs in the account it made for uid and token, or makes a new one; /sdk/pay and /sdk/order open an order
 * for the item; /sdk/callback closes the order that a purchase names; /sdk/kf, /sdk/community and /sdk/aihelp
 * answer a page with the values they were given.
 */
public class StandInServer {
    private static final String PRICE = "0.99"; // every item sells at one price, in USD
    private final Path root;
    private final Map<String, String[]> accounts = new ConcurrentHashMap<>(); // uid -> token, time
    private final Map<String, String> orders = new ConcurrentHashMap<>(); // order id -> item
    private final AtomicInteger ids = new AtomicInteger(1000);
    private HttpServer server;

    public StandInServer(Path root) {
        this.root = root.toAbsolutePath().normalize();
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean post = "POST".equals(exchange.getRequestMethod());
        Map<String, String> form = form(post ? new String(exchange.getRequestBody().readAllBytes(),
                StandardCharsets.UTF_8) : exchange.getRequestURI().getRawQuery());
        System.out.println("stand-in server: " + exchange.getRequestMethod() + " " + path + " " + form);
        String type = "application/json";
        byte[] body = null;
        try {
            Path file = root.resolve(path.replaceFirst("^/bin/", "")).normalize();
            if (path.equals("/bin/version.json")) {
                body = versions().toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/bin/") && file.startsWith(root) && Files.isRegularFile(file)) {
                type = "application/octet-stream";
                body = Files.readAllBytes(file);
            } else if (path.matches("/sdk/(kf|community|aihelp)")) {
                type = "text/html; charset=utf-8";
                body = ("<!DOCTYPE html><html><body><h1>" + path + "</h1><p>" + form + "</p></body></html>")
                        .getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/sdk/")) {
                JSONObject answer = sdk(path.substring(5), form);
                body = answer == null ? null : answer.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (JSONException e) {
            body = ("{\"code\":\"1099\",\"msg\":" + JSONObject.quote(e.getMessage()) + "}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }

    private JSONObject sdk(String call, Map<String, String> form) throws JSONException {
        String account = form.getOrDefault("psd", "");
        switch (call) {
            case "init":
                return form.getOrDefault("gc", "").isEmpty() || form.getOrDefault("pck", "").isEmpty()
                        ? error("1001", "Unknown game") : new JSONObject().put("code", "1000");
            case "login":
                return login(form);
            case "pay":
            case "order":
                if (!accounts.containsKey(account)) {
                    return error("1003", "Unknown account");
                }
                String orderId = "O" + ids.incrementAndGet();
                orders.put(orderId, form.get("icd"));
                JSONObject order = new JSONObject().put("orderId", orderId).put("productId", form.get("icd"));
                return call.equals("pay") ? order.put("code", "9") : order;
            case "callback":
                JSONObject purchase = new JSONObject(form.getOrDefault("psdata", "{}"));
                String id = purchase.optString("obfuscatedAccountId");
                String item = orders.get(id);
                if (item == null || !item.equals(purchase.optString("productId")) || form.getOrDefault("sign", "").isEmpty()) {
                    return error("1004", "Unknown order");
                }
                orders.remove(id);
                return new JSONObject().put("code", "1").put("amount", PRICE).put("lpOrderId", id);
            default:
                return null;
        }
    }

    private JSONObject login(Map<String, String> form) throws JSONException {
        String uid = form.getOrDefault("uid", "");
        String[] account = accounts.get(uid);
        if (account == null) {
            uid = String.valueOf(ids.incrementAndGet());
            account = new String[]{UUID.randomUUID().toString(), String.valueOf(System.currentTimeMillis() / 1000)};
            accounts.put(uid, account);
        } else if (!account[0].equals(form.get("token"))) {
            return error("1002", "Session expired, please sign in again");
        }
        return new JSONObject().put("code", "1000")
                .put("ggi", new JSONObject().put("uid", uid).put("t", account[1]).put("scd", form.get("scd"))
                        .put("ck", md5((uid + account[0] + account[1]).getBytes(StandardCharsets.UTF_8))))
                .put("cci", new JSONObject().put("uid", uid).put("token", account[0]).put("time", account[1]));
    }

    private JSONObject versions() throws IOException, JSONException {
        JSONObject list = new JSONObject();
        try (Stream<Path> files = Files.walk(root)) {
            for (Iterator<Path> it = files.filter(Files::isRegularFile).iterator(); it.hasNext(); ) {
                Path file = it.next();
                list.put(root.relativize(file).toString().replace('\\', '/'), md5(Files.readAllBytes(file)));
            }
        }
        return list;
    }

    private static JSONObject error(String code, String msg) throws JSONException {
        return new JSONObject().put("code", code).put("msg", msg);
    }

    private static String md5(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> form(String query) {
        Map<String, String> form = new TreeMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                form.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
