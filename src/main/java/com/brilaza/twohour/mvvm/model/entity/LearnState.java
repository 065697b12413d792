/*
 * Holds one modelName string, printed by toString inside a JSON-like wrapper.
 */
package com.brilaza.twohour.mvvm.model.entity;

import androidx.annotation.Keep;

@Keep
public class LearnState {

    public String modelName;

    @Override
    public String toString() {
        return "\"LearnState\":{" +
                "modelName='" + modelName + '\'' +
                '}';
    }
}
