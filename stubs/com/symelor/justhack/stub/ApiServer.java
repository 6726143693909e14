// Stands in for the app's API server (the api.*.example hosts): a small in-memory HTTP server on
// 127.0.0.1 for runs and tests.
package com.symelor.justhack.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.symelor.justhack.core.ApiRequestBuilder;
import com.symelor.justhack.core.Event;
import com.symelor.justhack.core.Hashing;
import com.symelor.justhack.util.CommissionCalculator;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The API server stand-in. Every answer is HTTP 200 JSON, {"status":1,"data":{...}} or
 * {"status":0,"error":{"code":N,"description":"..."}}. The game's numbers come from
 * CommissionCalculator; the server's own rules:
 * - a new account starts with 10,000.00; a token lasts 30 days (setTokenLifetime); lists are
 *   pages of 10 rows; /api/users/random answers up to 10 other users who have a code;
 * - a profile update needs a name of 3 to 25 characters and a code of 3 to 9 distinct dots within
 *   the balance's maximum;
 * - strength is 10 per dot of the pattern; a user's code, as a viewer gets it, is
 *   encrypt(hash(HASH_SALT + pattern + HASH_PEPPER + viewer's token));
 * - /api/user and /api/tip charge the viewer the commission on the target's balance (301 when the
 *   viewer's balance is smaller); /api/tip answers the first `count` dots of the pattern in `tip`;
 * - /api/access with the right code moves the target's whole balance to the viewer and marks the
 *   target hacked ("1") until they save a new code; the `balance` it is sent is not used;
 * - bonus: 1,000.00 per watched ad, 5 a day (UTC, then 322), refused (311) while hacked;
 * - access is sent "code/=/hash(code + HASH_SALT + input hash + HASH_PEPPER)/=/pattern";
 * - a purchase credits the pack's amount plus its 10% bonus;
 * - friendship action 1 asks, or agrees when asked, any other removes; status as the viewer
 *   sees it: 0 none, 1 friends, 2 asked me, 3 I asked;
 * - history rows (newest first): userId/name of the other user (self for bonus and purchase),
 *   balance the signed amount, status 1 hacked a user, 2 was hacked, 3 commission, 4 tip,
 *   5 bonus, 6 purchase.
 */
public class ApiServer {

    private static final BigDecimal START_BALANCE = new BigDecimal("10000.00");
    private static final BigDecimal BONUS = new BigDecimal("1000.00");
    private static final int LIMIT = 10;
    private static final String[] SKUS = {"500.000", "3.000.000", "10.000.000", "50.000.000",
            "150.000.000", "350.000.000", "1.000.000.000"};
    private static final long[] SKU_AMOUNTS = {500000L, 3000000L, 10000000L, 50000000L,
            150000000L, 350000000L, 1000000000L};

    private static class Account {
        String id, name, email, password, pattern, created, updated, bonusDay;
        BigDecimal balance;
        boolean hacked;
        int bonusCount;
    }

    private static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String description) {
            super(description);
            this.code = code;
        }
    }

    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final HttpServer server;
    private final Map<String, Account> users = new LinkedHashMap<>();
    private final Map<String, String> tokenUsers = new HashMap<>();
    private final Map<String, Long> tokenExpires = new HashMap<>();
    /** "a|b" -> 1 friends (both ways), 3 a asked b. */
    private final Map<String, Integer> links = new HashMap<>();
    private final Map<String, List<JsonObject>> history = new HashMap<>();
    private long tokenLifetime = 30L * 24 * 60 * 60 * 1000;
    private int bonusLimit = 5;
    private int failCode;
    /** The token of the request being answered: codes are encrypted for it. */
    private String requestToken;
    private int nextId = 1;

    public ApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    // ---- set-up for tests ----

    /** Adds a registered user (pattern may be null) and returns the user id. */
    public synchronized String addUser(String name, String email, String password, String pattern, String balance) {
        Account a = newAccount(name, email, password);
        a.pattern = pattern;
        a.balance = new BigDecimal(balance).setScale(2);
        return a.id;
    }

    public synchronized String findUserId(String email) {
        Account a = byEmail(email);
        return a == null ? null : a.id;
    }

    public synchronized void setBalance(String userId, String balance) {
        users.get(userId).balance = new BigDecimal(balance).setScale(2);
    }

    public synchronized String getBalance(String userId) {
        return users.get(userId).balance.toPlainString();
    }

    public synchronized String getPattern(String userId) {
        return users.get(userId).pattern;
    }

    public synchronized boolean isHacked(String userId) {
        return users.get(userId).hacked;
    }

    public synchronized void setHacked(String userId, boolean hacked) {
        users.get(userId).hacked = hacked;
    }

    public synchronized void makeFriends(String userId, String otherId) {
        links.put(userId + "|" + otherId, 1);
        links.put(otherId + "|" + userId, 1);
    }

    /** fromId asks toId for friendship. */
    public synchronized void askFriendship(String fromId, String toId) {
        links.put(fromId + "|" + toId, 3);
    }

    public synchronized int getFriendStatus(String viewerId, String userId) {
        return status(viewerId, userId);
    }

    /** Writes a history row for userId about otherId, as the endpoints do (status as above). */
    public synchronized void addHistory(String userId, String otherId, String amount, int status) {
        addRow(users.get(userId), users.get(otherId), new BigDecimal(amount), status);
    }

    /** Issues a token for the user and returns it as the app stores it (Token JSON). */
    public synchronized String issueToken(String userId) {
        return gson.toJson(tokenJson(newToken(userId)));
    }

    /** Makes every token of the user expire now; they are then answered with 308. */
    public synchronized void expireUserTokens(String userId) {
        for (Map.Entry<String, String> entry : tokenUsers.entrySet()) {
            if (entry.getValue().equals(userId)) {
                tokenExpires.put(entry.getKey(), System.currentTimeMillis() - 1000);
            }
        }
    }

    public synchronized void setTokenLifetime(long millis) {
        tokenLifetime = millis;
    }

    public synchronized void setBonusLimit(int limit) {
        bonusLimit = limit;
    }

    /** Answers the next request with this error code. */
    public synchronized void failNext(int code) {
        failCode = code;
    }

    // ---- HTTP ----

    private synchronized void handle(HttpExchange exchange) throws IOException {
        JsonObject answer = new JsonObject();
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonElement parsed = body.isEmpty() ? null : JsonParser.parseString(body);
            JsonObject req = parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
            requestToken = str(req, "token");
            if (failCode != 0) {
                int code = failCode;
                failCode = 0;
                throw new Fail(code, "Test error");
            }
            answer.add("data", dispatch(exchange.getRequestURI().getPath(), req));
            answer.addProperty("status", 1);
        } catch (Fail f) {
            answer = error(f.code, f.getMessage());
        } catch (RuntimeException e) {
            answer = error(Event.REQUEST_ERROR_VALID, Event.REQUEST_ERROR_VALID_MESSAGE);
        }
        byte[] bytes = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject error(int code, String description) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("description", description);
        JsonObject answer = new JsonObject();
        answer.addProperty("status", 0);
        answer.add("error", error);
        return answer;
    }

    private JsonObject dispatch(String path, JsonObject req) {
        switch (path) {
            case "/api/signin": {
                Account a = byEmail(str(req, "email"));
                if (a == null || a.password == null || !a.password.equals(str(req, "password"))) {
                    throw new Fail(Event.REQUEST_ERROR_EMAIL_PASSWORD, Event.REQUEST_ERROR_EMAIL_PASSWORD_MESSAGE);
                }
                return signedIn(a);
            }
            case "/api/signup": {
                String name = str(req, "name"), email = str(req, "email"), password = str(req, "password");
                if (name == null || email == null || password == null || name.isEmpty() || !email.contains("@") || password.isEmpty()) {
                    throw new Fail(Event.REQUEST_ERROR_VALID, Event.REQUEST_ERROR_VALID_MESSAGE);
                }
                if (byEmail(email) != null) {
                    throw new Fail(Event.REQUEST_ERROR_USER_REGISTERED, Event.REQUEST_ERROR_REGISTER_EMAIL_MESSAGE);
                }
                return signedIn(newAccount(name, email, password));
            }
            case "/api/forgot":
                if (byEmail(str(req, "email")) == null) {
                    throw new Fail(Event.REQUEST_ERROR_FORGOT_EMAIL, Event.REQUEST_ERROR_FORGOT_EMAIL_MESSAGE);
                }
                return ok();
            case "/api/google/signin": {
                String email = str(req, "email"), name = str(req, "name");
                if (email == null || !email.contains("@")) {
                    throw new Fail(Event.REQUEST_ERROR_VALID, Event.REQUEST_ERROR_VALID_MESSAGE);
                }
                Account a = byEmail(email);
                return signedIn(a != null ? a : newAccount(name != null ? name : email, email, null));
            }
            case "/api/profile":
                return userData(auth(req), null);
            case "/api/profile/update":
                return updateProfile(auth(req), req);
            case "/api/users/random":
                return randomUsers(auth(req));
            case "/api/users":
                return rating(auth(req), integer(req, "page", 1), integer(req, "order", 0));
            case "/api/users/search":
                return search(auth(req), str(req, "query"));
            case "/api/friends":
                return friends(auth(req), integer(req, "page", 1));
            case "/api/friends/friendship":
                return friendship(auth(req), req);
            case "/api/history":
                return historyPage(auth(req), integer(req, "page", 1));
            case "/api/bonus":
                return bonus(auth(req));
            case "/api/user":
                return targetUser(auth(req), req);
            case "/api/access":
                return access(auth(req), req);
            case "/api/tip":
                return tip(auth(req), req);
            case "/api/purchase":
                return purchase(auth(req), str(req, "sku"));
            default:
                throw new Fail(Event.REQUEST_ERROR_404, Event.REQUEST_ERROR_404_MESSAGE);
        }
    }

    // ---- endpoints ----

    private JsonObject updateProfile(Account me, JsonObject req) {
        String name = str(req, "name"), code = str(req, "code");
        if (name == null || name.length() < 3 || name.length() > 25) {
            throw new Fail(Event.REQUEST_ERROR_VALID, "Name must have 3 to 25 characters");
        }
        if (code == null || !code.matches("[0-8]{3,9}") || code.chars().distinct().count() != code.length()
                || code.length() > CommissionCalculator.getPasswordLength(me.balance)) {
            throw new Fail(Event.REQUEST_ERROR_VALID, "Code is not valid for your balance");
        }
        me.name = name;
        me.pattern = code;
        me.hacked = false;
        me.updated = now();
        return userData(me, null);
    }

    private JsonObject randomUsers(Account me) {
        List<Account> others = new ArrayList<>();
        for (Account a : users.values()) {
            if (a != me && a.pattern != null) {
                others.add(a);
            }
        }
        Collections.shuffle(others);
        List<Account> shown = others.subList(0, Math.min(LIMIT, others.size()));
        return paged("users", usersJson(shown, me), 1, shown.size());
    }

    private JsonObject rating(Account me, int page, int order) {
        List<Account> all = new ArrayList<>(users.values());
        Comparator<Account> byBalance = Comparator.comparing(a -> a.balance);
        all.sort(order == 1 ? byBalance : byBalance.reversed());
        return userPage(me, all, page);
    }

    private JsonObject search(Account me, String query) {
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        List<Account> found = new ArrayList<>();
        for (Account a : users.values()) {
            if (a != me && (a.name.toLowerCase(Locale.ROOT).contains(q) || a.email.toLowerCase(Locale.ROOT).contains(q))) {
                found.add(a);
            }
        }
        return paged("users", usersJson(found, me), 1, found.size());
    }

    private JsonObject friends(Account me, int page) {
        List<Account> list = new ArrayList<>();
        for (Account a : users.values()) {
            if (a != me && status(me.id, a.id) != 0) {
                list.add(a);
            }
        }
        return userPage(me, list, page);
    }

    private JsonObject friendship(Account me, JsonObject req) {
        Account other = target(me, req);
        int status = status(me.id, other.id);
        if (integer(req, "action", 0) == 1) {
            if (status == 0) {
                askFriendship(me.id, other.id);
            } else if (status == 2) {
                makeFriends(me.id, other.id);
            }
        } else {
            links.remove(me.id + "|" + other.id);
            links.remove(other.id + "|" + me.id);
        }
        return ok();
    }

    private JsonObject historyPage(Account me, int page) {
        List<JsonObject> rows = history.getOrDefault(me.id, new ArrayList<>());
        JsonArray list = new JsonArray();
        for (JsonObject row : pageOf(rows, page)) {
            list.add(row);
        }
        return paged("history", list, page, rows.size());
    }

    private JsonObject bonus(Account me) {
        if (me.hacked) {
            throw new Fail(Event.REQUEST_ERROR_BONUS, "Set a new code first");
        }
        String day = now().substring(0, 10);
        if (!day.equals(me.bonusDay)) {
            me.bonusDay = day;
            me.bonusCount = 0;
        }
        if (me.bonusCount >= bonusLimit) {
            throw new Fail(Event.REQUEST_ERROR_BONUS_LIMIT, "Bonus limit for today");
        }
        me.bonusCount++;
        me.balance = me.balance.add(BONUS);
        addRow(me, me, BONUS, 5);
        return userData(me, null);
    }

    private JsonObject targetUser(Account me, JsonObject req) {
        Account other = target(me, req);
        if (other.pattern != null) {
            charge(me, other, 3);
        }
        return userData(other, me);
    }

    private JsonObject tip(Account me, JsonObject req) {
        Account other = target(me, req);
        int count = integer(req, "count", 0);
        if (other.pattern == null || count < 1
                || count > CommissionCalculator.calculateTipCount(10 * other.pattern.length())) {
            throw new Fail(Event.REQUEST_ERROR_VALID, "No more tips for this code");
        }
        charge(me, other, 4);
        JsonObject data = userData(other, me);
        data.getAsJsonObject("user").addProperty("tip", other.pattern.substring(0, count));
        return data;
    }

    /** code is "sent code/=/hash(sent code + HASH_SALT + input hash + HASH_PEPPER)/=/pattern". */
    private JsonObject access(Account me, JsonObject req) {
        Account other = target(me, req);
        String[] parts = String.valueOf(str(req, "code")).split("/=/", -1);
        boolean granted = false;
        if (other.pattern != null && parts.length == 3 && parts[2].equals(other.pattern)) {
            String input = codeHash(parts[2]);
            granted = parts[0].equals(encrypt(input))
                    && parts[1].equals(Hashing.hash(parts[0] + ApiRequestBuilder.HASH_SALT + input + ApiRequestBuilder.HASH_PEPPER));
        }
        if (!granted) {
            throw new Fail(Event.REQUEST_ERROR_USER_ACCESS_DENIED, "Access denied");
        }
        BigDecimal amount = other.balance;
        other.balance = BigDecimal.ZERO.setScale(2);
        other.hacked = true;
        me.balance = me.balance.add(amount);
        addRow(me, other, amount, 1);
        addRow(other, me, amount.negate(), 2);
        return userData(other, me);
    }

    private JsonObject purchase(Account me, String sku) {
        for (int i = 0; i < SKUS.length; i++) {
            if (SKUS[i].equals(sku)) {
                // a pack gives its amount plus a 10% bonus, as BillingActivity lists them
                BigDecimal amount = BigDecimal.valueOf(SKU_AMOUNTS[i] + SKU_AMOUNTS[i] / 10).setScale(2);
                me.balance = me.balance.add(amount);
                addRow(me, me, amount, 6);
                return userData(me, null);
            }
        }
        throw new Fail(Event.REQUEST_ERROR_VALID, "Unknown product");
    }

    // ---- helpers ----

    private Account auth(JsonObject req) {
        String token = str(req, "token");
        Long expires = token == null ? null : tokenExpires.get(token);
        if (expires == null || !users.containsKey(tokenUsers.get(token))) {
            throw new Fail(Event.REQUEST_ERROR_TOKEN, Event.REQUEST_ERROR_TOKEN_MESSAGE);
        }
        if (expires < System.currentTimeMillis()) {
            throw new Fail(Event.REQUEST_ERROR_TOKEN_EXPIRED, Event.REQUEST_ERROR_TOKEN_EXPIRED_MESSAGE);
        }
        return users.get(tokenUsers.get(token));
    }

    /** The other user named by user_id: 300 when unknown, 302 when it is the caller. */
    private Account target(Account me, JsonObject req) {
        Account other = users.get(str(req, "user_id"));
        if (other == null) {
            throw new Fail(Event.REQUEST_ERROR_USER_NOT_FOUND, "User not found");
        }
        if (other == me) {
            throw new Fail(Event.REQUEST_ERROR_VALID, Event.REQUEST_ERROR_VALID_MESSAGE);
        }
        return other;
    }

    private void charge(Account me, Account other, int status) {
        BigDecimal commission = CommissionCalculator.getCommission(other.balance);
        if (me.balance.compareTo(commission) < 0) {
            throw new Fail(Event.REQUEST_ERROR_BALANCE_SMALL, Event.REQUEST_ERROR_BALANCE_SMALL_MESSAGE);
        }
        me.balance = me.balance.subtract(commission);
        addRow(me, other, commission.negate(), status);
    }

    private Account newAccount(String name, String email, String password) {
        Account a = new Account();
        a.id = String.valueOf(nextId++);
        a.name = name;
        a.email = email;
        a.password = password;
        a.balance = START_BALANCE;
        a.created = now();
        a.updated = a.created;
        users.put(a.id, a);
        return a;
    }

    private Account byEmail(String email) {
        for (Account a : users.values()) {
            if (a.email.equalsIgnoreCase(email)) {
                return a;
            }
        }
        return null;
    }

    private String newToken(String userId) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokenUsers.put(token, userId);
        tokenExpires.put(token, System.currentTimeMillis() + tokenLifetime);
        return token;
    }

    private JsonObject tokenJson(String token) {
        JsonObject o = new JsonObject();
        o.addProperty("token", token);
        o.addProperty("userId", tokenUsers.get(token));
        o.addProperty("expires", format(tokenExpires.get(token)));
        return o;
    }

    private JsonObject signedIn(Account a) {
        requestToken = newToken(a.id);
        JsonObject data = userData(a, null);
        data.add("token", tokenJson(requestToken));
        return data;
    }

    private int status(String viewerId, String userId) {
        Integer s = links.get(viewerId + "|" + userId);
        if (s != null) {
            return s;
        }
        return Integer.valueOf(3).equals(links.get(userId + "|" + viewerId)) ? 2 : 0;
    }

    /** A user as the viewer (null: the user themself) with this request's token sees it. */
    private JsonObject userJson(Account a, Account viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("userId", a.id);
        o.addProperty("name", a.name);
        o.addProperty("email", a.email);
        o.addProperty("balance", a.balance.toPlainString());
        o.addProperty("code", a.pattern == null ? null : encrypt(codeHash(a.pattern)));
        o.addProperty("strength", String.valueOf(a.pattern == null ? 0 : 10 * a.pattern.length()));
        o.addProperty("status", String.valueOf(viewer == null ? 0 : status(viewer.id, a.id)));
        o.addProperty("hacked", a.hacked ? "1" : "0");
        o.addProperty("adDisabled", (String) null);
        o.addProperty("tip", (String) null);
        o.addProperty("createdDate", a.created);
        o.addProperty("updatedDate", a.updated);
        return o;
    }

    /** The hash of a pattern that the code sent with this request's token stands for. */
    private String codeHash(String pattern) {
        return Hashing.hash(ApiRequestBuilder.HASH_SALT + pattern + ApiRequestBuilder.HASH_PEPPER + requestToken);
    }

    private JsonArray usersJson(List<Account> accounts, Account viewer) {
        JsonArray list = new JsonArray();
        for (Account a : accounts) {
            list.add(userJson(a, viewer));
        }
        return list;
    }

    private JsonObject userData(Account a, Account viewer) {
        JsonObject data = new JsonObject();
        data.add("user", userJson(a, viewer));
        return data;
    }

    private JsonObject userPage(Account me, List<Account> all, int page) {
        return paged("users", usersJson(pageOf(all, page), me), page, all.size());
    }

    /** The rows of the page (from 1) of LIMIT rows; none for a page outside the list. */
    private static <T> List<T> pageOf(List<T> all, int page) {
        int from = (page - 1) * LIMIT;
        return from < 0 || from >= all.size() ? new ArrayList<T>() : all.subList(from, Math.min(all.size(), page * LIMIT));
    }

    private JsonObject paged(String key, JsonArray list, int page, int count) {
        JsonObject data = new JsonObject();
        data.add(key, list);
        data.addProperty("page", page);
        data.addProperty("count", count);
        data.addProperty("limit", LIMIT);
        return data;
    }

    private void addRow(Account owner, Account other, BigDecimal amount, int status) {
        JsonObject row = new JsonObject();
        row.addProperty("userId", other.id);
        row.addProperty("name", other.name);
        row.addProperty("balance", amount.toPlainString());
        row.addProperty("status", String.valueOf(status));
        row.addProperty("createdDate", now());
        history.computeIfAbsent(owner.id, k -> new ArrayList<>()).add(0, row);
    }

    private JsonObject ok() {
        JsonObject data = new JsonObject();
        data.add("ok", new JsonObject());
        return data;
    }

    private String encrypt(String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(ApiRequestBuilder.DECRYPT_KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(ApiRequestBuilder.DECRYPT_IV.getBytes(StandardCharsets.UTF_8)));
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String str(JsonObject req, String name) {
        JsonElement value = req.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static int integer(JsonObject req, String name, int fallback) {
        JsonElement value = req.get(name);
        return value == null || value.isJsonNull() ? fallback : value.getAsInt();
    }

    private static String now() {
        return format(System.currentTimeMillis());
    }

    private static String format(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }
}
