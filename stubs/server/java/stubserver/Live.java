// Stands in for the live class actions of the app server (Live/*, and File/* for a live class) over the seed's stored lives, files and traces.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A live is an HqLive (Status "0" ready, "1" in progress, "2" done) with the ids of its files (HqTutorFile);
 * a trace is an HqClassTrace (Status 0 entered, 1 left, 2 started, 3 finished) of one live. The teacher starts
 * the live by entering it; a student enters by attending it. Who is online is who is in the live's room of the
 * class relay. Returns null for an action that is not a live one.
 */
class Live {
    private final JsonArray lives, files, traces, users;
    private final Platform platform;
    private final ClassRelay relay;
    private final ClassFiles classFiles;

    /** seed: {Lives, Files, Traces}; users: the platform's users. */
    Live(JsonObject seed, JsonArray users, Path dir, Platform platform, NetDisk netDisk, ClassRelay relay) {
        this.lives = seed.getAsJsonArray("Lives");
        this.files = seed.getAsJsonArray("Files");
        this.traces = seed.getAsJsonArray("Traces");
        this.users = users;
        this.platform = platform;
        this.classFiles = new ClassFiles(files, 0, dir, "live", netDisk);
        this.relay = relay;
    }

    synchronized Platform.Reply call(String action, JsonObject a, String token, Map<String, byte[]> upload) {
        if (!action.startsWith("Live/") && !action.startsWith("File/")) return null;
        try {
            Object r = dispatch(action, a, token, upload);
            return r == null ? null : new Platform.Reply(true, 200, null, r instanceof String ? (String) r : r.toString());
        } catch (Platform.Fail e) {
            return new Platform.Reply(false, e.code, e.getMessage(), "");
        } catch (IOException e) {
            return new Platform.Reply(false, 500, "保存文件失败", "");
        }
    }

    private Object dispatch(String action, JsonObject a, String token, Map<String, byte[]> upload) throws IOException {
        switch (action) {
            case "Live/GetMyLives":
                return page(a, me(token), null);
            case "Live/GetTeacherLives":
                return page(a, me(token), "TeacherName");
            case "Live/GetMyCreatedLives":
                return page(a, me(token), "ManagerName");
            case "Live/AddNewlive": {
                String me = me(token);
                JsonObject l = new JsonObject();
                int id = 0;
                for (JsonElement e : lives) id = Math.max(id, e.getAsJsonObject().get("ID").getAsInt());
                l.addProperty("ID", id + 1);
                l.addProperty("Guid", UUID.randomUUID().toString());
                set(l, a);
                l.addProperty("ManagerName", me);
                l.addProperty("Status", "0");
                l.addProperty("StartTime", "");
                l.addProperty("FinishTime", "");
                l.addProperty("AddTime", now());
                l.addProperty("Thumb", "");
                l.add("Files", new JsonArray());
                lives.add(l);
                return true;
            }
            case "Live/UpdateLive": {
                JsonObject l = managed(str(a, "guid"), me(token));
                if (l.get("Status").getAsString().equals("2")) throw new Platform.Fail(400, "直播已结束，不能修改");
                set(l, a);
                return true;
            }
            case "Live/DeleteLiveByGuid": {
                lives.remove(managed(str(a, "guid"), me(token)));
                return true;
            }
            case "Live/FinishLive": {
                String me = me(token);
                JsonObject l = live(str(a, "guid"));
                if (!me.equals(l.get("ManagerName").getAsString()) && !me.equals(l.get("TeacherName").getAsString()))
                    throw new Platform.Fail(403, "没有权限");
                if (l.get("Status").getAsString().equals("2")) throw new Platform.Fail(400, "直播已结束");
                l.addProperty("Status", "2");
                l.addProperty("FinishTime", now());
                trace(l, 3, me);
                return true;
            }
            case "Live/AttendLivingByGuid": {
                String me = me(token);
                JsonObject l = live(str(a, "guid"));
                if (l.get("Status").getAsString().equals("2")) throw new Platform.Fail(400, "直播已结束");
                if (!me.equals(l.get("TeacherName").getAsString())) trace(l, 0, me);
                JsonArray list = new JsonArray();
                for (JsonElement id : l.getAsJsonArray("Files")) {
                    JsonObject f = file(id.getAsInt());
                    if (f != null) list.add(f.deepCopy());
                }
                JsonObject server = new JsonObject();
                server.addProperty("StrokeUrl", "127.0.0.1");
                server.addProperty("StrokePort", relay.port());
                JsonObject r = new JsonObject();
                r.add("FileList", list);
                r.add("ServerInfo", server);
                return r;
            }
            case "File/EnterOrExitLive": {
                String me = me(token);
                JsonObject l = live(str(a, "guid"));
                if (!a.has("enter") || !a.get("enter").getAsBoolean()) {
                    trace(l, 1, me);
                } else {
                    if (l.get("Status").getAsString().equals("2")) throw new Platform.Fail(400, "直播已结束");
                    if (me.equals(l.get("TeacherName").getAsString()) && l.get("Status").getAsString().equals("0")) {
                        l.addProperty("Status", "1");
                        l.addProperty("StartTime", now());
                        trace(l, 2, me);
                    } else {
                        trace(l, 0, me);
                    }
                }
                return true;
            }
            case "File/AddNewLiveFiles": {
                String me = me(token);
                JsonObject l = taught(str(a, "guid"), me);
                return classFiles.documents(l, me, str(a, "fileIds"));
            }
            case "File/AddNewFile": {
                if (num(a, "type") != 0 || find(str(a, "guid")) == null) return null;
                JsonObject l = taught(str(a, "guid"), me(token));
                return classFiles.pictures(l, upload);
            }
            case "File/GetStatusInfos": {
                String guid = str(a, "guid");
                if (find(guid) == null) return null;
                me(token);
                JsonArray r = new JsonArray();
                for (JsonElement e : traces) {
                    JsonObject t = e.getAsJsonObject();
                    if (t.get("Guid").getAsString().equals(guid)) {
                        JsonObject o = t.deepCopy();
                        o.remove("Guid");
                        r.add(o);
                    }
                }
                return r;
            }
            case "File/GetOnlineUsers": {
                if (num(a, "type") != 0) return null;
                me(token);
                JsonObject l = live(str(a, "guid"));
                StringBuilder online = new StringBuilder();
                for (String id : relay.online(l.get("Guid").getAsString())) online.append(id).append(',');
                JsonObject r = new JsonObject();
                r.addProperty("online", online.toString());
                return r;
            }
            case "File/GetLiveFileInfosByFileIds": {
                JsonArray r = new JsonArray();
                for (String id : str(a, "fileIds").split(",")) {
                    JsonObject f = id.trim().matches("\\d+") ? file(Integer.parseInt(id.trim())) : null;
                    if (f != null) r.add(f.deepCopy());
                }
                if (r.size() == 0) return null;
                me(token);
                return r;
            }
        }
        return null;
    }

    /** One page (pageno from 0) of the lives, all of them or those whose field names me. */
    private JsonArray page(JsonObject a, String me, String field) {
        List<JsonObject> mine = new ArrayList<>();
        for (JsonElement e : lives) {
            JsonObject l = e.getAsJsonObject();
            if (field == null || l.get(field).getAsString().equals(me)) mine.add(l);
        }
        int size = Math.max(1, num(a, "pagesize"));
        JsonArray r = new JsonArray();
        for (int i = num(a, "pageno") * size; i >= 0 && i < mine.size() && r.size() < size; i++) {
            JsonObject l = mine.get(i).deepCopy();
            l.remove("Files");
            r.add(l);
        }
        return r;
    }

    /** AddNewlive and UpdateLive: name, desc, users (the most users), dt1, dt2, teacher. */
    private void set(JsonObject l, JsonObject a) {
        if (str(a, "name").trim().isEmpty()) throw new Platform.Fail(400, "直播名称不能为空");
        if (str(a, "dt2").compareTo(str(a, "dt1")) <= 0) throw new Platform.Fail(400, "结束时间应晚于开始时间");
        if (user(str(a, "teacher")) == null) throw new Platform.Fail(404, "教师不存在");
        l.addProperty("Name", str(a, "name"));
        l.addProperty("Desc", str(a, "desc"));
        l.addProperty("MaxUsers", num(a, "users"));
        l.addProperty("BeginTime", str(a, "dt1"));
        l.addProperty("EndTime", str(a, "dt2"));
        l.addProperty("TeacherName", str(a, "teacher"));
    }

    private void trace(JsonObject l, int status, String user) {
        JsonObject t = new JsonObject();
        t.add("Guid", l.get("Guid"));
        t.addProperty("Status", status);
        t.addProperty("User", user);
        t.addProperty("Date", now());
        traces.add(t);
    }

    private String me(String token) {
        String me = platform.userForToken(token);
        if (me == null) throw new Platform.Fail(401, "登录已失效，请重新登录");
        return me;
    }

    private JsonObject find(String guid) {
        for (JsonElement e : lives) if (e.getAsJsonObject().get("Guid").getAsString().equals(guid)) return e.getAsJsonObject();
        return null;
    }

    private JsonObject live(String guid) {
        JsonObject l = find(guid);
        if (l == null) throw new Platform.Fail(404, "直播不存在");
        return l;
    }

    private JsonObject managed(String guid, String me) {
        JsonObject l = live(guid);
        if (!me.equals(l.get("ManagerName").getAsString())) throw new Platform.Fail(403, "没有权限");
        return l;
    }

    /** The live when me is its teacher. */
    private JsonObject taught(String guid, String me) {
        JsonObject l = live(guid);
        if (!me.equals(l.get("TeacherName").getAsString())) throw new Platform.Fail(403, "没有权限");
        return l;
    }

    private JsonObject file(int id) {
        for (JsonElement e : files) if (e.getAsJsonObject().get("ID").getAsInt() == id) return e.getAsJsonObject();
        return null;
    }

    private JsonObject user(String name) {
        for (JsonElement u : users) if (u.getAsJsonObject().get("Name").getAsString().equals(name)) return u.getAsJsonObject();
        return null;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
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
