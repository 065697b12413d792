/*
 * Holds a head photo URL and an int locked flag, with no behavior.
 */
package com.edu.twohour.model.entity;

import androidx.annotation.Keep;

@Keep
public class HeadPhotoBean {
    public int    locked;
    public String headUrl;
}
