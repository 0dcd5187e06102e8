/*
 * Singleton ModuleDatabases whose files are named vcode_event_ plus the module id, each holding
 * the shared events table.
 */
package com.vivo.vcodeimpl.eventdb;

import com.vivo.vcodeimpl.db.ModuleDatabases;

/**
 * Each module's real-time events, until they are uploaded.
 */
public class EventDbHelper extends ModuleDatabases {
    private static final EventDbHelper INSTANCE = new EventDbHelper();

    private EventDbHelper() {
        super("vcode_event_", EVENTS_TABLE_SQL);
    }

    public static EventDbHelper getInstance() {
        return INSTANCE;
    }
}
