/*
 * Holds an ad display reply: an int isShow flag, a content type string and the content itself.
 */
package com.edu.twohour.model.entity;

import androidx.annotation.Keep;

@Keep
public class ResultAdConfigBean {
    /**
     * isShow : 1
     * contentType : image
     */

    public int isShow;
    public String contentType;
    public String content;
}
