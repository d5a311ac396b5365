// Stand-in for the shop backend (REST gateway) on this machine: a small working HTTP server on
// 127.0.0.1 that serves the endpoints the app calls, keeps every request it is sent and answers
// from what it keeps. Point the app's base URL setting at baseUrl().
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public final class ShopBackendStub implements AutoCloseable {
    /** One request as received. */
    public static final class Recorded {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final String authorization;
        public final String body;
        /** The shop header (shopId) the request carried, or null. */
        public final String shopId;

        Recorded(String method, String path, Map<String, String> query, String authorization, String body, String shopId) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.authorization = authorization;
            this.body = body;
            this.shopId = shopId;
        }
    }

    /** A device bound to a shop by the shop's operator. */
    public static final class Device {
        public final long id;
        public final String sn;
        public final long shopId;
        public String name;
        public String type;

        Device(long id, String sn, long shopId, String name, String type) {
            this.id = id;
            this.sn = sn;
            this.shopId = shopId;
            this.name = name;
            this.type = type;
        }
    }

    private static final String TOKEN_PATH = "/auth/oauth2/token";
    private static final long TOKEN_LIFETIME_SECONDS = 12L * 60L * 60L;

    private final HttpServer server;
    private final List<Recorded> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Device> devicesBySn = new LinkedHashMap<>();
    private final Map<String, String> tokensBySn = new LinkedHashMap<>();
    /** The last JSON body written (POST/PUT) to each path; GETs of that path answer with it. */
    private final Map<String, Object> stored = new LinkedHashMap<>();
    private java.io.File adFolder;
    private final AtomicLong ids = new AtomicLong(1000L);

    public ShopBackendStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The shop operator binds a device SN to a shop; only bound devices are active. */
    public synchronized Device bindDevice(String sn, long shopId, String name) {
        Device device = new Device(ids.incrementAndGet(), sn, shopId, name, null);
        devicesBySn.put(sn, device);
        return device;
    }

    /** The shop operator unbinds a device SN; its token stops working. */
    public synchronized void unbindDevice(String sn) {
        devicesBySn.remove(sn);
        tokensBySn.remove(sn);
    }

    /** Seeds what a GET of [path] answers (its data), as if the back office had saved it. */
    public synchronized void put(String path, Object data) {
        stored.put(path, data);
    }

    /** Serves the files of [folder] under /ads/. */
    public synchronized void serveAds(java.io.File folder) {
        adFolder = folder;
    }

    public List<Recorded> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String body = readBody(exchange.getRequestBody());
            requests.add(new Recorded(method, path, query, authorization, body,
                    exchange.getRequestHeaders().getFirst("shopId")));
            synchronized (this) {
                if (TOKEN_PATH.equals(path)) {
                    respond(exchange, 200, activation(query.get("sn")));
                } else if (adFolder != null && path.startsWith("/ads/")) {
                    // The ad media, public as the file host the ad plans point at serves them.
                    byte[] bytes = java.nio.file.Files.readAllBytes(new java.io.File(adFolder, path.substring(5)).toPath());
                    exchange.sendResponseHeaders(200, bytes.length);
                    try (OutputStream output = exchange.getResponseBody()) {
                        output.write(bytes);
                    }
                } else if (!authorized(authorization)) {
                    respond(exchange, 401, envelope(401, false, "unauthorized", null));
                } else if (path.equals("/organize/rest/app/device/list")) {
                    respond(exchange, 200, deviceList(query.get("shopId")));
                } else if (path.equals("/organize/rest/app/device/batchSetDeviceType")) {
                    respond(exchange, 200, setDeviceTypes(body));
                } else if (path.equals("/organize/rest/app/device/unbind")) {
                    respond(exchange, 200, unbind(body));
                } else if ("GET".equals(method)) {
                    if (!stored.containsKey(path)) {
                        respond(exchange, 404, envelope(404, false, "not found", null));
                    } else {
                        respond(exchange, 200, envelope(200, true, "success", stored.get(path)));
                    }
                } else {
                    Object data = body.isEmpty() ? null : JSON.parse(body);
                    stored.put(path, data);
                    respond(exchange, 200, envelope(200, true, "success", true));
                }
            }
        } catch (RuntimeException error) {
            respond(exchange, 500, envelope(500, false, String.valueOf(error.getMessage()), null));
        } finally {
            exchange.close();
        }
    }

    private boolean authorized(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return false;
        }
        return tokensBySn.containsValue(authorization.substring(7).trim());
    }

    private JSONObject activation(String sn) {
        Device device = sn == null ? null : devicesBySn.get(sn);
        JSONObject reply = new JSONObject(true);
        if (device == null) {
            reply.put("active", false);
            return reply;
        }
        String token = UUID.randomUUID().toString();
        tokensBySn.put(sn, token);
        reply.put("active", true);
        reply.put("access_token", token);
        reply.put("token_type", "bearer");
        reply.put("expires_in", TOKEN_LIFETIME_SECONDS);
        reply.put("username", device.sn);
        reply.put("user_id", device.id);
        reply.put("deptId", device.shopId);
        return reply;
    }

    private JSONArray deviceList(String shopId) {
        JSONArray list = new JSONArray();
        for (Device device : devicesBySn.values()) {
            if (shopId == null || String.valueOf(device.shopId).equals(shopId)) {
                JSONObject item = new JSONObject(true);
                item.put("id", device.id);
                item.put("sn", device.sn);
                item.put("name", device.name);
                item.put("type", device.type);
                list.add(item);
            }
        }
        return list;
    }

    private JSONObject setDeviceTypes(String body) {
        JSONArray items = JSON.parseArray(body);
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            Device device = devicesBySn.get(item.getString("sn"));
            if (device == null) {
                return envelope(400, false, "unknown device " + item.getString("sn"), null);
            }
            device.type = item.getString("type");
        }
        return envelope(200, true, "success", true);
    }

    private JSONObject unbind(String body) {
        JSONArray sns = JSON.parseArray(body);
        for (int i = 0; i < sns.size(); i++) {
            String sn = sns.getString(i);
            devicesBySn.remove(sn);
            tokensBySn.remove(sn);
        }
        return envelope(200, true, "success", true);
    }

    private static JSONObject envelope(int code, boolean ok, String msg, Object data) {
        JSONObject reply = new JSONObject(true);
        reply.put("code", code);
        reply.put("ok", ok);
        reply.put("msg", msg);
        reply.put("data", data);
        return reply;
    }

    private static void respond(HttpExchange exchange, int status, Object json) throws IOException {
        byte[] bytes = JSON.toJSONString(json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    private static String readBody(InputStream input) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int count;
        while ((count = input.read(chunk)) >= 0) {
            buffer.write(chunk, 0, count);
        }
        return buffer.toString(StandardCharsets.UTF_8.name());
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            query.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }
}
