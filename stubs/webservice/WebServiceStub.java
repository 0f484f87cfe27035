/*
 * Serves the protocol from a loopback HttpServer on the given port, which the constructor starts
 * and stop shuts down. Login tokens live only in the in-memory sessions map, so they are lost when
 * the server stops. Each POST body is split into form fields, routed by action, and answered with
 * HTTP status 200 even when the call fails. A JSONException raised while building an answer
 * becomes a generic failure reply.
 */
package webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the provider's web service, which can't be had here. It speaks the app's protocol
 * (a form POST of action, worker, auth and data, answered by JSON with ok and result, or msg and
 * message on failure) from its own data file, data.json: Login checks the phone number and
 * password and hands out a fresh token, every other call but GetLatestVersion finds the customer
 * by that token. GetLatestVersion points its download at the app's own package as the build makes
 * it (target/app.ap_), which this stand-in serves itself.
 */
public class WebServiceStub {
    private static final Path DIR = Paths.get("stubs", "webservice");

    private final HttpServer server;
    private final JSONObject data;
    private final Map<String, JSONObject> sessions = new ConcurrentHashMap<String, JSONObject>();

    public WebServiceStub(int port) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(DIR.resolve("data.json")), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/webservice/", exchange -> {
            Map<String, String> form = new HashMap<String, String>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                String[] nameValue = pair.split("=", 2);
                form.put(URLDecoder.decode(nameValue[0], "UTF-8"), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
            }
            JSONObject answer;
            try {
                answer = answer(form.get("action"), form.get("auth"), form.get("data"));
            } catch (JSONException e) {
                answer = fail("درخواست نامعتبر است");
            }
            send(exchange, answer.toString().getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/partakApp.apk", exchange -> send(exchange, Files.readAllBytes(Paths.get("target", "app.ap_"))));
        server.start();
    }

    /** The address the app posts to. */
    public String address() {
        return root() + "/api/webservice/";
    }

    public void stop() {
        server.stop(0);
    }

    private String root() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private JSONObject answer(String action, String auth, String request) throws JSONException {
        if ("GetLatestVersion".equals(action)) {
            JSONObject version = new JSONObject(data.getJSONObject("version").toString());
            return ok(version.put("download", root() + "/partakApp.apk"));
        }
        if ("Login".equals(action)) {
            JSONObject login = new JSONObject(request);
            JSONArray customers = data.getJSONArray("customers");
            for (int i = 0; i < customers.length(); i++) {
                JSONObject customer = customers.getJSONObject(i);
                if (customer.getJSONObject("userInfo").getString("tel").equals(login.optString("username"))
                        && customer.getString("password").equals(login.optString("password"))) {
                    String token = UUID.randomUUID().toString();
                    sessions.put(token, customer);
                    return ok(new JSONObject().put("token", token));
                }
            }
            return fail("نام کاربری و یا کلمه عبور اشتباه است!");
        }
        JSONObject customer = auth == null ? null : sessions.get(auth);
        if (customer == null) {
            return fail("نشست شما معتبر نیست؛ دوباره وارد شوید");
        }
        switch (String.valueOf(action)) {
            case "GetCustomerInfo":
                return ok(new JSONObject().put("userInfo", customer.get("userInfo"))
                        .put("accounting", customer.get("accounting"))
                        .put("services", new JSONObject().put("Service_1", customer.get("service"))));
            case "GetServiceList":
                return ok(new JSONObject().put("services", data.get("services")));
            case "GetTrafficList":
                return ok(new JSONObject().put("services", data.get("traffic")));
            case "GetByTimeTrafficList":
                return ok(new JSONObject().put("services", data.get("timeTraffic")));
            case "GetServiceHistory":
                return ok(new JSONObject().put("history", customer.get("history")));
            case "GetMessageInbox":
                return ok(new JSONObject().put("inbox", customer.get("inbox")));
            case "GetServiceBillingHistory":
                return ok(new JSONObject().put("bill", customer.get("bill")));
            case "CheckReservedService":
                return ok(customer.getJSONObject("reserve"));
            case "UserUsageReport":
                return ok(new JSONObject().put("usage", customer.get("usage")));
            default:
                return fail("درخواست ناشناخته: " + action);
        }
    }

    private static JSONObject ok(JSONObject result) throws JSONException {
        return new JSONObject().put("ok", true).put("result", result);
    }

    private static JSONObject fail(String message) {
        try {
            return new JSONObject().put("ok", false).put("msg", message).put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
