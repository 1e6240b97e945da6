/*
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves.
 * The vibrator is a device of the phone: there is none here, so nothing to stop.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    /**
     * Does nothing here; Nokia's stops the vibrator.
     */
    public static void stopVibra() {
    }
}
