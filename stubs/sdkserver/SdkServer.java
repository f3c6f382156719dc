// Stand-in for the SDK's sign-in and billing server (not the real service): a small HTTPS server on 127.0.0.1:443 with in-memory users, orders and roles.
package sdkserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class SdkServer {
    private static final String FAIL_URL = "https://pay.example/pf/result/belsano_e9jGvY8C_fail";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, User> USERS = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, String>> ORDERS = new ConcurrentHashMap<>();
    private static final List<Map<String, String>> ROLES = Collections.synchronizedList(new ArrayList<>());
    private static final AtomicInteger UIDS = new AtomicInteger(10001);
    private static final AtomicInteger ORDER_IDS = new AtomicInteger(1);
    private static HttpsServer server;

    private static final class User {
        final String name;
        final String uid;
        volatile String password;
        volatile String token;

        User(String name, String password) {
            this.name = name;
            this.password = password;
            this.uid = String.valueOf(UIDS.getAndIncrement());
            this.token = hex(16);
        }
    }

    private SdkServer() {}

    public static synchronized void start() {
        if (server != null) return;
        try {
            char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
                ks.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer s;
            try {
                s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            } catch (BindException e) {
                return; // already running in this JVM under another class loader
            }
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.setExecutor(Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "sdk-server");
                t.setDaemon(true);
                return t;
            }));
            s.createContext("/", SdkServer::handle);
            s.start();
            server = s;
        } catch (IOException | java.security.GeneralSecurityException e) {
            throw new IllegalStateException("cannot start SdkServer", e);
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        Thread.currentThread().join();
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> p = new HashMap<>();
            parse(ex.getRequestURI().getRawQuery(), p);
            parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/pf/alipay-new") || path.startsWith("/pf/weixin/pay")) {
                ex.getResponseHeaders().set("Location", FAIL_URL); // billing here never takes money
                send(ex, 302, "text/html; charset=utf-8", "<html><body><a href=\"" + FAIL_URL + "\">支付失败</a></body></html>");
            } else if (path.startsWith("/pf/result/")) {
                send(ex, 200, "text/html; charset=utf-8", "<html><body>" + (path.endsWith("_fail") ? "支付失败" : "支付结果") + "</body></html>");
            } else {
                send(ex, 200, "application/json; charset=utf-8", route(path, p));
            }
        } finally {
            ex.close();
        }
    }

    private static String route(String path, Map<String, String> p) {
        switch (path) {
            case "/passport/user/login": {
                User u = USERS.get(p.getOrDefault("username", "").toLowerCase());
                if (u == null) return fail(404, "用户不存在");
                if (!u.password.equals(p.getOrDefault("password", ""))) return fail(406, "密码错误");
                u.token = hex(16);
                return ok("登录成功", "uid", u.uid, "token", u.token);
            }
            case "/passport/user/register": {
                String name = p.getOrDefault("username", "").toLowerCase(), pw = p.getOrDefault("password", "");
                if (name.isEmpty() || pw.isEmpty()) return fail(400, "用户名和密码不能为空");
                if (!pw.equals(p.get("password_repeat"))) return fail(400, "两次输入的密码不一致");
                User u = create(name, pw);
                if (u == null) return fail(409, "用户名已存在");
                return ok("注册成功", "username", u.name, "password", u.password, "uid", u.uid, "token", u.token);
            }
            case "/passport/user/register-quick": {
                User u;
                do {
                    u = create("u" + (10000000 + RANDOM.nextInt(90000000)), hex(4));
                } while (u == null);
                return ok("注册成功", "username", u.name, "password", u.password, "uid", u.uid, "token", u.token);
            }
            case "/passport/user/edit-password": {
                User u = USERS.get(p.getOrDefault("username", "").toLowerCase());
                if (u == null) return fail(404, "用户不存在");
                if (!u.password.equals(p.getOrDefault("password_old", ""))) return fail(406, "密码错误");
                String pw = p.getOrDefault("password", "");
                if (pw.isEmpty()) return fail(400, "新密码不能为空");
                if (!pw.equals(p.get("password_repeat"))) return fail(400, "两次输入的密码不一致");
                u.password = pw;
                return ok("密码修改成功", "username", u.name);
            }
            case "/sdk/init":
                return ok("ok", "pfid", "1", "parent_url", "https://sdk.example/parent");
            case "/pf/order/create": {
                int amount;
                try {
                    amount = Integer.parseInt(p.getOrDefault("order_amount", "").trim());
                } catch (NumberFormatException e) {
                    amount = 0;
                }
                if (amount <= 0) return fail(400, "订单金额无效");
                if (p.getOrDefault("goods_name", "").isEmpty()) return fail(400, "商品名称不能为空");
                String id = "SDK" + ORDER_IDS.getAndIncrement();
                Map<String, String> order = new HashMap<>(p);
                order.put("sdk_order_id", id);
                order.put("order_amount", String.valueOf(amount));
                ORDERS.put(id, order);
                return "{\"code\":200,\"msg\":\"下单成功\",\"data\":{\"sdk_order_id\":" + q(id) + ",\"sdk_order_amount\":" + amount
                        + ",\"pf_goods_id\":" + q(p.getOrDefault("goods_id", "")) + ",\"pay\":["
                        + "{\"method\":\"alipay\",\"name\":\"支付宝\",\"intro\":\"支付宝安全支付\"},"
                        + "{\"method\":\"weixin\",\"name\":\"微信支付\",\"intro\":\"微信安全支付\"},"
                        + "{\"method\":\"pf\",\"name\":\"平台币\",\"intro\":\"使用平台币支付\"}]}}";
            }
            case "/pf/weixin/order-info": {
                String id = p.getOrDefault("sdk_order_id", "");
                if (!ORDERS.containsKey(id)) return fail(404, "订单不存在");
                return ok("ok", "pay_url", "https://pay.example/pf/weixin/pay?sdk_order_id=" + java.net.URLEncoder.encode(id, StandardCharsets.UTF_8));
            }
            case "/sdk/role/submit": {
                String type = p.getOrDefault("type", "");
                if (type.isEmpty()) return fail(400, "type不能为空");
                ROLES.add(new HashMap<>(p));
                return ok("ok", "type", type, "roleId", p.getOrDefault("roleId", ""));
            }
            default:
                return fail(404, "接口不存在");
        }
    }

    /** Creates and stores a user, or returns null if the name is taken. */
    private static User create(String name, String password) {
        synchronized (USERS) {
            if (USERS.containsKey(name)) return null;
            User u = new User(name, password);
            USERS.put(name, u);
            return u;
        }
    }

    private static void parse(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Success answer; kv are alternating key/value strings for "data". */
    private static String ok(String msg, String... kv) {
        StringBuilder sb = new StringBuilder("{\"code\":200,\"msg\":").append(q(msg)).append(",\"data\":{");
        for (int i = 0; i < kv.length; i += 2) sb.append(i == 0 ? "" : ",").append(q(kv[i])).append(':').append(q(kv[i + 1]));
        return sb.append("}}").toString();
    }

    private static String fail(int code, String msg) {
        return "{\"code\":" + code + ",\"msg\":" + q(msg) + "}";
    }

    /** JSON string literal. */
    private static String q(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
