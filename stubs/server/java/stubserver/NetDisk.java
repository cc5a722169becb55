// Stands in for the net disk server: NetStorageApi/Upload/Download.ashx and GetFileInfos.ashx over a per-user folder tree.
package stubserver;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

class NetDisk {
    private static final Pattern BAD_NAME = Pattern.compile(".*[\\\\/:*?\"<>|].*|\\.{1,2}");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    /** Transfers go at a phone network's pace, 64 KB every 100 ms, so that one of a few MB lasts long enough to pause. */
    private static final int PACE = 65536;
    private static final Comparator<Path> ORDER = Comparator.comparing((Path p) -> !Files.isDirectory(p)).thenComparing(NetDisk::name);

    interface Call {
        JsonElement run(String user) throws IOException;
    }

    private final Path root;
    private final Platform platform;
    private final Map<Path, Integer> ids = new HashMap<>();
    private final Map<Integer, Path> paths = new HashMap<>();
    private final Map<Integer, JsonArray> pages = new HashMap<>();
    private int nextId = 1;

    /** seed: user name -> entries {Path ("a/b/" for a folder), then Text, File (a seeded file's name), Seed (a file next to seed.json) or Size, and Pages}. */
    NetDisk(JsonObject seed, Path dir, Platform platform) {
        this.root = dir.resolve("netdisk");
        this.platform = platform;
        try {
            for (Map.Entry<String, JsonElement> u : seed.entrySet())
                for (JsonElement e : u.getValue().getAsJsonArray()) {
                    JsonObject f = e.getAsJsonObject();
                    Path p = home(u.getKey()).resolve(f.get("Path").getAsString());
                    Files.createDirectories(f.get("Path").getAsString().endsWith("/") ? p : p.getParent());
                    if (Files.isDirectory(p)) continue;
                    byte[] data = f.has("File") ? Files.readAllBytes(dir.resolve("files").resolve(f.get("File").getAsString()))
                            : f.has("Seed") ? Files.readAllBytes(StubServer.SEED.resolveSibling(f.get("Seed").getAsString()))
                            : f.has("Size") ? new byte[f.get("Size").getAsInt()] : f.get("Text").getAsString().getBytes(StandardCharsets.UTF_8);
                    if (f.has("Size")) for (int i = 0; i < data.length; i++) data[i] = (byte) (i % 251);
                    Files.write(p, data);
                    if (f.has("Pages")) pages.put(id(p), f.getAsJsonArray("Pages"));
                }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // GET NetStorageApi.ashx?f=<func>&i=<imei>&t=<token>&a=<JSON>&uid=<uid>: {Result, RetCode, ErrorMsg, RetObject}.
    void api(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        answer(ex, q, false, user -> call(user, q.get("f"), new JsonParser().parse(q.getOrDefault("a", "{}")).getAsJsonObject()));
    }

    // POST NetStorageUpload.ashx?i=&t=&d=&p=<parent id>&uid= with the multipart part "File"; a re-sent upload replaces the file.
    void upload(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        ex.setStreams(paced(ex.getRequestBody()), null);
        Map<String, byte[]> files = StubServer.multipart(ex);
        answer(ex, q, true, user -> {
            Path to = folder(home(user), Integer.parseInt(q.get("p")));
            if (files.isEmpty()) throw new Platform.Fail(400, "没有上传的文件");
            Path t = null;
            for (Map.Entry<String, byte[]> f : files.entrySet()) {
                t = to.resolve(check(f.getKey()));
                if (Files.isDirectory(t)) throw new Platform.Fail(400, "已存在同名的文件夹");
                Files.write(t, f.getValue());
            }
            return node(t);
        });
    }

    // GET NetStorageDownload.ashx?i=&t=&fileId=<id>&uid=, with "Range: bytes=<from>-" when the client resumes.
    void download(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        Path p;
        try {
            synchronized (this) {
                p = find(home(user(q)), Integer.parseInt(q.get("fileId")));
            }
            if (Files.isDirectory(p)) throw new Platform.Fail(400, "不能下载文件夹");
        } catch (Platform.Fail e) {
            StubServer.send(ex, e.code, "text/plain; charset=utf-8", e.getMessage().getBytes(StandardCharsets.UTF_8));
            return;
        } catch (RuntimeException e) {
            StubServer.send(ex, 400, "text/plain; charset=utf-8", "请求格式错误".getBytes(StandardCharsets.UTF_8));
            return;
        }
        long len = Files.size(p), from = 0, to = len - 1;
        Matcher m = RANGE.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
        if (m.matches()) {
            from = Long.parseLong(m.group(1));
            if (!m.group(2).isEmpty()) to = Math.min(to, Long.parseLong(m.group(2)));
            ex.getResponseHeaders().set("Content-Range", from > to ? "bytes */" + len : "bytes " + from + "-" + to + "/" + len);
            if (from > to) {
                StubServer.send(ex, 416, "text/plain", new byte[0]);
                return;
            }
        }
        byte[] data = new byte[(int) (to - from + 1)];
        try (RandomAccessFile f = new RandomAccessFile(p.toFile(), "r")) {
            f.seek(from);
            f.readFully(data);
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(m.matches() ? 206 : 200, data.length);
        try (OutputStream o = ex.getResponseBody()) {
            for (int at = 0; at < data.length; at += PACE) {
                if (at > 0) pause();
                o.write(data, at, Math.min(PACE, data.length - at));
                o.flush();
            }
        }
    }

    /** The request body, read at the network's pace. */
    private static InputStream paced(InputStream in) {
        return new FilterInputStream(in) {
            private long count;

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                int n = super.read(b, off, len);
                if (n > 0 && (count + n) / PACE > count / PACE) pause();
                if (n > 0) count += n;
                return n;
            }
        };
    }

    private static void pause() throws IOException {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            throw new InterruptedIOException();
        }
    }

    // GET GetFileInfos.ashx?i=&t=&ids=<id,...>&uid=: [{ID, Status (200 pages ready, 500 not convertible), ImageList}].
    void fileInfos(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        JsonArray r = new JsonArray();
        String user = platform.userForToken(q.get("t"));
        if (user == null) {
            StubServer.send(ex, 401, "text/plain; charset=utf-8", "登录已失效，请重新登录".getBytes(StandardCharsets.UTF_8));
            return;
        }
        synchronized (this) {
            for (String id : q.getOrDefault("ids", "").split(",")) {
                Path p = id.matches("\\d+") ? paths.get(Integer.valueOf(id)) : null;
                JsonArray list = p != null && p.startsWith(home(user)) && Files.isRegularFile(p) ? pages.get(Integer.valueOf(id)) : null;
                JsonObject o = new JsonObject();
                o.addProperty("ID", id);
                o.addProperty("Status", list == null ? 500 : 200);
                o.add("ImageList", list == null ? new JsonArray() : list);
                r.add(o);
            }
        }
        StubServer.send(ex, 200, "application/json; charset=utf-8", r.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The user's file of this id as a class document: {Name, Pages (null when it has none), Path}. */
    synchronized JsonObject document(String user, int id) throws IOException {
        Path p = find(home(user), id);
        if (Files.isDirectory(p)) throw new Platform.Fail(400, "不能添加文件夹");
        JsonObject r = new JsonObject();
        r.addProperty("Name", name(p));
        r.add("Pages", pages.get(id));
        r.addProperty("Path", p.toString());
        return r;
    }

    private void answer(HttpExchange ex, Map<String, String> q, boolean status, Call c) throws IOException {
        JsonObject r = new JsonObject();
        int code = 200;
        String msg = null;
        try {
            JsonElement obj;
            synchronized (this) {
                obj = c.run(user(q));
            }
            r.add("RetObject", obj);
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
        byte[] body = new GsonBuilder().serializeNulls().create().toJson(r).getBytes(StandardCharsets.UTF_8);
        StubServer.send(ex, status ? code : 200, "application/json; charset=utf-8", body);
    }

    private JsonElement call(String user, String f, JsonObject a) throws IOException {
        Path home = home(user);
        switch (String.valueOf(f)) {
            case "GetChildren": {
                JsonArray r = new JsonArray();
                for (Path c : children(folder(home, a.get("nodeid").getAsInt())))
                    if (!a.get("onlyfolder").getAsBoolean() || Files.isDirectory(c)) r.add(node(c));
                return r;
            }
            case "AddNewFolder": {
                Path p = folder(home, a.get("parentid").getAsInt());
                return node(Files.createDirectory(free(p, a.get("name").getAsString(), null)));
            }
            case "DeleteNodes":
                for (JsonElement id : a.getAsJsonArray("nodeids")) delete(find(home, id.getAsInt()));
                return new JsonPrimitive(true);
            case "RenameNode": {
                Path p = find(home, a.get("nodeid").getAsInt());
                move(p, free(p.getParent(), a.get("newname").getAsString(), p));
                return new JsonPrimitive(true);
            }
            case "Search": {
                String key = a.get("key").getAsString().toLowerCase();
                try (Stream<Path> s = Files.walk(home)) {
                    List<Path> found = s.filter(p -> !p.equals(home) && name(p).toLowerCase().contains(key)).sorted(ORDER)
                            .skip(a.get("page").getAsInt() * 20L).limit(20).collect(Collectors.toList());
                    JsonArray r = new JsonArray();
                    for (Path p : found) r.add(node(p));
                    return r;
                }
            }
            case "MoveTo": {
                // Returns the ids left in place because the target holds the same name; isRename moves them under a new name.
                Path to = folder(home, a.get("toId").getAsInt());
                JsonArray clashes = new JsonArray();
                for (JsonElement id : a.getAsJsonArray("ids")) {
                    Path p = find(home, id.getAsInt());
                    if (to.startsWith(p)) throw new Platform.Fail(400, "不能移动到自身或其子文件夹");
                    if (p.getParent().equals(to)) continue;
                    if (!taken(to, name(p), null)) move(p, to.resolve(name(p)));
                    else if (a.get("isRename").getAsBoolean()) move(p, numbered(to, name(p)));
                    else clashes.add(id);
                }
                return clashes;
            }
        }
        throw new Platform.Fail(400, "未知的操作");
    }

    /** The bytes of the user's file with this id (the courseware market publishes net disk files). */
    synchronized byte[] read(String user, int id) throws IOException {
        Path p = find(home(user), id);
        if (Files.isDirectory(p)) throw new Platform.Fail(400, "不能发布文件夹");
        return Files.readAllBytes(p);
    }

    synchronized int id(String user, String path) throws IOException {
        return id(home(user).resolve(path));
    }

    private String user(Map<String, String> q) {
        String user = platform.userForToken(q.get("t"));
        if (user == null) throw new Platform.Fail(401, "登录已失效，请重新登录");
        return user;
    }

    private Path home(String user) throws IOException {
        return Files.createDirectories(root.resolve(user));
    }

    private int id(Path p) {
        return ids.computeIfAbsent(p, k -> {
            paths.put(nextId, k);
            return nextId++;
        });
    }

    /** The user's file or folder with this id (not the root). */
    private Path find(Path home, int id) {
        Path p = paths.get(id);
        if (p == null || !p.startsWith(home) || p.equals(home) || !Files.exists(p)) throw new Platform.Fail(404, "文件或文件夹不存在");
        return p;
    }

    private Path folder(Path home, int id) {
        Path p = id == 0 ? home : find(home, id);
        if (!Files.isDirectory(p)) throw new Platform.Fail(404, "文件夹不存在");
        return p;
    }

    private static List<Path> children(Path dir) throws IOException {
        try (Stream<Path> s = Files.list(dir)) {
            return s.sorted(ORDER).collect(Collectors.toList());
        }
    }

    private static String name(Path p) {
        return p.getFileName().toString();
    }

    private static String check(String name) {
        if (name.trim().isEmpty()) throw new Platform.Fail(400, "名称不能为空");
        if (BAD_NAME.matcher(name).matches()) throw new Platform.Fail(400, "名称不能包含 \\ / : * ? \" < > |");
        return name;
    }

    private static boolean taken(Path dir, String name, Path self) throws IOException {
        for (Path c : children(dir))
            if (!c.equals(self) && name(c).equalsIgnoreCase(name)) return true;
        return false;
    }

    /** dir/name when the name is valid and no other entry of dir has it. */
    private static Path free(Path dir, String name, Path self) throws IOException {
        if (taken(dir, check(name), self)) throw new Platform.Fail(400, "已存在同名的文件或文件夹");
        return dir.resolve(name);
    }

    /** "a(1).txt", "a(2).txt", ... : the first that dir does not hold. */
    private static Path numbered(Path dir, String name) throws IOException {
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name, ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; ; i++)
            if (!taken(dir, stem + "(" + i + ")" + ext, null)) return dir.resolve(stem + "(" + i + ")" + ext);
    }

    private void move(Path from, Path to) throws IOException {
        Files.move(from, to);
        for (Path p : new ArrayList<>(ids.keySet()))
            if (p.startsWith(from)) {
                int id = ids.remove(p);
                ids.put(to.resolve(from.relativize(p)), id);
                paths.put(id, to.resolve(from.relativize(p)));
            }
    }

    private void delete(Path p) throws IOException {
        try (Stream<Path> s = Files.walk(p)) {
            for (Path c : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                Files.delete(c);
                Integer id = ids.remove(c);
                if (id != null) {
                    paths.remove(id);
                    pages.remove(id);
                }
            }
        }
    }

    /** A node as HqCachedDiskNode reads it: Type 0 is a folder, Icon is relative to the base URL. */
    private JsonObject node(Path p) {
        File f = p.toFile();
        JsonObject n = new JsonObject();
        n.addProperty("ID", id(p));
        n.addProperty("Name", f.getName());
        n.addProperty("Type", f.isDirectory() ? 0 : 1);
        n.addProperty("Size", f.isDirectory() ? 0 : f.length());
        n.addProperty("CreateTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(f.lastModified())));
        n.addProperty("Icon", "/files/icon.png");
        return n;
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String p : raw == null ? new String[0] : raw.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) q.put(p.substring(0, i), StubServer.urlDecode(p.substring(i + 1)));
        }
        return q;
    }
}
