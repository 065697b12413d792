/*
 * Holds one courseware study entry with its study time, audit status code and description, plus
 * the photos captured during study. Each photo has a URL, a recognition type and a time. All times
 * are kept as strings and are not parsed.
 */
package com.edu.twohour.model.entity;

import androidx.annotation.Keep;

import java.util.List;

@Keep
public class StudyRecord {

    /**
     * coursewareName : LOSI仪器设备监控和保养
     * studyTime : 2023-04-06 17:00:44
     * coursewareId : 942188592991731712
     * auditStatus : 0
     * auditStatusDesc : 审核中
     */

    public String studentId;
    public String coursewareName;
    public String studyTime;
    public String coursewareId;
    public int auditStatus;
    public String auditStatusDesc;
    /**
     * coursewareId : 942188592991731712
     * recognitionType : 5
     * recognitionTime : 2023-04-06 17:00:44
     */
    public List<PhotoVo> photoVoList;

    /**
     * Each photo repeats coursewareId, so a photo still points to its courseware when it is held
     * apart from the record.
     */
    @Keep
    public static class PhotoVo {
        public String coursewareId;
        public String photoUrl;
        public String recognitionType;
        public String recognitionTime;
    }
}
