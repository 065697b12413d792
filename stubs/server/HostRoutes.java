// Stand-in server, host part: the app's version, the login captcha (drawn here, checked once),
// login of students of both kinds by id number and phone (seeded, or registered in the new
// module), and the place nearest a point.
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class HostRoutes {

    /** Segments a..g of each digit, as on a seven-segment display. */
    private static final String[] SEGMENTS = {"abcdef", "bc", "abdeg", "abcdg", "bcfg", "acdfg", "acdefg", "abc", "abcdefg", "abcdfg"};

    private final StandInServer server;
    private final JsonObject seed = StandInServer.seed("host-seed.json").getAsJsonObject();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> captchas = new ConcurrentHashMap<>();
    /** token -> the account that logged in with it. */
    private final Map<String, JsonObject> sessions = new ConcurrentHashMap<>();
    private JsonObject update = seed.getAsJsonObject("update");
    private String lastCaptcha;
    /** Whether the captcha goes out as a JSON body with base64 data instead of an image. */
    public volatile boolean captchaAsBase64;

    HostRoutes(StandInServer server) {
        this.server = server;
        server.route("GET", "/app/update", request -> StandInServer.Reply.json(update));
        server.route("GET", "/captcha", this::captcha);
        server.route("POST", "/login", this::login);
        server.route("GET", "/location", this::location);
    }

    /** Publishes another version of the app. */
    public void setUpdate(String versionCode, String appVersion, String appUrl) {
        update = update.deepCopy();
        update.addProperty("versionCode", versionCode);
        update.addProperty("appVersion", appVersion);
        update.addProperty("appUrl", appUrl);
    }

    /** The code of the captcha drawn last, as a person reads it off the image. */
    public String lastCaptcha() {
        return lastCaptcha;
    }

    /** The account that logged in with the token, or null. */
    public JsonObject account(String token) {
        return token == null ? null : sessions.get(token);
    }

    /** Ends the session that the host's login made with the token, if there is one. */
    public void logout(String token) {
        sessions.remove(token);
    }

    static Map<String, Object> resp(boolean success, String message, Object data) {
        Map<String, Object> resp = new HashMap<>();
        resp.put("success", success);
        resp.put("stateCode", success ? "200" : "500");
        resp.put("message", message);
        resp.put("data", data);
        return resp;
    }

    private StandInServer.Reply captcha(StandInServer.Request request) throws IOException {
        String key = request.param("key");
        if (key == null) {
            return StandInServer.Reply.json(resp(false, "缺少验证码标识", null));
        }
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            code.append(random.nextInt(10));
        }
        captchas.put(key, code.toString());
        // Keeping the code in lastCaptcha lets tests read it without decoding the image, which
        // shows only four plain digits drawn as seven-segment bars with no distortion.
        lastCaptcha = code.toString();
        byte[] png = draw(code.toString());
        if (captchaAsBase64) {
            return StandInServer.Reply.json(resp(true, "ok", "data:image/png;base64," + Base64.getEncoder().encodeToString(png)));
        }
        return StandInServer.Reply.bytes("image/png", png);
    }

    private static byte[] draw(String code) throws IOException {
        BufferedImage image = new BufferedImage(120, 44, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xF2F2F2));
        g.fillRect(0, 0, 120, 44);
        g.setColor(new Color(0x1A237E));
        for (int i = 0; i < code.length(); i++) {
            int x = 10 + i * 27;
            String on = SEGMENTS[code.charAt(i) - '0'];
            if (on.indexOf('a') >= 0) g.fillRect(x, 6, 16, 3);
            if (on.indexOf('b') >= 0) g.fillRect(x + 14, 6, 3, 16);
            if (on.indexOf('c') >= 0) g.fillRect(x + 14, 21, 3, 16);
            if (on.indexOf('d') >= 0) g.fillRect(x, 35, 16, 3);
            if (on.indexOf('e') >= 0) g.fillRect(x, 21, 3, 16);
            if (on.indexOf('f') >= 0) g.fillRect(x, 6, 3, 16);
            if (on.indexOf('g') >= 0) g.fillRect(x, 20, 16, 3);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private StandInServer.Reply login(StandInServer.Request request) {
        String key = request.param("captchaKey");
        // Removing the captcha on the first try makes every code good for one attempt, right or
        // wrong, so a failed login needs a new /captcha.
        String expected = key == null ? null : captchas.remove(key);
        if (expected == null || !expected.equalsIgnoreCase(String.valueOf(request.param("code")))) {
            return StandInServer.Reply.json(resp(false, "验证码错误或已失效，请重新获取", null));
        }
        String idNumber = request.param("idNumber");
        String phone = request.param("phone");
        String token = UUID.randomUUID().toString();
        Map<String, Object> login = new HashMap<>();
        login.put("token", token);
        login.put("loginTime", String.valueOf(System.currentTimeMillis()));
        // A student registered in the new module logs in from then on like a seeded one.
        JsonObject registered = server.newModule.admit(idNumber, phone);
        // A student registered in the new module has no account until a first login with the same
        // id number and phone, which moves the registration into the new users here.
        if (registered != null) {
            seed.getAsJsonArray("newUsers").add(registered);
        }
        for (JsonElement element : seed.getAsJsonArray("newUsers")) {
            JsonObject user = element.getAsJsonObject();
            if (user.get("idNumber").getAsString().equalsIgnoreCase(idNumber) && user.get("phone").getAsString().equals(phone)) {
                JsonObject newUser = new JsonObject();
                newUser.addProperty("id", user.get("id").getAsString());
                newUser.addProperty("bizId", user.get("bizId").getAsInt());
                newUser.addProperty("linkPhone", phone);
                newUser.addProperty("loginAccount", user.get("loginAccount").getAsString());
                newUser.addProperty("userType", user.get("userType").getAsInt());
                login.put("user", newUser);
                sessions.put(token, user);
                return StandInServer.Reply.json(resp(true, "登录成功", login));
            }
        }
        for (JsonElement element : seed.getAsJsonArray("oldUsers")) {
            JsonObject user = element.getAsJsonObject();
            if (user.get("sfzmhm").getAsString().equalsIgnoreCase(idNumber) && user.get("lxdh").getAsString().equals(phone)) {
                JsonObject oldUser = user.deepCopy();
                oldUser.addProperty("token", token);
                login.put("oldUser", oldUser);
                sessions.put(token, user);
                return StandInServer.Reply.json(resp(true, "登录成功", login));
            }
        }
        return StandInServer.Reply.json(resp(false, "未找到该学员，请核对证件号码和手机号码", null));
    }

    /** The seeded place nearest to "latitude,longitude". */
    private StandInServer.Reply location(StandInServer.Request request) {
        // Any point resolves to the nearest seeded place, found by squared distance in degrees
        // with the longitude difference scaled by cos(latitude), rather than to an address of its
        // own.
        String[] point = String.valueOf(request.param("destination")).split(",");
        double lat;
        double lon;
        try {
            lat = Double.parseDouble(point[0]);
            lon = Double.parseDouble(point[1]);
        } catch (RuntimeException e) {
            return StandInServer.Reply.json(resp(false, "坐标格式错误", null));
        }
        JsonObject nearest = null;
        double best = Double.MAX_VALUE;
        for (JsonElement element : seed.getAsJsonArray("places")) {
            JsonObject place = element.getAsJsonObject();
            double dLat = place.get("lat").getAsDouble() - lat;
            double dLon = (place.get("lon").getAsDouble() - lon) * Math.cos(Math.toRadians(lat));
            double distance = dLat * dLat + dLon * dLon;
            if (distance < best) {
                best = distance;
                nearest = place;
            }
        }
        JsonObject component = new JsonObject();
        for (String field : new String[]{"province", "province_code", "city", "city_code", "county", "county_code", "road", "address"}) {
            component.add(field, nearest.get(field));
        }
        JsonObject location = new JsonObject();
        location.add("lat", nearest.get("lat"));
        location.add("lon", nearest.get("lon"));
        JsonObject result = new JsonObject();
        result.add("formatted_address", nearest.get("formatted_address"));
        result.add("addressComponent", component);
        result.add("location", location);
        JsonObject bean = new JsonObject();
        bean.addProperty("status", "0");
        bean.addProperty("msg", "ok");
        bean.add("result", result);
        return StandInServer.Reply.json(resp(true, "ok", bean));
    }
}
