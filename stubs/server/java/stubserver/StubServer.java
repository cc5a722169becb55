// Stands in for the platform's web API server: the /api/? protocol, stored files and pages, the comet (QR login) and background-task URLs.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class StubServer {
    /** The client's placeholder keys: HqPlatformCore.FDefaultApiKey first, then the other providers' keys. */
    static final String[] API_KEYS = {"YOUR_DEFAULT_API_KEY", "YOUR_API_KEY", "<enterprise-encrypt-key>", "<login-encrypt-key>"};
    /** HqPlatformCore.FCometApiKey: SendCometRequest encrypts its query with it. */
    static final String COMET_KEY = "YOUR_COMET_API_KEY";
    /** HqMyEventsFragment decrypts the "hqlogin://" QR text with it. */
    static final String QR_KEY = "<COMET_LOGIN_KEY>";
    static final Path SEED = Paths.get("stubs", "server", "seed.json");

    private static final Pattern API_TEXT = Pattern.compile("m=(\\w+)&f=(\\w+)&a=([^&]*)&t=([^&]*)");
    private static final Pattern IMEI = Pattern.compile("IMEI:\"([^\"]*)\"");
    private static final Gson REPLY = new GsonBuilder().serializeNulls().create();

    private final HttpServer server;
    private final ExecutorService pool;
    private final Path dir;
    private final String base;
    private final Platform platform;
    private final Chat chat;
    private final Courseware courseware;
    private final ClassRelay relay;
    private final Live live;
    private final Homework homework;
    private final Classroom classroom;
    private final Notes notes;
    private final NetDisk netDisk;
    private final Set<String> refused = ConcurrentHashMap.newKeySet();

    private StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        dir = Files.createTempDirectory("stubserver");
        notes = new Notes(dir, this::userForToken);
        String text = new String(Files.readAllBytes(SEED), StandardCharsets.UTF_8).replace("${base}", base).replace("${notes}", notes.baseUrl());
        JsonObject seed = new JsonParser().parse(text).getAsJsonObject();
        JsonObject msgServer = seed.getAsJsonObject("product").getAsJsonObject("MsgServer");
        chat = new Chat(msgServer.get("Domain").getAsString(), this::userForToken, dir);
        msgServer.addProperty("Port", chat.port());
        platform = new Platform(seed, dir, base);
        netDisk = new NetDisk(seed.getAsJsonObject("netdisk"), dir, platform);
        courseware = new Courseware(seed.getAsJsonArray("courseware"), SEED.resolveSibling("courseware"), dir, platform, netDisk);
        relay = ClassRelay.start(0);
        live = new Live(seed.getAsJsonObject("lives"), seed.getAsJsonArray("users"), dir, platform, netDisk, relay);
        homework = new Homework(seed.getAsJsonObject("homework"), seed.getAsJsonArray("users"), dir, platform, netDisk);
        classroom = new Classroom(seed.getAsJsonObject("coaches"), seed.getAsJsonArray("users"), dir, platform, netDisk, relay);
        server.createContext("/api/", this::api);
        server.createContext("/comet/", this::comet);
        server.createContext("/bgtask", this::backgroundTask);
        server.createContext("/files/", this::file);
        server.createContext("/pages/", this::file);
        server.createContext("/NetStorageApi.ashx", netDisk::api);
        server.createContext("/NetStorageUpload.ashx", netDisk::upload);
        server.createContext("/NetStorageDownload.ashx", netDisk::download);
        server.createContext("/GetFileInfos.ashx", netDisk::fileInfos);
        server.createContext("/ResServer", chat::resServer);
        server.createContext("/homework/", homework::file);
        server.createContext("/inkRec.ashx", InkRec::recognise);
        // a thread a request, as a server takes each client on its own: one slow or abandoned transfer holds up no other
        pool = Executors.newCachedThreadPool();
        server.setExecutor(pool);
    }

    /** Starts the server on 127.0.0.1; port 0 takes a free port. */
    public static StubServer start(int port) throws IOException {
        StubServer s = new StubServer(port);
        s.server.start();
        return s;
    }

    public String baseUrl() {
        return base;
    }

    /** The chat server's XMPP port on 127.0.0.1 (the product's MsgServer.Port). */
    public int xmppPort() {
        return chat.port();
    }

    /** The class relay's port on 127.0.0.1 (the StrokePort of the coach and live rooms). */
    public int relayPort() {
        return relay.port();
    }

    public void stop() {
        server.stop(0);
        chat.stop();
        relay.stop();
        notes.stop();
        pool.shutdownNow();
        try (Stream<Path> paths = Files.walk(dir)) {
            paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignored) {
        }
    }

    /**
     * Approves a device as an administrator would: the user's pending request for this IMEI, or every
     * pending request of the user when imei is null. A named device without a request is registered as approved.
     * Returns false when nothing was changed.
     */
    public boolean approveDevice(String userName, String imei) {
        return platform.approveDevice(userName, imei);
    }

    /** The stored status of the user's device (HqDeviceStatus name: InChecking once it asked for approval), or null when it never did. */
    public String deviceStatus(String userName, String imei) {
        return platform.deviceStatus(userName, imei);
    }

    /** The folder that holds the user's net disk: its files and folders as the net disk calls left them. */
    public Path netDiskHome(String userName) {
        return dir.resolve("netdisk").resolve(userName);
    }

    /** The id the net disk gives the user's file or folder at this path ("a/b.txt"). */
    public int netDiskId(String userName, String path) throws IOException {
        return netDisk.id(userName, path);
    }

    /** The text a PC login page shows as its QR code for this session code (what the scanner hands the client). */
    public String qrLoginText(String code) {
        platform.newQrLogin(code);
        JsonObject req = new JsonObject();
        req.addProperty("Url", base + "/comet/?");
        req.addProperty("Code", code);
        return "hqlogin://" + encrypt(QR_KEY, uriEncode(req.toString()));
    }

    /** The user who confirmed the QR login of this session code, or null while nobody has. */
    public String qrLoginUser(String code) {
        return platform.qrLoginUser(code);
    }

    /** The user name a login token belongs to, or null (for the chat server's login check). */
    public String userForToken(String token) {
        return platform.userForToken(token);
    }

    /**
     * An app stores an event for the user: pushed at once (jabber:iq:push, QhAppMsg) when the user is logged in to chat,
     * otherwise kept for the app's background-task poll. Returns true when it was pushed.
     */
    public boolean addAppEvent(String userName, String app, String appName, String content, String args) {
        if (chat.pushAppEvent(userName, app, appName, content, args)) return true;
        platform.addAppEvent(userName, app, content, args);
        return false;
    }

    /** While on, the notes server answers note uploads with an HTTP 500, as a server that fails for a while does. */
    public void failNoteUploads(boolean fail) {
        notes.failUploads = fail;
    }

    /** The next request of this action (e.g. "Platform/Platform") gets an HTTP 503, as a server busy for a moment does. */
    public void refuseOnce(String action) {
        refused.add(action);
    }

    /** What the homework server holds: {Works, FeedBacks, Questions}, a copy. */
    public JsonObject homework() {
        return homework.held();
    }

    public static void main(String[] args) throws IOException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(s.baseUrl());
    }

    // GET <base>/api/?<urlencoded Base64(XOR(key, "m=..&f=..&a=..&t=.."))>, or a multipart POST on the same URL.
    private void api(HttpExchange ex) throws IOException {
        Platform.Reply reply = new Platform.Reply(false, 400, "请求格式错误", "");
        byte[] data;
        try {
            data = Base64.getDecoder().decode(urlDecode(ex.getRequestURI().getRawQuery()).replace(' ', '+'));
        } catch (RuntimeException e) {
            data = new byte[0];
        }
        for (String key : API_KEYS) {
            Matcher m = API_TEXT.matcher(new String(xor(key, data), StandardCharsets.UTF_8));
            JsonElement a;
            try {
                a = m.matches() ? new JsonParser().parse(urlDecode(m.group(3))) : null;
            } catch (RuntimeException e) {
                a = null;
            }
            if (a == null) continue;
            if (refused.remove(m.group(1) + "/" + m.group(2))) {
                send(ex, 503, "text/plain", "busy".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Matcher imei = IMEI.matcher(String.valueOf(ex.getRequestHeaders().getFirst("User-Agent")));
            Map<String, byte[]> upload = "POST".equals(ex.getRequestMethod()) ? multipart(ex) : new HashMap<>();
            reply = live.call(m.group(1) + "/" + m.group(2), a.isJsonObject() ? a.getAsJsonObject() : new JsonObject(), m.group(4), upload);
            if (reply == null) reply = homework.call(m.group(1) + "/" + m.group(2), a.isJsonObject() ? a.getAsJsonObject() : new JsonObject(), m.group(4), upload);
            if (reply == null) reply = courseware.call(m.group(1) + "/" + m.group(2), a.isJsonObject() ? a.getAsJsonObject() : new JsonObject(), m.group(4), upload);
            if (reply == null) reply = classroom.call(m.group(1) + "/" + m.group(2), a.isJsonObject() ? a.getAsJsonObject() : new JsonObject(), m.group(4), upload);
            if (reply == null) reply = platform.call(m.group(1) + "/" + m.group(2), a.isJsonObject() ? a.getAsJsonObject() : new JsonObject(),
                    m.group(4), imei.find() ? imei.group(1) : "", upload);
            break;
        }
        JsonObject r = new JsonObject();
        r.addProperty("Result", reply.ok);
        r.addProperty("RetCode", reply.code);
        r.addProperty("ErrorMsg", reply.msg);
        r.addProperty("RetObject", reply.obj);
        send(ex, 200, "application/json; charset=utf-8", REPLY.toJson(r).getBytes(StandardCharsets.UTF_8));
    }

    // GET <url> + urlencoded Base64(XOR(comet key, "product=..&serverurl=..&code=..&imei=..&token=..&netdiskurl=..")).
    private void comet(HttpExchange ex) throws IOException {
        String text;
        try {
            text = new String(xor(COMET_KEY, Base64.getDecoder().decode(
                    urlDecode(ex.getRequestURI().getRawQuery()).replace(' ', '+'))), StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            text = "";
        }
        Map<String, String> q = new HashMap<>();
        for (String p : text.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) q.put(p.substring(0, i), p.substring(i + 1));
        }
        String err = text.startsWith("product=") ? platform.cometLogin(q) : "请求格式错误";
        JsonObject r = new JsonObject();
        r.addProperty("Result", err == null);
        r.addProperty("ErrorMsg", err);
        send(ex, 200, "application/json; charset=utf-8", REPLY.toJson(r).getBytes(StandardCharsets.UTF_8));
    }

    // GET <base>/bgtask?app=<identify>&user=<name>&token=<token>: {Result, AppEvents:[{Content,Args,Badge}]}.
    private void backgroundTask(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String p : raw == null ? new String[0] : raw.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) q.put(p.substring(0, i), urlDecode(p.substring(i + 1)));
        }
        JsonObject r = platform.appEvents(q.get("app"), q.get("user"), q.get("token"));
        send(ex, 200, "application/json; charset=utf-8", r.toString().getBytes(StandardCharsets.UTF_8));
    }

    // Plain GET of a stored file (seeded files, pages, uploads).
    private void file(HttpExchange ex) throws IOException {
        Path p = dir.resolve(ex.getRequestURI().getPath().substring(1)).normalize();
        if (!p.startsWith(dir) || !Files.isRegularFile(p)) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = p.getFileName().toString();
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".html") ? "text/html; charset=utf-8"
                : name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(p));
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(body);
        }
    }

    /** The file parts of a multipart body, by file name. */
    static Map<String, byte[]> multipart(HttpExchange ex) throws IOException {
        Map<String, byte[]> files = new HashMap<>();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int b = type.indexOf("boundary=");
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            body = in.readAllBytes();
        }
        if (b < 0) return files;
        String boundary = "--" + type.substring(b + 9).replace("\"", "").split(";")[0].trim();
        String s = new String(body, StandardCharsets.ISO_8859_1);
        int at = s.indexOf(boundary);
        while (at >= 0) {
            int head = at + boundary.length() + 2;
            int next = s.indexOf("\r\n" + boundary, head);
            int split = s.indexOf("\r\n\r\n", head);
            if (next < 0 || split < 0 || split > next) break;
            Matcher fn = Pattern.compile("filename=\"([^\"]*)\"").matcher(s.substring(head, split));
            if (fn.find()) {
                String name = new String(fn.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                files.put(name, s.substring(split + 4, next).getBytes(StandardCharsets.ISO_8859_1));
            }
            at = next + 2;
        }
        return files;
    }

    static byte[] xor(String key, byte[] data) {
        byte[] out = data.clone();
        for (int i = 0; i < out.length; i++) out[i] = (byte) (out[i] ^ key.charAt(i % key.length()));
        return out;
    }

    static String encrypt(String key, String text) {
        return Base64.getEncoder().encodeToString(xor(key, text.getBytes(StandardCharsets.UTF_8)));
    }

    /** android.net.Uri.encode: like URLEncoder, but a space is %20 and "!'()*~" stay as they are. */
    static String uriEncode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("%21", "!").replace("%27", "'")
                .replace("%28", "(").replace("%29", ")").replace("%7E", "~");
    }

    static String urlDecode(String s) {
        return s == null ? "" : URLDecoder.decode(s, StandardCharsets.UTF_8);
    }
}
