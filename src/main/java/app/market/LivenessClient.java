/*
 * Sends any number of images to the URL stored under vivoUrl and returns the face_liveness value
 * from the reply's result object. Each image becomes one {"image", "image_type": "BASE64"} element
 * of a JSON array, and the request waits for the reply. Any exception, including an absent result
 * or face_liveness key, is printed and gives null.
 */
package app.market;

import app.config.SpUtils;

import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class LivenessClient {

    static final OkHttpClient CLIENT = new OkHttpClient().newBuilder().build();

    public static String checkLiveness(String... base64Images) {
        try {
            String url = SpUtils.getDefault().getString("vivoUrl", "") + "?appid=" + SpUtils.getDefault().getString("baiDuAppkey", "");

            StringBuffer buffer = new StringBuffer();
            buffer.append("[");
            for (String base64Image : base64Images) {
                // A length above 1 means at least one object already follows the opening bracket,
                // so commas fall only between elements; with no images the body is [].
                if (buffer.length() > 1) {
                    buffer.append(",");
                }

                buffer.append("{");
                buffer.append("\"image\": \"");
                buffer.append(base64Image);
                buffer.append("\",");
                buffer.append("\"image_type\": \"BASE64\"");
                buffer.append("}");
            }
            buffer.append("]");

            Request request = new Request.Builder().url(url).method("POST", RequestBody.create(MediaType.parse("application/json"), buffer.toString())).addHeader("Content-Type", "application/json").build();

            Response response = CLIENT.newCall(request).execute();
            JSONObject responseJson = new JSONObject(response.body().string());
            return responseJson.getJSONObject("result").getString("face_liveness");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
