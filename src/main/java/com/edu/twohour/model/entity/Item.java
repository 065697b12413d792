/*
 * Plain record of an id, text and code; toString yields only the text.
 */
package com.edu.twohour.model.entity;

import androidx.annotation.Keep;

@Keep
public class Item {
    public String id;
    public String text;
    public String code;

    @Override
    public String toString() {
        return text;
    }
}
