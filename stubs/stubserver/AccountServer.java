/*
 * Plain stand-in for the SDK's account and payment server (the real one cannot be had). It serves
 * HTTP on loopback and answers every HttpManager call in the envelope JsonCallBack parses,
 * {"code":200,"msg":...,"data":...} (any other code is a failure with msg), from the request and
 * from what it keeps in memory: accounts with passwords, tokens and bound Google/Facebook ids,
 * orders, and the role uploads, error reports, Adjust events and headers it received (public, for
 * tests). POST routes, form parameters as HttpManager sends them: sdk/init, sdk/update,
 * user/{login,register,quick_register,set_account,bind,auto_login,profile_pwd}, pay/{order,verify},
 * role/upload, log/error, log/adjust (JSON body); GET agreement and privacy give small pages.
 * A test starts it with start(0) and puts url() in the SERVER_URL meta-data before initSdk.
 */
package stubserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AccountServer {

    public static class Account {
        public String uid, account, token, google_id, facebook_id;
        public transient String password;
        public int auto_login;
    }

    public static class Order {
        public String order_number, product_id, uid, account, server_id, role_id, purchase_token;
        public float amount;
        public boolean verified;
    }

    /** Thrown by a route to answer with a failure and this message. */
    private static class Fail extends RuntimeException {
        Fail(String msg) {
            super(msg);
        }
    }

    private static final Gson GSON = new Gson();

    /** Accounts by uid, orders by order number. */
    public final Map<String, Account> accounts = new ConcurrentHashMap<>();
    public final Map<String, Order> orders = new ConcurrentHashMap<>();
    public final List<Map<String, String>> roles = Collections.synchronizedList(new ArrayList<>());
    public final List<Map<String, String>> errors = Collections.synchronizedList(new ArrayList<>());
    /** The JSON bodies of the Adjust events. */
    public final List<String> adjustEvents = Collections.synchronizedList(new ArrayList<>());
    /** The headers (lower-case names) of the last request. */
    public volatile Map<String, String> lastHeaders = new HashMap<>();

    private volatile String latestVersion, updateUrl;
    private volatile boolean forceUpdate;
    private int nextId = 10000;
    private final Random random = new Random();
    private final HttpServer server;

    private AccountServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static AccountServer start(int port) {
        try {
            return new AccountServer(port);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The address to put in the SERVER_URL meta-data. */
    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Makes sdk/update offer url to every other SDK version than latest. */
    public void setUpdate(String latest, String url, boolean force) {
        latestVersion = latest;
        updateUrl = url;
        forceUpdate = force;
    }

    public synchronized Account addAccount(String account, String password) {
        Account a = new Account();
        a.uid = String.valueOf(++nextId);
        a.account = account;
        a.password = password;
        a.token = UUID.randomUUID().toString().replace("-", "");
        accounts.put(a.uid, a);
        return a;
    }

    public Account findAccount(String account) {
        if (empty(account)) return null;
        for (Account a : accounts.values()) {
            if (a.account != null && a.account.equals(account)) return a;
        }
        return null;
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> headers = new HashMap<>();
        ex.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.get(0)));
        lastHeaders = headers;
        String path = ex.getRequestURI().getPath();
        String body = read(ex.getRequestBody());
        Map<String, Object> answer = new LinkedHashMap<>();
        String contentType = "application/json; charset=utf-8";
        String text;
        try {
            if (path.equals("/agreement") || path.equals("/privacy")) {
                contentType = "text/html; charset=utf-8";
                text = "<html><body><h1>" + path.substring(1) + "</h1></body></html>";
            } else {
                Object data;
                synchronized (this) {
                    data = route(path, headers, body, form(body));
                }
                answer.put("code", 200);
                answer.put("msg", "success");
                answer.put("data", data);
                text = GSON.toJson(answer);
            }
        } catch (Fail f) {
            answer.put("code", 400);
            answer.put("msg", f.getMessage());
            text = GSON.toJson(answer);
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object route(String path, Map<String, String> h, String body, Map<String, String> p) {
        switch (path) {
            case "/sdk/init": {
                if (empty(h.get("app_id")) || empty(h.get("app_key"))) throw new Fail("Invalid app id or key");
                Map<String, Object> init = new LinkedHashMap<>();
                init.put("package_name", p.get("package_name"));
                init.put("user_aggrement_url", url() + "agreement");
                init.put("privacy_url", url() + "privacy");
                return init;
            }
            case "/sdk/update": {
                boolean open = latestVersion != null && !latestVersion.equals(p.get("sdk_version"));
                Map<String, Object> update = new LinkedHashMap<>();
                update.put("update_open", open ? 1 : 0);
                update.put("is_force", open && forceUpdate ? 1 : 0);
                update.put("update_url", open ? updateUrl : "");
                return update;
            }
            case "/user/login":
                return login(p);
            case "/user/register": {
                checkNewAccount(p.get("account"), p.get("password"), p.get("password_confirm"));
                return addAccount(p.get("account"), p.get("password"));
            }
            case "/user/quick_register": {
                String name;
                do {
                    name = "guest" + (100000 + random.nextInt(900000));
                } while (findAccount(name) != null);
                Account a = addAccount(name, Long.toString(Math.abs(random.nextLong()), 36).substring(0, 8));
                Map<String, String> quick = new LinkedHashMap<>();
                quick.put("account", a.account);
                quick.put("password", a.password);
                return quick;
            }
            case "/user/set_account": {
                Account a = user(p);
                if (!empty(a.account)) throw new Fail("This user already has an account");
                checkNewAccount(p.get("account"), p.get("password"), p.get("password_confirm"));
                a.account = p.get("account");
                a.password = p.get("password");
                return Collections.singletonMap("account", a.account);
            }
            case "/user/bind": {
                Account a = user(p);
                String type = p.get("login_type"), id = p.get("login_uid");
                if (empty(id) || !("google".equals(type) || "facebook".equals(type))) throw new Fail("Binding failed");
                Account owner = boundTo(type, id);
                if (owner != null && owner != a) throw new Fail("This " + type + " account is already bound");
                if ("google".equals(type)) a.google_id = id;
                else a.facebook_id = id;
                Map<String, String> bind = new LinkedHashMap<>();
                bind.put("bind_type", type);
                bind.put("google_id", a.google_id);
                bind.put("facebook_id", a.facebook_id);
                return bind;
            }
            case "/user/auto_login": {
                Account a = user(p);
                a.auto_login = a.auto_login == 1 ? 0 : 1;
                return Collections.singletonMap("auto_login", a.auto_login);
            }
            case "/user/profile_pwd": {
                Account a = findAccount(p.get("account"));
                if (a == null || !empty(p.get("uid")) && !a.uid.equals(p.get("uid"))) throw new Fail("The account does not exist");
                if (!a.password.equals(p.get("old_password"))) throw new Fail("The old password is incorrect");
                checkPassword(p.get("password"), p.get("password_confirm"));
                a.password = p.get("password");
                return null;
            }
            case "/pay/order": {
                Account a = user(p);
                if (empty(p.get("product_id"))) throw new Fail("The product id is empty");
                Order o = new Order();
                o.order_number = "SO" + (100001 + orders.size());
                o.product_id = p.get("product_id");
                o.uid = a.uid;
                o.account = a.account;
                o.server_id = p.get("server_id");
                o.role_id = p.get("role_id");
                o.amount = Float.parseFloat(p.get("amount"));
                orders.put(o.order_number, o);
                Map<String, String> order = new LinkedHashMap<>();
                order.put("order_number", o.order_number);
                order.put("product_id", o.product_id);
                return order;
            }
            case "/pay/verify": {
                Order o = orders.get(String.valueOf(p.get("order_number")));
                if (o == null) throw new Fail("The order does not exist");
                if (!o.product_id.equals(p.get("product_id"))) throw new Fail("The product does not match the order");
                if (empty(p.get("purchase_token"))) throw new Fail("The purchase token is empty");
                if (o.verified && !o.purchase_token.equals(p.get("purchase_token"))) throw new Fail("The order is already paid");
                o.verified = true;
                o.purchase_token = p.get("purchase_token");
                Map<String, String> verify = new LinkedHashMap<>();
                verify.put("order_number", o.order_number);
                verify.put("purchase_token", o.purchase_token);
                return verify;
            }
            case "/role/upload":
                user(p);
                roles.add(p);
                return null;
            case "/log/error":
                errors.add(p);
                return null;
            case "/log/adjust":
                try {
                    GSON.fromJson(body, Map.class);
                } catch (RuntimeException e) {
                    throw new Fail("Invalid event");
                }
                adjustEvents.add(body);
                return null;
            default:
                throw new Fail("Not found: " + path);
        }
    }

    private Account login(Map<String, String> p) {
        switch (String.valueOf(p.get("login_type"))) {
            case "1": {
                Account a = findAccount(p.get("account"));
                if (a == null || !a.password.equals(p.get("password"))) throw new Fail("Incorrect account or password");
                return a;
            }
            case "2":
            case "3": {
                String type = "2".equals(p.get("login_type")) ? "facebook" : "google";
                if (empty(p.get("otp_code"))) throw new Fail("Login failed");
                Account a = boundTo(type, p.get("otp_code"));
                if (a == null) { // first sign-in through this id: a new user without account name
                    a = addAccount("", null);
                    if ("google".equals(type)) a.google_id = p.get("otp_code");
                    else a.facebook_id = p.get("otp_code");
                }
                return a;
            }
            case "4":
                for (Account a : accounts.values()) {
                    if (a.token.equals(p.get("ticket"))) return a;
                }
                throw new Fail("Login expired, please log in again");
            default:
                throw new Fail("Unknown login type");
        }
    }

    private Account user(Map<String, String> p) {
        Account a = accounts.get(String.valueOf(p.get("uid")));
        if (a == null) throw new Fail("The user does not exist");
        return a;
    }

    private Account boundTo(String type, String id) {
        for (Account a : accounts.values()) {
            if (id.equals("google".equals(type) ? a.google_id : a.facebook_id)) return a;
        }
        return null;
    }

    private void checkNewAccount(String account, String password, String confirm) {
        if (empty(account)) throw new Fail("The account can't be empty");
        if (findAccount(account) != null) throw new Fail("The account already exists");
        checkPassword(password, confirm);
    }

    private static void checkPassword(String password, String confirm) {
        if (empty(password)) throw new Fail("The password can't be empty");
        if (!password.equals(confirm)) throw new Fail("The passwords do not match");
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(String body) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}
