/*
 * Builds the local SQLite schema when the database file is first created, with four tables for
 * call log entries, messages, contacts and extended message rows. Every constructor funnels into
 * the four-argument one, and the version defaults to 1.
 */
package com.android.demovideo.demo;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CallMessageDbHelper extends SQLiteOpenHelper{
    public CallMessageDbHelper(Context context, String name) {
        this(context, name, 1);
    }

    public CallMessageDbHelper(Context context, String name, int version) {
        this(context, name, null, version);
    }

    /**
     * A null factory, as passed by the shorter constructors, makes SQLiteOpenHelper use its
     * default cursor factory.
     */
    public CallMessageDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * SQLiteOpenHelper calls this only when the database file does not exist yet. The message and
     * message_extend tables have identical columns, and no table declares a primary key, so rows
     * with the same id are all accepted.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // 创建call_log表
        db.execSQL("create table call_Log(id int, type int, name varchar(100), " +
                "number varchar(50), date long, duration long)");
        // 创建短信表
        db.execSQL("create table message(id int, address varchar(100), person varchar(100)," +
                " body varchar(5000), date long, type int)");
        // 创建联系人表
        db.execSQL("create table contact(id int,name varchar(50), " +
                "num_list varchar(1000))");
        // 创建短信扩展表
        db.execSQL("create table message_extend(id int, address varchar(100), person varchar(100)," +
                " body varchar(5000), date long, type int)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion,
                          int newVersion) {

    }
}
