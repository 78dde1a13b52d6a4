/*
 * Reads the network provider's last known location on a background thread and passes it to the
 * given handler on the main thread. No fresh fix is requested, so the result is whatever the
 * system has cached, or null when it has none. The handler tells this result apart from its other
 * messages by the what code.
 */
package com.telvinor.task;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

/**
 *
 * 基站/wifi定位: 取系统网络定位的位置, 以消息370交给handler (结果可能为null)
 */
public class GetLocationByStation extends AsyncTask<Void, Void, Location> {
	static final int STATION_LOCATION_MESSAGE = 370;

	private Context context;
	private Handler handler;

	public GetLocationByStation(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	@Override
	protected Location doInBackground(Void... params) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	}

	@Override
	protected void onPostExecute(Location result) {
		Message msg = handler.obtainMessage();
		msg.what = STATION_LOCATION_MESSAGE;
		msg.obj = result;
		handler.sendMessage(msg);
	}
}
