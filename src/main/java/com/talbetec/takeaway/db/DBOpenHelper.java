/*
 * Creates the local SQLite database on first open with two tables. The cart table holds one row
 * per dish, with store and dish ids, name, count, price and a to-pay flag that defaults to 1. The
 * store table holds per-store delivery settings such as send-time JSON, starting price and count,
 * fastest send time and send fee.
 */
package com.talbetec.takeaway.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBOpenHelper extends SQLiteOpenHelper {

    private static final int DB_VERSION = 1;

    public DBOpenHelper(Context context) {
        // Android compares DB_VERSION with the version stored in the file and calls onCreate only
        // for a new database.
        super(context, "takeaway.db", null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql = "CREATE TABLE cart (_id INTEGER PRIMARY KEY AUTOINCREMENT, store_id INTEGER,dishes_id INTEGER,dishes_name VARCHAR(20),dishes_count INTEGER, dishes_price FLOAT,select_to_pay INTEGER DEFAULT 1)";
        db.execSQL(sql);
        sql = "CREATE TABLE store (_id INTEGER PRIMARY KEY AUTOINCREMENT , store_id INTEGER ,store_name VARCHAR(20),send_time_json VARCHAR,start_send_price FLOAT,start_send_count INTEGER DEFAULT 0,fastest_send_time INTEGER DEFAULT 0,send_price FLOAT,remark VARCHAR(100),store_msg VARCHAR(200))";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

}
