// Stand-in for the analytics SDK's transfer to the on-device AI engine, another app that this
// host does not have: each forwarded event is logged.
package com.vivo.vcodetransfer;

import android.util.Log;

import java.util.Map;

public class EventTransfer {
    private static final EventTransfer INSTANCE = new EventTransfer();

    public static EventTransfer getInstance() {
        return INSTANCE;
    }

    public void singleEvent(String moduleId, String eventId, long startTime, long duration, Map<String, String> params) {
        Log.i("VCode/EventTransfer", "to AI engine: " + moduleId + " " + eventId + " " + startTime + " " + duration + " " + params);
    }
}
