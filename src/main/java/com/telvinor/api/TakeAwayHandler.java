package com.telvinor.api;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.telvinor.listener.GetLocationListener;

public class TakeAwayHandler extends Handler {

	private GetLocationListener getLocationListener;
	
	/**
	 * Bound to the main looper: TakeAway, which makes this handler, may first be asked for on a
	 * task's worker thread (WelraDorActivity's version check), which has no looper.
	 */
	public TakeAwayHandler() {
		super(Looper.getMainLooper());
	}
	
	public void setGetLocationHandler(GetLocationListener getLocationListener) {
		this.getLocationListener = getLocationListener;
	}
	
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		// Only what 360 is handled, and every other code is ignored.
		switch (msg.what) {
		// location obtained
		case 360:
			// For what 360, obj must be a Location. The listener from setGetLocationHandler must
			// already be set, because it is called with no null check.
			Location loc = (Location) msg.obj;
			getLocationListener.onGetLocationSuccess(loc);
			break;

		default:
			break;
		}
	}
}
