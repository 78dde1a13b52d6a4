/*
 * Base class for the Robolectric tests that run the app against StubServer. Its @Before brings the
 * server, the task executor, the clock and the login state back to one starting point, and its
 * @After restores the time zone. Subclasses use its helpers to drain the main looper, read views
 * and follow launched activities.
 */
package com.talbetec.takeaway;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.talbetec.takeaway.handler.MainHandler;
import com.telvinor.api.TakeAway;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

import takeaway.server.StubServer;

/**
 * Base of the tests that reach the replacement server: starts it once (before NetWorkAPIUrl loads, so the
 * app points at it), reloads its seed before each test and runs the app's AsyncTasks in line, so that a
 * test sees their results after {@link #idle()}. The app and the server read the clock in the default time
 * zone, which is set so that it is 12:00 there, whenever the tests run; a test may set another. The app's
 * singletons outlive a test: each test starts logged out, with no main screen bound to MainHandler.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestCase {
	protected StubServer server;
	private TimeZone zone;

	@Before
	public void startServer() {
		// This runs before every test. The reset that follows drops the orders, verification codes
		// and comments an earlier test left, so no test depends on the order the tests run in.
		server = StubServer.startShared();
		server.reset();
		// Each AsyncTask's background work now runs on the calling thread. Its results are still
		// posted to the main looper, which is why tests call idle().
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		zone = TimeZone.getDefault();
		// The offset is 12 h minus the current UTC time of day, cut to whole minutes. At 08:30:45
		// UTC, 30645000 ms cuts to 30600000 ms (08:30), so the offset is 43200000 − 30600000 =
		// +3:30 and local time reads 12:00:45. At 20:00 UTC the offset is −8:00.
		TimeZone.setDefault(new SimpleTimeZone((int) (12 * 3600000L - System.currentTimeMillis() % 86400000L / 60000 * 60000), "12:00"));
		TakeAway.getInstance(RuntimeEnvironment.getApplication()).logout();
		if (MainHandler.getInstance() != null) {
			MainHandler.getInstance().uninstall();
		}
	}

	@After
	public void restoreTimeZone() {
		// Gives back the zone saved in startServer, so a zone set here or by a test does not reach
		// later test classes.
		TimeZone.setDefault(zone);
	}

	/** Runs what the main thread has queued, the results of the app's tasks among them. */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The app's cart database. */
	static SQLiteDatabase db() {
		return ((TakeAwayApplication) RuntimeEnvironment.getApplication()).getDatabase();
	}

	/**
	 * Throws ClassCastException if the view with that id is not a TextView, and
	 * NullPointerException if parent holds no such id.
	 */
	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	/** Creates, starts and resumes the activity that {@code from} started last, as the system would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(Activity from) {
		// Robolectric removes the latest launch from its list, so a second call returns the launch
		// before it. When nothing was started, intent is null and the next line throws
		// NullPointerException.
		Intent intent = shadowOf(from).getNextStartedActivity();
		try {
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			// setup() takes the activity through create, start, post-create and resume and makes
			// it visible. Building it with the launch intent keeps its extras and makes
			// child.getIntent() the intent the parent started.
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}
}
