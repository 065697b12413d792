/*
 * Plain holder with a success flag, a message, a JSON string and four untyped Object fields; it
 * has no methods.
 */
package com.brilaza.twohour.mvvm.model.entity;

public class Pic{
    public boolean success;
    public String msg;
    public String jsonStr;
    public Object map;
    public Object list;
    public Object attributes;
    public Object obj;
}
