/*
 * Starts the application declared in the manifest and checks that its database is open with both
 * the cart and store tables present.
 */
package com.talbetec.takeaway;

import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TakeAwayApplicationTest {

	@Test
	public void applicationFromManifestOpensCartDatabase() {
		TakeAwayApplication app = (TakeAwayApplication) RuntimeEnvironment.getApplication();
		Cursor cursor = app.getDatabase().rawQuery("SELECT name FROM sqlite_master WHERE name IN ('cart', 'store')", null);
		try {
			assertTrue(app.getDatabase().isOpen());
			// The query names only the two tables, so a count of 2 means both exist.
			assertTrue(cursor.getCount() == 2);
		} finally {
			cursor.close();
		}
	}
}
