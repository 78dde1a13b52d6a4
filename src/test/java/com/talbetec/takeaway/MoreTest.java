/*
 * Tests of the main screen's more tab, plus helpers shared with other tests. openMoreTab builds
 * the main screen, idles, clicks the more tab and idles again. comeBack pauses and resumes the
 * screen, and visibility reads a view's visibility. The tests cover the logged-out look after
 * logout, the points shown for the logged-in customer, the version check driven by server
 * metadata, and the terms and help pages.
 */
package com.talbetec.takeaway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.talbetec.takeaway.utils.SharedPreferenceUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MoreTest extends ServerTestCase {

	/** The main screen with the more tab shown. */
	static ActivityController<WelraDorActivity> openMoreTab() {
		ActivityController<WelraDorActivity> main = Robolectric.buildActivity(WelraDorActivity.class).setup();
		// The first idle lets work started during creation finish before the tab switch; the
		// second lets the tab's own loading finish.
		idle();
		main.get().findViewById(R.id.rb_more).performClick();
		idle();
		return main;
	}

	/** Back from another screen: the more tab resumes. */
	static void comeBack(ActivityController<WelraDorActivity> main) {
		main.pause().resume();
		idle();
	}

	static int visibility(android.app.Activity a, int id) {
		return a.findViewById(id).getVisibility();
	}

	@Test
	public void logoutReturnsToLoggedOutLook() {
		LoginTest.loginDemo();
		// The customer logs in before the screen is built, so the tab opens already in the
		// logged-in look.
		WelraDorActivity a = openMoreTab().get();
		assertEquals(View.VISIBLE, visibility(a, R.id.tv_logout));

		a.findViewById(R.id.tv_logout).performClick();

		assertEquals(a.getString(R.string.login_or_registe), text(a, R.id.tv_login));
		// The email view is emptied rather than hidden.
		assertEquals("", text(a, R.id.tv_user_email));
		assertEquals(View.GONE, visibility(a, R.id.tv_logout));
		assertEquals(View.GONE, visibility(a, R.id.my_score));
		assertEquals(View.GONE, visibility(a, R.id.change_password));
		assertTrue(!SharedPreferenceUtils.isLogin(a));
		a.findViewById(R.id.tv_login).performClick();
		// With nobody logged in, the same entry now starts LoginActivity.
		assertEquals(LoginActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void myScoreShowsServerPointsAndOpensPointsPage() {
		LoginTest.loginDemo();
		WelraDorActivity a = openMoreTab().get();
		// The score view shows the points the test server reports for the seeded customer.
		assertEquals("120", text(a, R.id.tv_score));

		a.findViewById(R.id.my_score).performClick();
		IntegralActivity points = next(a);
		assertTrue(!points.isFinishing());
	}

	@Test
	public void versionCheckSaysLatestOrOffersUpdate() {
		WelraDorActivity a = openMoreTab().get();
		a.findViewById(R.id.tv_version).performClick();
		idle();
		assertEquals(a.getString(R.string.using_new_version), ShadowToast.getTextOfLatestToast());

		// Raising the server's client version metadata to 1.1 makes the same check find a newer
		// version, so it shows a dialog instead of a toast.
		server.setMetadata("ANDROID_CLIENT_VERSION", "1.1");
		a.findViewById(R.id.tv_version).performClick();
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(a.getString(R.string.get_new_version), shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void termsShowBundledPageAndHelpHasBackButton() throws Exception {
		// The help pages were seen on the first run.
		SharedPreferenceUtils.setFirstTime(RuntimeEnvironment.getApplication());
		WelraDorActivity a = openMoreTab().get();

		a.findViewById(R.id.tv_compact).performClick();
		CompactActivity terms = next(a);
		WebView wv = (WebView) terms.findViewById(R.id.wv_compact);
		// The terms page loads from the app's asset folder; the next line confirms that the asset
		// exists.
		assertEquals("file:///android_asset/service_compact.htm", shadowOf(wv).getLastLoadedUrl());
		assertNotNull(terms.getAssets().open("service_compact.htm"));

		a.findViewById(R.id.tv_help).performClick();
		HelpActivity help = next(a);
		assertEquals(a.getString(R.string.help), text(help, R.id.tv_navigation_title));
		Button back = (Button) help.findViewById(R.id.btn_navigation_left);
		assertEquals(View.VISIBLE, back.getVisibility());
		back.performClick();
		assertTrue(help.isFinishing());
	}
}
