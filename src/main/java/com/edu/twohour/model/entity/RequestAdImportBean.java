package com.edu.twohour.model.entity;

import androidx.annotation.Keep;

/**
 * Like RequestAdConfigBean, but the score field is named score and there is an added platform
 * string.
 */
@Keep
public class RequestAdImportBean {
    /**
     * operate : 2
     * city : 厦门市
     * licenseType : C1
     * bizId : 0a6f1ccbe6b9440b3e2c006e0ee7d511
     * score : 65
     * platform : ANDROID
     */

    public int operate;
    public String city;
    public String licenseType;
    public String bizId;
    public int score;
    public String phone;
    public String platform;
}
