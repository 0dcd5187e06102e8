// Stand-in for the analytics SDK's system facts, read from Build and system properties.
package com.vivo.vcodecommon;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;

import java.util.Locale;

public class SystemUtil {
    public static String getAndroidVer() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    public static String getPDName() {
        return SystemProperties.get("ro.vivo.product.model", Build.PRODUCT);
    }

    public static String getModelName() {
        return Build.MODEL;
    }

    /** The network's country, else the locale's, in upper case. */
    public static String getCountryCode(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = telephonyManager == null ? "" : telephonyManager.getNetworkCountryIso();
        if (country == null || country.isEmpty()) {
            country = Locale.getDefault().getCountry();
        }
        return country.toUpperCase(Locale.ROOT);
    }

    public static String getSoftwareVersion() {
        return SystemProperties.get("ro.vivo.product.version", Build.DISPLAY);
    }

    public static String getRomVersion() {
        return SystemProperties.get("ro.vivo.rom.version", "");
    }

    public static String getCustomName() {
        return SystemProperties.get("ro.product.customize", "unknown");
    }

    public static long getElapsedTime() {
        return SystemClock.elapsedRealtime();
    }

    public static String getProcessName(Context context) {
        return Application.getProcessName();
    }

    /** The device's performance tier from its memory class: 1 high, 2 middle, 3 low. */
    public static int getTier() {
        long maxMemory = Runtime.getRuntime().maxMemory() / (1024 * 1024);
        return maxMemory >= 512 ? 1 : maxMemory >= 256 ? 2 : 3;
    }

    public static String getOsName() {
        return "Android";
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getUfsid() {
        return SystemProperties.get("ro.serialno", "");
    }

    public static boolean isOversea() {
        return "yes".equals(SystemProperties.get("ro.vivo.product.overseas", "no"));
    }
}
