/*
 * Keeps a takeaway shopping cart in SQLite across two tables: cart holds one row per dish per
 * store, with its name, price, count and a select_to_pay flag, and store holds one row per store
 * with its delivery details and remark. Adding a dish first makes sure the store row exists, then
 * either raises the count of the existing cart row or inserts a new one, all in one transaction.
 * The select_to_pay flag is set and cleared per dish, per store or for the whole cart, and the
 * totals, counts and payment list read only flagged rows where they filter on it. The nested
 * StoreDao owns every store-table statement, and deleting a dish also deletes its store row once
 * the store has no cart rows left.
 */
package com.talbetec.takeaway.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telvinor.api.JsonToDomainUtils;
import com.telvinor.domain.Dishes;
import com.telvinor.domain.Store;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;

public class CartDao {

	
	
	/**
	 * Values written to select_to_pay; the statements that hard-code 1 and 0 depend on SELECT
	 * being 1 and CANCEL being 0.
	 */
	public static final int CANCEL= 0;
	public static final int SELECT= 1;

	/**
	 * Adds exactly one unit: an existing (dish, store) row has its count raised by 1, otherwise a
	 * new row starts at count 1. The dish's own count is ignored here.
	 */
	public static void save(SQLiteDatabase db, Dishes dishes, Store store) {
		db.beginTransaction();
		// The store row must exist before the cart row refers to its id; saveStore leaves an
		// existing store row untouched.
		StoreDao.saveStore(db, store);
		if (hasDishes(db, dishes, store)) {
			updateDishesCount(db, dishes, store, 1);
		} else {
			String sql = "INSERT INTO cart (store_id,dishes_id,dishes_name,"
					+ "dishes_count,dishes_price) VALUES (?,?,?,?,?)";
			Object[] args = { store.getId(), dishes.getId(), dishes.getName(),
					1, dishes.getPrice() };
			db.execSQL(sql, args);
		}
		// Without this mark, endTransaction rolls back the store insert and the cart change
		// together.
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/**
	 * Like save, but adds dishes.getCount() units. For example, a row holding 2 and a dish whose
	 * count is 3 ends at 5, not 3; a new row starts at 3.
	 */
	public static void saveDishes(SQLiteDatabase db, Dishes dishes, Store store) {
		db.beginTransaction();
		StoreDao.saveStore(db, store);
		if (hasDishes(db, dishes, store)) {
			updateDishesCount(db, dishes, store);
		} else {
			String sql = "INSERT INTO cart (store_id,dishes_id,dishes_name,"
					+ "dishes_count,dishes_price) VALUES (?,?,?,?,?)";
			Object[] args = { store.getId(), dishes.getId(), dishes.getName(),
					dishes.getCount(), dishes.getPrice() };
			db.execSQL(sql, args);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * 根据dishes和store来更新改菜品的数量
	 * @param db
	 * @param dishes
	 * @param store
	 * @param count
	 */
	public static void updateDishesCount(SQLiteDatabase db, Dishes dishes,
			Store store, int count) {
		// Adds count to the stored value rather than setting it, so a negative count lowers it: -1
		// on a count of 1 leaves a row with 0, which stays until clearZeroCountDishes runs.
		String sql = "UPDATE cart SET dishes_count=dishes_count+" + count + " WHERE "
				+ "dishes_id=" + dishes.getId() + " AND store_id=" + store.getId();
		db.execSQL(sql);
	}
	
		
	/**
	 * 根据dishes和store来更新改菜品的数量
	 * @param db
	 * @param dishes
	 * @param store
	 */
	public static void updateDishesCount(SQLiteDatabase db, Dishes dishes,
			Store store) {
		// Adds the dish's own count to the stored value, in the same way as the overload that
		// takes an explicit count.
		String sql = "UPDATE cart SET dishes_count=dishes_count+" + dishes.getCount() + " WHERE "
				+ "dishes_id=" + dishes.getId() + " AND store_id=" + store.getId();
		db.execSQL(sql);
	}
	
	
	public static void delete(SQLiteDatabase db, Dishes dishes) {

	}
	/**
	 * 根据商家id获取购物车的菜品
	 * @param db
	 * @return
	 */
	public static List<Dishes> select(SQLiteDatabase db, int storeId) {
		// Returns every cart row of the store, whatever its select_to_pay value; the list is empty
		// when the store has no rows.
		String sql = "SELECT * FROM cart WHERE store_id=" + storeId;
		Cursor cursor = db.rawQuery(sql, null);
		List<Dishes> list = new ArrayList<Dishes>();
		while (cursor.moveToNext()) {
			list.add(cursor2Dishes(cursor));
		}
		cursor.close();
		return list;
	}
	
	/**
	 * Columns are looked up by name, so any query that returns these five cart columns can be
	 * mapped here; the store id comes from the row itself.
	 */
	private static Dishes cursor2Dishes(Cursor cursor){
		String name = cursor.getString(cursor
				.getColumnIndex("dishes_name"));
		int id = cursor.getInt(cursor.getColumnIndex("dishes_id"));
		float price = cursor.getFloat(cursor.getColumnIndex("dishes_price"));
		int storeId = cursor.getInt(cursor
				.getColumnIndex("store_id"));
		Dishes dish = new Dishes(name, id, price, storeId);
		int count = cursor.getInt(cursor
				.getColumnIndex("dishes_count"));
		
		dish.setCount(count);
		
		return dish;
	}
	

	/**
	 * 判断是否有该菜品
	 * 
	 * @param db
	 * @param dishes
	 * @param store
	 * @return
	 */
	public static boolean hasDishes(SQLiteDatabase db, Dishes dishes,
			Store store) {
		// True as soon as one row matches; the count is not checked, so a row whose count has
		// dropped to 0 still counts as present.
		String sql = "SELECT _id FROM cart WHERE dishes_id=" + dishes.getId()
				+ " AND store_id=" + store.getId();
		boolean has = false;
		Cursor c = db.rawQuery(sql, null);
		if (c.moveToFirst()) {
			has = true;
		}

		c.close();
		return has;
	}

	
	public static List<Store> selectStores(SQLiteDatabase db){
		
		return StoreDao.selectStores(db);
	}

	/**
	 * 根据商家获取购买商品的总价格
	 * @param db
	 * @param s  店铺
	 * @return
	 */
	public static float selectStoreCheckedTotlePrice(SQLiteDatabase db, Store s) {
		// Adds price times count over the store's selected rows only. For example, 12.5 x 2 plus 8
		// x 1 gives 33.0. SUM returns one row even when no row matches, with a NULL value.
		String sql = "SELECT SUM(dishes_price*dishes_count)"
				+ " as totle_price FROM cart WHERE store_id="+ s.getId() + " AND select_to_pay=1";
		float totlePrice = 0;
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor.moveToFirst()) {
			totlePrice = cursor.getFloat(cursor
					.getColumnIndex("totle_price"));
			cursor.close();
		}

		return totlePrice;
	}
	
	
	
	
	
	/**
	 * 根据商家获取购买商品的总价格
	 * @param db
	 * @param s  店铺
	 * @return
	 */
	public static float selectStoreTotlePrice(SQLiteDatabase db, Store s) {
		// The same sum over all of the store's rows, whether selected or not.
		String sql = "SELECT SUM(dishes_price*dishes_count)"
				+ " as totle_price FROM cart WHERE store_id=" + s.getId();
		float totlePrice = 0;
		
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor.moveToFirst()) {
			totlePrice = cursor.getFloat(cursor
					.getColumnIndex("totle_price"));
			cursor.close();
		}

		return totlePrice;
	}
	
		
	
	/**
	 * 获取购物车中被选中商品的总价格
	 * 
	 * @param db
	 * @return
	 */
	public static float selectCartCheckedTotlePrice(SQLiteDatabase db) {
		// Selected rows across all stores, so several stores' totals are added into one figure.
		String sql = "SELECT SUM(dishes_price*dishes_count)"
				+ " as totle_price FROM cart WHERE select_to_pay=1";
		
		float totlePrice = 0;
		
		Cursor cursor = db.rawQuery(sql, null);
		
		if (cursor.moveToFirst()) {
			totlePrice = cursor.getFloat(cursor
					.getColumnIndex("totle_price"));
			cursor.close();
		}
		
		return totlePrice;
	}
	

	/**
	 * 获取购物车中被选中商品的总数量
	 * 
	 * @param db
	 * @return
	 */
	public static int selectCartCheckedTotleCount(SQLiteDatabase db) {
		// Adds quantities, not rows: two selected rows with counts 2 and 3 give 5.
		String sql = "SELECT SUM(dishes_count) as totle_count FROM cart WHERE select_to_pay=1";
		
		int totleCount = 0;

		Cursor cursor = db.rawQuery(sql, null);

		if (cursor.moveToFirst()) {
			totleCount = cursor.getInt(cursor.getColumnIndex("totle_count"));
			cursor.close();
		}

		return totleCount;
	}
	
	

	/**
	 * 获取购买的总数量
	 * @param db
	 * @return
	 */
	public static int selectCartTotleCount(SQLiteDatabase db) {
		// Sums the counts of every row in the cart, whether selected or not.
		String sql = "SELECT SUM(dishes_count) as totle_count FROM cart";
		int totleCount = 0;

		Cursor cursor = db.rawQuery(sql, null);
		if (cursor.moveToFirst()) {
			totleCount = cursor.getInt(cursor
					.getColumnIndex("totle_count"));
			cursor.close();
		}

		return totleCount;
	}

	

	/**
	 * 清除数量为0的菜品
	 * @param db
	 */
	public static void clearZeroCountDishes(SQLiteDatabase db) {
		// Removes rows whose count has fallen to exactly 0, for example after updateDishesCount
		// with -1. Their store rows stay.
		String sql = "DELETE FROM cart WHERE dishes_count=0";
		db.execSQL(sql);
	}

	public static void deleteDishes(SQLiteDatabase db, int dishesId, int storeId) {
		
		// The cart row goes first, so the emptiness check below already sees the store without it.
		String sql = "DELETE FROM cart WHERE dishes_id=" + dishesId + " AND store_id=" + storeId;
		db.execSQL(sql);
		
		//如果该商家没有菜品了 则把商家也删除
		if(isCartEmpty(db, storeId)){
			StoreDao.deleteStore(db, storeId);
		}
		
	}
	
	/**
	 * 检索该商家下面是否还有菜品
	 * @param db
	 * @param storeId
	 * @return
	 */
	private static boolean isCartEmpty(SQLiteDatabase db, int storeId) {
		// COUNT always returns one row, and with no alias the value is read back under the column
		// name "COUNT(_id)".
		String sql = "SELECT COUNT(_id) FROM cart WHERE store_id=" + storeId;
		Cursor c = db.rawQuery(sql, null);
		int result = 0;
		if (c.moveToNext()) {
			result = c.getInt(c.getColumnIndex("COUNT(_id)"));
		}
		c.close();
		return result == 0;
	}
	
	
	/**
	 * 判断是否有该菜品
	 * @param db
	 * @param storeId
	 * @param dishesId
	 * @return
	 */
	public static boolean hasDishes(SQLiteDatabase db, int storeId, int dishesId) {
		// Same test as the Dishes/Store overload but keyed by raw ids; moveToFirst is true only
		// when a row exists.
		String sql = "SELECT _id FROM cart WHERE store_id=" + storeId
				+ " AND dishes_id=" + dishesId;
		boolean b = false;
		Cursor cursor = db.rawQuery(sql, null);
		b = cursor.moveToFirst();
		cursor.close();
		return b;
	}
	
	/**
	 * Sets the payment flag on a single dish of a store, with ids passed as bound arguments.
	 */
	public static void checkedDishes(SQLiteDatabase db, int storeId, int dishesId){
		String sql = "UPDATE cart SET select_to_pay=? WHERE store_id=? AND dishes_id=?";
		db.execSQL(sql, new Object[]{SELECT, storeId, dishesId});
	}
	
	/**
	 * Sets the payment flag on every dish of one store.
	 */
	public static void checkedDishes(SQLiteDatabase db, int storeId){
		String sql = "UPDATE cart SET select_to_pay=? WHERE store_id=?";
		db.execSQL(sql, new Object[]{SELECT, storeId});
	}
	
	/**
	 * Clears the payment flag on a single dish of a store.
	 */
	public static void cancelDishes(SQLiteDatabase db, int storeId, int dishesId){
		String sql = "UPDATE cart SET select_to_pay=? WHERE store_id=? AND dishes_id=?";
		db.execSQL(sql, new Object[]{CANCEL, storeId, dishesId});
	}
	
	/**
	 * Clears the payment flag on every dish of one store.
	 */
	public static void cancelDishes(SQLiteDatabase db, int storeId){
		String sql = "UPDATE cart SET select_to_pay=? WHERE store_id=?";
		db.execSQL(sql, new Object[]{CANCEL, storeId});
	}
	
	/**
	 * Selects every row in the cart; the literal 1 equals SELECT.
	 */
	public static void checkedDishes(SQLiteDatabase db){
		String sql = "UPDATE cart SET select_to_pay=1";
		db.execSQL(sql);
	}
	
	/**
	 * Clears every row in the cart; the literal 0 equals CANCEL.
	 */
	public static void cancelDishes(SQLiteDatabase db){
		String sql = "UPDATE cart SET select_to_pay=0";
		db.execSQL(sql);
	}
	
	/**
	 * True when every row of the store is selected, found by comparing the selected count with the
	 * total count. Three rows with two selected gives 2 != 3, so false; a store with no rows gives
	 * 0 == 0, so true.
	 */
	public static boolean isSelect(SQLiteDatabase db, int storeId) {
		
		boolean b = false;
		
		String sql = "SELECT COUNT(_id) AS count FROM cart WHERE store_id=? AND select_to_pay=?";
		Cursor cursor = db.rawQuery(sql, new String[]{storeId+"", SELECT + ""});
		int countSelect = 0;
		if(cursor.moveToFirst()){
			countSelect = cursor.getInt(cursor.getColumnIndex("count"));
		}
		cursor.close();
		
		sql = "SELECT COUNT(_id) AS count FROM cart WHERE store_id=?";
		cursor = db.rawQuery(sql, new String[]{storeId+""});
		
		int countDishes = 0;
		
		if(cursor.moveToFirst()){
			countDishes = cursor.getInt(cursor.getColumnIndex("count"));
		}
		cursor.close();
		
		b = !(countSelect!=countDishes);
		
		return b;
	}
	
	
	/**
	 * The same all-selected test across the whole cart; an empty cart also returns true.
	 */
	public static boolean isSelect(SQLiteDatabase db) {
		
		boolean b = false;
		
		String sql = "SELECT COUNT(_id) AS count FROM cart WHERE select_to_pay=?";
		Cursor cursor = db.rawQuery(sql, new String[]{SELECT + ""});
		int countSelect = 0;
		if(cursor.moveToFirst()){
			countSelect = cursor.getInt(cursor.getColumnIndex("count"));
		}
		cursor.close();
		
		sql = "SELECT COUNT(_id) AS count FROM cart";
		cursor = db.rawQuery(sql, null);
		
		int countDishes = 0;
		
		if(cursor.moveToFirst()){
			countDishes = cursor.getInt(cursor.getColumnIndex("count"));
		}
		cursor.close();
		
		b = !(countSelect!=countDishes);
		
		return b;
	}
	
	/**
	 * Reads the flag of one row; false when the row does not exist or its flag is not SELECT.
	 */
	public static boolean isSelect(SQLiteDatabase db, int storeId, int dishesId) {
		
		boolean b = false;
		
		String sql = "SELECT select_to_pay FROM cart WHERE store_id=? AND dishes_id=?";
		Cursor cursor = db.rawQuery(sql, new String[]{storeId + ""
				, dishesId + ""});
		
		if(cursor.moveToFirst()){
			int s = cursor.getInt(cursor.getColumnIndex("select_to_pay"));
			
			b = s==SELECT;
		}
		cursor.close();
		
		return b;
	}
	
	
	/**
	 * 获取被选中支付的菜品
	 * @param db
	 * @return
	 */
	public static LinkedHashMap<Store, List<Dishes>> selectPayDishes(SQLiteDatabase db){
		
		// Each store becomes a key in the order StoreDao.selectStores returns them, which the
		// LinkedHashMap keeps. A store with no selected rows still gets an entry, with an empty
		// list.
		List<Store>  stores = StoreDao.selectStores(db);
		LinkedHashMap<Store, List<Dishes>> payDishes = new LinkedHashMap<Store, List<Dishes>>();
		for(Store s : stores){
			String sql = "SELECT dishes_id,dishes_name,dishes_count,dishes_price FROM cart WHERE store_id=? AND select_to_pay=?";
			Cursor cursor = db.rawQuery(sql, new String[]{s.getId()+"", SELECT + ""});
			List<Dishes> storeDishes = new ArrayList<Dishes>();
			while(cursor.moveToNext()){
				// Dishes are built here rather than in cursor2Dishes because this query does not
				// select store_id; the id comes from the store being looped over.
				Dishes d = new Dishes(cursor.getString(cursor.getColumnIndex("dishes_name")),
						cursor.getInt(cursor.getColumnIndex("dishes_id")),
						cursor.getFloat(cursor.getColumnIndex("dishes_price")),s.getId());
				int count =cursor.getInt(cursor.getColumnIndex("dishes_count")); 
				d.setCount(count);
				storeDishes.add(d);
			}
			payDishes.put(s, storeDishes);
			cursor.close();
		}
		
		return 	payDishes;

	}
	
	
	/**
	 * The remark is kept on the store row, not in the cart table.
	 */
	public static void saveRemark(SQLiteDatabase db, String remark, int storeId){
		StoreDao.updateRemark(db, storeId, remark);
	}
	

	public static String selectRemark(SQLiteDatabase db, int storeId){
		return StoreDao.selectStoreRemark(db, storeId);
	}
	
	/**
	 * 清空所有购物车的物品
	 * @param db
	 */
	public static void deleteAll(SQLiteDatabase db){
		// Store and cart rows are cleared in one transaction, so one table is not emptied without
		// the other.
		db.beginTransaction();
	    
		StoreDao.deleteAll(db);
		
		String sql = "DELETE FROM cart";
	    db.execSQL(sql);
		
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * 检索是否有数据
	 * @param db
	 * @return
	 */
	public static boolean hasDishes(SQLiteDatabase db) {
		// Counts every row, so a cart holding only zero-count rows still reports true.
		String sql = "SELECT COUNT(_id) FROM cart";
		Cursor cursor = db.rawQuery(sql, null);
		int count = 0;
		if (cursor.moveToFirst()) {
			count = cursor.getInt(cursor.getColumnIndex("COUNT(_id)"));
		}
		cursor.close();
		return count>0;
	}

	/**
	 * 获取某个购物车商家下被选中的菜品的数量
	 * @param db
	 * @param storeId
	 * @return
	 */
	public static int selectStoreCheckedDishesCount(SQLiteDatabase db, int storeId) {
		// Adds the counts of the store's selected rows; the store_id condition appears twice,
		// which gives the same result as once.
		String sql = "SELECT SUM(dishes_count) FROM cart WHERE store_id="+storeId
				+ " AND store_id="+storeId+ " AND select_to_pay=1";
		
		int count = 0;
		
		Cursor cursor = db.rawQuery(sql, null);
		if(cursor.moveToFirst()){
			count = cursor.getInt(cursor.getColumnIndex("SUM(dishes_count)"));
		}
		
		cursor.close();
		
		return count;
	}
	
	
	/**
	 * 获取某个购物车商家下菜品的数量
	 * @param db
	 * @param storeId
	 * @return
	 */
	public static int selectStoreDishesCount(SQLiteDatabase db, int storeId) {
		// Adds the counts of all the store's rows, whether selected or not.
		String sql = "SELECT SUM(dishes_count) FROM cart WHERE store_id="+storeId;
		int count = 0;
		Cursor cursor = db.rawQuery(sql, null);
		if(cursor.moveToFirst()){
			count = cursor.getInt(cursor.getColumnIndex("SUM(dishes_count)"));
		}
		cursor.close();
		return count;
	}

	public static int selectDishesCount(SQLiteDatabase db, int storeId,
			int dishesId) {
		// Returns 0 when the dish is not in the cart, the same as a row whose count is 0.
		String sql = "SELECT dishes_count FROM cart WHERE store_id="+storeId +" AND dishes_id="+dishesId;
		int count = 0;
		Cursor cursor = db.rawQuery(sql, null);
		if(cursor.moveToFirst()){
			count = cursor.getInt(cursor.getColumnIndex("dishes_count"));
		}
		cursor.close();
		return count;
	}

	/**
	 * 获取被选中的商家名字
	 * @param db
	 * @return
	 */
	public static String selectCheckedStoreName(SQLiteDatabase db) {
		 // Store names of selected rows, one per store, joined with commas. For example, two
		 // stores give "A,B". The trailing comma is cut off, and no selected rows returns "".
		 // The names are kept in the store table; the cart table has no store_name column.
		 String sql = "SELECT store_name FROM store WHERE store_id IN (SELECT store_id FROM cart WHERE select_to_pay=1)";
		 Cursor cursor = db.rawQuery(sql, null);
		 StringBuilder sb = new StringBuilder();
		 while(cursor.moveToNext()){
			 sb.append(cursor.getString(cursor.getColumnIndex("store_name"))).append(",");
		 }
		 
		 cursor.close();
		 
		 if (sb.length() == 0) {
			 return "";
		 }
		 return sb.substring(0, sb.length()-1);
	}
	
	public static String selectStoreName(SQLiteDatabase db, int storeId) {
		 // GROUP BY store_id folds any repeated rows for the id into one; returns null when the
		 // store has no row.
		 String sql = "SELECT store_name FROM store WHERE store_id="+storeId+" GROUP BY store_id";
		 Cursor cursor = db.rawQuery(sql, null);
		 String name = null;
		 if(cursor.moveToNext()){
			 name = cursor.getString(cursor.getColumnIndex("store_name"));
		 }
		 
		 cursor.close();
		 
		 return name;
	}
	
	
	
	public static String selectDishesName(SQLiteDatabase db, int storeId, int dishesId) {
		 // Returns null when the dish is not in the cart for that store.
		 String sql = "SELECT dishes_name FROM cart WHERE store_id="+storeId+" AND dishes_id="+dishesId;
		 Cursor cursor = db.rawQuery(sql, null);
		 String name = null;
		 if(cursor.moveToNext()){
			 name = cursor.getString(cursor.getColumnIndex("dishes_name"));
		 }
		 
		 cursor.close();
		 
		 return name;
	}

	/**
	 * 删除购物车中被选中的商品
	 * @param db
	 */
	public static void deleteCheckedDishes(SQLiteDatabase db) {
		// Only cart rows are removed; store rows remain, even for stores left with no cart rows.
		String sql = "DELETE FROM cart WHERE select_to_pay=1";
		db.execSQL(sql);
	}

		
	/**
	 * 删除某个店铺的所有物品
	 * @param db
	 */
	public static void deleteStore(SQLiteDatabase db, int storeId){
		// The store row and all of its cart rows go in one transaction.
		db.beginTransaction();
	    
		StoreDao.deleteStore(db, storeId);
		
		String sql = "DELETE FROM cart WHERE store_id="+storeId;
	    db.execSQL(sql);
		
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Each store row is rewritten one at a time, with no enclosing transaction.
	 */
	public static void updateStores(SQLiteDatabase db,
			List<Store> stores) {
		
		for(Store store : stores){
			StoreDao.updateStore(db, store);
		}
		
	}

	public static void updateStore(SQLiteDatabase db, Store store) {
		StoreDao.updateStore(db, store);
		
	}

	public static void updateDishes(SQLiteDatabase db, List<Dishes> dishesList) {
		
		// Matches on dish id alone, so the new price is written to that dish's rows in every
		// store.
		String sql = "UPDATE cart SET dishes_price=? WHERE dishes_id=?";
		for(Dishes d : dishesList){
			db.execSQL(sql, new Object[]{d.getPrice(), d.getId()});
		}
	
	}

	
	/**
	 * Helper for the store table, which holds one row per store_id as long as rows enter only
	 * through saveStore's existence check.
	 */
	static class  StoreDao{
		/**
		 * Inserts only a store that is not yet present; an existing row keeps its old details
		 * until updateStore is called. The remark column is not written on insert.
		 */
		public static void saveStore(SQLiteDatabase db, Store store) {
			if (!hasStore(db, store)) {
				String sql = "INSERT INTO store(store_id,store_name,"
						+ "start_send_price,start_send_count,send_price,"
						+ "store_msg,fastest_send_time,send_time_json) VALUES (?,?,?,?,?,?,?,?)";
				db.execSQL(sql, new Object[] { store.getId(),
						store.getStoreName(), store.getStartSendPrice(),
						store.getStartSendCount(), store.getSendPrice(),
						store.getStoreMessage(), store.getMinArriveTime(),store.getSendTimeJsonArray()});
			}
		}
		public static boolean hasStore(SQLiteDatabase db, Store store) {
			// COUNT always yields exactly one row, so moveToFirst is not checked before reading.
			String sql = "SELECT COUNT(_id) FROM store WHERE store_id="
					+ store.getId();
			Cursor c = db.rawQuery(sql, null);
			c.moveToFirst();
			int count = c.getInt(c.getColumnIndex("COUNT(_id)"));
			c.close();
			
			return count>0;
		}
		
		/**
		 * The cursor must include all nine columns listed in selectStore, remark included; a
		 * missing one makes getColumnIndex return -1.
		 */
		public static Store cursor2Store(Cursor cursor){
			Store store = new Store(
					cursor.getInt(cursor.getColumnIndex("store_id")),
					cursor.getString(cursor.getColumnIndex("store_name")));
			store.setStartSendPrice(cursor
					.getFloat(cursor.getColumnIndex("start_send_price")));
			store.setStoreMessage(cursor.getString(cursor
					.getColumnIndex("store_msg")));
			store.setSendPrice(cursor.getFloat(cursor
					.getColumnIndex("send_price")));
			store.setStartSendCount(cursor.getInt(cursor
					.getColumnIndex("start_send_count")));
			
			store.setRemark(cursor.getString(cursor
					.getColumnIndex("remark")));
			store.setMinArriveTime(cursor.getInt(cursor
					.getColumnIndex("fastest_send_time")));
			
			store.setSendTimeJsonArray(cursor.getString(cursor
					.getColumnIndex("send_time_json")));
			try {
 				// Parses the saved send-time JSON into the store's order send times; any failure
 				// clears the list, so a half-filled list is never returned.
 				store.getOrderSendTimes().addAll(JsonToDomainUtils.jsonToBusinessTime(new JSONArray(store.getSendTimeJsonArray())));
			} catch (Exception e) {
				e.printStackTrace();
				store.getOrderSendTimes().clear();
			}
			
			return store;
		}
		
		/**
		 * Returns null when no store row has this id.
		 */
		public static Store selectStore(SQLiteDatabase db, int storeId){
			String sql = "SELECT store_id,store_name,start_send_price ," +
					"start_send_count,send_price,store_msg,fastest_send_time,remark,send_time_json FROM store WHERE store_id="+storeId;
			Cursor cursor = db.rawQuery(sql, null);
			Store store = null;
			
			if(cursor.moveToFirst()){
				store = cursor2Store(cursor);			 
			}
			cursor.close();
			return store;
		}

		
		public static void updateStore(SQLiteDatabase db, Store store) {
			
			// Rewrites the delivery details but not remark, so a saved remark survives a refresh
			// of the store data.
			String sql = "UPDATE store SET store_name=?,start_send_price=?,start_send_count=?,send_price=?," +
					"store_msg=?,fastest_send_time=?,send_time_json=? WHERE store_id=?";
			
			db.execSQL(sql, new Object[]{ 
					store.getStoreName(), store.getStartSendPrice(),store.getStartSendCount(),
					store.getSendPrice(),store.getStoreMessage(),store.getMinArriveTime(),
					store.getSendTimeJsonArray(),store.getId()});
			
		}
			
		/**
		 * Returns every store row mapped through cursor2Store; empty when no store is saved.
		 */
		public static List<Store> selectStores(SQLiteDatabase db){
			
			String sql = "SELECT store_id,store_name,start_send_price ," +
					"start_send_count,send_price,store_msg,fastest_send_time,remark,send_time_json FROM store";
			Cursor cursor = db.rawQuery(sql, null);
			List<Store> stores = new ArrayList<Store>();

			while (cursor.moveToNext()) {
				stores.add(cursor2Store(cursor));
			}
			cursor.close();
			return stores;
		}
		
		public static void updateRemark(SQLiteDatabase db,int storeId, String remark){
			String sql = "UPDATE store SET remark=? WHERE store_id=?";
			db.execSQL(sql, new Object[]{remark, storeId});
		}
		
		/**
		 * Returns null when the store has no row; a row with no remark set also gives null.
		 */
		public static String selectStoreRemark(SQLiteDatabase db,int storeId){
			String sql = "SELECT remark FROM store WHERE store_id="+storeId;
	
			Cursor cursor = db.rawQuery(sql, null);
			String remark = null;
			if(cursor.moveToFirst()){
				remark = cursor.getString(cursor.getColumnIndex("remark"));
				
			}
			cursor.close();
			return remark;
		}
		
		/**
		 * Clears only the store table; CartDao.deleteAll pairs it with clearing the cart.
		 */
		public static void deleteAll(SQLiteDatabase db){
			String sql = "DELETE FROM store";
		    db.execSQL(sql);
		}
		
		/**
		 * Deletes only the store row; its cart rows must be removed separately, as
		 * CartDao.deleteStore does.
		 */
		public static void deleteStore(SQLiteDatabase db, int storeId){
			String sql = "DELETE FROM store WHERE store_id="+storeId;
		    db.execSQL(sql);
		}
	}

}
