// Stands in for the platform's web API server: its data (loaded from seed.json, kept in memory) and the actions of its controllers.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

class Platform {
    /** HqDeviceStatus by ordinal (HqDevice.CheckResult). */
    static final String[] DEVICE_STATUS = {"Success", "NewDevice", "NeedCheck", "InChecking", "DeviceInUse", "Forbidden", "NotAllowed", "Error"};
    static final int SUCCESS = 0, NEW_DEVICE = 1, NEED_CHECK = 2, IN_CHECKING = 3;

    static class Reply {
        final boolean ok;
        final int code;
        final String msg;
        final String obj;

        Reply(boolean ok, int code, String msg, String obj) {
            this.ok = ok;
            this.code = code;
            this.msg = msg;
            this.obj = obj;
        }
    }

    static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private final JsonObject enterprise, product;
    private final JsonArray orgs, users, groups, apps, devices, versions, events;
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<String, String> qrLogins = new HashMap<>();
    private final Path dir;
    private final String base;

    Platform(JsonObject seed, Path dir, String base) {
        this.dir = dir;
        this.base = base;
        enterprise = seed.getAsJsonObject("enterprise");
        product = seed.getAsJsonObject("product");
        orgs = seed.getAsJsonArray("orgs");
        users = seed.getAsJsonArray("users");
        groups = seed.getAsJsonArray("groups");
        apps = seed.getAsJsonArray("apps");
        devices = seed.getAsJsonArray("devices");
        versions = seed.getAsJsonArray("versions");
        events = seed.getAsJsonArray("events");
        try {
            Files.createDirectories(dir.resolve("files"));
            Files.createDirectories(dir.resolve("pages"));
            for (Map.Entry<String, JsonElement> f : seed.getAsJsonObject("files").entrySet())
                Files.write(dir.resolve("files").resolve(f.getKey()), Base64.getDecoder().decode(f.getValue().getAsString()));
            for (Map.Entry<String, JsonElement> p : seed.getAsJsonObject("pages").entrySet())
                Files.write(dir.resolve("pages").resolve(p.getKey()), p.getValue().getAsString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    synchronized Reply call(String action, JsonObject a, String token, String imei, Map<String, byte[]> upload) {
        try {
            Object r = dispatch(action, a, token, imei, upload);
            return new Reply(true, 200, null, r instanceof String ? (String) r : r.toString());
        } catch (Fail e) {
            return new Reply(false, e.code, e.getMessage(), "");
        }
    }

    private Object dispatch(String action, JsonObject a, String token, String imei, Map<String, byte[]> upload) {
        switch (action) {
            case "Platform/GetCompanyByCode":
                checkCode(str(a, "code"));
                return enterprise;
            case "Platform/Platform":
                checkCode(str(a, "code"));
                return product;
            case "User/Login":
                return login(str(a, "name"), str(a, "pass"), str(a, "code"), imei);
            case "Setting/GetCurrentVersions":
                return versions.toString();
        }
        Integer uid = tokens.get(token);
        if (uid == null) throw new Fail(401, "登录已失效，请重新登录");
        JsonObject me = user(uid);
        switch (action) {
            case "Device/AddNewDevice2":
                return requestDevice(me, a);
            case "User/GetUserById":
                return base(need(user(num(a, "id"))));
            case "User/GetUserByName":
                return base(need(userByName(str(a, "name"))));
            case "User/GetUserBaseInfo": {
                JsonArray r = new JsonArray();
                for (String id : str(a, "ids").split("[,;| ]+"))
                    if (id.matches("\\d+") && user(Integer.parseInt(id)) != null) r.add(base(user(Integer.parseInt(id))));
                return r;
            }
            case "User/GetUserBaseInfoByName": {
                JsonArray r = new JsonArray();
                for (String n : str(a, "names").split("[,;| ]+"))
                    if (userByName(n) != null) r.add(base(userByName(n)));
                return r;
            }
            case "User/GetOrgUsers": {
                JsonArray r = new JsonArray();
                for (JsonElement u : users)
                    if (u.getAsJsonObject().get("OrgId").getAsInt() == num(a, "orgid")) r.add(base(u.getAsJsonObject()));
                return r;
            }
            case "User/GetFriends":
                return bases(me.getAsJsonArray("Friends"));
            case "User/AddFriend": {
                JsonObject f = need(user(num(a, "friendid")));
                if (f == me) throw new Fail(400, "不能添加自己为好友");
                if (!me.getAsJsonArray("Friends").contains(f.get("ID"))) me.getAsJsonArray("Friends").add(f.get("ID"));
                return true;
            }
            case "User/RemoveFriend":
                if (!me.getAsJsonArray("Friends").remove(new JsonPrimitive(num(a, "friendid")))) throw new Fail(400, "该用户不是您的好友");
                return true;
            case "User/ChangePassword":
                if (!me.get("Pass").getAsString().equals(str(a, "oldpass"))) throw new Fail(400, "原密码错误");
                if (str(a, "newpass").isEmpty()) throw new Fail(400, "新密码不能为空");
                me.addProperty("Pass", str(a, "newpass"));
                return true;
            case "User/SaveSelfInfo":
                me.addProperty("NickName", str(a, "nickname"));
                me.addProperty("Memo", str(a, "sign"));
                me.addProperty("Email", str(a, "email"));
                me.addProperty("MobilePhone", str(a, "mobile"));
                me.addProperty("WorkPhone", str(a, "phone"));
                return true;
            case "User/ChangeIcon":
                return changeIcon(me, upload);
            case "UserContact/GetContactGroups": {
                JsonArray r = new JsonArray();
                for (JsonElement g : groups)
                    if (g.getAsJsonObject().get("UserId").getAsInt() == uid) r.add(group(g.getAsJsonObject()));
                return r;
            }
            case "UserContact/GetContactsInGroup":
                return bases(myGroup(me, num(a, "groupid")).getAsJsonArray("Members"));
            case "UserContact/CreateContactGroup": {
                if (str(a, "name").trim().isEmpty()) throw new Fail(400, "分组名称不能为空");
                int id = 0;
                for (JsonElement g : groups) id = Math.max(id, g.getAsJsonObject().get("ID").getAsInt());
                JsonObject g = new JsonObject();
                g.addProperty("ID", id + 1);
                g.addProperty("Name", str(a, "name"));
                g.addProperty("UserId", uid);
                g.addProperty("CreateTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                g.add("Members", new JsonArray());
                addMembers(g, a);
                groups.add(g);
                return group(g);
            }
            case "UserContact/RenameContactGroup":
                if (str(a, "name").trim().isEmpty()) throw new Fail(400, "分组名称不能为空");
                myGroup(me, num(a, "groupid")).addProperty("Name", str(a, "name"));
                return true;
            case "UserContact/DeleteContactGroup":
                groups.remove(myGroup(me, num(a, "groupid")));
                return true;
            case "UserContact/AddContactsToGroup":
                addMembers(myGroup(me, num(a, "groupid")), a);
                return true;
            case "UserContact/RemoveContactsFromGroup": {
                JsonArray members = myGroup(me, num(a, "groupid")).getAsJsonArray("Members");
                for (int id : ints(a, "contacts")) members.remove(new JsonPrimitive(id));
                return true;
            }
            case "UserContact/MoveContactsToGroup": {
                JsonObject to = myGroup(me, num(a, "groupid"));
                for (JsonElement g : groups)
                    if (g.getAsJsonObject().get("UserId").getAsInt() == uid)
                        for (int id : ints(a, "contacts")) g.getAsJsonObject().getAsJsonArray("Members").remove(new JsonPrimitive(id));
                addMembers(to, a);
                return true;
            }
            case "Organization/GetAllOrg":
                return orgs;
            case "Application/GetUserApplications": {
                JsonArray r = new JsonArray();
                for (JsonElement id : me.getAsJsonArray("Apps")) r.add(userApp(app(id.getAsInt()), me, token));
                return r;
            }
            case "Application/GetUserStoreApplications": {
                JsonArray r = new JsonArray();
                int size = a.has("pagesize") ? num(a, "pagesize") : 20, from = (Math.max(num(a, "pageno"), 1) - 1) * size;
                for (int i = from; i < apps.size() && i < from + size; i++) {
                    JsonObject s = apps.get(i).getAsJsonObject().deepCopy();
                    s.addProperty("IsInstalled", me.getAsJsonArray("Apps").contains(s.get("ID")));
                    r.add(s);
                }
                return r;
            }
            case "Application/Install": {
                JsonObject app = app(num(a, "appid"));
                if (app == null) throw new Fail(404, "应用不存在");
                if (me.getAsJsonArray("Apps").contains(app.get("ID"))) throw new Fail(400, "应用已安装");
                me.getAsJsonArray("Apps").add(app.get("ID"));
                app.addProperty("InstallTimes", app.get("InstallTimes").getAsInt() + 1);
                return true;
            }
            case "Application/UnInstall": {
                JsonObject app = app(num(a, "appid"));
                if (app == null || !me.getAsJsonArray("Apps").contains(app.get("ID"))) throw new Fail(404, "应用未安装");
                if (app.get("IsBase").getAsBoolean()) throw new Fail(400, "基础应用不能卸载");
                me.getAsJsonArray("Apps").remove(app.get("ID"));
                return true;
            }
        }
        throw new Fail(404, "不支持的接口：" + action);
    }

    private void checkCode(String code) {
        if (!enterprise.get("Code").getAsString().equals(code)) throw new Fail(404, "企业代码不存在");
    }

    private JsonObject login(String name, String pass, String code, String imei) {
        if (!product.get("ID").getAsString().equals(code)) throw new Fail(404, "企业代码不存在");
        JsonObject u = userByName(name);
        if (u == null || !u.get("Pass").getAsString().equals(pass)) throw new Fail(400, "用户名或密码错误");
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u.get("ID").getAsInt());
        JsonObject r = base(u);
        r.addProperty("Token", token);
        JsonObject d = device(name, imei);
        JsonObject dev = new JsonObject();
        for (String k : new String[]{"IMEI", "IMSI", "Model", "OSType"}) dev.add(k, d == null ? null : d.get(k));
        if (d == null) dev.addProperty("IMEI", imei);
        int check = d == null ? NEW_DEVICE : d.get("CheckResult").getAsInt();
        dev.addProperty("CheckResult", check);
        dev.addProperty("Status", DEVICE_STATUS[check]);
        dev.addProperty("Token", token);
        r.add("Device", dev);
        return r;
    }

    private boolean requestDevice(JsonObject me, JsonObject a) {
        if (str(a, "imei").isEmpty()) throw new Fail(400, "设备号不能为空");
        JsonObject d = device(me.get("Name").getAsString(), str(a, "imei"));
        if (d == null) {
            d = new JsonObject();
            d.addProperty("User", me.get("Name").getAsString());
            d.addProperty("IMEI", str(a, "imei"));
            d.addProperty("CheckResult", IN_CHECKING);
            devices.add(d);
        } else if (d.get("CheckResult").getAsInt() == NEW_DEVICE || d.get("CheckResult").getAsInt() == NEED_CHECK) {
            d.addProperty("CheckResult", IN_CHECKING);
        }
        d.addProperty("IMSI", str(a, "imsi"));
        d.addProperty("Model", str(a, "model"));
        d.addProperty("OSType", num(a, "ostype"));
        return true;
    }

    synchronized boolean approveDevice(String userName, String imei) {
        boolean changed = false;
        for (JsonElement e : devices) {
            JsonObject d = e.getAsJsonObject();
            if (d.get("User").getAsString().equals(userName) && (imei == null || d.get("IMEI").getAsString().equals(imei))
                    && d.get("CheckResult").getAsInt() != SUCCESS) {
                d.addProperty("CheckResult", SUCCESS);
                changed = true;
            }
        }
        if (imei != null && device(userName, imei) == null && userByName(userName) != null) {
            JsonObject d = new JsonObject();
            d.addProperty("User", userName);
            d.addProperty("IMEI", imei);
            d.addProperty("CheckResult", SUCCESS);
            devices.add(d);
            changed = true;
        }
        return changed;
    }

    synchronized String deviceStatus(String userName, String imei) {
        JsonObject d = device(userName, imei);
        return d == null ? null : DEVICE_STATUS[d.get("CheckResult").getAsInt()];
    }

    private JsonObject device(String userName, String imei) {
        for (JsonElement e : devices) {
            JsonObject d = e.getAsJsonObject();
            if (d.get("User").getAsString().equals(userName) && d.get("IMEI").getAsString().equals(imei)) return d;
        }
        return null;
    }

    private String changeIcon(JsonObject me, Map<String, byte[]> upload) {
        if (upload.isEmpty()) throw new Fail(400, "没有上传文件");
        Map.Entry<String, byte[]> f = upload.entrySet().iterator().next();
        String ext = f.getKey().contains(".") ? f.getKey().substring(f.getKey().lastIndexOf('.')) : ".png";
        String path = "files/icons/" + me.get("ID").getAsInt() + "_" + UUID.randomUUID().toString().replace("-", "") + ext;
        try {
            Files.createDirectories(dir.resolve("files/icons"));
            Files.write(dir.resolve(path), f.getValue());
        } catch (IOException e) {
            throw new Fail(500, "保存文件失败");
        }
        me.addProperty("Icon", "/" + path);
        return "/" + path;
    }

    synchronized void newQrLogin(String code) {
        qrLogins.put(code, "");
    }

    synchronized String qrLoginUser(String code) {
        String u = qrLogins.get(code);
        return u == null || u.isEmpty() ? null : u;
    }

    synchronized String userForToken(String token) {
        Integer id = tokens.get(token);
        return id == null ? null : user(id).get("Name").getAsString();
    }

    /** The comet request a scanned QR code sends: confirms the PC session's code for the token's user. */
    synchronized String cometLogin(Map<String, String> q) {
        Integer id = tokens.get(q.get("token"));
        if (id == null) return "登录已失效，请重新登录";
        if (!"".equals(qrLogins.get(q.get("code")))) return "二维码已失效";
        qrLogins.put(q.get("code"), user(id).get("Name").getAsString());
        return null;
    }

    /** A background-task poll: hands over the app's stored events for the user once. */
    synchronized JsonObject appEvents(String app, String userName, String token) {
        JsonObject r = new JsonObject();
        Integer id = tokens.get(token);
        r.addProperty("Result", id != null && user(id).get("Name").getAsString().equals(userName));
        JsonArray list = new JsonArray();
        if (r.get("Result").getAsBoolean()) {
            for (int i = events.size() - 1; i >= 0; i--) {
                JsonObject e = events.get(i).getAsJsonObject();
                if (e.get("User").getAsString().equals(userName) && e.get("App").getAsString().equals(app)) {
                    JsonObject ev = new JsonObject();
                    for (String k : new String[]{"Content", "Args", "Badge"}) ev.add(k, e.get(k));
                    list.add(ev);
                    events.remove(i);
                }
            }
        }
        r.add("AppEvents", list);
        return r;
    }

    /** Stores an event of the app (its Identify) for the user, for the app's background-task poll. */
    synchronized void addAppEvent(String userName, String app, String content, String args) {
        JsonObject e = new JsonObject();
        e.addProperty("User", userName);
        e.addProperty("App", app);
        e.addProperty("Content", content);
        e.addProperty("Args", args);
        e.addProperty("Badge", "1");
        events.add(e);
    }

    /** An HqUserApp: the application (HqAppBase fields) and the user's account in it. */
    private JsonObject userApp(JsonObject app, JsonObject me, String token) {
        JsonObject r = new JsonObject();
        r.addProperty("Badge", "");
        r.add("UserName", me.get("Name"));
        r.addProperty("Password", token);
        JsonObject b = app.deepCopy();
        for (String k : new String[]{"Author", "InstallTimes", "IsBase"}) b.remove(k);
        r.add("Application", b);
        return r;
    }

    /** An HqUserBase: the user's public fields, without password, friends or apps. */
    private JsonObject base(JsonObject u) {
        JsonObject r = new JsonObject();
        for (String k : new String[]{"ID", "Status", "Name", "Level", "NickName", "MobilePhone", "WorkPhone", "Memo", "Email", "Icon", "BusinessTitle"})
            r.add(k, u.get(k));
        r.addProperty("Token", "");
        for (JsonElement o : orgs)
            if (o.getAsJsonObject().get("ID").getAsInt() == u.get("OrgId").getAsInt()) r.add("OrgName", o.getAsJsonObject().get("Name"));
        return r;
    }

    private JsonArray bases(JsonArray ids) {
        JsonArray r = new JsonArray();
        for (JsonElement id : ids) if (user(id.getAsInt()) != null) r.add(base(user(id.getAsInt())));
        return r;
    }

    private static JsonObject group(JsonObject g) {
        JsonObject r = g.deepCopy();
        r.remove("Members");
        return r;
    }

    private JsonObject myGroup(JsonObject me, int id) {
        for (JsonElement g : groups)
            if (g.getAsJsonObject().get("ID").getAsInt() == id && g.getAsJsonObject().get("UserId").equals(me.get("ID")))
                return g.getAsJsonObject();
        throw new Fail(404, "联系人分组不存在");
    }

    private void addMembers(JsonObject g, JsonObject a) {
        for (int id : ints(a, "contacts")) {
            need(user(id));
            if (!g.getAsJsonArray("Members").contains(new JsonPrimitive(id))) g.getAsJsonArray("Members").add(id);
        }
    }

    private JsonObject user(int id) {
        for (JsonElement u : users) if (u.getAsJsonObject().get("ID").getAsInt() == id) return u.getAsJsonObject();
        return null;
    }

    private JsonObject userByName(String name) {
        for (JsonElement u : users) if (u.getAsJsonObject().get("Name").getAsString().equals(name)) return u.getAsJsonObject();
        return null;
    }

    private static JsonObject need(JsonObject u) {
        if (u == null) throw new Fail(404, "用户不存在");
        return u;
    }

    private JsonObject app(int id) {
        for (JsonElement p : apps) if (p.getAsJsonObject().get("ID").getAsInt() == id) return p.getAsJsonObject();
        return null;
    }

    private static String str(JsonObject a, String k) {
        return a.has(k) && !a.get(k).isJsonNull() ? a.get(k).getAsString() : "";
    }

    private static int num(JsonObject a, String k) {
        try {
            return a.has(k) && !a.get(k).isJsonNull() ? a.get(k).getAsInt() : 0;
        } catch (RuntimeException e) {
            throw new Fail(400, "参数错误：" + k);
        }
    }

    private static List<Integer> ints(JsonObject a, String k) {
        List<Integer> r = new ArrayList<>();
        if (a.has(k) && a.get(k).isJsonArray()) for (JsonElement e : a.getAsJsonArray(k)) r.add(e.getAsInt());
        return r;
    }
}
