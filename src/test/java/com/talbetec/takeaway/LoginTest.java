/*
 * Tests of logging in, plus helpers that other test classes reuse. type fills a text field, and
 * the two login overloads fill in the account and password and press login, either on a given page
 * or on one opened from the main screen. loginDemo logs the seeded customer in on a page of its
 * own. The tests check that a login survives a restart through saved preferences without storing
 * the password. They also check that a user answer without a mobile number gives state 2, and that
 * bad input or wrong accounts each give their toast and leave nobody logged in.
 */
package com.talbetec.takeaway;

import static com.talbetec.takeaway.MoreTest.comeBack;
import static com.talbetec.takeaway.MoreTest.openMoreTab;
import static com.talbetec.takeaway.MoreTest.visibility;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.talbetec.takeaway.utils.SharedPreferenceUtils;
import com.telvinor.api.JsonToDomainUtils;
import com.telvinor.api.TakeAway;
import com.telvinor.domain.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends ServerTestCase {

	static void type(Activity a, int id, String value) {
		((EditText) a.findViewById(id)).setText(value);
	}

	/** Types the account and password and presses login; returns the page. */
	static LoginActivity login(LoginActivity login, String account, String password) {
		type(login, R.id.et_account, account);
		type(login, R.id.et_password, password);
		login.findViewById(R.id.btn_login).performClick();
		// Idling lets the login reply reach the page before the caller checks toasts or whether
		// the page is finishing.
		idle();
		return login;
	}

	/** Opens the login page from the more tab and logs in. */
	static LoginActivity login(WelraDorActivity main, String account, String password) {
		main.findViewById(R.id.tv_login).performClick();
		// The cast holds because the test expects the main screen's login entry to start
		// LoginActivity when nobody is logged in.
		return login((LoginActivity) next(main), account, password);
	}

	/** Logs the seeded customer in on a login page of its own. */
	static void loginDemo() {
		login(Robolectric.buildActivity(LoginActivity.class).setup().get(), "demo@example.com", "123456");
	}

	@Test
	public void rightAccountLogsInAndIsRememberedAcrossStarts() {
		ActivityController<WelraDorActivity> main = openMoreTab();
		// Typed with spaces and capitals: the page trims and lower-cases the account.
		LoginActivity login = login(main.get(), " Demo@Example.com ", "123456");
		assertTrue(login.isFinishing());
		// comeBack pauses and resumes the main screen so that the more tab redraws with the
		// logged-in user.
		comeBack(main);
		assertLoggedInLook(main.get());

		// The next start of the app: a new process, so only what was saved remains.
		TakeAway.getInstance(RuntimeEnvironment.getApplication()).logout();
		// A fresh main screen must show the logged-in look from saved preferences alone, since the
		// API singleton was logged out.
		WelraDorActivity again = openMoreTab().get();
		assertLoggedInLook(again);
		again.findViewById(R.id.tv_logout).performClick();
		again.findViewById(R.id.tv_login).performClick();
		LoginActivity next = next(again);
		// After logout, the login page still fills in the last account, in its trimmed and
		// lower-cased form.
		assertEquals("demo@example.com", text(next, R.id.et_account));
	}

	@Test
	public void loginKeepsNoPasswordOnTheDevice() {
		loginDemo();
		assertTrue(SharedPreferenceUtils.isLogin(RuntimeEnvironment.getApplication()));
		// No value in the preferences file named default may equal the password.
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("default", Context.MODE_PRIVATE).getAll().containsValue("123456"));
	}

	@Test
	public void answerWithoutMobileNumberGivesAUserStillToBind() throws Exception {
		// the server leaves the field out for an account that has no mobile number yet
		User user = JsonToDomainUtils.jsonToUser("{\"data\":{\"id\":2,\"email\":\"old@example.com\",\"lastName\":\"王\"}}",
				"old@example.com", "123456");
		assertEquals(2, user.getState());
		assertNull(user.getMobilePhoneNumber());
	}

	private static void assertLoggedInLook(WelraDorActivity a) {
		assertEquals("demo@example.com", text(a, R.id.tv_user_email));
		assertEquals(a.getString(R.string.individual_center), text(a, R.id.tv_login));
		assertEquals(View.VISIBLE, visibility(a, R.id.tv_logout));
		assertEquals(View.VISIBLE, visibility(a, R.id.my_score));
		assertEquals(View.VISIBLE, visibility(a, R.id.change_password));
	}

	@Test
	public void refusesBadInputAndWrongAccounts() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Each row holds an account, a password and the string resource of the expected toast. The
		// rows cover an empty account, a non-email account, a five-character password, a wrong
		// password and an unknown account.
		Object[][] tries = {
				{ "", "123456", R.string.input_account },
				{ "demo", "123456", R.string.input_email },
				{ "demo@example.com", "12345", R.string.input_password },
				{ "demo@example.com", "654321", R.string.login_info_error },
				{ "nobody@example.com", "123456", R.string.login_info_error } };
		for (Object[] t : tries) {
			login(login, (String) t[0], (String) t[1]);
			// The message names the failing account/password pair when an assertion fails.
			assertEquals(t[0] + "/" + t[1], login.getString((Integer) t[2]), ShadowToast.getTextOfLatestToast());
			assertFalse(login.isFinishing());
		}
		// After all five tries, neither the saved flag nor the API reports a login.
		assertFalse(SharedPreferenceUtils.isLogin(login));
		assertFalse(TakeAway.getInstance(login).isLogin());
	}
}
