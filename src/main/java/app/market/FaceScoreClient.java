/*
 * Sends two images to the face comparison URL and returns the score that the reply holds under
 * result. Both images go into a two-element JSON array marked BASE64, and the call waits for the
 * reply. A missing result object or score field, a network error or a reply that is not JSON is
 * printed and gives null.
 */
package app.market;

import app.config.SpUtils;

import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class FaceScoreClient {

    /**
     * One client is shared by every call, so its connection pool is reused across requests.
     */
    static final OkHttpClient CLIENT = new OkHttpClient().newBuilder().build();

    public static String compareScore(String sourcePic, String matchPic) {
        try {

            // The appid query parameter comes from the baiDuAppkey preference; either preference
            // missing leaves an empty part in the URL.
            String url = SpUtils.getDefault().getString("faceCheckUrl", "") + "?appid=" + SpUtils.getDefault().getString("baiDuAppkey", "");

            StringBuffer buffer = new StringBuffer();
            buffer.append("[");
            buffer.append("{");
            buffer.append("\"image\": \"");
            buffer.append(sourcePic);
            buffer.append("\",");
            buffer.append("\"image_type\": \"BASE64\"");
            buffer.append("},");
            buffer.append("{");
            buffer.append("\"image\": \"");
            buffer.append(matchPic);
            buffer.append("\",");
            buffer.append("\"image_type\": \"BASE64\"");
            buffer.append("}");
            buffer.append("]");

            Request request = new Request.Builder().url(url).method("POST", RequestBody.create(MediaType.parse("application/json"), buffer.toString())).addHeader("Content-Type", "application/json").build();

            Response response = CLIENT.newCall(request).execute();
            JSONObject responseJson = new JSONObject(response.body().string());
            // getJSONObject and getString throw when a key is absent, and the catch below turns
            // that into null.
            return responseJson.getJSONObject("result").getString("score");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
