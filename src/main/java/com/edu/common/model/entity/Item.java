/*
 * Plain id, code and text record whose string conversion yields just its text, which may be null.
 */
package com.edu.common.model.entity;

import androidx.annotation.Keep;

@Keep
public class Item {
    public String id;
    public String code;
    public String text;

    @Override
    public String toString() {
        return text;
    }
}
