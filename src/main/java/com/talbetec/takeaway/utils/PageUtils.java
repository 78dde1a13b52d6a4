/*
 * Starts other screens through Intents. It opens the dialer with a number filled in, the store
 * detail and ordering screens with the Store passed as the "store" extra, any activity without
 * extras, and a view intent for the download_url resource.
 */
package com.talbetec.takeaway.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.talbetec.takeaway.PointMealActivity;
import com.talbetec.takeaway.R;
import com.talbetec.takeaway.StoreDetailActivity;
import com.telvinor.domain.Store;

public class PageUtils {

	/**
	 * 启动商家电话
	 * 
	 * @param context
	 * @param phoneNum
	 */
	public static void call(Context context, String phoneNum) {
		// ACTION_DIAL only opens the dialer with the number filled in; the user still places the
		// call.
		Intent in = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNum));
		context.startActivity(in);
	}
	
	/**
	 * 跳转商家详情页面
	 * 
	 * @param context
	 * @param store
	 */
	public static void startStoreDetailActivity(Context context, Store store) {
		Intent in = new Intent(context, StoreDetailActivity.class);
		in.putExtra("store", store);
		context.startActivity(in);
	}
	
	/**
	 * 跳转下单页面
	 * 
	 * @param context
	 * @param store
	 */
	public static void startPointMealActivity(Context context, Store store, String TAG) {
		Intent in = new Intent(context, PointMealActivity.class);
		in.putExtra("store", store);
		// TAG is used as both key and value, so the receiving activity can tell callers apart by
		// checking which extra key is present.
		in.putExtra(TAG, TAG);
		context.startActivity(in);
	}
	
	/**
	 * 启动无参Activity
	 * 
	 * @param context
	 * @param activity
	 */
	public static void startActivity(Context context, Class<? extends Activity> activity) {
		Intent in = new Intent(context, activity);
		context.startActivity(in);
	}

	public static void startDownload(Context context) {
		Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.download_url)));
		context.startActivity(in);
	}
}
