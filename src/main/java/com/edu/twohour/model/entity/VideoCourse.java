/*
 * Holds one course video entry: ids, title, participation mode, status, capture count, duration in
 * seconds, cover path and a list of channels. Each channel has its own code, name, URL and
 * courseware id. getDuration formats the seconds as minutes:seconds. VideoInfo is built from this
 * class and takes its first channel.
 */
package com.edu.twohour.model.entity;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

/**
 * @describe 视频列表 实体类
 */
@Keep
public class VideoCourse {

    public int id;
    public int orgId;
    public String studentId;
    public String courseWareId;
    public String courseTitle;
    public String courseRemark;
    public int coursePartiWay;
    public String coursePartiWayValue;
    /**
     * These three fields are typed Object, so whatever parsed value they hold is kept as is and
     * printed through its own toString.
     */
    public Object idNumber;
    public Object orgIdName;
    public String createTime;
    public int status;
    public String statusValue;
    /**
     * VideoInfo reads index 0 of this list when it is built, so the list must be non-null and
     * non-empty at that point.
     */
    public ArrayList<Channel> channelList;
    public Object parentCoursewareId;
    // 抽拍次数
    public int captureCount;
    // 视频时长（秒）
    public int duration;
    // 视频封面
    public String coverPath;


    public String getDuration() {
        // Minutes are not capped at 60: 605 s gives "10:05" and 3725 s gives "62:05".
        return String.format(Locale.CHINA, "%d:%02d", duration / 60, duration % 60);
    }

    @NonNull
    @Override
    public String toString() {
        // channelList is printed through each Channel's toString.
        return "\"VideoCourse\":{" +
                "\"id\":" + id +
                ", \"orgId\":" + orgId +
                ", studentId='" + studentId + '\'' +
                ", courseWareId='" + courseWareId + '\'' +
                ", courseTitle='" + courseTitle + '\'' +
                ", courseRemark='" + courseRemark + '\'' +
                ", \"coursePartiWay\":" + coursePartiWay +
                ", coursePartiWayValue='" + coursePartiWayValue + '\'' +
                ", \"idNumber\":" + idNumber +
                ", \"orgIdName\":" + orgIdName +
                ", createTime='" + createTime + '\'' +
                ", \"status\":" + status +
                ", statusValue='" + statusValue + '\'' +
                ", \"channelList\":" + channelList +
                ", \"parentCoursewareId\":" + parentCoursewareId +
                ", \"captureCount\":" + captureCount +
                ", \"duration\":" + duration +
                ", coverPath='" + coverPath + '\'' +
                '}';
    }

    @Keep
    public static class Channel implements Serializable {


        public int id;
        public int channelCode;
        public String channelName;
        public String channelUrl;
        public String courseWareId;


        @NonNull
        @Override
        public String toString() {
            return "\"Channel\":{" +
                    "\"id\":" + id +
                    ", \"channelCode\":" + channelCode +
                    ", channelName='" + channelName + '\'' +
                    ", channelUrl='" + channelUrl + '\'' +
                    ", courseWareId='" + courseWareId + '\'' +
                    '}';
        }
    }
}
