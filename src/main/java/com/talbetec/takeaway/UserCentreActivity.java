/*
 * Shows the current user's profile from TakeAway: email and phone are read-only, while last name,
 * first name and sex are editable. btn_change first runs isUserInfoChanged, which validates the
 * fields and compares them with the stored user, and starts ChangeUserInfoTask only if something
 * differs. The task reads the fields again and calls changeUserInfo in the background. On success
 * it sets the new values on the user and saves them through SharedPreferenceUtils. onPostExecute
 * maps true, false and null to a success toast followed by finish, a network error toast, or a
 * system error toast.
 */
package com.talbetec.takeaway;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.talbetec.takeaway.utils.DialogUtils;
import com.talbetec.takeaway.utils.ErrorUtils;
import com.talbetec.takeaway.utils.ProgressDialogAsyncTask;
import com.talbetec.takeaway.utils.SharedPreferenceUtils;
import com.telvinor.api.TakeAway;
import com.telvinor.domain.User;

import java.io.IOException;

import org.json.JSONException;

public class UserCentreActivity extends BaseActivity implements OnClickListener {

	private User user;

	private Button btnCommit;
	private TextView tvAccount;
	private TextView tvPhone;
	private EditText etLastName;
	private EditText etFirstName;
	private RadioGroup rgSex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_centre);
		user = TakeAway.getInstance(getApplicationContext()).getUser();
		initView();
	}

	private void initView() {
		initTitleButton();
		setPageName(R.string.user_centre);
		showBackButton();
		setBackButtonText(R.string.back);
		getBackButton().setOnClickListener(this);

		tvAccount = (TextView) findViewById(R.id.tv_account);
		tvPhone = (TextView) findViewById(R.id.tv_phone);
		etLastName = (EditText) findViewById(R.id.et_call);
		etFirstName = (EditText) findViewById(R.id.et_last_name);

		rgSex = (RadioGroup) findViewById(R.id.rg_sex);

		btnCommit = (Button) findViewById(R.id.btn_change);
		btnCommit.setOnClickListener(this);

		setUserInfo();
	}

	private void setUserInfo() {
		tvAccount.setText(user.getEmail());
		etLastName.setText(user.getLastName());
		etFirstName.setText(user.getFirstName());
		tvPhone.setText(user.getMobilePhoneNumber());
		// Sex is an int code: 2 checks the female button, and any other value checks male.
		if (user.getSex() == 2) {
			rgSex.check(R.id.rb_famale);
		} else {
			rgSex.check(R.id.rb_male);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_navigation_left:
			finish();
			break;
		case R.id.btn_change:
			if (isUserInfoChanged()) {
				new ChangeUserInfoTask(R.string.attention, R.string.commiting).execute();
			}
			break;
		default:
			break;
		}
	}

	private boolean isUserInfoChanged() {
		String lastName = etLastName.getText().toString().trim();
		String firstName = etFirstName.getText().toString().trim();
		int sex;
		// The reverse mapping yields only 1 or 2. A stored sex of 0, for example, shows as male,
		// reads back as 1 and counts as changed with no edits.
		if (rgSex.getCheckedRadioButtonId() == R.id.rb_famale) {
			sex = 2;
		} else {
			sex = 1;
		}

		boolean isChanged = false;
		// Only the last name is required; an empty first name is allowed.
		if (TextUtils.isEmpty(lastName)) {
			DialogUtils.showToast(context, R.string.input_firstname, Toast.LENGTH_SHORT);
		} else if (user.getLastName().equals(lastName) && sex == user.getSex() && firstName.equals(user.getFirstName())) {
			DialogUtils.showToast(context, R.string.userinfo_not_change, Toast.LENGTH_SHORT);
		} else {
			isChanged = true;
		}
		return isChanged;
	}

	class ChangeUserInfoTask extends ProgressDialogAsyncTask<Void, Void, Boolean> {

		public ChangeUserInfoTask(int resIdTitle, int resIdMsg) {
			// Passes the activity context and the title and message resource ids to
			// ProgressDialogAsyncTask.
			super(context, resIdTitle, resIdMsg);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Stays null only on JSONException, which onPostExecute reports as a system error.
			Boolean success = null;
			// The fields are read again here, using the same trimming and sex mapping as
			// isUserInfoChanged.
			String lastName = etLastName.getText().toString().trim();
			String firstName = etFirstName.getText().toString().trim();
			int sex;
			if (rgSex.getCheckedRadioButtonId() == R.id.rb_famale) {
				sex = 2;
			} else {
				sex = 1;
			}
			try {
				String result = TakeAway.getInstance(getApplicationContext()).changeUserInfo(lastName, firstName, sex);
				boolean isOk = ErrorUtils.isRequestSuccess(result);
				if (isOk) {
					// The user is updated and saved only after the server reports success, so a
					// failure leaves the saved profile untouched.
					User user = TakeAway.getInstance(getApplicationContext()).getUser();
					user.setLastName(lastName);
					user.setFirstName(firstName);
					user.setSex(sex);
					SharedPreferenceUtils.saveUser(context, user);
				}
				// A failure reported by the server also becomes false and is shown as a network
				// error.
				success = isOk;
			} catch (IOException e) {
				e.printStackTrace();
				success = false;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result == null) {
				DialogUtils.showToast(context, R.string.system_error, Toast.LENGTH_SHORT);
			} else if (result) {
				DialogUtils.showToast(context, R.string.commit_success, Toast.LENGTH_SHORT);
				// The screen closes only on success, so after either error the user can edit and
				// submit again.
				finish();
			} else {
				DialogUtils.showToast(context, R.string.net_error, Toast.LENGTH_SHORT);
			}
		}
	}
}
