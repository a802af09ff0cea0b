/*
 * Stand-in for the social network's servers (API, login and app-authorisation pages, long poll,
 * upload servers, image/audio/document hosts, captcha, update check, widget sources), used for
 * running and testing the client. One loopback port serves direct requests and proxy-form requests
 * (absolute URI in the request line, dispatched by host).
 */
package standin;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import standin.Data.O;

public final class Server {
    private static final Pattern IMG = Pattern.compile("([a-z]+)(\\d*)_(\\d+)x(\\d+)\\.png");
    private final HttpServer http;
    private final ExecutorService pool;
    private final Data d;
    private final Api api;
    private final Userapi ua;
    private volatile boolean stopped;
    /** When set, the next API request is answered with a captcha (error 14). */
    public volatile boolean captchaNext;
    /** When set, the next long poll is answered with an HTML error page (as a failing front server may serve it). */
    public volatile boolean pollPageNext;

    private Server(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        d = new Data("http://127.0.0.1:" + http.getAddress().getPort());
        api = new Api(d);
        ua = new Userapi(d);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the stand-in on 127.0.0.1 (port 0: any free port). */
    public static Server start(int port) {
        try {
            return new Server(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        stopped = true;
        synchronized (d) {
            d.notifyAll();
        }
        http.stop(0);
        pool.shutdownNow();
    }

    /** The client's settings for this port: the mystiq.* tokens and the HTTP proxy. */
    public Map<String, String> properties() {
        String b = d.base;
        Map<String, String> m = new LinkedHashMap<>();
        m.put("mystiq.vk_api", b + "/api.php?v=3.0&format=json&api_id=1");
        m.put("mystiq.login", b + "/login.php?act=login");
        m.put("mystiq.login_f", b + "/login.php?act=fallback");
        m.put("mystiq.app_auth", b + "/login.php?act=app&app=1");
        m.put("mystiq.app_id", "1");
        m.put("mystiq.act", b + "/data.php?act");
        m.put("mystiq.data", b + "/data.php?");
        m.put("http.proxyHost", "127.0.0.1");
        m.put("http.proxyPort", String.valueOf(port()));
        return m;
    }

    public void setProperties() {
        properties().forEach(System::setProperty);
    }

    /** Calls an API method as the given seeded user (as a signed request of that user would); returns the JSON reply. */
    public String call(int uid, String method, String... kv) {
        Map<String, String> q = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) q.put(kv[i], kv[i + 1]);
        synchronized (d) {
            return respond(uid, method, q);
        }
    }

    /** Marks a user online or offline; every other user's long poll gets event 8 or 9. */
    public void setOnline(int uid, boolean online) {
        synchronized (d) {
            O u = d.user(uid);
            if (u == null || u.i("online") == (online ? 1 : 0)) return;
            u.put("online", online ? 1 : 0);
            for (int o : d.users.keySet()) if (o != uid) d.push(o, online ? 8 : 9, -uid, 0);
        }
    }

    /** Forgets every login: API calls then get error 3, userapi calls {ok:-1}, long polls {failed:2}. */
    public void expireSessions() {
        synchronized (d) {
            d.apiSids.clear();
            d.cookies.clear();
            d.usids.clear();
            d.pollKeys.clear();
            d.notifyAll();
        }
    }

    /** Forgets the long-poll keys, as the real server does after a while: a poll then gets {failed:2}. */
    public void expirePollKeys() {
        synchronized (d) {
            d.pollKeys.clear();
            d.notifyAll();
        }
    }

    public static void main(String[] args) {
        Server s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8808);
        StringBuilder sb = new StringBuilder();
        s.properties().forEach((k, v) -> sb.append(" '-D").append(k).append('=').append(v).append('\''));
        System.out.println("Stand-in server on " + s.d.base + ". Start the client with:\n" + sb.toString().trim());
        System.out.println("Accounts: user1@example.com / pass1 … user6@example.com / pass6");
    }

    // ---- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI u = ex.getRequestURI();
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> q = query(u.getRawQuery());
            String ct = header(ex, "Content-Type");
            if (ct.startsWith("application/x-www-form-urlencoded")) q.putAll(query(new String(body, ISO_8859_1)));
            String host = u.getHost() == null ? "127.0.0.1" : u.getHost().toLowerCase();
            String path = u.getPath() == null ? "/" : u.getPath();
            if (host.equals("127.0.0.1") || host.equals("localhost")) local(ex, path, q, body, ct);
            else proxied(ex, host, path, q);
        } catch (Exception e) {
            send(ex, 500, "text/plain", e.toString().getBytes(UTF_8));
        } finally {
            ex.close();
        }
    }

    private void local(HttpExchange ex, String path, Map<String, String> q, byte[] body, String ct) throws Exception {
        if (path.equals("/api.php")) {
            json(ex, apiReply(q));
        } else if (path.equals("/login.php")) {
            login(ex, q);
        } else if (path.equals("/data.php")) {
            synchronized (d) {
                json(ex, Data.json(ua.handle(q)));
            }
        } else if (path.equals("/im") && pollPageNext) {
            pollPageNext = false;
            send(ex, 200, "text/html", Userapi.page("502 Bad Gateway", "<h1>502 Bad Gateway</h1>").getBytes(UTF_8));
        } else if (path.equals("/im")) {
            json(ex, poll(q));
        } else if (path.startsWith("/upload/")) {
            json(ex, upload(path.substring(8), q, body, ct));
        } else if (path.startsWith("/img/")) {
            image(ex, path.substring(5));
        } else if (path.startsWith("/audio/") || path.startsWith("/doc/")) {
            Matcher m = Pattern.compile("/(audio|doc)/-?\\d+_(\\d+)[./].*").matcher(path);
            byte[] data = null;
            if (m.matches()) {
                synchronized (d) {
                    boolean audio = m.group(1).equals("audio");
                    O x = Data.find(audio ? d.audios : d.docs, audio ? "aid" : "did", Integer.parseInt(m.group(2)));
                    if (x != null && x.get("_data") == null) x.put("_data", Media.wav(x.i("duration"), 220 + 55 * (x.i("aid") % 8)));
                    data = x == null ? null : x.g("_data");
                }
            }
            if (data == null) send(ex, 404, "text/plain", "no such file".getBytes());
            else ranged(ex, data, Media.type(data, path));
        } else if (path.equals("/captcha.php")) {
            captcha(ex, q.getOrDefault("sid", "0"));
        } else {
            send(ex, 404, "text/html", Userapi.page("404", "Not found").getBytes(UTF_8));
        }
    }

    private void proxied(HttpExchange ex, String host, String path, Map<String, String> q) throws IOException {
        switch (host) {
            case "api.forismatic.com" -> send(ex, 200, "text/plain; charset=utf-8", Media.quote());
            case "rp5.ru" -> send(ex, 200, "image/png", Media.informer(path.replaceAll(".*/|x2\\.php$", ""), Data.num(q.getOrDefault("id", "0"))));
            case "bash.org.ru" -> send(ex, 200, "text/javascript; charset=utf-8", Media.bash());
            case "fucking-great-advice.ru" -> send(ex, 200, "application/json", Media.advice());
            case "www.calend.ru", "calend.ru" -> {
                if (path.endsWith(".png")) send(ex, 200, "image/png", Media.calendPng());
                else send(ex, 200, "text/javascript; charset=utf-8", Media.calendJs());
            }
            case "userapi.com" -> captcha(ex, q.getOrDefault("csid", "0"));
            case "updates.example" -> send(ex, 200, "text/plain", "1".getBytes());
            case "vk.com", "www.vk.com" -> {
                if (path.startsWith("/captcha.php")) {
                    captcha(ex, q.getOrDefault("sid", "0"));
                } else if (path.startsWith("/apps.php")) {
                    boolean ok;
                    synchronized (d) {
                        ok = "a_save_settings".equals(q.get("act")) && ua.saveSettings(q.getOrDefault("hash", ""));
                    }
                    json(ex, ok ? "1" : "{\"error\":\"bad hash\"}");
                } else {
                    // Any other path on this host gets a generated 50x50 PNG seeded by the path,
                    // whatever the real site serves there.
                    send(ex, 200, "image/png", Media.png(50, 50, path.hashCode(), ""));
                }
            }
            // Hosts not listed here get a 404 rather than being fetched over the network, unlike a
            // forwarding HTTP proxy, so every outside service the client reaches needs its own
            // case above.
            default -> send(ex, 404, "text/plain", ("unknown host " + host).getBytes());
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) ex.getResponseBody().write(b);
    }

    private static void json(HttpExchange ex, String s) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", s.getBytes(UTF_8));
    }

    private static String header(HttpExchange ex, String name) {
        String v = ex.getRequestHeaders().getFirst(name);
        return v == null ? "" : v;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null) return m;
        for (String kv : raw.split("&")) {
            if (kv.isEmpty()) continue;
            int e = kv.indexOf('=');
            m.put(dec(e < 0 ? kv : kv.substring(0, e)), e < 0 ? "" : dec(kv.substring(e + 1)));
        }
        return m;
    }

    private static String dec(String s) {
        try {
            return URLDecoder.decode(s, UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** Answers a byte range (Range: bytes=a-b, a-, -n) with 206 and Content-Range, or the whole with 200. */
    private static void ranged(HttpExchange ex, byte[] data, String type) throws IOException {
        int total = data.length, from = 0, to = total - 1, code = 200;
        Matcher m = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(header(ex, "Range"));
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (m.find() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
            if (m.group(1).isEmpty()) {
                from = Math.max(0, total - Integer.parseInt(m.group(2)));
            } else {
                from = Integer.parseInt(m.group(1));
                if (!m.group(2).isEmpty()) to = Math.min(to, Integer.parseInt(m.group(2)));
            }
            if (from >= total || from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + total);
                send(ex, 416, type, new byte[0]);
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + total);
        }
        send(ex, code, type, Arrays.copyOfRange(data, from, to + 1));
    }

    private void image(HttpExchange ex, String name) throws IOException {
        Matcher m = IMG.matcher(name);
        if (!m.matches()) {
            send(ex, 404, "text/plain", "no such image".getBytes());
            return;
        }
        byte[] data = null;
        if (m.group(1).equals("ph") && !m.group(2).isEmpty()) {
            synchronized (d) {
                O p = Data.find(d.photos, "pid", Integer.parseInt(m.group(2)));
                if (p != null) data = p.g("_data");
            }
            if (data != null) data = Media.scaled(data, Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)));
        }
        if (data == null) data = Media.png(Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)), (m.group(1) + m.group(2)).hashCode(), m.group(2));
        send(ex, 200, Media.type(data, name), data);
    }

    private void captcha(HttpExchange ex, String sid) throws IOException {
        send(ex, 200, "image/png", Media.png(130, 50, sid.hashCode(), Data.captchaKey(sid.isEmpty() ? "0" : sid)));
    }

    // ---- API

    private String apiReply(Map<String, String> q) {
        synchronized (d) {
            Object[] s = d.apiSids.get(q.getOrDefault("sid", ""));
            if (s == null) return error(new Api.Error(3, "User authorization failed: invalid session."));
            List<String> pairs = new ArrayList<>();
            q.forEach((k, v) -> {
                if (!k.equals("sid") && !k.equals("sig")) pairs.add(k + "=" + v);
            });
            Collections.sort(pairs);
            if (!Data.md5(s[0] + String.join("", pairs) + s[1]).equals(q.get("sig"))) return error(new Api.Error(4, "Incorrect signature"));
            return respond((Integer) s[0], q.getOrDefault("method", ""), q);
        }
    }

    /**
     * Captcha: a request with a parameter equal to "captcha" (e.g. messages.send or status.set of
     * that text), or any request after captchaNext was set, gets error 14; it goes through when
     * resent with captcha_sid and captcha_key = the sid's last four digits read backwards.
     */
    private String respond(int uid, String method, Map<String, String> q) {
        try {
            String cs = q.get("captcha_sid");
            boolean solved = cs != null && q.getOrDefault("captcha_key", "").equals(d.captchas.remove(cs));
            if (!solved && (cs != null || captchaNext || q.values().stream().anyMatch("captcha"::equalsIgnoreCase))) {
                captchaNext = false;
                String sid = d.newCaptcha();
                return Data.json(new O("error", new O("error_code", 14, "error_msg", "Captcha needed", "captcha_sid", sid,
                        "captcha_img", d.base + "/captcha.php?sid=" + sid)));
            }
            Object r = api.call(method, q, uid);
            return Data.json(new O("response", r == null ? 0 : r));
        } catch (Api.Error e) {
            return error(e);
        } catch (RuntimeException e) {
            return error(new Api.Error(100, "One of the parameters specified was missing or invalid: " + e));
        }
    }

    private static String error(Api.Error e) {
        return Data.json(new O("error", new O("error_code", e.code, "error_msg", e.getMessage())));
    }

    // ---- login pages

    private void login(HttpExchange ex, Map<String, String> q) throws IOException {
        String act = q.getOrDefault("act", ""), html;
        synchronized (d) {
            Integer uid = ua.check(q);
            if (act.equals("form")) {
                html = Userapi.page("Login", "<form method=\"post\" action = \"" + d.base + "/login.php?act=login&amp;via=form\">"
                        + "<input name=\"email\"/><input name=\"pass\" type=\"password\"/></form>");
            } else if (act.equals("app")) {
                Matcher m = Pattern.compile("remixsid=(\\w+)").matcher(header(ex, "Cookie"));
                Integer me = m.find() ? d.cookies.get(m.group(1)) : null;
                html = me == null ? Userapi.page("Login", "Log in first.") : ua.appPage(me);
            } else if ((act.equals("login") || act.equals("fallback")) && uid == null) {
                html = Userapi.error("Wrong e-mail or password.");
            } else if (act.equals("login")) {
                String c = d.hex(32);
                d.cookies.put(c, uid);
                ex.getResponseHeaders().add("Set-Cookie", "remixsid=" + c + "; path=/");
                ex.getResponseHeaders().set("Location", d.base + "/login.php?act=done");
                html = null;
            } else if (act.equals("fallback")) {
                String s = d.hex(32);
                d.usids.put(s, uid);
                ex.getResponseHeaders().set("Location", d.base + "/login.php?act=done&sid=" + s);
                html = null;
            } else {
                html = Userapi.page("Mystiq", "OK");
            }
        }
        if (html == null) {
            if (act.equals("fallback")) setOnline(ua.check(q), true);
            send(ex, 302, null, new byte[0]);
        } else {
            send(ex, 200, "text/html; charset=utf-8", html.getBytes(UTF_8));
        }
    }

    // ---- long poll

    private String poll(Map<String, String> q) throws InterruptedException {
        String key = q.getOrDefault("key", "");
        synchronized (d) {
            Integer uid = d.pollKeys.get(key);
            if (uid == null) return "{\"failed\":2}";
            int ts = q.getOrDefault("ts", "").matches("\\d+") ? Integer.parseInt(q.get("ts")) : -1;
            int wait = q.getOrDefault("wait", "").matches("\\d+") ? Math.min(90, Integer.parseInt(q.get("wait"))) : 25;
            long end = System.currentTimeMillis() + 1000L * wait;
            while (true) {
                int cur = d.ts(uid);
                List<Object[]> log = d.events.getOrDefault(uid, List.of());
                int oldest = log.isEmpty() ? cur : (Integer) log.get(0)[0] - 1;
                if (ts > cur || ts < oldest) return Data.json(new O("failed", 1, "ts", cur));
                List<Object> ups = new ArrayList<>();
                for (Object[] e : log) if ((Integer) e[0] > ts) ups.add(e[1]);
                long left = end - System.currentTimeMillis();
                if (!ups.isEmpty() || left <= 0 || stopped || !d.pollKeys.containsKey(key)) return Data.json(new O("ts", cur, "updates", ups));
                d.wait(left);
            }
        }
    }

    // ---- uploads: multipart POST, one file part; the reply's fields are the params of the save method

    private String upload(String kind, Map<String, String> q, byte[] body, String ct) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(ct);
        if (!b.find()) return "{\"error\":\"multipart expected\"}";
        byte[] delim = ("\r\n--" + b.group(1)).getBytes(ISO_8859_1);
        String name = null;
        byte[] data = null;
        for (int pos = indexOf(body, Arrays.copyOfRange(delim, 2, delim.length), 0); pos >= 0 && name == null; ) {
            int hs = pos + delim.length - 2, he = indexOf(body, "\r\n\r\n".getBytes(), hs);
            if (he < 0) break;
            int next = indexOf(body, delim, he + 4);
            Matcher fn = Pattern.compile("filename=\"([^\"]*)\"").matcher(new String(body, hs, he - hs, UTF_8));
            if (fn.find()) {
                name = fn.group(1).replaceAll(".*[/\\\\]", "");
                data = Arrays.copyOfRange(body, he + 4, next < 0 ? body.length : next);
            }
            pos = next < 0 ? -1 : next + 2;
        }
        if (name == null) return "{\"error\":\"no file\"}";
        synchronized (d) {
            String token = "u" + d.id(), hash = Data.md5(token).substring(0, 16);
            d.uploads.put(token, new O("uid", Data.num(q.getOrDefault("uid", "0")), "kind", kind, "name", name, "data", data, "hash", hash));
            return Data.json(switch (kind) {
                case "photo" -> new O("server", "1", "aid", q.getOrDefault("aid", "0"), "hash", hash, "photos_list", token);
                case "audio" -> new O("server", "1", "audio", token, "hash", hash);
                case "doc" -> new O("file", token);
                default -> new O("server", "1", "photo", token, "hash", hash);
            });
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
