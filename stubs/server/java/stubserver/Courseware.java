// Stands in for the platform's courseware market (web API controller "Course"): published courseware records and their stored .cw files.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

class Courseware {
    private final JsonArray courses;
    private final Path files;
    private final Platform platform;
    private final NetDisk netDisk;
    private int nextId;

    /** seed: [{ID, Name, Subject, Grade, Desc, Owner (user ID), AddTime, DownloadTimes, File (a .cw under stubs/server/courseware)}]. */
    Courseware(JsonArray seed, Path seedDir, Path dir, Platform platform, NetDisk netDisk) {
        this.courses = seed;
        this.files = dir.resolve("files").resolve("courseware");
        this.platform = platform;
        this.netDisk = netDisk;
        try {
            Files.createDirectories(files);
            for (JsonElement e : seed) {
                JsonObject c = e.getAsJsonObject();
                Files.copy(seedDir.resolve(c.remove("File").getAsString()), file(c.get("ID").getAsInt()));
                nextId = Math.max(nextId, c.get("ID").getAsInt());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Answers the actions of the "Course" controller; null for any other controller. */
    synchronized Platform.Reply call(String action, JsonObject a, String token, Map<String, byte[]> upload) {
        if (!action.startsWith("Course/")) return null;
        String func = action.substring(7);
        try {
            String name = platform.userForToken(token);
            // the market is open to browse and download without a login (the client browses before its token arrives)
            boolean browse = func.equals("GetGradeAndSubject") || func.equals("Search") || func.equals("GetCoursesByUser") || func.equals("DownloadCourswWare");
            if (name == null && !browse) throw new Platform.Fail(401, "登录已失效，请重新登录");
            Object r = dispatch(action, func, a, name, name == null ? 0 : id(name, token), upload);
            return new Platform.Reply(true, 200, null, r.toString());
        } catch (Platform.Fail e) {
            return new Platform.Reply(false, e.code, e.getMessage(), "");
        } catch (IOException e) {
            return new Platform.Reply(false, 500, "课件保存失败", "");
        }
    }

    private Object dispatch(String action, String func, JsonObject a, String name, int me, Map<String, byte[]> upload) throws IOException {
        switch (func) {
            case "GetGradeAndSubject": {
                JsonObject r = new JsonObject();
                r.add("Grades", counts("Grade"));
                r.add("Subjects", counts("Subject"));
                return r;
            }
            case "Search": {
                String key = str(a, "key").toLowerCase(), subject = str(a, "subject"), grade = str(a, "grade");
                return page(a, c -> c.get("Name").getAsString().toLowerCase().contains(key)
                        && (subject.isEmpty() || c.get("Subject").getAsString().equals(subject))
                        && (grade.isEmpty() || c.get("Grade").getAsString().equals(grade)));
            }
            case "GetCoursesByUser": {
                int user = num(a, "userid");
                return page(a, c -> c.get("Owner").getAsInt() == user);
            }
            case "UploadCourse": {
                if (upload.size() != 1) throw new Platform.Fail(400, "请上传一个课件文件");
                return publish(a, me, upload.values().iterator().next());
            }
            case "PublishCourseByNetDisk": {
                if (!str(a, "filename").toLowerCase().endsWith(".cw")) throw new Platform.Fail(400, "只能发布课件（.cw）文件");
                return publish(a, me, netDisk.read(name, num(a, "fileid")));
            }
            case "DownloadCourswWare": {
                JsonObject c = course(num(a, "id"));
                c.addProperty("DownloadTimes", c.get("DownloadTimes").getAsInt() + 1);
                return "/files/courseware/" + c.get("ID").getAsInt() + ".cw";
            }
            case "DeleteMyCourses": {
                JsonObject c = course(num(a, "id"));
                if (c.get("Owner").getAsInt() != me) throw new Platform.Fail(403, "只能删除自己发布的课件");
                courses.remove(c);
                Files.deleteIfExists(file(c.get("ID").getAsInt()));
                return true;
            }
        }
        throw new Platform.Fail(404, "不支持的接口：" + action);
    }

    /** The logged-in user's ID, through the platform's own user lookup. */
    private int id(String name, String token) {
        JsonObject a = new JsonObject();
        a.addProperty("name", name);
        Platform.Reply r = platform.call("User/GetUserByName", a, token, "", new HashMap<>());
        return new JsonParser().parse(r.obj).getAsJsonObject().get("ID").getAsInt();
    }

    private boolean publish(JsonObject a, int me, byte[] data) throws IOException {
        if (str(a, "name").trim().isEmpty() || str(a, "subject").trim().isEmpty() || str(a, "grade").trim().isEmpty())
            throw new Platform.Fail(400, "课件名称、学科和年级不能为空");
        if (!isCourseware(data)) throw new Platform.Fail(400, "不是有效的课件文件");
        JsonObject c = new JsonObject();
        c.addProperty("ID", ++nextId);
        c.addProperty("Name", str(a, "name").trim());
        c.addProperty("Subject", str(a, "subject").trim());
        c.addProperty("Grade", str(a, "grade").trim());
        c.addProperty("Desc", str(a, "desc"));
        c.addProperty("Owner", me);
        c.addProperty("AddTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        c.addProperty("DownloadTimes", 0);
        Files.write(file(nextId), data);
        courses.add(c);
        return true;
    }

    /** A .cw is a zip whose entries include the note header "note.meta". */
    private static boolean isCourseware(byte[] data) {
        try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(data))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; )
                if (e.getName().equals("note.meta")) return true;
        } catch (IOException ignored) {
        }
        return false;
    }

    private JsonArray counts(String field) {
        Map<String, Integer> n = new TreeMap<>();
        for (JsonElement e : courses) n.merge(e.getAsJsonObject().get(field).getAsString(), 1, Integer::sum);
        JsonArray r = new JsonArray();
        for (Map.Entry<String, Integer> e : n.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("Name", e.getKey());
            o.addProperty("Count", e.getValue());
            r.add(o);
        }
        return r;
    }

    /** Newest first, page "pageno" (from 0) of "pagesize" records, as HqPublishedCourseWare. */
    private JsonArray page(JsonObject a, Predicate<JsonObject> match) throws IOException {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : courses) if (match.test(e.getAsJsonObject())) found.add(0, e.getAsJsonObject());
        int size = Math.max(1, num(a, "pagesize")), from = num(a, "pageno") * size;
        JsonArray r = new JsonArray();
        for (JsonObject c : found.subList(Math.min(from, found.size()), Math.min(from + size, found.size()))) {
            JsonObject o = c.deepCopy();
            o.addProperty("Icon", "");
            o.addProperty("Size", Files.size(file(c.get("ID").getAsInt())));
            try {
                o.addProperty("Time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(c.get("AddTime").getAsString()).getTime());
            } catch (ParseException e) {
                o.addProperty("Time", 0);
            }
            r.add(o);
        }
        return r;
    }

    private JsonObject course(int id) {
        for (JsonElement e : courses) if (e.getAsJsonObject().get("ID").getAsInt() == id) return e.getAsJsonObject();
        throw new Platform.Fail(404, "课件不存在");
    }

    private Path file(int id) {
        return files.resolve(id + ".cw");
    }

    private static String str(JsonObject a, String k) {
        return a.has(k) && !a.get(k).isJsonNull() ? a.get(k).getAsString() : "";
    }

    private static int num(JsonObject a, String k) {
        try {
            return a.has(k) && !a.get(k).isJsonNull() ? a.get(k).getAsInt() : 0;
        } catch (RuntimeException e) {
            throw new Platform.Fail(400, "参数错误：" + k);
        }
    }
}
