/*
 * Holds the envelope fields common to every server reply, and its toString renders them in a
 * JSON-like form. @Keep preserves the field names through code shrinking.
 */
package com.edu.common.model.entity;

import androidx.annotation.Keep;

@Keep
public class BaseResp {
    public String stateCode;
    public String message;
    /**
     * Typed as Object, so it can hold whatever value is bound to it, numeric or otherwise.
     */
    public Object total;
    public boolean success;

    @Override
    public String toString() {
        return "\"BaseResp\":{" +
                "stateCode='" + stateCode + '\'' +
                ", message='" + message + '\'' +
                ", \"total\":" + total +
                ", \"success\":" + success +
                '}';
    }
}
