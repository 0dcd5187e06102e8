// Stand-in for the analytics SDK's SIM facts: the operator of each SIM slot from
// TelephonyManager; the SIM insert times are not known on this host.
package com.vivo.vcodecommon;

import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

public class DeviceUtil {
    public static String getSimId1(Context context) {
        return getSimId(context, 0);
    }

    public static String getSimId2(Context context) {
        return getSimId(context, 1);
    }

    public static String getSimTime1(Context context) {
        return "";
    }

    public static String getSimTime2(Context context) {
        return "";
    }

    private static String getSimId(Context context, int slot) {
        try {
            SubscriptionManager manager = context.getSystemService(SubscriptionManager.class);
            SubscriptionInfo info = manager == null ? null : manager.getActiveSubscriptionInfoForSimSlotIndex(slot);
            return info == null ? "" : info.getMccString() + info.getMncString();
        } catch (SecurityException e) {
            return "";
        }
    }
}
