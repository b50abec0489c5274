// Stand-in for the cabinet's HTTP backend (a server that commands machines): every endpoint of the
// app's ApiService, served from state in memory seeded by backend.json beside this file. Posts change
// that state and queries return it. It also plays the customer's phone (scan, pay): what the real
// platform pushes after a scan or a payment goes to the cabinet through the Cloud stand-in.
package com.alvara.jiahemachine.host;

import com.alvara.jiahemachine.api.ApiService;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * One server per JVM on a fixed free port of 127.0.0.1 ({@link #get()}); {@link #reset()} reloads
 * the seed. Replies are {"code":200,"msg":...,"data":...}; a refusal has another code and a msg
 * (a wrong admin password is a 200 with data.flag 0, as the app reads it). A request whose
 * Zelda-Token is not MD5(ZELDA_TOKEN!time@uuid) is refused (401); one from a UUID no machine is
 * bound to gets an empty device list, and is refused (403) where a machine is needed.
 */
public class Backend {
    public static final String SEED = "stubs/host/com/alvara/jiahemachine/host/backend.json";
    /** The QR signing salt of Constants.WechatCodeUrl. */
    private static final String SALT = "SIGN_SALT_PLACEHOLDER";
    /** Each endpoint of ApiService and its HTTP method. */
    private static final Map<String, String> ROUTES = new HashMap<>();
    /** Endpoints a device not yet bound may call. */
    private static final List<String> UNBOUND = new ArrayList<>();
    /** How long scan and pay wait for the cabinet's reply to each action. */
    private static final long REPLY_MS = 5000;

    static {
        String[] get = {"machine/device/query", "machine/device/version/update", "machine/device/stock/list",
                "machine/device/door/list", "machine/device/adv/list", "machine/device/doorself/list",
                "machine/staff/manage/list", "machine/staff/finger/list", "machine/partner/staff/list",
                "machine/partner/process/show"};
        String[] post = {"machine/device/initial", "machine/device/pwd/check", "machine/device/stock/update",
                "machine/device/door/store", "machine/order/create", "machine/device/door/delete",
                "machine/device/info/store", "machine/device/info/door", "machine/device/door/store1",
                "machine/device/adv/log", "machine/lot/heart/beats", "machine/device/qrcode/create",
                "machine/device/doorself/card/auth", "machine/order/card/paid", "machine/device/doorself/action",
                "machine/device/doorself/action/batch", "machine/device/doorself/change/status",
                "machine/device/doorself/staff/things", "machine/device/doorself/type",
                "machine/device/doorself/finger/auth", "machine/order/finger/paid", "machine/staff/attendance/store",
                "machine/staff/manage/store", "machine/staff/manage/delete", "machine/staff/manage/fingerprint",
                "machine/staff/manage/update"};
        for (String p : get) {
            ROUTES.put(p, "GET");
        }
        for (String p : post) {
            ROUTES.put(p, "POST");
        }
        UNBOUND.add("machine/device/initial");
        UNBOUND.add("machine/device/query");
        UNBOUND.add("machine/device/info/store");
        UNBOUND.add("machine/device/info/door");
        UNBOUND.add("machine/device/version/update");
    }

    private static Backend instance;

    private final HttpServer server;
    private final int port;

    // the state, as JSON trees whose keys are the app's bean fields (and a few of the server's own)
    private JsonObject machine;
    private JsonArray doors;
    private JsonArray doorSelf;
    private JsonArray staff;
    private JsonArray partnerStaff;
    private JsonObject process;
    private JsonArray advertisements;
    private JsonArray versions;
    private JsonObject passwords;
    private JsonArray orders;
    private final List<JsonObject> qrs = new ArrayList<>();
    private final List<String> adLog = new ArrayList<>();
    private final List<JsonObject> attendance = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private JsonObject deviceInfo;
    private String doorConfig;
    private int heartbeats;
    private int nextId;
    /** Out of service: every request is answered with HTTP 503 until it is back. */
    private volatile boolean down;

    public static synchronized Backend get() {
        if (instance == null) {
            try {
                instance = new Backend();
            } catch (IOException e) {
                throw new IllegalStateException("cannot start the backend", e);
            }
        }
        return instance;
    }

    private Backend() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        port = server.getAddress().getPort();
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        }));
        reset();
        server.start();
    }

    public int port() {
        return port;
    }

    /** "http://127.0.0.1:PORT" */
    public String baseUrl() {
        return "http://127.0.0.1:" + port;
    }

    /** Reloads the seed: nothing bound, no QR, no log, no count, in service. */
    public synchronized void reset() {
        String text;
        try {
            text = new String(Files.readAllBytes(new File(System.getProperty("user.dir"), SEED).toPath()),
                    StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + SEED, e);
        }
        JsonObject seed = JsonParser.parseString(text.replace("{base}", baseUrl())).getAsJsonObject();
        machine = seed.getAsJsonObject("machine");
        doors = seed.getAsJsonArray("doors");
        doorSelf = seed.getAsJsonArray("door_self");
        staff = seed.getAsJsonArray("staff");
        partnerStaff = seed.getAsJsonArray("partner_staff");
        process = seed.getAsJsonObject("process");
        advertisements = seed.getAsJsonArray("advertisements");
        versions = seed.getAsJsonArray("versions");
        passwords = seed.getAsJsonObject("passwords");
        orders = seed.getAsJsonArray("orders");
        for (JsonElement e : doors) {
            completeDoor(e.getAsJsonObject());
        }
        qrs.clear();
        adLog.clear();
        attendance.clear();
        requests.clear();
        deviceInfo = null;
        doorConfig = null;
        heartbeats = 0;
        nextId = 10000;
        down = false;
    }

    // ---- what tests and the launcher use ----

    /** Binds the seed machine to this device UUID, as postMachineBind with its code does. */
    public synchronized void bind(String uuid) {
        machine.addProperty("uuid", uuid);
    }

    /** The machine's device code, which is also its IoT device name. */
    public synchronized String machineCode() {
        return String.valueOf(machine.get("code").getAsLong());
    }

    /** The customer scans the QR at qrUrl; a self-door QR is scanned by the first staff member. */
    public JsonObject scan(String qrUrl) throws InterruptedException {
        int staffId;
        synchronized (this) {
            staffId = staff.size() == 0 ? 0 : i(staff.get(0).getAsJsonObject(), "id");
        }
        return scan(qrUrl, staffId);
    }

    /**
     * The phone at the QR qrUrl has been scanned: the platform pushes user_qrcode_success with the
     * QR's scene (a self-door QR gives door_num = its action flag and order_id = staffId). Returns
     * the cabinet's reply, or null if none came.
     */
    public JsonObject scan(String qrUrl, int staffId) throws InterruptedException {
        String token;
        synchronized (this) {
            JsonObject qr = qrOf(qrUrl);
            String page = s(qr, "page");
            JsonObject p;
            if ("buy".equals(page)) {
                JsonObject order = find(orders, "id", i(qr, "order_id"));
                if (order == null) {
                    throw new IllegalStateException("no order " + i(qr, "order_id"));
                }
                p = params("buy", i(order, "door_code"), i(order, "id"));
            } else if ("deposit".equals(page)) {
                p = params("deposit", 0, 0);
            } else if ("pickup".equals(page)) {
                p = params("pickup", 0, 0);
            } else if ("admin".equals(page)) {
                p = params("machine_admin", 0, 0);
            } else if ("selfdoor".equals(page)) {
                if (staffOf(staffId) == null) {
                    throw new IllegalArgumentException("no staff " + staffId);
                }
                p = params("door_self", Integer.parseInt(s(qr, "action_flag")), staffId);
            } else {
                throw new IllegalArgumentException("unknown QR page " + page);
            }
            token = push("user_qrcode_success", p);
        }
        return Cloud.get().awaitReply(token, REPLY_MS);
    }

    /**
     * The phone completes what it scanned: a buy QR is paid (order paid, door sold), a deposit QR
     * deposits into a free door of its standard, a pickup QR picks up the latest deposit, an admin
     * QR confirms the admin entry, a self-door QR is the scan itself. The platform pushes what
     * follows (user_paid_success, user_deposit_success, enter_admin_settings, user_qrcode_success).
     * Returns the cabinet's reply to the last action, or null if none came.
     */
    public JsonObject pay(String qrUrl) throws InterruptedException {
        List<String> tokens = new ArrayList<>();
        synchronized (this) {
            JsonObject qr = qrOf(qrUrl);
            String page = s(qr, "page");
            if ("buy".equals(page)) {
                JsonObject order = find(orders, "id", i(qr, "order_id"));
                if (order == null || !"created".equals(s(order, "status"))) {
                    throw new IllegalStateException("order " + i(order, "id") + " is " + s(order, "status"));
                }
                tokens.add(paid(order, "wechat"));
            } else if ("deposit".equals(page)) {
                JsonObject door = null;
                for (JsonElement e : doors) {
                    JsonObject d = e.getAsJsonObject();
                    if (door == null && i(d, "type") == 2 && i(d, "status") == 2 && i(d, "standard") == i(qr, "standard")) {
                        door = d;
                    }
                }
                if (door == null) {
                    throw new IllegalStateException("no free deposit door of standard " + i(qr, "standard"));
                }
                door.addProperty("status", 1);
                JsonObject order = newOrder("deposit", door);
                order.addProperty("status", "deposited");
                JsonObject p = new JsonObject();
                p.addProperty("door_num", i(door, "code"));
                tokens.add(push("user_deposit_success", p));
                tokens.add(push("user_paid_success", params("deposit", i(door, "code"), i(order, "id"))));
            } else if ("pickup".equals(page)) {
                JsonObject order = null;
                for (JsonElement e : orders) {
                    if ("deposited".equals(s(e.getAsJsonObject(), "status"))) {
                        order = e.getAsJsonObject();
                    }
                }
                if (order == null) {
                    throw new IllegalStateException("nothing deposited");
                }
                order.addProperty("status", "picked");
                find(doors, "code", i(order, "door_code")).addProperty("status", 2);
                tokens.add(push("user_paid_success", params("pickup", i(order, "door_code"), i(order, "id"))));
            } else if ("admin".equals(page)) {
                JsonObject p = new JsonObject();
                p.addProperty("role", "admin");
                tokens.add(push("enter_admin_settings", p));
            }
        }
        if (tokens.isEmpty()) {
            return scan(qrUrl);
        }
        JsonObject reply = null;
        for (String t : tokens) {
            reply = Cloud.get().awaitReply(t, REPLY_MS);
        }
        return reply;
    }

    /** The platform restocks door code (status 2, with its group) and pushes door_replenish. */
    public JsonObject replenish(int code) throws InterruptedException {
        String token;
        synchronized (this) {
            JsonObject door = find(doors, "code", code);
            door.addProperty("status", 2);
            for (JsonElement e : doors) {
                if (i(door, "pid") != 0 && i(e.getAsJsonObject(), "pid") == i(door, "pid")) {
                    e.getAsJsonObject().addProperty("status", 2);
                }
            }
            JsonObject p = new JsonObject();
            p.addProperty("door_num", code);
            p.addProperty("door_config_tag", s(door, "door_config_tag"));
            token = push("door_replenish", p);
        }
        return Cloud.get().awaitReply(token, REPLY_MS);
    }

    /** The platform locks ("1") or unlocks ("0") the machine and pushes machine_lock. */
    public JsonObject lock(boolean locked) throws InterruptedException {
        String token;
        synchronized (this) {
            machine.addProperty("is_lock", locked ? "1" : "0");
            JsonObject p = new JsonObject();
            p.addProperty("lock", locked ? "1" : "0");
            token = push("machine_lock", p);
        }
        return Cloud.get().awaitReply(token, REPLY_MS);
    }

    /** The platform's lock flag only, with no push: the cabinet reads it at its next device query. */
    public synchronized void setLocked(boolean locked) {
        machine.addProperty("is_lock", locked ? "1" : "0");
    }

    /** The platform goes out of service (every request gets HTTP 503) or comes back. */
    public void setDown(boolean down) {
        this.down = down;
    }

    /** The platform unbinds the machine and pushes machine_destroy. */
    public JsonObject destroy() throws InterruptedException {
        String token;
        synchronized (this) {
            machine.addProperty("uuid", "");
            token = push("machine_destroy", new JsonObject());
        }
        return Cloud.get().awaitReply(token, REPLY_MS);
    }

    /** Any other action to the machine (door_goods_refresh, version_update, admin_open_door_batch...). */
    public JsonObject command(String actionId, JsonObject params) throws InterruptedException {
        String token;
        synchronized (this) {
            token = push(actionId, params);
        }
        return Cloud.get().awaitReply(token, REPLY_MS);
    }

    /** The platform's published app versions, newest first (each {build, path, body}). */
    public synchronized void setVersions(JsonArray list) {
        versions = list.deepCopy();
    }

    /** The platform's ad list (each {id, material_type, media_type, file_url, url_photo_url}). */
    public synchronized void setAdvertisements(JsonArray list) {
        advertisements = list.deepCopy();
    }

    /** The platform's admin sets door code's goods photo URL ("" for none). */
    public synchronized void setDoorPhoto(int code, String url) {
        find(doors, "code", code).addProperty("goods_photo_url", url);
    }

    /** The platform keeps no log entries for self door code. */
    public synchronized void clearSelfDoorLogs(int code) {
        find(doorSelf, "code", code).add("self_door_logs", new JsonArray());
    }

    /** The platform's admin sets door code's status (0 unset, 1 sold out or in use, 2 ready, 3 disabled). */
    public synchronized void setDoorStatus(int code, int status) {
        find(doors, "code", code).addProperty("status", status);
    }

    /** The door_config the device last posted to machine/device/info/door, or null. */
    public synchronized String doorConfig() {
        return doorConfig;
    }

    /** The platform publishes app build (numeric), its APK at /files/app.apk, at the top of the version list. */
    public synchronized void publishVersion(String build) {
        JsonObject v = new JsonObject();
        v.addProperty("build", build);
        v.addProperty("path", baseUrl() + "/files/app.apk");
        v.addProperty("body", "build " + build);
        JsonArray list = new JsonArray();
        list.add(v);
        list.addAll(versions);
        versions = list;
    }

    public synchronized JsonObject door(int code) {
        return copy(find(doors, "code", code));
    }

    public synchronized JsonObject selfDoor(int code) {
        return copy(find(doorSelf, "code", code));
    }

    public synchronized JsonObject order(int id) {
        return copy(find(orders, "id", id));
    }

    /** The order made last, or null. */
    public synchronized JsonObject lastOrder() {
        return orders.size() == 0 ? null : copy(orders.get(orders.size() - 1).getAsJsonObject());
    }

    /** A staff member with card_no, fingerprint_code and things, or null. */
    public synchronized JsonObject staff(int id) {
        return copy(staffOf(id));
    }

    /** The payload of the QR at url (page, order_id or code, ...), with its url. */
    public synchronized JsonObject qr(String url) {
        return copy(qrOf(url));
    }

    /** The URL of the QR created last, or null. */
    public synchronized String lastQrUrl() {
        return qrs.isEmpty() ? null : s(qrs.get(qrs.size() - 1), "url");
    }

    /** The ad play-log lines uploaded since reset. */
    public synchronized List<String> adLog() {
        return new ArrayList<>(adLog);
    }

    /** The HTTP heartbeats since reset. */
    public synchronized int heartbeats() {
        return heartbeats;
    }

    /** The attendance records ({id, name, time}) since reset. */
    public synchronized List<JsonObject> attendance() {
        return new ArrayList<>(attendance);
    }

    /** "METHOD path" of every request since reset, in order. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** What the device last posted to machine/device/info/store, or null. */
    public synchronized JsonObject deviceInfo() {
        return copy(deviceInfo);
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (down) {
                readAll(ex.getRequestBody());
                send(ex, 503, "text/plain", new byte[0]);
                return;
            }
            String path = ex.getRequestURI().getPath().substring(1);
            if (path.startsWith("files/") || path.startsWith("qr/")) {
                byte[] file = file(path);
                send(ex, file == null ? 404 : 200, path.endsWith(".png") ? "image/png" : "application/octet-stream",
                        file == null ? new byte[0] : file);
                return;
            }
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            Map<String, String> form = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), form);
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8), form);
            }
            if (type != null && type.startsWith("multipart/form-data")) {
                form.put("file", multipartFile(type, body));
            }
            String method = ROUTES.get(path);
            if (method == null || !method.equals(ex.getRequestMethod())) {
                send(ex, method == null ? 404 : 405, "text/plain", new byte[0]);
                return;
            }
            JsonObject reply;
            synchronized (this) {
                requests.add(method + " " + path);
                reply = api(path, ex.getRequestHeaders().getFirst("Zelda-Time"),
                        ex.getRequestHeaders().getFirst("Zelda-Token"), ex.getRequestHeaders().getFirst("Zelda-Uuid"), form);
            }
            send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JsonObject api(String path, String time, String token, String uuid, Map<String, String> f) {
        if (time == null || uuid == null || token == null
                || !token.equalsIgnoreCase(md5(ApiService.ZELDA_TOKEN + "!" + time + "@" + uuid))) {
            return reply(401, "签名校验失败", null);
        }
        boolean bound = uuid.equals(s(machine, "uuid"));
        switch (path) {
            case "machine/device/initial":
                if (!machineCode().equals(f.get("code"))) {
                    return reply(404, "设备编号不存在", null);
                }
                if (!s(machine, "uuid").isEmpty() && !bound) {
                    return reply(409, "该设备已被其他终端绑定", null);
                }
                machine.addProperty("uuid", uuid);
                return ok(machineJson());
            case "machine/device/query": {
                JsonArray list = new JsonArray();
                if (bound) {
                    list.add(machineJson());
                }
                return ok(list);
            }
            case "machine/device/info/store":
                deviceInfo = new JsonObject();
                deviceInfo.addProperty("uuid", uuid);
                for (String k : new String[]{"platform_category", "app_version_build", "app_version_code", "machine_config"}) {
                    deviceInfo.addProperty(k, f.get(k));
                }
                return ok(deviceInfoJson(uuid, bound));
            case "machine/device/info/door":
                doorConfig = f.get("door_config");
                return ok(deviceInfoJson(uuid, bound));
            case "machine/device/version/update":
                return ok(versions);
            default:
                break;
        }
        if (!bound) {
            return reply(403, "设备未绑定", null);
        }
        switch (path) {
            case "machine/device/pwd/check": {
                JsonObject data = new JsonObject();
                String pwd = f.get("pwd");
                data.addProperty("flag", pwd != null && passwords.has(pwd) ? passwords.get(pwd).getAsInt() : 0);
                return ok(data);
            }
            case "machine/device/stock/list":
                return ok(outOfStock());
            case "machine/device/stock/update":
                for (String id : split(f.get("door_ids"))) {
                    JsonObject door = find(doors, "id", toInt(id));
                    if (door == null) {
                        return reply(404, "货道不存在:" + id, null);
                    }
                    door.addProperty("status", 2);
                }
                return ok(null);
            case "machine/device/door/store": {
                JsonObject board = new JsonObject();
                board.addProperty("address", 1);
                board.addProperty("direction", f.get("direction"));
                board.addProperty("c", toInt(f.get("c")));
                board.addProperty("l", toInt(f.get("l")));
                JsonArray boards = new JsonArray();
                boards.add(board);
                return addDoors(boards);
            }
            case "machine/device/door/store1":
                return addDoors(JsonParser.parseString(f.get("json")).getAsJsonArray());
            case "machine/device/door/list":
                return ok(doorsJson(false));
            case "machine/device/door/delete":
                doors = new JsonArray();
                return ok(null);
            case "machine/order/create": {
                JsonObject door = find(doors, "id", toInt(f.get("machine_door_id")));
                if (door == null || i(door, "type") != 1 || i(door, "status") != 2) {
                    return reply(400, "该货道暂不可售", null);
                }
                JsonObject order = newOrder("buy", door);
                if (f.get("json") != null) {
                    order.addProperty("json", f.get("json"));
                }
                return ok(orderJson(order));
            }
            case "machine/device/qrcode/create":
                return qrcodeCreate(f.get("json"));
            case "machine/order/card/paid":
            case "machine/order/finger/paid": {
                boolean card = path.endsWith("card/paid");
                JsonObject payer = card ? cardOf(f.get("card_no")) : fingerOf(f.get("finger_id"));
                if (payer == null) {
                    return reply(404, card ? "卡片未登记,无法支付" : "指纹未登记,无法支付", null);
                }
                JsonObject order = find(orders, "id", toInt(f.get("order_id")));
                if (order == null || !"buy".equals(s(order, "scene"))) {
                    return reply(404, "订单不存在", null);
                }
                if (!"created".equals(s(order, "status"))) {
                    return reply(400, "订单已支付", null);
                }
                order.addProperty("payer_id", i(payer, "id"));
                paid(order, card ? "card" : "finger");
                return reply(200, "支付成功", new JsonObject());
            }
            case "machine/device/doorself/card/auth":
            case "machine/device/doorself/finger/auth": {
                boolean card = path.endsWith("card/auth");
                JsonObject who = card ? cardOf(f.get("card_no")) : fingerOf(f.get("finger_id"));
                if (who == null) {
                    return reply(404, card ? "卡片未登记" : "指纹未登记", null);
                }
                if (!machineCode().equals(f.get("code"))) {
                    return reply(400, "设备编号不符", null);
                }
                JsonObject data = new JsonObject();
                data.addProperty("staff_id", i(who, "id"));
                data.addProperty("machine_code", machineCode());
                data.addProperty("machine_id", i(machine, "id"));
                data.addProperty("machine_name", s(machine, "name"));
                data.addProperty("action_flag", f.get("action_flag"));
                return ok(data);
            }
            case "machine/device/doorself/list": {
                JsonArray list = new JsonArray();
                for (JsonElement e : doorSelf) {
                    list.add(selfDoorJson(e.getAsJsonObject()));
                }
                return ok(list);
            }
            case "machine/device/doorself/action":
            case "machine/device/doorself/action/batch": {
                List<JsonObject> list = new ArrayList<>();
                int action = toInt(f.get("action_type"));
                int staffId = toInt(f.get("self_staff_id"));
                for (String id : split(f.get("door_id"))) {
                    JsonObject d = find(doorSelf, "id", toInt(id));
                    String refused = d == null ? "货道不存在" : selfRefusal(d, action, staffId);
                    if (refused != null) {
                        return reply(400, refused, null);
                    }
                    list.add(d);
                }
                if (list.isEmpty()) {
                    return reply(400, "缺少货道", null);
                }
                JsonArray done = new JsonArray();
                for (JsonObject d : list) {
                    String title = f.get("self_thing_title");
                    selfAction(d, action, staffId, title == null ? "" : title,
                            f.get("self_thing_standard1"), f.get("self_thing_standard2"));
                    done.add(selfDoorJson(d));
                }
                if (path.endsWith("batch")) {
                    return ok(done);
                }
                JsonObject data = new JsonObject();
                data.addProperty("self_staff_id", staffId);
                data.addProperty("door_id", i(list.get(0), "id"));
                data.addProperty("action_type", action);
                data.addProperty("self_type", i(list.get(0), "self_type"));
                return ok(data);
            }
            case "machine/device/doorself/change/status": {
                JsonObject d = find(doorSelf, "id", toInt(f.get("door_id")));
                int status = toInt(f.get("type"));
                if (d == null || (status != 1 && status != 2)) {
                    return reply(400, "参数错误", null);
                }
                d.addProperty("self_status", status);
                return ok(null);
            }
            case "machine/device/doorself/staff/things": {
                JsonObject st = staffOf(toInt(f.get("self_staff_id")));
                return ok(st == null ? new JsonArray() : st.get("things"));
            }
            case "machine/device/doorself/type":
                return selfType(f);
            case "machine/staff/attendance/store": {
                JsonObject st = staffOf(toInt(f.get("id")));
                if (st == null) {
                    return reply(404, "员工不存在", null);
                }
                JsonObject rec = new JsonObject();
                rec.addProperty("id", i(st, "id"));
                rec.addProperty("name", s(st, "name"));
                rec.addProperty("time", System.currentTimeMillis());
                attendance.add(rec);
                JsonObject data = new JsonObject();
                data.addProperty("name", s(st, "name"));
                return ok(data);
            }
            case "machine/staff/manage/list":
            case "machine/staff/finger/list": {
                String keyword = f.get("keyword");
                JsonArray list = new JsonArray();
                for (JsonElement e : staff) {
                    JsonObject st = e.getAsJsonObject();
                    boolean hit = path.endsWith("finger/list") ? !s(st, "fingerprint_code").isEmpty()
                            : keyword == null || s(st, "name").contains(keyword) || s(st, "phone").contains(keyword);
                    if (hit) {
                        list.add(staffJson(st));
                    }
                }
                return ok(list);
            }
            case "machine/staff/manage/store": {
                if (f.get("name") == null || f.get("name").isEmpty()) {
                    return reply(400, "请输入姓名", null);
                }
                JsonObject st = new JsonObject();
                st.addProperty("id", nextId++);
                st.addProperty("card_no", "");
                st.addProperty("fingerprint_code", "");
                st.add("things", new JsonArray());
                staff.add(st);
                staffFields(st, f, "phone");
                return ok(staffJson(st));
            }
            case "machine/staff/manage/update":
            case "machine/staff/manage/delete":
            case "machine/staff/manage/fingerprint": {
                JsonObject st = staffOf(toInt(f.get("id")));
                if (st == null) {
                    return reply(404, "员工不存在", null);
                }
                if (path.endsWith("delete")) {
                    staff.remove(st);
                    return ok(null);
                }
                if (path.endsWith("update")) {
                    staffFields(st, f);
                    return ok(staffJson(st));
                }
                String code = f.get("code");
                try {
                    if (code == null || Base64.getDecoder().decode(code).length != 512) {
                        return reply(400, "指纹数据错误", null);
                    }
                } catch (IllegalArgumentException e) {
                    return reply(400, "指纹数据错误", null);
                }
                st.addProperty("fingerprint_code", code);
                return ok(staffJson(st));
            }
            case "machine/partner/staff/list":
                return ok(partnerStaff);
            case "machine/partner/process/show":
                return ok(process);
            case "machine/device/adv/list":
                return ok(advertisements);
            case "machine/device/adv/log": {
                String text = f.get("file");
                if (text == null) {
                    return reply(400, "缺少文件", null);
                }
                for (String line : text.split("\r?\n")) {
                    if (!line.trim().isEmpty()) {
                        adLog.add(line.trim());
                    }
                }
                return ok(null);
            }
            case "machine/lot/heart/beats":
                heartbeats++;
                return ok(null);
            default:
                return reply(404, "接口不存在", null);
        }
    }

    // ---- the platform's rules ----

    private JsonObject qrcodeCreate(String json) {
        JsonObject qr;
        try {
            qr = JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException e) {
            return reply(400, "二维码参数错误", null);
        }
        String page = s(qr, "page");
        String signed;
        if ("buy".equals(page)) {
            signed = s(qr, "order_id");
        } else if ("deposit".equals(page)) {
            signed = s(qr, "code") + "@" + s(qr, "standard");
        } else if ("selfdoor".equals(page)) {
            signed = s(qr, "code") + "@" + s(qr, "action_flag");
        } else {
            signed = s(qr, "code");
        }
        if (!md5(s(qr, "time") + "@" + signed + "@" + SALT).equalsIgnoreCase(s(qr, "flag"))) {
            return reply(400, "二维码签名错误", null);
        }
        qr.addProperty("url", baseUrl() + "/qr/" + (qrs.size() + 1) + ".png");
        qrs.add(qr);
        JsonObject data = new JsonObject();
        data.addProperty("url", s(qr, "url"));
        return ok(data);
    }

    /** Marks a buy order paid, sells its door (a group: every door of it), pushes user_paid_success. */
    private String paid(JsonObject order, String payType) {
        order.addProperty("status", "paid");
        order.addProperty("pay_type", payType);
        JsonObject door = find(doors, "code", i(order, "door_code"));
        for (JsonElement e : doors) {
            JsonObject d = e.getAsJsonObject();
            if (d == door || (i(door, "is_multiple") == 1 && i(d, "pid") == i(door, "id"))) {
                d.addProperty("status", 1);
            }
        }
        return push("user_paid_success", params("buy", i(order, "door_code"), i(order, "id")));
    }

    private JsonObject newOrder(String scene, JsonObject door) {
        JsonObject order = new JsonObject();
        int id = nextId++;
        order.addProperty("id", id);
        order.addProperty("pay_number", "P" + id);
        order.addProperty("scene", scene);
        order.addProperty("door_code", i(door, "code"));
        order.addProperty("status", "created");
        orders.add(order);
        return order;
    }

    private static JsonObject orderJson(JsonObject order) {
        JsonObject o = new JsonObject();
        o.addProperty("id", i(order, "id"));
        o.addProperty("pay_number", s(order, "pay_number"));
        return o;
    }

    private JsonArray outOfStock() {
        JsonArray list = new JsonArray();
        for (JsonElement e : doors) {
            JsonObject d = e.getAsJsonObject();
            if (i(d, "type") != 1 || i(d, "status") != 1) {
                continue;
            }
            JsonObject goods = new JsonObject();
            goods.addProperty("name", s(d, "goods_name"));
            goods.addProperty("goods_model", s(d, "goods_model"));
            goods.addProperty("goods_specifications", s(d, "goods_specifications"));
            JsonObject o = new JsonObject();
            o.addProperty("id", i(d, "id"));
            o.addProperty("stock_code", "KH" + i(d, "id"));
            o.addProperty("machine_code", machineCode());
            o.addProperty("code", i(d, "code"));
            o.addProperty("number", 1);
            o.add("goods", goods);
            o.addProperty("machine_group_name", s(machine, "name"));
            list.add(o);
        }
        return list;
    }

    /** New empty doors (no goods, status 0) for each board {address, direction, c, l}, numbered on. */
    private JsonObject addDoors(JsonArray boards) {
        int code = 0;
        int id = 0;
        for (JsonElement e : doors) {
            code = Math.max(code, i(e.getAsJsonObject(), "code"));
            id = Math.max(id, i(e.getAsJsonObject(), "id"));
        }
        for (JsonElement b : boards) {
            JsonObject board = b.getAsJsonObject();
            int cs = i(board, "c");
            int ls = i(board, "l");
            if (i(board, "address") < 1 || cs < 1 || cs > 14 || ls < 1 || ls > 10) {
                return reply(400, "驱动板配置错误", null);
            }
            boolean byRow = !"2".equals(s(board, "direction"));
            for (int m = 1; m <= (byRow ? cs : ls); m++) {
                for (int n = 1; n <= (byRow ? ls : cs); n++) {
                    JsonObject d = new JsonObject();
                    d.addProperty("id", ++id);
                    d.addProperty("code", ++code);
                    d.addProperty("address", i(board, "address"));
                    d.addProperty("c", byRow ? m : n);
                    d.addProperty("l", byRow ? n : m);
                    d.addProperty("type", 1);
                    d.addProperty("status", 0);
                    completeDoor(d);
                    doors.add(d);
                }
            }
        }
        return ok(null);
    }

    private String selfRefusal(JsonObject d, int action, int staffId) {
        if (staffOf(staffId) == null && find(partnerStaff, "id", staffId) == null) {
            return "员工不存在";
        }
        if (i(d, "self_type") == 0) {
            return "货道" + i(d, "code") + "未配置";
        }
        if ((action != 1 && action != 2) || i(d, "self_status") != (action == 1 ? 1 : 2)) {
            return "货道" + i(d, "code") + "状态不符";
        }
        if (i(d, "self_type") == 1 && i(d, "self_staff_id") != staffId) {
            return "货道" + i(d, "code") + "不是您的专柜";
        }
        return null;
    }

    /**
     * Deposit (1) fills the door, withdraw (2) empties it; the log (newest first) and the things the
     * staff member holds follow. Temporary and scrap doors show what they hold as their title.
     */
    private void selfAction(JsonObject d, int action, int staffId, String title, String std1, String std2) {
        JsonObject log = new JsonObject();
        log.addProperty("id", nextId++);
        log.addProperty("self_staff_id", staffId);
        log.addProperty("self_staff_name", staffName(staffId));
        log.addProperty("action_type", action);
        log.addProperty("self_thing_title", title);
        log.addProperty("self_thing_standard1", std1 == null ? "" : std1);
        log.addProperty("self_thing_standard2", std2 == null ? "" : std2);
        JsonArray logs = new JsonArray();
        logs.add(log);
        logs.addAll(d.getAsJsonArray("self_door_logs"));
        d.add("self_door_logs", logs);
        d.addProperty("self_status", action == 1 ? 2 : 1);
        if (i(d, "self_type") >= 3) {
            d.addProperty("self_thing_title", action == 1 ? title : "");
        }
        JsonObject st = staffOf(staffId);
        if (st != null && !title.isEmpty()) {
            JsonArray things = st.getAsJsonArray("things");
            if (action == 1) {
                for (int k = 0; k < things.size(); k++) {
                    if (title.equals(things.get(k).getAsString())) {
                        things.remove(k);
                        break;
                    }
                }
            } else if (i(d, "self_type") != 4) {
                things.add(title);
            }
        }
    }

    private JsonObject selfType(Map<String, String> f) {
        JsonObject d = find(doorSelf, "id", toInt(f.get("door_id")));
        int type = toInt(f.get("self_type"));
        int staffId = toInt(f.get("self_staff_id"));
        String title = f.get("self_thing_title") == null ? "" : f.get("self_thing_title");
        if (d == null || type < 1 || type > 4) {
            return reply(400, "参数错误", null);
        }
        if (type == 1 && staffName(staffId).isEmpty()) {
            return reply(400, "请选择员工", null);
        }
        if (type == 2 && title.isEmpty()) {
            return reply(400, "请输入物品名称", null);
        }
        d.addProperty("self_type", type);
        d.addProperty("self_staff_id", type == 1 ? staffId : 0);
        d.addProperty("self_staff_name", type == 1 ? staffName(staffId) : "");
        d.addProperty("self_thing_title", type == 2 ? title : "");
        d.addProperty("self_thing_standard1", type == 2 ? f.get("self_thing_standard1") : "");
        d.addProperty("self_thing_standard2", type == 2 ? f.get("self_thing_standard2") : "");
        d.addProperty("self_status", type == 2 && toInt(f.get("flag_goods_in")) == 1 ? 2 : 1);
        d.add("self_door_logs", new JsonArray());
        return ok(null);
    }

    private String push(String actionId, JsonObject params) {
        return Cloud.get().action(machineCode(), actionId, params);
    }

    private static JsonObject params(String scene, int doorNum, int orderId) {
        JsonObject p = new JsonObject();
        p.addProperty("scene", scene);
        p.addProperty("door_num", doorNum);
        p.addProperty("order_id", orderId);
        return p;
    }

    // ---- the beans as the app reads them ----

    private void completeDoor(JsonObject d) {
        String[][] defaults = {{"display_status", "1"}, {"pid", "0"}, {"is_multiple", "0"}, {"number", "1"},
                {"standard", "0"}};
        for (String[] kv : defaults) {
            if (!d.has(kv[0])) {
                d.addProperty(kv[0], Integer.parseInt(kv[1]));
            }
        }
        String[] strings = {"pid_code", "goods_name", "goods_body", "goods_model", "goods_specifications", "price",
                "goods_photo_url", "multiple_start", "multiple_end", "standard_str"};
        for (String k : strings) {
            if (!d.has(k)) {
                d.addProperty(k, "");
            }
        }
        if (!d.has("goods_id")) {
            d.addProperty("goods_id", 0);
        }
        if (!d.has("door_config_tag")) {
            d.addProperty("door_config_tag", s(machine, "door_config_tag"));
        }
    }

    private JsonObject machineJson() {
        JsonObject m = machine.deepCopy();
        m.add("doors", doorsJson(true));
        return m;
    }

    /** The machine's doors (sales type 1, deposit type 2) and, withSelf, its self doors as type 3. */
    private JsonArray doorsJson(boolean withSelf) {
        JsonArray list = new JsonArray();
        for (JsonElement e : doors) {
            JsonObject d = e.getAsJsonObject().deepCopy();
            d.addProperty("machine_code", machine.get("code").getAsLong());
            d.addProperty("matrix", i(d, "c") + "-" + i(d, "l"));
            String[] status = {"未配置", "缺货", "正常", "停用"};
            d.addProperty("status_str", status[Math.min(3, Math.max(0, i(d, "status")))]);
            d.addProperty("type_str", i(d, "type") == 2 ? "寄存货道" : "销售货道");
            list.add(d);
        }
        for (JsonElement e : withSelf ? doorSelf : new JsonArray()) {
            JsonObject s = e.getAsJsonObject();
            JsonObject d = new JsonObject();
            for (String k : new String[]{"id", "code", "address", "c", "l"}) {
                d.add(k, s.get(k));
            }
            d.addProperty("type", 3);
            d.addProperty("type_str", "自维货道");
            d.addProperty("status", 2);
            d.addProperty("display_status", 1);
            d.addProperty("machine_code", machine.get("code").getAsLong());
            d.addProperty("door_config_tag", s(machine, "door_config_tag"));
            list.add(d);
        }
        return list;
    }

    private JsonObject selfDoorJson(JsonObject s) {
        JsonObject d = s.deepCopy();
        String[] types = {"待初始化", "个人专柜", "标准存柜", "临时柜", "报废柜"};
        d.addProperty("type", 3);
        d.addProperty("type_str", "自维货道");
        d.addProperty("matrix", i(d, "c") + "-" + i(d, "l"));
        d.addProperty("alias_name", "自维" + i(d, "code"));
        d.addProperty("self_type_str", types[Math.min(4, Math.max(0, i(d, "self_type")))]);
        d.addProperty("self_status_str", i(d, "self_status") == 1 ? "空闲" : "占用");
        d.addProperty("machine_code", machineCode());
        return d;
    }

    private JsonObject deviceInfoJson(String uuid, boolean bound) {
        JsonObject d = new JsonObject();
        d.addProperty("id", i(machine, "id"));
        d.addProperty("uuid", uuid);
        d.addProperty("app_version_code", deviceInfo == null ? "" : s(deviceInfo, "app_version_code"));
        d.addProperty("app_version_build", deviceInfo == null ? "" : s(deviceInfo, "app_version_build"));
        d.addProperty("body", "");
        d.addProperty("platform_category", deviceInfo == null ? "" : s(deviceInfo, "platform_category"));
        d.addProperty("is_bind_machine", bound ? 1 : 0);
        d.addProperty("is_first_setup", doorConfig == null ? 1 : 0);
        return d;
    }

    private static JsonObject staffJson(JsonObject st) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"id", "name", "phone", "fingerprint_code"}) {
            o.add(k, st.get(k));
        }
        return o;
    }

    private static void staffFields(JsonObject st, Map<String, String> f, String... more) {
        List<String> keys = new ArrayList<>();
        keys.add("name");
        keys.add("sex");
        keys.add("birthday");
        keys.add("address");
        keys.add("id_number");
        for (String k : more) {
            keys.add(k);
        }
        for (String k : keys) {
            if (f.get(k) != null) {
                st.addProperty(k, f.get(k));
            }
        }
        if (!st.has("phone")) {
            st.addProperty("phone", "");
        }
    }

    private JsonObject staffOf(int id) {
        return find(staff, "id", id);
    }

    private String staffName(int id) {
        JsonObject st = staffOf(id) != null ? staffOf(id) : find(partnerStaff, "id", id);
        return st == null ? "" : s(st, "name");
    }

    private JsonObject cardOf(String cardNo) {
        for (JsonElement e : staff) {
            String no = s(e.getAsJsonObject(), "card_no");
            if (!no.isEmpty() && no.equalsIgnoreCase(cardNo)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject fingerOf(String fingerId) {
        JsonObject st = staffOf(toInt(fingerId));
        return st == null || s(st, "fingerprint_code").isEmpty() ? null : st;
    }

    private JsonObject qrOf(String url) {
        for (JsonObject qr : qrs) {
            if (s(qr, "url").equals(url)) {
                return qr;
            }
        }
        throw new IllegalArgumentException("no QR created at " + url);
    }

    // ---- files: goods photos, ads, the APK, the QR codes ----

    private synchronized byte[] file(String path) throws IOException {
        if (path.startsWith("qr/")) {
            JsonObject qr;
            try {
                qr = qrOf(baseUrl() + "/" + path);
            } catch (IllegalArgumentException e) {
                return null;
            }
            try {
                BitMatrix m = new QRCodeWriter().encode(qr.toString(), BarcodeFormat.QR_CODE, 240, 240);
                BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
                for (int y = 0; y < m.getHeight(); y++) {
                    for (int x = 0; x < m.getWidth(); x++) {
                        img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
                    }
                }
                return png(img);
            } catch (WriterException e) {
                throw new IOException(e);
            }
        }
        if (path.endsWith(".png")) {
            BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(path.hashCode() & 0xFFFFFF));
            g.fillRect(0, 0, 160, 120);
            g.setColor(Color.WHITE);
            g.drawString(path.substring(path.lastIndexOf('/') + 1), 8, 64);
            g.dispose();
            return png(img);
        }
        if (path.endsWith(".apk")) {
            return "stand-in APK".getBytes(StandardCharsets.UTF_8);
        }
        if (path.endsWith(".mp4")) {
            return "stand-in video".getBytes(StandardCharsets.UTF_8);
        }
        return null;
    }

    private static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---- plumbing ----

    private static JsonObject ok(JsonElement data) {
        return reply(200, "success", data);
    }

    private static JsonObject reply(int code, String msg, JsonElement data) {
        JsonObject r = new JsonObject();
        r.addProperty("code", code);
        r.addProperty("msg", msg);
        r.add("data", data == null ? null : data.deepCopy());
        return r;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void parseForm(String text, Map<String, String> form) throws UnsupportedEncodingException {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            form.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    /** The text of the part named "file" of a multipart body, or null. */
    private static String multipartFile(String type, byte[] body) {
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0 || !part.substring(0, split).contains("name=\"file\"")) {
                continue;
            }
            String content = part.substring(split + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            return new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        }
        return null;
    }

    private static List<String> split(String ids) {
        List<String> out = new ArrayList<>();
        if (ids != null) {
            for (String id : ids.split(",")) {
                if (!id.trim().isEmpty()) {
                    out.add(id.trim());
                }
            }
        }
        return out;
    }

    private static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02X", b & 0xFF));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject find(JsonArray list, String key, int value) {
        for (JsonElement e : list) {
            if (i(e.getAsJsonObject(), key) == value) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject copy(JsonObject o) {
        return o == null ? null : o.deepCopy();
    }

    private static int i(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        try {
            return e == null || e.isJsonNull() ? 0 : e.getAsInt();
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    private static String s(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static int toInt(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
