// Stand-in server, new module part (/new/...): students and their profile, phone codes, photos
// and uploads (served back by URL), identity-auth records, areas and types, progress, study
// records, cheat appeals, feedback and log out; courses and their plays (start and finish move the
// student's course status; each play taken is handed on to FaceRoutes, which keeps them), the exam
// and its marking, the advice and its reports. A student is known by the token that the host's
// /login handed out, sent in the "token" header.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class NewRoutes {

    private final StandInServer server;
    private final JsonObject seed = StandInServer.seed("new-seed.json").getAsJsonObject();
    private final SecureRandom random = new SecureRandom();
    /** student id -> the student's record. */
    public final Map<String, JsonObject> students = new ConcurrentHashMap<>();
    /** phone -> the last code sent to it. */
    private final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    /**
     * Path to the bytes of each uploaded or drawn image; each stored path also gets a GET route
     * serving its bytes as image/jpeg, whatever they hold.
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Students registered without a login, by id number. */
    public final Map<String, JsonObject> registered = new ConcurrentHashMap<>();
    public final List<JsonObject> feedback = new ArrayList<>();
    public final List<JsonObject> appeals = new ArrayList<>();
    public final List<JsonObject> adReports = new ArrayList<>();
    /** The advice (ad config) given after exams and tests; tests may change it. */
    public JsonObject advice;

    NewRoutes(StandInServer server) throws IOException {
        this.server = server;
        reset();
        for (JsonElement student : seed.getAsJsonObject("students").asMap().values()) {
            // Every seeded head photo path serves the same drawn oval face, not a photo of its
            // own.
            if (student.getAsJsonObject().has("headPhoto")) store(student.getAsJsonObject().get("headPhoto").getAsString(), face());
        }
        server.route("GET", "/new/student/info", r -> withStudent(r, this::info));
        server.route("POST", "/new/student/update", r -> withStudent(r, this::update));
        server.route("GET", "/new/student/headPhoto", r -> withStudent(r, this::headPhoto));
        server.route("POST", "/new/student/headPhoto", r -> withStudent(r, this::setHeadPhoto));
        server.route("GET", "/new/student/capturePhoto", r -> withStudent(r, (q, s) -> ok(s.get("capturePhoto").getAsString())));
        server.route("GET", "/new/certificates", this::certificates);
        server.route("POST", "/new/upload/base64", this::uploadBase64);
        server.route("POST", "/new/upload/image", this::uploadImage);
        server.route("GET", "/new/auth", r -> withStudent(r, this::auth));
        server.route("POST", "/new/auth", r -> withStudent(r, this::submitAuth));
        server.route("GET", "/new/areas", r -> ok(seed.get("areas")));
        server.route("POST", "/new/student/city", r -> withStudent(r, this::city));
        server.route("GET", "/new/driverTypes", r -> ok(seed.get("driverTypes")));
        server.route("GET", "/new/photoTypes", r -> ok(seed.get("photoTypes")));
        server.route("POST", "/new/student/sign", r -> withStudent(r, this::sign));
        server.route("POST", "/new/student/register", this::register);
        server.route("POST", "/new/examinee", this::examinee);
        server.route("POST", "/new/sms", this::sms);
        server.route("POST", "/new/phone/check", r -> withStudent(r, this::checkPhone));
        server.route("POST", "/new/phone/update", r -> withStudent(r, this::updatePhone));
        server.route("GET", "/new/feedback/types", r -> ok(seed.get("feedbackTypes")));
        server.route("POST", "/new/feedback", r -> withStudent(r, this::addFeedback));
        server.route("GET", "/new/feedback/questions", r -> withStudent(r, (q, s) -> ok(seed.get("feedbackQuestions"))));
        server.route("POST", "/new/logout", this::logout);
        server.route("GET", "/new/progress", r -> withStudent(r, this::progress));
        server.route("GET", "/new/study/records", r -> withStudent(r, this::records));
        server.route("POST", "/new/cheat", r -> withStudent(r, this::cheat));
        store(seed.get("processingImage").getAsString(), face());
        server.route("GET", "/new/processing", r -> ok(url(r, seed.get("processingImage").getAsString())));
        server.route("GET", "/new/courses", r -> withStudent(r, this::courses));
        server.route("GET", "/new/course/test", r -> ok(seed.getAsJsonObject("courseTests").get(r.param("courseWareId"))));
        server.route("POST", "/new/course/play", r -> withStudent(r, this::play));
        server.route("GET", "/new/exam/questions", r -> withStudent(r, this::questions));
        server.route("POST", "/new/exam/answer", r -> withStudent(r, this::answer));
        server.route("POST", "/new/exam/commit", r -> withStudent(r, this::commit));
        server.route("GET", "/new/exam/canTest", r -> withStudent(r, this::canTest));
        server.route("GET", "/new/exam/result", r -> withStudent(r, (q, st) -> st.has("examResult") ? ok(st.get("examResult")) : fail("暂无考试成绩")));
        server.route("POST", "/new/advice", r -> withStudent(r, (q, st) -> ok(advice)));
        server.route("POST", "/new/advice/report", this::report);
    }

    /** Back to the seeded students and advice, with no registrations, feedback, appeals or reports. */
    public void reset() {
        students.clear();
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("students").entrySet()) {
            students.put(e.getKey(), newToStudy(e.getValue().getAsJsonObject().deepCopy()));
        }
        registered.clear();
        feedback.clear();
        appeals.clear();
        adReports.clear();
        advice = seed.getAsJsonObject("advice").deepCopy();
    }

    interface StudentHandler {
        StandInServer.Reply handle(StandInServer.Request request, JsonObject student) throws Exception;
    }

    /** The student whose token came with the request, or 401 for an unknown or logged-out token. */
    public JsonObject student(String token) {
        JsonObject account = server.host.account(token);
        return account == null || !account.has("id") ? null : students.get(account.get("id").getAsString());
    }

    private StandInServer.Reply withStudent(StandInServer.Request request, StudentHandler handler) throws Exception {
        JsonObject student = student(request.header("token"));
        return student == null ? StandInServer.Reply.status(401, "请重新登录") : handler.handle(request, student);
    }

    static StandInServer.Reply ok(Object data) {
        return StandInServer.Reply.json(HostRoutes.resp(true, "操作成功", data));
    }

    static StandInServer.Reply fail(String message) {
        return StandInServer.Reply.json(HostRoutes.resp(false, message, null));
    }

    /** The last code sent to the phone, as the student reads it off the message. */
    public String lastSmsCode(String phone) {
        return smsCodes.get(phone);
    }

    /** The address where a stored file is served. */
    private String url(StandInServer.Request request, String path) {
        return "http://" + request.header("host") + "/new/files/" + path;
    }

    private String store(String path, byte[] data) {
        files.put(path, data);
        server.route("GET", "/new/files/" + path, r -> StandInServer.Reply.bytes("image/jpeg", files.get(path)));
        return path;
    }

    /** A plain head photo: a light background with an oval face. */
    private static byte[] face() throws IOException {
        BufferedImage image = new BufferedImage(120, 160, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x90CAF9));
        g.fillRect(0, 0, 120, 160);
        g.setColor(new Color(0xFFCC80));
        g.fillOval(25, 30, 70, 95);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private StandInServer.Reply info(StandInServer.Request request, JsonObject s) {
        if (!s.has("userRealName")) {
            return fail("请先完善个人信息");
        }
        JsonObject info = new JsonObject();
        for (String key : new String[]{"userRealName", "idNumber", "linkPhone", "sex", "city", "cityCode"}) {
            info.add(key, s.get(key));
        }
        info.addProperty("headPhotoPath", url(request, s.get("headPhoto").getAsString()));
        for (JsonElement type : seed.getAsJsonArray("driverTypes")) {
            if (type.getAsJsonObject().get("id").getAsString().equals(s.get("driverType").getAsString())) {
                info.add("driverTypeDesc", type.getAsJsonObject().get("text"));
            }
        }
        return ok(info);
    }

    private StandInServer.Reply update(StandInServer.Request request, JsonObject s) {
        String name = request.param("userRealName");
        String sex = request.param("sex");
        if (name == null && sex == null) {
            return fail("没有要修改的内容");
        }
        if (sex != null && !sex.equals("1") && !sex.equals("2")) {
            return fail("性别错误");
        }
        if (name != null && name.trim().isEmpty()) {
            return fail("姓名不能为空");
        }
        if (name != null) s.addProperty("userRealName", name.trim());
        if (sex != null) s.addProperty("sex", sex);
        return ok(null);
    }

    private StandInServer.Reply headPhoto(StandInServer.Request request, JsonObject s) {
        JsonObject bean = new JsonObject();
        bean.addProperty("headUrl", s.has("headPhoto") ? url(request, s.get("headPhoto").getAsString()) : null);
        bean.add("locked", s.get("photoLocked"));
        return ok(bean);
    }

    private StandInServer.Reply setHeadPhoto(StandInServer.Request request, JsonObject s) {
        if (s.get("photoLocked").getAsInt() == 1) {
            return fail("照片已锁定");
        }
        String path = stored(request.param("headPhotoUrl"));
        if (path == null) {
            return fail("照片不存在，请重新拍照");
        }
        s.addProperty("headPhoto", path);
        return ok(null);
    }

    /** The stored path named by a path or by any address that ends with it; null when none. */
    private String stored(String pathOrUrl) {
        if (pathOrUrl == null) return null;
        for (String path : files.keySet()) {
            if (pathOrUrl.equals(path) || pathOrUrl.endsWith("/" + path)) return path;
        }
        return null;
    }

    private StandInServer.Reply certificates(StandInServer.Request request) {
        JsonObject bean = new JsonObject();
        // A fixed photo path and locked 0 for every caller, with no token check.
        bean.addProperty("headUrl", url(request, "head/1001.jpg"));
        bean.addProperty("locked", 0);
        return ok(bean);
    }

    private StandInServer.Reply uploadBase64(StandInServer.Request request) {
        byte[] data;
        try {
            data = Base64.getDecoder().decode(new String(request.body, StandardCharsets.UTF_8).trim());
        } catch (IllegalArgumentException e) {
            return fail("图片数据错误");
        }
        // Bytes are stored as given, without checking that they form an image.
        return data.length == 0 ? fail("图片为空") : ok(store("upload/" + UUID.randomUUID() + ".jpg", data));
    }

    private StandInServer.Reply uploadImage(StandInServer.Request request) {
        byte[] data = request.file("file");
        return data == null || data.length == 0 ? fail("图片为空") : ok(store("upload/" + UUID.randomUUID() + ".jpg", data));
    }

    private StandInServer.Reply auth(StandInServer.Request request, JsonObject s) {
        JsonObject bean = new JsonObject();
        for (String key : new String[]{"userRealName", "idNumber", "linkPhone", "authResult", "authResultDesc", "applyDesc"}) {
            bean.add(key, s.get(key));
        }
        bean.add("authenticationUrl", s.get("authenticationUrl"));
        return ok(bean);
    }

    private StandInServer.Reply submitAuth(StandInServer.Request request, JsonObject s) {
        String url = new String(request.body, StandardCharsets.UTF_8).trim();
        if (stored(url) == null) {
            return fail("请先上传认证照片");
        }
        s.addProperty("authenticationUrl", url);
        // The record stays at authResult 1 (待审核); nothing in this server reviews it further.
        s.addProperty("authResult", "1");
        s.addProperty("authResultDesc", "待审核");
        return ok("已提交");
    }

    private String areaName(String code) {
        for (JsonElement area : seed.getAsJsonArray("areas")) {
            if (area.getAsJsonObject().get("areaCode").getAsString().equals(code)) {
                return area.getAsJsonObject().get("areaName").getAsString();
            }
        }
        return null;
    }

    private StandInServer.Reply city(StandInServer.Request request, JsonObject s) {
        String code = request.param("areaCode");
        String name = areaName(code);
        if (name == null) {
            return fail("请选择报名城市");
        }
        s.addProperty("city", name);
        s.addProperty("cityCode", code);
        // Changing city resets the progress to "0", as sign does.
        s.addProperty("progress", "0");
        return ok("修改成功");
    }

    /** The checks that sign-up and registration share; null when the fields pass. */
    private String checkProfile(StandInServer.Request request) {
        if (isBlank(request.param("userRealName"))) return "请输入姓名";
        if (!String.valueOf(request.param("linkPhone")).matches("1\\d{10}")) return "手机号格式错误";
        if (areaName(request.param("areaCode")) == null) return "请选择报名城市";
        if (isBlank(request.param("driverType"))) return "请选择准驾车型";
        if (!"1".equals(request.param("sex")) && !"2".equals(request.param("sex"))) return "请选择性别";
        if (stored(request.param("headPhotoUrl")) == null) return "请上传头像";
        return null;
    }

    private static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    private void fill(JsonObject s, StandInServer.Request request) {
        s.addProperty("userRealName", request.param("userRealName"));
        s.addProperty("linkPhone", request.param("linkPhone"));
        s.addProperty("cityCode", request.param("areaCode"));
        s.addProperty("city", areaName(request.param("areaCode")));
        s.addProperty("driverType", request.param("driverType"));
        s.addProperty("sex", request.param("sex"));
        s.addProperty("headPhoto", stored(request.param("headPhotoUrl")));
    }

    private StandInServer.Reply sign(StandInServer.Request request, JsonObject s) {
        String error = checkProfile(request);
        if (error != null) return fail(error);
        fill(s, request);
        s.addProperty("progress", "0");
        return ok(null);
    }

    private StandInServer.Reply register(StandInServer.Request request) {
        String error = checkProfile(request);
        String idNumber = String.valueOf(request.param("idNumber")).toUpperCase();
        if (error == null && !idNumber.matches("\\d{17}[\\dX]")) error = "证件号码格式错误";
        if (error != null) return fail(error);
        boolean known = registered.containsKey(idNumber)
                || students.values().stream().anyMatch(s -> idNumber.equals(s.get("idNumber").getAsString()));
        if (known) return fail("该证件号码已注册");
        JsonObject s = new JsonObject();
        s.addProperty("idNumber", idNumber);
        s.addProperty("idNumberType", request.param("idNumberType"));
        fill(s, request);
        registered.put(idNumber, s);
        return ok(null);
    }

    /**
     * A registered student's first login: the registration becomes a student with an id, and the
     * returned account is what the host's login keeps for the token; null when none matches.
     */
    public JsonObject admit(String idNumber, String phone) {
        JsonObject s = idNumber == null ? null : registered.get(idNumber.toUpperCase());
        if (s == null || !s.get("linkPhone").getAsString().equals(phone)) return null;
        registered.remove(idNumber.toUpperCase());
        // Ids are 5000 plus the number of students held, e.g. 5003 after three seeded students.
        String id = String.valueOf(5000 + students.size());
        students.put(id, newToStudy(s));
        JsonObject account = new JsonObject();
        account.addProperty("id", id);
        account.addProperty("idNumber", s.get("idNumber").getAsString());
        account.addProperty("phone", phone);
        account.addProperty("bizId", 7);
        account.addProperty("loginAccount", s.get("idNumber").getAsString());
        account.addProperty("userType", 1);
        return account;
    }

    /** The server's own state of a student where the seed or registration gives none: photo unlocked, nothing captured or studied. */
    private static JsonObject newToStudy(JsonObject s) {
        if (!s.has("photoLocked")) s.addProperty("photoLocked", 0);
        if (!s.has("capturePhoto")) s.addProperty("capturePhoto", "0");
        if (!s.has("progress")) s.addProperty("progress", "0");
        if (!s.has("courseStatus")) s.add("courseStatus", new JsonObject());
        return s;
    }

    /** An examinee import is checked for a body and answered; nothing here reads it back. */
    private StandInServer.Reply examinee(StandInServer.Request request) {
        return request.json() == null ? fail("参数错误") : ok(null);
    }

    private StandInServer.Reply sms(StandInServer.Request request) {
        String phone = new String(request.body, StandardCharsets.UTF_8).replace("\"", "").trim();
        if (!phone.matches("1\\d{10}")) {
            return fail("手机号格式错误");
        }
        // No message is sent: the zero-padded six-digit code (42 gives 000042) is only kept for
        // lastSmsCode, and a new request replaces the phone's previous code.
        String code = String.format("%06d", random.nextInt(1_000_000));
        smsCodes.put(phone, code);
        return ok("验证码已发送至" + phone.substring(0, 3) + "****" + phone.substring(7));
    }

    /** Whether the code is the one sent to the phone; a matched code is used up. */
    private boolean codeMatches(String phone, String code) {
        // remove(phone, code) drops the entry only when it equals code, so a wrong guess leaves
        // the code usable while a right one is used up.
        return code != null && phone != null && smsCodes.remove(phone, code);
    }

    private StandInServer.Reply checkPhone(StandInServer.Request request, JsonObject s) {
        if (!codeMatches(s.get("linkPhone").getAsString(), request.param("checkCode"))) {
            return fail("验证码错误");
        }
        s.addProperty("phoneChecked", true);
        return ok(null);
    }

    private StandInServer.Reply updatePhone(StandInServer.Request request, JsonObject s) {
        String phone = request.param("linkPhone");
        if (phone == null || !phone.matches("1\\d{10}")) return fail("手机号格式错误");
        if (!s.has("phoneChecked")) return fail("请先验证原手机号");
        if (!codeMatches(phone, request.param("checkCode"))) return fail("验证码错误");
        s.addProperty("linkPhone", phone);
        s.remove("phoneChecked");
        return ok(null);
    }

    private StandInServer.Reply addFeedback(StandInServer.Request request, JsonObject s) {
        JsonObject item = request.json();
        if (item == null || isBlank(request.param("content"))) return fail("请输入反馈内容");
        if (isBlank(request.param("problemType"))) return fail("请选择问题类型");
        for (JsonElement image : item.has("imageUrls") ? item.getAsJsonArray("imageUrls") : new JsonArray()) {
            if (stored(image.getAsString()) == null) return fail("图片不存在");
        }
        synchronized (feedback) {
            feedback.add(item);
        }
        return ok(null);
    }

    private StandInServer.Reply logout(StandInServer.Request request) {
        String token = request.header("token");
        if (student(token) == null) return StandInServer.Reply.status(401, "请重新登录");
        server.host.logout(token);
        return ok(null);
    }

    private StandInServer.Reply progress(StandInServer.Request request, JsonObject s) {
        String id = s.get("progress").getAsString();
        JsonObject item = new JsonObject();
        item.addProperty("id", id);
        item.add("text", seed.getAsJsonObject("progressText").get(id));
        return ok(item);
    }

    private StandInServer.Reply records(StandInServer.Request request, JsonObject s) {
        for (Map.Entry<String, JsonObject> e : students.entrySet()) {
            // Records are matched by identity of the student object, so only seeded students with
            // a studyRecords entry get any; registered ones get an empty list.
            if (e.getValue() == s && seed.getAsJsonObject("studyRecords").has(e.getKey())) {
                return ok(seed.getAsJsonObject("studyRecords").get(e.getKey()));
            }
        }
        return ok(new JsonArray());
    }

    private StandInServer.Reply cheat(StandInServer.Request request, JsonObject s) {
        for (String key : new String[]{"remark", "schoolName", "schoolPhone", "coachName", "coachPhone"}) {
            if (isBlank(request.param(key))) return fail("请填写完整的申诉信息");
        }
        JsonObject appeal = request.json().deepCopy();
        appeal.addProperty("idNumber", s.get("idNumber").getAsString());
        synchronized (appeals) {
            appeals.add(appeal);
        }
        s.addProperty("progress", "9");
        return ok(null);
    }

    /** The student's status of a course: 0 not started, 2 in study, 1 finished. */
    public int courseStatus(JsonObject s, String courseId) {
        JsonObject status = s.getAsJsonObject("courseStatus");
        return status.has(courseId) ? status.get(courseId).getAsInt() : 0;
    }

    private StandInServer.Reply courses(StandInServer.Request request, JsonObject s) {
        JsonArray list = new JsonArray();
        for (JsonElement element : seed.getAsJsonArray("courses")) {
            JsonObject course = element.getAsJsonObject().deepCopy();
            int status = courseStatus(s, course.get("courseWareId").getAsString());
            course.addProperty("status", status);
            course.add("statusValue", seed.getAsJsonObject("statusText").get(String.valueOf(status)));
            list.add(course);
        }
        return ok(list);
    }

    private StandInServer.Reply play(StandInServer.Request request, JsonObject s) {
        String course = request.param("coursewareId");
        String operation = String.valueOf(request.param("operationType"));
        boolean known = false;
        for (JsonElement element : seed.getAsJsonArray("courses")) {
            known |= element.getAsJsonObject().get("courseWareId").getAsString().equals(course);
        }
        if (!known) return fail("课件不存在");
        int status = courseStatus(s, course);
        // 1 starts a course (status 0 or 2 becomes 2), 2 finishes one in study (2 becomes 1);
        // starting again while in study is accepted.
        if (operation.equals("1")) {
            if (status == 1) return fail("该课件已学完");
            s.getAsJsonObject("courseStatus").addProperty(course, 2);
        } else if (operation.equals("2")) {
            if (status != 2) return fail("请先开始学习");
            s.getAsJsonObject("courseStatus").addProperty(course, 1);
        } else if (!operation.equals("3")) {
            return fail("操作类型错误");
        }
        // 3 is a face check during the play, sent with its photo (resourceUrl)
        server.face.played(request);
        return ok(null);
    }

    private JsonObject topic(String id) {
        for (JsonElement element : seed.getAsJsonObject("exam").getAsJsonArray("topics")) {
            if (element.getAsJsonObject().get("id").getAsString().equals(id)) return element.getAsJsonObject();
        }
        return null;
    }

    private StandInServer.Reply questions(StandInServer.Request request, JsonObject s) {
        JsonObject exam = seed.getAsJsonObject("exam");
        JsonObject questions = new JsonObject();
        for (String key : new String[]{"id", "bizId", "duration", "fullMark", "qualifiedMark"}) {
            questions.add(key, exam.get(key));
        }
        questions.addProperty("topicCount", exam.getAsJsonArray("topics").size());
        questions.add("topicList", exam.getAsJsonArray("topics").deepCopy());
        return ok(questions);
    }

    /** The right answer of a topic as the app sends it: option ids joined by commas, or Y/N. */
    private static String rightAnswer(JsonObject topic) {
        if (topic.get("answerType").getAsInt() == 3) return topic.get("answerResult").getAsString();
        StringBuilder answer = new StringBuilder();
        for (JsonElement option : topic.getAsJsonArray("options")) {
            if (option.getAsJsonObject().get("selected").getAsBoolean()) {
                answer.append(answer.length() > 0 ? "," : "").append(option.getAsJsonObject().get("id").getAsString());
            }
        }
        return answer.toString();
    }

    private StandInServer.Reply answer(StandInServer.Request request, JsonObject s) {
        JsonObject topic = topic(request.param("bizExamTopicId"));
        String answer = request.param("answer");
        if (topic == null) return fail("题目不存在");
        if (isBlank(answer)) return fail("请选择答案");
        if (s.has("examResult")) return fail("考试已交卷");
        JsonObject answers = s.has("answers") ? s.getAsJsonObject("answers") : new JsonObject();
        if (!s.has("examStart")) s.addProperty("examStart", System.currentTimeMillis());
        answers.addProperty(topic.get("id").getAsString(), answer);
        s.add("answers", answers);
        return ok(null);
    }

    private StandInServer.Reply commit(StandInServer.Request request, JsonObject s) {
        JsonObject answers = s.has("answers") ? s.getAsJsonObject("answers") : new JsonObject();
        JsonArray topics = seed.getAsJsonObject("exam").getAsJsonArray("topics");
        if (s.has("examResult")) return fail("考试已交卷");
        double mark = 0;
        JsonArray results = new JsonArray();
        for (JsonElement element : topics) {
            JsonObject topic = element.getAsJsonObject();
            String given = answers.has(topic.get("id").getAsString()) ? answers.get(topic.get("id").getAsString()).getAsString() : "";
            JsonObject result = topic.deepCopy();
            // Only an exact string match scores, so option ids must come in the options' order,
            // e.g. "2,5" and not "5,2".
            double got = rightAnswer(topic).equals(given) ? topic.get("mark").getAsDouble() : 0;
            JsonObject vo = new JsonObject();
            vo.addProperty("answer", given);
            result.add("resultVo", vo);
            results.add(result);
            mark += got;
        }
        JsonObject exam = seed.getAsJsonObject("exam");
        JsonObject result = new JsonObject();
        long end = System.currentTimeMillis();
        result.addProperty("startTime", s.has("examStart") ? s.get("examStart").getAsLong() : end);
        result.addProperty("endTime", end);
        result.addProperty("mark", mark);
        result.addProperty("qualified", mark >= exam.get("qualifiedMark").getAsDouble() ? 1 : 0);
        result.add("topicResultList", results);
        s.add("examResult", result);
        return ok(null);
    }

    /** "0" study first, "1" may sit the exam, "2" already handed in. */
    private StandInServer.Reply canTest(StandInServer.Request request, JsonObject s) {
        JsonObject item = new JsonObject();
        boolean studied = true;
        for (JsonElement element : seed.getAsJsonArray("courses")) {
            // With no seeded courses studied stays true, so the exam opens at once.
            studied &= courseStatus(s, element.getAsJsonObject().get("courseWareId").getAsString()) == 1;
        }
        // A handed-in result wins over the study check, so "2" is given even after courses change.
        item.addProperty("id", s.has("examResult") ? "2" : studied ? "1" : "0");
        item.addProperty("text", s.has("examResult") ? "已考试" : studied ? "可以考试" : "请先完成学习");
        return ok(item);
    }

    private StandInServer.Reply report(StandInServer.Request request) {
        if (request.json() == null || request.param("operate") == null) return fail("参数错误");
        synchronized (adReports) {
            adReports.add(request.json());
        }
        return ok(null);
    }
}
