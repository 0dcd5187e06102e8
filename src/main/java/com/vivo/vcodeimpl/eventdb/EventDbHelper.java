package com.vivo.vcodeimpl.eventdb;

import com.vivo.vcodeimpl.db.ModuleDatabases;

/**
 * Each module's real-time events, until they are uploaded.
 */
public class EventDbHelper extends ModuleDatabases {
    private static final EventDbHelper INSTANCE = new EventDbHelper();

    private EventDbHelper() {
        super("vcode_event_", "CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, event_id TEXT, start_time INTEGER, delay_time INTEGER, content TEXT)");
    }

    public static EventDbHelper getInstance() {
        return INSTANCE;
    }
}
