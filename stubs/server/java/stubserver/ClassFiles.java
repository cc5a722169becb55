// Stands in for the app server's store of the documents of a coach or a live (HqTutorFile): net-disk documents and uploaded pictures added to a class.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

/** The files of one kind of class (ids after first), their pictures kept under files/folder/. */
class ClassFiles {
    private final JsonArray files;
    private final int first;
    private final Path dir;
    private final String folder;
    private final NetDisk netDisk;

    ClassFiles(JsonArray files, int first, Path dir, String folder, NetDisk netDisk) {
        this.files = files;
        this.first = first;
        this.dir = dir;
        this.folder = folder;
        this.netDisk = netDisk;
    }

    /** Adds me's net-disk documents (ids joined with ",") to the class c; a picture is its own page. */
    JsonArray documents(JsonObject c, String me, String fileIds) throws IOException {
        JsonArray r = new JsonArray();
        for (String id : fileIds.split(",")) {
            if (!id.trim().matches("\\d+")) throw new Platform.Fail(400, "参数错误：fileIds");
            JsonObject doc = netDisk.document(me, Integer.parseInt(id.trim()));
            String name = doc.get("Name").getAsString();
            JsonArray pages = doc.get("Pages").isJsonArray() ? doc.getAsJsonArray("Pages").deepCopy() : new JsonArray();
            if (pages.size() == 0 && name.toLowerCase().matches(".*\\.(png|jpg|jpeg)"))
                pages.add(store(name, Files.readAllBytes(Path.of(doc.get("Path").getAsString()))));
            r.add(add(c, name, pages));
        }
        return r;
    }

    /** Adds the uploaded pictures to the class c, each its own page. */
    JsonArray pictures(JsonObject c, Map<String, byte[]> upload) throws IOException {
        if (upload.isEmpty()) throw new Platform.Fail(400, "没有上传文件");
        JsonArray r = new JsonArray();
        for (Map.Entry<String, byte[]> f : upload.entrySet()) {
            JsonArray pages = new JsonArray();
            pages.add(store(f.getKey(), f.getValue()));
            r.add(add(c, f.getKey(), pages));
        }
        return r;
    }

    /** A new file of c, ready (200) when it has pages. */
    private JsonObject add(JsonObject c, String name, JsonArray pages) {
        int id = first;
        for (JsonElement e : files) id = Math.max(id, e.getAsJsonObject().get("ID").getAsInt());
        JsonObject f = new JsonObject();
        f.addProperty("ID", id + 1);
        f.addProperty("Name", name);
        f.addProperty("Status", pages.size() > 0 ? 200 : 500);
        f.add("ImageList", pages);
        files.add(f);
        c.getAsJsonArray("Files").add(id + 1);
        return f.deepCopy();
    }

    /** Keeps a picture under files/folder/ and gives its path relative to the base URL. */
    private String store(String name, byte[] data) throws IOException {
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.')) : ".png";
        String path = "files/" + folder + "/" + UUID.randomUUID().toString().replace("-", "") + ext;
        Files.createDirectories(dir.resolve("files/" + folder));
        Files.write(dir.resolve(path), data);
        return "/" + path;
    }
}
