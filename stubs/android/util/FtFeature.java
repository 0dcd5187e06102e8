// Stand-in for the phone maker's ROM feature list: a feature is supported when the system
// property of its name is true.
package android.util;

import android.os.SystemProperties;

public class FtFeature {
    public static boolean isFeatureSupport(String feature) {
        return SystemProperties.getBoolean(feature, false);
    }
}
