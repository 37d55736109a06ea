package com.google.android.things.device;

import java.util.TimeZone;

/**
 * Stand-in for the Android Things device's time settings (the provided jar's class only throws
 * "Stub!"). Setting the zone sets the default zone, as on the device. The time is kept, not applied:
 * the app reads this machine's wall clock, and Robolectric's SystemClock.setCurrentTimeMillis would
 * also move the main looper's uptime, which a device's clock setting leaves alone. The last values
 * set are kept for a run or a test to read.
 */
public class TimeManager {
    private static final TimeManager instance = new TimeManager();

    public volatile long time = -1;
    public volatile String timeZone;
    public volatile int timeFormat;

    TimeManager() {
    }

    public static TimeManager getInstance() {
        return instance;
    }

    public void setTime(long millis) {
        time = millis;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
        TimeZone.setDefault(TimeZone.getTimeZone(timeZone));
    }

    public void setTimeFormat(int format) {
        timeFormat = format;
    }
}
