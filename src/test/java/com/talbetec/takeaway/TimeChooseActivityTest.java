/*
 * Checks that the manifest declares TimeChooseActivity and that, once started, it shows its time
 * panel with a WheelView for the hours.
 */
package com.talbetec.takeaway;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.wheel.test.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TimeChooseActivityTest {

	@Test
	public void opensFromTheManifestWithTheTimeWheel() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, TimeChooseActivity.class);
		// resolveActivityInfo returns null when the manifest has no matching entry, so this fails
		// before the activity is built.
		assertNotNull(intent.resolveActivityInfo(app.getPackageManager(), 0));
		TimeChooseActivity activity = Robolectric.buildActivity(TimeChooseActivity.class, intent).setup().get();
		assertTrue(activity.findViewById(R.id.linear_time).isShown());
		assertTrue(activity.findViewById(R.id.wv_hours) instanceof WheelView);
	}
}
