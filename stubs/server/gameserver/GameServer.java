/*
 * Stand-in for the game's web API, which can't be had here. It answers the form POSTs of the
 * app's retrofit/API.java on 127.0.0.1 with {"status":1|0,"message":…,"data":…}, keeps accounts,
 * points and streaks in memory, and asks questions about the sold domains in sold-domains.csv
 * beside it. It has no mail: reset codes are written to its log.
 */
package gameserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GameServer {

    private static final long RESET_CODE_LIFETIME_MILLIS = 15 * 60 * 1000;

    private static class User {
        String id, name, email, password, passHash, joinDate, resetCode;
        long codeExpires;
        int gamePoints, currentStreak, longestStreak;
    }

    private static class SoldDomain {
        String questionId, domain, venue, closed;
        long price;
    }

    private final String key;
    private final HttpServer server;
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, SoldDomain> domains = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new Gson();

    /**
     * Serves on 127.0.0.1 at the given port and accepts only the given key.
     */
    public GameServer(String key, int port) throws IOException {
        this.key = key;
        for (String line : Files.readAllLines(Paths.get("stubs/server/gameserver/sold-domains.csv"))) {
            String[] f = line.split(",");
            SoldDomain d = new SoldDomain();
            d.questionId = f[0];
            d.domain = f[1];
            d.venue = f[2];
            d.closed = f[3];
            d.price = Long.parseLong(f[4]);
            domains.put(d.questionId, d);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/game/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** From now on answers the given path with HTTP 500 and no body, as a failing server would. */
    public void fail(String path) {
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
    }

    /** The code last sent to this email, as its owner would read it in the mail. */
    public synchronized String resetCode(String email) {
        User user = users.get(email);
        return user == null ? null : user.resetCode;
    }

    /** The number of zeros of the price the domain sold for: its digits less one. */
    public synchronized String correctAnswer(String domain) {
        for (SoldDomain d : domains.values()) {
            if (d.domain.equals(domain)) return String.valueOf(Long.toString(d.price).length() - 1);
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        Map<String, Object> reply;
        synchronized (this) {
            reply = reply(exchange.getRequestURI().getPath(), form);
        }
        byte[] json = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, json.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(json);
        }
    }

    private Map<String, Object> reply(String path, Map<String, String> form) {
        if (!key.equals(form.get("key"))) return refuse("Invalid API key.");
        switch (path) {
            case "/game/registration": return register(form);
            case "/game/authentication": return authenticate(form);
            case "/game/password": return form.containsKey("resetCode") ? resetPassword(form) : sendResetCode(form);
            case "/game/gameTypes": return ok("ok", List.of(gameType()));
            case "/game/question": return question(form);
            case "/game/answer": return answer(form);
            case "/game/userStats": return userStats(form);
            default: return refuse("Unknown request.");
        }
    }

    private Map<String, Object> register(Map<String, String> form) {
        String name = form.getOrDefault("fullName", ""), email = form.getOrDefault("email", "");
        String password = form.getOrDefault("password", "");
        if (name.isEmpty() || email.isEmpty() || password.isEmpty()) return refuse("All fields are required.");
        if (!password.equals(form.get("confirmPassword"))) return refuse("Passwords must match.");
        if (users.containsKey(email)) return refuse("This email is already registered.");
        User user = new User();
        user.id = String.valueOf(users.size() + 1);
        user.name = name;
        user.email = email;
        setPassword(user, password);
        user.joinDate = LocalDate.now().toString();
        users.put(email, user);
        return ok("Registration successful.", userInfo(user));
    }

    private Map<String, Object> authenticate(Map<String, String> form) {
        User user = users.get(form.get("email"));
        if (user == null || !user.password.equals(form.get("password"))) return refuse("Wrong email or password.");
        return ok("Login successful.", userInfo(user));
    }

    private Map<String, Object> sendResetCode(Map<String, String> form) {
        User user = users.get(form.get("email"));
        if (user == null) return refuse("No account uses this email.");
        user.resetCode = String.format("%06d", random.nextInt(1000000));
        user.codeExpires = System.currentTimeMillis() + RESET_CODE_LIFETIME_MILLIS;
        System.out.println("GameServer: reset code for " + user.email + ": " + user.resetCode);
        return ok("A reset code was sent to " + user.email + ".", null);
    }

    private Map<String, Object> resetPassword(Map<String, String> form) {
        User user = users.get(form.get("email"));
        String password = form.getOrDefault("password", "");
        if (user == null || user.resetCode == null || !user.resetCode.equals(form.get("resetCode"))
                || System.currentTimeMillis() > user.codeExpires) {
            return refuse("The reset code is wrong or has expired.");
        }
        if (!password.equals(form.get("confirmPassword"))) return refuse("Passwords must match.");
        if (password.length() < 8) return refuse("Password is too short (8+).");
        setPassword(user, password);
        user.resetCode = null;
        return ok("Your password was changed.", userInfo(user));
    }

    private Map<String, Object> question(Map<String, String> form) {
        if (player(form) == null) return refuse("Wrong email or password.");
        List<SoldDomain> all = new ArrayList<>(domains.values());
        SoldDomain d = all.get(random.nextInt(all.size()));
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("questionId", d.questionId);
        data.put("domain", d.domain);
        data.put("venue", d.venue);
        data.put("closed", d.closed);
        return ok("ok", data);
    }

    private Map<String, Object> answer(Map<String, String> form) {
        User user = player(form);
        if (user == null) return refuse("Wrong email or password.");
        SoldDomain d = domains.get(form.get("questionId"));
        if (d == null) return refuse("Unknown question.");
        Map<String, String> type = gameType();
        if (!type.get("id").equals(form.get("gameTypeId"))) return refuse("Unknown game type.");
        String correct = correctAnswer(d.domain);
        boolean right = correct.equals(form.get("userAnswer"));
        String points = type.get(right ? "pointsCorrect" : "pointsIncorrect");
        user.gamePoints += Integer.parseInt(points);
        user.currentStreak = right ? user.currentStreak + 1 : 0;
        user.longestStreak = Math.max(user.longestStreak, user.currentStreak);
        Map<String, String> data = stats(user);
        data.put("correctAnswer", correct);
        data.put("salePrice", String.format("$%,d", d.price));
        data.put("points", points);
        return ok("ok", data);
    }

    private Map<String, Object> userStats(Map<String, String> form) {
        User user = player(form);
        if (user == null) return refuse("Wrong email or password.");
        return ok("ok", stats(user));
    }

    /** The one game type: ten seconds a question, 10 points for a right answer, -5 for a wrong one. */
    private static Map<String, String> gameType() {
        Map<String, String> type = new LinkedHashMap<>();
        type.put("id", "1");
        type.put("name", "Classic");
        type.put("description", "Guess the zeros of the sale price before the time runs out.");
        type.put("timeLimitSeconds", "10");
        type.put("pointsCorrect", "10");
        type.put("pointsIncorrect", "-5");
        return type;
    }

    private User player(Map<String, String> form) {
        User user = users.get(form.get("email"));
        return user != null && user.passHash.equals(form.get("passHash")) ? user : null;
    }

    private Map<String, String> stats(User user) {
        int ranking = 1;
        for (User other : users.values()) {
            if (other.gamePoints > user.gamePoints) ranking++;
        }
        Map<String, String> data = new LinkedHashMap<>();
        data.put("gamePoints", String.valueOf(user.gamePoints));
        data.put("currentStreak", String.valueOf(user.currentStreak));
        data.put("longestStreak", String.valueOf(user.longestStreak));
        data.put("ranking", String.valueOf(ranking));
        return data;
    }

    private static Map<String, String> userInfo(User user) {
        Map<String, String> data = new LinkedHashMap<>();
        data.put("id", user.id);
        data.put("name", user.name);
        data.put("email", user.email);
        data.put("passHash", user.passHash);
        data.put("gamePoints", String.valueOf(user.gamePoints));
        data.put("gameStreak", String.valueOf(user.currentStreak));
        data.put("joinDate", user.joinDate);
        return data;
    }

    private static void setPassword(User user, String password) {
        user.password = password;
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            user.passHash = hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, Object> ok(String message, Object data) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("status", 1);
        reply.put("message", message);
        reply.put("data", data);
        return reply;
    }

    private static Map<String, Object> refuse(String message) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("status", 0);
        reply.put("message", message);
        return reply;
    }
}
