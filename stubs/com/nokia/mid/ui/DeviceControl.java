/*
 * Stand-in for Nokia's DeviceControl (Nokia UI API), which no registry serves. It stands for a
 * phone's backlight: this emulator has none, so setting the lights does nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    /**
     * Nokia's DeviceControl sets light num to brightness level 0 to 100; here both arguments are
     * ignored.
     */
    public static void setLights(int num, int level) {
    }
}
