// Stand-in for the phone maker's ROM telephony factory.
package android.telephony;

import android.content.Context;

public class FtTelephonyAdapter {
    public static FtTelephony getFtTelephony(Context context) {
        return new FtTelephony(context);
    }
}
