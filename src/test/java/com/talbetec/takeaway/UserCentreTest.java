/*
 * Checks the user centre of the logged-in demo account. The first test edits the names and sex,
 * then confirms that both the saved user and a fresh login return the new values. The second test
 * checks the toasts that refuse an unchanged form or a blank name, with the screen left open.
 */
package com.talbetec.takeaway;

import static com.talbetec.takeaway.LoginTest.login;
import static com.talbetec.takeaway.LoginTest.loginDemo;
import static com.talbetec.takeaway.LoginTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.RadioGroup;

import com.talbetec.takeaway.utils.SharedPreferenceUtils;
import com.telvinor.api.TakeAway;
import com.telvinor.domain.User;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class UserCentreTest extends ServerTestCase {

	@Before
	public void loggedIn() {
		// Runs before each test, so the user centre always opens for the demo account.
		loginDemo();
	}

	@Test
	public void changesNamesAndSexWithServerAndSavedUser() {
		WelraDorActivity main = MoreTest.openMoreTab().get();
		main.findViewById(R.id.tv_login).performClick();
		UserCentreActivity a = next(main);
		assertEquals("demo@example.com", text(a, R.id.tv_account));
		assertEquals("13800000000", text(a, R.id.tv_phone));
		assertEquals("张", text(a, R.id.et_call));
		assertEquals("伟", text(a, R.id.et_last_name));
		RadioGroup sex = (RadioGroup) a.findViewById(R.id.rg_sex);
		assertEquals(R.id.rb_male, sex.getCheckedRadioButtonId());

		type(a, R.id.et_call, "王");
		type(a, R.id.et_last_name, "芳");
		// rb_famale is saved as sex 2, while the seeded account starts on rb_male.
		sex.check(R.id.rb_famale);
		a.findViewById(R.id.btn_change).performClick();
		idle();
		assertEquals(a.getString(R.string.commit_success), ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
		User saved = SharedPreferenceUtils.getUser(a);
		assertEquals("王", saved.getLastName());
		assertEquals("芳", saved.getFirstName());
		assertEquals(2, saved.getSex());

		// The server kept them: the next login brings them back.
		TakeAway.getInstance(a).logout();
		login(Robolectric.buildActivity(LoginActivity.class).setup().get(), "demo@example.com", "123456");
		User user = TakeAway.getInstance(a).getUser();
		assertEquals("王", user.getLastName());
		assertEquals("芳", user.getFirstName());
		assertEquals(2, user.getSex());
	}

	@Test
	public void refusesEmptyOrUnchangedNames() {
		// The fields start with the saved user's values, so pressing change at once reports that
		// nothing changed.
		UserCentreActivity a = Robolectric.buildActivity(UserCentreActivity.class).setup().get();
		a.findViewById(R.id.btn_change).performClick();
		assertEquals(a.getString(R.string.userinfo_not_change), ShadowToast.getTextOfLatestToast());
		// A blank call name is refused with input_firstname before any request is made, and the
		// screen stays open.
		type(a, R.id.et_call, " ");
		a.findViewById(R.id.btn_change).performClick();
		assertEquals(a.getString(R.string.input_firstname), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
	}
}
