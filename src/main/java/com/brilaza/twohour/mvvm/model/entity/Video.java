/*
 * Describes one video, with all eleven fields stored as strings, and turns three of those fields
 * into boolean checks by comparing them with fixed literals. It is a Parcelable: writeToParcel and
 * the Parcel constructor handle the fields in the same order, and CREATOR rebuilds instances from
 * that form.
 */
package com.brilaza.twohour.mvvm.model.entity;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

@Keep
public class Video implements Parcelable {

    public String author;
    public String defaultChannelUrl;
    public String description;
    public String id;
    public String isLock;
    public String isPass;
    public String isPhoto;
    public String mediaPath;
    public String mediaTime;
    public String studyTime;
    public String title;

    /**
     * The only constructor reads from a Parcel, so outside this class and its package new
     * instances come through CREATOR; its order must match writeToParcel field for field, or every
     * later string shifts.
     */
    protected Video(Parcel in) {
        this.author = in.readString();
        this.defaultChannelUrl = in.readString();
        this.description = in.readString();
        this.id = in.readString();
        this.isLock = in.readString();
        this.isPass = in.readString();
        this.isPhoto = in.readString();
        this.mediaPath = in.readString();
        this.mediaTime = in.readString();
        this.studyTime = in.readString();
        this.title = in.readString();
    }

    /**
     * 当前视频是否未通过
     */
    public boolean isNotPass() {
        // isPass and isNotPass are not opposites: a null or any value other than 0 and 1 makes
        // both return false.
        return "0".equals(isPass);
    }

    /**
     * 当前视频是否已通过
     */
    public boolean isPass() {
        return "1".equals(isPass);
    }

    public boolean isOpen() {
        // Only the exact lowercase string open returns true; null or any other value returns
        // false.
        return "open".equals(isLock);
    }


    /**
     * 是否需要拍照
     */
    public boolean isTakePhoto() {
        return "1".equals(isPhoto);
    }

    @Override
    public String toString() {
        return "\"Video\":{" +
                "author='" + author + '\'' +
                ", defaultChannelUrl='" + defaultChannelUrl + '\'' +
                ", description='" + description + '\'' +
                ", id='" + id + '\'' +
                ", isLock='" + isLock + '\'' +
                ", isPass='" + isPass + '\'' +
                ", isPhoto='" + isPhoto + '\'' +
                ", mediaPath='" + mediaPath + '\'' +
                ", mediaTime='" + mediaTime + '\'' +
                ", studyTime='" + studyTime + '\'' +
                ", title='" + title + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.author);
        dest.writeString(this.defaultChannelUrl);
        dest.writeString(this.description);
        dest.writeString(this.id);
        dest.writeString(this.isLock);
        dest.writeString(this.isPass);
        dest.writeString(this.isPhoto);
        dest.writeString(this.mediaPath);
        dest.writeString(this.mediaTime);
        dest.writeString(this.studyTime);
        dest.writeString(this.title);
    }

    /**
     * Android calls CREATOR to rebuild instances and arrays when a Video is read back from a
     * Parcel, for example out of an Intent.
     */
    public static final Parcelable.Creator<Video> CREATOR = new Parcelable.Creator<Video>() {
        @Override
        public Video createFromParcel(Parcel source) {
            return new Video(source);
        }

        @Override
        public Video[] newArray(int size) {
            return new Video[size];
        }
    };
}
