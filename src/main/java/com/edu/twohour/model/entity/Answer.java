/*
 * Holds one exam result as parsed data: start and end times in milliseconds, the score, a
 * qualified flag, a status and a list of per-topic results with their options and scored answers.
 * getDuration and getDate format the times for display. getFullScore adds up the per-topic marks.
 * The nested types only hold fields.
 */
package com.edu.twohour.model.entity;

import androidx.annotation.Keep;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * @describe 考试结果查询结果 实体类
 */
@Keep
public class Answer {

    public long startTime;
    public long endTime;
    public double mark;
    public List<TopicResult> topicResultList;
    public int qualified;
    public int status;

    public String getDuration() {
        // The difference is in milliseconds despite the name; 125000 ms is 2 whole minutes and a 5
        // second remainder, shown as "2:05". If endTime is before startTime, the result is
        // negative.
        long durMin = endTime - startTime;
        return String.format(Locale.CHINA, "%d:%02d", durMin / 60000, durMin % 60000 / 1000);
    }

    public String getDate() {
        Date date = new Date(startTime);
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.CHINA);
        return dateFormat.format(date);
    }

    public int getFullScore() {
        double fullScore = 0;
        // A null topicResultList throws NullPointerException, and an empty list gives 0.
        for (TopicResult topicResult : topicResultList) {
            fullScore += topicResult.mark;
        }
        // The cast drops any fraction, so a total of 99.5 returns 99.
        return (int) fullScore;
    }

    /**
     * 单个题目结果
     */
    @Keep
    public static class TopicResult {

        public double mark;
        public String id;
        public String answerResult;
        public int answerType;
        public String bizExamId;
        public Object children;
        public String analysisDesc;
        public String resourceUrl;
        public int resourceType;
        public String topicDesc;
        public List<Option> options;
        public Answer.ResultVo resultVo;

    }

    @Keep
    public static class Option {

        public int id;
        public String optionDesc;

    }

    @Keep
    public static class ResultVo {

        public String answer;
        public int conrrect;
        public double mark;
    }
}
