/*
 * Singleton ModuleDatabases over files named vcode_tracker_ plus the module id, holding the same
 * events table as EventDbHelper but in separate files.
 */
package com.vivo.vcodeimpl.trackerdb;

import com.vivo.vcodeimpl.db.ModuleDatabases;

/**
 * Each module's delayed events, until their report time comes and they are uploaded.
 */
public class TrackerDbManager extends ModuleDatabases {
    private static final TrackerDbManager INSTANCE = new TrackerDbManager();

    private TrackerDbManager() {
        super("vcode_tracker_", EVENTS_TABLE_SQL);
    }

    public static TrackerDbManager getInstance() {
        return INSTANCE;
    }
}
