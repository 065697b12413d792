/*
 * Holds face-check settings: a face type, an app key, two URLs, two float thresholds and an int
 * isVivo flag.
 */
package com.edu.twohour.model.entity;

import androidx.annotation.Keep;

@Keep
public class FaceConfigBean {
    public String faceType;
    public String baiDuAppkey;
    public String vivoUrl;
    public String faceCheckUrl;
    public float baiduSimilarity;
    public float baiduVivoValue;
    public int isVivo;
}
