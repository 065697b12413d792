/*
 * Carries one integer, backMinutes; toString wraps it in quotes even though it is a number.
 */
package com.brilaza.twohour.mvvm.model.entity;

import androidx.annotation.Keep;

@Keep
public class FaceDetect {
    public int backMinutes;

    @Override
    public String toString() {
        return "\"FaceDetect\":{" +
                "backMinutes='" + backMinutes + '\'' +
                '}';
    }
}
