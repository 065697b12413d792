// Stand-in server, face part (/face/...): the face config per student, captured faces kept per
// student and key and decided a while after the capture (polled until then), the check reports,
// the course plays that NewRoutes takes (kept here with their face-check photo), and the compare,
// score and liveness services. Faces are found as camera.CameraFeed finds them
// (a large run of skin tones). Liveness is the share of skin inside the ellipse of the face box;
// similarity is the correlation of the two faces' 16 x 16 grey thumbnails, as 0..100. The ID-photo
// check is a WebSocket beside it (PhotoCheckSocket).
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import camera.CameraFeed;

public class FaceRoutes {

    private final JsonObject seed = StandInServer.seed("face-seed.json").getAsJsonObject();
    private final StandInServer server;
    /** student id -> face config. */
    private final Map<String, JsonObject> configs = new ConcurrentHashMap<>();
    /** student id + "/" + resource key -> the capture: its image, when it was made, its status. */
    private final Map<String, Map<String, Object>> captures = new ConcurrentHashMap<>();
    /** student id -> the face-check reports the app sent. */
    private final Map<String, List<JsonObject>> reports = new ConcurrentHashMap<>();
    /** student id -> the course plays reported with their face-check photo. */
    private final Map<String, List<JsonObject>> plays = new ConcurrentHashMap<>();

    /** The ID-photo check socket; its address is photoCheck.url(). */
    public final PhotoCheckSocket photoCheck = new PhotoCheckSocket();

    FaceRoutes(StandInServer server) {
        this.server = server;
        seed.getAsJsonObject("config").entrySet().forEach(e -> configs.put(e.getKey(), e.getValue().getAsJsonObject()));
        server.route("GET", "/new/faceMethod", r -> withStudent(r, this::config));
        server.route("POST", "/face/capture", r -> withStudent(r, this::capture));
        server.route("GET", "/face/check", r -> withStudent(r, this::check));
        server.route("POST", "/face/report", r -> withStudent(r, this::report));
        server.route("POST", "/face/detect", this::detect);
        server.route("POST", "/face/compare", this::compare);
        server.route("POST", "/face/score", r -> withApp(r, this::score));
        server.route("POST", "/face/liveness", r -> withApp(r, this::liveness));
    }

    /** The face config of a student (changeable by tests). */
    public JsonObject config(String studentId) {
        return configs.get(studentId);
    }

    /** The study records (course plays) a student's app reported, oldest first. */
    public List<JsonObject> plays(String studentId) {
        return plays.getOrDefault(studentId, new ArrayList<>());
    }

    /** The reports a student's app sent, oldest first. */
    public List<JsonObject> reports(String studentId) {
        return reports.getOrDefault(studentId, new ArrayList<>());
    }

    interface StudentHandler {
        StandInServer.Reply handle(StandInServer.Request request, String studentId) throws Exception;
    }

    interface ArrayHandler {
        StandInServer.Reply handle(JsonArray images) throws Exception;
    }

    private StandInServer.Reply withStudent(StandInServer.Request request, StudentHandler handler) throws Exception {
        JsonObject account = server.host.account(request.header("token"));
        return account == null || !account.has("id") ? StandInServer.Reply.status(401, "请重新登录")
                : handler.handle(request, account.get("id").getAsString());
    }

    /** The score and liveness services take the images as a JSON array and the app key as appid. */
    private StandInServer.Reply withApp(StandInServer.Request request, ArrayHandler handler) throws Exception {
        boolean known = configs.values().stream().anyMatch(c -> c.get("baiDuAppkey").getAsString().equals(request.param("appid")));
        if (!known) {
            return StandInServer.Reply.json(Map.of("error_code", 110, "error_msg", "Access token invalid"));
        }
        return handler.handle(JsonParser.parseString(new String(request.body, StandardCharsets.UTF_8)).getAsJsonArray());
    }

    private StandInServer.Reply config(StandInServer.Request request, String id) {
        JsonObject config = configs.get(id);
        if (config == null) {
            return NewRoutes.fail("未配置人脸识别方式");
        }
        JsonObject answer = config.deepCopy();
        for (String key : new String[]{"faceCheckUrl", "vivoUrl"}) {
            answer.addProperty(key, "http://" + request.header("host") + "/" + config.get(key).getAsString());
        }
        return NewRoutes.ok(answer);
    }

    private StandInServer.Reply capture(StandInServer.Request request, String id) {
        String key = request.param("resourceKey");
        BufferedImage image = image(request.param("resourceContent"));
        int[] face = face(image);
        if (key == null || image == null) {
            return NewRoutes.fail("抓拍照片无效");
        }
        Map<String, Object> capture = new HashMap<>();
        capture.put("at", System.currentTimeMillis());
        capture.put("status", face != null && face[4] >= seed.get("livePerMille").getAsInt() ? 1 : 2);
        capture.put("url", "http://" + request.header("host") + "/face/captures/" + id + "/" + key + ".jpg");
        captures.put(id + "/" + key, capture);
        return NewRoutes.ok(null);
    }

    private StandInServer.Reply check(StandInServer.Request request, String id) {
        Map<String, Object> capture = captures.get(id + "/" + request.param("resourceKey"));
        if (capture == null) {
            return NewRoutes.fail("没有抓拍记录");
        }
        boolean decided = System.currentTimeMillis() - (long) capture.get("at") >= seed.get("decideAfterMillis").getAsLong();
        JsonObject detect = new JsonObject();
        detect.addProperty("status", decided ? (int) capture.get("status") : 0);
        detect.addProperty("resourceUrl", decided ? (String) capture.get("url") : null);
        return NewRoutes.ok(detect);
    }

    private StandInServer.Reply report(StandInServer.Request request, String id) {
        JsonObject report = request.json();
        if (report == null || !report.has("provider") || !report.has("pass")) {
            return NewRoutes.fail("参数错误");
        }
        reports.computeIfAbsent(id, k -> new ArrayList<>()).add(report);
        return NewRoutes.ok(null);
    }

    /** Keeps a course play that NewRoutes' /new/course/play took, under the student who sent it. */
    void played(StandInServer.Request request) {
        String id = server.host.account(request.header("token")).get("id").getAsString();
        plays.computeIfAbsent(id, k -> new ArrayList<>()).add(request.json());
    }

    /** {"self": A, "image": "B#C"}: how many of the other images show the same face as A. */
    private StandInServer.Reply detect(StandInServer.Request request) {
        String self = request.param("self");
        String images = request.param("image");
        if (self == null || images == null || images.isEmpty()) {
            return NewRoutes.fail("缺少比对照片");
        }
        int same = 0, total = 0;
        for (String image : images.split("#")) {
            total++;
            if (similarity(self, image) >= 80) {
                same++;
            }
        }
        return NewRoutes.ok(same + "/" + total);
    }

    private StandInServer.Reply compare(StandInServer.Request request) {
        String db = request.param("db_image");
        String query = request.param("query_image1");
        if (db == null || query == null) {
            return StandInServer.Reply.json(Map.of("code", "0", "msg", "缺少照片"));
        }
        int similarity = similarity(db, query);
        boolean same = similarity >= 80;
        return StandInServer.Reply.json(Map.of("code", same ? "1" : "0", "msg", same ? "比对通过" : "不是同一人",
                "similarity", String.valueOf(similarity)));
    }

    private StandInServer.Reply score(JsonArray images) {
        if (images.size() != 2) {
            return StandInServer.Reply.json(Map.of("error_code", 222001, "error_msg", "need two images"));
        }
        int similarity = similarity(images.get(0).getAsJsonObject().get("image").getAsString(),
                images.get(1).getAsJsonObject().get("image").getAsString());
        return StandInServer.Reply.json(Map.of("result", Map.of("score", String.valueOf(similarity))));
    }

    private StandInServer.Reply liveness(JsonArray images) {
        double live = 1;
        for (int i = 0; i < images.size(); i++) {
            int[] face = face(image(images.get(i).getAsJsonObject().get("image").getAsString()));
            live = Math.min(live, face == null ? 0 : face[4] / 1000.0);
        }
        return StandInServer.Reply.json(Map.of("result", Map.of("face_liveness", String.format(Locale.ROOT, "%.3f", live))));
    }

    private static BufferedImage image(String base64) {
        try {
            return base64 == null ? null : ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64)));
        } catch (Exception e) {
            return null;
        }
    }

    /** The face in a decoded image, as CameraFeed.findFace gives it, or null. */
    private static int[] face(BufferedImage image) {
        return image == null ? null : CameraFeed.findFace(CameraFeed.toNv21(image), image.getWidth() & ~1, image.getHeight() & ~1);
    }

    static int similarity(String first, String second) {
        double[] a = thumbnail(first), b = thumbnail(second);
        if (a == null || b == null) {
            return 0;
        }
        double ma = 0, mb = 0;
        for (int i = 0; i < a.length; i++) {
            ma += a[i] / a.length;
            mb += b[i] / b.length;
        }
        double ab = 0, aa = 0, bb = 0;
        for (int i = 0; i < a.length; i++) {
            ab += (a[i] - ma) * (b[i] - mb);
            aa += (a[i] - ma) * (a[i] - ma);
            bb += (b[i] - mb) * (b[i] - mb);
        }
        double correlation = aa == 0 || bb == 0 ? (aa == bb ? 1 : 0) : ab / Math.sqrt(aa * bb);
        return (int) Math.round(Math.max(0, correlation) * 100);
    }

    /** The face region scaled to 16 x 16 grey levels, or null without a face. */
    private static double[] thumbnail(String base64) {
        BufferedImage image = image(base64);
        int[] face = face(image);
        if (face == null) {
            return null;
        }
        BufferedImage small = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = small.createGraphics();
        g.drawImage(image, 0, 0, 16, 16, face[0], face[1], face[2], face[3], null);
        g.dispose();
        double[] grey = new double[256];
        for (int i = 0; i < 256; i++) {
            int p = small.getRGB(i % 16, i / 16);
            grey[i] = 0.299 * (p >> 16 & 0xff) + 0.587 * (p >> 8 & 0xff) + 0.114 * (p & 0xff);
        }
        return grey;
    }
}
