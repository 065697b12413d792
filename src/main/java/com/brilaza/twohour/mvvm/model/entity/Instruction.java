/*
 * Holds one remark string, printed by toString inside a JSON-like wrapper.
 */
package com.brilaza.twohour.mvvm.model.entity;

import androidx.annotation.Keep;

@Keep
public class Instruction {
    public String remark;

    @Override
    public String toString() {
        return "\"Instruction\":{" +
                "remark='" + remark + '\'' +
                '}';
    }
}
