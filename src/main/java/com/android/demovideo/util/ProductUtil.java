/*
 * Reads device identity and build details from system properties and the telephony service, and
 * derives model and firmware checks from them. Most checks take the first underscore-separated
 * part of the product version and test it by substring, so "1938" also matches "1938C". getImei
 * falls back to a storage chip ID that is read by reflection. newerFirmware is computed once, when
 * the class loads, and does not follow later property changes.
 */
package com.android.demovideo.util;

import android.content.Context;
import android.os.SystemProperties;
import android.telephony.FtTelephony;
import android.telephony.FtTelephonyAdapter;

import com.android.demovideo.DemoVideoHelper;

import java.lang.reflect.Method;

public class ProductUtil {
    private static final String[] supportedModels = {"PD1829", "PD1836", "PD1838"};
    public static boolean newerFirmware = checkNewerFirmware();

    public static String getImei(Context context) {
        FtTelephony ftTelephony = FtTelephonyAdapter.getFtTelephony(context);
        String imei = ftTelephony.getImei(FtTelephony.SIM_SLOT_1);
        // If slot 1 gives a null or empty IMEI, the storage ID is returned instead, and that ID
        // can itself be empty.
        if (imei == null || imei.equals("")) {
            return getStorageId();
        }
        return imei;
    }

    public static boolean isVersionOver2000() {
        String num = getVersionPrefix();
        int version = 2000;
        try {
            // Letters are stripped before parsing, so a prefix like "PD2001" gives 2001 and
            // returns true; an unparseable prefix keeps 2000 and returns false.
            version = Integer.parseInt(num.replaceAll("[A-Za-z]", ""));
        } catch (Exception e) {
        }
        return version >= 2001;
    }

    public static boolean isModel1923Or1924() {
        // These two model checks read the product model property, not the version prefix that the
        // other checks use.
        String model = SystemProperties.get("ro.vivo.product.model", "");
        return model.contains("1924") || model.contains("1923");
    }

    public static boolean isModel1938COrD() {
        String num = getVersionPrefix();
        return num.contains("1938C") || num.contains("1938D");
    }

    public static boolean isModel1938() {
        String num = getVersionPrefix();
        return num.contains("1938");
    }

    public static boolean isModel2005() {
        String num = getVersionPrefix();
        return num.contains("2005");
    }

    public static boolean isModel2005Or2001() {
        String num = getVersionPrefix();
        return num.contains("2005") || num.contains("2001");
    }

    public static boolean isModel2046Or2047Or2059() {
        String num = getVersionPrefix();
        return num.contains("2046") || num.contains("2047") || num.contains("2059");
    }

    public static boolean isModel1924() {
        String model = SystemProperties.get("ro.vivo.product.model", "");
        return model.contains("1924");
    }

    public static String getVersionPrefix() {
        String ver = SystemProperties.get("ro.vivo.product.version", "0");
        String[] versions = ver.split("_");
        // Only the part before the first underscore is kept; when the property is unset, the
        // default "0" comes back.
        return versions[0];
    }

    /**
     * With the "persist.demovideo.server" property set to an origin such as
     * "http://127.0.0.1:8080", a server URL keeps its path and query and goes to that origin.
     * Unset, or for an empty URL, the URL is returned as it is.
     */
    public static String getServerUrl(String url) {
        String origin = SystemProperties.get("persist.demovideo.server", "");
        if (origin.isEmpty()) {
            return url;
        }
        return url.replaceFirst("^[a-zA-Z]+://[^/?#]+", origin);
    }

    public static String getBbkModel() {
        return SystemProperties.get("ro.product.model.bbk", "vivo");
    }

    public static String getStorageId() {
        String uuid = "";
        try {
            Class<?> clsFtDeviceInfo = Class.forName("android.util.FtDeviceInfo");
            Method getEmmcId = clsFtDeviceInfo.getMethod("getEmmcId");
            uuid = (String) getEmmcId.invoke(clsFtDeviceInfo.newInstance());
        } catch (Exception e) {
            DemoVideoHelper.logError("demoVideo.ProductUtil", "getEmmcId error = " + e.toString().toString(), e);
        }

        // The UFS lookup runs only when the eMMC lookup left the ID empty, including when it
        // threw; if both fail, an empty string is returned.
        if ("".equals(uuid)) {
            try {
                Class<?> clsFtDeviceInfo = Class.forName("android.util.FtDeviceInfo");
                Method getUFSId = clsFtDeviceInfo.getMethod("getUFSId");
                uuid = (String) getUFSId.invoke(clsFtDeviceInfo.newInstance());
            } catch (Exception e) {
                DemoVideoHelper.logError("demoVideo.ProductUtil", "getUFSId error = " + e.toString().toString(), e);
            }
        }
        return uuid;
    }

    public static String getModel() {
        return SystemProperties.get("ro.product.model", "");
    }

    public static String getVersion() {
        return SystemProperties.get("ro.vivo.product.version", "");
    }

    public static String getRomVersion() {
        return SystemProperties.get("ro.vivo.rom.version", "");
    }

    private static boolean checkNewerFirmware() {
        String num = getVersionPrefix();
        int version = 2000;
        try {
            version = Integer.parseInt(num.replaceAll("[A-Za-z]", ""));
            // For 1901 the third underscore-separated field is compared with 1.21.32 one component
            // at a time, e.g. "1.21.40" gives true and "1.20.99" gives false.
            if (version == 1901) {
                String ver = SystemProperties.get("ro.vivo.product.version", "0");
                String firmVer = ver.split("_")[2];
                String[] firmSplit = firmVer.split("\\.");
                String[] wantedSplit = "1.21.32".split("\\.");
                int len = Math.min(firmSplit.length, wantedSplit.length);
                for (int i = 0; i < len; i++) {
                    int a = Integer.parseInt(firmSplit[i]);
                    int b = Integer.parseInt(wantedSplit[i]);
                    if (a > b) {
                        return true;
                    } else if (a < b) {
                        return false;
                    }
                }
                // If every shared component is equal, the firmware counts as new enough, even for
                // a shorter field such as "1.21".
                return true;
            }
        } catch (Exception e) {
        }
        // This is reached when the prefix is not 1901 or parsing threw. A 1901 device with no
        // third field or a non-numeric component gives false, while an unparseable prefix keeps
        // 2000 and gives true.
        return version >= 1932;
    }
}
