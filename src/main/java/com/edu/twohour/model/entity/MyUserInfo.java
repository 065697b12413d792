/*
 * Extends the shared UserInfo with learner fields such as subject, area, driving school, license
 * type and coach contact details.
 */
package com.edu.twohour.model.entity;

import android.os.Parcel;

import androidx.annotation.Keep;

import com.edu.common.model.entity.UserInfo;

/**
 * 用户信息 实体类
 */
@Keep
public class MyUserInfo extends UserInfo {

    public String subject;
    public String areaName;
    public String idNumberType;
    public String orgId;
    public String studentName;
    public String coach;
    public String coachLinkPhone;
    public String coachHeadUrl;
    public String driverSchool;
    public String driverType;

    /**
     * Only the superclass reads from the Parcel. The fields added here are not read and stay null.
     */
    protected MyUserInfo(Parcel in) {
        super(in);
    }
}
