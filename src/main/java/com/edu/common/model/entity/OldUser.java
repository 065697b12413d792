/*
 * Parcelable record of nine string fields for the older user model, carried as Login.oldUser and
 * held by IOldUser. Its one constructor reads from a Parcel, mirroring writeToParcel field for
 * field. toString prints every field, including token and sfzmhm.
 */
package com.edu.common.model.entity;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

@Keep
public class OldUser implements Parcelable {
    public String city;
    public String cityInit;
    public String isNew;
    public String lxdh;
    public String modelList;
    /**
     * 身份证明号
     */
    public String sfzmhm;
    public String token;
    public String userId;
    public String userType;

    /**
     * Reads nine strings by position, from city through userType. Any field added, removed or
     * reordered must change writeToParcel the same way, or values land in the wrong fields.
     */
    protected OldUser(Parcel in) {
        city = in.readString();
        cityInit = in.readString();
        isNew = in.readString();
        lxdh = in.readString();
        modelList = in.readString();
        sfzmhm = in.readString();
        token = in.readString();
        userId = in.readString();
        userType = in.readString();
    }

    @Override
    public String toString() {
        return "\"User\":{" +
                "city='" + city + '\'' +
                ", cityInit='" + cityInit + '\'' +
                ", isNew='" + isNew + '\'' +
                ", lxdh='" + lxdh + '\'' +
                ", modelList='" + modelList + '\'' +
                ", sfzmhm='" + sfzmhm + '\'' +
                ", token='" + token + '\'' +
                ", userId='" + userId + '\'' +
                ", userType='" + userType + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes in the order the Parcel constructor reads; a null string is written and read back
        // as null.
        dest.writeString(city);
        dest.writeString(cityInit);
        dest.writeString(isNew);
        dest.writeString(lxdh);
        dest.writeString(modelList);
        dest.writeString(sfzmhm);
        dest.writeString(token);
        dest.writeString(userId);
        dest.writeString(userType);
    }

    public static final Parcelable.Creator<OldUser> CREATOR = new Parcelable.Creator<OldUser>() {
        @Override
        public OldUser createFromParcel(Parcel source) {
            return new OldUser(source);
        }

        @Override
        public OldUser[] newArray(int size) {
            return new OldUser[size];
        }
    };
}
