// Stands in for the ink recognition service (inkRec.ashx): recognises a page's strokes with Debian's zinnia and its served models.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * POST {Lang: "cn"|"en", Width, Height, Strokes: [[[x, y], ...], ...]} (the strokes in writing order):
 * {Result, Text, ErrorMsg}. The strokes are cut into characters by writing order (a stroke written well to the right
 * of the character so far, or a row below and left of it, starts the next), and each character is read by the
 * zinnia command-line tool (zinnia-utils) with the model of the language (tegaki-zinnia-simplified-chinese).
 * No served zinnia model holds Latin letters (the Japanese one holds digits alone), so "en" is answered with an error.
 */
class InkRec {
    static final Path ZH_MODEL = Paths.get("/usr/share/tegaki/models/zinnia/handwriting-zh_CN.model");
    /** How far (of the character's size) a stroke must lie apart from the character so far to start the next one. */
    private static final float GAP = 0.4f;

    static void recognise(HttpExchange ex) throws IOException {
        JsonObject r = new JsonObject();
        String text = null;
        String err;
        try (InputStream in = ex.getRequestBody()) {
            JsonObject req = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            List<float[]> strokes = new ArrayList<>();
            for (JsonElement s : req.getAsJsonArray("Strokes")) {
                JsonArray pts = s.getAsJsonArray();
                float[] xy = new float[pts.size() * 2];
                for (int i = 0; i < pts.size(); i++) {
                    xy[2 * i] = pts.get(i).getAsJsonArray().get(0).getAsFloat();
                    xy[2 * i + 1] = pts.get(i).getAsJsonArray().get(1).getAsFloat();
                }
                if (xy.length > 0) strokes.add(xy);
            }
            if (!"cn".equals(req.get("Lang").getAsString())) err = "暂不支持识别英文";
            else if (strokes.isEmpty()) err = "页面上没有笔迹";
            else if (!Files.isRegularFile(ZH_MODEL)) err = "识别服务没有中文模型";
            else {
                text = zinnia(ZH_MODEL, characters(strokes));
                err = text == null ? "识别失败" : "";
            }
        } catch (RuntimeException e) {
            err = "请求格式错误";
        }
        r.addProperty("Result", text != null);
        r.addProperty("Text", text == null ? "" : text);
        r.addProperty("ErrorMsg", err);
        StubServer.send(ex, 200, "application/json; charset=utf-8", r.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The strokes cut into characters, each as zinnia's S-expression in a square box around it. */
    private static List<String> characters(List<float[]> strokes) {
        List<List<float[]>> chars = new ArrayList<>();
        List<float[]> boxes = new ArrayList<>(); // minX, minY, maxX, maxY of each character
        float[] box = null;
        for (float[] s : strokes) {
            float[] b = bounds(s);
            float gap = GAP * (box == null ? 0 : Math.max(box[2] - box[0], box[3] - box[1]));
            boolean right = box != null && b[0] > box[2] + gap;
            boolean nextRow = box != null && b[1] > box[3] + gap && b[2] < box[0];
            if (box == null || right || nextRow) {
                chars.add(new ArrayList<>());
                box = b;
            }
            chars.get(chars.size() - 1).add(s);
            box = new float[]{Math.min(box[0], b[0]), Math.min(box[1], b[1]), Math.max(box[2], b[2]), Math.max(box[3], b[3])};
            if (boxes.size() < chars.size()) boxes.add(box);
            else boxes.set(chars.size() - 1, box);
        }
        List<String> out = new ArrayList<>();
        for (int k = 0; k < chars.size(); k++) {
            List<float[]> c = chars.get(k);
            float[] cb = boxes.get(k);
            // a square a little larger than the character, centred on it: a lone 一 stays flat, a lone 丨 stays thin
            float side = Math.max(1, Math.max(cb[2] - cb[0], cb[3] - cb[1])) * 1.2f;
            float dx = (side - (cb[2] - cb[0])) / 2 - cb[0], dy = (side - (cb[3] - cb[1])) / 2 - cb[1];
            StringBuilder sb = new StringBuilder("(character (width " + Math.round(side) + ")(height " + Math.round(side) + ")(strokes ");
            for (float[] s : c) {
                sb.append('(');
                for (int i = 0; i < s.length; i += 2) sb.append('(').append(Math.round(s[i] + dx)).append(' ').append(Math.round(s[i + 1] + dy)).append(')');
                sb.append(')');
            }
            out.add(sb.append("))\n").toString());
        }
        return out;
    }

    private static float[] bounds(float[] s) {
        float[] b = {s[0], s[1], s[0], s[1]};
        for (int i = 0; i < s.length; i += 2) {
            b[0] = Math.min(b[0], s[i]);
            b[1] = Math.min(b[1], s[i + 1]);
            b[2] = Math.max(b[2], s[i]);
            b[3] = Math.max(b[3], s[i + 1]);
        }
        return b;
    }

    /** zinnia's best answer for each character, joined; null when it fails. */
    private static String zinnia(Path model, List<String> chars) {
        String out;
        try {
            Process p = new ProcessBuilder("zinnia", "-m", model.toString(), "-n", "1").redirectErrorStream(true).start();
            try (OutputStream o = p.getOutputStream()) {
                for (String c : chars) o.write(c.getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = p.getInputStream()) {
                out = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            if (p.waitFor() != 0) return null;
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
        // "Answer: " and then "<character> <score>" for each character read
        StringBuilder text = new StringBuilder();
        String[] lines = out.split("\n");
        for (int i = 0; i + 1 < lines.length; i++)
            if (lines[i].startsWith("Answer:")) text.append(lines[i + 1].split(" ")[0]);
        return text.length() == chars.size() ? text.toString() : null;
    }
}
