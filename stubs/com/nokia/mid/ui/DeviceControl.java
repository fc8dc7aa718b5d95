/*
 * Stand-in for the phone's Nokia UI backlight control, which no package registry serves. The
 * emulator has no backlight to set, so the call does nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {
   public static void setLights(int num, int level) {
   }
}
