/*
 * Parcelable user profile held as fifteen strings. Passing it between components runs
 * writeToParcel on the sender, then CREATOR and the protected Parcel constructor on the receiver.
 * The two field orders therefore form a single contract.
 */
package com.edu.common.model.entity;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

@Keep
public class UserInfo implements Parcelable {
    public String id;//用户id
    public String loginAccount;//登录账户
    public String linkPhone;//登录手机号
    public String idNumber;//证件号
    public String userRealName;//真实姓名
    public String accountExpire;//账户到期时间
    public String dataSource;//数据来源
    public String sex;
    public String homeAddress;//家庭地址
    public String createTime;//创建时间
    public String nationality;
    public String headPhotoPath; //头像地址
    public String city;
    public String cityCode;
    public String driverTypeDesc;
    /**
     * Reads fifteen strings by position; the order must match writeToParcel exactly, from id
     * through driverTypeDesc.
     */
    protected UserInfo(Parcel in) {
        id = in.readString();
        loginAccount = in.readString();
        linkPhone = in.readString();
        idNumber = in.readString();
        userRealName = in.readString();
        accountExpire = in.readString();
        dataSource = in.readString();
        sex = in.readString();
        homeAddress = in.readString();
        createTime = in.readString();
        nationality = in.readString();
        headPhotoPath = in.readString();
        city = in.readString();
        cityCode = in.readString();
        driverTypeDesc = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes id first and driverTypeDesc last. If a new field were written right after id
        // without a matching read, the reader's loginAccount would get the new value and linkPhone
        // would get loginAccount, and every later field would shift the same way.
        dest.writeString(id);
        dest.writeString(loginAccount);
        dest.writeString(linkPhone);
        dest.writeString(idNumber);
        dest.writeString(userRealName);
        dest.writeString(accountExpire);
        dest.writeString(dataSource);
        dest.writeString(sex);
        dest.writeString(homeAddress);
        dest.writeString(createTime);
        dest.writeString(nationality);
        dest.writeString(headPhotoPath);
        dest.writeString(city);
        dest.writeString(cityCode);
        dest.writeString(driverTypeDesc);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcel uses this to rebuild instances; the Parcelable contract requires the field to be
     * named CREATOR.
     */
    public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel in) {
            return new UserInfo(in);
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };
}
