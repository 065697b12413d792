/*
 * Plain holder of one city record in eleven fields; @Keep stops code shrinking from removing or
 * renaming the class, so its field names stay as written.
 */
package com.brilaza.twohour.mvvm.model.entity;

import androidx.annotation.Keep;

@Keep
public class City {
    public String datakey;
    public String dataname;
    public String datatype;
    public String datatype2;
    public String datatype3;
    public String datavalue;
    public String id;
    public String parantcode;
    public String remark;
    public String state;
    public int xssx;

    @Override
    public String toString() {
        // String fields appear as name='value' pairs, while xssx is printed as a quoted key with a
        // bare number.
        return "\"City\":{" +
                "datakey='" + datakey + '\'' +
                ", dataname='" + dataname + '\'' +
                ", datatype='" + datatype + '\'' +
                ", datatype2='" + datatype2 + '\'' +
                ", datatype3='" + datatype3 + '\'' +
                ", datavalue='" + datavalue + '\'' +
                ", id='" + id + '\'' +
                ", parantcode='" + parantcode + '\'' +
                ", remark='" + remark + '\'' +
                ", state='" + state + '\'' +
                ", \"xssx\":" + xssx +
                '}';
    }
}
