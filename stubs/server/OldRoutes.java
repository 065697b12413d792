// Stand-in server, old study API (/old/...): students and their modules, the notice and remarks,
// login codes, registration, videos unlocked in order with their pass states, study logs with the
// photos sent, study time summed from saved study, the photo checks, the ID photo and its address,
// the profile with its expiry and renewal, submitting for review. State lives in memory, seeded from
// old-seed.json and the host's old-style students.
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class OldRoutes {

    private static final String NEED_LOGIN = "12001";

    private final StandInServer server;
    private final JsonObject seed = StandInServer.seed("old-seed.json").getAsJsonObject();
    private final SecureRandom random = new SecureRandom();
    /** idNumber -> account (userId, sfzmhm, lxdh, city, modelList, username, carType, dates). */
    private final Map<String, JsonObject> accounts = new ConcurrentHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** idNumber -> the last login code sent, and when. */
    private final Map<String, String> loginCodes = new ConcurrentHashMap<>();
    private final Map<String, Long> loginCodeTimes = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> passed = new ConcurrentHashMap<>();
    private final Map<String, List<Map<String, Object>>> studyLogs = new ConcurrentHashMap<>();
    private final Map<String, byte[]> photos = new ConcurrentHashMap<>();
    /** userId -> id of the ID photo in photos. */
    private final Map<String, String> idPhotos = new ConcurrentHashMap<>();
    private final Map<String, Integer> photoChecks = new ConcurrentHashMap<>();
    private final Set<String> submitted = ConcurrentHashMap.newKeySet();
    /** While true the notice says the system is down for maintenance. */
    public volatile boolean inMaintenance;

    OldRoutes(StandInServer server) {
        this.server = server;
        for (JsonElement element : StandInServer.seed("host-seed.json").getAsJsonObject().getAsJsonArray("oldUsers")) {
            JsonObject account = element.getAsJsonObject().deepCopy();
            JsonObject extra = seed.getAsJsonObject("users").getAsJsonObject(account.get("userId").getAsString());
            if (extra != null) {
                extra.entrySet().forEach(e -> account.add(e.getKey(), e.getValue()));
                extra.getAsJsonArray("passed").forEach(v -> passedOf(account.get("userId").getAsString()).add(v.getAsString()));
            }
            accounts.put(account.get("sfzmhm").getAsString(), account);
        }
        server.route("GET", "/old/notice", r -> ok(inMaintenance ? "系统维护" : "ok", inMaintenance ? "系统维护中，请稍后再试" : seed.get("notice").getAsString()));
        server.route("POST", "/old/user/add", this::addUser);
        server.route("POST", "/old/login/code", this::sendLoginCode);
        server.route("POST", "/old/login", this::login);
        server.route("POST", "/old/logout", r -> withUser(r, user -> {
            sessions.remove(r.param("token"));
            server.host.logout(r.param("token"));
            return ok("退出成功", null);
        }));
        server.route("POST", "/old/remark", r -> withUser(r, user -> {
            JsonElement remark = seed.getAsJsonObject("remarks").get(String.valueOf(r.param("flag")));
            if (remark == null) {
                return reply("0", "没有该说明", null);
            }
            Map<String, Object> instruction = new HashMap<>();
            instruction.put("remark", remark.getAsString());
            return ok("ok", instruction);
        }));
        server.route("POST", "/old/videos", r -> withUser(r, user -> ok("ok", videosOf(user))));
        server.route("POST", "/old/learn/state", r -> withUser(r, user -> learnState(user)));
        server.route("POST", "/old/learn/submit", r -> withUser(r, this::submit));
        server.route("POST", "/old/study/log", r -> withUser(r, user -> addStudyLog(user, r)));
        server.route("POST", "/old/study/time", r -> withUser(r, user -> saveStudyTime(user, r)));
        server.route("POST", "/old/face/compare", r -> withUser(r, user -> compareFace(user, r)));
        server.route("POST", "/old/face/photo", r -> withUser(r, user -> checkPhoto(user, r.file("takePhotos"))));
        server.route("POST", "/old/user/photo", r -> withUser(r, user -> saveIdPhoto(user, r)));
        server.route("POST", "/old/user/photo/path", r -> withUser(r, this::idPhotoPath));
        server.route("POST", "/old/user/info", r -> withUser(r, this::userInfo));
        server.route("POST", "/old/user/renew", r -> withUser(r, this::renew));
        server.route("POST", "/old/study/logs", r -> withUser(r, user -> {
            List<Map<String, Object>> logs = logsOf(userId(user));
            return ok("共" + logs.size() + "条学习记录", logs);
        }));
        server.route("POST", "/old/study/total", r -> withUser(r, this::studyTime));
        server.route("GET", "/old/photo", r -> {
            byte[] photo = photos.get(String.valueOf(r.param("id")));
            return photo == null ? StandInServer.Reply.status(404, "no photo") : StandInServer.Reply.bytes("image/jpeg", photo);
        });
    }

    /** The student who holds the token: one who logged in here, or through the host's login. */
    public JsonObject account(String token) {
        String idNumber = token == null ? null : sessions.get(token);
        if (idNumber == null) {
            JsonObject host = server.host.account(token);
            idNumber = host == null || !host.has("sfzmhm") ? null : host.get("sfzmhm").getAsString();
        }
        return idNumber == null ? null : accounts.get(idNumber);
    }

    /** The login code last sent to that id number. */
    public String loginCode(String idNumber) {
        return loginCodes.get(idNumber);
    }

    /** The study logs of a student, oldest first. */
    public List<Map<String, Object>> logsOf(String userId) {
        return studyLogs.computeIfAbsent(userId, k -> new ArrayList<>());
    }

    public Set<String> passedOf(String userId) {
        return passed.computeIfAbsent(userId, k -> ConcurrentHashMap.newKeySet());
    }

    private interface UserHandler {
        StandInServer.Reply handle(JsonObject user) throws Exception;
    }

    private StandInServer.Reply withUser(StandInServer.Request request, UserHandler handler) throws Exception {
        JsonObject user = account(request.param("token"));
        if (user == null) {
            return reply(NEED_LOGIN, "登录已失效，请重新登录", null);
        }
        return handler.handle(user);
    }

    private static String userId(JsonObject user) {
        return user.get("userId").getAsString();
    }

    private static StandInServer.Reply ok(String message, Object result) {
        return reply("ok", message, result);
    }

    private static StandInServer.Reply reply(String code, String message, Object result) {
        Map<String, Object> resp = new HashMap<>();
        resp.put("resCode", code);
        resp.put("resMsg", message);
        resp.put("result", result);
        return StandInServer.Reply.json(resp);
    }

    private StandInServer.Reply addUser(StandInServer.Request request) {
        String idNumber = request.param("idNumber");
        String phone = request.param("phone");
        String carType = request.param("carType");
        String city = request.param("city");
        if (isEmpty(idNumber) || isEmpty(phone) || isEmpty(carType) || isEmpty(city)) {
            return reply("0", "请填写完整的注册信息", null);
        }
        if (accounts.containsKey(idNumber)) {
            return reply("0", "该证件号码已注册", null);
        }
        JsonObject account = new JsonObject();
        account.addProperty("userId", String.valueOf(3000 + accounts.size()));
        account.addProperty("sfzmhm", idNumber);
        account.addProperty("lxdh", phone);
        account.addProperty("carType", carType);
        account.addProperty("city", city);
        account.addProperty("isNew", "1");
        account.addProperty("userType", "1");
        account.addProperty("modelList", seed.get("modelList").getAsString());
        account.addProperty("username", "学员" + idNumber.substring(Math.max(0, idNumber.length() - 4)));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        Calendar calendar = Calendar.getInstance();
        account.addProperty("createdate", format.format(calendar.getTime()));
        calendar.add(Calendar.YEAR, 1);
        account.addProperty("yxq", format.format(calendar.getTime()));
        accounts.put(idNumber, account);
        return ok("注册成功，请登录", idNumber + "#" + phone);
    }

    private JsonObject accountFor(String idNumber, String phone) {
        JsonObject account = idNumber == null ? null : accounts.get(idNumber);
        return account != null && account.get("lxdh").getAsString().equals(phone) ? account : null;
    }

    private StandInServer.Reply sendLoginCode(StandInServer.Request request) {
        String idNumber = request.param("idNumber");
        if (accountFor(idNumber, request.param("phone")) == null) {
            return reply("0", "未找到该学员，请核对证件号码和手机号码", null);
        }
        Long last = loginCodeTimes.get(idNumber);
        if (last != null && System.currentTimeMillis() - last < 60_000) {
            return reply("0", "验证码已发送，请60秒后再试", null);
        }
        loginCodes.put(idNumber, String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000)));
        loginCodeTimes.put(idNumber, System.currentTimeMillis());
        return ok("验证码已发送", null);
    }

    private StandInServer.Reply login(StandInServer.Request request) {
        JsonObject account = accountFor(request.param("idNumber"), request.param("phone"));
        if (account == null) {
            return reply("0", "证件号码或手机号码错误", null);
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, account.get("sfzmhm").getAsString());
        JsonObject user = new JsonObject();
        for (String key : new String[]{"userId", "sfzmhm", "lxdh", "city", "cityInit", "isNew", "userType", "modelList"}) {
            if (account.has(key)) {
                user.add(key, account.get(key));
            }
        }
        user.addProperty("token", token);
        return ok("登录成功", user);
    }

    /** The course's videos for the student: each opens once the one before it is passed. */
    private List<Map<String, Object>> videosOf(JsonObject user) {
        Set<String> done = passedOf(userId(user));
        List<Map<String, Object>> videos = new ArrayList<>();
        boolean open = true;
        for (JsonElement element : seed.getAsJsonArray("videos")) {
            JsonObject video = element.getAsJsonObject();
            String id = video.get("id").getAsString();
            int minutes = video.get("minutes").getAsInt();
            Map<String, Object> item = new HashMap<>();
            item.put("id", id);
            item.put("title", video.get("title").getAsString());
            item.put("author", video.get("author").getAsString());
            item.put("mediaPath", video.get("mediaPath").getAsString());
            item.put("mediaTime", String.valueOf(minutes));
            item.put("isPhoto", video.get("isPhoto").getAsString());
            item.put("isLock", open ? "open" : "lock");
            item.put("isPass", done.contains(id) ? "1" : "0");
            item.put("defaultChannelUrl", server.baseUrl() + "old/media/" + id + ".mp4?duration=" + minutes * 60);
            videos.add(item);
            open = done.contains(id);
        }
        return videos;
    }

    private JsonObject video(String id) {
        for (JsonElement element : seed.getAsJsonArray("videos")) {
            if (element.getAsJsonObject().get("id").getAsString().equals(id)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private boolean allPassed(JsonObject user) {
        return passedOf(userId(user)).size() == seed.getAsJsonArray("videos").size();
    }

    private StandInServer.Reply learnState(JsonObject user) {
        if (submitted.contains(userId(user))) {
            return reply("2", "已提交审核，请等待审核结果", null);
        }
        return allPassed(user) ? reply("1", "您已学完所有课件", null) : reply("0", "还有未学完的课件", null);
    }

    private StandInServer.Reply submit(JsonObject user) {
        if (!allPassed(user)) {
            return reply("0", "还有未学完的课件，不能提交审核", null);
        }
        submitted.add(userId(user));
        return ok("已提交审核", null);
    }

    /** Opens a study log for a video the student may watch now. */
    private StandInServer.Reply addStudyLog(JsonObject user, StandInServer.Request request) {
        String videoId = request.param("videoId");
        JsonObject video = video(videoId);
        Map<String, Object> listed = null;
        for (Map<String, Object> item : videosOf(user)) {
            if (item.get("id").equals(videoId)) {
                listed = item;
            }
        }
        if (video == null || listed == null || !"open".equals(listed.get("isLock"))) {
            return reply("0", "该视频尚未解锁", null);
        }
        Map<String, Object> log = new HashMap<>();
        log.put("countentId", videoId);
        log.put("countentName", video.get("title").getAsString());
        log.put("studyDate", date(System.currentTimeMillis()));
        log.put("studyTime", 0);
        log.put("studyResult", "0");
        logsOf(userId(user)).add(log);
        return ok("开始学习", videoId);
    }

    /** The student's newest log of that video that is not saved yet. */
    private Map<String, Object> openLog(JsonObject user, String videoId) {
        List<Map<String, Object>> logs = logsOf(userId(user));
        for (int i = logs.size() - 1; i >= 0; i--) {
            Map<String, Object> log = logs.get(i);
            if (log.get("countentId").equals(videoId) && "0".equals(log.get("studyResult"))) {
                return log;
            }
        }
        return null;
    }

    private StandInServer.Reply saveStudyTime(JsonObject user, StandInServer.Request request) {
        String videoId = request.param("videoId");
        Map<String, Object> log = openLog(user, videoId);
        if (log == null) {
            return reply("0", "没有该视频的学习记录", null);
        }
        JsonObject video = video(videoId);
        if ("1".equals(video.get("isPhoto").getAsString()) && !log.containsKey("photoPath0")) {
            return reply("50018", "人脸对比照片不足", null);
        }
        log.put("studyTime", video.get("minutes").getAsInt());
        log.put("studyResult", "1");
        passedOf(userId(user)).add(videoId);
        return ok("学时保存成功", videoId);
    }

    /** A photo passes when it is an image with something in it: not one flat colour. */
    private static String photoProblem(byte[] data) throws IOException {
        if (data == null || data.length == 0) {
            return "未收到照片";
        }
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
        if (image == null) {
            return "照片无法识别";
        }
        long sum = 0;
        long squares = 0;
        int count = 0;
        for (int y = 0; y < image.getHeight(); y += Math.max(1, image.getHeight() / 32)) {
            for (int x = 0; x < image.getWidth(); x += Math.max(1, image.getWidth() / 32)) {
                int rgb = image.getRGB(x, y);
                int grey = ((rgb >> 16 & 0xFF) + (rgb >> 8 & 0xFF) + (rgb & 0xFF)) / 3;
                sum += grey;
                squares += (long) grey * grey;
                count++;
            }
        }
        double mean = (double) sum / count;
        return squares / (double) count - mean * mean < 25 ? "未检测到人脸，请正对摄像头重新拍照" : null;
    }

    private String keepPhoto(byte[] data) {
        String id = UUID.randomUUID().toString();
        photos.put(id, data);
        return id;
    }

    private String photoUrl(String id) {
        return server.baseUrl() + "old/photo?id=" + id;
    }

    /** The finger photo taken after a video: checked, then kept on the video's open log. */
    private StandInServer.Reply compareFace(JsonObject user, StandInServer.Request request) throws IOException {
        Map<String, Object> log = openLog(user, request.param("keyValue"));
        if (log == null) {
            return reply("0", "没有该视频的学习记录", null);
        }
        byte[] data = request.file("photoByte");
        String problem = photoProblem(data);
        if (problem != null) {
            return reply("50016", problem, null);
        }
        log.put(log.containsKey("photoPath0") ? "photoPath1" : "photoPath0", photoUrl(keepPhoto(data)));
        Map<String, Object> result = new HashMap<>();
        result.put("backMinutes", 0);
        return ok("人脸对比通过", result);
    }

    /** The camera check's photo; the count of passed checks is kept. */
    private StandInServer.Reply checkPhoto(JsonObject user, byte[] data) throws IOException {
        String problem = photoProblem(data);
        if (problem != null) {
            return reply("50016", problem, null);
        }
        photoChecks.merge(userId(user), 1, Integer::sum);
        return ok("检测到人脸", null);
    }

    public int photoChecks(String userId) {
        return photoChecks.getOrDefault(userId, 0);
    }

    private StandInServer.Reply saveIdPhoto(JsonObject user, StandInServer.Request request) throws IOException {
        String base64 = request.param("photo");
        byte[] data;
        try {
            data = base64 == null ? null : Base64.getDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            data = null;
        }
        String problem = photoProblem(data);
        if (problem != null) {
            return reply("0", problem, null);
        }
        idPhotos.put(userId(user), keepPhoto(data));
        return ok("证件照上传成功", null);
    }

    private StandInServer.Reply idPhotoPath(JsonObject user) {
        String id = idPhotos.get(userId(user));
        return id == null ? reply("0", "请先上传证件照", null) : ok("ok", photoUrl(id));
    }

    /** The profile; a student who has no ID photo yet is asked for it first. */
    private StandInServer.Reply userInfo(JsonObject user) throws ParseException {
        if (!idPhotos.containsKey(userId(user))) {
            return reply("10001", "请先上传证件照", null);
        }
        Map<String, Object> info = new HashMap<>();
        info.put("id", userId(user));
        info.put("username", user.get("username").getAsString());
        info.put("sfzmhm", user.get("sfzmhm").getAsString());
        info.put("lxdh", user.get("lxdh").getAsString());
        info.put("city", user.get("city").getAsString());
        info.put("zjcx", user.get("carType").getAsString());
        info.put("createdate", date(parse(user.get("createdate").getAsString())));
        info.put("yxq", date(parse(user.get("yxq").getAsString())));
        return ok("ok", info);
    }

    /** Renews the study period by a year from its end, or from today once it has run out. */
    private StandInServer.Reply renew(JsonObject user) throws ParseException {
        Calendar calendar = Calendar.getInstance();
        long end = parse(user.get("yxq").getAsString());
        if (end > calendar.getTimeInMillis()) {
            calendar.setTimeInMillis(end);
        }
        calendar.add(Calendar.YEAR, 1);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        user.addProperty("yxq", format.format(calendar.getTime()));
        return ok("延期成功，有效期至" + new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(calendar.getTime()), null);
    }

    private StandInServer.Reply studyTime(JsonObject user) {
        int minutes = 0;
        for (Map<String, Object> log : logsOf(userId(user))) {
            minutes += (Integer) log.get("studyTime");
        }
        int all = 0;
        for (JsonElement element : seed.getAsJsonArray("videos")) {
            all += element.getAsJsonObject().get("minutes").getAsInt();
        }
        int left = Math.max(0, all - minutes);
        Map<String, Object> time = new HashMap<>();
        time.put("yixueSum", minutes);
        time.put("yiXue_hours", minutes / 60);
        time.put("yiXue_mins", minutes % 60);
        time.put("weiXue_hours", left / 60);
        time.put("weiXue_mins", left % 60);
        time.put("zSum", all);
        time.put("all_hours", all / 60);
        time.put("all_mins", all % 60);
        time.put("zxs", seed.get("requiredHours").getAsString());
        return ok("ok", time);
    }

    private static long parse(String text) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).parse(text).getTime();
    }

    /** A date as the old API sends it. */
    private static Map<String, Object> date(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(millis));
        Map<String, Object> date = new HashMap<>();
        date.put("year", calendar.get(Calendar.YEAR) - 1900);
        date.put("month", calendar.get(Calendar.MONTH));
        date.put("date", calendar.get(Calendar.DAY_OF_MONTH));
        date.put("hours", calendar.get(Calendar.HOUR_OF_DAY));
        date.put("minutes", calendar.get(Calendar.MINUTE));
        date.put("seconds", calendar.get(Calendar.SECOND));
        return date;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
