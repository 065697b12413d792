/*
 * Posts a face comparison request to the URL stored under faceCheckUrl in the default preferences
 * and wraps the reply in a FaceCompareResult. faceCompare builds the JSON body by hand, sends it
 * with a new OkHttp client, waits for the reply and copies its code, msg and similarity fields.
 * Any exception, such as no arguments or a reply that is not a JSON object, is printed and gives
 * null.
 */
package app.market;

import android.util.Log;

import app.config.SpUtils;

import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class FaceCompareClient {

    /**
     * params[0] is the reference image and each later argument becomes query_image1, query_image2
     * and so on; for ("A", "B") the body is {"db_image":"A","db_image_type":
     * "2","query_image1":"B"}.
     */
    public static FaceCompareResult faceCompare(String... params) {
        String url = SpUtils.getDefault().getString("faceCheckUrl", "");

        try {

            StringBuffer buffer = new StringBuffer();
            buffer.append("{");
            buffer.append("\"db_image\":\"");
            buffer.append(params[0]);
            buffer.append("\",");
            // The value is left open here: its closing quote comes from the next loop pass or from
            // the quote appended after the loop, so these appends must keep their order.
            buffer.append("\"db_image_type\": \"2");

            for (int i = 1; i < params.length; i++) {
                buffer.append("\",");
                buffer.append("\"query_image" + i + "\":\"");
                buffer.append(params[i]);
            }
            buffer.append("\"");
            buffer.append("}");

            Request request = new Request.Builder().url(url).method("POST", RequestBody.create(MediaType.parse("application/json"), buffer.toString())).addHeader("Content-Type", "application/json").build();

            Response response = new OkHttpClient().newBuilder().build().newCall(request).execute();
            JSONObject json = new JSONObject(response.body().string());

            Log.i("FaceCompare.faceCompare", "url:" + url + "\nresponse:" + json.toString());

            // Absent fields become null instead of throwing, so a result can hold any mix of
            // nulls.
            String code = json.has("code") ? json.getString("code") : null;
            String message = json.has("msg") ? json.getString("msg") : null;
            String similarity = json.has("similarity") ? json.getString("similarity") : null;

            return new FaceCompareResult(code, message, similarity);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static class FaceCompareResult {
        public String code;
        public String message;
        public String similarity;

        public FaceCompareResult(String code, String message, String similarity) {
            this.code = code;
            this.message = message;
            this.similarity = similarity;
        }
    }
}
