/*
 * A stand-in for the service's backend, written from the app's requests (the requesters in
 * volleyrequester/ and the parsers in utils/), for tests and local runs. It answers the 27 endpoints
 * of AppData at POST /<path> on 127.0.0.1, keeps its own state in one JSON object loaded from
 * stubs/backend/seed.json (or the file named by the system property everypost.seed), and replies
 * with HTTP 200 and a UTF-8 JSON object whose "code" is 0 on success, -1 on a failed request and
 * -2 on wrong credentials.
 */
package postservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;

public class BackendServer {

    /** The order date format the app parses ("yyyy-MM-dd HH:mm:ss zzz", UTC). */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss zzz";
    /** The bounds of get_order_list_with_entry's time span, in UTC. */
    private static final String SPAN_FORMAT = "yyyyMMddHHmmss";
    /** The day keys of get_real_requests, in UTC. */
    private static final String DAY_FORMAT = "yyyy MM/dd";

    private static final String[] NOTIFICATION_KEYS = {"new_order", "auto_accept_order",
            "start_collect_data", "receive_review_result", "end_collect_data", "fixed_point"};
    /** The flags of update_auto_accept_order_setting in the order the app sends them (from index 2). */
    private static final String[] AUTO_ACCEPT_KEYS = {"commercial_use", "non_commercial_use",
            "third_party_use", "undefined_third_party", "non_third_party_use", "reward_points",
            "non_reward_points"};
    /** The sensor fields update_device_info may change. */
    private static final String[] SENSOR_SETTING_KEYS = {"enabled", "location_type",
            "location_point_prefectures", "location_point_city", "location_point_address",
            "location_in_out", "location_detail"};

    private final HttpServer server;
    private final String seedPath;
    private JSONObject state;

    private BackendServer(HttpServer server, String seedPath) {
        this.server = server;
        this.seedPath = seedPath;
    }

    /** Binds 127.0.0.1:port, loads the seed and starts answering. */
    public static BackendServer start(int port) throws IOException {
        HttpServer httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        BackendServer backend = new BackendServer(httpServer,
                System.getProperty("everypost.seed", "stubs/backend/seed.json"));
        backend.reset();
        httpServer.createContext("/", backend::handle);
        httpServer.start();
        return backend;
    }

    /** Reloads the seed, dropping all state. */
    public synchronized void reset() {
        try {
            String text = new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8);
            state = new JSONObject(text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException e) {
            throw new IllegalStateException("Bad seed " + seedPath, e);
        }
    }

    public void stop() {
        server.stop(0);
    }

    /** The live state: users, devices, orders, harvests, prefectures and cities. */
    public synchronized JSONObject state() {
        return state;
    }

    /** Starts on the port of the system property everypost.base_url, or of args[0], and keeps running. */
    public static void main(String[] args) throws Exception {
        String baseUrl = System.getProperty("everypost.base_url");
        int port = baseUrl != null ? new URI(baseUrl).getPort() : Integer.parseInt(args[0]);
        start(port);
        System.out.println("Backend stand-in listening on http://127.0.0.1:" + port + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        int status = 200;
        JSONObject reply;
        try {
            JSONArray args = null;
            try {
                // get_prefectures sends no body; every other endpoint sends a positional array.
                args = body.isEmpty() || path.equals("get_prefectures") ? new JSONArray() : new JSONArray(body);
            } catch (JSONException e) {
                System.err.println("Not a JSON array for " + path + ": " + body);
            }
            reply = args == null ? code(-1) : dispatch(path, args);
            if (reply == null) {
                status = 404;
                reply = code(-1);
            }
        } catch (JSONException | RuntimeException e) {
            e.printStackTrace();
            status = 500;
            reply = new JSONObject();
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Answers one request; null for an unknown path. */
    private synchronized JSONObject dispatch(String path, JSONArray args) throws JSONException {
        switch (path) {
            case "auth_user": return authUser(args);
            case "get_owner": return getOwner(args);
            case "get_owner_id": return getOwnerId(args);
            case "update_owner": return updateOwner(args);
            case "get_farm_owner": return getFarmOwner(args);
            case "create_farm_owner": return createFarmOwner(args);
            case "get_user": return getUser(args);
            case "update_user": return updateUser(args);
            case "get_device": return getDevice(args);
            case "create_device": return createDevice(args);
            case "add_device_token": return addDeviceToken(args);
            case "get_device_info": return getDeviceInfo(args);
            case "update_device_info": return updateDeviceInfo(args);
            case "get_notification_setting": return getNotificationSetting(args);
            case "upadate_notification_setting": return updateNotificationSetting(args);
            case "get_auto_accept_order_setting": return getAutoAcceptOrderSetting(args);
            case "update_auto_accept_order_setting": return updateAutoAcceptOrderSetting(args);
            case "get_prefectures": return getPrefectures();
            case "get_sensors": return getSensors(args);
            case "update_sensor": return updateSensor(args);
            case "get_order_list_with_entry": return getOrderList(args);
            case "get_order": return getOrder(args);
            case "update_order": return updateOrder(args);
            case "update_order_shared_secret": return updateOrderSharedSecret(args);
            case "delete_order": return deleteOrder(args);
            case "put_message": return putMessage(args);
            case "get_real_requests": return getRealRequests(args);
            default: return null;
        }
    }

    // Accounts and owners

    /** [login, password] */
    private JSONObject authUser(JSONArray args) throws JSONException {
        JSONObject users = state.getJSONObject("users");
        for (Iterator<String> it = users.keys(); it.hasNext(); ) {
            String uuid = it.next();
            JSONObject user = users.getJSONObject(uuid);
            if (user.getString("login").equals(args.optString(0))
                    && user.getString("password").equals(args.optString(1))) {
                return code(0).put("uuid", uuid);
            }
        }
        return code(-2);
    }

    /** [uuid, password] */
    private JSONObject getOwner(JSONArray args) throws JSONException {
        JSONObject user = user(args);
        if (user == null) {
            return code(-2);
        }
        JSONObject owner = user.optJSONObject("owner");
        if (owner == null) {
            return code(-1);
        }
        return code(0).put("uuid", owner.getString("uuid"))
                .put("owner_fields", owner.getJSONArray("owner_fields"));
    }

    /** [uuid, password] */
    private JSONObject getOwnerId(JSONArray args) throws JSONException {
        JSONObject user = user(args);
        if (user == null) {
            return code(-2);
        }
        JSONObject owner = user.optJSONObject("owner");
        return owner == null ? code(-1) : code(0).put("id", owner.getInt("id"));
    }

    /**
     * [uuid, password, fields]: each field is {name, value, private}; the address comes last as
     * {name: "住所", value: [{variable_name, value, private}, ...]}.
     */
    private JSONObject updateOwner(JSONArray args) throws JSONException {
        JSONObject user = user(args);
        if (user == null) {
            return code(-2);
        }
        JSONObject owner = user.optJSONObject("owner");
        JSONArray sent = args.optJSONArray(2);
        if (owner == null || sent == null) {
            return code(-1);
        }
        JSONArray fields = owner.getJSONArray("owner_fields");
        for (int i = 0; i < sent.length(); i++) {
            JSONObject item = sent.getJSONObject(i);
            JSONArray parts = item.optJSONArray("value");
            if (item.optString("name").equals("住所") && parts != null) {
                for (int j = 0; j < parts.length(); j++) {
                    JSONObject part = parts.getJSONObject(j);
                    setOwnerField(fields, "住所", part.optString("variable_name"), part);
                }
            } else {
                setOwnerField(fields, item.optString("name"), null, item);
            }
        }
        return code(0);
    }

    /** Copies value and private onto the owner field of that name (and variable name, if given). */
    private static void setOwnerField(JSONArray fields, String name, String variableName, JSONObject from)
            throws JSONException {
        for (int i = 0; i < fields.length(); i++) {
            JSONObject field = fields.getJSONObject(i);
            if (field.optString("name").equals(name)
                    && (variableName == null || field.optString("variable_name").equals(variableName))) {
                String value = from.optString("value");
                // The app sends an edited birthday as yyyy/MM/dd but reads dates in the order format.
                if (name.equals("生年月日") && value.matches("\\d{4}/\\d{2}/\\d{2}")) {
                    value = value.replace('/', '-') + " 00:00:00 UTC";
                }
                field.put("value", value);
                field.put("private", from.optBoolean("private"));
                return;
            }
        }
    }

    /** [uuid, password]; an account with no farm owner gets -1 with the owner's fields as template. */
    private JSONObject getFarmOwner(JSONArray args) throws JSONException {
        JSONObject user = user(args);
        if (user == null) {
            return code(-2);
        }
        JSONObject farmOwner = user.optJSONObject("farm_owner");
        if (farmOwner == null) {
            JSONObject owner = user.optJSONObject("owner");
            return code(-1).put("owner_fields",
                    owner == null ? new JSONArray() : owner.getJSONArray("owner_fields"));
        }
        return code(0).put("uuid", farmOwner.getString("uuid"));
    }

    /** [uuid, password, [{name, value}, ...]]; answers the existing farm owner when there is one. */
    private JSONObject createFarmOwner(JSONArray args) throws JSONException {
        JSONObject user = user(args);
        if (user == null) {
            return code(-2);
        }
        JSONObject farmOwner = user.optJSONObject("farm_owner");
        if (farmOwner == null) {
            JSONArray fields = args.optJSONArray(2);
            if (fields == null) {
                return code(-1);
            }
            farmOwner = new JSONObject().put("uuid", "farm-owner-" + UUID.randomUUID())
                    .put("owner_fields", fields);
            user.put("farm_owner", farmOwner);
        }
        return code(0).put("uuid", farmOwner.getString("uuid"));
    }

    /** [uuid, password] */
    private JSONObject getUser(JSONArray args) throws JSONException {
        JSONObject user = user(args);
        if (user == null) {
            return code(-2);
        }
        return code(0).put("login", user.getString("login")).put("mail", user.getString("mail"));
    }

    /** [uuid, password, {mail, password}]: the new password is what later calls must send. */
    private JSONObject updateUser(JSONArray args) throws JSONException {
        JSONObject user = user(args);
        if (user == null) {
            return code(-2);
        }
        JSONObject change = args.optJSONObject(2);
        if (change == null || change.optString("mail").isEmpty() || change.optString("password").isEmpty()) {
            return code(-1);
        }
        user.put("mail", change.getString("mail"));
        user.put("password", change.getString("password"));
        return code(0);
    }

    // Devices and their settings

    /** [uuid, password, device class] */
    private JSONObject getDevice(JSONArray args) throws JSONException {
        String userId = args.optString(0);
        if (user(args) == null) {
            return code(-2);
        }
        JSONArray list = new JSONArray();
        JSONObject devices = state.getJSONObject("devices");
        for (Iterator<String> it = devices.keys(); it.hasNext(); ) {
            String uuid = it.next();
            JSONObject device = devices.getJSONObject(uuid);
            if (device.getString("user").equals(userId)
                    && device.getString("device_class_name").equals(args.optString(2))) {
                list.put(new JSONObject().put("name", device.getString("device_name")).put("uuid", uuid));
            }
        }
        return code(0).put("devices", list);
    }

    /** [uuid, password, device class, device name, "true"]: a device with the template's sensors. */
    private JSONObject createDevice(JSONArray args) throws JSONException {
        if (user(args) == null) {
            return code(-2);
        }
        JSONObject template = state.getJSONObject("device_template");
        JSONArray sensors = copy(template).getJSONArray("sensor_list");
        for (int i = 0; i < sensors.length(); i++) {
            sensors.getJSONObject(i).put("uuid", "sensor-" + UUID.randomUUID());
        }
        String uuid = "device-" + UUID.randomUUID();
        JSONObject device = new JSONObject()
                .put("user", args.optString(0))
                .put("device_name", args.optString(3))
                .put("device_enabled", args.optString(4).equals("true"))
                .put("device_class_name", args.optString(2))
                .put("driver_class_name", template.getString("driver_class_name"))
                .put("token", "")
                .put("notifications", copy(template.getJSONObject("notifications")))
                .put("sensor_list", sensors);
        state.getJSONObject("devices").put(uuid, device);
        return code(0).put("uuid", uuid);
    }

    /** [uuid, password, device uuid, push token] */
    private JSONObject addDeviceToken(JSONArray args) throws JSONException {
        if (user(args) == null) {
            return code(-2);
        }
        JSONObject device = device(args.optString(0), args.optString(2));
        if (device == null) {
            return code(-1);
        }
        device.put("token", args.isNull(3) ? "" : args.optString(3));
        return code(0).put("uuid", args.optString(2));
    }

    /** [uuid, password, device uuid] */
    private JSONObject getDeviceInfo(JSONArray args) throws JSONException {
        if (user(args) == null) {
            return code(-2);
        }
        JSONObject device = device(args.optString(0), args.optString(2));
        if (device == null) {
            return code(-1);
        }
        return code(0).put("uuid", args.optString(2))
                .put("device_name", device.getString("device_name"))
                .put("device_enabled", device.getBoolean("device_enabled"))
                .put("device_class_name", device.getString("device_class_name"))
                .put("driver_class_name", device.getString("driver_class_name"))
                .put("sensor_list", device.getJSONArray("sensor_list"));
    }

    /** [uuid, password, device uuid, device name, enabled, [{uuid, enabled, location_*...}, ...]] */
    private JSONObject updateDeviceInfo(JSONArray args) throws JSONException {
        if (user(args) == null) {
            return code(-2);
        }
        JSONObject device = device(args.optString(0), args.optString(2));
        if (device == null) {
            return code(-1);
        }
        JSONArray settings = args.optJSONArray(5) == null ? new JSONArray() : args.getJSONArray(5);
        for (int i = 0; i < settings.length(); i++) {
            if (find(device.getJSONArray("sensor_list"), settings.getJSONObject(i).optString("uuid")) == null) {
                return code(-1);
            }
        }
        device.put("device_name", args.optString(3));
        device.put("device_enabled", args.optBoolean(4));
        for (int i = 0; i < settings.length(); i++) {
            JSONObject setting = settings.getJSONObject(i);
            JSONObject sensor = find(device.getJSONArray("sensor_list"), setting.getString("uuid"));
            for (String key : SENSOR_SETTING_KEYS) {
                if (setting.has(key)) {
                    sensor.put(key, setting.get(key));
                }
            }
        }
        return code(0);
    }

    /** [uuid, password, device uuid] */
    private JSONObject getNotificationSetting(JSONArray args) throws JSONException {
        if (user(args) == null) {
            return code(-2);
        }
        JSONObject device = device(args.optString(0), args.optString(2));
        return device == null ? code(-1) : code(0).put("notifications", device.getJSONObject("notifications"));
    }

    /** [uuid, password, device uuid, {the six flags}] */
    private JSONObject updateNotificationSetting(JSONArray args) throws JSONException {
        if (user(args) == null) {
            return code(-2);
        }
        JSONObject device = device(args.optString(0), args.optString(2));
        JSONObject flags = args.optJSONObject(3);
        if (device == null || flags == null) {
            return code(-1);
        }
        JSONObject notifications = device.getJSONObject("notifications");
        for (String key : NOTIFICATION_KEYS) {
            notifications.put(key, flags.optBoolean(key));
        }
        return code(0);
    }

    /** [uuid, password]: the flags at the top level of the reply. */
    private JSONObject getAutoAcceptOrderSetting(JSONArray args) throws JSONException {
        JSONObject user = user(args);
        if (user == null) {
            return code(-2);
        }
        JSONObject flags = user.optJSONObject("auto_accept");
        return flags == null ? code(-1) : copy(flags).put("code", 0);
    }

    /** [uuid, password, then the seven flags in AUTO_ACCEPT_KEYS order] */
    private JSONObject updateAutoAcceptOrderSetting(JSONArray args) throws JSONException {
        JSONObject user = user(args);
        if (user == null) {
            return code(-2);
        }
        JSONObject flags = new JSONObject();
        for (int i = 0; i < AUTO_ACCEPT_KEYS.length; i++) {
            flags.put(AUTO_ACCEPT_KEYS[i], args.optBoolean(i + 2));
        }
        user.put("auto_accept", flags);
        return code(0);
    }

    /** No body. The reply key is spelled "prefecures", as the app reads it. */
    private JSONObject getPrefectures() throws JSONException {
        return code(0).put("prefecures", state.getJSONArray("prefectures"))
                .put("cities", state.getJSONObject("cities"));
    }

    /** [[sensor uuid, ...]]: one sensor object per distinct uuid, in the order asked. */
    private JSONObject getSensors(JSONArray args) throws JSONException {
        JSONArray ids = args.optJSONArray(0);
        if (ids == null) {
            return code(-1);
        }
        Set<String> distinct = new LinkedHashSet<>();
        for (int i = 0; i < ids.length(); i++) {
            distinct.add(ids.optString(i));
        }
        JSONArray sensors = new JSONArray();
        for (String id : distinct) {
            JSONObject sensor = sensor(id);
            if (sensor == null) {
                return code(-1);
            }
            sensors.put(sensor);
        }
        return code(0).put("sensors", sensors);
    }

    /**
     * [uuid, password, sensor uuid, enabled, location_type, location_point_prefectures,
     * location_point_city, location_point_address, location_in_out, location_detail, close_time,
     * open_time]
     */
    private JSONObject updateSensor(JSONArray args) throws JSONException {
        if (user(args) == null) {
            return code(-2);
        }
        JSONObject sensor = sensor(args.optString(2));
        if (sensor == null || device(args.optString(0), deviceOfSensor(args.optString(2))) == null) {
            return code(-1);
        }
        sensor.put("enabled", args.optBoolean(3));
        sensor.put("location_type", args.optString(4));
        sensor.put("location_point_prefectures", args.optString(5));
        sensor.put("location_point_city", args.optString(6));
        sensor.put("location_point_address", args.optString(7));
        sensor.put("location_in_out", args.optString(8));
        sensor.put("location_detail", args.optString(9));
        sensor.put("recieve_window_time", new JSONObject()
                .put("close_time", args.optString(10)).put("open_time", args.optString(11)));
        return code(0);
    }

    // Orders and posts

    /**
     * [device uuid, "yyyyMMddHHmmss-yyyyMMddHHmmss"] (the start may be empty): the device's orders
     * updated within the span, newest application first.
     */
    private JSONObject getOrderList(JSONArray args) throws JSONException {
        String deviceId = args.optString(0);
        if (!state.getJSONObject("devices").has(deviceId)) {
            return code(-1);
        }
        String span = args.optString(1);
        int dash = span.indexOf('-');
        Date from;
        Date to;
        try {
            from = dash > 0 ? format(SPAN_FORMAT).parse(span.substring(0, dash)) : null;
            to = dash >= 0 && dash < span.length() - 1 ? format(SPAN_FORMAT).parse(span.substring(dash + 1)) : null;
        } catch (ParseException e) {
            return code(-1);
        }
        TreeMap<String, JSONObject> newestFirst = new TreeMap<>();
        JSONObject orders = state.getJSONObject("orders");
        int index = 0;
        for (Iterator<String> it = orders.keys(); it.hasNext(); index++) {
            JSONObject order = orders.getJSONObject(it.next());
            Date updated = parseDate(order.getString("updated_at"));
            if (order.getString("deviceId").equals(deviceId)
                    && (from == null || !updated.before(from)) && (to == null || !updated.after(to))) {
                long start = parseDate(order.getString("application_period_start")).getTime();
                newestFirst.put(String.format("%020d-%05d", Long.MAX_VALUE - start, index), withCount(order));
            }
        }
        JSONArray list = new JSONArray();
        for (JSONObject order : newestFirst.values()) {
            list.put(order);
        }
        return code(0).put("orders", list);
    }

    /** [order uuid]: the order's fields at the top level. */
    private JSONObject getOrder(JSONArray args) throws JSONException {
        JSONObject order = state.getJSONObject("orders").optJSONObject(args.optString(0));
        return order == null ? code(-1) : withCount(order).put("code", 0);
    }

    /** [uuid, password, order uuid, "allow" | "deny" | "suspend"]: sets the device's farm_status. */
    private JSONObject updateOrder(JSONArray args) throws JSONException {
        if (user(args) == null) {
            return code(-2);
        }
        JSONObject order = order(args.optString(0), args.optString(2));
        String status;
        switch (args.optString(3)) {
            case "allow": status = "executable"; break;
            case "deny": status = "none"; break;
            case "suspend": status = "suspend"; break;
            default: status = null;
        }
        if (order == null || status == null) {
            return code(-1);
        }
        order.put("farm_status", status);
        order.put("updated_at", now());
        return code(0);
    }

    /** [uuid, password, order uuid, shared secret] */
    private JSONObject updateOrderSharedSecret(JSONArray args) throws JSONException {
        if (user(args) == null) {
            return code(-2);
        }
        JSONObject order = order(args.optString(0), args.optString(2));
        if (order == null) {
            return code(-1);
        }
        order.put("shared_secret", args.optString(3));
        order.put("updated_at", now());
        return code(0);
    }

    /** [uuid, password, order uuid]: sets deleted_at; an order already deleted gets -1. */
    private JSONObject deleteOrder(JSONArray args) throws JSONException {
        if (user(args) == null) {
            return code(-2);
        }
        JSONObject order = order(args.optString(0), args.optString(2));
        if (order == null || !order.optString("deleted_at").isEmpty()) {
            return code(-1);
        }
        order.put("deleted_at", now());
        order.put("updated_at", now());
        return code(0);
    }

    /**
     * [order uuid, harvest]: stores the harvest. The app resends on timeouts, so a harvest equal to
     * one already stored for the order is not stored again.
     */
    private JSONObject putMessage(JSONArray args) throws JSONException {
        String orderId = args.optString(0);
        JSONObject order = state.getJSONObject("orders").optJSONObject(orderId);
        JSONArray harvest = args.optJSONArray(1);
        if (order == null || !order.optString("deleted_at").isEmpty() || harvest == null) {
            return code(-1);
        }
        JSONArray harvests = state.getJSONArray("harvests");
        for (int i = 0; i < harvests.length(); i++) {
            JSONObject stored = harvests.getJSONObject(i);
            if (stored.getString("order").equals(orderId)
                    && stored.getJSONArray("harvest").toString().equals(harvest.toString())) {
                return code(0);
            }
        }
        harvests.put(new JSONObject().put("order", orderId).put("received_at", now()).put("harvest", harvest));
        return code(0);
    }

    /** [uuid, password, order uuid]: the order's stored posts per UTC day, as [["yyyy MM/dd", n], ...]. */
    private JSONObject getRealRequests(JSONArray args) throws JSONException {
        if (user(args) == null) {
            return code(-2);
        }
        String orderId = args.optString(2);
        if (order(args.optString(0), orderId) == null) {
            return code(-1);
        }
        TreeMap<String, Integer> perDay = new TreeMap<>();
        JSONArray harvests = state.getJSONArray("harvests");
        SimpleDateFormat day = format(DAY_FORMAT);
        for (int i = 0; i < harvests.length(); i++) {
            JSONObject stored = harvests.getJSONObject(i);
            if (stored.getString("order").equals(orderId)) {
                perDay.merge(day.format(parseDate(stored.getString("received_at"))), 1, Integer::sum);
            }
        }
        JSONArray results = new JSONArray();
        for (Map.Entry<String, Integer> entry : perDay.entrySet()) {
            results.put(new JSONArray().put(entry.getKey()).put(entry.getValue()));
        }
        return code(0).put("results", results);
    }

    // Look-ups

    /** The account whose uuid and password are args[0] and args[1], or null. */
    private JSONObject user(JSONArray args) throws JSONException {
        JSONObject user = state.getJSONObject("users").optJSONObject(args.optString(0));
        return user != null && user.getString("password").equals(args.optString(1)) ? user : null;
    }

    /** The device if it belongs to the account, or null. */
    private JSONObject device(String userId, String deviceId) throws JSONException {
        JSONObject device = state.getJSONObject("devices").optJSONObject(deviceId);
        return device != null && device.getString("user").equals(userId) ? device : null;
    }

    /** The order if its device belongs to the account, or null. */
    private JSONObject order(String userId, String orderId) throws JSONException {
        JSONObject order = state.getJSONObject("orders").optJSONObject(orderId);
        return order != null && device(userId, order.getString("deviceId")) != null ? order : null;
    }

    /** The sensor of any device with that uuid, or null. */
    private JSONObject sensor(String sensorId) throws JSONException {
        String deviceId = deviceOfSensor(sensorId);
        return deviceId == null ? null
                : find(state.getJSONObject("devices").getJSONObject(deviceId).getJSONArray("sensor_list"), sensorId);
    }

    private String deviceOfSensor(String sensorId) throws JSONException {
        JSONObject devices = state.getJSONObject("devices");
        for (Iterator<String> it = devices.keys(); it.hasNext(); ) {
            String deviceId = it.next();
            if (find(devices.getJSONObject(deviceId).getJSONArray("sensor_list"), sensorId) != null) {
                return deviceId;
            }
        }
        return null;
    }

    private static JSONObject find(JSONArray list, String uuid) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).optString("uuid").equals(uuid)) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    /** A copy of the order with now_post_count set to its stored posts. */
    private JSONObject withCount(JSONObject order) throws JSONException {
        int count = 0;
        JSONArray harvests = state.getJSONArray("harvests");
        for (int i = 0; i < harvests.length(); i++) {
            if (harvests.getJSONObject(i).getString("order").equals(order.getString("uuid"))) {
                count++;
            }
        }
        return copy(order).put("now_post_count", count);
    }

    // Helpers

    private static JSONObject code(int code) throws JSONException {
        return new JSONObject().put("code", code);
    }

    private static JSONObject copy(JSONObject object) throws JSONException {
        return new JSONObject(object.toString());
    }

    private static SimpleDateFormat format(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static String now() {
        return format(DATE_FORMAT).format(new Date());
    }

    private static Date parseDate(String text) throws JSONException {
        try {
            return format(DATE_FORMAT).parse(text);
        } catch (ParseException e) {
            throw new JSONException("Bad date " + text);
        }
    }
}
