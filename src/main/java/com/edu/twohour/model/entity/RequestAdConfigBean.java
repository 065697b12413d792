package com.edu.twohour.model.entity;

import androidx.annotation.Keep;

/**
 * The score goes under examScore here but under score in RequestAdImportBean.
 */
@Keep
public class RequestAdConfigBean {
    /**
     * operate : 3
     * city : 厦门市
     * licenseType : C1
     * bizId : 0a6f1ccbe6b9440b3e2c006e0ee7d511
     * examScore : 65
     */

    public int operate;
    public String city;
    public String licenseType;
    public String bizId;
    public int examScore;
    public String phone;
}
