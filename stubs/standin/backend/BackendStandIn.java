// Stand-in for the app's backend, which can't be had: the hosts test.service.example,
// test.server.example, backend.example and test.remindo.example, and the uploads bucket. A JDK
// HttpServer on 127.0.0.1 that keeps users, phone codes (and the SMS that carries each), push
// tokens, pushed messages, reminders, QR links and uploaded files in memory, and keeps every
// request it receives. A pushed message goes through the GCM stand-in to the push token of the
// account whose verified phone it names. The app is pointed at it by the setting RequestSender
// reads ("co.telvanor.settings.backend_url" in the "co.telvanor.settings" preferences).
package standin.backend;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BackendStandIn {

    /** One request as it arrived. */
    public static class Received {
        public final String method;
        public final String path;
        public final byte[] body;

        Received(String method, String path, byte[] body) {
            this.method = method;
            this.path = path;
            this.body = body;
        }

        public JSONObject json() throws JSONException {
            return new JSONObject(new String(body, StandardCharsets.UTF_8));
        }
    }

    private static class User {
        String id, name, password, token, phone, code;
        boolean verified;
        final List<String> qrCodes = new ArrayList<>();
        final Map<String, JSONObject> reminders = new LinkedHashMap<>();
    }

    private final HttpServer server;
    private final List<Received> received = new ArrayList<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, List<String>> sms = new HashMap<>();
    private final Map<String, List<JSONObject>> pushes = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int lastId;

    private BackendStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Listens on a free port of 127.0.0.1. */
    public static BackendStandIn start() throws IOException {
        return new BackendStandIn();
    }

    /** The value for the app's backend setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<Received> requests() {
        return new ArrayList<>(received);
    }

    public synchronized List<Received> requests(String path) {
        List<Received> found = new ArrayList<>();
        for (Received r : received) {
            if (r.path.equals(path)) {
                found.add(r);
            }
        }
        return found;
    }

    /** An account made on the server's side (as by another device); returns its user id. */
    public synchronized String addUser(String name, String password) {
        return newUser(name, password, null).id;
    }

    /** The SMS texts sent to a phone number, oldest first. */
    public synchronized List<String> sms(String phone) {
        return new ArrayList<>(list(sms, phone));
    }

    public synchronized String token(String userId) {
        User u = users.get(userId);
        return u == null ? null : u.token;
    }

    public synchronized boolean verified(String userId) {
        User u = users.get(userId);
        return u != null && u.verified;
    }

    /** Messages pushed to a phone number, oldest first. */
    public synchronized List<JSONObject> pushMessages(String phone) {
        return new ArrayList<>(list(pushes, phone));
    }

    /** A user's reminders by reminder id, as last sent. */
    public synchronized Map<String, JSONObject> reminders(String userId) {
        User u = users.get(userId);
        return u == null ? new LinkedHashMap<String, JSONObject>() : new LinkedHashMap<>(u.reminders);
    }

    public synchronized List<String> qrCodes(String userId) {
        User u = users.get(userId);
        return u == null ? new ArrayList<String>() : new ArrayList<>(u.qrCodes);
    }

    /** A file PUT to the uploads bucket, by its path (e.g. "/example-user-uploads/uid/folder/image.jpg"). */
    public synchronized byte[] upload(String path) {
        return uploads.get(path);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        JSONObject answer;
        synchronized (this) {
            received.add(new Received(method, path, body));
            byte[] file = method.equals("GET") ? uploads.get(path) : null;
            if (file != null) {
                exchange.sendResponseHeaders(200, file.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(file);
                }
                return;
            }
            try {
                if (method.equals("PUT")) {
                    uploads.put(path, body);
                    answer = ok();
                } else {
                    answer = answer(path, new JSONObject(new String(body, StandardCharsets.UTF_8)));
                }
            } catch (JSONException e) {
                answer = null;
            }
        }
        byte[] out = (answer == null ? "{\"status\":\"error\",\"error\":400}" : answer.toString())
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? 400 : 200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private JSONObject answer(String path, JSONObject in) throws JSONException {
        switch (path) {
            case "/users/register": {
                String name = in.optString("userName", "");
                if (!name.isEmpty() && byName(name) != null) {
                    return error(107);
                }
                User u = newUser(name, in.optString("password", ""), in.optString("token", null));
                return ok().put("userId", u.id);
            }
            case "/users/login": {
                User u = byName(in.optString("userName", ""));
                if (u == null || !u.password.equals(in.optString("password"))) {
                    return error(105);
                }
                return ok().put("userId", u.id);
            }
            case "/users/usercheck":
                return byName(in.optString("username", "")) != null ? error(109) : ok();
            case "/users/retreivepassword": {
                User u = byName(in.optString("userName", ""));
                if (u == null) {
                    return error(105);
                }
                return ok();
            }
            case "/users/setphone": {
                User u = users.get(in.optString("userId"));
                String phone = in.optString("phoneNum", "");
                if (u == null || phone.isEmpty()) {
                    return error(105);
                }
                u.phone = phone;
                u.code = String.valueOf(1000 + random.nextInt(9000));
                list(sms, phone).add("Your ClickMe verification code: " + u.code);
                return ok();
            }
            case "/users/confirm": {
                User u = users.get(in.optString("userId"));
                if (u == null || u.code == null || !u.code.equals(in.optString("code").trim())) {
                    return error(108);
                }
                u.verified = true;
                return ok();
            }
            case "/users/updatetoken": {
                User u = users.get(in.optString("userID"));
                if (u == null) {
                    return error(105);
                }
                u.token = in.optString("token");
                return ok();
            }
            case "/users/qrcode": {
                User u = users.get(in.optString("userId"));
                if (u == null) {
                    return error(105);
                }
                u.qrCodes.add(in.optString("qrCode"));
                return ok();
            }
            case "/reminder/pushmessage": {
                String phone = in.optString("destPhone", "");
                if (phone.isEmpty()) {
                    return error(106);
                }
                list(pushes, phone).add(in);
                deliver(phone, in);
                return ok();
            }
            case "/reminder/add":
            case "/reminder/update":
            case "/reminder/delete": {
                User u = users.get(in.optString("userId"));
                if (u == null) {
                    return error(105);
                }
                String id = in.optString("reminderId");
                boolean known = u.reminders.containsKey(id);
                if (path.endsWith("/add") == known) {
                    return error(known ? 110 : 404);
                }
                if (path.endsWith("/delete")) {
                    u.reminders.remove(id);
                } else {
                    u.reminders.put(id, in);
                }
                return ok();
            }
            default:
                return error(404);
        }
    }

    /**
     * GCM carries the message's fields as text to the token of each account whose verified phone is
     * phone, with the sender's verified phone (its account by "uid") as originPhone.
     */
    private void deliver(String phone, JSONObject in) {
        Bundle data = new Bundle();
        for (Iterator<String> keys = in.keys(); keys.hasNext(); ) {
            String key = keys.next();
            data.putString(key, in.optString(key));
        }
        User sender = users.get(in.optString("uid"));
        if (sender != null && sender.verified) {
            data.putString("originPhone", sender.phone);
        }
        for (User u : users.values()) {
            if (u.verified && phone.equals(u.phone) && u.token != null) {
                GcmListenerService.deliver(u.token, data);
            }
        }
    }

    private User newUser(String name, String password, String token) {
        User u = new User();
        u.id = "u" + (++lastId);
        u.name = name;
        u.password = password;
        u.token = token;
        users.put(u.id, u);
        return u;
    }

    private User byName(String name) {
        for (User u : users.values()) {
            if (!name.isEmpty() && name.equals(u.name)) {
                return u;
            }
        }
        return null;
    }

    private static <T> List<T> list(Map<String, List<T>> map, String key) {
        List<T> l = map.get(key);
        if (l == null) {
            l = new ArrayList<>();
            map.put(key, l);
        }
        return l;
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("status", "ok");
    }

    private static JSONObject error(int code) throws JSONException {
        return new JSONObject().put("status", "error").put("error", code);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
