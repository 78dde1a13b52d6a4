/*
 * Opens the app's writable SQLite database at startup and creates the external image cache folder
 * if it is missing. getDatabase reopens the database only while the field is null.
 */
package com.talbetec.takeaway;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.talbetec.takeaway.db.DBOpenHelper;

import java.io.File;

public class TakeAwayApplication extends Application {
	private SQLiteDatabase db;

	@Override
	public void onCreate() {
		super.onCreate();
		db = new DBOpenHelper(this).getWritableDatabase();
		// 初始化图片缓存的文件夹
		File file = new File(Environment.getExternalStorageDirectory(), getString(R.string.image_cache_folder));
		if (!file.exists()) {
			// mkdir creates only the last folder level, and its result is ignored.
			file.mkdir();
		}
	}

	public SQLiteDatabase getDatabase() {
		if (db == null) {
			db = new DBOpenHelper(getApplicationContext()).getWritableDatabase();
		}
		return db;
	}
}
