/*
 * FIMO server stand-in. The app talks to its own REST server, which cannot be had, so this is a
 * small replacement for local runs and tests. It answers the endpoints under /app/ that the app
 * calls, computing every answer from what the app sent and from the in-memory state it keeps:
 * users (by phone and id), issued tokens, pending OTP codes, uploaded activity days, spent FIMOs,
 * referral codes, push tokens, sessions and last locations, plus uploaded files (in a temp folder).
 * Products come from a JSON data file; their images are served from the images/ folder beside it.
 * Nothing is persisted. No SMS is sent: the OTP code is printed to stdout instead.
 *
 * Start (JDK 17, from the repo root):
 *   java stubs/server/FimoServer.java [--host 127.0.0.1] [--port 8080] [--current-version 1]
 *        [--min-version 1] [--data stubs/server/products.json]
 * In-process (tests): FimoServer.start(host, port, currentVersion, minVersion, dataPath).
 */
package fimo.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FimoServer {
    private static final List<FimoServer> started = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        Map<String, String> o = new HashMap<>(Map.of("--host", "127.0.0.1", "--port", "8080",
                "--current-version", "1", "--min-version", "1", "--data", "stubs/server/products.json"));
        for (int i = 0; i < args.length; i += 2) {
            if (!o.containsKey(args[i]) || i + 1 >= args.length) {
                System.err.println("usage: FimoServer [--host H] [--port N] [--current-version N] [--min-version N] [--data PATH]");
                System.exit(2);
            }
            o.put(args[i], args[i + 1]);
        }
        HttpServer s = start(o.get("--host"), Integer.parseInt(o.get("--port")), Integer.parseInt(o.get("--current-version")),
                Integer.parseInt(o.get("--min-version")), o.get("--data"));
        System.out.println("FIMO server stand-in on http://" + o.get("--host") + ":" + s.getAddress().getPort() + "/app/");
    }

    /** Starts a fresh server (fresh state); port 0 picks a free port, see getAddress(). */
    public static HttpServer start(String host, int port, int currentVersion, int minVersion, String dataPath) throws IOException {
        FimoServer f = new FimoServer(currentVersion, minVersion, Path.of(dataPath));
        HttpServer s = HttpServer.create(new InetSocketAddress(host, port), 0);
        s.createContext("/", f::handle);
        s.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "fimo-http"); t.setDaemon(true); return t; }));
        s.start();
        synchronized (started) { started.add(0, f); }
        return s;
    }

    /** Push token of the user with this phone on the newest started server that has one, or null. */
    public static String pushTokenOf(String phone) {
        return newest(f -> f.byPhone.containsKey(phone) ? f.byPhone.get(phone).push : null);
    }

    /** Sessions (setSession.php) of the user with this phone on the newest started server that knows the user. */
    public static List<Map<String, Object>> sessionsOf(String phone) {
        List<Map<String, Object>> s = newest(f -> f.byPhone.containsKey(phone) ? new ArrayList<>(f.byPhone.get(phone).sessions) : null);
        return s == null ? List.of() : s;
    }

    /** Last location (setLastLocation.php) of the user with this phone on the newest started server that has one, or null. */
    public static Map<String, Object> lastLocationOf(String phone) {
        return newest(f -> f.byPhone.containsKey(phone) ? f.byPhone.get(phone).lastLocation : null);
    }

    /** Pending OTP code ("sent by SMS") for this phone on the newest started server that has one, or null. */
    public static String lastCodeFor(String phone) {
        return newest(f -> f.otp.get(phone));
    }

    /** The first non-null value that read finds, newest started server first. */
    private static <T> T newest(java.util.function.Function<FimoServer, T> read) {
        synchronized (started) {
            for (FimoServer f : started) synchronized (f) { T v = read.apply(f); if (v != null) return v; }
        }
        return null;
    }

    // ---- state ----

    static final class User {
        final int id; final String phone;
        final Map<String, String> f = new HashMap<>();
        boolean firstTime = true;
        String token, referral, push;
        final List<Map<String, Object>> days = new ArrayList<>();
        BigDecimal spent = BigDecimal.ZERO;
        final List<Map<String, Object>> sessions = new ArrayList<>();
        Map<String, Object> lastLocation;
        User(int id, String phone) { this.id = id; this.phone = phone; }
    }

    record Resp(int code, String type, byte[] body) {}

    static final String JSON = "application/json", TEXT = "text/plain; charset=utf-8";
    static final String[] FIELDS = {"name", "email", "height", "weight", "dob", "bmi", "status", "gender", "city", "country", "avatar"};
    static final Pattern NUM = Pattern.compile("-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?");
    static final Pattern PLAIN_NAME = Pattern.compile("[A-Za-z0-9_-][A-Za-z0-9._-]*");

    final SecureRandom rnd = new SecureRandom();
    final int currentVersion, minVersion;
    final List<Map<String, Object>> products = new ArrayList<>();
    final Path imagesDir, uploadsDir;
    final Map<String, User> byPhone = new HashMap<>(), byToken = new HashMap<>();
    final Map<Integer, User> byId = new HashMap<>();
    final Map<String, String> otp = new HashMap<>();

    @SuppressWarnings("unchecked")
    FimoServer(int currentVersion, int minVersion, Path data) throws IOException {
        this.currentVersion = currentVersion;
        this.minVersion = minVersion;
        for (Object p : (List<Object>) Json.parse(Files.readString(data, StandardCharsets.UTF_8))) products.add((Map<String, Object>) p);
        imagesDir = data.toAbsolutePath().getParent().resolve("images");
        uploadsDir = Files.createTempDirectory("fimo-uploads");
    }

    // ---- HTTP plumbing ----

    void handle(HttpExchange ex) throws IOException {
        Resp r;
        try {
            r = dispatch(ex);
        } catch (Exception e) {
            r = json(500, Map.of("msg", "Server error: " + e));
        }
        try {
            ex.getResponseHeaders().set("Content-Type", r.type());
            ex.sendResponseHeaders(r.code(), r.body().length == 0 ? -1 : r.body().length);
            try (OutputStream os = ex.getResponseBody()) { os.write(r.body()); }
        } finally {
            ex.close();
        }
    }

    Resp dispatch(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
        byte[] body = ex.getRequestBody().readAllBytes();
        if (path == null || !path.startsWith("/app/")) return json(404, Map.of("msg", "Not found"));
        String p = path.substring(5);
        if (method.equals("GET") && p.startsWith("images/")) return file(imagesDir, p.substring(7));
        if (method.equals("GET") && p.startsWith("uploads/")) return file(uploadsDir, p.substring(8));
        String ct = Objects.toString(ex.getRequestHeaders().getFirst("Content-Type"), "");
        Map<String, String> q = new LinkedHashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), q);
        if (!ct.toLowerCase(Locale.ROOT).startsWith("multipart/")) parseForm(new String(body, StandardCharsets.UTF_8), q);
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) host = ex.getLocalAddress().getHostString() + ":" + ex.getLocalAddress().getPort();
        synchronized (this) {
            return route(method + " " + p, q, ex.getRequestHeaders().getFirst("Authorization"), "http://" + host + "/app/", ct, body);
        }
    }

    static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    Resp file(Path dir, String name) throws IOException {
        if (!PLAIN_NAME.matcher(name).matches() || !Files.isRegularFile(dir.resolve(name))) return json(404, Map.of("msg", "Not found"));
        String type = URLConnection.guessContentTypeFromName(name);
        return new Resp(200, type == null ? "application/octet-stream" : type, Files.readAllBytes(dir.resolve(name)));
    }

    static Resp json(int code, Object v) { return new Resp(code, JSON, Json.write(v).getBytes(StandardCharsets.UTF_8)); }

    static Resp text(int code, String s) { return new Resp(code, TEXT, s.getBytes(StandardCharsets.UTF_8)); }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    // ---- endpoints ----

    Resp route(String key, Map<String, String> q, String auth, String base, String ct, byte[] body) throws IOException {
        switch (key) {
            case "GET app_settings":
                return json(200, map("current_version", currentVersion, "min_version", minVersion));
            case "POST sendotp": case "POST sendotp/resend": {
                String mobile = q.get("mobile");
                if (mobile == null || mobile.isBlank()) return json(400, Map.of("msg", "mobile required"));
                String code = String.valueOf(1000 + rnd.nextInt(9000));
                otp.put(mobile, code);
                System.out.println("code for " + mobile + ": " + code);
                return json(200, map("status", 200, "msg", "OTP sent"));
            }
            case "POST verifyotp": {
                String mobile = q.get("mobile"), code = mobile == null ? null : otp.get(mobile);
                if (code == null || !code.equals(Objects.toString(q.get("otp"), "").trim()))
                    return new Resp(200, JSON, "{\"status\":201,\"title\":\"Otp Mismatch\",\"msg\":\"Sorry your OTP does not match\"}".getBytes(StandardCharsets.UTF_8));
                otp.remove(mobile);
                User u = byPhone.computeIfAbsent(mobile, ph -> { User n = new User(byId.size() + 1, ph); byId.put(n.id, n); return n; });
                byte[] t = new byte[16];
                rnd.nextBytes(t);
                u.token = HexFormat.of().formatHex(t);
                byToken.put(u.token, u);
                return json(200, record(u));
            }
            case "POST uploadImage":
                return upload(ct, body, base);
            default:
        }
        if (!Set.of("POST updateuserprofile", "POST useractivity", "GET useractivity", "GET fimos", "GET referralcode",
                "GET products", "POST purchase", "GET registerforpush", "POST setSession.php", "POST setLastLocation.php").contains(key))
            return json(404, Map.of("msg", "Not found"));
        User u = auth == null ? null : byToken.get(auth.trim());
        if (u == null) return json(401, Map.of("msg", "Unauthorized"));
        switch (key) {
            case "POST updateuserprofile":
                for (String f : FIELDS) if (q.containsKey(f)) u.f.put(f, q.get(f));
                if (q.containsKey("firstTimeUser")) u.firstTime = Boolean.parseBoolean(q.get("firstTimeUser").trim());
                return json(200, record(u));
            case "POST useractivity":
                return addDays(u, q.get("data"));
            case "GET useractivity":
                return json(200, map("user_activities", u.days));
            case "GET fimos":
                return json(200, map("fimos", fmt(total(u))));
            case "GET referralcode":
                while (u.referral == null) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < 6; i++) sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".charAt(rnd.nextInt(36)));
                    if (byId.values().stream().noneMatch(o -> sb.toString().equals(o.referral))) u.referral = sb.toString();
                }
                return json(200, map("referral_code", u.referral));
            case "GET products": {
                BigDecimal type = dec(q.get("product_type"));
                if (type == null) return json(400, Map.of("msg", "product_type required"));
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> p : products) {
                    Object t = p.get("product_type") instanceof Map<?, ?> m ? m.get("id") : null;
                    if (t == null || dec(t.toString()) == null || dec(t.toString()).compareTo(type) != 0) continue;
                    Map<String, Object> c = new LinkedHashMap<>(p);
                    if (c.get("image") instanceof String img) c.put("image", base + img);
                    out.add(c);
                }
                return json(200, out);
            }
            case "POST purchase": {
                Map<String, Object> p = null;
                for (Map<String, Object> c : products)
                    if (q.get("productId") != null && String.valueOf(c.get("id")).equals(q.get("productId").trim())) p = c;
                if (p == null) return text(404, "Unknown product: " + q.get("productId"));
                String name = q.getOrDefault("productName", String.valueOf(p.get("title")));
                BigDecimal price = dec(String.valueOf(p.get("price"))), total = total(u);
                if (price == null) return text(500, "Product has no price");
                if (total.compareTo(price) < 0)
                    return text(400, "Not enough FIMOs: " + name + " needs " + fmt(price) + ", you have " + fmt(total) + ".");
                u.spent = u.spent.add(price);
                return text(200, "You claimed " + name + " for " + fmt(price) + " FIMOs. " + fmt(total(u)) + " FIMOs left.");
            }
            case "GET registerforpush": {
                String push = q.get("push");
                if (push == null || push.isBlank()) return json(400, Map.of("msg", "push required"));
                u.push = push;
                return json(200, map("status", 200, "msg", "Push token registered"));
            }
            case "POST setSession.php": {
                Map<String, Object> s = new LinkedHashMap<>(q);
                u.sessions.add(s);
                Map<String, Object> r = new LinkedHashMap<>(s);
                r.put("status", 200);
                return json(200, r);
            }
            default: { // POST setLastLocation.php
                u.lastLocation = new LinkedHashMap<>(q);
                Map<String, Object> r = new LinkedHashMap<>(u.lastLocation);
                r.put("status", 200);
                return json(200, r);
            }
        }
    }

    Map<String, Object> record(User u) {
        Map<String, Object> r = map("id", u.id, "phone", u.phone);
        for (String f : FIELDS) {
            String v = u.f.get(f);
            if (v == null) continue;
            if (f.equals("height") || f.equals("weight") || f.equals("bmi")) {
                BigDecimal n = dec(v);
                if (n != null) r.put(f, f.equals("bmi") ? n : n.setScale(0, RoundingMode.HALF_UP)); // app reads height/weight as int
            } else r.put(f, v);
        }
        if (u.token != null) r.put("token", u.token);
        r.put("firstTimeUser", u.firstTime);
        return r;
    }

    @SuppressWarnings("unchecked")
    Resp addDays(User u, String data) {
        if (data == null || data.isBlank()) return json(400, Map.of("msg", "data required"));
        List<Map<String, Object>> got = new ArrayList<>(), norm = new ArrayList<>();
        try {
            if (!(Json.parse(data) instanceof List<?> list)) return json(400, Map.of("msg", "data must be a JSON array"));
            for (Object o : list) {
                if (!(o instanceof Map<?, ?> d) || !(d.get("date") instanceof String date)) throw new IllegalArgumentException("each day needs a date");
                LocalDate.parse(date);
                got.add((Map<String, Object>) d);
                norm.add(map("date", date, "steps_taken", num(d.get("steps_taken")).setScale(0, RoundingMode.HALF_UP),
                        "calories_burnt", num(d.get("calories_burnt")), "fimos", num(d.get("fimos"))));
            }
        } catch (RuntimeException e) {
            return json(400, Map.of("msg", "bad data: " + e.getMessage()));
        }
        u.days.addAll(norm);
        return json(200, map("sync_data", got, "fimos", fmt(total(u))));
    }

    static BigDecimal num(Object o) {
        if (o == null) return BigDecimal.ZERO;
        BigDecimal d = o instanceof BigDecimal b ? b : o instanceof String s ? dec(s) : null;
        if (d == null) throw new IllegalArgumentException("not a number: " + o);
        return d;
    }

    static BigDecimal total(User u) {
        BigDecimal t = BigDecimal.ZERO;
        for (Map<String, Object> d : u.days) t = t.add((BigDecimal) d.get("fimos"));
        return t.subtract(u.spent);
    }

    static String fmt(BigDecimal d) { return d.setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString(); }

    static BigDecimal dec(String s) {
        if (s == null || !NUM.matcher(s.trim()).matches()) return null;
        return new BigDecimal(s.trim());
    }

    Resp upload(String ct, byte[] body, String base) throws IOException {
        Matcher bm = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?").matcher(ct);
        if (!ct.toLowerCase(Locale.ROOT).startsWith("multipart/form-data") || !bm.find())
            return json(400, Map.of("msg", "multipart/form-data with a file part required"));
        String all = new String(body, StandardCharsets.ISO_8859_1), delim = "--" + bm.group(1).trim();
        for (int pos = all.indexOf(delim); pos >= 0; ) {
            int start = pos + delim.length(), hEnd = all.indexOf("\r\n\r\n", start);
            if (all.startsWith("--", start) || hEnd < 0) break;
            int next = all.indexOf("\r\n" + delim, hEnd + 4);
            if (next < 0) break;
            String headers = all.substring(start, hEnd);
            Matcher nm = Pattern.compile("(?i)[;\\s]name=\"([^\"]*)\"").matcher(headers);
            Matcher fm = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(headers);
            if (nm.find() && nm.group(1).equals("file")) {
                String fn = fm.find() ? fm.group(1) : "", ext = "";
                int dot = fn.lastIndexOf('.');
                if (dot >= 0 && fn.substring(dot + 1).matches("[A-Za-z0-9]{1,10}")) ext = fn.substring(dot).toLowerCase(Locale.ROOT);
                String saved = UUID.randomUUID().toString().replace("-", "") + ext;
                Files.write(uploadsDir.resolve(saved), Arrays.copyOfRange(body, hEnd + 4, next));
                return json(200, map("urlPath", base + "uploads/" + saved));
            }
            pos = next + 2;
        }
        return json(400, Map.of("msg", "part 'file' missing"));
    }

    // ---- minimal JSON ----

    static final class Json {
        final String s;
        int i;

        Json(String s) { this.s = s; }

        static Object parse(String s) {
            Json p = new Json(s);
            Object v = p.value();
            p.ws();
            if (p.i != s.length()) throw p.err();
            return v;
        }

        IllegalArgumentException err() { return new IllegalArgumentException("bad JSON at " + i); }

        void ws() { while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0) i++; }

        boolean eat(char c) { ws(); if (i < s.length() && s.charAt(i) == c) { i++; return true; } return false; }

        void expect(char c) { if (!eat(c)) throw err(); }

        Object value() {
            ws();
            if (i >= s.length()) throw err();
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> m = new LinkedHashMap<>();
                if (eat('}')) return m;
                do { ws(); if (i >= s.length() || s.charAt(i) != '"') throw err(); String k = string(); expect(':'); m.put(k, value()); } while (eat(','));
                expect('}');
                return m;
            }
            if (c == '[') {
                i++;
                List<Object> l = new ArrayList<>();
                if (eat(']')) return l;
                do l.add(value()); while (eat(','));
                expect(']');
                return l;
            }
            if (c == '"') return string();
            for (String w : new String[]{"true", "false", "null"})
                if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : Boolean.valueOf(w); }
            Matcher m = NUM.matcher(s).region(i, s.length());
            if (!m.lookingAt()) throw err();
            i = m.end();
            return new BigDecimal(m.group());
        }

        String string() {
            StringBuilder b = new StringBuilder();
            i++;
            while (true) {
                if (i >= s.length()) throw err();
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                if (i >= s.length()) throw err();
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': b.append('\n'); break;
                    case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u':
                        if (i + 4 > s.length()) throw err();
                        b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                        break;
                    default: b.append(e);
                }
            }
        }

        static String write(Object v) { StringBuilder b = new StringBuilder(); write(b, v); return b.toString(); }

        static void write(StringBuilder b, Object v) {
            if (v == null) b.append("null");
            else if (v instanceof BigDecimal d) b.append(d.toPlainString());
            else if (v instanceof Number || v instanceof Boolean) b.append(v);
            else if (v instanceof Map<?, ?> m) {
                b.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : m.entrySet()) { b.append(sep); write(b, String.valueOf(e.getKey())); b.append(':'); write(b, e.getValue()); sep = ","; }
                b.append('}');
            } else if (v instanceof List<?> l) {
                b.append('[');
                for (int k = 0; k < l.size(); k++) { if (k > 0) b.append(','); write(b, l.get(k)); }
                b.append(']');
            } else {
                b.append('"');
                for (char c : v.toString().toCharArray()) {
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                b.append('\"');
            }
        }
    }
}
