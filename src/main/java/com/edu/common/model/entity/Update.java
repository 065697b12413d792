/*
 * Update check reply holding version fields, the app name and the app URL, all as strings.
 */
package com.edu.common.model.entity;

/**
 *apk更新信息
 */
public class Update {
    public String versionCode;
    public String appName;
    public String appUrl;
    public String appVersion;
}
