/*
 * Holds details of an available app version: its number, a description, a mandatory flag, the file
 * size and a URL. toString quotes every value except mustUpdate.
 */
package com.brilaza.twohour.mvvm.model.entity;

import androidx.annotation.Keep;

@Keep
public class UpdateInfo {
    public String newVersion;
    public String versionDes;
    public boolean mustUpdate;
    public String fileSize;
    public String versionUrl;

    @Override
    public String toString() {
        return "\"UpdateInfo\":{" +
                "newVersion='" + newVersion + '\'' +
                ", versionDes='" + versionDes + '\'' +
                ", \"mustUpdate\":" + mustUpdate +
                ", fileSize='" + fileSize + '\'' +
                ", versionUrl='" + versionUrl + '\'' +
                '}';
    }
}
