/*
 * Checks the registration screen, opened from the login screen for a result: openFromLogin starts
 * it before each test and close destroys it after. requestCode asks for an SMS code and returns
 * the one the test server recorded, fill types every field, and commitExpecting presses commit and
 * compares the toast. The tests follow a full registration back into the login screen, and refuse
 * each bad field in the order the screen checks them. They also meet the server's refusals, update
 * a user passed in the intent and open the terms.
 */
package com.talbetec.takeaway;

import static com.talbetec.takeaway.LoginTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import com.talbetec.takeaway.utils.SharedPreferenceUtils;
import com.telvinor.api.TakeAway;
import com.telvinor.domain.User;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class RegisterTest extends ServerTestCase {
	private LoginActivity login;
	/**
	 * The login screen's start of the registration screen. Its intent builds the page, and it is
	 * handed back with the result so login can match it.
	 */
	private IntentForResult started;
	private ActivityController<RegisteActivity> page;

	@Before
	public void openFromLogin() {
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.btn_navigation_right).performClick();
		// The right title button on the login screen starts registration for a result, and
		// Robolectric records that start instead of running it.
		started = shadowOf(login).getNextStartedActivityForResult();
		page = Robolectric.buildActivity(RegisteActivity.class, started.intent).setup();
	}

	@After
	public void close() {
		// onDestroy stops a running countdown.
		page.pause().stop().destroy();
	}

	/** Presses "get code"; the countdown sleeps a second a step, so its task gets a thread of its own. */
	private String requestCode(String mobile) throws InterruptedException {
		RegisteActivity a = page.get();
		type(a, R.id.et_phone, mobile);
		// Only the task started by the click below runs on this daemon thread. Its one-second
		// sleeps then don't hold up the main looper, and the thread never keeps the JVM alive.
		ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "countdown");
				t.setDaemon(true);
				return t;
			}
		}));
		Button button = (Button) a.findViewById(R.id.btn_get_code);
		button.performClick();
		// Later tasks, including the commit's, run inline again.
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		assertFalse(button.isEnabled());
		// Polls for up to 500 × 10 ms, idling the main looper each time, so the countdown's
		// updates reach the button.
		for (int i = 0; i < 500 && !button.getText().toString().endsWith(a.getString(R.string.authcode_sended)); i++) {
			Thread.sleep(10);
			idle();
		}
		// Both 60 and 59 are accepted, because one countdown step may pass before the check.
		assertTrue(button.getText().toString(), button.getText().toString().matches("(60|59)秒后可重新获取"));
		assertFalse(button.isEnabled());
		// The test server's record of the code sent to this number, which the tests type back into
		// the form.
		return server.lastVerificationCode(mobile);
	}

	private void fill(String account, String password, String confirm, String lastName, String phone, String code,
			String referrer) {
		// Each argument fills one field, and an empty string clears it; that is how
		// eachFieldCheckRefusesInTurn starts from a blank form.
		RegisteActivity a = page.get();
		type(a, R.id.et_account, account);
		type(a, R.id.et_password, password);
		type(a, R.id.et_password_prompt, confirm);
		type(a, R.id.et_nickname, lastName);
		type(a, R.id.et_phone, phone);
		type(a, R.id.et_auth_code, code);
		type(a, R.id.et_recommended, referrer);
	}

	private void commitExpecting(int toast) {
		page.get().findViewById(R.id.btn_navigation_right).performClick();
		// The commit's server call completes during idle(), so the toast read afterwards is the
		// screen's answer.
		idle();
		assertEquals(page.get().getString(toast), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void codeFromSmsRegistersAndLogsIn() throws Exception {
		RegisteActivity a = page.get();
		String code = requestCode("13900000001");
		assertNotNull(code);
		// The account is typed with capitals, and it comes back lower-cased from the API client
		// below.
		fill("New@Example.com", "abcdef", "abcdef", "李", "13900000001", code, "13800000000");
		type(a, R.id.et_last_name, "雷");
		((RadioGroup) a.findViewById(R.id.rg_sex)).check(R.id.rb_famale);
		((CheckBox) a.findViewById(R.id.cb_accept)).setChecked(true);

		commitExpecting(R.string.registe_success);
		assertTrue(a.isFinishing());
		assertEquals(RegisteActivity.REGISTE_SUCCESS, shadowOf(a).getResultCode());
		// Robolectric does not deliver the result by itself, so it is handed to the login screen
		// here. A success must finish the login screen as well.
		shadowOf(login).receiveResult(started.intent, shadowOf(a).getResultCode(), null);
		assertTrue(login.isFinishing());

		User user = TakeAway.getInstance(a).getUser();
		assertEquals("new@example.com", user.getEmail());
		// The female radio button is stored as sex 2.
		assertEquals(2, user.getSex());
		assertTrue(SharedPreferenceUtils.isLogin(a));
		assertEquals("雷", SharedPreferenceUtils.getUser(a).getFirstName());
	}

	@Test
	public void eachFieldCheckRefusesInTurn() {
		RegisteActivity a = page.get();
		// Ten digits are too few: the code request is refused, and the button stays enabled
		// because no countdown started.
		type(a, R.id.et_phone, "1390000000");
		a.findViewById(R.id.btn_get_code).performClick();
		assertEquals(a.getString(R.string.input_phonenumber), ShadowToast.getTextOfLatestToast());
		assertTrue(a.findViewById(R.id.btn_get_code).isEnabled());

		// From blank fields, each commit stops at the first check that fails. Fixing one field at
		// a time therefore walks through the checks in the order the screen makes them. A
		// five-letter password is refused and a six-letter one accepted.
		fill("", "", "", "", "", "", "");
		commitExpecting(R.string.input_account);
		type(a, R.id.et_account, "new.example.com");
		commitExpecting(R.string.input_email);
		type(a, R.id.et_account, "new@example.com");
		type(a, R.id.et_password, "abcde");
		commitExpecting(R.string.input_password);
		type(a, R.id.et_password, "abcdef");
		commitExpecting(R.string.input_confirm_password);
		type(a, R.id.et_password_prompt, "abcdeg");
		commitExpecting(R.string.password_not_same);
		type(a, R.id.et_password_prompt, "abcdef");
		commitExpecting(R.string.input_firstname);
		type(a, R.id.et_nickname, "李");
		commitExpecting(R.string.input_phonenumber);
		type(a, R.id.et_phone, "13900000001");
		commitExpecting(R.string.input_authcode);
		type(a, R.id.et_auth_code, "123456");
		// A ten-digit referrer is refused locally, but an empty one is allowed, as the next step
		// shows.
		type(a, R.id.et_recommended, "1380000000");
		commitExpecting(R.string.input_right_recommend_number);
		type(a, R.id.et_recommended, "");
		commitExpecting(R.string.need_accept);
		assertFalse(a.isFinishing());
	}

	@Test
	public void serverRefusalsSaySo() throws Exception {
		RegisteActivity a = page.get();
		((CheckBox) a.findViewById(R.id.cb_accept)).setChecked(true);
		fill("demo@example.com", "abcdef", "abcdef", "李", "13900000002", "123456", "");
		// This account already exists on the server.
		commitExpecting(R.string.user_existed);
		type(a, R.id.et_account, "new@example.com");
		// No code was requested for this number, so the server has none to match.
		commitExpecting(R.string.auth_code_uncreate);

		String code = requestCode("13900000002");
		// Types a code that is sure to differ from the one sent.
		type(a, R.id.et_auth_code, code.equals("000000") ? "000001" : "000000");
		commitExpecting(R.string.auth_code_error);
		type(a, R.id.et_auth_code, code);
		type(a, R.id.et_recommended, "13911112222");
		// A well-formed referrer number that the server does not know.
		commitExpecting(R.string.recommend_not_existed);
		assertFalse(a.isFinishing());
		assertFalse(TakeAway.getInstance(a).isLogin());
	}

	@Test
	public void updateOfAnOldUserNeedsNoPassword() throws Exception {
		// Closes the page built by openFromLogin, so the one built below replaces it.
		page.pause().stop().destroy();
		User old = new User(1, "demo@example.com", null, "", "张");
		// A user passed under the login class's name makes the screen update that account, so the
		// account and password fields stay empty here.
		page = Robolectric.buildActivity(RegisteActivity.class,
				new Intent(login, RegisteActivity.class).putExtra(LoginActivity.class.getName(), old)).setup();
		String code = requestCode("13900000003");
		fill("", "", "", "李", "13900000003", code, "");
		((CheckBox) page.get().findViewById(R.id.cb_accept)).setChecked(true);
		commitExpecting(R.string.registe_success);
		assertEquals("13900000003", TakeAway.getInstance(login).getUser().getMobilePhoneNumber());
	}

	@Test
	public void termsLinkOpensCompact() {
		RegisteActivity a = page.get();
		a.findViewById(R.id.tv_accept).performClick();
		assertEquals(CompactActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}
}
