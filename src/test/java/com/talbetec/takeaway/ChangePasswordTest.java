/*
 * Checks the change-password screen against the test server with the demo customer logged in
 * before every test. `commit` fills the old, new and confirm fields and submits, waiting for the
 * server's answer. One test changes the password from the More tab and proves it by logging in
 * again with the new one. The other feeds invalid entries into one screen and expects a toast for
 * each, with the stored password unchanged.
 */
package com.talbetec.takeaway;

import static com.talbetec.takeaway.LoginTest.login;
import static com.talbetec.takeaway.LoginTest.loginDemo;
import static com.talbetec.takeaway.LoginTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talbetec.takeaway.utils.SharedPreferenceUtils;
import com.telvinor.api.TakeAway;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ChangePasswordTest extends ServerTestCase {

	@Before
	public void loggedIn() {
		loginDemo();
	}

	/**
	 * Typing all three fields before the click matters: the activity reads them only when commit
	 * is pressed. `idle` then lets the server reply and the resulting toast or finish happen.
	 */
	private static void commit(ChangePasswordActivity a, String old, String password, String confirm) {
		type(a, R.id.et_old_password, old);
		type(a, R.id.et_new_password, password);
		type(a, R.id.et_new_password_confirm, confirm);
		a.findViewById(R.id.btn_commit).performClick();
		idle();
	}

	@Test
	public void newPasswordIsSavedForTheUser() {
		WelraDorActivity main = MoreTest.openMoreTab().get();
		main.findViewById(R.id.tv_change_password).performClick();
		ChangePasswordActivity a = next(main);
		commit(a, "123456", "abcdef", "abcdef");
		assertEquals(a.getString(R.string.commit_success), ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
		// After the change the user saved in preferences carries no password.
		assertNull(SharedPreferenceUtils.getUser(a).getPassword());

		// Logging out and back in with "abcdef" shows the server took the new password; a
		// finishing login screen means success.
		TakeAway.getInstance(a).logout();
		LoginActivity login = login(Robolectric.buildActivity(LoginActivity.class).setup().get(),
				"demo@example.com", "abcdef");
		assertTrue(login.isFinishing());
	}

	@Test
	public void checksFieldsAndOldPassword() throws Exception {
		ChangePasswordActivity a = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
		// Each row holds the old, new and confirm passwords and the string the toast must show: an
		// old password of 5 characters, a new one of 5, a confirm that differs, a new one equal to
		// the old, and a wrong old one.
		Object[][] tries = {
				{ "12345", "abcdef", "abcdef", R.string.input_password },
				{ "123456", "abcde", "abcde", R.string.input_new_password },
				{ "123456", "abcdef", "abcdeg", R.string.confirm_new_password_error },
				{ "123456", "123456", "123456", R.string.new_old_same },
				{ "654321", "abcdef", "abcdef", R.string.old_password_error } };
		for (Object[] t : tries) {
			commit(a, (String) t[0], (String) t[1], (String) t[2]);
			// The message "old/new" names the row that failed.
			assertEquals(t[0] + "/" + t[1], a.getString((Integer) t[3]), ShadowToast.getTextOfLatestToast());
		}
		// No try closes the screen, and the old password still logs in as user 1, so none of them
		// changed it.
		assertFalse(a.isFinishing());
		assertEquals(1, TakeAway.getInstance(a).userLogin("demo@example.com", "123456").getId());
	}
}
