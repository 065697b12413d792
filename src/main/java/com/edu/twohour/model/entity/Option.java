/*
 * Models one answer option of a topic, with a selected flag and a three-state answer. genY and
 * genN build the two fixed options of a true/false topic, with ids 1 and 0.
 */
package com.edu.twohour.model.entity;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

@Keep
public class Option {

    public int id;  //1：Y, 0：N
    public String optionDesc;
    public boolean selected;//是否选择了这个选项
    public Boolean answer; //true:选中了 false:没有选中 null：未选择

    public String getYorN() {
        // Any id other than 1 maps to "N", so both 0 and 2 give "N".
        if (id == 1) {
            return "Y";
        } else {
            return "N";
        }
    }

    @NonNull
    @Override
    public String toString() {
        return "\"Option\":{" +
                "\"id\":" + id +
                ", optionDesc='" + optionDesc + '\'' +
                ", \"selected\":" + selected +
                ", \"answer\":" + answer +
                '}';
    }

    /**
     * The answer field stays null, so Topic.isAllAnswered returns false until answer is set on
     * both generated options.
     */
    public static Option genY(boolean selected) {
        Option option = new Option();
        option.id = 1;
        option.optionDesc = "正确";
        option.selected = selected;
        return option;
    }

    public static Option genN(boolean selected) {
        Option option = new Option();
        option.id = 0;
        option.optionDesc = "错误";
        option.selected = selected;
        return option;
    }
}
