/*
 * Plain holder with twenty-four public fields: twenty-one strings, two Dates and the untyped
 * cclzrq. It has no methods, so all access is direct, and @Keep stops code shrinking from removing
 * or renaming it, so field names stay as written.
 */
package com.brilaza.twohour.mvvm.model.entity;

import androidx.annotation.Keep;

@Keep
public class UserInfo {

    public String id;
    public String username;
    public String password;
    public String linked_id;
    public String usertype;
    public String czyid;
    public String isnew;
    public String lxdh;
    public String area;
    public String city;
    public String lxdz;
    public Date createdate;
    public String sfzmmc;
    public String cityinit;
    public String fzjg;
    public String sfzmhm;
    public String zsdz;
    public String dabh;
    public String school;
    public String zjcx;
    public String IS_DELAY;
    public Date yxq;
    public Object cclzrq;
    public String is_valid;
}
