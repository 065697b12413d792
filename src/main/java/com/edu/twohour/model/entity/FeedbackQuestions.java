/*
 * Holds one common question: the ask text, its answer, a category label and a string id, with no
 * behavior.
 */
package com.edu.twohour.model.entity;

import androidx.annotation.Keep;

/**
 * 常见疑问回答
 */
@Keep
public class FeedbackQuestions {
    /**
     * ask : 1111
     * answer : 1111111
     * categoryLabel : ios
     * id : 123
     */

    public String ask;
    public String answer;
    public String categoryLabel;
    public String id;

}
