package com.nokia.mid.ui;

/**
 * Stand-in for the phone's vibrator (Nokia UI API), which no registry serves. It does not
 * vibrate: each vibration started prints one line.
 */
public class DeviceControl {

    public static void startVibra(int freq, long duration) {
        System.out.println("Vibra: " + duration + " ms");
    }

    public static void stopVibra() {
    }
}
