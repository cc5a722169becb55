// Stands in for the notes server: QhNoteApi.ashx, QhNoteDownload.ashx and QhNoteUpload.ashx over stored note files per user, with a recycle bin.
package stubserver;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The client puts its "a" argument into the URL unencoded ({guid:"..."}), which the JDK's HttpServer refuses,
 * so this server reads its HTTP requests off a plain socket. A note's Status: 0 in use, 1 in the recycle bin,
 * 2 deleted for good (its file is gone; the entry stays so the client learns of the deletion). "type" in the
 * query is the app type (0 notes, 1 micro classes); DeleteNoteFile's own type 1 moves to the bin, 2 deletes.
 */
class Notes {
    private static final Pattern LENGTH = Pattern.compile("(?im)^content-length:\\s*(\\d+)");
    private static final Pattern BOUNDARY = Pattern.compile("(?im)^content-type:.*boundary=\"?([^\";\\r\\n]+)");

    private final ServerSocket server;
    private final Path root;
    private final Function<String, String> users;
    private final Map<String, Map<String, JsonObject>> notes = new HashMap<>();
    volatile boolean failUploads;

    Notes(Path dir, Function<String, String> users) throws IOException {
        this.root = dir.resolve("notes");
        this.users = users;
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::accept, "notes-server");
        t.setDaemon(true);
        t.start();
    }

    String baseUrl() {
        return "http://127.0.0.1:" + server.getLocalPort();
    }

    void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                new Thread(() -> serve(s), "notes-request").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    // One request per connection: request line, headers, a body of Content-Length bytes; the answer closes it.
    private void serve(Socket s) {
        try (Socket socket = s; InputStream in = socket.getInputStream(); OutputStream out = socket.getOutputStream()) {
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int c;
            while ((c = in.read()) >= 0) {
                head.write(c);
                byte[] h = head.toByteArray();
                if (h.length >= 4 && h[h.length - 4] == '\r' && h[h.length - 3] == '\n' && h[h.length - 2] == '\r' && h[h.length - 1] == '\n') break;
            }
            String text = head.toString(StandardCharsets.ISO_8859_1);
            Matcher len = LENGTH.matcher(text);
            byte[] body = in.readNBytes(len.find() ? Integer.parseInt(len.group(1)) : 0);
            String[] line = text.split("\r\n", 2)[0].split(" ");
            if (line.length < 2) return;
            String target = new String(line[1].getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            int qm = target.indexOf('?');
            String path = qm < 0 ? target : target.substring(0, qm);
            Map<String, String> q = new HashMap<>();
            for (String p : qm < 0 ? new String[0] : target.substring(qm + 1).split("&")) {
                int i = p.indexOf('=');
                if (i > 0) q.put(p.substring(0, i), decode(p.substring(i + 1)));
            }
            String type = "application/json; charset=utf-8";
            byte[] reply;
            int status = 200;
            String user = users.apply(q.get("t"));
            if (path.endsWith("/QhNoteApi.ashx")) {
                reply = api(user, q);
            } else if (path.endsWith("/QhNoteDownload.ashx")) {
                byte[] file = user == null ? null : download(user, q);
                status = user == null ? 401 : file == null ? 404 : 200;
                type = file == null ? "text/plain; charset=utf-8" : "application/octet-stream";
                reply = file != null ? file : (user == null ? "登录已失效，请重新登录" : "笔记不存在").getBytes(StandardCharsets.UTF_8);
            } else if (path.endsWith("/QhNoteUpload.ashx")) {
                Matcher b = BOUNDARY.matcher(text);
                type = "text/plain; charset=utf-8";
                status = failUploads ? 500 : 200;
                reply = failUploads ? "服务器错误".getBytes(StandardCharsets.UTF_8) : String.valueOf(user != null && b.find() && upload(user, q, part(body, b.group(1).trim()))).getBytes(StandardCharsets.UTF_8);
            } else {
                status = 404;
                type = "text/plain";
                reply = "not found".getBytes(StandardCharsets.UTF_8);
            }
            out.write(("HTTP/1.1 " + status + " " + (status == 200 ? "OK" : "Error") + "\r\nContent-Type: " + type
                    + "\r\nContent-Length: " + reply.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(reply);
        } catch (IOException | RuntimeException ignored) {
        }
    }

    // GET QhNoteApi.ashx?f=<func>&a=<JSON>&t=<token>&uid=<uid>&type=<app type>: {Result, RetCode, ErrorMsg, RetObject}.
    private byte[] api(String user, Map<String, String> q) {
        JsonObject r = new JsonObject();
        int code = 200;
        String msg = null;
        try {
            if (user == null) throw new Platform.Fail(401, "登录已失效，请重新登录");
            JsonElement a = new JsonParser().parse(q.getOrDefault("a", "null"));
            synchronized (this) {
                r.add("RetObject", call(user, q.get("f"), a.isJsonObject() ? a.getAsJsonObject() : new JsonObject(), q.getOrDefault("type", "0")));
            }
        } catch (Platform.Fail e) {
            code = e.code;
            msg = e.getMessage();
        } catch (IOException | RuntimeException e) {
            code = 400;
            msg = "请求格式错误";
        }
        r.addProperty("Result", code == 200);
        r.addProperty("RetCode", code);
        r.addProperty("ErrorMsg", msg);
        if (code != 200) r.add("RetObject", JsonNull.INSTANCE);
        return new GsonBuilder().serializeNulls().create().toJson(r).getBytes(StandardCharsets.UTF_8);
    }

    private JsonElement call(String user, String f, JsonObject a, String type) throws IOException {
        Map<String, JsonObject> mine = mine(user);
        switch (String.valueOf(f)) {
            case "Search": {
                String category = str(a, "category"), key = str(a, "key");
                JsonArray r = new JsonArray();
                for (JsonObject n : mine.values())
                    if (n.get("Status").getAsInt() == 0 && type.equals(n.get("Type").getAsString())
                            && (category.isEmpty() || category.equals(str(n, "Category")))
                            && (key.isEmpty() || str(n, "Title").contains(key) || str(n, "Memo").contains(key))) r.add(n);
                return r;
            }
            case "QueryNotes":
            case "GetAllDeletedNotes": {
                int status = "QueryNotes".equals(f) ? a.get("status").getAsInt() : -1;
                JsonArray r = new JsonArray();
                for (JsonObject n : mine.values()) {
                    int s = n.get("Status").getAsInt();
                    if (type.equals(n.get("Type").getAsString()) && (status < 0 ? s != 0 : s == status)) r.add(n);
                }
                return r;
            }
            case "GetNoteFileByGuid":
                return note(mine, str(a, "guid"));
            case "DeleteNoteFile": {
                JsonObject n = note(mine, str(a, "guid"));
                if (n.get("Status").getAsInt() == 2) throw new Platform.Fail(404, "笔记不存在");
                if (a.has("type") && a.get("type").getAsInt() == 1) {
                    n.addProperty("Status", 1);
                    n.addProperty("DeleteTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                } else {
                    forget(user, n);
                }
                return new JsonPrimitive(true);
            }
            case "RestoreNoteFile": {
                JsonObject n = note(mine, str(a, "guid"));
                if (n.get("Status").getAsInt() != 1) throw new Platform.Fail(404, "回收站中没有这个笔记");
                n.addProperty("Status", 0);
                n.addProperty("DeleteTime", "");
                return new JsonPrimitive(true);
            }
            case "ClearRecycle":
                for (JsonObject n : mine.values())
                    if (n.get("Status").getAsInt() == 1 && type.equals(n.get("Type").getAsString())) forget(user, n);
                return new JsonPrimitive(true);
        }
        throw new Platform.Fail(400, "未知的操作");
    }

    // GET QhNoteDownload.ashx?guid=&t=&uid=&type=: the note file as last uploaded; null when there is none in use.
    private synchronized byte[] download(String user, Map<String, String> q) throws IOException {
        JsonObject n = mine(user).get(String.valueOf(q.get("guid")));
        Path p = file(user, String.valueOf(q.get("guid")));
        return n == null || n.get("Status").getAsInt() != 0 || !Files.isRegularFile(p) ? null : Files.readAllBytes(p);
    }

    // POST QhNoteUpload.ashx?name=&version=&memo=&color=&category=&guid=&pages=&t=&uid=&type= with one multipart file:
    // stores the file and its meta; "false" for a note that was deleted (in the bin or for good).
    private synchronized boolean upload(String user, Map<String, String> q, byte[] data) throws IOException {
        String guid = q.getOrDefault("guid", "");
        JsonObject n = mine(user).get(guid);
        if (data == null || !guid.matches("[\\w-]+") || (n != null && n.get("Status").getAsInt() != 0)) return false;
        n = new JsonObject();
        n.addProperty("Guid", guid);
        n.addProperty("Title", q.getOrDefault("name", ""));
        n.addProperty("Memo", q.getOrDefault("memo", ""));
        n.addProperty("Category", q.getOrDefault("category", ""));
        n.addProperty("Color", Integer.parseInt(q.getOrDefault("color", "0")));
        n.addProperty("Version", Integer.parseInt(q.getOrDefault("version", "1")));
        n.addProperty("Pages", Integer.parseInt(q.getOrDefault("pages", "0")));
        n.addProperty("Owner", user);
        n.addProperty("Status", 0);
        n.addProperty("DeleteTime", "");
        n.addProperty("Type", q.getOrDefault("type", "0"));
        Files.createDirectories(root.resolve(user));
        Files.write(file(user, guid), data);
        mine(user).put(guid, n);
        return true;
    }

    private Map<String, JsonObject> mine(String user) {
        return notes.computeIfAbsent(user, k -> new LinkedHashMap<>());
    }

    private static JsonObject note(Map<String, JsonObject> mine, String guid) {
        JsonObject n = mine.get(guid);
        if (n == null) throw new Platform.Fail(404, "笔记不存在");
        return n;
    }

    private void forget(String user, JsonObject n) throws IOException {
        n.addProperty("Status", 2);
        Files.deleteIfExists(file(user, n.get("Guid").getAsString()));
    }

    private Path file(String user, String guid) {
        return root.resolve(user).resolve(guid + ".note");
    }

    /** The first file part of a multipart body. */
    private static byte[] part(byte[] body, String boundary) {
        String s = new String(body, StandardCharsets.ISO_8859_1);
        int at = s.indexOf("--" + boundary), split = at < 0 ? -1 : s.indexOf("\r\n\r\n", at);
        int end = split < 0 ? -1 : s.indexOf("\r\n--" + boundary, split + 4);
        return end < 0 ? null : s.substring(split + 4, end).getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    private static String decode(String s) {
        try {
            return StubServer.urlDecode(s);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }
}
