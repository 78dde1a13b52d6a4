/*
 * Registers a new account, or, when a User is passed in the intent, updates that user's phone,
 * name and sex. initView checks the intent first and hides the account section in update mode. The
 * user field it sets then steers both validation in checkInfoAndCommit and the task mode. The code
 * button runs WaitingTask, which requests an SMS code and counts down sixty seconds on the button.
 * Commit validates the form, stops at the first problem with a toast, and starts RegisteTask,
 * which calls TakeAway, saves and logs in the user, and closes with REGISTE_SUCCESS on success.
 */
package com.talbetec.takeaway;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.talbetec.takeaway.utils.DialogUtils;
import com.talbetec.takeaway.utils.ErrorUtils;
import com.talbetec.takeaway.utils.PageUtils;
import com.talbetec.takeaway.utils.SharedPreferenceUtils;
import com.telvinor.api.TakeAway;
import com.telvinor.domain.User;
import com.telvinor.exception.AuthcodeUnCreateException;
import com.telvinor.exception.MobileAuthCodeErrorException;
import com.telvinor.exception.RecommendNotExistedException;
import com.telvinor.exception.UserExistedException;

import java.io.IOException;

import org.json.JSONException;

public class RegisteActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Result code given to setResult after a successful registration or update, so the caller can
	 * detect it.
	 */
	public static final int REGISTE_SUCCESS = 11;
	public static final String PARAM_RECOMMEND_SCORE = "recommendscore";
	public static final String PARAM_REGISTE_SCORE = "registescore";
	private EditText etAccount, etPassword, etConfirmPassword, etAuthCode,
			etLastName, etFirstName, etPhoneNumber, etRecommend;
	private TextView tvAccept;
	private RadioGroup rgSex;
	private CheckBox cbAccept;
	private Button btnAuth;
	private int registeScore, recommendScore;
	/**
	 * Kept so that onDestroy can cancel a running countdown.
	 */
	private AsyncTask waitingTask;
	private ProgressDialog dialog;
	private User user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		initView();
	}

	private void initView() {
		// This call also assigns user as a side effect; every later branch on user == null depends
		// on it having run first.
		if (isUpdateOldUser()) {
			findViewById(R.id.linear_regist_account).setVisibility(View.GONE);
			setPageName(R.string.update_user);
		} else {
			setPageName(R.string.registe);
		}
		initTitleButton();
		showBackButton();
		getBackButton().setText(R.string.back);
		getBackButton().setOnClickListener(this);
		showConfirmButton();
		setConfirmButtonText(R.string.commit);
		getConfirmButton().setOnClickListener(this);

		btnAuth = (Button) findViewById(R.id.btn_get_code);
		etAccount = (EditText) findViewById(R.id.et_account);
		etPassword = (EditText) findViewById(R.id.et_password);
		etConfirmPassword = (EditText) findViewById(R.id.et_password_prompt);
		etAuthCode = (EditText) findViewById(R.id.et_auth_code);
		etLastName = (EditText) findViewById(R.id.et_nickname);
		etFirstName = (EditText) findViewById(R.id.et_last_name);
		etPhoneNumber = (EditText) findViewById(R.id.et_phone);
		etRecommend = (EditText) findViewById(R.id.et_recommended);
		rgSex = (RadioGroup) findViewById(R.id.rg_sex);
		cbAccept = (CheckBox) findViewById(R.id.cb_accept);
		tvAccept = (TextView) findViewById(R.id.tv_accept);

		btnAuth.setOnClickListener(this);
		tvAccept.setOnClickListener(this);
	}

	private boolean isUpdateOldUser() {
		// The caller passes the existing user with LoginActivity's class name as the extra key.
		user = (User) getIntent().getSerializableExtra(
				LoginActivity.class.getName());
		if (user != null) {
			return true;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_navigation_left:
			finish();
			break;
		case R.id.btn_navigation_right:
			checkInfoAndCommit();
			break;
		case R.id.btn_get_code:
			String phoneNumber = etPhoneNumber.getText().toString().trim();
			// Only the length is checked: any 11-character text is sent, and other lengths only
			// get a toast.
			if (phoneNumber.length() != 11) {
				DialogUtils.showToast(context, R.string.input_phonenumber,
						Toast.LENGTH_SHORT);
			} else {
				// WaitingTask disables the button in onPreExecute, so a second task cannot start
				// until the first ends or is cancelled.
				waitingTask = (new WaitingTask()).execute(phoneNumber);
			}
			break;
		case R.id.tv_accept:
			PageUtils.startActivity(context, CompactActivity.class);
			break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling with interruption wakes the countdown sleep, which makes doInBackground
		// return early and onCancelled re-enable the button.
		if (waitingTask != null
				&& waitingTask.getStatus() == AsyncTask.Status.RUNNING) {
			waitingTask.cancel(true);
		}
	}

	private void checkInfoAndCommit() {
		// The account is lowercased before the email check and before it is sent.
		String account = etAccount.getText().toString().trim().toLowerCase();
		String password = etPassword.getText().toString().trim();
		String confirmPassword = etConfirmPassword.getText().toString().trim();
		String authCode = etAuthCode.getText().toString().trim();
		String lastName = etLastName.getText().toString().trim();
		String firstName = etFirstName.getText().toString().trim();
		String phoneNumber = etPhoneNumber.getText().toString().trim();
		String recommendNumber = etRecommend.getText().toString().trim();
		boolean isOK = true;
		// Checks run in order and only the first failure is toasted. In update mode (user set),
		// the account and empty-password checks are skipped, but a non-empty password must still
		// be at least six characters and match the confirmation.
		if (user == null && TextUtils.isEmpty(account)) {// 新注册且账号为空
			DialogUtils.showToast(this, R.string.input_account,
					Toast.LENGTH_SHORT);
			isOK = false;
		} else if (user == null
				&& !account
						.matches("^\\s*\\w+(?:\\.{0,1}[\\w-]+)*@[a-zA-Z0-9]+(?:[-.][a-zA-Z0-9]+)*\\.[a-zA-Z]+\\s*$")) {// 新注册且账号不是邮箱格式
			DialogUtils.showToast(this, R.string.input_email, Toast.LENGTH_SHORT);
			isOK = false;
		} else if ((user == null && TextUtils.isEmpty(password))
				|| (password.length() > 0 && password.length() < 6)) {// 密码为空或少于6位
			DialogUtils.showToast(this, R.string.input_password, Toast.LENGTH_SHORT);
			isOK = false;
		} else if (user == null && TextUtils.isEmpty(confirmPassword)) {// 新注册且确认密码为空
			DialogUtils.showToast(this, R.string.input_confirm_password,
					Toast.LENGTH_SHORT);
			isOK = false;
		} else if (!password.equals(confirmPassword)) {// 密码与确认密码不一致
			DialogUtils.showToast(this, R.string.password_not_same,
					Toast.LENGTH_SHORT);
			isOK = false;
		} else if (TextUtils.isEmpty(lastName)) {// 姓为空
			DialogUtils.showToast(this, R.string.input_firstname,
					Toast.LENGTH_SHORT);
			isOK = false;
		} else if (phoneNumber.length() != 11) {// 手机号码错误
			DialogUtils.showToast(this, R.string.input_phonenumber,
					Toast.LENGTH_SHORT);
			isOK = false;
		} else if (authCode.length() != 6) {// 验证码错误
			DialogUtils.showToast(this, R.string.input_authcode,
					Toast.LENGTH_SHORT);
			isOK = false;
		} else if (!TextUtils.isEmpty(recommendNumber)
				&& recommendNumber.length() != 11) {// 推荐人手机号码错误
			DialogUtils.showToast(this, R.string.input_right_recommend_number,
					Toast.LENGTH_SHORT);
			isOK = false;
		} else if (!cbAccept.isChecked()) {
			DialogUtils.showToast(context, R.string.need_accept,
					Toast.LENGTH_SHORT);
			isOK = false;
		}
		// The two modes pass different argument lists. Register sends seven strings; update sends
		// phone, last name, first name and code. doInBackground unpacks them by position.
		if (isOK) {
			if (user == null)
				(new RegisteTask(RegisteTask.MODE_REGISTE)).execute(account,
						password, lastName, firstName, phoneNumber, authCode,
						recommendNumber);
			else
				(new RegisteTask(RegisteTask.MODE_UPDATE)).execute(phoneNumber,
						lastName, firstName, authCode);
		}
	}

	class RegisteTask extends AsyncTask<String, String, String> {
		/**
		 * Chooses which branch of doInBackground runs; the argument layout given to execute must
		 * match it.
		 */
		private int mode;
		public static final int MODE_REGISTE = 0;
		public static final int MODE_UPDATE = 1;
		public RegisteTask(int mode) {
			this.mode = mode;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = DialogUtils.buildProgressDialog(RegisteActivity.this, dialog,
					R.string.registe, R.string.commiting, this);
		}

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			String mSex = null;
			// Reads the radio group from the background thread; any choice other than rb_male,
			// including no choice, becomes F.
			if (rgSex.getCheckedRadioButtonId() == R.id.rb_male) {
				mSex = "M";
			} else {
				mSex = "F";
			}
			if (mode == MODE_UPDATE) {
				try {
					String phoneNumber = params[0];
					String lastName = params[1];
					// Index 3 is the auth code in the update layout; index 2, the first name, is
					// not used in this branch.
					String authCode = params[3];
					result = TakeAway
							.getInstance(getApplicationContext()).updateUser(
									authCode, phoneNumber, mSex, lastName,
									user.getId());
					// The local copy is changed, saved to preferences and logged in again only on
					// success. Sex is stored as 1 for M and 2 for F.
					if (ErrorUtils.isRequestSuccess(result)) {
						user.setMobilePhoneNumber(phoneNumber);
						user.setLastName(lastName);
						if (mSex.equals("M"))
							user.setSex(1);
						else
							user.setSex(2);
						SharedPreferenceUtils.saveUser(
								RegisteActivity.this, user);
						TakeAway.getInstance(RegisteActivity.this)
								.login(user);
					}
					// Returned as is; onPostExecute acts only if ErrorUtils counts it as a
					// success.
					return result;
				} catch (Exception e) {
					e.printStackTrace();
					publishProgress(getString(R.string.net_error));
				}
			} else {
				String account = params[0];
				String password = params[1];
				String lastName = params[2];
				String firstName = params[3];
				String phoneNumber = params[4];
				String authCode = params[5];
				String recommendNumber = params[6];
				try {
					int id = TakeAway.getInstance(getApplicationContext())
							.registe(account, password, lastName, firstName,
									mSex, phoneNumber, authCode,
									recommendNumber);
					// A new local User, separate from the field, built from the form and the id
					// returned by registe; setLogin then marks the session as logged in.
					User user = new User(id, account, password, phoneNumber, lastName);
					if(mSex.equals("M"))
						user.setSex(1);
					else
						user.setSex(2);
					user.setFirstName(firstName);
					SharedPreferenceUtils.saveUser(context, user);
					SharedPreferenceUtils.setLogin(context, true);
					TakeAway.getInstance(getApplicationContext()).login(user);
					// Returns the TakeAway.SUCCESS constant as the success marker that
					// onPostExecute checks.
					return TakeAway.SUCCESS;
				} catch (IOException e) {
					e.printStackTrace();
					publishProgress(getString(R.string.net_error));
				} catch (JSONException e) {
					e.printStackTrace();
					publishProgress(getString(R.string.system_error));
				} catch (UserExistedException e) {
					e.printStackTrace();
					publishProgress(getString(R.string.user_existed));
				} catch (MobileAuthCodeErrorException e) {
					e.printStackTrace();
					publishProgress(getString(R.string.auth_code_error));
				} catch (AuthcodeUnCreateException e) {
					e.printStackTrace();
					publishProgress(getString(R.string.auth_code_uncreate));
				} catch (RecommendNotExistedException e) {
					e.printStackTrace();
					publishProgress(getString(R.string.recommend_not_existed));
				}
			}
			// Reached after any caught failure. The specific message was already toasted through
			// publishProgress, so this value only needs to signal failure.
			result = getString(R.string.net_error);
			return result;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			// Runs on the UI thread, so toasts for background failures are shown here.
			DialogUtils.showToast(context, values[0], Toast.LENGTH_SHORT);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			// On success the caller receives REGISTE_SUCCESS and this screen closes; otherwise the
			// form stays open for correction.
			if (ErrorUtils.isRequestSuccess(result)) {
				DialogUtils.showToast(context, R.string.registe_success, Toast.LENGTH_SHORT);
				setResult(REGISTE_SUCCESS);
				finish();
			}
		}
	}

	class WaitingTask extends AsyncTask<String, Integer, String> {
		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Disabled before the request so that repeated taps cannot stack code requests; it is
			// re-enabled in onCancelled or onPostExecute.
			btnAuth.setEnabled(false);
			dialog = DialogUtils.buildProgressDialog(context, dialog, 
					R.string.attention, R.string.getting_auth_code, this);
		}

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			try {
				String phoneNumber = params[0];
				result = TakeAway.getInstance(getApplicationContext())
						.getMobileAuthCode(phoneNumber);
				// A failed request returns its message straight away and skips the countdown.
				if (!ErrorUtils.isRequestSuccess(result)) {
					return result;
				}
			} catch (IOException e) {
				result = getString(R.string.net_error);
				e.printStackTrace();
				return result;
			} catch (JSONException e) {
				result = getString(R.string.system_error);
				e.printStackTrace();
				return result;
			}
			// Counts 60, 59, down to 0 in one-second steps, so the button shows the remaining
			// seconds for about a minute before onPostExecute resets it.
			int totleTime = 60;
			publishProgress(totleTime);
			while (totleTime > 0) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					// Interruption comes from cancel(true) in onDestroy, and returning here ends
					// the loop.
					return result;
				}
				publishProgress(--totleTime);
			}
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// The first progress value (60) means the code was sent, so the waiting dialog closes
			// at that point.
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			btnAuth.setText(values[0] + getString(R.string.authcode_sended));
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			btnAuth.setEnabled(true);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			// Result holds the server message or the net_error or system_error text; nothing is
			// shown on success, because the countdown has already informed the user.
			if (!ErrorUtils.isRequestSuccess(result)) {
				DialogUtils.showToast(context, result, Toast.LENGTH_SHORT);
			}
			btnAuth.setEnabled(true);
			btnAuth.setText(R.string.get_mobile_auth_code);
		}
	}
}
