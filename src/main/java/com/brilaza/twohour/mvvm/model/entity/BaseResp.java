/*
 * Holds the status code and message shared by server responses and turns specific values into
 * named checks. Every check calls equals on a fixed literal, so a null resCode or resMsg makes
 * each check return false instead of throwing.
 */
package com.brilaza.twohour.mvvm.model.entity;

import androidx.annotation.Keep;

@Keep
public class BaseResp {
    public String resMsg;
    public String resCode;

    public boolean isSuccess() {
        return "ok".equals(resCode);
    }

    /**
     * 无网络
     */
    public boolean isNetError() {
        return "net_gardanex".equals(resCode);
    }

    /**
     * 系统维护中
     */
    public boolean isInFix() {
        // Unlike the other checks, this one reads resMsg, not resCode, and needs an exact match of
        // the whole message.
        return "系统维护".equals(resMsg);
    }

    public boolean isNeedLogin() {
        // Any one of three codes counts as needing login.
        return "12000".equals(resCode)
                || "12001".equals(resCode)
                || "12002".equals(resCode);
    }

    public boolean isCleared() {
        return "11111".equals(resCode);
    }

    public boolean isTokenIllegal() {
        return "12015".equals(resCode);
    }

    /**
     * 修课时间不足
     */
    public boolean isStudyTimeOut() {
        return "50014".equals(resCode);
    }

    /**
     * 图片不足
     */
    public boolean isPicNotEnough() {
        return "50018".equals(resCode) || "50015".equals(resCode);
    }


    public boolean isFinishLearning() {
        // A code of 1 differs from the ok code that isSuccess expects, so a response passing this
        // check fails isSuccess.
        return "1".equals(resCode);
    }

    @Override
    public String toString() {
        return "\"BaseResp\":{" +
                "resCode='" + resCode + '\'' +
                ", resMsg='" + resMsg + '\'' +
                '}';
    }
}
