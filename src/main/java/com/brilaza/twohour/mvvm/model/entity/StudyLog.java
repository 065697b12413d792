/*
 * Plain holder of one study record: content id and name, a Date, an int time, a result string and
 * two photo paths.
 */
package com.brilaza.twohour.mvvm.model.entity;

import androidx.annotation.Keep;

@Keep
public class StudyLog {
    public String countentId;
    public String countentName;
    public Date studyDate;
    public int studyTime;
    public String studyResult;
    public String photoPath0;
    public String photoPath1;
}
