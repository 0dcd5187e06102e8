// Stand-in for the analytics SDK's trace event, with its pass-through (pierce) params.
package com.vivo.vcode.bean;

import java.util.Map;

public class TraceEvent {
    private final String moduleId;
    private final String eventId;
    private final long startTime;
    private Map<String, String> params;
    private final Map<String, String> pierceParams;

    public TraceEvent(String moduleId, String eventId, Map<String, String> params, Map<String, String> pierceParams) {
        this.moduleId = moduleId;
        this.eventId = eventId;
        this.startTime = System.currentTimeMillis();
        this.params = params;
        this.pierceParams = pierceParams;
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

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public Map<String, String> getPierceParams() {
        return pierceParams;
    }
}
