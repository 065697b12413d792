/*
 * Session user built from a Login reply and passed between components as a Parcelable. The Login
 * constructor copies the token, then copies the phone, id and bizId from login.user when it is
 * present. The Parcel constructor and writeToParcel must keep the same field order.
 */
package com.edu.common.model.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class NewUser implements Parcelable {

    public String lxdh;
    public int bizId;
    public String token;
    public String id;

    /**
     * If login.user is null, only token is set; lxdh and id stay null and bizId stays 0.
     */
    public NewUser(Login login) {
        token = login.token;
        Login._NewUser user = login.user;
        if (user != null) {
            lxdh = user.linkPhone;
            id = user.id;
            bizId = user.bizId;
        }
    }

    @Override
    public String toString() {
        return "\"User\":{" +
                "lxdh='" + lxdh + '\'' +
                ", \"bizId\":" + bizId +
                ", token='" + token + '\'' +
                ", userId='" + id + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order lxdh, bizId, token, id must match the Parcel constructor, because reads are
        // positional.
        dest.writeString(this.lxdh);
        dest.writeInt(this.bizId);
        dest.writeString(this.token);
        dest.writeString(this.id);
    }

    protected NewUser(Parcel in) {
        this.lxdh = in.readString();
        this.bizId = in.readInt();
        this.token = in.readString();
        this.id = in.readString();
    }

    public static final Parcelable.Creator<NewUser> CREATOR = new Parcelable.Creator<NewUser>() {
        @Override
        public NewUser createFromParcel(Parcel source) {
            return new NewUser(source);
        }

        @Override
        public NewUser[] newArray(int size) {
            return new NewUser[size];
        }
    };
}
