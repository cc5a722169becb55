// Stands in for the one-to-one coaching actions of the app server (Student/*, Teacher/*, Manager/*, and File/* for a coach) over the seed's stored coaches, files, traces and scores.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A coach is an HqClass (Status "0" ready, "1" in progress, "2" done; StudentName the students' names joined
 * with ",") with the ids of its files (HqTutorFile, Status 200 when its pages are ready); a trace is an
 * HqClassTrace (Status 0 entered, 1 left, 2 started, 3 finished) of one coach; a score is a student's
 * HqClassScore of one coach. Who is online is who is in the coach's room of the class relay.
 * Returns null for an action that is not a coaching one.
 */
class Classroom {
    private final JsonArray coaches, files, traces, scores, users;
    private final Platform platform;
    private final ClassRelay relay;
    private final ClassFiles classFiles;

    /** seed: {Coaches, Files, Traces, Scores}; users: the platform's users. */
    Classroom(JsonObject seed, JsonArray users, Path dir, Platform platform, NetDisk netDisk, ClassRelay relay) {
        this.coaches = seed.getAsJsonArray("Coaches");
        this.files = seed.getAsJsonArray("Files");
        this.classFiles = new ClassFiles(files, 100, dir, "coach", netDisk);
        this.traces = seed.getAsJsonArray("Traces");
        this.scores = seed.getAsJsonArray("Scores");
        this.users = users;
        this.platform = platform;
        this.relay = relay;
    }

    synchronized Platform.Reply call(String action, JsonObject a, String token, Map<String, byte[]> upload) {
        if (!action.matches("(Student|Teacher|Manager|File)/.*")) return null;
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
            case "Student/GetMyCoaches":
                return page(a, me(token), "StudentName");
            case "Teacher/GetMyCoaches":
                return page(a, me(token), "TeacherName");
            case "Manager/GetAllCoaches":
                return page(a, me(token), null);
            case "Student/GetCoachesByMonth":
                return month(a, me(token), "StudentName");
            case "Teacher/GetCoachesByMonth":
                return month(a, me(token), "TeacherName");
            case "Manager/AddNewOneOnOne": {
                String me = me(token);
                JsonObject c = new JsonObject();
                int id = 0;
                for (JsonElement e : coaches) id = Math.max(id, e.getAsJsonObject().get("ID").getAsInt());
                c.addProperty("ID", id + 1);
                c.addProperty("Guid", UUID.randomUUID().toString());
                set(c, a);
                c.addProperty("ManagerName", me);
                c.addProperty("Status", "0");
                c.addProperty("StartTime", "");
                c.addProperty("FinishTime", "");
                c.addProperty("CreateTime", now());
                c.addProperty("Thumb", "");
                c.addProperty("Score", 0);
                c.add("Files", new JsonArray());
                coaches.add(c);
                return id + 1;
            }
            case "Manager/EditCoach": {
                JsonObject c = managed(num(a, "id"), me(token));
                if (c.get("Status").getAsString().equals("2")) throw new Platform.Fail(400, "辅导已结束，不能修改");
                set(c, a);
                return true;
            }
            case "Manager/DeleteCoach": {
                JsonObject c = managed(num(a, "id"), me(token));
                if (c.get("Status").getAsString().equals("1")) throw new Platform.Fail(400, "辅导正在进行，不能删除");
                coaches.remove(c);
                return true;
            }
            case "Manager/FinishCoach": {
                // the coach's teacher is the one who ends it, as the details screen names only the teacher and students
                JsonObject c = managed(num(a, "id"), me(token));
                return finish(c, c.get("TeacherName").getAsString());
            }
            case "Teacher/FinishCoach": {
                String me = me(token);
                JsonObject c = coach(num(a, "id"));
                if (!me.equals(c.get("TeacherName").getAsString())) throw new Platform.Fail(403, "没有权限");
                return finish(c, me);
            }
            case "Manager/GetCoachScores": {
                me(token);
                JsonObject c = coach(num(a, "id"));
                JsonArray r = new JsonArray();
                for (JsonElement e : scores)
                    if (e.getAsJsonObject().get("Coach").equals(c.get("ID"))) {
                        JsonObject s = new JsonObject();
                        s.add("Score", e.getAsJsonObject().get("Score"));
                        s.add("StudentName", e.getAsJsonObject().get("StudentName"));
                        r.add(s);
                    }
                return r;
            }
            case "Student/ScoreTheCoach": {
                String me = me(token);
                JsonObject c = coach(num(a, "id"));
                if (!students(c).contains(me)) throw new Platform.Fail(403, "没有权限");
                int score = num(a, "score");
                if (score < 1 || score > 5) throw new Platform.Fail(400, "评分应在1到5之间");
                for (int i = scores.size() - 1; i >= 0; i--) {
                    JsonObject s = scores.get(i).getAsJsonObject();
                    if (s.get("Coach").equals(c.get("ID")) && s.get("StudentName").getAsString().equals(me)) scores.remove(i);
                }
                JsonObject s = new JsonObject();
                s.add("Coach", c.get("ID"));
                s.addProperty("StudentName", me);
                s.addProperty("Score", score);
                scores.add(s);
                return true;
            }
            case "File/GetInfosByCoachID": {
                JsonObject c = attended(num(a, "id"), me(token));
                JsonArray list = new JsonArray();
                for (JsonElement id : c.getAsJsonArray("Files")) {
                    JsonObject f = file(id.getAsInt());
                    if (f != null) list.add(f.deepCopy());
                }
                JsonObject room = new JsonObject();
                room.addProperty("StrokeUrl", "127.0.0.1");
                room.addProperty("StrokePort", relay.port());
                JsonObject r = new JsonObject();
                r.add("Files", list);
                r.add("Room", room);
                return r;
            }
            case "File/AddNewFiles": {
                String me = me(token);
                JsonObject c = attended(num(a, "id"), me);
                return classFiles.documents(c, me, str(a, "fileIds"));
            }
            case "File/AddNewFile": {
                if (num(a, "type") != 1) return null;
                String me = me(token);
                JsonObject c = coachByGuid(str(a, "guid"));
                if (c == null) return null;
                attended(c.get("ID").getAsInt(), me);
                return classFiles.pictures(c, upload);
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
            case "File/GetOnlineUsers": {
                if (num(a, "type") != 1) return null;
                me(token);
                JsonObject c = coachByGuid(str(a, "guid"));
                if (c == null) throw new Platform.Fail(404, "辅导不存在");
                StringBuilder online = new StringBuilder();
                for (String id : relay.online(c.get("Guid").getAsString())) online.append(id).append(',');
                JsonObject r = new JsonObject();
                r.addProperty("online", online.toString());
                return r;
            }
            case "File/EnterOrExitCoach": {
                String me = me(token);
                JsonObject c = attended(num(a, "id"), me);
                if (!a.has("enter") || !a.get("enter").getAsBoolean()) {
                    trace(c, 1, me);
                } else {
                    if (c.get("Status").getAsString().equals("2")) throw new Platform.Fail(400, "辅导已结束");
                    if (me.equals(c.get("TeacherName").getAsString()) && c.get("Status").getAsString().equals("0")) {
                        c.addProperty("Status", "1");
                        c.addProperty("StartTime", now());
                        trace(c, 2, me);
                    } else {
                        trace(c, 0, me);
                    }
                }
                return true;
            }
            case "File/GetStatusInfos": {
                String guid = str(a, "guid");
                if (coachByGuid(guid) == null) return null;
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
        }
        return null;
    }

    /** One page (pageno from 0) of the coaches, finished or not (isfinish), all of them or those whose field names me. */
    private JsonArray page(JsonObject a, String me, String field) {
        boolean finished = a.has("isfinish") && a.get("isfinish").getAsBoolean();
        List<JsonObject> mine = new ArrayList<>();
        for (JsonElement e : coaches) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("Status").getAsString().equals("2") == finished && (field == null || names(c, field).contains(me))) mine.add(c);
        }
        Comparator<JsonObject> byBegin = Comparator.comparing(c -> c.get("BeginTime").getAsString());
        mine.sort(finished ? byBegin.reversed() : byBegin);
        int size = Math.max(1, num(a, "pagesize"));
        JsonArray r = new JsonArray();
        for (int i = num(a, "pageno") * size; i >= 0 && i < mine.size() && r.size() < size; i++) r.add(out(mine.get(i)));
        return r;
    }

    /** The coaches of me (by field) that begin in the month (1 to 12) of the year. */
    private JsonArray month(JsonObject a, String me, String field) {
        String prefix = String.format("%04d-%02d", num(a, "year"), num(a, "month"));
        JsonArray r = new JsonArray();
        for (JsonElement e : coaches) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("BeginTime").getAsString().startsWith(prefix) && names(c, field).contains(me)) r.add(out(c));
        }
        return r;
    }

    /** AddNewOneOnOne and EditCoach: teacher, student (names joined with ","), begin, end, name, desc. */
    private void set(JsonObject c, JsonObject a) {
        if (str(a, "name").trim().isEmpty()) throw new Platform.Fail(400, "辅导名称不能为空");
        if (str(a, "end").compareTo(str(a, "begin")) <= 0) throw new Platform.Fail(400, "结束时间应晚于开始时间");
        if (user(str(a, "teacher")) == null) throw new Platform.Fail(404, "教师不存在");
        List<String> students = new ArrayList<>();
        for (String s : str(a, "student").split(","))
            if (!s.trim().isEmpty()) students.add(s.trim());
        if (students.isEmpty()) throw new Platform.Fail(400, "请选择学生");
        for (String s : students)
            if (user(s) == null) throw new Platform.Fail(404, "学生不存在：" + s);
        c.addProperty("Name", str(a, "name"));
        c.addProperty("Desc", str(a, "desc"));
        c.addProperty("BeginTime", str(a, "begin"));
        c.addProperty("EndTime", str(a, "end"));
        c.addProperty("TeacherName", str(a, "teacher"));
        c.addProperty("StudentName", String.join(",", students));
    }

    private boolean finish(JsonObject c, String me) {
        if (c.get("Status").getAsString().equals("2")) throw new Platform.Fail(400, "辅导已结束");
        c.addProperty("Status", "2");
        c.addProperty("FinishTime", now());
        trace(c, 3, me);
        return true;
    }

    private void trace(JsonObject c, int status, String user) {
        JsonObject t = new JsonObject();
        t.add("Guid", c.get("Guid"));
        t.addProperty("Status", status);
        t.addProperty("User", user);
        t.addProperty("Date", now());
        traces.add(t);
    }

    private static JsonObject out(JsonObject c) {
        JsonObject o = c.deepCopy();
        o.remove("Files");
        return o;
    }

    private static List<String> names(JsonObject c, String field) {
        return Arrays.asList(c.get(field).getAsString().split(","));
    }

    private static List<String> students(JsonObject c) {
        return names(c, "StudentName");
    }

    private String me(String token) {
        String me = platform.userForToken(token);
        if (me == null) throw new Platform.Fail(401, "登录已失效，请重新登录");
        return me;
    }

    private JsonObject coach(int id) {
        for (JsonElement e : coaches) if (e.getAsJsonObject().get("ID").getAsInt() == id) return e.getAsJsonObject();
        throw new Platform.Fail(404, "辅导不存在");
    }

    private JsonObject coachByGuid(String guid) {
        for (JsonElement e : coaches) if (e.getAsJsonObject().get("Guid").getAsString().equals(guid)) return e.getAsJsonObject();
        return null;
    }

    private JsonObject managed(int id, String me) {
        JsonObject c = coach(id);
        if (!me.equals(c.get("ManagerName").getAsString())) throw new Platform.Fail(403, "没有权限");
        return c;
    }

    /** The coach when me is its teacher or one of its students. */
    private JsonObject attended(int id, String me) {
        JsonObject c = coach(id);
        if (!me.equals(c.get("TeacherName").getAsString()) && !students(c).contains(me)) throw new Platform.Fail(403, "没有权限");
        return c;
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
