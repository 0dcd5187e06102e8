// Stand-in for the analytics SDK's data event: a module's raw data under an event id.
package com.vivo.vcode.bean;

public class DataEvent {
    private final String moduleId;
    private final String eventId;
    private final String data;

    public DataEvent(String moduleId, String eventId, String data) {
        this.moduleId = moduleId;
        this.eventId = eventId;
        this.data = data;
    }

    public String getModuleId() {
        return moduleId;
    }

    public String getEventId() {
        return eventId;
    }
}
