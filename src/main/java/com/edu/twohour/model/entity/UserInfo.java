/*
 * Carries a user's profile as public string fields and lets it travel between Android components
 * as a Parcelable. The parcel constructor reads the fields in exactly the order writeToParcel
 * writes them, and CREATOR uses that constructor to rebuild instances, so the two sequences must
 * always change together.
 */
package com.edu.twohour.model.entity;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

@Keep
public class UserInfo implements Parcelable {

    public String id;//用户ID
    public String loginAccount;//用户登录账号
    public String linkPhone;//用户联系手机号
    public String idNumber;//证件号码
    public String userRealName;//用户真实姓名
    public String accountExpire;//账号过期时间
    public String dataSource;//用户创建来源
    public String sex;//性别
    public String homeAddress;//用户家庭地址
    public String createTime;//用户创建时间
    public String nationality;//用户国籍
    public String headPhotoPath;//用户头像路径
    public String city;//用户城市
    public String driverTypeDesc;//驾照类型

    /**
     * The only constructor takes a Parcel and reads fourteen strings by position; adding, removing
     * or reordering one here without the same change in writeToParcel shifts every later value
     * into the wrong field.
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
        driverTypeDesc = in.readString();
    }

    /**
     * A null field is written as a null string and reads back as null, so unset values survive the
     * round trip.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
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
        dest.writeString(driverTypeDesc);
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Required by Parcelable: the framework calls createFromParcel to rebuild a UserInfo from the
     * stream and newArray to allocate typed arrays of the given size.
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
