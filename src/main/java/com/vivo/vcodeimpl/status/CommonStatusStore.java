/*
 * Builds a new map of two status values for an event, only for modules that CoreModuleCheck knows.
 * nr holds the network type number as text, and screen is 1 when the PowerManager reports the
 * device interactive, otherwise 0.
 */
package com.vivo.vcodeimpl.status;

import android.content.Context;
import android.os.PowerManager;

import com.vivo.vcodecommon.net.NetworkUtils;
import com.vivo.vcodeimpl.TrackerConfigImpl;
import com.vivo.vcodeimpl.core.CoreModuleCheck;

import java.util.HashMap;
import java.util.Map;

/**
 * The phone's state when an event happens: network type and whether the screen is on.
 */
public class CommonStatusStore {
    private static final CommonStatusStore INSTANCE = new CommonStatusStore();

    public static CommonStatusStore getInstance() {
        return INSTANCE;
    }

    /**
     * @return the status for an event of a registered module, or null for any other module
     */
    public Map<String, String> getCommonStatus(String moduleId, String eventId) {
        // An unknown module gets null rather than an empty map, so callers must handle both.
        if (CoreModuleCheck.getModuleInfo(moduleId) == null) {
            return null;
        }
        Context context = TrackerConfigImpl.getInstance().getContext();
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        Map<String, String> status = new HashMap<>();
        // Uses the same NetworkUtils value that NetworkChangeNotifier sends, so Wi-Fi gives "1".
        status.put("nr", String.valueOf(NetworkUtils.getNetWorkType(context)));
        // A missing PowerManager counts as screen off and gives "0" rather than an exception.
        status.put("screen", powerManager != null && powerManager.isInteractive() ? "1" : "0");
        return status;
    }
}
