/*
 * Stands in for the vendor's server: the HTTP API of notes/hosts.md table 1.4, the area host (country),
 * the live host (connection reports, server notices), the push channel, the PayPal page, the feedback
 * page and the add-device reply's help page, all on one port (JDK HttpServer), state in memory. Every reply
 * is computed from state and request.
 * Start: VendorServer.start(0) in a test, or `main [port]`. The app points here with the system property
 * dralebex.host=http://127.0.0.1:PORT (app.api.ServerConfig.host).
 *
 * Errors are non-2xx with {"message": text}; a missing Token header answers "no token", an unknown or
 * revoked one "invalid token". Signs are SHA-1 hex of the texts the app builds (apikey YOUR_API_KEY,
 * secret YOUR_API_SECRET).
 *
 * Push channel (HTTP long-poll, for the push stand-in; the host it is given is "127.0.0.1:PORT"):
 *   POST /push/connect       body = the client's device-info JSON  -> {"token":"<push token>"} (a type-2 packet)
 *   GET  /push/recv?token=T  waits up to `wait` s (default 25)     -> JSON array of push messages (type-3
 *                            packets); [] = heartbeat; 404 {"message":"no token"} = connection closed
 *   POST /push/close?token=T
 * The app links T to its user with POST v1/api/user/token {push_token:T}. Events, doorbell calls, call
 * transfers and friend requests are then queued for the push tokens of the users they concern.
 * Device side (for the device stand-in):
 *   GET  /device/check?uid=U&token=K  -> 200 {"message":"success","device":type} or 403 (= checkDevice(U, K))
 *   POST /device/online {uid, online_type[, battery, rssi, wifi]}    POST /device/event {uid, type[, img, info]}
 * Billing: the PayPal page never reports a payment: orders stay unpaid, cloud plans stay unopened.
 */
package vendor;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VendorServer {
    private static final Map<String, String> SECRETS = new HashMap<>();
    private static final List<VendorServer> RUNNING = new CopyOnWriteArrayList<>();
    private static final String[][] AREAS = {{"US", "1"}, {"CN", "86"}, {"GB", "44"}, {"DE", "49"}, {"FR", "33"},
            {"ES", "34"}, {"IT", "39"}, {"JP", "81"}, {"KR", "82"}, {"IN", "91"}, {"BR", "55"}, {"RU", "7"}};
    private static final int SHARE_LIMIT = 10, DEVICE_LIMIT = 30;

    static {
        SECRETS.put("YOUR_API_KEY", "YOUR_API_SECRET");
    }

    private final SecureRandom random = new SecureRandom();
    private HttpServer http;
    private ExecutorService executor;
    private long nextId = 1;
    private String country = "USA";
    private final List<JsonObject> users = new ArrayList<>(), devices = new ArrayList<>(), shares = new ArrayList<>(),
            requests = new ArrayList<>(), friends = new ArrayList<>(), events = new ArrayList<>(),
            cloudFiles = new ArrayList<>(), orders = new ArrayList<>(), online = new ArrayList<>(),
            reports = new ArrayList<>(), feedback = new ArrayList<>();
    private final Map<String, Long> sessions = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final List<String> outbox = new ArrayList<>();
    private final Map<String, JsonObject> plans = new HashMap<>();
    private final List<String> notices = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, Long> pushUsers = new HashMap<>();
    private final Map<String, String> wifis = new HashMap<>();
    private final Map<String, LinkedBlockingQueue<JsonObject>> pushQueues = new ConcurrentHashMap<>();

    public static VendorServer start(int port) throws IOException {
        VendorServer server = new VendorServer();
        server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.http.createContext("/", server::exchange);
        server.executor = Executors.newCachedThreadPool();
        server.http.setExecutor(server.executor);
        server.http.start();
        RUNNING.add(server);
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        RUNNING.remove(this);
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        VendorServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("dralebex.host=http://127.0.0.1:" + server.port());
    }

    // ---- for the device stand-in and tests

    /** True when some running server issued token as the AV token of a user who may open the device uid. */
    public static boolean checkDevice(String uid, String token) {
        for (VendorServer server : RUNNING) {
            synchronized (server) {
                if (server.avDevice(uid, token) != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The mails sent so far, each "to kind code". */
    public synchronized List<String> outbox() {
        return new ArrayList<>(outbox);
    }

    /** The code last mailed to the address, or null. */
    public synchronized String lastCode(String email) {
        for (int i = outbox.size() - 1; i >= 0; i--) {
            String[] mail = outbox.get(i).split(" ");
            if (mail[0].equals(email)) {
                return mail[2];
            }
        }
        return null;
    }

    public synchronized void revoke(String token) {
        sessions.remove(token);
    }

    public synchronized long addUser(String username, String email, String password) {
        return newUser(username, email, password).get("id").getAsLong();
    }

    /** A new session of the user, as a login would give it: {id, token, reflash_key, time}. */
    public synchronized JsonObject signIn(long userId) {
        return session(user(userId));
    }

    /** Adds a device of the given type to the user, as the app's add-device call would; returns the user's AV token. */
    public synchronized String addDevice(long userId, String uid, String name, int type) {
        addDevice(userId, obj("uid", uid, "name", name, "device", type, "push", 1, "synchro", 0, "time_zone", 0,
                "product", "", "configure_mode", 0));
        return s(user(userId), "av_token");
    }

    /** A copy of the device as the server holds it (owner, name, push, ispush, time zone...), or null. */
    public synchronized JsonObject device(String uid) {
        JsonObject device = deviceByUid(uid);
        return device == null ? null : device.deepCopy();
    }

    /** Makes the two users friends and shares the owner's device uid with the friend (see video, talk; no time limit). */
    public synchronized void addShare(long ownerId, String uid, long friendId) {
        friends.add(obj("id", nextId++, "uid", ownerId, "suid", friendId, "realm", "", "status", 1));
        friends.add(obj("id", nextId++, "uid", friendId, "suid", ownerId, "realm", "", "status", 1));
        JsonArray suids = new JsonArray();
        suids.add(friendId);
        JsonArray per = new JsonArray();
        per.add("See_video");
        per.add("Video_intercom");
        share(ownerId, "family", obj("duid", uid, "suids", suids, "starttime", 0, "endtime", 0, "per", per), "status");
    }

    public synchronized void setCountry(String country) {
        this.country = country;
    }

    public synchronized void addNotice(String content) {
        notices.add(content);
    }

    public synchronized void deviceOnline(String uid, String onlineType) {
        deviceOnline(uid, onlineType, null);
    }

    /** The camera reports itself online, with the Wi-Fi it joined (null: the one it had). */
    public synchronized void deviceOnline(String uid, String onlineType, String wifi) {
        long now = now();
        online.add(obj("online_id", nextId++, "uuid", uid, "online_time", now, "online_type", onlineType,
                "actual_time", String.valueOf(now), "server_time", now));
        if (wifi != null) {
            wifis.put(uid, wifi);
        }
        JsonObject device = deviceByUid(uid);
        if (device != null) {
            device.addProperty("online_type", onlineType);
            device.addProperty("wifi", wifis.getOrDefault(uid, ""));
        }
    }

    /** Sets a field of an event as the device's later reports would: video_status 1 (video on the card), event_user_id. */
    public synchronized void setEventField(long id, String key, String value) {
        find(events, o -> l(o, "id") == id, "no event").addProperty(key, value);
    }

    /** The user a push token was reported for (v1/api/user/token), or 0. */
    public synchronized long pushUser(String pushToken) {
        Long user = pushUsers.get(pushToken);
        return user == null ? 0 : user;
    }

    /**
     * Records an event of the device (type 1 or 100 = doorbell call) and pushes it; returns its id. info is
     * what the device reports of it, JSON {event_device ("LOCK"/"LOCK_PUSH"), event_type, content, user_id,
     * user_name, other, device}, or empty.
     */
    public synchronized long addEvent(String uid, String type, String img, String info) {
        JsonObject device = deviceByUid(uid);
        if (device == null) {
            throw new Fail(404, "device uid no exist");
        }
        long now = now(), id = nextId++;
        String guid = UUID.randomUUID().toString();
        info = eventInfo(info);
        events.add(obj("id", id, "uid", uid, "user_id", l(device, "owner"), "event_guid", guid, "time", now,
                "type", type, "img", img == null ? "" : img, "video_status", 0, "starttime", now, "endtime", now,
                "width", 0, "height", 0, "info", info, "time_stamp", now,
                "name", s(device, "name"), "event_user_id", "", "member_type", 0, "remarks", "", "video_size", 0));
        JsonObject message = pushMessage(device, type, "event", guid, img == null ? "" : img, info);
        if (l(device, "push") == 1) {
            push(l(device, "owner"), message);
        }
        for (JsonObject share : shares) {
            if (s(share, "duid").equals(uid) && l(share, "status") == 1 && inTime(share)) {
                push(l(share, "suid"), message);
            }
        }
        return id;
    }

    /** Stores a file the device uploaded to the cloud; returns its cloud_files_id. */
    public synchronized long addCloudFile(String uid, String fileName, byte[] data, int duration) {
        long now = now(), id = nextId++;
        String name = "cloud/" + id + "/" + fileName;
        files.put(name, data);
        cloudFiles.add(obj("cloud_files_id", id, "id", id, "uuid", uid, "file_name", fileName, "duration", duration,
                "file_size", data.length, "time_stamp", now, "url", "/files/" + name, "exp_time", now + 7 * 86400));
        return id;
    }

    // ---- HTTP

    private static class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static class Req {
        String method, path, base, token;
        Map<String, String> query = new HashMap<>();
        JsonObject body = new JsonObject();
        byte[] raw;
        HttpExchange exchange;
        Matcher m;

        boolean is(String method, String regex) {
            m = Pattern.compile(regex).matcher(path);
            return this.method.equals(method) && m.matches();
        }

        String q(String key) {
            String value = query.get(key);
            return value == null ? "" : value;
        }

        String g(int i) {
            return m.group(i);
        }
    }

    private void exchange(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.exchange = ex;
        r.method = ex.getRequestMethod();
        r.path = ex.getRequestURI().getRawPath().replaceAll("^/+", "");
        r.base = "http://" + ex.getRequestHeaders().getFirst("Host");
        String rawQuery = ex.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    r.query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1).replace("+", "%2B"), "UTF-8"));
                }
            }
        }
        r.raw = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int status = 200;
        Object reply;
        try {
            if (r.raw.length > 0 && type != null && type.startsWith("application/x-www-form-urlencoded")) {
                for (String pair : new String(r.raw, StandardCharsets.UTF_8).split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) r.body.addProperty(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            } else if (r.raw.length > 0 && (type == null || !type.startsWith("multipart"))) {
                JsonElement json = JsonParser.parseString(new String(r.raw, StandardCharsets.UTF_8));
                if (json.isJsonObject()) {
                    r.body = json.getAsJsonObject();
                }
            }
            if (r.is("GET", "push/recv")) {
                reply = pushRecv(r);
            } else {
                synchronized (this) {
                    reply = route(r);
                }
            }
        } catch (Fail f) {
            status = f.status;
            reply = obj("message", f.getMessage());
        } catch (RuntimeException e) {
            status = 400;
            reply = obj("message", "error");
        }
        byte[] out;
        if (reply instanceof byte[]) {
            out = (byte[]) reply;
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            if (ex.getResponseHeaders().containsKey("Content-Range")) status = 206;
        } else if (reply instanceof String) {
            out = ((String) reply).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        } else {
            out = new Gson().toJson((JsonElement) reply).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Object route(Req r) {
        JsonObject b = r.body;
        // without a session
        if (r.is("POST", "v2/api/user/login")) return login(r);
        if (r.is("POST", "v1/api/user/google/app/login/new")) return googleLogin(b);
        if (r.is("GET", "v1/api/email/register")) return mailCode("register", r.q("email"), true);
        if (r.is("POST", "v1/api/email/register")) return register(b);
        if (r.is("PUT", "v1/api/user/passwordcode/email")) return mailCode("reset", s(b, "email"), false);
        if (r.is("PUT", "v1/api/user/email/reset/password")) return resetPassword(b);
        if (r.is("GET", "v1/api/area/code")) return areaCodes(r.q("language"));
        if (r.is("GET", "v1/api/device/online")) return onlineList(r.q("uid"), r.q("online_type"));
        if (r.is("GET", "v1/api/app/country")) return obj("country", country);
        if (r.is("GET", "v1/api/server/uptime/list")) return noticeList();
        if (r.is("POST", "push/connect")) return pushConnect();
        if (r.is("POST", "push/close")) return obj("message", pushQueues.remove(r.q("token")) == null ? "no token" : "success");
        if (r.is("GET", "device/check")) return deviceCheck(r.q("uid"), r.q("token"));
        if (r.is("POST", "device/online")) return deviceReport(b);
        if (r.is("POST", "device/event")) return obj("message", "success", "id", addEvent(s(b, "uid"), s(b, "type"), s(b, "img"), s(b, "info")));
        if (r.is("GET", "files/(.+)")) return file(r, r.g(1));
        if (r.is("GET", "paypal/index\\.html")) return payPalPage(r);
        if (r.is("GET", "app/index\\.html") || r.is("POST", "app/index\\.html")) return feedbackPage(r);
        if (r.is("GET", "help/index\\.html")) return "<html><body><h3>Camera added</h3><p>Open it from the device list to watch live video.</p></body></html>";
        JsonObject me = auth(r);
        long id = l(me, "id");
        // account
        if (r.is("GET", "v1/api/user")) return arr(pick(me, "id", "username", "realm", "email", "phone", "number", "avatar", "trade_state", "user_expire_time"));
        if (r.is("PUT", "v1/api/user/username")) return setUsername(me, s(b, "username"));
        if (r.is("PUT", "v1/api/user/password")) return setPassword(me, s(b, "password"), s(b, "oldpassword"));
        if (r.is("POST", "v1/api/user/avatar/logo")) return avatar(r, me);
        if (r.is("POST", "v1/api/app/user/apply/logoff")) return logoffCode(me, s(b, "userData"));
        if (r.is("POST", "v1/api/app/user/confirm/logoff")) return confirmLogoff(me, s(b, "userData"), s(b, "userDataCode"));
        if (r.is("POST", "v1/api/users/cancel/account")) {
            sign(b, r.token + s(b, "apikey") + id + "%s");
            deleteUser(me);
            return ok();
        }
        if (r.is("POST", "v1/api/user/logout")) {
            sessions.remove(r.token);
            sessions.remove(s(b, "token"));
            return ok();
        }
        if (r.is("POST", "v1/api/user/(message/)?token")) {
            pushUsers.put(s(b, "push_token"), id);
            return ok();
        }
        // devices
        if (r.is("GET", "v1/api/user/device")) return deviceList(id);
        if (r.is("POST", "v1/api/user/device")) {
            addDevice(id, b);
            return obj("message", "success", "introduction", r.base + "/help/index.html");
        }
        if (r.is("GET", "v1/api/user/device/(\\d+)")) return arr(deviceView(ownDevice(id, r.g(1))));
        if (r.is("PUT", "v1/api/user/device/(\\d+)")) return updateDevice(ownDevice(id, r.g(1)), b);
        if (r.is("DELETE", "v1/api/user/device/(\\d+)")) {
            deleteDevice(ownDevice(id, r.g(1)));
            return ok();
        }
        if (r.is("GET", "v1/api/user/device/(\\d+)/token")) {
            ownDevice(id, r.g(1));
            return obj("message", "success", "token", s(me, "av_token"));
        }
        if (r.is("GET", "v1/api/user/device/all/([^/]+)/token")) return liveToken(id, decode(r.g(1)));
        if (r.is("GET", "v1/api/user/all/device/list")) return allDevices(id);
        if (r.is("PUT", "v1/api/user/time/zone")) return setFields(ownUid(id, s(b, "uid")), b, "time_zone", "synchro");
        if (r.is("POST", "v1/api/device/record/status")) return setFields(ownUid(id, s(b, "uuid")), b, "record_mode", "record_time", "standby_mode", "record_sensitivity");
        if (r.is("POST", "v1/api/app/link")) {
            reports.add(obj("uid", s(b, "uid"), "status", l(b, "status"), "app", s(b, "app"), "user_id", id, "time", now()));
            return ok();
        }
        // friends
        if (r.is("GET", "v1/api/selecte/share/friend")) return searchUsers(id, r.q("name"));
        if (r.is("POST", "v1/api/user/friend/username")) return alias(id, s(b, "username"));
        if (r.is("POST", "v1/api/add/share/friend")) return addRequest(me, l(b, "suid"));
        if (r.is("GET", "v1/api/add/share/friend")) return requestList(o -> l(o, "uid") == id, "suid");
        if (r.is("GET", "v1/api/add/friend/share")) return requestList(o -> l(o, "suid") == id, "uid");
        if (r.is("DELETE", "v1/api/add/share/friend/(\\d+)")) return removeOne(requests, o -> l(o, "uid") == id && l(o, "id") == Long.parseLong(r.g(1)));
        if (r.is("DELETE", "v1/api/add/friend/(\\d+)/friend")) return removeOne(requests, o -> l(o, "suid") == id && l(o, "id") == Long.parseLong(r.g(1)));
        if (r.is("POST", "v1/api/device/app/share")) return agree(me, l(b, "suid"));
        if (r.is("GET", "v1/api/device/share/friend")) return friendList(id, null);
        if (r.is("GET", "v1/api/shield/share/friend")) return friendList(id, r.q("uid"));
        if (r.is("DELETE", "v1/api/device/share/friend/(\\d+)")) return unfriend(id, Long.parseLong(r.g(1)));
        if (r.is("PUT", "v1/api/device/share/friend/(\\d+)")) return setFields(find(friends, o -> l(o, "uid") == id && l(o, "id") == Long.parseLong(r.g(1)), "error"), b, "realm");
        // shares
        if (r.is("POST", "v1/api/device/share/friend")) return share(id, s(b, "group_name"), b, "status");
        if (r.is("PUT", "v1/api/device/share/app/([^/]+)")) {
            String group = decode(r.g(1));
            shares.removeIf(o -> l(o, "owner") == id && s(o, "group_name").equals(group));
            return share(id, s(b, "group_name"), b, "startus");
        }
        if (r.is("GET", "v1/api/device/app/group/share")) return groupList(id);
        if (r.is("GET", "v1/api/device/share/group")) return groupShares(id, r.q("group"));
        if (r.is("DELETE", "v1/api/device/delete/group/share/([^/]+)")) return removeAll(shares, o -> l(o, "owner") == id && s(o, "group_name").equals(decode(r.g(1))));
        if (r.is("PUT", "v1/api/device/share/group/([^/]+)")) return renameGroup(id, decode(r.g(1)), s(b, "group_name"));
        if (r.is("GET", "v1/api/device/share/device")) return deviceUsers(id, r.q("uid"));
        if (r.is("DELETE", "v1/api/app/device/share/([^/]+)")) return removeOne(shares, o -> l(o, "suid") == id && s(o, "duid").equals(decode(r.g(1))));
        if (r.is("PUT", "v1/api/device/share/per/([^/]+)")) return setFields(myShare(id, decode(r.g(1))), b, "status");
        if (r.is("PUT", "v1/api/device/share/name/([^/]+)")) return setFields(myShare(id, decode(r.g(1))), b, "remarkname");
        if (r.is("POST", "v1/api/device/app/transfer")) return transfer(me, s(b, "duid"), l(b, "suid"), s(b, "info"));
        // events and cloud files
        if (r.is("POST", "v1/api/user/device/event/total/time/stamp")) return dayTotals(id, events, "time", "id", b, 15);
        if (r.is("POST", "v1/api/user/device/audio/total/new")) return dayTotals(id, cloudFiles, "time_stamp", "cloud_files_id", b, 0);
        if (r.is("POST", "v1/api/user/choose/event/time/stamp")) return page(visible(id, events, "uid"), "time", b);
        if (r.is("DELETE", "v1/api/user/devices/(\\d+)/event_record")) {
            List<JsonObject> mine = visible(id, events, "uid");
            return removeOne(events, o -> mine.contains(o) && l(o, "id") == Long.parseLong(r.g(1)));
        }
        if (r.is("POST", "v1/api/users/event/member")) {
            feedback.add(obj("user_id", id, "uid", s(b, "uid"), "event_user_id", s(b, "event_user_id"), "member_type", l(b, "member_type"), "remarks", s(b, "remarks")));
            for (JsonObject o : visible(id, events, "uid")) {
                if (s(o, "uid").equals(s(b, "uid")) && s(o, "event_user_id").equals(s(b, "event_user_id")) && l(o, "member_type") == l(b, "member_type")) o.addProperty("remarks", s(b, "remarks"));
            }
            return ok();
        }
        if (r.is("POST", "v1/api/user/app/event/audio/list")) {
            JsonArray items = page(visible(id, cloudFiles, "uuid"), "time_stamp", b);
            return obj("message", "success", "data", obj("items", withBase(items, r.base), "total", items.size()));
        }
        if (r.is("POST", "v1/api/user/cloud/event/time/stamp")) {
            List<JsonObject> list = visible(id, cloudFiles, "uuid");
            list.removeIf(o -> !s(o, "uuid").equals(s(b, "uuid")));
            return withBase(page(list, "time_stamp", b), r.base);
        }
        if (r.is("POST", "v1/api/device/cloud/event/del")) {
            List<JsonObject> mine = visible(id, cloudFiles, "uuid");
            List<Long> ids = new ArrayList<>();
            b.getAsJsonArray("ids").forEach(e -> ids.add(e.getAsLong()));
            return removeAll(cloudFiles, o -> mine.contains(o) && ids.contains(l(o, "cloud_files_id")));
        }
        if (r.is("GET", "v1/api/user/device/record/info")) {
            JsonObject plan = openedPlan(ownUid(id, r.q("uuid")));
            return arr(pick(plan, "cycle_time", "open_time", "due_date"));
        }
        if (r.is("POST", "v1/api/server/device/per")) {
            sign(b, r.token + s(b, "apikey") + s(b, "uuid") + s(b, "model") + "%s" + s(b, "time"));
            JsonObject plan = plans.get(s(b, "uuid"));
            return obj("message", "success", "status", plan != null && l(plan, "status") == 1 && l(plan, "due_date") > now() ? 1 : 0);
        }
        if (r.is("POST", "v1/api/app/user/device/info")) return schedule(id);
        if (r.is("POST", "v1/api/app/audio/func/change")) {
            sign(b, r.token + s(b, "apikey") + id + "%s" + s(b, "time"));
            return movePlan(id, s(b, "uuid"), s(b, "change_uuid"));
        }
        // orders
        if (r.is("POST", "v1/api/users/order/list")) {
            sign(b, r.token + s(b, "apikey") + id + "%s");
            JsonArray list = new JsonArray();
            for (JsonObject o : orders) {
                if (l(o, "user_id") == id) list.add(pick(o, "amount_money", "currency", "name", "out_trade_no", "pos_name", "prepay_id", "time_start", "time_end", "trade_state"));
            }
            return list;
        }
        if (r.is("POST", "v1/api/app/pay/closeorder")) {
            sign(b, r.token + s(b, "apikey") + id + "%s");
            JsonObject order = myOrder(id, s(b, "out_trade_no"));
            if (l(order, "trade_state") == 1) throw new Fail(400, "unexpired");
            order.addProperty("trade_state", 2);
            return ok();
        }
        if (r.is("POST", "v1/api/app/pay/delete/order")) {
            sign(b, r.token + s(b, "apikey") + s(b, "out_trade_no") + "%s");
            orders.remove(myOrder(id, s(b, "out_trade_no")));
            return ok();
        }
        if (r.is("POST", "v1/api/app/prepay/order")) {
            sign(b, r.token + s(b, "apikey") + id + "%s");
            JsonObject order = myOrder(id, s(b, "out_trade_no"));
            return obj("trade_type", 1, "info", obj("check_url", r.base + "/paypal/index.html?out_trade_no=" + s(order, "out_trade_no"),
                    "out_trade_no", s(order, "out_trade_no"), "prepay_id", s(order, "prepay_id")));
        }
        throw new Fail(404, "no route " + r.method + " " + r.path);
    }

    // ---- account

    private JsonObject newUser(String username, String email, String password) {
        long id = nextId++;
        JsonObject user = obj("id", id, "username", username, "realm", "", "email", email, "phone", "",
                "number", 0, "avatar", "", "trade_state", 0, "user_expire_time", 0);
        user.addProperty("password", password);
        // the AV password of every device the user may open (owned or shared)
        user.addProperty("av_token", hex(8));
        users.add(user);
        return user;
    }

    private JsonObject session(JsonObject user) {
        String token = hex(16);
        sessions.put(token, l(user, "id"));
        return obj("id", l(user, "id"), "token", token, "reflash_key", hex(16), "time", now());
    }

    private JsonObject auth(Req r) {
        r.token = r.exchange.getRequestHeaders().getFirst("Token");
        if (r.token == null || r.token.isEmpty()) throw new Fail(401, "no token");
        Long id = sessions.get(r.token);
        if (id == null) throw new Fail(401, "invalid token");
        return user(id);
    }

    private JsonObject user(long id) {
        return find(users, o -> l(o, "id") == id, "error");
    }

    private JsonObject userByName(String name) {
        for (JsonObject u : users) {
            if (s(u, "username").equals(name) || (!name.isEmpty() && s(u, "email").equals(name))) return u;
        }
        return null;
    }

    private JsonObject login(Req r) {
        JsonObject b = r.body;
        String name = s(b, "username");
        if (name.isEmpty() || name.length() > 64) throw new Fail(400, "username/password length error");
        JsonObject user = userByName(name);
        String secret = SECRETS.get(s(b, "apikey"));
        if (user == null || user.get("password").isJsonNull() || secret == null
                || !sha1((name + s(b, "apikey") + s(user, "password") + secret + s(b, "time")).toLowerCase()).equalsIgnoreCase(s(b, "sign"))) {
            throw new Fail(400, "username or password error");
        }
        return session(user);
    }

    private JsonObject googleLogin(JsonObject b) {
        JsonObject user = find(users, o -> s(o, "google_id").equals(s(b, "id")) && !s(b, "id").isEmpty(), null);
        if (user == null) {
            user = userByName(s(b, "email"));
        }
        if (user == null) {
            user = newUser(s(b, "email"), s(b, "email"), null);
            user.addProperty("realm", s(b, "name"));
            user.addProperty("avatar", s(b, "picture"));
        }
        user.addProperty("google_id", s(b, "id"));
        return session(user);
    }

    private JsonObject mailCode(String kind, String email, boolean mustBeNew) {
        if (!email.matches("[^@\\s]+@[^@\\s]+")) throw new Fail(400, "email error");
        JsonObject user = userByName(email);
        if (mustBeNew && user != null) throw new Fail(400, "being used");
        if (!mustBeNew && user == null) throw new Fail(400, "unbound mail");
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(kind + ":" + email, code);
        outbox.add(email + " " + kind + " " + code);
        return ok();
    }

    private void useCode(String kind, String email, String code) {
        String sent = codes.get(kind + ":" + email);
        if (sent == null) throw new Fail(400, "not applying");
        if (!sent.equals(code)) throw new Fail(400, "code error");
        codes.remove(kind + ":" + email);
    }

    private JsonObject register(JsonObject b) {
        String email = s(b, "email");
        if (userByName(email) != null) throw new Fail(400, "being used");
        useCode("register", email, s(b, "code"));
        JsonObject user = newUser(email, email, s(b, "password"));
        return obj("message", "success", "user", s(user, "username"));
    }

    private JsonObject resetPassword(JsonObject b) {
        JsonObject user = userByName(s(b, "email"));
        if (user == null) throw new Fail(400, "unbound mail");
        useCode("reset", s(b, "email"), s(b, "code"));
        user.addProperty("password", s(b, "password"));
        return ok();
    }

    private JsonObject setUsername(JsonObject me, String name) {
        if (name.isEmpty() || name.length() > 32) throw new Fail(400, "error");
        JsonObject other = userByName(name);
        if (other != null && other != me) throw new Fail(400, "username exist");
        // "number" counts the account-name changes; the app offers the change while it is 0.
        if (l(me, "number") >= 1) throw new Fail(400, "upper limit");
        me.addProperty("username", name);
        me.addProperty("number", l(me, "number") + 1);
        return ok();
    }

    private JsonObject setPassword(JsonObject me, String password, String old) {
        if (old.length() < 8 || old.length() > 16) throw new Fail(400, "oldpassword length(8-16)");
        if (!old.equals(s(me, "password"))) throw new Fail(400, "oldpassword error");
        me.addProperty("password", password);
        return ok();
    }

    private JsonObject avatar(Req r, JsonObject me) {
        String type = r.exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] boundary = ("--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1")).getBytes(StandardCharsets.ISO_8859_1);
        String raw = new String(r.raw, StandardCharsets.ISO_8859_1);
        String b = new String(boundary, StandardCharsets.ISO_8859_1);
        for (String part : raw.split(Pattern.quote(b))) {
            int head = part.indexOf("\r\n\r\n");
            if (head > 0 && part.substring(0, head).contains("name=\"faces\"")) {
                byte[] data = part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
                String name = "avatar/" + l(me, "id") + "-" + nextId++ + ".jpg";
                files.put(name, data);
                me.addProperty("avatar", r.base + "/files/" + name);
                return ok();
            }
        }
        throw new Fail(400, "error");
    }

    private JsonObject logoffCode(JsonObject me, String userData) {
        if (userData.isEmpty() || !(userData.equals(s(me, "email")) || userData.equals(s(me, "phone")))) throw new Fail(400, "error");
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put("logoff:" + userData, code);
        outbox.add(userData + " logoff " + code);
        return ok();
    }

    private JsonObject confirmLogoff(JsonObject me, String userData, String code) {
        if (code.length() != 6) throw new Fail(400, "userDataCode length error");
        if (!userData.equals(s(me, "email")) && !userData.equals(s(me, "phone"))) throw new Fail(400, "error");
        useCode("logoff", userData, code);
        deleteUser(me);
        return ok();
    }

    private void deleteUser(JsonObject me) {
        long id = l(me, "id");
        for (JsonObject device : new ArrayList<>(devices)) {
            if (l(device, "owner") == id) deleteDevice(device);
        }
        users.remove(me);
        sessions.values().removeIf(v -> v == id);
        pushUsers.values().removeIf(v -> v == id);
        shares.removeIf(o -> l(o, "suid") == id);
        requests.removeIf(o -> l(o, "uid") == id || l(o, "suid") == id);
        friends.removeIf(o -> l(o, "uid") == id || l(o, "suid") == id);
        orders.removeIf(o -> l(o, "user_id") == id);
    }

    private JsonArray areaCodes(String language) {
        Locale locale = Locale.forLanguageTag(language.replace('_', '-'));
        JsonArray list = new JsonArray();
        for (int i = 0; i < AREAS.length; i++) {
            list.add(obj("area_name", new Locale("", AREAS[i][0]).getDisplayCountry(locale),
                    "area_code", Integer.parseInt(AREAS[i][1]), "global_id", i + 1));
        }
        return list;
    }

    private JsonArray noticeList() {
        JsonArray list = new JsonArray();
        for (String notice : notices) list.add(obj("content", notice));
        return list;
    }

    // ---- devices

    private JsonObject deviceByUid(String uid) {
        return find(devices, o -> s(o, "uid").equals(uid), null);
    }

    private JsonObject ownDevice(long me, String id) {
        return find(devices, o -> l(o, "owner") == me && l(o, "id") == Long.parseLong(id), "device id not exist");
    }

    private JsonObject ownUid(long me, String uid) {
        return find(devices, o -> l(o, "owner") == me && s(o, "uid").equals(uid), "device uid no exist");
    }

    private JsonObject deviceView(JsonObject device) {
        JsonObject view = device.deepCopy();
        view.remove("owner");
        // total: the friends the device is shared with (the app opens a new share at 0, my shares otherwise)
        long count = shares.stream().filter(o -> s(o, "duid").equals(s(device, "uid"))).count();
        view.addProperty("total", count);
        return view;
    }

    private JsonArray deviceList(long me) {
        JsonArray list = new JsonArray();
        for (JsonObject device : devices) {
            if (l(device, "owner") == me) list.add(deviceView(device));
        }
        return list;
    }

    private JsonObject addDevice(long me, JsonObject b) {
        String uid = s(b, "uid"), name = s(b, "name");
        if (!uid.matches("[A-Za-z0-9]{20}")) throw new Fail(400, "uid error");
        JsonObject existing = deviceByUid(uid);
        if (existing != null) throw new Fail(400, l(existing, "owner") == me ? "added to myself" : "added to others");
        if (devices.stream().filter(o -> l(o, "owner") == me).count() >= DEVICE_LIMIT) throw new Fail(400, "add limited");
        if (name.isEmpty() || name.length() > 32) throw new Fail(400, "name length error");
        JsonObject last = null;
        for (JsonObject o : online) {
            if (s(o, "uuid").equals(uid)) last = o;
        }
        devices.add(obj("id", nextId++, "uid", uid, "owner", me, "name", name, "push", l(b, "push"), "ispush", 1,
                "wifi", wifis.getOrDefault(uid, ""), "synchro", l(b, "synchro"), "time_zone", l(b, "time_zone"), "device", l(b, "device"),
                "product", s(b, "product"), "configure_mode", l(b, "configure_mode"), "rssi", 0,
                "online_type", last == null ? "" : s(last, "online_type")));
        return ok();
    }

    private JsonObject updateDevice(JsonObject device, JsonObject b) {
        if (b.has("name")) {
            String name = s(b, "name");
            if (name.isEmpty() || name.length() > 32) throw new Fail(400, "name length error");
            device.addProperty("name", name);
        }
        return setFields(device, b, "push", "ispush");
    }

    private void deleteDevice(JsonObject device) {
        String uid = s(device, "uid");
        devices.remove(device);
        shares.removeIf(o -> s(o, "duid").equals(uid));
        events.removeIf(o -> s(o, "uid").equals(uid));
        cloudFiles.removeIf(o -> s(o, "uuid").equals(uid));
        plans.remove(uid);
    }

    private JsonObject liveToken(long me, String uid) {
        JsonObject device = deviceByUid(uid);
        if (device == null) throw new Fail(404, "device uid no exist");
        String token = s(user(me), "av_token");
        if (l(device, "owner") == me) {
            return obj("message", "success", "asc", "self", "token", token, "device", l(device, "device"));
        }
        JsonObject share = myShare(me, uid);
        if (!inTime(share)) throw new Fail(403, "Not sharing time");
        return obj("message", "success", "asc", "other", "token", token, "device", l(device, "device"), "per", per(share));
    }

    private JsonArray onlineList(String uid, String type) {
        JsonArray list = new JsonArray();
        for (int i = online.size() - 1; i >= 0; i--) {
            JsonObject o = online.get(i);
            if (s(o, "uuid").equals(uid) && (type.isEmpty() || s(o, "online_type").equals(type))) {
                JsonObject view = o.deepCopy();
                view.addProperty("server_time", now());
                list.add(view);
            }
        }
        if (list.size() == 0) throw new Fail(404, "no online");
        return list;
    }

    private JsonObject allDevices(long me) {
        JsonArray shareList = new JsonArray();
        for (JsonObject share : shares) {
            JsonObject device = deviceByUid(s(share, "duid"));
            if (l(share, "suid") == me && device != null) {
                JsonObject view = pick(share, "id", "duid", "suid", "group_name", "starttime", "endtime", "remarkname", "status");
                view.addProperty("per", per(share));
                JsonObject d = deviceView(device);
                for (String key : new String[]{"device", "rssi", "img", "realm", "battery", "online_type", "orientation", "total"}) {
                    if (d.has(key)) view.add(key, d.get(key));
                }
                shareList.add(view);
            }
        }
        JsonArray mainList = deviceList(me);
        return obj("message", "success", "mainList", mainList, "shareList", shareList);
    }

    private JsonObject deviceCheck(String uid, String token) {
        JsonObject device = avDevice(uid, token);
        if (device == null) throw new Fail(403, "invalid token");
        return obj("message", "success", "device", l(device, "device"));
    }

    /** The device uid when token is the AV token of a user who owns it or holds a share in time, else null. */
    private JsonObject avDevice(String uid, String token) {
        JsonObject device = deviceByUid(uid);
        JsonObject user = find(users, o -> s(o, "av_token").equals(token), null);
        return device != null && user != null && hasAccess(l(user, "id"), device) ? device : null;
    }

    private JsonObject deviceReport(JsonObject b) {
        deviceOnline(s(b, "uid"), s(b, "online_type"), b.has("wifi") ? s(b, "wifi") : null);
        JsonObject device = deviceByUid(s(b, "uid"));
        if (device != null) {
            for (String key : new String[]{"battery", "rssi"}) {
                if (b.has(key)) device.add(key, b.get(key));
            }
        }
        return ok();
    }

    // ---- friends and shares

    private JsonObject friendView(JsonObject o, long other) {
        JsonObject u = user(other);
        JsonObject view = o.deepCopy();
        view.addProperty("friendname", s(u, "username"));
        view.addProperty("phone", s(u, "phone"));
        view.addProperty("mail", s(u, "email"));
        view.addProperty("avatar", s(u, "avatar"));
        return view;
    }

    private String realm(long me, long other) {
        JsonObject friend = find(friends, o -> l(o, "uid") == me && l(o, "suid") == other, null);
        return friend == null ? "" : s(friend, "realm");
    }

    private JsonArray searchUsers(long me, String name) {
        JsonArray list = new JsonArray();
        for (JsonObject u : users) {
            String key = name.toLowerCase();
            if (!name.isEmpty() && l(u, "id") != me && (s(u, "username").toLowerCase().contains(key) || s(u, "email").toLowerCase().contains(key))) {
                list.add(friendView(obj("suid", l(u, "id"), "realm", realm(me, l(u, "id"))), l(u, "id")));
            }
        }
        return list;
    }

    private JsonArray alias(long me, String username) {
        JsonObject u = userByName(username);
        if (u == null) throw new Fail(404, "error");
        String realm = realm(me, l(u, "id"));
        return arr(obj("alias", realm.isEmpty() ? s(u, "username") : realm));
    }

    private JsonObject addRequest(JsonObject me, long suid) {
        long id = l(me, "id");
        if (suid == id) throw new Fail(400, "use myself");
        user(suid);
        if (find(friends, o -> l(o, "uid") == id && l(o, "suid") == suid, null) != null) throw new Fail(400, "friend exist");
        if (find(requests, o -> l(o, "uid") == id && l(o, "suid") == suid || l(o, "uid") == suid && l(o, "suid") == id, null) != null) throw new Fail(400, "suid exist");
        requests.add(obj("id", nextId++, "uid", id, "suid", suid, "status", 0));
        push(suid, friendMessage(me, "200"));
        return ok();
    }

    private JsonArray requestList(Predicate<JsonObject> which, String otherKey) {
        JsonArray list = new JsonArray();
        for (JsonObject o : requests) {
            if (which.test(o)) list.add(friendView(o, l(o, otherKey)));
        }
        return list;
    }

    private JsonObject agree(JsonObject me, long requester) {
        long id = l(me, "id");
        JsonObject request = find(requests, o -> l(o, "uid") == requester && l(o, "suid") == id, "error");
        requests.remove(request);
        friends.add(obj("id", nextId++, "uid", id, "suid", requester, "realm", "", "status", 1));
        friends.add(obj("id", nextId++, "uid", requester, "suid", id, "realm", "", "status", 1));
        push(requester, friendMessage(me, "201"));
        return ok();
    }

    private JsonArray friendList(long me, String deviceUid) {
        JsonArray list = new JsonArray();
        for (JsonObject o : friends) {
            if (l(o, "uid") == me) {
                JsonObject view = friendView(o, l(o, "suid"));
                if (deviceUid != null) {
                    view.addProperty("status", find(shares, x -> s(x, "duid").equals(deviceUid) && l(x, "suid") == l(o, "suid"), null) == null ? 0 : 1);
                }
                list.add(view);
            }
        }
        return list;
    }

    private JsonObject unfriend(long me, long friendId) {
        JsonObject friend = find(friends, o -> l(o, "uid") == me && l(o, "id") == friendId, "error");
        long other = l(friend, "suid");
        friends.removeIf(o -> l(o, "uid") == me && l(o, "suid") == other || l(o, "uid") == other && l(o, "suid") == me);
        shares.removeIf(o -> l(o, "owner") == me && l(o, "suid") == other || l(o, "owner") == other && l(o, "suid") == me);
        return ok();
    }

    private JsonObject share(long me, String group, JsonObject b, String statusKey) {
        JsonObject device = ownUid(me, s(b, "duid"));
        if (group.isEmpty()) throw new Fail(400, "error");
        List<Long> suids = new ArrayList<>();
        for (JsonElement e : b.getAsJsonArray("suids")) {
            long suid = e.getAsLong();
            find(friends, o -> l(o, "uid") == me && l(o, "suid") == suid, "error");
            suids.add(suid);
        }
        shares.removeIf(o -> s(o, "duid").equals(s(device, "uid")) && suids.contains(l(o, "suid")));
        if (shares.stream().filter(o -> s(o, "duid").equals(s(device, "uid"))).count() + suids.size() > SHARE_LIMIT) throw new Fail(400, "Sharing upper limit");
        for (long suid : suids) {
            JsonObject share = obj("id", nextId++, "owner", me, "duid", s(device, "uid"), "suid", suid, "group_name", group,
                    "starttime", l(b, "starttime"), "endtime", l(b, "endtime"), "status", b.has(statusKey) ? l(b, statusKey) : 1, "remarkname", s(device, "name"));
            share.add("per", b.has("per") ? b.get("per") : new JsonArray());
            shares.add(share);
        }
        return ok();
    }

    private JsonArray groupList(long me) {
        JsonArray list = new JsonArray();
        Map<String, Boolean> seen = new LinkedHashMap<>();
        for (JsonObject o : shares) {
            if (l(o, "owner") == me && seen.put(s(o, "group_name"), true) == null) list.add(obj("group_name", s(o, "group_name")));
        }
        return list;
    }

    private JsonArray groupShares(long me, String group) {
        JsonArray list = new JsonArray();
        for (JsonObject o : shares) {
            if (l(o, "owner") == me && s(o, "group_name").equals(group)) {
                JsonObject view = friendView(pick(o, "suid", "duid", "starttime", "endtime"), l(o, "suid"));
                view.addProperty("device", l(deviceByUid(s(o, "duid")), "device"));
                view.addProperty("realm", realm(me, l(o, "suid")));
                view.addProperty("per", per(o));
                list.add(view);
            }
        }
        return list;
    }

    private JsonObject renameGroup(long me, String group, String name) {
        if (name.isEmpty()) throw new Fail(400, "error");
        int n = 0;
        for (JsonObject o : shares) {
            if (l(o, "owner") == me && s(o, "group_name").equals(group)) {
                o.addProperty("group_name", name);
                n++;
            }
        }
        if (n == 0) throw new Fail(404, "error");
        return ok();
    }

    private JsonArray deviceUsers(long me, String uid) {
        JsonObject device = deviceByUid(uid);
        if (device == null) throw new Fail(404, "device uid no exist");
        long owner = l(device, "owner");
        JsonArray list = new JsonArray();
        if (owner != me) {
            myShare(me, uid);
            list.add(friendView(obj("suid", owner, "realm", realm(me, owner), "group_name", "", "starttime", 0, "endtime", 0), owner));
        }
        for (JsonObject o : shares) {
            if (s(o, "duid").equals(uid) && l(o, "suid") != me) {
                JsonObject view = friendView(pick(o, "suid", "group_name", "starttime", "endtime"), l(o, "suid"));
                view.addProperty("realm", realm(me, l(o, "suid")));
                list.add(view);
            }
        }
        return list;
    }

    private JsonObject myShare(long me, String uid) {
        return find(shares, o -> l(o, "suid") == me && s(o, "duid").equals(uid), "device uid no exist");
    }

    private boolean hasAccess(long user, JsonObject device) {
        return l(device, "owner") == user || find(shares, o -> l(o, "suid") == user && s(o, "duid").equals(s(device, "uid")) && inTime(o), null) != null;
    }

    private JsonObject transfer(JsonObject me, String duid, long suid, String info) {
        JsonObject device = deviceByUid(duid);
        if (device == null) throw new Fail(404, "device uid no exist");
        if (!hasAccess(l(me, "id"), device) || !hasAccess(suid, device)) throw new Fail(403, "Not sharing time");
        push(suid, pushMessage(device, "100", "transfer", UUID.randomUUID().toString(), "", info));
        return ok();
    }

    // ---- events, cloud files, plans, orders

    private List<JsonObject> visible(long me, List<JsonObject> from, String uidKey) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject o : from) {
            JsonObject device = deviceByUid(s(o, uidKey));
            if (device != null && hasAccess(me, device)) list.add(o);
        }
        return list;
    }

    /** Totals per day of the user's time zone, newest first; the last `fill` days are listed even when empty. */
    private JsonArray dayTotals(long me, List<JsonObject> from, String timeKey, String idKey, JsonObject b, int fill) {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        long offset = l(b, "time_zone_offset") * 60;
        TreeMap<String, JsonObject> days = new TreeMap<>();
        for (int i = 0; i < fill; i++) {
            String date = day.format(new Date((now() + offset - i * 86400L) * 1000));
            days.put(date, obj("time", date, "total", 0, "user_id", me, "server_id", 0,
                    "first_event_id", 0, "last_event_id", 0, "time_zone", l(b, "time_zone_offset")));
        }
        for (JsonObject o : visible(me, from, idKey.equals("id") ? "uid" : "uuid")) {
            String date = day.format(new Date((l(o, timeKey) + offset) * 1000));
            JsonObject total = days.computeIfAbsent(date, k -> obj("time", k, "total", 0, "user_id", me, "server_id", 0,
                    "first_event_id", 0, "last_event_id", 0, "time_zone", l(b, "time_zone_offset")));
            long n = l(total, "total");
            total.addProperty("first_event_id", n == 0 ? l(o, idKey) : Math.min(l(total, "first_event_id"), l(o, idKey)));
            total.addProperty("last_event_id", n == 0 ? l(o, idKey) : Math.max(l(total, "last_event_id"), l(o, idKey)));
            total.addProperty("total", n + 1);
        }
        JsonArray list = new JsonArray();
        days.descendingMap().values().forEach(list::add);
        return list;
    }

    private JsonArray page(List<JsonObject> list, String timeKey, JsonObject b) {
        long start = seconds(l(b, "start_time")), end = seconds(l(b, "end_time"));
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject o : list) {
            if (l(o, timeKey) >= start && l(o, timeKey) <= end) hits.add(o);
        }
        hits.sort((x, y) -> Long.compare(l(y, timeKey), l(x, timeKey)));
        long size = b.has("page_number") ? l(b, "page_number") : 20;
        JsonArray out = new JsonArray();
        for (long i = l(b, "page") * size; i < hits.size() && out.size() < size; i++) out.add(hits.get((int) i).deepCopy());
        return out;
    }

    private JsonArray withBase(JsonArray list, String base) {
        for (JsonElement e : list) {
            JsonObject o = e.getAsJsonObject();
            if (s(o, "url").startsWith("/")) o.addProperty("url", base + s(o, "url"));
        }
        return list;
    }

    private JsonObject openedPlan(JsonObject device) {
        JsonObject plan = plans.get(s(device, "uid"));
        if (plan == null || l(plan, "status") == 0) throw new Fail(404, "no opened");
        return plan;
    }

    private JsonObject schedule(long me) {
        JsonArray opened = new JsonArray(), notOpened = new JsonArray();
        for (JsonObject device : devices) {
            if (l(device, "owner") != me) continue;
            JsonObject plan = plans.get(s(device, "uid"));
            if (plan != null && l(plan, "status") != 0) {
                opened.add(pick(plan, "uuid", "open_time", "due_date", "cycle_time", "status"));
            }
            // every device with its name: the app takes the names of opened ones from here
            notOpened.add(obj("uuid", s(device, "uid"), "name", s(device, "name")));
        }
        return obj("message", "success", "data", obj("opened", opened, "notOpened", notOpened));
    }

    private JsonObject movePlan(long me, String from, String to) {
        JsonObject plan = openedPlan(ownUid(me, from));
        JsonObject target = find(devices, o -> l(o, "owner") == me && s(o, "uid").equals(to), "no transfer");
        if (plans.containsKey(s(target, "uid"))) throw new Fail(400, "exist user");
        plans.remove(from);
        plan.addProperty("uuid", to);
        plans.put(to, plan);
        return ok();
    }

    private JsonObject myOrder(long me, String outTradeNo) {
        return find(orders, o -> l(o, "user_id") == me && s(o, "out_trade_no").equals(outTradeNo), "error");
    }

    /** The payment page: shows (or, for a signed-in user and a device, creates) an order; it never reports a payment. */
    private String payPalPage(Req r) {
        JsonObject order = find(orders, o -> s(o, "out_trade_no").equals(r.q("out_trade_no")), null);
        if (order == null) {
            Long user = sessions.get(r.q("token").isEmpty() ? String.valueOf(r.exchange.getRequestHeaders().getFirst("Token")) : r.q("token"));
            String uid = r.q("uid").isEmpty() ? r.q("uuid") : r.q("uid");
            if (user == null || deviceByUid(uid) == null) return "<html><body><p>invalid token</p></body></html>";
            SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            long months = Math.max(1, r.q("type").matches("\\d+") ? Long.parseLong(r.q("type")) : 1);
            order = obj("user_id", user, "uuid", uid, "out_trade_no", "T" + nextId++ + hex(4), "prepay_id", "P" + hex(6),
                    "amount_money", String.format(Locale.US, "%.2f", 4.99 * months), "currency", "USD", "name", "Cloud storage " + months + " month(s)",
                    "pos_name", uid, "time_start", f.format(new Date()), "time_end", f.format(new Date(System.currentTimeMillis() + 1800000)), "trade_state", 0);
            orders.add(order);
        }
        return "<html><body><h3>" + s(order, "name") + "</h3><p>" + s(order, "amount_money") + " " + s(order, "currency")
                + "</p><p id=\"state\">Order " + s(order, "out_trade_no") + ": unpaid</p><button onclick=\"pay()\">PayPal</button><script>"
                + "function pay(){var m=JSON.stringify({message:'payment not completed'});document.getElementById('state').innerText=m;"
                + "if(window.WebViewJavascriptBridge){WebViewJavascriptBridge.callHandler('webNativeCallback',m,function(){});}}</script></body></html>";
    }

    private String feedbackPage(Req r) {
        if (r.method.equals("POST")) {
            feedback.add(obj("text", s(r.body, "text"), "type", r.q("type"), "time", now()));
        }
        return "<html><body><form method=\"post\"><textarea name=\"text\"></textarea><button>Send</button></form><p>"
                + feedback.size() + " received</p></body></html>";
    }

    private Object file(Req r, String name) {
        byte[] data = files.get(decode(name));
        if (data == null) throw new Fail(404, "no file");
        // a byte range (Range: bytes=from- or bytes=from-to) is answered with that part, as file hosts do
        Matcher range = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(r.exchange.getRequestHeaders().getFirst("Range")));
        if (!range.matches()) return data;
        int from = Integer.parseInt(range.group(1));
        int to = range.group(2).isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(range.group(2)), data.length - 1);
        if (from > to) throw new Fail(416, "no such range");
        r.exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        return java.util.Arrays.copyOfRange(data, from, to + 1);
    }

    // ---- push

    private JsonObject pushConnect() {
        String token = hex(16);
        pushQueues.put(token, new LinkedBlockingQueue<>());
        return obj("token", token);
    }

    private JsonArray pushRecv(Req r) {
        LinkedBlockingQueue<JsonObject> queue = pushQueues.get(r.q("token"));
        if (queue == null) throw new Fail(404, "no token");
        JsonArray list = new JsonArray();
        try {
            JsonObject first = queue.poll(r.query.containsKey("wait") ? Long.parseLong(r.q("wait")) : 25, TimeUnit.SECONDS);
            if (first != null) {
                list.add(first);
                List<JsonObject> rest = new ArrayList<>();
                queue.drainTo(rest);
                rest.forEach(list::add);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return list;
    }

    private void push(long user, JsonObject message) {
        for (Map.Entry<String, Long> e : pushUsers.entrySet()) {
            LinkedBlockingQueue<JsonObject> queue = pushQueues.get(e.getKey());
            if (e.getValue() == user && queue != null) queue.offer(message);
        }
    }

    private JsonObject pushMessage(JsonObject device, String type, String action, String guid, String other, String info) {
        JsonObject message = obj("uid", s(device, "uid"), "device", l(device, "device"), "type", type, "action", action, "guid", guid, "other", other,
                "aps", obj("alert", s(device, "name"), "sound", "default", "message", action + " " + type, "name", s(device, "name")));
        if (info != null && !info.isEmpty()) message.addProperty("info", info);
        return message;
    }

    /** A friend push as the app shows it: the sender's name as title (other), the text as ticker (alert) and popup (message). */
    private JsonObject friendMessage(JsonObject from, String type) {
        String text = s(from, "username") + (type.equals("200") ? " wants to be your friend" : " accepted your friend request");
        return obj("uid", "", "device", 0, "type", type, "action", "friend", "guid", UUID.randomUUID().toString(), "other", s(from, "username"),
                "aps", obj("alert", text, "sound", "default", "message", text, "name", s(from, "username")));
    }

    // ---- helpers

    private boolean inTime(JsonObject share) {
        long start = seconds(l(share, "starttime")), end = seconds(l(share, "endtime")), now = now();
        return end == 0 || (now >= start && now <= end);
    }

    private static long seconds(long t) {
        return t > 100000000000L ? t / 1000 : t;
    }

    /** An event report as the app reads an event's info: Base64 JSON holding every key of its lock-event reader. */
    private static String eventInfo(String report) {
        if (report == null || report.isEmpty()) return "";
        JsonObject o = JsonParser.parseString(report).getAsJsonObject();
        for (String key : new String[]{"user_id", "user_name", "event_type", "event_device", "content", "other"}) {
            if (!o.has(key)) o.addProperty(key, key.equals("user_id") ? "0" : "");
        }
        return Base64.getEncoder().encodeToString(o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String per(JsonObject share) {
        StringBuilder sb = new StringBuilder();
        for (JsonElement e : share.getAsJsonArray("per")) sb.append(sb.length() == 0 ? "" : ",").append('"').append(e.getAsString()).append('"');
        return sb.toString();
    }

    private void sign(JsonObject b, String text) {
        String secret = SECRETS.get(s(b, "apikey"));
        if (secret == null || !sha1(text.replace("%s", secret)).equalsIgnoreCase(s(b, "sign"))) {
            throw new Fail(400, "sign error");
        }
    }

    private JsonObject setFields(JsonObject target, JsonObject b, String... keys) {
        for (String key : keys) {
            if (b.has(key)) target.add(key, b.get(key));
        }
        return ok();
    }

    private static JsonObject find(List<JsonObject> list, Predicate<JsonObject> which, String failure) {
        for (JsonObject o : list) {
            if (which.test(o)) return o;
        }
        if (failure != null) throw new Fail(404, failure);
        return null;
    }

    private static JsonObject removeOne(List<JsonObject> list, Predicate<JsonObject> which) {
        list.remove(find(list, which, "no event"));
        return ok();
    }

    private static JsonObject removeAll(List<JsonObject> list, Predicate<JsonObject> which) {
        if (!list.removeIf(which)) throw new Fail(404, "no event");
        return ok();
    }

    private static JsonObject ok() {
        return obj("message", "success");
    }

    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof JsonElement) o.add((String) kv[i], (JsonElement) v);
            else if (v instanceof Number) o.addProperty((String) kv[i], (Number) v);
            else o.addProperty((String) kv[i], v == null ? null : v.toString());
        }
        return o;
    }

    private static JsonArray arr(JsonElement... items) {
        JsonArray a = new JsonArray();
        for (JsonElement e : items) a.add(e);
        return a;
    }

    private static JsonObject pick(JsonObject from, String... keys) {
        JsonObject o = new JsonObject();
        for (String key : keys) {
            if (from.has(key)) o.add(key, from.get(key));
        }
        return o;
    }

    private static String s(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static long l(JsonObject o, String key) {
        String v = s(o, key);
        return v.isEmpty() ? 0 : (long) Double.parseDouble(v);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static String sha1(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (IOException e) {
            return s;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
