// Stand-in for the analytics SDK's device id: the IMEI from TelephonyManager, "" without access.
package com.vivo.vcodecommon;

import android.content.Context;
import android.telephony.TelephonyManager;

public class ImeiUtils {
    public static String getImei(Context context) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = telephonyManager == null ? null : telephonyManager.getImei();
            return imei == null ? "" : imei;
        } catch (SecurityException e) {
            return "";
        }
    }
}
