/*
 * Records one user's camera and voice check results, with a timestamp for each check, an enable
 * flag and two spare string fields. Implementing Parcelable lets the record pass between Android
 * components. Parcel reads are positional, so writeToParcel and the Parcel constructor must keep
 * the same field order and types. The platform uses CREATOR to rebuild instances, and toString
 * gives a JSON-like dump.
 */
package com.edu.twohour.model.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 硬件检测实体类
 */
public class HardwareCheck implements Parcelable {

    public int     id;
    public String  userId;
    public boolean checkCamera;
    public boolean checkVoice;
    public long    checkCameraDate;
    public long    checkVoiceDate;
    public boolean enable;
    public String  ext1;
    public String  ext2;

    /**
     * Leaves every field at its default: 0, null or false.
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
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.userId);
        // Each boolean is written as one byte, 1 for true and 0 for false, and the reader turns
        // any nonzero byte back into true.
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
     * Reads the fields in exactly the order writeToParcel wrote them: int, string, byte, byte,
     * long, long, byte, string, string. Swapping any two would shift every later read and corrupt
     * the rest of the object.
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
     * The platform looks this field up by name when unparcelling. newArray only allocates an array
     * of nulls of the given size.
     */
    public static final Creator<HardwareCheck> CREATOR = new Creator<HardwareCheck>() {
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
