/*
 * Holds one exam paper: its id, a business id, the topic count, the duration, the full and
 * qualifying marks, three int mode settings and the list of topics. The type declares Cloneable
 * but does not override clone. toString nests the output of each topic.
 */
package com.edu.twohour.model.entity;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import java.util.List;

/**
 * @describe 考试题
 */
@Keep
public class Questions implements Cloneable {


    public String id;
    public int bizId;
    public int topicCount;
    public int duration;
    public int fullMark;
    public int qualifiedMark;
    public int optionOrderType;
    public int wrongShowType;
    public int timeOutHandleType;

    public List<Topic> topicList;

    @NonNull
    @Override
    public String toString() {
        // topicList is printed through List.toString, which calls each Topic's toString, so the
        // whole paper appears in one nested string; a null list prints as "null".
        return "\"Questions\":{" +
                "id='" + id + '\'' +
                ", \"bizId\":" + bizId +
                ", \"topicCount\":" + topicCount +
                ", \"duration\":" + duration +
                ", \"fullMark\":" + fullMark +
                ", \"qualifiedMark\":" + qualifiedMark +
                ", \"optionOrderType\":" + optionOrderType +
                ", \"wrongShowType\":" + wrongShowType +
                ", \"timeOutHandleType\":" + timeOutHandleType +
                ", \"topicList\":" + topicList +
                '}';
    }
}
