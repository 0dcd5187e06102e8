// Stand-in for the phone maker's ROM telephony extension: reads a slot's IMEI from
// TelephonyManager.
package android.telephony;

import android.content.Context;

public class FtTelephony {
    public static final int SIM_SLOT_1 = 0;

    private final TelephonyManager telephonyManager;

    FtTelephony(Context context) {
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public String getImei(int slot) {
        return telephonyManager.getImei(slot);
    }
}
