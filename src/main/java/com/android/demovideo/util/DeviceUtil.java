/*
 * Reads the device type by reflection from a platform class that may be absent, and falls back to
 * "phone" when the class is missing or the call fails.
 */
package com.android.demovideo.util;

import com.android.demovideo.DemoVideoHelper;

import java.lang.reflect.Method;

public class DeviceUtil {

    // 判断是否是平板
    public static boolean isTablet() {
        // Comparing from the constant means a null type gives false.
        return "tablet".equals(getDeviceType());
    }

    // 获取当前设备类型
    public static String getDeviceType() {
        String type = "phone"; // 默认值是手机
        Class<?> clazz;
        try {
            clazz = Class.forName("android.util.FtDeviceInfo");
            Method method = clazz.getMethod("getDeviceType");
            // The class object is passed as the receiver, so the call succeeds only for a static
            // method, which ignores it. Any exception is caught and type stays "phone".
            type = (String) method.invoke(clazz);
            DemoVideoHelper.logInfo("DeviceUtil", "getCurrentDeviceType type = " + type);
        } catch (Exception e) {
            DemoVideoHelper.logError("DeviceUtil", "getCurrentDeviceType error = " + e.toString(), e);
        }
        return type;
    }
}
