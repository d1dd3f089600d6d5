/**
 * Stand-in for the app's own backend server (not served by any registry): a small working
 * in-memory server on the loopback address, built on okhttp's MockWebServer with a Dispatcher. It
 * speaks the wire format of the team contract (Retrofit 1 + Gson with snake_case keys, dates
 * "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" in UTC, errors as {"message": ...}) and keeps accounts, sessions
 * (cookie "session"), events with their ticket codes and themes, attendances, tickets, step
 * blocks, paired devices, reset codes and an outbox of mails. Rankings are computed from the step
 * blocks of the users of the session user's event; "/messages" is a websocket that carries what
 * pushMessage posts.
 *
 * <pre>
 * BackendStandIn backend = BackendStandIn.start();  // also sets System property "heka.backend.url"
 * backend.addEvent("Spring walk", "SPRING", 0, "{\"primary_color\": \"#112233\"}");
 * backend.addTicketCode("SPRING", "QR1", "Water station", "Drink water", 5, 3, 60, 1, null, null, null);
 * backend.addUser("ann@example.com", "secret", "Ann", "Blue", "SPRING");  // null code: not activated
 * backend.addSteps("ann@example.com", new Date(), 4200);
 * String token = backend.accessTokenFor("ann@example.com");  // for the sign-in stand-in
 * backend.lastCodeSentTo("ann@example.com");  // reset code or activation code from the outbox
 * backend.pushMessage("Hello", "Keep walking");  // to every open websocket
 * backend.shutdown();
 * </pre>
 * Seeding a taken email or an unknown activation code throws IllegalArgumentException.
 * Login by access token makes the account on its first use (as the sign-in service vouches for
 * it). The activation code sent with a login or a registration names the event whose code
 * POST /users/activation_code mails to the user; only POST /users/activate makes the attendance.
 */
package com.solrodor.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public final class BackendStandIn {

    private static final String[] PROFILE = {"nick_name", "group", "company_name", "job_title", "country",
            "custom1", "custom2", "custom3", "custom4", "custom5", "custom_labels"};
    private static final String[] DEVICE = {"name", "address", "last_sync", "battery_percent", "last_battery_update"};
    private static final String RANK_CODE = "---RANK---";
    // MockWebServer logs every request at INFO; kept referenced so the level stays set
    private static final Logger SERVER_LOG = Logger.getLogger(MockWebServer.class.getName());

    private final MockWebServer server = new MockWebServer();
    private final Random random = new SecureRandom();
    private final Map<String, Account> accounts = new LinkedHashMap<>();  // by key(email)
    private final Map<String, Event> events = new LinkedHashMap<>();      // by activation code
    private final Map<String, Account> sessions = new HashMap<>();        // by session cookie
    private final Map<String, String> accessTokens = new HashMap<>();     // token -> email
    private final Map<String, String> resetCodes = new HashMap<>();       // key(email) -> code
    private final List<Mail> outbox = new ArrayList<>();
    private final Set<WebSocket> sockets = new LinkedHashSet<>();
    private int lastId;  // one id sequence for every kind of record

    private static final class Account {
        int id;
        String email;
        String password;  // null: signs in only through the sign-in service
        final JsonObject profile = new JsonObject();
        Attendance attendance;
        JsonObject device;
        final List<JsonObject> blocks = new ArrayList<>();
        Event requested;  // named by the activation code of the latest login or registration
    }

    private static final class Event {
        int id;
        String title;
        String code;
        int priority;
        Date created;
        JsonObject theme;
        final JsonArray ticketCodes = new JsonArray();
    }

    private static final class Attendance {
        int id;
        Event event;
        final List<JsonObject> tickets = new ArrayList<>();
    }

    private static final class Mail {
        final String to;
        final String body;
        final String code;

        Mail(String to, String body, String code) {
            this.to = to;
            this.body = body;
            this.code = code;
        }
    }

    private BackendStandIn() {
    }

    // ---- public API for tests and the start example ----

    /** Starts on the loopback address and points the app's backend setting at it. */
    public static BackendStandIn start() throws IOException {
        SERVER_LOG.setLevel(Level.WARNING);
        final BackendStandIn backend = new BackendStandIn();
        backend.server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return backend.dispatch(request);
            }
        });
        backend.server.start(InetAddress.getLoopbackAddress(), 0);
        System.setProperty("heka.backend.url", backend.url());
        return backend;
    }

    /** The base address, without a trailing slash. */
    public String url() {
        String url = server.url("/").toString();
        return url.substring(0, url.length() - 1);
    }

    public void shutdown() {
        synchronized (this) {
            for (WebSocket socket : sockets) {
                socket.close(1001, "server shutdown");
            }
            sockets.clear();
        }
        try {
            server.shutdown();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** themeJson: a Theme JSON object or null (no theme); it gets an id and updated_at if it has none. */
    public synchronized int addEvent(String title, String activationCode, int priority, String themeJson) {
        if (events.containsKey(activationCode)) {
            throw new IllegalArgumentException("Activation code in use: " + activationCode);
        }
        Event event = new Event();
        event.id = ++lastId;
        event.title = title;
        event.code = activationCode;
        event.priority = priority;
        event.created = new Date();
        if (themeJson != null) {
            event.theme = parse(themeJson);
            if (!event.theme.has("id")) event.theme.addProperty("id", event.id);
            if (!event.theme.has("updated_at")) event.theme.addProperty("updated_at", date(event.created));
        }
        events.put(activationCode, event);
        return event.id;
    }

    public synchronized int addTicketCode(String activationCode, String code, String name, String descr, int value,
                                          int max, int throttleMinutes, int dailyMax, String boosters,
                                          String twitterHandle, String twitterHashtag) {
        Event event = event(activationCode);
        JsonObject ticketCode = new JsonObject();
        ticketCode.addProperty("id", ++lastId);
        ticketCode.addProperty("code", code);
        ticketCode.addProperty("name", name);
        ticketCode.addProperty("descr", descr);
        ticketCode.addProperty("value", value);
        ticketCode.addProperty("max", max);
        ticketCode.addProperty("throttle_minutes", throttleMinutes);
        ticketCode.addProperty("daily_max", dailyMax);
        ticketCode.addProperty("boosters", boosters);
        ticketCode.addProperty("twitter_handle", twitterHandle);
        ticketCode.addProperty("twitter_hashtag", twitterHashtag);
        event.ticketCodes.add(ticketCode);
        return lastId;
    }

    /** activationCode null: the account has no attendance yet. */
    public synchronized int addUser(String email, String password, String nickName, String group,
                                    String activationCode) {
        if (accounts.containsKey(key(email))) {
            throw new IllegalArgumentException("Email taken: " + email);
        }
        Event event = activationCode == null ? null : event(activationCode);
        Account account = newAccount(email, password);
        account.profile.addProperty("nick_name", nickName);
        account.profile.addProperty("group", group);
        if (event != null) attend(account, event);
        return account.id;
    }

    /** A step block of count steps (duration 0) from start, as if the user's tracker had sent it. */
    public synchronized void addSteps(String email, Date start, int count) {
        JsonObject block = new JsonObject();
        block.addProperty("id", ++lastId);
        block.addProperty("start", date(start));
        block.addProperty("count", count);
        block.addProperty("duration", 0);
        account(email).blocks.add(block);
    }

    /** The access token that the sign-in service hands the app for this email. */
    public synchronized String accessTokenFor(String email) {
        for (Map.Entry<String, String> entry : accessTokens.entrySet()) {
            if (key(entry.getValue()).equals(key(email))) return entry.getKey();
        }
        String token = token();
        accessTokens.put(token, email);
        return token;
    }

    /** Body of the newest mail to this address, or null. */
    public synchronized String lastMailTo(String email) {
        Mail mail = lastMail(email);
        return mail == null ? null : mail.body;
    }

    /** The code (reset code or activation code) in the newest mail to this address, or null. */
    public synchronized String lastCodeSentTo(String email) {
        Mail mail = lastMail(email);
        return mail == null ? null : mail.code;
    }

    public synchronized void pushMessage(String title, String body) {
        JsonObject message = new JsonObject();
        message.addProperty("id", ++lastId);
        message.addProperty("title", title);
        message.addProperty("body", body);
        message.addProperty("created_at", date(new Date()));
        String frame = wrap("message", message).toString();
        for (WebSocket socket : sockets) {
            socket.send(frame);
        }
    }

    public synchronized int openSockets() {
        return sockets.size();
    }

    /** The user JSON the server answers with, or null for an unknown email. */
    public synchronized JsonObject user(String email) {
        Account account = accounts.get(key(email));
        return account == null ? null : copy(userJson(account));
    }

    public synchronized List<JsonObject> tickets(String email) {
        Attendance attendance = account(email).attendance;
        return attendance == null ? new ArrayList<JsonObject>() : copies(attendance.tickets);
    }

    public synchronized List<JsonObject> stepsBlocks(String email) {
        return copies(account(email).blocks);
    }

    /** The paired device, or null. */
    public synchronized JsonObject device(String email) {
        JsonObject device = account(email).device;
        return device == null ? null : copy(device);
    }

    // ---- the wire ----

    private synchronized MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        List<String> segments = url.pathSegments();
        String route = request.getMethod() + " " + url.encodedPath();
        if (route.equals("GET /messages")) {
            return new MockResponse().withWebSocketUpgrade(new SocketListener());
        }
        try {
            JsonObject body = request.getBodySize() > 0 ? parse(request.getBody().readUtf8()) : new JsonObject();
            switch (route) {
                case "POST /session": return login(body.getAsJsonObject("user"));
                case "POST /users": return register(body.getAsJsonObject("user"));
                case "GET /events": return ok("events", eventList());
                case "POST /password_resets": return mailResetCode(str(body, "email"));
                case "PUT /password_resets": return resetPassword(body);
                default: break;
            }
            if (request.getMethod().equals("GET") && segments.size() == 2 && segments.get(0).equals("themes")) {
                Event event = events.get(segments.get(1));
                if (event == null || event.theme == null) return error(404, "No theme for this code");
                return ok("theme", event.theme);
            }
            Account me = sessions.get(sessionCookie(request));
            if (me == null) return error(401, "Please log in");
            switch (route) {
                case "POST /users/activate": return activate(me, str(body.getAsJsonObject("user"), "activation_code"));
                case "POST /users/activation_code": return mailActivationCode(me);
                case "POST /analyze_qr": return personalRank(me, str(body, "code"));
                case "POST /tickets": return createTicket(me, body.getAsJsonObject("ticket"));
                case "GET /steps_blocks": return ok("steps_blocks", array(me.blocks));
                case "POST /steps_blocks": return createStepsBlock(me, body.getAsJsonObject("steps_block"));
                case "PUT /devices": return pairDevice(me, body.getAsJsonObject("device"));
                case "GET /rankings": return ok("rankings", rankings(me, false));
                case "GET /group_rankings": return ok("rankings", rankings(me, true));
                default: break;
            }
            if (request.getMethod().equals("PUT") && segments.size() == 2 && segments.get(0).equals("users")) {
                return update(me, segments.get(1), body.getAsJsonObject("user"));
            }
            return error(404, "Not found");
        } catch (RuntimeException e) {  // a body that is not the JSON the call takes
            return error(400, "Bad request");
        }
    }

    private MockResponse login(JsonObject user) {
        Account account;
        String token = str(user, "access_token");
        if (token != null) {
            String email = accessTokens.get(token);
            if (email == null) return error(403, "Invalid access token");
            account = accounts.get(key(email));
            if (account == null) account = newAccount(email, null);
        } else {
            account = accounts.get(key(str(user, "email")));
            if (account == null || account.password == null || !account.password.equals(str(user, "password"))) {
                return error(403, "Invalid email or password");
            }
        }
        remember(account, str(user, "activation_code"));
        return withSession(account, ok("user", userJson(account)));
    }

    private MockResponse register(JsonObject user) {
        String email = str(user, "email");
        String password = str(user, "password");
        if (blank(email) || blank(password)) return error(422, "Email and password are required");
        if (accounts.containsKey(key(email))) return error(422, "Email has already been taken");
        Account account = newAccount(email.trim(), password);
        copyFields(user, account.profile, PROFILE);
        remember(account, str(user, "activation_code"));
        return withSession(account, ok("user", userJson(account)));
    }

    private MockResponse update(Account me, String id, JsonObject user) {
        if (!id.equals(String.valueOf(me.id))) return error(404, "Unknown user");
        String email = str(user, "email");
        if (!blank(email) && !key(email).equals(key(me.email))) {
            if (accounts.containsKey(key(email))) return error(422, "Email has already been taken");
            accounts.remove(key(me.email));
            me.email = email.trim();
            accounts.put(key(me.email), me);
        }
        if (!blank(str(user, "password"))) me.password = str(user, "password");
        copyFields(user, me.profile, PROFILE);
        return ok("user", userJson(me));
    }

    private MockResponse activate(Account me, String code) {
        Event event = code == null ? null : events.get(code.trim());
        if (event == null) return error(404, "Unknown activation code");
        attend(me, event);
        return ok("user", userJson(me));
    }

    private MockResponse mailActivationCode(Account me) {
        Event event = me.requested != null ? me.requested : me.attendance != null ? me.attendance.event : null;
        if (event == null) return error(404, "No event to send an activation code for");
        mail(me.email, "Your activation code for " + event.title + " is " + event.code, event.code);
        return ok();
    }

    private MockResponse mailResetCode(String email) {
        Account account = accounts.get(key(email));
        if (account == null) return error(401, "Unknown email");
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        resetCodes.put(key(email), code);
        mail(account.email, "Your password reset code is " + code, code);
        return ok();
    }

    private MockResponse resetPassword(JsonObject reset) {
        String email = key(str(reset, "email"));
        String code = str(reset, "token");
        String password = str(reset, "password");
        Account account = accounts.get(email);
        if (account == null) return error(401, "Unknown email");
        if (code == null || !code.trim().equals(resetCodes.get(email))) return error(422, "Invalid reset code");
        if (blank(password) || !password.equals(str(reset, "password_confirmation"))) {
            return error(422, "Passwords do not match");
        }
        account.password = password;
        resetCodes.remove(email);
        return ok();
    }

    private MockResponse createTicket(Account me, JsonObject ticket) {
        if (me.attendance == null) return error(404, "No active attendance");
        if (ticketCode(me.attendance.event, ticket) == null) return error(404, "Unknown ticket code");
        JsonObject stored = new JsonObject();
        stored.addProperty("id", ++lastId);
        copyFields(ticket, stored, "grant_time", "value", "booster", "ticket_code_id");
        me.attendance.tickets.add(stored);
        return ok("ticket", stored);
    }

    private MockResponse createStepsBlock(Account me, JsonObject block) {
        JsonObject stored = new JsonObject();
        stored.addProperty("id", ++lastId);
        copyFields(block, stored, "start", "count", "duration");
        stored.get("count").getAsInt();  // a block without a count is a bad request
        me.blocks.add(stored);
        return ok("steps_block", stored);
    }

    private MockResponse pairDevice(Account me, JsonObject device) {
        if (me.device == null || !Objects.equals(str(me.device, "address"), str(device, "address"))) {
            me.device = new JsonObject();  // another band: a new pairing
            me.device.addProperty("id", ++lastId);
        }
        copyFields(device, me.device, DEVICE);
        return ok("device", me.device);
    }

    private MockResponse personalRank(Account me, String code) {
        if (!RANK_CODE.equals(code) || me.attendance == null) return error(404, "Unknown code");
        List<Map.Entry<Object, Integer>> standings = standings(me, false);
        int index = 0;
        while (standings.get(index).getKey() != me) index++;
        JsonObject rank = new JsonObject();
        rank.addProperty("rank", rank(standings, index));
        rank.addProperty("total", steps(me));
        return ok("rank", rank);
    }

    private JsonArray rankings(Account me, boolean groups) {
        List<Map.Entry<Object, Integer>> standings = standings(me, groups);
        JsonArray rankings = new JsonArray();
        for (int i = 0; i < standings.size(); i++) {
            Object who = standings.get(i).getKey();
            JsonObject ranking = new JsonObject();
            ranking.addProperty("rank", rank(standings, i));
            ranking.addProperty("name", groups ? (String) who : name((Account) who));
            ranking.addProperty("step_count", standings.get(i).getValue());
            rankings.add(ranking);
        }
        return rankings;
    }

    /** Users (or groups) of the session user's event with their steps, most steps first. */
    private List<Map.Entry<Object, Integer>> standings(Account me, boolean groups) {
        Map<Object, Integer> totals = new LinkedHashMap<>();
        for (Account account : accounts.values()) {
            if (me.attendance == null || account.attendance == null
                    || account.attendance.event != me.attendance.event) continue;
            Object who = groups ? str(account.profile, "group") : account;
            if (who == null || who.equals("")) continue;
            Integer total = totals.get(who);
            totals.put(who, (total == null ? 0 : total) + steps(account));
        }
        List<Map.Entry<Object, Integer>> standings = new ArrayList<>(totals.entrySet());
        standings.sort((a, b) -> b.getValue() - a.getValue());
        return standings;
    }

    /** Ties share the better rank: 1, 2, 2, 4. */
    private static int rank(List<Map.Entry<Object, Integer>> standings, int index) {
        while (index > 0 && standings.get(index - 1).getValue().equals(standings.get(index).getValue())) index--;
        return index + 1;
    }

    private WebSocket remove(WebSocket socket) {
        synchronized (this) {
            sockets.remove(socket);
        }
        return socket;
    }

    private final class SocketListener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            synchronized (BackendStandIn.this) {
                sockets.add(webSocket);
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            remove(webSocket).close(1000, null);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            remove(webSocket);
        }
    }

    // ---- records and JSON ----

    private Account newAccount(String email, String password) {
        Account account = new Account();
        account.id = ++lastId;
        account.email = email;
        account.password = password;
        accounts.put(key(email), account);
        return account;
    }

    private Account account(String email) {
        Account account = accounts.get(key(email));
        if (account == null) throw new IllegalArgumentException("No account for " + email);
        return account;
    }

    private Event event(String activationCode) {
        Event event = events.get(activationCode);
        if (event == null) throw new IllegalArgumentException("No event with activation code " + activationCode);
        return event;
    }

    private void remember(Account account, String activationCode) {
        Event event = activationCode == null ? null : events.get(activationCode);
        if (event != null) account.requested = event;
    }

    /** Keeps the attendance (and its tickets) when the account already attends this event. */
    private void attend(Account account, Event event) {
        if (account.attendance == null || account.attendance.event != event) {
            account.attendance = new Attendance();
            account.attendance.id = ++lastId;
            account.attendance.event = event;
        }
    }

    private void mail(String to, String body, String code) {
        outbox.add(new Mail(to, body, code));
    }

    private Mail lastMail(String email) {
        for (int i = outbox.size() - 1; i >= 0; i--) {
            if (key(outbox.get(i).to).equals(key(email))) return outbox.get(i);
        }
        return null;
    }

    private MockResponse withSession(Account account, MockResponse response) {
        String token = token();
        sessions.put(token, account);
        return response.addHeader("Set-Cookie", "session=" + token + "; Path=/");
    }

    private static String sessionCookie(RecordedRequest request) {
        String header = request.getHeader("Cookie");
        if (header != null) {
            for (String cookie : header.split(";")) {
                if (cookie.trim().startsWith("session=")) return cookie.trim().substring("session=".length());
            }
        }
        return null;
    }

    private static int steps(Account account) {
        int steps = 0;
        for (JsonObject block : account.blocks) {
            steps += block.get("count").getAsInt();
        }
        return steps;
    }

    private static String name(Account account) {
        String nickName = str(account.profile, "nick_name");
        int at = account.email.indexOf('@');
        return !blank(nickName) ? nickName : at > 0 ? account.email.substring(0, at) : account.email;
    }

    private JsonObject userJson(Account account) {
        JsonObject user = new JsonObject();
        user.addProperty("id", account.id);
        user.addProperty("email", account.email);
        for (String field : PROFILE) {
            user.add(field, account.profile.has(field) ? account.profile.get(field) : JsonNull.INSTANCE);
        }
        user.addProperty("step_count", steps(account));
        JsonObject attendance = null;
        if (account.attendance != null) {
            attendance = new JsonObject();
            attendance.addProperty("id", account.attendance.id);
            attendance.add("event", eventJson(account.attendance.event));
            attendance.add("ticket_list", array(account.attendance.tickets));
        }
        user.add("active_attendance", attendance);
        user.add("paired_device", account.device);
        return user;
    }

    private JsonArray eventList() {
        JsonArray list = new JsonArray();
        for (Event event : events.values()) {
            list.add(eventJson(event));
        }
        return list;
    }

    private static JsonObject eventJson(Event event) {
        JsonObject json = new JsonObject();
        json.addProperty("id", event.id);
        json.addProperty("title", event.title);
        json.addProperty("activation_code", event.code);
        json.addProperty("priority", event.priority);
        json.addProperty("event_start", date(event.created));
        json.addProperty("start_time", date(event.created));
        json.add("ticket_code_list", event.ticketCodes);
        return json;
    }

    private static MockResponse ok(String key, JsonElement value) {
        return json(200, wrap(key, value));
    }

    private static MockResponse ok() {
        return json(200, new JsonObject());
    }

    private static MockResponse error(int status, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("message", message);
        return json(status, body);
    }

    private static MockResponse json(int status, JsonObject body) {
        return new MockResponse().setResponseCode(status)
                .setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(body.toString());
    }

    private static JsonObject wrap(String key, JsonElement value) {
        JsonObject wrapper = new JsonObject();
        wrapper.add(key, value);
        return wrapper;
    }

    private static JsonArray array(List<JsonObject> items) {
        JsonArray array = new JsonArray();
        for (JsonObject item : items) {
            array.add(item);
        }
        return array;
    }

    private static void copyFields(JsonObject from, JsonObject to, String... fields) {
        for (String field : fields) {
            if (from.has(field)) to.add(field, from.get(field));
        }
    }

    private static JsonObject parse(String json) {
        return new JsonParser().parse(json).getAsJsonObject();
    }

    private static JsonObject copy(JsonObject json) {
        return parse(json.toString());
    }

    private static List<JsonObject> copies(List<JsonObject> items) {
        List<JsonObject> copies = new ArrayList<>();
        for (JsonObject item : items) {
            copies.add(copy(item));
        }
        return copies;
    }

    /** The event's ticket code that the ticket names by ticket_code_id, or null. */
    private static JsonObject ticketCode(Event event, JsonObject ticket) {
        String id = str(ticket, "ticket_code_id");
        for (JsonElement code : event.ticketCodes) {
            if (code.getAsJsonObject().get("id").getAsString().equals(id)) {
                return code.getAsJsonObject();
            }
        }
        return null;
    }

    private static String str(JsonObject json, String field) {
        return json == null || !json.has(field) || json.get(field).isJsonNull() ? null : json.get(field).getAsString();
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String key(String email) {
        return email == null ? null : email.trim().toLowerCase(Locale.ROOT);
    }

    private String token() {
        return new BigInteger(130, random).toString(32);
    }

    private static String date(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
