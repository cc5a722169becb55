// Stands in for the homework actions of the app server (FeedBack/*, HomeWork/*, Question/*): stored homework, submissions, marks, questions and answers, and their uploaded files.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * A work is an HqHomeWork of its Teacher (user ID) for the students it names: Users (user IDs) and the members of Orgs
 * (org IDs); AddTime and EndDate are "yyyy-MM-dd HH:mm:ss". A feedback is an HqHomeworkFeedBack: one student's
 * submission of a work (Status 0) and, once the teacher marked it, its mark (Status 1). A question is an HqQuestion
 * of a student (User) to a teacher, Status 1 once answered. Uploaded files are kept under files/homework and their
 * paths ("/files/homework/<name>") are what the client downloads.
 */
class Homework {
    private static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final JsonObject data;
    private final JsonArray works, feedbacks, questions, users;
    private final Path files;
    private final Platform platform;
    private final NetDisk netDisk;

    /** seed: {Works, FeedBacks, Questions}; users: the platform's users. */
    Homework(JsonObject seed, JsonArray users, Path dir, Platform platform, NetDisk netDisk) {
        this.data = seed;
        this.works = seed.getAsJsonArray("Works");
        this.feedbacks = seed.getAsJsonArray("FeedBacks");
        this.questions = seed.getAsJsonArray("Questions");
        this.users = users;
        this.files = dir.resolve("files").resolve("homework");
        this.platform = platform;
        this.netDisk = netDisk;
        try {
            Files.createDirectories(files);
            seedToday(StubServer.SEED.resolveSibling("homework"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * More seed, added today so that the calendars (which go back three months) show it: works of teacher 1 that
     * students handed pages in for (the .cw files of stubs/server/homework), one of them marked, and a question
     * of student 1 not answered yet.
     */
    private void seedToday(Path given) throws IOException {
        String now = TIME.format(new Date()), due = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 7 * 86400000L));
        JsonObject today = new com.google.gson.JsonParser().parse(("{Works: ["
                + "{ID: 3, Name: '背诵《静夜思》', Orgs: [], Users: ['2'], NeedSign: false},"
                + "{ID: 4, Name: '课后练习：分数加减', Orgs: ['4'], Users: [], NeedSign: false},"
                + "{ID: 5, Name: '作文：我的妈妈', Orgs: [], Users: ['2', '3'], NeedSign: false}],"
                + "FeedBacks: [{ID: 1, Workid: 3, User: '2', Status: 0, WorkPath: 'poem.cw', AuditPath: ''},"
                + "{ID: 2, Workid: 4, User: '3', Status: 0, WorkPath: 'fraction.cw', AuditPath: ''},"
                + "{ID: 3, Workid: 5, User: '2', Status: 1, WorkPath: 'essay.cw', AuditPath: 'essay-mark.cw'}],"
                + "Questions: [{ID: 2, User: '2', Teacher: 1, Content: '这道应用题怎么列式？', Files: [], Thumb: '', Status: 0, AnswerPath: '', AnswerTime: ''},"
                + "{ID: 3, User: '2', Teacher: 1, Content: '“举头望明月”的“举”是什么意思？', Files: [], Thumb: '', Status: 0, AnswerPath: '', AnswerTime: ''}]}")).getAsJsonObject();
        for (JsonElement e : today.getAsJsonArray("Works")) {
            JsonObject w = e.getAsJsonObject();
            w.addProperty("Teacher", 1);
            w.addProperty("AddTime", now);
            w.addProperty("EndDate", due + " 23:59:59");
            w.add("Files", new JsonArray());
            w.addProperty("Thumb", "");
            works.add(w);
        }
        for (JsonElement e : today.getAsJsonArray("FeedBacks")) {
            JsonObject f = e.getAsJsonObject();
            f.addProperty("AddTime", now);
            for (String k : new String[] {"WorkPath", "AuditPath"})
                if (!f.get(k).getAsString().isEmpty()) f.addProperty(k, store(f.get(k).getAsString(), Files.readAllBytes(given.resolve(f.get(k).getAsString()))));
            f.addProperty("AuditTime", f.get("Status").getAsInt() == 1 ? now : "");
            feedbacks.add(f);
        }
        for (JsonElement e : today.getAsJsonArray("Questions")) {
            e.getAsJsonObject().addProperty("AddTime", now);
            questions.add(e);
        }
    }

    /** A copy of what the server holds: {Works, FeedBacks, Questions}. */
    synchronized JsonObject held() {
        return data.deepCopy();
    }

    /** Answers the FeedBack, HomeWork and Question actions; null for any other controller. */
    synchronized Platform.Reply call(String action, JsonObject a, String token, Map<String, byte[]> upload) {
        if (!action.startsWith("FeedBack/") && !action.startsWith("HomeWork/") && !action.startsWith("Question/")) return null;
        try {
            String name = platform.userForToken(token);
            if (name == null) throw new Platform.Fail(401, "登录已失效，请重新登录");
            JsonObject me = null;
            for (JsonElement u : users) if (u.getAsJsonObject().get("Name").getAsString().equals(name)) me = u.getAsJsonObject();
            return new Platform.Reply(true, 200, null, dispatch(action, a, me, upload).toString());
        } catch (Platform.Fail e) {
            return new Platform.Reply(false, e.code, e.getMessage(), "");
        } catch (IOException e) {
            return new Platform.Reply(false, 500, "保存文件失败", "");
        }
    }

    // GET /homework/<name>: a stored file asked for as "<base>//files/homework/<name>" (GetNoteFile joins a path that
    // already starts with "/" to the base with another "/", and the server reads "//files" as a host name).
    void file(HttpExchange ex) throws IOException {
        Path p = files.resolve(ex.getRequestURI().getPath().substring("/homework/".length())).normalize();
        if (!p.startsWith(files) || !Files.isRegularFile(p)) StubServer.send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        else StubServer.send(ex, 200, "application/octet-stream", Files.readAllBytes(p));
    }

    private Object dispatch(String action, JsonObject a, JsonObject me, Map<String, byte[]> upload) throws IOException {
        int uid = me.get("ID").getAsInt();
        String now = TIME.format(new Date());
        switch (action) {
            case "FeedBack/GetMyWorks":
                return list(works, w -> isFor(w, me) && w.get("EndDate").getAsString().compareTo(now) >= 0, w -> student(w, uid));
            case "FeedBack/GetMyWorkByMonth": {
                JsonArray r = new JsonArray();
                for (String day : days(works, w -> isFor(w, me), str(a, "month"))) {
                    JsonObject d = new JsonObject();
                    d.addProperty("Date", day + " 00:00:00");
                    r.add(d);
                }
                return r;
            }
            case "FeedBack/GetMyWorksByDate":
                return list(works, w -> isFor(w, me) && w.get("AddTime").getAsString().startsWith(str(a, "date")), w -> student(w, uid));
            case "FeedBack/DoWork": {
                // the teacher asks it too, for the work's settings (whether it needs a signature) when checking
                JsonObject w = work(num(a, "workid"));
                if (!isFor(w, me) && !teaches(w, uid)) throw new Platform.Fail(404, "作业不存在");
                JsonObject r = new JsonObject();
                r.add("work", isFor(w, me) ? student(w, uid) : teacher(w));
                JsonObject f = feedback(w, String.valueOf(uid));
                if (f != null) r.add("feedback", f);
                return r;
            }
            case "FeedBack/SubmitWork": {
                JsonObject w = work(num(a, "workid"));
                if (!isFor(w, me)) throw new Platform.Fail(404, "作业不存在");
                JsonObject f = feedback(w, String.valueOf(uid));
                if (f != null && f.get("Status").getAsInt() == 1) throw new Platform.Fail(400, "作业已批改，不能再提交");
                String path = store(one(upload));
                if (f == null) {
                    f = new JsonObject();
                    f.addProperty("ID", nextId(feedbacks));
                    f.addProperty("Workid", w.get("ID").getAsInt());
                    f.addProperty("User", String.valueOf(uid));
                    f.addProperty("AuditPath", "");
                    f.addProperty("AuditTime", "");
                    feedbacks.add(f);
                }
                f.addProperty("Status", 0);
                f.addProperty("AddTime", now);
                f.addProperty("WorkPath", path);
                return true;
            }
            case "FeedBack/ViewTheFeedBack": {
                JsonObject w = work(num(a, "workid"));
                if (!isFor(w, me) && !teaches(w, uid)) throw new Platform.Fail(404, "作业不存在");
                if (!teaches(w, uid) && !str(a, "userid").equals(String.valueOf(uid))) throw new Platform.Fail(403, "不能查看其他学生的作业");
                JsonObject f = feedback(w, str(a, "userid"));
                if (f == null) throw new Platform.Fail(404, "该学生还没有提交作业");
                return f;
            }
            case "HomeWork/AddNewWork": {
                if (str(a, "name").trim().isEmpty()) throw new Platform.Fail(400, "请填写作业内容！");
                JsonArray orgs = a.has("orgs") ? a.getAsJsonArray("orgs") : new JsonArray(), to = a.has("users") ? a.getAsJsonArray("users") : new JsonArray();
                if (orgs.size() == 0 && to.size() == 0) throw new Platform.Fail(400, "请选择班级或学生！");
                JsonObject w = new JsonObject();
                w.addProperty("ID", nextId(works));
                w.addProperty("Name", str(a, "name").trim());
                w.addProperty("Teacher", uid);
                w.addProperty("AddTime", now);
                w.addProperty("EndDate", str(a, "endtime") + " 23:59:59");
                w.addProperty("NeedSign", a.has("needsign") && a.get("needsign").getAsBoolean());
                w.add("Orgs", orgs);
                w.add("Users", to);
                w.add("Files", attachments(a, me, upload));
                w.addProperty("Thumb", "");
                works.add(w);
                return teacher(w);
            }
            case "HomeWork/GetMyAuditWorks": {
                JsonArray r = list(works, w -> teaches(w, uid) && pending(w) > 0, this::teacher);
                for (JsonElement w : r) w.getAsJsonObject().addProperty("AddTime", w.getAsJsonObject().get("AddTime").getAsString().substring(0, 10));
                return r;
            }
            case "HomeWork/GetWorkById": {
                JsonObject w = work(num(a, "workid"));
                if (teaches(w, uid)) return teacher(w);
                if (isFor(w, me)) return student(w, uid);
                throw new Platform.Fail(404, "作业不存在");
            }
            case "HomeWork/DeleteHomeWork": {
                JsonObject w = mine(num(a, "workid"), uid);
                works.remove(w);
                for (int i = feedbacks.size() - 1; i >= 0; i--)
                    if (feedbacks.get(i).getAsJsonObject().get("Workid").equals(w.get("ID"))) feedbacks.remove(i);
                return true;
            }
            case "HomeWork/GetMyDeployedWorkByMonth": {
                JsonObject r = new JsonObject();
                for (String day : days(works, w -> teaches(w, uid), str(a, "month")))
                    r.add(day.replace("-", ""), list(works, w -> teaches(w, uid) && w.get("AddTime").getAsString().startsWith(day), this::teacher));
                return r;
            }
            case "HomeWork/GetFeedBackByWork": {
                JsonObject w = mine(num(a, "id"), uid), r = new JsonObject();
                for (JsonElement u : users) {
                    if (!isFor(w, u.getAsJsonObject())) continue;
                    JsonObject f = feedback(w, u.getAsJsonObject().get("ID").getAsString());
                    r.addProperty(u.getAsJsonObject().get("ID").getAsString(), f == null ? -1 : f.get("Status").getAsInt());
                }
                return r;
            }
            case "HomeWork/AuditHomeWork": {
                JsonObject f = null;
                for (JsonElement e : feedbacks) if (e.getAsJsonObject().get("ID").getAsInt() == num(a, "feedid")) f = e.getAsJsonObject();
                if (f == null) throw new Platform.Fail(404, "作业提交不存在");
                mine(f.get("Workid").getAsInt(), uid);
                f.addProperty("AuditPath", store(one(upload)));
                f.addProperty("AuditTime", now);
                f.addProperty("Status", 1);
                return true;
            }
            case "Question/AddNewQuestion": {
                if (str(a, "content").trim().isEmpty()) throw new Platform.Fail(400, "请填写问题描述");
                JsonObject t = null;
                for (JsonElement u : users) if (u.getAsJsonObject().get("ID").getAsString().equals(str(a, "teacher"))) t = u.getAsJsonObject();
                if (t == null) throw new Platform.Fail(404, "老师不存在");
                JsonObject q = new JsonObject();
                q.addProperty("ID", nextId(questions));
                q.addProperty("User", String.valueOf(uid));
                q.addProperty("Teacher", t.get("ID").getAsInt());
                q.addProperty("Content", str(a, "content").trim());
                q.addProperty("AddTime", now);
                q.add("Files", attachments(a, me, upload));
                q.addProperty("Thumb", "");
                q.addProperty("Status", 0);
                q.addProperty("AnswerPath", "");
                q.addProperty("AnswerTime", "");
                questions.add(q);
                return true;
            }
            case "Question/GetMyQuestionsByDay":
                return list(questions, q -> q.get("User").getAsString().equals(String.valueOf(uid)) && q.get("AddTime").getAsString().startsWith(str(a, "day")), this::question);
            case "Question/GetQuestionsByDay":
                return list(questions, q -> teaches(q, uid) && q.get("AddTime").getAsString().startsWith(str(a, "day")), this::question);
            case "Question/GetQuestionsByMonth": {
                JsonArray r = new JsonArray();
                for (String day : days(questions, q -> teaches(q, uid), str(a, "month"))) {
                    JsonObject d = new JsonObject();
                    d.addProperty("Date", day);
                    r.add(d);
                }
                return r;
            }
            case "Question/GetQuestionById":
                return question(myQuestion(num(a, "id"), uid, false));
            case "Question/AnswerTheQuestion": {
                JsonObject q = myQuestion(num(a, "id"), uid, true);
                q.addProperty("AnswerPath", store(one(upload)));
                q.addProperty("AnswerTime", now);
                q.addProperty("Status", 1);
                return true;
            }
        }
        throw new Platform.Fail(404, "不支持的接口：" + action);
    }

    private boolean isFor(JsonObject w, JsonObject user) {
        return w.getAsJsonArray("Users").contains(new JsonPrimitive(user.get("ID").getAsString()))
                || w.getAsJsonArray("Orgs").contains(new JsonPrimitive(user.get("OrgId").getAsString()));
    }

    private static boolean teaches(JsonObject o, int uid) {
        return o.get("Teacher").getAsInt() == uid;
    }

    private JsonObject work(int id) {
        for (JsonElement e : works) if (e.getAsJsonObject().get("ID").getAsInt() == id) return e.getAsJsonObject();
        throw new Platform.Fail(404, "作业不存在");
    }

    private JsonObject mine(int id, int uid) {
        JsonObject w = work(id);
        if (!teaches(w, uid)) throw new Platform.Fail(403, "不是您布置的作业");
        return w;
    }

    private JsonObject myQuestion(int id, int uid, boolean teacherOnly) {
        for (JsonElement e : questions) {
            JsonObject q = e.getAsJsonObject();
            if (q.get("ID").getAsInt() != id) continue;
            if (teaches(q, uid) || !teacherOnly && q.get("User").getAsString().equals(String.valueOf(uid))) return q;
            throw new Platform.Fail(403, "不能查看该问题");
        }
        throw new Platform.Fail(404, "问题不存在");
    }

    private JsonObject feedback(JsonObject w, String user) {
        for (JsonElement e : feedbacks)
            if (e.getAsJsonObject().get("Workid").equals(w.get("ID")) && e.getAsJsonObject().get("User").getAsString().equals(user))
                return e.getAsJsonObject();
        return null;
    }

    private int pending(JsonObject w) {
        int n = 0;
        for (JsonElement e : feedbacks)
            if (e.getAsJsonObject().get("Workid").equals(w.get("ID")) && e.getAsJsonObject().get("Status").getAsInt() == 0) n++;
        return n;
    }

    /** The work as a student sees it: WorkStatus -1 not submitted, 0 submitted, 1 marked. */
    private JsonObject student(JsonObject w, int uid) {
        JsonObject r = named(w);
        JsonObject f = feedback(w, String.valueOf(uid));
        r.addProperty("WorkStatus", f == null ? -1 : f.get("Status").getAsInt());
        return r;
    }

    /** The work as its teacher sees it: Count is the number of submissions still to mark. */
    private JsonObject teacher(JsonObject w) {
        JsonObject r = named(w);
        r.addProperty("Count", pending(w));
        return r;
    }

    private JsonObject named(JsonObject w) {
        JsonObject r = w.deepCopy();
        r.addProperty("TeacherName", nickName(w.get("Teacher").getAsString()));
        return r;
    }

    private JsonObject question(JsonObject q) {
        JsonObject r = q.deepCopy();
        r.addProperty("UserName", nickName(q.get("User").getAsString()));
        return r;
    }

    private String nickName(String id) {
        for (JsonElement u : users) if (u.getAsJsonObject().get("ID").getAsString().equals(id)) return u.getAsJsonObject().get("NickName").getAsString();
        return "";
    }

    /** The items that match, newest first, each as the view makes it. */
    private static JsonArray list(JsonArray all, Predicate<JsonObject> match, Function<JsonObject, JsonObject> view) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : all) if (match.test(e.getAsJsonObject())) found.add(e.getAsJsonObject());
        found.sort((x, y) -> y.get("AddTime").getAsString().compareTo(x.get("AddTime").getAsString()));
        JsonArray r = new JsonArray();
        for (JsonObject o : found) r.add(view.apply(o));
        return r;
    }

    /** The days ("yyyy-MM-dd") of the month ("yyyyMM") on which matching items were added, in order. */
    private static List<String> days(JsonArray all, Predicate<JsonObject> match, String month) {
        TreeSet<String> days = new TreeSet<>();
        for (JsonElement e : all) {
            String t = e.getAsJsonObject().get("AddTime").getAsString();
            if (match.test(e.getAsJsonObject()) && t.replace("-", "").startsWith(month)) days.add(t.substring(0, 10));
        }
        return new ArrayList<>(days);
    }

    /**
     * The attachments: one for each of the "filenames" (comma list, in the client's order), an uploaded file when a
     * part has that name, otherwise the next of the "fileids" (the sender's net disk files). A picture becomes the one
     * page of its attachment; the stub makes no pages of other documents.
     */
    private JsonArray attachments(JsonObject a, JsonObject me, Map<String, byte[]> upload) throws IOException {
        JsonArray r = new JsonArray();
        String[] ids = str(a, "fileids").isEmpty() ? new String[0] : str(a, "fileids").split(",");
        int next = 0;
        for (String name : str(a, "filenames").isEmpty() ? new String[0] : str(a, "filenames").split(",")) {
            JsonObject f = new JsonObject();
            byte[] data = upload.get(name);
            if (data == null) {
                if (next >= ids.length) throw new Platform.Fail(400, "附件参数错误");
                f.addProperty("ID", Integer.parseInt(ids[next].trim()));
                data = netDisk.read(me.get("Name").getAsString(), Integer.parseInt(ids[next++].trim()));
            } else {
                f.addProperty("ID", 0);
            }
            String path = store(name, data);
            f.addProperty("Name", name);
            f.addProperty("FilePath", path);
            JsonArray pages = new JsonArray();
            if (name.toLowerCase().matches(".*\\.(png|jpg|jpeg|gif|bmp)")) pages.add(path);
            f.add("ImageList", pages);
            f.addProperty("Status", 200);
            r.add(f);
        }
        return r;
    }

    private static Map.Entry<String, byte[]> one(Map<String, byte[]> upload) {
        if (upload.isEmpty()) throw new Platform.Fail(400, "没有上传文件");
        return upload.entrySet().iterator().next();
    }

    private String store(Map.Entry<String, byte[]> f) throws IOException {
        return store(f.getKey(), f.getValue());
    }

    /** Keeps the file under a new name with the same extension; returns the path the client downloads it by. */
    private String store(String name, byte[] data) throws IOException {
        String file = UUID.randomUUID().toString().replace("-", "") + (name.contains(".") ? name.substring(name.lastIndexOf('.')) : "");
        Files.write(files.resolve(file), data);
        return "/files/homework/" + file;
    }

    private static int nextId(JsonArray all) {
        int id = 0;
        for (JsonElement e : all) id = Math.max(id, e.getAsJsonObject().get("ID").getAsInt());
        return id + 1;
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
