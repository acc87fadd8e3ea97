// Stand-in for the servers the app talks to and that cannot be had here: the app API, the live and
// demo admin hosts that list schools, each school's own instance (user info, school info, kiosk
// API, portal pages, downloads, student photos), the WWCC check page and the VIT register page.
// It listens on loopback only, keeps its state while it runs and is fed from portal.json.
package com.bramezo.portal.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PortalStandIn {
    private final HttpServer server;
    private final String base;
    private JSONObject data;
    /** Device GUID to push token, as registered. */
    private final Map<String, String> devices = new HashMap<>();
    /** Device GUID to the accounts linked to it, in linking order. */
    private final Map<String, Set<String>> links = new HashMap<>();
    private int nextMessageId = 90000;

    public PortalStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.createContext("/", this::handle);
        reset();
        server.start();
    }

    /** Points the app's hosts at this stand-in (the settings WebService and the kiosk read). */
    public void pointAppHere() {
        System.setProperty("portal.api", base + "app/");
        System.setProperty("portal.admin", base + "admin/");
        System.setProperty("portal.demoAdmin", base + "demo-admin/");
        System.setProperty("portal.wwcc", base + "wwcc/");
        System.setProperty("portal.vit", base + "vit/");
    }

    public String base() {
        return base;
    }

    /** Back to what portal.json holds, with no device registered or linked. */
    public synchronized void reset() throws IOException {
        try (InputStream in = PortalStandIn.class.getResourceAsStream("/portal.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        devices.clear();
        links.clear();
    }

    public void stop() {
        server.stop(0);
    }

    /** The push token registered for a device, or null. */
    public synchronized String tokenOf(String deviceGuid) {
        return devices.get(deviceGuid);
    }

    /** The accounts linked to a device. */
    public synchronized Set<String> accountsOf(String deviceGuid) {
        return new LinkedHashSet<>(links.getOrDefault(deviceGuid, new LinkedHashSet<>()));
    }

    /** A new notification for an account, as the school sends one with a push; returns its id. */
    public synchronized String addNotification(String userId, String title, String path, String view) throws JSONException {
        JSONArray notifications = account(userId).getJSONArray("notifications");
        long id = Long.parseLong(notifications.getJSONObject(notifications.length() - 1).getString("notification_id")) + 1000;
        notifications.put(new JSONObject().put("notification_id", String.valueOf(id)).put("title", title)
                .put("content", URLEncoder.encode(title, StandardCharsets.UTF_8).replace("+", "%20")).put("timestamp", System.currentTimeMillis() / 1000)
                .put("is_read", false).put("keyvalue", new JSONObject().put("path", path).put("view", view)));
        return String.valueOf(id);
    }

    public synchronized JSONObject account(String userId) throws JSONException {
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.getJSONObject(i).getString("user_id").equals(userId)) {
                return accounts.getJSONObject(i);
            }
        }
        return null;
    }

    public synchronized JSONObject school(String id) throws JSONException {
        JSONArray schools = data.getJSONArray("schools");
        for (int i = 0; i < schools.length(); i++) {
            if (schools.getJSONObject(i).getString("instance_id").equalsIgnoreCase(id)) {
                return schools.getJSONObject(i);
            }
        }
        return null;
    }

    private static class Reply {
        final int code;
        final String type;
        final byte[] body;
        String fileName;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }

        static Reply json(Object json) {
            return new Reply(200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Reply html(String html) {
            return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }

        static Reply status(int code) {
            return new Reply(code, "text/plain", ("HTTP " + code).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getRawPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            byte[] body = exchange.getRequestBody().readAllBytes();
            synchronized (this) {
                reply = route(path, query, body);
            }
        } catch (RuntimeException | JSONException e) {
            e.printStackTrace();
            reply = Reply.status(400);
        }
        if (reply.fileName != null) {
            exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + reply.fileName + "\"");
        }
        exchange.getResponseHeaders().add("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    private Reply route(String path, Map<String, String> query, byte[] body) throws JSONException {
        String[] parts = path.split("/", 3);
        String rest = parts.length > 2 ? parts[2] : "";
        switch (parts.length > 1 ? parts[1] : "") {
            case "app":
                return app(rest, new JSONObject(new String(body, StandardCharsets.UTF_8)));
            case "admin":
                return search(data.getJSONArray("schools"), rest);
            case "demo-admin":
                return search(data.getJSONArray("demo_schools"), rest);
            case "schools":
                return school(rest, query);
            case "wwcc":
                return wwcc(query.getOrDefault("cardnumber", ""), query.getOrDefault("lastname", ""));
            case "vit":
                return vit(query.getOrDefault("reg_number", ""));
            default:
                return Reply.status(404);
        }
    }

    // ---- the app API -------------------------------------------------------------------------

    private Reply app(String endpoint, JSONObject request) throws JSONException {
        String guid = request.optString("device_guid");
        switch (endpoint) {
            case "register": {
                if (guid.isEmpty() || request.optString("device_token").isEmpty()) {
                    return Reply.status(400);
                }
                devices.put(guid, request.getString("device_token"));
                return Reply.json(new JSONObject());
            }
            case "associate":
                return associate(request, guid);
            case "userinformation": {
                JSONArray users = new JSONArray();
                for (String userId : accountsOf(guid)) {
                    JSONObject account = account(userId);
                    JSONObject school = school(account.getString("school"));
                    users.put(new JSONObject().put("user_id", userId).put("username", account.getString("name"))
                            .put("user_role", account.getString("role")).put("api_key", account.getString("api_key"))
                            .put("school_name", school.getString("custom_name"))
                            .put("school_url", base + "schools/" + school.getString("instance_id") + "/"));
                }
                return Reply.json(users);
            }
            case "conversations": {
                JSONArray conversations = new JSONArray();
                for (String userId : accountsOf(guid)) {
                    JSONObject account = account(userId);
                    JSONObject conversation = account.getJSONObject("conversation");
                    JSONArray messages = conversation.getJSONArray("messages");
                    JSONObject last = messages.getJSONObject(messages.length() - 1);
                    boolean unread = false;
                    for (int i = 0; i < messages.length(); i++) {
                        unread |= messages.getJSONObject(i).getBoolean("unread");
                    }
                    conversations.put(new JSONObject().put("user_id", userId)
                            .put("conversation_id", conversation.getString("conversation_id"))
                            .put("conversation_name", school(account.getString("school")).getString("custom_name"))
                            .put("message", last.getString("content")).put("username", account.getString("name"))
                            .put("user_role", account.getString("role")).put("timestamp", last.getLong("timestamp"))
                            .put("unread", unread).put("can_reply", conversation.getBoolean("can_reply")));
                }
                return Reply.json(conversations);
            }
            case "disassociate": {
                Set<String> linked = links.get(guid);
                if (linked == null || !linked.remove(request.getString("user_id"))) {
                    return Reply.status(400);
                }
                return Reply.json(new JSONObject());
            }
            case "getmenuitemsv3": {
                JSONObject account = account(request.getString("user_id"));
                return account == null ? Reply.status(400) : Reply.json(account.getJSONArray("menu"));
            }
            case "recentmessages":
                return page(conversation(request.getString("conversation_id")), null, request.getInt("count"), true);
            case "messagesbefore": {
                String id = request.getString("message_id");
                return page(itemsHolding("message_id", id), id, request.getInt("count"), true);
            }
            case "send": {
                JSONObject account = account(request.getString("user_id"));
                JSONObject conversation = account.getJSONObject("conversation");
                if (!conversation.getString("conversation_id").equals(request.getString("conversation_id"))
                        || !conversation.getBoolean("can_reply") || request.getString("message").isEmpty()) {
                    return Reply.status(400);
                }
                conversation.getJSONArray("messages").put(new JSONObject().put("message_id", String.valueOf(nextMessageId++))
                        .put("conversation_id", conversation.getString("conversation_id"))
                        .put("sender_id", account.getString("user_id")).put("sender_display_name", account.getString("name"))
                        .put("content", request.getString("message")).put("timestamp", System.currentTimeMillis() / 1000)
                        .put("unread", false));
                return Reply.json(new JSONObject());
            }
            case "markasread": {
                JSONArray messages = conversation(request.getString("conversation_id"));
                for (int i = 0; i < messages.length(); i++) {
                    messages.getJSONObject(i).put("unread", false);
                }
                return Reply.json(new JSONObject());
            }
            case "recentnotifications":
                return page(account(request.getString("user_id")).getJSONArray("notifications"), null, request.getInt("count"), true);
            case "notificationsbefore": {
                String id = request.getString("notification_id");
                return page(itemsHolding("notification_id", id), id, request.getInt("count"), true);
            }
            case "notificationsafter": {
                String id = request.getString("notification_id");
                return page(itemsHolding("notification_id", id), id, Integer.MAX_VALUE, false);
            }
            case "markallnotificationsasread":
            case "markselectednotificationsasread": {
                JSONArray notifications = account(request.getString("user_id")).getJSONArray("notifications");
                String chosen = request.has("notification_ids") ? request.getJSONArray("notification_ids").toString() : null;
                for (int i = 0; i < notifications.length(); i++) {
                    JSONObject notification = notifications.getJSONObject(i);
                    if (chosen == null || chosen.contains("\"" + notification.getString("notification_id") + "\"")) {
                        notification.put("is_read", true);
                    }
                }
                return Reply.json(new JSONObject());
            }
            default:
                return Reply.status(404);
        }
    }

    private Reply associate(JSONObject request, String guid) throws JSONException {
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            if (account.getString("school").equalsIgnoreCase(request.optString("school_code"))
                    && account.getString("login").equals(request.optString("username"))
                    && account.getString("password").equals(request.optString("password"))) {
                links.computeIfAbsent(guid, g -> new LinkedHashSet<>()).add(account.getString("user_id"));
                return Reply.json(new JSONObject().put("userGuid", account.getString("user_id")).put("role", account.getString("role")));
            }
        }
        return Reply.status(401);
    }

    private JSONArray conversation(String conversationId) throws JSONException {
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject conversation = accounts.getJSONObject(i).getJSONObject("conversation");
            if (conversation.getString("conversation_id").equals(conversationId)) {
                return conversation.getJSONArray("messages");
            }
        }
        return new JSONArray();
    }

    /** The message list or notification list that holds the item with this id. */
    private JSONArray itemsHolding(String key, String id) throws JSONException {
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            JSONArray items = key.equals("message_id") ? account.getJSONObject("conversation").getJSONArray("messages")
                    : account.getJSONArray("notifications");
            for (int j = 0; j < items.length(); j++) {
                if (items.getJSONObject(j).getString(key).equals(id)) {
                    return items;
                }
            }
        }
        return new JSONArray();
    }

    /**
     * Items are stored oldest first; pages answer newest first. With a cursor, older pages take
     * the items before it and newer pages those after it.
     */
    private static Reply page(JSONArray items, String cursor, int count, boolean older) throws JSONException {
        List<JSONObject> chosen = new ArrayList<>();
        for (int i = items.length() - 1; i >= 0 && chosen.size() < count; i--) {
            JSONObject item = items.getJSONObject(i);
            long id = Long.parseLong(item.optString("notification_id", item.optString("message_id")));
            if (cursor == null || (older ? id < Long.parseLong(cursor) : id > Long.parseLong(cursor))) {
                chosen.add(item);
            }
        }
        return Reply.json(new JSONArray(chosen));
    }

    private static Reply search(JSONArray schools, String rest) throws JSONException {
        String term = URLDecoder.decode(rest.substring(rest.lastIndexOf('/') + 1), StandardCharsets.UTF_8).toLowerCase();
        JSONArray found = new JSONArray();
        for (int i = 0; i < schools.length(); i++) {
            JSONObject school = schools.getJSONObject(i);
            if (school.getString("custom_name").toLowerCase().contains(term)) {
                found.put(new JSONObject().put("instance_id", school.getString("instance_id"))
                        .put("custom_name", school.getString("custom_name")).put("enabled", school.getString("enabled"))
                        .put("expiry_date", school.getString("expiry_date")));
            }
        }
        return Reply.json(new JSONObject().put("data", found));
    }

    // ---- each school's instance --------------------------------------------------------------

    private Reply school(String rest, Map<String, String> query) throws JSONException {
        int slash = rest.indexOf('/');
        JSONObject school = school(rest.substring(0, slash));
        String page = rest.substring(slash + 1);
        if (school == null) {
            return Reply.status(404);
        }
        JSONObject account = null;
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.getJSONObject(i).getString("api_key").equals(query.get("api_key"))
                    && accounts.getJSONObject(i).getString("school").equals(school.getString("instance_id"))) {
                account = accounts.getJSONObject(i);
            }
        }
        switch (page) {
            case "api/v1/index.php/userinfo": {
                if (account == null) {
                    return Reply.status(401);
                }
                JSONArray students = new JSONArray();
                JSONArray list = account.getJSONArray("students");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject student = list.getJSONObject(i);
                    students.put(new JSONObject().put("name", student.getString("name")).put("code", student.getString("code"))
                            .put("photo", base + "schools/" + school.getString("instance_id") + "/photos/" + student.getString("photo") + ".png"));
                }
                return Reply.json(new JSONObject().put("data", new JSONObject().put("code", account.getString("code"))
                        .put("version", school.getString("version")).put("build", school.getString("build")).put("students", students)));
            }
            case "api/v1/index.php/schoolinfo":
                if (account == null) {
                    return Reply.status(401);
                }
                return Reply.json(new JSONObject().put("data", new JSONObject().put("school_state", school.getString("state"))
                        .put("school_country", school.getString("country")).put("kiosk_settings", school.getJSONObject("kiosk"))));
            case "api/kiosk.api.php":
                return kiosk(school, query.getOrDefault("curldata", ""));
            case "index.php":
                return Reply.html("<html><head><title>" + query.getOrDefault("view", "Portal") + "</title></head><body><h1>"
                        + school.getString("custom_name") + "</h1><p>" + query + "</p><ul>"
                        + links(school.getJSONObject("files"), school.getString("instance_id")) + "</ul></body></html>");
            case "download.php": {
                String name = query.getOrDefault("file", "");
                if (!school.getJSONObject("files").has(name)) {
                    return Reply.status(404);
                }
                Reply reply = name.endsWith(".png") ? new Reply(200, "image/png", image(name))
                        : new Reply(200, "application/pdf", school.getJSONObject("files").getString(name).getBytes(StandardCharsets.ISO_8859_1));
                reply.fileName = name;
                return reply;
            }
            default:
                if (page.startsWith("photos/") && page.endsWith(".png")) {
                    return new Reply(200, "image/png", image(page));
                }
                return Reply.status(404);
        }
    }

    /** Download links in the app's own link scheme, as the portal's pages write them. */
    private String links(JSONObject files, String schoolId) throws JSONException {
        StringBuilder html = new StringBuilder();
        for (Iterator<String> names = files.keys(); names.hasNext(); ) {
            String name = names.next();
            html.append("<li><a href=\"xunoapp://").append(base.substring("http://".length())).append("schools/").append(schoolId)
                    .append("/download.php?file=").append(name).append("\">").append(name).append("</a></li>");
        }
        return html.toString();
    }

    /** A small solid image whose colour follows its name. */
    private static byte[] image(String name) {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Color color = new Color(Math.abs(name.hashCode()) & 0xFFFFFF);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /**
     * The kiosk API. A request is Base64 JSON {"kiosk_serial", "do"} with "ab" after its fifth
     * character and "abcd" at its end; a reply is URL-encoded Base64 JSON laid out the same way.
     */
    private static Reply kiosk(JSONObject school, String curldata) throws JSONException {
        String coded = curldata.substring(0, 5) + curldata.substring(7, curldata.length() - 4);
        JSONObject request = new JSONObject(new String(Base64.getMimeDecoder().decode(coded), StandardCharsets.UTF_8));
        JSONObject answer = new JSONObject().put("success", "true");
        switch (request.getString("do")) {
            case "getStudentSignInReasons":
                answer.put("reasons", school.getJSONObject("sign_in_reasons"));
                break;
            case "getStudentSignOutReasons":
                answer.put("reasons", school.getJSONObject("sign_out_reasons"));
                break;
            case "getAllStaff":
                answer.put("staff", school.getJSONObject("staff"));
                break;
            default:
                answer.put("success", "false");
        }
        String encoded = URLEncoder.encode(Base64.getEncoder().encodeToString(answer.toString().getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        return new Reply(200, "text/plain", (encoded.substring(0, 5) + "ab" + encoded.substring(5) + "abcd").getBytes(StandardCharsets.UTF_8));
    }

    // ---- the public look-up pages ------------------------------------------------------------

    private Reply wwcc(String card, String familyName) throws JSONException {
        JSONArray cards = data.getJSONArray("wwcc");
        for (int i = 0; i < cards.length(); i++) {
            JSONObject entry = cards.getJSONObject(i);
            if (entry.getString("card").equalsIgnoreCase(card) && entry.getString("family_name").equalsIgnoreCase(familyName)) {
                return Reply.html("<html><body><div class=\"success\">" + entry.getString("name") + " holds a current Working with Children Check ("
                        + card + ").</div><p>Expiry: " + entry.getString("expiry") + "</p></body></html>");
            }
        }
        return Reply.html("<html><body><div class=\"error\">This family name and card number do not match.</div></body></html>");
    }

    private Reply vit(String number) throws JSONException {
        JSONArray register = data.getJSONArray("vit");
        for (int i = 0; i < register.length(); i++) {
            JSONObject entry = register.getJSONObject(i);
            if (entry.getString("number").equals(number)) {
                return Reply.html("<html><body><div class=\"reg-name\">" + entry.getString("name")
                        + "</div><p>Registration " + number + " expires " + entry.getString("expiry") + "</p></body></html>");
            }
        }
        return Reply.html("<html><body><p>No registered teacher matches " + number + ".</p></body></html>");
    }
}
