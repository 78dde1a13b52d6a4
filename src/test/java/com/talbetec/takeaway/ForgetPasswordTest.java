/*
 * Tests of the forgotten-password page, opened from the login page's button before each test. A
 * known mobile number resets the password, after which the old password fails. A number that is
 * too short or not registered is refused with a toast. The commit helper types the number, presses
 * commit and idles so the reply is handled before the assertions.
 */
package com.talbetec.takeaway;

import static com.talbetec.takeaway.LoginTest.login;
import static com.talbetec.takeaway.LoginTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;


import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ForgetPasswordTest extends ServerTestCase {
	private LoginActivity login;
	private ForgetPasswordActivity page;

	@Before
	public void openFromLogin() {
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.btn_get_password).performClick();
		page = next(login);
	}

	private void commit(String mobile) {
		type(page, R.id.et_account, mobile);
		page.findViewById(R.id.btn_commit).performClick();
		idle();
	}

	@Test
	public void resetsPasswordByMobileNumber() {
		commit("13800000000");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(page.getString(R.string.password_reset_success), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(page.isFinishing());

		// After the reset, the seeded password no longer logs in, so the login page shows its
		// wrong-info toast.
		login(login, "demo@example.com", "123456");
		assertEquals(login.getString(R.string.login_info_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refusesShortAndUnknownNumbers() {
		// Ten digits is one fewer than the valid number, so the page asks for a phone number
		// again.
		commit("1380000000");
		assertEquals(page.getString(R.string.input_phonenumber), ShadowToast.getTextOfLatestToast());
		// Eleven digits but unknown to the server, so the toast says the number is not registered
		// and the page stays open.
		commit("13912345678");
		assertEquals(page.getString(R.string.mobilephonenumber_not_registe), ShadowToast.getTextOfLatestToast());
		assertFalse(page.isFinishing());
	}
}
