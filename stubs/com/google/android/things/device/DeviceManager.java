package com.google.android.things.device;

/**
 * Stand-in for the Android Things device manager (the provided jar's class only throws "Stub!").
 * A reboot is not carried out here: the requests are counted for a run or a test to read.
 */
public class DeviceManager {
    private static final DeviceManager instance = new DeviceManager();

    public volatile int rebootRequests;

    DeviceManager() {
    }

    public static DeviceManager getInstance() {
        return instance;
    }

    public void reboot() {
        rebootRequests++;
    }
}
