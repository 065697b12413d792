/*
 * Holds a face-detection status code and a resource URL, and toString renders them as a JSON-like
 * fragment with both values in single quotes.
 */
package com.edu.twohour.model.entity;

import androidx.annotation.Keep;

/**
 * @describe 人脸检测状态实体类
 */
@Keep
public class FaceDetect {

    public int status;
    public String resourceUrl;

    @Override
    public String toString() {
        return "\"Detect\":{" +
                "status='" + status + '\'' +
                ", resourceUrl='" + resourceUrl + '\'' +
                '}';
    }
}
