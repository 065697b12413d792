/*
 * Pairs two int ids, audioId and descId, which the constructor sets.
 */
package com.edu.twohour.model.entity;

public class MyAudio {

    public int audioId;
    public int descId;

    public MyAudio(int audioId, int descId) {
        this.audioId = audioId;
        this.descId = descId;
    }
}
