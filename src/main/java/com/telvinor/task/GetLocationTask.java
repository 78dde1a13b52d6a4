/*
 * Collects a location from GPS, network and a station lookup for a fixed wait, then reports one
 * Location to the caller's handler as NEW_LOCATION_MESSAGE. onPreExecute registers the GPS and
 * network listeners, and doInBackground asks locationHandler to start GetLocationByStation and
 * then sleeps waitTime seconds. The first GPS fix is sent at once and cancels the task, so
 * onCancelled removes the listeners and child tasks. Otherwise onPostExecute runs after the wait
 * and sends the newest network fix, else the station result, else wifiLocation. Both endings clear
 * context, handler and manager, so each instance serves one request.
 */
package com.telvinor.task;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 *
 * 定位任务 如果gps定位失败,则在超时时返回网络定位,否则返回基站或wifi定位
 */
public class GetLocationTask extends AsyncTask<String, String, String> {
	/**
	 * The what of the single result message sent to the caller's handler. Its obj holds the chosen
	 * Location, which may be null.
	 */
	public static final int NEW_LOCATION_MESSAGE = 360;
	
	public static final int GET_WIFI_LOCATION = 365;
	public static final int GET_TOWER_LOCATION = 366;
	
	private Handler handler;
	private int waitTime;
	private LocationManager manager;
	private LocationListener gpsListener;
	private LocationListener networkListener;
	private Location currentLocation;
	private boolean hasLocationGot = false;
	private AsyncTask<Void, Void, Location> wifiTask;
	private AsyncTask<Void, Void, Location> towerTask;
	private Context context;
	private Location wifiLocation;
	private Location towerLocation;
	
	/**
	 * 定位handler,处理不同的message
	 */
	private Handler locationHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// wifi定位请求也交给基站定位处理
			case GET_WIFI_LOCATION:
			case GET_TOWER_LOCATION:
				// Both request codes start a station lookup. The reference is kept so that
				// removeListener can cancel the lookup if it is still running.
				towerTask = new GetLocationByStation(context, locationHandler).execute();
				break;
			// 基站定位结果
			case GetLocationByStation.STATION_LOCATION_MESSAGE:
				// Stored even when null, which overwrites any earlier value. onPostExecute uses it
				// only when no network fix has arrived.
				towerLocation = (Location) msg.obj;
				if (towerLocation != null) {
					Log.i("adapter", towerLocation.getLatitude() + "...tower..." + towerLocation.getLongitude());
				}
				break;
			default:
				break;
			}
		}
	};
	/**
	 * 高德默认定位监听
	 */
	private LocationListener gdLocationListener = new LocationListener() {
		
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			
		}
		
		@Override
		public void onProviderEnabled(String provider) {
			
		}
		
		@Override
		public void onProviderDisabled(String provider) {
		}
		
		@Override
		public void onLocationChanged(Location location) {
			Log.i("adapter", location.getLatitude() + "..gd.." + location.getLongitude());
			towerLocation = location;
		}
	};
	
	public GetLocationTask(Context context, Handler handler, LocationManager manager, int waitTime) {
		this.handler = handler;
		this.manager = manager;
		this.waitTime = waitTime;
		this.context = context;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		Log.i("adapter", "request listener");
		requestListener();
	}
	
	@Override
	protected String doInBackground(String... params) {
		Log.i("adapter", params[0] + "in background");
		// The station task is started through locationHandler rather than from this background
		// thread. locationHandler was created on the thread that constructed this task, so execute
		// runs on that thread's looper.
		locationHandler.sendEmptyMessage(GET_TOWER_LOCATION);
		try {
			// waitTime is in seconds; for example, 15 sleeps 15000 ms. cancel(true) after a GPS
			// fix interrupts this sleep and ends the wait early.
			Thread.sleep(waitTime * 1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 开启gps,网络定位
	 */
	private void requestListener() {
		
		gpsListener = new MyLocationListener();
		networkListener = new MyLocationListener();
		
		if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			// Asks for updates at most every 100 s (100 * 1000 ms) or after 1000 m of movement. A
			// provider that is disabled at this moment is never registered.
			manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 100 * 1000, 1000, networkListener);
		}
		if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 100 * 1000, 1000, gpsListener);
		}
		
	}
	
	/**
	 * 开启了gps,网络定位的监听事件
	 * 
	 *
	 */
	private class MyLocationListener implements LocationListener {
		
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			
		}
		
		@Override
		public void onProviderEnabled(String provider) {
			
		}
		
		@Override
		public void onProviderDisabled(String provider) {
			
		}
		
		@Override
		public void onLocationChanged(Location location) {
			Log.i("adapter", "getlocation task get location");
			getLocation(location);
		}
		
	}
	
	/**
	 * GPS和网络定位接到定位后就会进入这个方法
	 * 
	 * @param location
	 */
	private synchronized void getLocation(Location location) {
		// Only a GPS fix ends the task early. It is sent at once, and cancel(true) leads to
		// onCancelled instead of onPostExecute. Network fixes only replace currentLocation, so the
		// last one received wins at timeout.
		if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
			hasLocationGot = true;
			currentLocation = location;
			Message msg = this.handler.obtainMessage();
			msg.what = NEW_LOCATION_MESSAGE;
			msg.obj = currentLocation;
			handler.sendMessage(msg);
			this.cancel(true);
		} else {
			currentLocation = location;
		}
	}
	
	/**
	 * 删除监听
	 */
	@Override
	protected void onCancelled() {
		super.onCancelled();
		Log.i("adapter", "remove listener because gps get");
		removeListener();
		context = null;
		handler = null;
		manager = null;
		try {
			this.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 移除定位监听,但是并没有释放引用
	 */
	private void removeListener() {
		// Both listeners are always created together in requestListener before either is
		// registered, so checking both is enough to remove them.
		if (networkListener != null && gpsListener != null) {
			manager.removeUpdates(gpsListener);
			manager.removeUpdates(networkListener);
		}
		if (wifiTask != null) {
			wifiTask.cancel(true);
			wifiTask = null;
		}
		if (towerTask != null)
			towerTask.cancel(true);
	}
	
	/**
	 * 定位结束,返回定位
	 */
	@Override
	protected void onPostExecute(String result) {
		removeListener();
		Log.i("adapter", "in onPost");
		super.onPostExecute(result);
		if (!hasLocationGot) {
			Log.i("adapter", "gps fail");
			// Priority at timeout is a network fix, then the station result, then wifiLocation. If
			// all three are null, the message carries null.
			if (currentLocation == null && towerLocation != null) {
				currentLocation = towerLocation;
			} else if (currentLocation == null && towerLocation == null &&wifiLocation != null){
				currentLocation = wifiLocation;
			}
			
			Message msg = this.handler.obtainMessage();
			msg.what = NEW_LOCATION_MESSAGE;
			msg.obj = currentLocation;
			handler.sendMessage(msg);
			
		}
		
		// Releases the caller's objects once the result has been sent.
		context = null;
		handler = null;
		manager = null;
		
	}
}
