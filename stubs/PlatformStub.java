// Stand-in for the course platform's servers (login, course detail, media URLs, media files, study
// center, front page): a small working replacement that this project's tests and example run
// against, not the real service. Plain JDK; http on 127.0.0.1:80 and https on 127.0.0.1:443.
// Data: stubs/platform.txt. Host names: stubs/hosts. Start: java stubs/PlatformStub.java [dir]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PlatformStub {
    static final String PASS = "changeit";
    static final int PIECE = 4096, PIECE_MILLIS = 100; // media are streamed at about 40 KB/s

    record Course(String id, String snapshotId, double price, String threewinType, String title, List<Item> items) {}
    record Item(String courseId, String id, String contentType, String convertStatus, int views, int size, String title) {}

    static final Map<String, String> passwords = new HashMap<>();
    static final Map<String, Course> courses = new LinkedHashMap<>();
    static final Map<String, Item> items = new HashMap<>();
    static final Set<String> bought = new HashSet<>();
    static final Set<String> expired = new HashSet<>();
    static final Map<String, String> sessions = new ConcurrentHashMap<>();
    static final Map<String, Integer> viewsUsed = new ConcurrentHashMap<>();
    /** media path token issued to a caller -> {item id, refusal or null} */
    static final Map<String, String[]> tokens = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        Path dir = Path.of(args.length > 0 ? args[0] : "stubs");
        for (String line : Files.readAllLines(dir.resolve("platform.txt"))) {
            String[] f = line.trim().split("\\s+", 8);
            switch (f[0]) {
                case "user" -> passwords.put(f[1], f[2]);
                case "course" -> courses.put(f[1], new Course(f[1], dash(f[2]), Double.parseDouble(f[3]), dash(f[4]),
                        line.trim().split("\\s+", 6)[5], new ArrayList<>()));
                case "item" -> {
                    Item item = new Item(f[1], f[2], f[3], f[4], Integer.parseInt(f[5]), Integer.parseInt(f[6]), f[7]);
                    courses.get(f[1]).items().add(item);
                    items.put(item.id(), item);
                }
                case "bought" -> bought.add(f[1] + "/" + f[2]);
                case "expired" -> expired.add(f[1] + "/" + f[2]);
                default -> { }
            }
        }
        Path keystore = dir.resolve("server.p12");
        if (!Files.exists(keystore) || !Files.exists(dir.resolve("truststore.p12"))) {
            makeKeys(dir);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore.toFile())) {
            ks.load(in, PASS.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : List.of(http, https)) {
            server.createContext("/", PlatformStub::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        System.out.println("platform stand-in ready on 127.0.0.1:80 and :443");
    }

    static String dash(String s) {
        return "-".equals(s) ? null : s;
    }

    static void makeKeys(Path dir) throws Exception {
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        StringBuilder san = new StringBuilder("SAN=dns:localhost");
        for (String line : Files.readAllLines(dir.resolve("hosts"))) {
            if (!line.startsWith("#")) {
                for (String host : line.trim().split("\\s+")) {
                    if (host.contains(".") && !host.equals("127.0.0.1")) san.append(",dns:").append(host);
                }
            }
        }
        Files.deleteIfExists(dir.resolve("server.p12"));
        Files.deleteIfExists(dir.resolve("truststore.p12"));
        run(dir, keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=passport.veldelin.com", "-ext", san.toString(), "-keystore", "server.p12",
                "-storetype", "PKCS12", "-storepass", PASS, "-keypass", PASS);
        run(dir, keytool, "-exportcert", "-rfc", "-alias", "server", "-keystore", "server.p12", "-storepass", PASS,
                "-file", "server.crt");
        run(dir, keytool, "-importcert", "-noprompt", "-alias", "server", "-file", "server.crt", "-keystore",
                "truststore.p12", "-storetype", "PKCS12", "-storepass", PASS);
    }

    static void run(Path dir, String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).inheritIO().start();
        if (p.waitFor() != 0) throw new IOException("failed: " + String.join(" ", cmd));
    }

    static void handle(HttpExchange ex) {
        try (ex) {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String path = ex.getRequestURI().getPath();
            String user = sessions.get(cookie(ex));
            String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":.*", "");
            String action = q.getOrDefault("action", "");
            if (path.equals("/login.do")) {
                login(ex, host, q.get("j_username"), q.get("j_password"));
            } else if (path.equals("/course.do") && action.equals("getCourseDetail")) {
                Course c = courseFor(q.get("courseId"), q.get("snapshotId"));
                if (c == null) send(ex, 404, "text/plain", "no such course");
                else send(ex, 200, "application/json;charset=UTF-8", detail(c, user));
            } else if (path.equals("/course.do") && action.equals("statistic")) {
                send(ex, 200, "application/json;charset=UTF-8", statistic(user, q));
            } else if (path.equals("/course.do") && action.equals("getVideoUrlForOfflineDownload")) {
                send(ex, 200, "application/json;charset=UTF-8", json("path", issue(user, q)));
            } else if (path.equals("/course.do") && action.equals("videoUrlForMobile")) {
                ex.getResponseHeaders().set("Location", "http://" + host + mediaPath(q.get("id"), q.get("courseId")));
                ex.sendResponseHeaders(302, -1);
            } else if (path.equals("/studyCenter.do")) {
                long own = courses.values().stream().filter(c -> user != null && bought.contains(user + "/" + c.id())).count();
                send(ex, 200, "application/json;charset=UTF-8", json("username", user == null ? "guest" : user,
                        "myFavoriteTotalCount", "0", "optionalCourseTotalCount", String.valueOf(own),
                        "customCourseTotalCount", "0", "photoUrl", ""));
            } else if (path.startsWith("/refused/")) {
                send(ex, 200, "text/plain", "refused: " + path.substring(9));
            } else if (path.startsWith("/media/")) {
                media(ex, items.get(path.substring(7).replaceFirst("\\..*", "")));
            } else if (path.equals("/")) {
                StringBuilder page = new StringBuilder("<html><head><title>Courses</title></head><body><ul>\n");
                courses.values().forEach(c -> page.append("<li>").append(c.title()).append("</li>\n"));
                send(ex, 200, "text/html;charset=UTF-8", page.append("</ul></body></html>\n").toString());
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } catch (IOException e) {
            // the caller hung up, as a downloader does after reading the length
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    static void login(HttpExchange ex, String host, String name, String md5) throws IOException {
        String password = name == null ? null : passwords.get(name);
        boolean ok = password != null && md5(password).equalsIgnoreCase(String.valueOf(md5));
        if (ok) {
            String sid = UUID.randomUUID().toString();
            sessions.put(sid, name);
            ex.getResponseHeaders().add("Set-Cookie", "sid=" + sid + "; Domain=" + host.substring(host.indexOf('.')) + "; Path=/");
        }
        send(ex, 200, "application/json;charset=UTF-8", json("success", ok, "message", ok ? "登录成功" : "用户名或密码错误",
                "sS", ok ? 0 : 1, "iI", ok, "iP", false, "alertMessage", ok ? "" : "用户名或密码错误"));
    }

    static Course courseFor(String id, String snapshotId) {
        for (Course c : courses.values()) {
            if (snapshotId != null && !snapshotId.isEmpty() && snapshotId.equals(c.snapshotId())) return c;
        }
        return courses.get(id);
    }

    static boolean canRead(String user, Course c) {
        return c.price() == 0 || (user != null && bought.contains(user + "/" + c.id()));
    }

    static int viewsLeft(String user, Item item) {
        return Math.max(0, item.views() - viewsUsed.getOrDefault(user + "/" + item.id(), 0));
    }

    static String detail(Course c, String user) {
        StringBuilder list = new StringBuilder("[");
        for (Item item : c.items()) {
            if (list.length() > 1) list.append(',');
            list.append(json("contentType", item.contentType(), "id", item.id(), "contentTitle", item.title(),
                    "timesLeft", String.valueOf(viewsLeft(user, item)), "convertStatus", item.convertStatus()));
        }
        StringBuilder overview = json("id", c.id(), "courseTitle", c.title(), "owner", "platform", "photoUrl", "",
                "coursePhotoUrl", "", "createTime", 1735689600000L, "courseType", "course",
                "totalLength", String.valueOf(c.items().size()), "studyTimes", "0", "commentCnt", "0",
                "canRead", canRead(user, c), "price", c.price(), "isExternalLink", false, "isFree", c.price() == 0);
        overview.setLength(overview.length() - 1);
        if (c.snapshotId() != null) overview.append(",\"snapshotId\":").append(json(c.snapshotId()));
        if (c.threewinType() != null) overview.append(",\"threewinType\":").append(json(c.threewinType()));
        overview.append('}');
        return json("overviewInfo", overview,
                "descriptionInfo", json("FTopicTitle", "", "TTopicTitle", "", "STopicTitle", "", "description", c.title(), "tags", ""),
                "courseContentList", json("list", list.append(']'))).toString();
    }

    /** counts a view of the item and hands out its media path */
    static String statistic(String user, Map<String, String> q) {
        Item item = items.get(q.get("id"));
        String refusal = refusal(user, q), message;
        boolean success = false;
        if (user == null) message = "请先登录";
        else if (item != null && expired.contains(user + "/" + item.courseId())) message = "已过课程有效期！";
        else if ("not_exist".equals(refusal)) message = "课程不存在";
        else if (refusal != null) message = "对不起，您没有权限执行这个操作，请与管理员联系！";
        else {
            success = true;
            if (viewsLeft(user, item) == 0) message = "对不起，您没有权限执行这个操作，请与管理员联系！";
            else {
                viewsUsed.merge(user + "/" + item.id(), 1, Integer::sum);
                return json("success", true, "message", "success", "path", issue(user, q)).toString();
            }
        }
        return json("success", success, "message", message, "path", "").toString();
    }

    /** why the caller (or a guest) may not have the item of courseId (a snapshot id with type sc), or null */
    static String refusal(String user, Map<String, String> q) {
        Course c = "sc".equals(q.get("type")) ? courseFor(null, q.get("courseId")) : courses.get(q.get("courseId"));
        Item item = items.get(q.get("id"));
        if (c == null || item == null || !item.courseId().equals(c.id())) return "not_exist";
        return canRead(user, c) ? null : "no_auth";
    }

    /** a media path token for the item, remembering what the caller may have */
    static String issue(String user, Map<String, String> q) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, new String[] { q.get("id"), refusal(user, q) });
        return token;
    }

    static String mediaPath(String token, String itemId) {
        String[] issued = token == null ? null : tokens.get(token);
        Item item = itemId == null ? null : items.get(itemId);
        if (issued == null) return "/refused/not_login";
        if (item == null || !itemId.equals(issued[0])) return "/refused/not_exist";
        if (issued[1] != null) return "/refused/" + issued[1];
        if (!item.convertStatus().equals("done")) return "/refused/" + item.convertStatus();
        String ext = switch (item.contentType()) {
            case "video" -> "flv";
            default -> item.contentType();
        };
        return "/media/" + item.id() + "." + ext;
    }

    /** the item's bytes: its id and title repeated to its size; honours a Range request */
    static void media(HttpExchange ex, Item item) throws IOException {
        if (item == null) {
            send(ex, 404, "text/plain", "no such media");
            return;
        }
        byte[] pattern = (item.id() + " " + item.title() + "\n").getBytes(StandardCharsets.UTF_8);
        byte[] body = new byte[item.size()];
        for (int i = 0; i < body.length; i++) body[i] = pattern[i % pattern.length];
        int from = 0, to = body.length - 1, code = 200;
        Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
        if (m.matches()) {
            from = Integer.parseInt(m.group(1));
            if (!m.group(2).isEmpty()) to = Math.min(to, Integer.parseInt(m.group(2)));
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.sendResponseHeaders(code, to - from + 1);
        OutputStream out = ex.getResponseBody();
        for (int at = from; at <= to; at += PIECE) {
            out.write(body, at, Math.min(PIECE, to - at + 1));
            out.flush();
            try {
                Thread.sleep(PIECE_MILLIS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    static void send(HttpExchange ex, int code, String type, CharSequence text) throws IOException {
        byte[] bytes = text.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    static String cookie(HttpExchange ex) {
        Matcher m = Pattern.compile("(?:^|[;,\\s])sid=([^;,\\s]+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Cookie")));
        return m.find() ? m.group(1) : "";
    }

    static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** a JSON object of key/value pairs; a StringBuilder value is taken as JSON already */
    static StringBuilder json(Object... kv) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            if (i > 0) sb.append(',');
            sb.append(json(kv[i].toString())).append(':');
            sb.append(kv[i + 1] instanceof String s ? json(s) : String.valueOf(kv[i + 1]));
        }
        return sb.append('}');
    }

    static String json(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
            else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
            else sb.append(ch);
        }
        return sb.append('"').toString();
    }
}
