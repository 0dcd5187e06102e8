/*
 * Per-module database holding a single config row. saveConfig writes the text under a fixed _id
 * with replace, so each save overwrites the last, and loadConfig reads it back, giving null before
 * the first save.
 */
package com.vivo.vcodeimpl.moduledb;

import android.content.ContentValues;
import android.database.Cursor;

import com.vivo.vcodeimpl.db.ModuleDatabases;

/**
 * Each module's last fetched config, so that it outlives the process.
 */
public class ModuleDbHelper extends ModuleDatabases {
    private static final ModuleDbHelper INSTANCE = new ModuleDbHelper();

    private ModuleDbHelper() {
        super("vcode_module_", "CREATE TABLE config (_id INTEGER PRIMARY KEY, content TEXT)");
    }

    public static ModuleDbHelper getInstance() {
        return INSTANCE;
    }

    public void saveConfig(String moduleId, String content) {
        ContentValues values = new ContentValues();
        // The fixed key makes replace insert the row the first time and overwrite it after that.
        values.put("_id", 1);
        values.put("content", content);
        getDb(moduleId).replace("config", null, values);
    }

    public String loadConfig(String moduleId) {
        // try-with-resources closes the cursor on both the found and the empty path.
        try (Cursor cursor = getDb(moduleId).query("config", new String[]{"content"}, null, null, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
