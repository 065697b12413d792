package com.brilaza.twohour.mvvm.model.entity;

import androidx.annotation.Keep;

/**
 * A date as the old API sends it: year since 1900, month from 0, day of month, time of day.
 */
@Keep
public class Date {
    public int year;
    public int month;
    public int date;
    public int hours;
    public int minutes;
    public int seconds;
}
