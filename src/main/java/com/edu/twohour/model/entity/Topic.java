/*
 * Models one exam question with its type, mark, media resource, analysis and options, and answers
 * questions about how its options are set. isAllAnswered, isRight and getAnswer each walk options
 * and read each Option's three-state answer, and isRight also compares that answer with the
 * selected flag. isY and isN compare answerResult with "Y" and "N". getAnswerType maps the type
 * code to a label.
 */
package com.edu.twohour.model.entity;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import java.util.List;

/**
 * @describe 考试题（每一个小题）
 */
@Keep
public class Topic {

    public String id;
    public String bizExamId;
    public String topicDesc;
    /*题目类型（整数,数字）：
     * 1 单选题
     * 2 多选题
     * 3 判断题
     * 4 问答题
     * */
    public int answerType;
    public double mark;
    public String resourceUrl;
    public int resourceType;
    public String analysisDesc;
    public String answerResult;
    public Object children;

    public List<Option> options;


    @NonNull
    @Override
    public String toString() {
        return "\"Topic\":{" +
                "id='" + id + '\'' +
                ", bizExamId='" + bizExamId + '\'' +
                ", topicDesc='" + topicDesc + '\'' +
                ", \"mark\":" + mark +
                ", \"answerType\":" + answerType +
                ", resourceUrl='" + resourceUrl + '\'' +
                ", resourceType='" + resourceType + '\'' +
                ", analysisDesc='" + analysisDesc + '\'' +
                ", answerResult='" + answerResult + '\'' +
                ", \"children\":" + children +
                ", \"options\":" + options +
                '}';
    }

    /**
     * 判断是否全部被选择
     */
    public boolean isAllAnswered() {
        // A null options list throws NullPointerException, and an empty list returns true.
        for (Option option : options) {
            if (option.answer == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * 确认是否Y
     */
    public boolean isY() {
        // A null answerResult gives false and does not throw.
        return "Y".equals(answerResult);
    }

    public boolean isN() {
        return "N".equals(answerResult);
    }


    /**
     * Returns true only when every option has an answer and that answer equals its selected flag.
     * Options (answer true, selected true) and (answer false, selected false) give true. Any
     * option with a null answer gives false.
     */
    public boolean isRight() {
        for (Option option : options) {
            if (option.answer == null) {
                return false;
            } else {
                // Unboxing here cannot fail, because the null case returned above.
                boolean selected = option.answer;
                // XOR is true exactly when the answer and the selected flag differ.
                if (selected ^ option.selected) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 获取题目答案
     */
    public String getAnswer() {
        StringBuilder stringBuilder = new StringBuilder();
        for (Option option : options) {
            // Skips options that are unanswered or answered false, so only options answered true
            // are listed.
            if (option.answer == null || !option.answer) {
                continue;
            }
            if (stringBuilder.length() > 0) {
                stringBuilder.append(",");
            }
            // Type 3 appends "Y" or "N" from the option id, and other types append the numeric id.
            // A multiple-choice topic with options 2 and 4 answered true gives "2,4". A true/false
            // topic with option 1 answered true gives "Y".
            stringBuilder.append(answerType == 3 ? option.getYorN() : option.id);
        }
        return stringBuilder.toString();
    }

    /**
     * 获取答案类型
     */
    public String getAnswerType() {
        switch (answerType) {
            case 1:
                return "单选题";
            case 2:
                return "多选题";
            case 3:
                return "判断题";
            case 4:
                return "问答题";
        }
        // Any code outside 1 to 4 returns an empty string.
        return "";
    }
}
