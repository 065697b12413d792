/*
 * Records, for one id and user, whether the camera and voice checks were done, when each was done
 * and whether checking is enabled, plus two spare strings. It travels between Android components
 * as a Parcelable. writeToParcel and the Parcel constructor must handle the nine fields in the
 * same order and with the same types, because a Parcel stores no field names. The public
 * constructors build it either empty or from all nine values.
 */
package com.brilaza.twohour.mvvm.model.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class HardwareCheck implements android.os.Parcelable {
    public int id;
    /**
     * 用户id
     */
    public String userId;

    /**
     * 摄像头是否已经检查
     */
    public boolean checkCamera;
    /**
     * 语音是否已经检查
     */
    public boolean checkVoice;

    /**
     * 摄像头检查日期 ， 到天
     */
    public long checkCameraDate;

    /**
     * 语音检查日期，到天
     */
    public long checkVoiceDate;

    /**
     * 是否启用，手动跳过检测
     */
    public boolean enable;

    public String ext1;
    public String ext2;

    /**
     * Leaves the numbers at 0, the booleans false and the strings null.
     */
    public HardwareCheck() {
    }

    @Override
    public String toString() {
        return "\"HardwareCheck\":{" +
                "\"id\":" + id +
                ", userId='" + userId + '\'' +
                ", \"checkCamera\":" + checkCamera +
                ", \"checkVoice\":" + checkVoice +
                ", \"checkCameraDate\":" + checkCameraDate +
                ", \"checkVoiceDate\":" + checkVoiceDate +
                ", \"enable\":" + enable +
                ", ext1='" + ext1 + '\'' +
                ", ext2='" + ext2 + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        // 0 declares no special contents, such as file descriptors, in the parceled form.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.userId);
        // Booleans travel as one byte, 1 for true and 0 for false; the reader uses != 0, so any
        // non-zero byte reads back as true.
        dest.writeByte(this.checkCamera ? (byte) 1 : (byte) 0);
        dest.writeByte(this.checkVoice ? (byte) 1 : (byte) 0);
        dest.writeLong(this.checkCameraDate);
        dest.writeLong(this.checkVoiceDate);
        dest.writeByte(this.enable ? (byte) 1 : (byte) 0);
        dest.writeString(this.ext1);
        dest.writeString(this.ext2);
    }

    public HardwareCheck(int id, String userId, boolean checkCamera, boolean checkVoice, long checkCameraDate, long checkVoiceDate, boolean enable, String ext1, String ext2) {
        this.id = id;
        this.userId = userId;
        this.checkCamera = checkCamera;
        this.checkVoice = checkVoice;
        this.checkCameraDate = checkCameraDate;
        this.checkVoiceDate = checkVoiceDate;
        this.enable = enable;
        this.ext1 = ext1;
        this.ext2 = ext2;
    }

    /**
     * Reads in exactly the order writeToParcel writes; a new field must go at the same position in
     * both methods, or every later value shifts.
     */
    protected HardwareCheck(Parcel in) {
        this.id = in.readInt();
        this.userId = in.readString();
        this.checkCamera = in.readByte() != 0;
        this.checkVoice = in.readByte() != 0;
        this.checkCameraDate = in.readLong();
        this.checkVoiceDate = in.readLong();
        this.enable = in.readByte() != 0;
        this.ext1 = in.readString();
        this.ext2 = in.readString();
    }

    /**
     * Android uses CREATOR to rebuild single instances and arrays from a Parcel, for example when
     * the object is passed in an Intent or Bundle.
     */
    public static final Parcelable.Creator<HardwareCheck> CREATOR = new Parcelable.Creator<HardwareCheck>() {
        @Override
        public HardwareCheck createFromParcel(Parcel source) {
            return new HardwareCheck(source);
        }

        @Override
        public HardwareCheck[] newArray(int size) {
            return new HardwareCheck[size];
        }
    };
}
