/*
 * Callback that receives one Location when a location lookup succeeds.
 */
package com.telvinor.listener;

import android.location.Location;

public interface GetLocationListener {
	void onGetLocationSuccess(Location location);
}
