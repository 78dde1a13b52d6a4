/*
 * Holds Android instrumentation tests that touch the JSON-to-domain conversion and the local cart
 * database. The JUnit 3 style runner used by AndroidTestCase picks up only public methods whose
 * names start with "test", so testTimes runs automatically and the other two run only when invoked
 * by name.
 */
package com.talbetec.takeaway;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.test.AndroidTestCase;
import android.util.Log;

import com.talbetec.takeaway.db.DBOpenHelper;
import com.telvinor.api.JsonToDomainUtils;
import com.telvinor.domain.Comment;
import com.telvinor.domain.Store;

import java.util.ArrayList;
import java.util.List;

public class APITest extends AndroidTestCase {
	
	public void jsonBuildTest() throws Throwable {
		List<Store> stores = new ArrayList<Store>();
		stores.add(new Store(1,"1"));
		stores.add(new Store(1,"1"));
		stores.add(new Store(1,"1"));
		stores.add(new Store(1,"1"));
		
	}
	
	public void jsonAnyTest() throws Throwable{
		// Two comment objects wrapped in a "data" array, so jsonToComments should return two
		// entries with the same scores and text but different ids and createTime values.
		String json = "{\"data\":[{\"id\":13,\"createTime\":1344301421060,\"nickname\":\"Hu\",\"speedScore\":100,\"serviceScore\":100,\"tasteScore\":100,\"comment\":\"Good\"},{\"id\":12,\"createTime\":1344249420397,\"nickname\":\"Hu\",\"speedScore\":100,\"serviceScore\":100,\"tasteScore\":100,\"comment\":\"Good\"}]}";
		List<Comment> comments = JsonToDomainUtils.jsonToComments(json);
		for(Comment comment: comments){
			Log.i("adapter", comment.getUserName() + " said that " + comment.getContent() + " the store score is" +comment.getSpeedScore() + "." + comment.getServiceScore() + "." + comment.getTasteScore());
		}
	}
	
	public void testTimes() {
		// Opens through DBOpenHelper so the schema exists before the CART table is read.
		SQLiteDatabase db = new DBOpenHelper(getContext()).getWritableDatabase();
		String sql = "SELECT * FROM CART";
		Cursor c = db.rawQuery(sql, null);
		while(c.moveToNext()){
			// getColumnIndex returns -1 when the column is absent, which makes the getter fail
			// instead of logging.
			Log.i("adapter", c.getInt(c.getColumnIndex("store_id")) + "");
			Log.i("adapter", c.getString(c.getColumnIndex("dishes_name")));
		}
		// The cursor is closed before the database that owns it.
		c.close();
		db.close();
	}
}
