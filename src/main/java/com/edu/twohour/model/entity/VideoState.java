/*
 * Keeps a resume point for a video id: the playback position and an expiry time, set at
 * construction to the next local midnight. It is Parcelable, writing and reading id, invalidTime
 * and currentPosition in that order.
 */
package com.edu.twohour.model.entity;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * @describe 视频播放状态实体类
 */
public class VideoState implements Parcelable {

    public String id;
    public long invalidTime;
    public long currentPosition;

    public VideoState(String id, long currentPosition) {
        this.id = id;
        this.invalidTime = setInvalidTime();
        this.currentPosition = currentPosition;
    }

    /**
     * Despite its name, it returns a value and sets nothing. It builds a GregorianCalendar for
     * today's year and month, day of month plus one, at 0:00:00 in the default time zone. Lenient
     * field handling rolls an overflowing day into the next month, so January 31 becomes February
     * 1 00:00.
     */
    private long setInvalidTime() {
        Calendar calendar = Calendar.getInstance();
        GregorianCalendar calendar2 = new GregorianCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH) + 1, 0, 0, 0);
        return calendar2.getTimeInMillis();
    }

    @NonNull
    @Override
    public String toString() {
        return "\"VideoState\":{" +
                "id='" + id + '\'' +
                ", \"invalidTime\":" + invalidTime +
                ", \"currentPosition\":" + currentPosition +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeLong(this.invalidTime);
        dest.writeLong(this.currentPosition);
    }

    /**
     * invalidTime is restored from the parcel and not recomputed, so it keeps the original expiry.
     */
    protected VideoState(Parcel in) {
        this.id = in.readString();
        this.invalidTime = in.readLong();
        this.currentPosition = in.readLong();
    }

    /**
     * The platform looks this field up by name when unparcelling. newArray only allocates an array
     * of nulls.
     */
    public static final Creator<VideoState> CREATOR = new Creator<VideoState>() {
        @Override
        public VideoState createFromParcel(Parcel source) {
            return new VideoState(source);
        }

        @Override
        public VideoState[] newArray(int size) {
            return new VideoState[size];
        }
    };
}
