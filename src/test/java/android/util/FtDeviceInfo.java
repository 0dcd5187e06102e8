/*
 * Static getter for the mutable deviceType field, which is phone unless a test sets it.
 */
package android.util;

/**
 * Test double of the phone maker's ROM device info, so a test can make the host a tablet.
 */
public class FtDeviceInfo {
    public static String deviceType = "phone";

    public static String getDeviceType() {
        return deviceType;
    }
}
