/*
 * Holds one area entry in four string fields; toString returns just DATANAME, which may be null.
 */
package com.brilaza.twohour.mvvm.model.entity;

import androidx.annotation.Keep;

@Keep
public class Area {

    public String DATAKEY;
    public String DATANAME;
    public String DATAVALUE;
    public String ID;

    @Override
    public String toString() {
        return DATANAME;
    }
}
