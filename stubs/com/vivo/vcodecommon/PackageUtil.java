// Stand-in for the analytics SDK's package facts, from PackageManager.
package com.vivo.vcodecommon;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageUtil {
    public static long getAppVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }
}
