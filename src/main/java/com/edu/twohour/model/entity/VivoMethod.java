/*
 * Holds a method code with its description and an isOpen flag stored as a string.
 */
package com.edu.twohour.model.entity;

import androidx.annotation.Keep;

@Keep
public class VivoMethod {
    public String isOpen;
    public String method;
    public String methodDesc;
}
