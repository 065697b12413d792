/*
 * Holds one area entry with its name, codes, plate prefix and level, and toString returns only
 * areaName, so printing the object shows just the name.
 */
package com.edu.twohour.model.entity;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

@Keep
public class City {

    public String areaName;
    public String areaCode;
    public String plateNumber;
    public String areaLevelStr;
    public String administrativeCode;
    public int    areaLevel;

    @NonNull
    @Override
    public String toString() {
        return areaName;
    }
}
