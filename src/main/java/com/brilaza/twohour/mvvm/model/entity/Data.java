package com.brilaza.twohour.mvvm.model.entity;

/**
 * A choice in a list: the key that is sent and the label that is shown.
 */
public class Data {
    public String key;
    public String label;

    public Data(String key, String label) {
        this.key = key;
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
