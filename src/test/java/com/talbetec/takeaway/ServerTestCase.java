package com.talbetec.takeaway;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import takeaway.server.StubServer;

/**
 * Base of the tests that reach the replacement server: starts it once (before NetWorkAPIUrl loads, so the
 * app points at it), reloads its seed before each test and runs the app's AsyncTasks in line, so that a
 * test sees their results after {@link #idle()}.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestCase {
	protected StubServer server;

	@Before
	public void startServer() {
		server = StubServer.startShared();
		server.reset();
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
	}

	/** Runs what the main thread has queued, the results of the app's tasks among them. */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Creates, starts and resumes the activity that {@code from} started last, as the system would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		try {
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}
}
