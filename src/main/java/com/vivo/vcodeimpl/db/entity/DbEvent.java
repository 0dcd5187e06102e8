/*
 * Mutable record of one stored event: module and event ids, start time, two parameter maps, module
 * version and a delay in ms counted from the start. Only the ids, start time and delay have
 * getters; the maps and module version are set here for other code to use. A delayed event falls
 * due at startTime + delayTime, e.g. start 1,000,000 with delay 3,600,000 gives 4,600,000.
 */
package com.vivo.vcodeimpl.db.entity;

import java.util.Map;

/**
 * A trace event as stored: its delay (ms after its start) says when a delayed one may go.
 */
public class DbEvent {
    private String moduleId;
    private String eventId;
    private long startTime;
    /**
     * The setters keep the caller's map object itself, so later changes the caller makes to it
     * show here too.
     */
    private Map<String, String> params;
    private Map<String, String> pierceParams;
    private String moduleVersion;
    /**
     * Stays 0 until set, which puts the due time at the start time.
     */
    private long delayTime;

    public String getModuleId() {
        return moduleId;
    }

    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public void setPierceParams(Map<String, String> pierceParams) {
        this.pierceParams = pierceParams;
    }

    public void setModuleVersion(String moduleVersion) {
        this.moduleVersion = moduleVersion;
    }

    public long getDelayTime() {
        return delayTime;
    }

    public void setDelayTime(long delayTime) {
        this.delayTime = delayTime;
    }
}
