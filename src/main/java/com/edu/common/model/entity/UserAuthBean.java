/*
 * Flat record of a user's authentication details, result and description. Every field is a string,
 * and @Keep keeps the record through shrinking.
 */
package com.edu.common.model.entity;

import androidx.annotation.Keep;

@Keep
public class UserAuthBean {

    public String userRealName;
    public String userType;
    public String idNumber;

    public String linkPhone;
    public String authResult;
    public String idNumberType;
    public String applyDesc;
    public String id;
    public String headPhoto;

    public String authResultDesc;
    public String authenticationUrl;

}
