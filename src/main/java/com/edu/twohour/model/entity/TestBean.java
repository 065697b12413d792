/*
 * Holds one quiz question tied to a video id: the question text, four option strings A to D, the
 * answer, an analysis, a state and two long times. It implements Serializable, so Java
 * serialization covers every field.
 */
package com.edu.twohour.model.entity;

import androidx.annotation.Keep;

import java.io.Serializable;

@Keep
public class TestBean implements Serializable {
    public String id;
    public String topicGroup;
    public long videoId;
    public String topicQuestion;
    public int state;
    public String topicAnswer;
    public String topicOptionA;
    public String topicOptionB;
    public String topicOptionC;
    public String topicOptionD;
    public String topicAnalysis;
    public long createTime;
    public long updateTime;
}
