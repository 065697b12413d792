/*
 * Adds a typed result to BaseResp's shared code and message, so the status checks there apply to a
 * response of any type.
 */
package com.brilaza.twohour.mvvm.model.entity;

import androidx.annotation.Keep;

@Keep
public class Resp<T> extends BaseResp{

    public T result;

    @Override
    public String toString() {
        // Ends with a space after the closing brace, unlike BaseResp's toString.
        return "\"Resp\":{" +
                "\"result\":" + result +
                ", resCode='" + resCode + '\'' +
                ", resMsg='" + resMsg + '\'' +
                "} ";
    }

    /**
     * The code "net_gardanex" makes isNetError true and isSuccess false. result stays null.
     */
    public static <T> Resp<T> netErrorResp(String toastError) {
        Resp<T> errorResp = new Resp<>();
        errorResp.resCode = "net_gardanex";
        errorResp.resMsg = toastError;
        errorResp.result = null;
        return errorResp;
    }
}
