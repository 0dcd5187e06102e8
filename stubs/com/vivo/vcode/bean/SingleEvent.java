// Stand-in for the analytics SDK's single (one-off) event.
package com.vivo.vcode.bean;

import java.util.HashMap;
import java.util.Map;

public class SingleEvent {
    private final String moduleId;
    private final String eventId;
    private final long startTime;
    private final long duration;
    private Map<String, String> params;
    private boolean needSync2AIE;

    public SingleEvent(String moduleId, String eventId, long startTime, long duration, Map<String, String> params) {
        this.moduleId = moduleId;
        this.eventId = eventId;
        this.startTime = startTime;
        this.duration = duration;
        this.params = params;
    }

    public String getModuleId() {
        return moduleId;
    }

    public String getEventId() {
        return eventId;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getDuration() {
        return duration;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    /** The params with the sync flag, as the AI engine takes them. */
    public Map<String, String> getAllParams() {
        Map<String, String> all = params == null ? new HashMap<String, String>() : new HashMap<>(params);
        all.put("_need_sync_aie", String.valueOf(needSync2AIE));
        return all;
    }

    public void setNeedSync2AIE(boolean needSync2AIE) {
        this.needSync2AIE = needSync2AIE;
    }
}
