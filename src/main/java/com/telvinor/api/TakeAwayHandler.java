package com.telvinor.api;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.telvinor.listener.GetLocationListener;
import com.telvinor.task.GetLocationTask;

public class TakeAwayHandler extends Handler {

	private GetLocationListener getLocationListener;
	
	/**
	 * Bound to the main looper: TakeAway, which makes this handler, may first be asked for on a
	 * task's worker thread (WelraDorActivity's version check), which has no looper.
	 */
	public TakeAwayHandler() {
		super(Looper.getMainLooper());
	}
	
	public void setGetLocationListener(GetLocationListener getLocationListener) {
		this.getLocationListener = getLocationListener;
	}
	
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		// Only NEW_LOCATION_MESSAGE is handled, and every other code is ignored.
		switch (msg.what) {
		// location obtained
		case GetLocationTask.NEW_LOCATION_MESSAGE:
			// For NEW_LOCATION_MESSAGE, obj must be a Location. The listener from setGetLocationListener must
			// already be set, because it is called with no null check.
			Location loc = (Location) msg.obj;
			getLocationListener.onGetLocationSuccess(loc);
			break;

		default:
			break;
		}
	}
}
