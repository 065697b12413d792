package com.edu.twohour.model.entity;

/** A choice in a drop-down: the key sent to the server and the label shown. */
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
