/*
 * Plain holder of study-time totals in eight ints and two strings; nothing here computes or checks
 * how the hour and minute fields relate.
 */
package com.brilaza.twohour.mvvm.model.entity;

import androidx.annotation.Keep;

@Keep
public class StudyTime {

    public int zSum;
    public String zxs;
    public int yiXue_hours;
    public int weiXue_mins;
    public int weiXue_hours;
    public int yixueSum;
    public int yiXue_mins;
    public int all_mins;
    public int all_hours;
    public String result;
}
