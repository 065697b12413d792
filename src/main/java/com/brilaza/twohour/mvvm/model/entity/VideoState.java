/*
 * Stores a playback position for a video id, together with the time after which it is meant to
 * lapse. The public constructor sets that time to the next local midnight. The Parcel constructor
 * restores the stored time instead of recomputing it, so a state passed through a Parcel keeps its
 * original deadline.
 */
package com.brilaza.twohour.mvvm.model.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class VideoState implements Parcelable {
    /**
     * id
     */
    public String id;

    /**
     * 视频观看位置
     */
    public long currentPosition;

    /**
     * 失效时间
     */
    public long invalidTime;

    public VideoState(String id, long currentPosition) {
        this.id = id;
        this.invalidTime = setInvalidTime();
        this.currentPosition = currentPosition;
    }

    /**
     * Builds midnight of day + 1 from today's year, month and day in the default calendar, and
     * only returns the value. GregorianCalendar is lenient by default, so on the last day of a
     * 31-day month day 32 rolls into the 1st of the next month, and at year end it rolls into
     * January.
     */
    private long setInvalidTime() {
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH);
        int day = now.get(Calendar.DATE);

        // Calendar.MONTH is zero-based, and this constructor expects the same, so the month passes
        // through unchanged.
        GregorianCalendar calendar = new GregorianCalendar(year, month, day + 1, 0, 0 , 0);
        return calendar.getTimeInMillis();
    }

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
        // Written as id, invalidTime, currentPosition; the Parcel constructor reads them back in
        // that same order.
        dest.writeString(this.id);
        dest.writeLong(this.invalidTime);
        dest.writeLong(this.currentPosition);
    }

    protected VideoState(Parcel in) {
        this.id = in.readString();
        this.invalidTime = in.readLong();
        this.currentPosition = in.readLong();
    }

    public static final Parcelable.Creator<VideoState> CREATOR = new Parcelable.Creator<VideoState>() {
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
