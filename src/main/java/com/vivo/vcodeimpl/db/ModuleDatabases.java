/*
 * Caches one SQLiteOpenHelper per module id, each opening a file named prefix + id + .db at
 * version 1 and running the given CREATE statement when the file is first made. getDb builds the
 * helper on first use and always returns its writable database, and initDb only forces that first
 * open. deleteDb closes and forgets the helper before removing the file, so a later getDb starts
 * over with a new, empty database. Subclasses differ only in prefix and create statement.
 */
package com.vivo.vcodeimpl.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.vivo.vcodeimpl.TrackerConfigImpl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One SQLite database per module, named prefix + module id, created with one table.
 */
public class ModuleDatabases {
    /** The table that EventStore keeps both real-time and delayed events in. */
    protected static final String EVENTS_TABLE_SQL = "CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, event_id TEXT, start_time INTEGER, delay_time INTEGER, content TEXT)";
    private final String prefix;
    private final String createSql;
    /**
     * Keyed by module id; computeIfAbsent on the concurrent map makes two threads that ask for a
     * new module at once share one helper.
     */
    private final Map<String, SQLiteOpenHelper> helpers = new ConcurrentHashMap<>();

    protected ModuleDatabases(String prefix, String createSql) {
        this.prefix = prefix;
        this.createSql = createSql;
    }

    public void initDb(String moduleId) {
        getDb(moduleId);
    }

    public SQLiteDatabase getDb(String moduleId) {
        final Context context = TrackerConfigImpl.getInstance().getContext();
        return helpers.computeIfAbsent(moduleId, id -> new SQLiteOpenHelper(context, prefix + id + ".db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL(createSql);
            }

            // With the version fixed at 1 this is never called, so a changed create statement does
            // not reach files already on disk.
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }).getWritableDatabase();
    }

    public void deleteDb(String moduleId) {
        SQLiteOpenHelper helper = helpers.remove(moduleId);
        if (helper != null) {
            helper.close();
        }
        // The file is deleted even when no helper is cached for the module, e.g. a file left by an
        // earlier process.
        TrackerConfigImpl.getInstance().getContext().deleteDatabase(prefix + moduleId + ".db");
    }
}
