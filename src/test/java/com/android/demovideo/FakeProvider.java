/*
 * Keeps the rows of one content provider authority in memory and answers query, insert, update and
 * delete against them, so tests can seed rows with add and read back what the app wrote. The uri
 * is ignored throughout, so every path under the authority shares one table. Selections are
 * matched by select, which knows only a single column equality or a select-all. Every cursor
 * handed out is kept, so tests can check that callers closed them.
 */
package com.android.demovideo;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A system content provider of the phone, as one in-memory table: selections of the form
 * "column = value", "column=?" or "1" are understood.
 */
public class FakeProvider extends ContentProvider {
    /**
     * Public so tests can read and check rows directly after the app writes.
     */
    public final List<ContentValues> rows = new ArrayList<>();
    /** Every cursor handed out. */
    public final List<Cursor> cursors = new ArrayList<>();

    public ContentValues add(Object... pairs) {
        ContentValues row = new ContentValues();
        // _id is the list size plus one, so ids can repeat after a delete.
        row.put("_id", rows.size() + 1);
        for (int i = 0; i < pairs.length; i += 2) {
            // add stores every value as text, so the number 1 matches the selection "type=1".
            row.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        rows.add(row);
        return row;
    }

    private List<ContentValues> select(String selection, String[] args) {
        List<ContentValues> result = new ArrayList<>();
        for (ContentValues row : rows) {
            // A null selection or "1" selects every row.
            if (selection == null || selection.trim().equals("1")) {
                result.add(row);
                continue;
            }
            // Splits on '=' and compares only the first column and value; "?" takes args[0], and
            // no other argument is used.
            String[] parts = selection.split("=");
            String value = parts[1].trim().equals("?") ? args[0] : parts[1].trim();
            // Values are compared as strings, and a row without the column reads as null and never
            // matches.
            if (value.equals(row.getAsString(parts[0].trim()))) {
                result.add(row);
            }
        }
        return result;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<ContentValues> selected = select(selection, args);
        Set<String> columns = new LinkedHashSet<>();
        // With a projection the columns keep its order; without one they are the union of the keys
        // of all rows, not just the selected ones.
        if (projection != null) {
            columns.addAll(java.util.Arrays.asList(projection));
        } else {
            for (ContentValues row : rows) {
                columns.addAll(row.keySet());
            }
        }
        MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]));
        for (ContentValues row : selected) {
            List<Object> values = new ArrayList<>();
            for (String column : columns) {
                // A column the row lacks becomes a null cell.
                values.add(row.get(column));
            }
            cursor.addRow(values);
        }
        cursors.add(cursor);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // insert copies the values with their own types, unlike add, and its returned uri ends
        // with the new row count, which matches the new _id.
        ContentValues row = new ContentValues(values);
        row.put("_id", rows.size() + 1);
        rows.add(row);
        return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        List<ContentValues> selected = select(selection, args);
        rows.removeAll(selected);
        return selected.size();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        List<ContentValues> selected = select(selection, args);
        for (ContentValues row : selected) {
            // putAll merges the new values into each selected row, replacing columns that already
            // exist.
            row.putAll(values);
        }
        return selected.size();
    }
}
