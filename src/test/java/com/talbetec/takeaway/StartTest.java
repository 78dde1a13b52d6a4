/*
 * Drives the app's first screens through their timing and lifecycle. The splash is stepped through
 * the paused main looper's clock, the help pager is moved page by page, and the main screen's tabs
 * are switched and checked against the fragment in R.id.content. The cart badge is checked after
 * cart rows are written straight to the database, and the version dialog after the server's
 * metadata is changed. Main screens started by startMain are kept in main so closeMain can destroy
 * them.
 */
package com.talbetec.takeaway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talbetec.takeaway.db.CartDao;
import com.talbetec.takeaway.utils.SharedPreferenceUtils;
import com.talbetec.takeaway.widget.PageIndicator;
import com.telvinor.api.TakeAway;
import com.telvinor.domain.Dishes;
import com.telvinor.domain.Store;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The start: splash, help pages, the main screen's tabs, cart badge and version check. */
public class StartTest extends ServerTestCase {

	/**
	 * Set by startMain and cleared by closeMain. It may be null when a test never opened the main
	 * screen.
	 */
	private ActivityController<WelraDorActivity> main;

	@After
	public void closeMain() {
		// WelraDorActivity.onDestroy uninstalls the MainHandler singleton that its onCreate set up.
		if (main != null) {
			// Pause, stop, destroy is the order the system uses. Destroying skips no step that the
			// activity's lifecycle code expects.
			main.pause().stop().destroy();
			main = null;
		}
	}

	@Test
	public void splashShowsTwoSecondsThenHelpOnFirstRun() {
		LoadingActivity splash = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		// A Back press during the splash must neither finish it nor start the next screen early.
		splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// This advances the looper's clock without sleeping. 1999 ms, then 1 ms more, puts the
		// launch exactly at the 2000 ms mark.
		shadowOf(Looper.getMainLooper()).idleFor(1999, TimeUnit.MILLISECONDS);
		assertFalse(splash.isFinishing());
		assertNull(shadowOf(splash).getNextStartedActivity());

		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.MILLISECONDS);
		HelpActivity help = next(splash);
		assertTrue(splash.isFinishing());
		// On the first run the help is shown from the splash with its navigation bar hidden.
		assertEquals(View.GONE, help.findViewById(R.id.navigation).getVisibility());
	}

	@Test
	public void helpPagesSwipeWithDotsAndStartEntersMainOnLaterStarts() {
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		ViewPager pager = (ViewPager) help.findViewById(R.id.vPager);
		PageIndicator dots = (PageIndicator) help.findViewById(R.id.page_indicator_other);
		assertEquals(3, dots.getChildCount());
		assertDot(dots, 0);
		// Passing false skips the smooth scroll, so the page and its dot change at once.
		pager.setCurrentItem(1, false);
		assertDot(dots, 1);
		pager.setCurrentItem(2, false);
		assertDot(dots, 2);

		TextView start = shownStartButton(pager);
		assertEquals(help.getString(R.string.letus_start), start.getText().toString());
		start.performClick();
		assertTrue(help.isFinishing());
		assertStarted(help, WelraDorActivity.class);

		// The help has now been finished once, so this second splash opens the main screen after
		// its two seconds instead of the help.
		LoadingActivity splash = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
		assertStarted(splash, WelraDorActivity.class);
	}

	@Test
	public void tabsSwitchFragments() {
		WelraDorActivity activity = startMain();
		assertContent(activity, ReservationActivity.class);
		activity.findViewById(R.id.rb_cart).performClick();
		// The fragment swap is committed through the main looper. idle() runs it before the check.
		idle();
		assertContent(activity, CartActivity.class);
		activity.findViewById(R.id.rb_order).performClick();
		idle();
		assertContent(activity, OrderActivity.class);
		activity.findViewById(R.id.rb_more).performClick();
		idle();
		assertContent(activity, MoreActivity.class);
		activity.findViewById(R.id.rb_reservation).performClick();
		idle();
		assertContent(activity, ReservationActivity.class);
	}

	@Test
	public void eachInstallGetsAClientTokenOfItsOwn() {
		Context app = RuntimeEnvironment.getApplication();
		String[] tokens = new String[2];
		for (int i = 0; i < 2; i++) {
			// the first start of the app on one device, then on another
			app.getSharedPreferences("default", Context.MODE_PRIVATE).edit().clear().commit();
			// create() alone is enough to make the token. destroy() then undoes what onCreate
			// installed.
			Robolectric.buildActivity(WelraDorActivity.class).create().destroy();
			tokens[i] = SharedPreferenceUtils.getMobileToken(app);
		}
		assertNotNull(tokens[0]);
		// The two tokens must differ, since each cleared start stands for a separate install.
		assertFalse(tokens[0].equals(tokens[1]));
	}

	@Test
	public void cartBadgeShowsCartCountAndHidesAtZero() {
		WelraDorActivity activity = startMain();
		TextView badge = (TextView) activity.findViewById(R.id.tv_cartcount);
		assertEquals(View.GONE, badge.getVisibility());

		// Away from the reservation tab (each resume there waits out a 10 s location request), dishes go
		// into the cart as the menu (one unit a tap) and the dish detail (its count) put them.
		activity.findViewById(R.id.rb_more).performClick();
		idle();
		SQLiteDatabase db = ((TakeAwayApplication) activity.getApplication()).getDatabase();
		Store store = new Store(1, "老王家常菜");
		Dishes chicken = new Dishes("宫保鸡丁", 1001, 22f, 1);
		CartDao.save(db, chicken, store);
		// Two saves of one unit each give chicken a count of 2. tofu is saved with its count of 3,
		// so the badge should read 2 + 3 = 5.
		CartDao.save(db, chicken, store);
		Dishes tofu = new Dishes("麻婆豆腐", 1003, 16f, 1);
		tofu.setCount(3);
		CartDao.saveDishes(db, tofu, store);
		// The badge is only refreshed on resume, so the controller takes the screen through pause
		// and resume after the database changes.
		main.pause().resume();
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("5", badge.getText().toString());

		// With no rows left the count is 0, and the badge hides instead of showing "0".
		CartDao.deleteAll(db);
		main.pause().resume();
		assertEquals(View.GONE, badge.getVisibility());
	}

	@Test
	public void versionCheckOffersUpdateOnlyWhenServerVersionDiffers() {
		// A fresh app process: no API client yet, so the check's task makes it on its worker thread.
		ReflectionHelpers.setStaticField(TakeAway.class, "takeAway", null);
		String level = RuntimeEnvironment.getApplication().getString(R.string.soft_level);
		// The server version is soft_level with ".1" appended, so it differs from the app's
		// version and the update dialog should appear. The second half sets the two equal.
		server.setMetadata("ANDROID_CLIENT_VERSION", level + ".1");
		WelraDorActivity activity = startMain();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.get_new_version), shadowOf(dialog).getMessage().toString());
		dialog.dismiss();
		// closeMain destroys this screen before the second start, so only one main screen and one
		// MainHandler exist at a time.
		closeMain();

		// This clears the latest dialog Robolectric remembers, so the null check sees only what
		// the second start shows.
		ShadowAlertDialog.reset();
		server.setMetadata("ANDROID_CLIENT_VERSION", level);
		startMain();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	private WelraDorActivity startMain() {
		main = Robolectric.buildActivity(WelraDorActivity.class).setup();
		// Runs the main-thread work posted during setup, such as the results of the version
		// check's task.
		idle();
		return main.get();
	}

	private static void assertContent(WelraDorActivity activity, Class<?> fragment) {
		// Throws NullPointerException if no fragment sits in R.id.content yet.
		assertEquals(fragment, activity.getSupportFragmentManager().findFragmentById(R.id.content).getClass());
	}

	private static void assertStarted(Activity from, Class<? extends Activity> type) {
		// This removes the latest launch from the activity's list, so each launch can be asserted
		// only once.
		assertEquals(type.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
	}

	/** The dots follow the page: only the current one is selected. */
	private static void assertDot(PageIndicator dots, int page) {
		for (int i = 0; i < dots.getChildCount(); i++) {
			assertEquals("dot " + i, i == page, dots.getChildAt(i).isSelected());
		}
	}

	/** Every page holds a btn_start; only the last page shows it. */
	private static TextView shownStartButton(ViewGroup pager) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			// Every page holds a btn_start, so findViewById does not return null here. isShown()
			// is true only when the button and all its parents are visible.
			View button = pager.getChildAt(i).findViewById(R.id.btn_start);
			if (button.isShown()) {
				return (TextView) button;
			}
		}
		throw new AssertionError("no start button shows");
	}
}
