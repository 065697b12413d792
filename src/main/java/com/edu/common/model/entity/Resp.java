/*
 * Generic reply envelope that adds a payload to BaseResp, which may arrive in either data or
 * result. toString prints data but not result.
 */
package com.edu.common.model.entity;

import androidx.annotation.Keep;

@Keep
public class Resp<T> extends BaseResp {
    public T data;
    public T result;

    @Override
    public String toString() {
        return "\"Resp\":{" +
                "\"data\":" + data +
                ", stateCode='" + stateCode + '\'' +
                ", message='" + message + '\'' +
                ", \"total\":" + total +
                ", \"success\":" + success +
                "} ";
    }
}
