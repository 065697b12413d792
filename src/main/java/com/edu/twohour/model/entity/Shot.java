package com.edu.twohour.model.entity;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 抽拍随机数
 */
public class Shot {

    /**
     * Sentinel for lastPosition: no position has been recorded yet.
     */
    public static final long NO_NEED_SEEK = -1;

    /**
     * Gap kept before, between and after the windows: 15 s, in milliseconds as duration is.
     */
    private static final long INTERVAL = 15_000L;

    public List<Moment> momentList;
    public long lastPosition;

    public Shot(int captureCount, long duration) {
        lastPosition = NO_NEED_SEEK;
        momentList = new ArrayList<>(captureCount);
        long start;
        long end;
        // Splits what is left after captureCount + 1 gaps into equal windows, truncating toward
        // zero. With captureCount 3 and duration 300000, each window is (300000 - 60000) / 3 =
        // 80000 and the moments are 55000, 150000 and 245000. The window is negative when duration
        // is below 15000 * (captureCount + 1).
        long interval = (long) (1.0 * (duration - INTERVAL * (captureCount + 1)) / captureCount);
        for (int i = 0; i < captureCount; i++) {
            start = INTERVAL * (i + 1) + interval * i;
            end = INTERVAL * (i + 1) + interval * (i + 1);
            momentList.add(new Moment(getMoment(start, end), false));
        }
    }

    private long getMoment(long low, long high) {
        return (low + high) / 2;
    }

    private long getMoment2(long low, long high) {
        return low + (long) (new Random().nextDouble() * (high - low));
    }

    /**
     * Recomputes each moment by the same rule, keeping the list size and every isShot flag.
     */
    public void setDuration(long duration) {
        int captureCount = momentList.size();
        long start;
        long end;
        long interval = (long) (1.0 * (duration - INTERVAL * (captureCount + 1)) / captureCount);
        for (int i = 0; i < captureCount; i++) {
            start = INTERVAL * (i + 1) + interval * i;
            end = INTERVAL * (i + 1) + interval * (i + 1);
            momentList.get(i).moment = getMoment(start, end);
        }
    }

    @NonNull
    @Override
    public String toString() {
        return "\"Shot\":{" +
                "\"lastPosition\":" + lastPosition +
                ", \"momentList\":" + momentList +
                '}';
    }

    public static class Moment {
        public long moment;
        public boolean isShot;

        public Moment(long moment, boolean isShot) {
            this.moment = moment;
            this.isShot = isShot;
        }

        @NonNull
        @Override
        public String toString() {
            return "\"Moment\":{" +
                    "\"moment\":" + moment +
                    ", \"isShot\":" + isShot +
                    '}';
        }
    }
}
