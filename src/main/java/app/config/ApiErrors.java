/*
 * Turns network, HTTP and parsing exceptions into short Chinese messages for the user.
 * getErrorMessage returns the text directly. handleError does the same mapping, but it first gives
 * an HTTP 401 to an optional unauthorized callback and otherwise passes the text to an optional
 * message callback. Both log the throwable under the Catch-Error tag before mapping, and anything
 * unmatched becomes the unknown-error text.
 */
package app.config;

import android.net.ParseException;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.json.JSONException;

import logging.Logger;
import retrofit2.HttpException;
import com.google.gson.stream.MalformedJsonException;

public class ApiErrors {
    public static String getErrorMessage(Throwable throwable){
        Logger.tag("Catch-Error").error(throwable);
        if (throwable instanceof UnknownHostException) {
            return "网络不可用";
        } else if (throwable instanceof SocketTimeoutException) {
            return "请求网络超时";
        } else if (throwable instanceof HttpException) {
            return  getHttpErrorMessage((HttpException) throwable);
        } else if ((throwable instanceof com.google.gson.JsonParseException) || (throwable instanceof ParseException)
                || (throwable instanceof JSONException)
                || (throwable instanceof MalformedJsonException)) {
            return "数据解析错误";
        }
        return "未知错误";
    }

    /**
     * Only 403, 307, 500 and 404 get fixed texts; any other code, including 401, returns the
     * exception's own message.
     */
    private static String getHttpErrorMessage(HttpException exception) {
        switch (exception.code()) {
            case 403:
                //权限问题
                return "请求被服务器拒绝";
            case 307:
                return "请求被重定向到其他页面";
            case 500:
                return "服务器发生错误";
            case 404:
                return "请求地址不存在";
            default:
                return exception.message();
        }
    }


    public static void handleError(Throwable throwable,
                                   UnauthorizedCallback unauthorizedCallback,
                                   MessageCallback messageCallback) {
        Logger.tag("Catch-Error").error(throwable);

        String errorMessage = "未知错误";
        if (throwable instanceof HttpException) {
            HttpException e = (HttpException) throwable;
            // A 401 goes to the unauthorized callback and returns without calling the message
            // callback. With no unauthorized callback it falls through to the normal HTTP text.
            if (unauthorizedCallback != null && e.code() == 401) {
                unauthorizedCallback.onUnauthorized();
                return;
            }
            errorMessage = getHttpErrorMessage(e);
        } else if (throwable instanceof UnknownHostException) {
            errorMessage = "网络不可用";
        } else if (throwable instanceof SocketTimeoutException) {
            errorMessage = "请求网络超时";
        } else if ((throwable instanceof com.google.gson.JsonParseException) || (throwable instanceof ParseException)
                || (throwable instanceof JSONException)
                || (throwable instanceof MalformedJsonException)) {
            errorMessage = "数据解析错误";
        }
        // With a null message callback the mapped text is discarded after logging.
        if (messageCallback != null) {
            messageCallback.onError(errorMessage); // 调用消息回调
        }
    }

    public interface UnauthorizedCallback {
        void onUnauthorized();
    }

    public interface MessageCallback {
        void onError(String message);
    }

}
