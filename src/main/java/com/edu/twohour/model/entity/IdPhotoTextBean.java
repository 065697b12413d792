/*
 * Holds a user's real name, ID number and sex as strings, with no behavior.
 */
package com.edu.twohour.model.entity;

import androidx.annotation.Keep;

/**
 * @describe 用户档案信息实体类
 */
@Keep
public class IdPhotoTextBean {
    public String userRealName;
    public String idNumber;
    public String sex;
}
