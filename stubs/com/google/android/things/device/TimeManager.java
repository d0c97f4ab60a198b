/*
 * Stand-in for the Android Things TimeManager: it keeps the time and format it was given and
 * leaves the JVM's clock alone.
 */
package com.google.android.things.device;

public class TimeManager {
    public static final int FORMAT_24 = 24;

    private static final TimeManager INSTANCE = new TimeManager();

    private int timeFormat;
    private long time;

    public static TimeManager getInstance() {
        return INSTANCE;
    }

    public void setTimeFormat(int format) {
        timeFormat = format;
    }

    public void setTime(long millis) {
        time = millis;
    }

    public int getTimeFormat() {
        return timeFormat;
    }

    public long getTime() {
        return time;
    }
}
