/*
 * A flattened, parcelable view of a VideoCourse with one selected channel. The constructor copies
 * the course fields and takes the code, URL and courseware id of the first channel, and changeData
 * switches to another channel by index. writeToParcel and the Parcel constructor share a fixed
 * field order. channelList is not parcelled, so changeData needs an instance built from a
 * VideoCourse rather than one read back from a Parcel.
 */
package com.edu.twohour.model.entity;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import java.util.ArrayList;

@Keep
public class VideoInfo implements Parcelable {

    public int id;
    public int orgId;
    public String studentId;
    public String courseTitle;
    public String courseRemark;
    public int coursePartiWay;
    public String coursePartiWayValue;
    // 抽拍次数
    public int captureCount;
    // 视频时长（秒）
    public int duration;
    // 视频封面
    public String coverPath;
    public int channelCode;
    public String channelUrl;
    public String courseWareId;
    public ArrayList<VideoCourse.Channel> channelList;

    public VideoInfo(VideoCourse videoCourse) {
        this.id = videoCourse.id;
        this.orgId = videoCourse.orgId;
        this.studentId = videoCourse.studentId;
        this.courseTitle = videoCourse.courseTitle;
        this.courseRemark = videoCourse.courseRemark;
        this.coursePartiWay = videoCourse.coursePartiWay;
        this.coursePartiWayValue = videoCourse.coursePartiWayValue;
        this.captureCount = videoCourse.captureCount;
        this.duration = videoCourse.duration;
        this.coverPath = videoCourse.coverPath;
        // This assigns the same list object, so later changes to the course's channel list are
        // visible here too.
        this.channelList = videoCourse.channelList;
        // A null list throws NullPointerException and an empty list throws
        // IndexOutOfBoundsException.
        this.channelCode = channelList.get(0).channelCode;
        this.channelUrl = videoCourse.channelList.get(0).channelUrl;
        this.courseWareId = videoCourse.channelList.get(0).courseWareId;
    }

    /**
     * position must be between 0 and size minus 1. Position 1 copies the second channel's code,
     * URL and courseware id, and every other field stays unchanged.
     */
    public void changeData(int position) {
        this.channelCode = channelList.get(position).channelCode;
        this.channelUrl = channelList.get(position).channelUrl;
        this.courseWareId = channelList.get(position).courseWareId;

    }

    @NonNull
    @Override
    public String toString() {
        // channelList is left out, so only the selected channel's fields are shown.
        return "\"VideoInfo\":{" +
                "\"id\":" + id +
                ", \"orgId\":" + orgId +
                ", studentId='" + studentId + '\'' +
                ", courseTitle='" + courseTitle + '\'' +
                ", courseRemark='" + courseRemark + '\'' +
                ", \"coursePartiWay\":" + coursePartiWay +
                ", coursePartiWayValue='" + coursePartiWayValue + '\'' +
                ", \"captureCount\":" + captureCount +
                ", \"duration\":" + duration +
                ", coverPath='" + coverPath + '\'' +
                ", \"channelCode\":" + channelCode +
                ", channelUrl='" + channelUrl + '\'' +
                ", courseWareId='" + courseWareId + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is id, orgId, studentId, courseTitle, courseRemark, coursePartiWay,
        // coursePartiWayValue, captureCount, duration, coverPath, channelCode, channelUrl,
        // courseWareId. The Parcel constructor must read in this same order.
        dest.writeInt(this.id);
        dest.writeInt(this.orgId);
        dest.writeString(this.studentId);
        dest.writeString(this.courseTitle);
        dest.writeString(this.courseRemark);
        dest.writeInt(this.coursePartiWay);
        dest.writeString(this.coursePartiWayValue);
        dest.writeInt(this.captureCount);
        dest.writeInt(this.duration);
        dest.writeString(this.coverPath);
        dest.writeInt(this.channelCode);
        dest.writeString(this.channelUrl);
        dest.writeString(this.courseWareId);
    }

    /**
     * Reads the fields in the write order. channelList stays null because it was never written.
     */
    protected VideoInfo(Parcel in) {
        this.id = in.readInt();
        this.orgId = in.readInt();
        this.studentId = in.readString();
        this.courseTitle = in.readString();
        this.courseRemark = in.readString();
        this.coursePartiWay = in.readInt();
        this.coursePartiWayValue = in.readString();
        this.captureCount = in.readInt();
        this.duration = in.readInt();
        this.coverPath = in.readString();
        this.channelCode = in.readInt();
        this.channelUrl = in.readString();
        this.courseWareId = in.readString();
    }

    /**
     * The platform looks this field up by name when unparcelling. newArray only allocates an array
     * of nulls.
     */
    public static final Creator<VideoInfo> CREATOR = new Creator<VideoInfo>() {
        @Override
        public VideoInfo createFromParcel(Parcel source) {
            return new VideoInfo(source);
        }

        @Override
        public VideoInfo[] newArray(int size) {
            return new VideoInfo[size];
        }
    };

}
