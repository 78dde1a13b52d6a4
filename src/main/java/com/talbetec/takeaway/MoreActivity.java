/*
 * Builds the "more" tab, which switches between a logged-out layout and a logged-in one on every
 * resume. When logged in it shows the user's email, a score row, a change-password row and a
 * logout row. On resume it shows the score cached in SharedPreferenceUtils right away, and
 * GetScoreTask fetches a fresh score in the background, saves it and shows it again; onPause
 * cancels that task if it is still running. Tapping the version row runs GetCurentVersionTask,
 * which compares the locally stored soft level with the server's and offers an update when they
 * differ.
 */
package com.talbetec.takeaway;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.talbetec.takeaway.utils.DialogUtils;
import com.talbetec.takeaway.utils.PageUtils;
import com.talbetec.takeaway.utils.ProgressDialogAsyncTask;
import com.talbetec.takeaway.utils.SharedPreferenceUtils;
import com.telvinor.api.TakeAway;

/**
 * 更多
 * 
 */
public class MoreActivity extends BaseFragment implements View.OnClickListener {

	private TextView tvUserEmail;
	private TextView tvLogout;
	private TextView tvLogin;
	private TextView tvCompact;
	private TextView tvHelp;
	private View relaLogin;
	private TextView tvScore;
	private TextView tvVersion;
	private View changePassword;
	private TextView tvChangePassword;
	private View myScore;

	/**
	 * Reassigned on every resume so that onPause can cancel the fetch that the latest resume
	 * started.
	 */
	private AsyncTask getScoreTask;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.more, container, false);
		setPageName(v, R.string.more);
		initView(v);
		return v;
	}

	private void initView(View v) {
		relaLogin = v.findViewById(R.id.rela_login);
		relaLogin.setOnClickListener(this);
		tvLogin = (TextView) v.findViewById(R.id.tv_login);
		tvCompact = (TextView) v.findViewById(R.id.tv_compact);
		tvHelp = (TextView) v.findViewById(R.id.tv_help);
		tvCompact.setOnClickListener(this);
		tvLogin.setOnClickListener(this);
		tvUserEmail = (TextView) v.findViewById(R.id.tv_user_email);
		tvLogout = (TextView) v.findViewById(R.id.tv_logout);
		tvLogout.setOnClickListener(this);
		tvScore = (TextView) v.findViewById(R.id.tv_score);
		myScore = v.findViewById(R.id.my_score);
		myScore.setOnClickListener(this);
		changePassword = v.findViewById(R.id.change_password);
		tvChangePassword = (TextView) v.findViewById(R.id.tv_change_password);
		tvChangePassword.setOnClickListener(this);
		tvVersion = (TextView) v.findViewById(R.id.tv_version);
		// The label is the version string followed by the stored soft level in parentheses; a
		// stored level of 3 would add "(3)".
		tvVersion.setText(new StringBuilder(getString(R.string.version))
				.append("(")
				.append(SharedPreferenceUtils.getSoftLevel(getActivity()))
				.append(")").toString());
		tvVersion.setOnClickListener(this);
		tvHelp.setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		changeMode();
		// setUserScore runs straight after execute, so it shows the previously cached score; the
		// fresh value appears only when onPostExecute calls setUserScore again.
		getScoreTask = new GetScoreTask().execute();
		setUserScore();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Only a running task is cancelled; a cancelled AsyncTask gets onCancelled instead of
		// onPostExecute, so no cached score is written after the pause.
		if (getScoreTask != null
				&& getScoreTask.getStatus() == AsyncTask.Status.RUNNING) {
			getScoreTask.cancel(true);
		}
	}

	/**
	 * Whatever text this sets on tvLogin later acts as the mode flag that startLoginOrCentre
	 * reads.
	 */
	private void changeMode() {
		if (!TakeAway.getInstance(getActivity()).isLogin()) {
			tvLogin.setText(R.string.login_or_registe);
			relaLogin.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.text_boarder_all));
			// Clears the email of a previous user after logout.
			tvUserEmail.setText("");
			tvLogout.setVisibility(View.GONE);
			myScore.setVisibility(View.GONE);
			changePassword.setVisibility(View.GONE);
		} else {
			tvLogin.setText(getString(R.string.individual_center));
			tvUserEmail.setText(TakeAway.getInstance(
					getActivity().getApplicationContext()).getUser().getEmail());
			relaLogin.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.text_boarder_top));
			tvLogout.setVisibility(View.VISIBLE);
			myScore.setVisibility(View.VISIBLE);
			changePassword.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rela_login:
			startLoginOrCentre();
			break;
		case R.id.tv_login:
			startLoginOrCentre();
			break;
		case R.id.tv_change_password:
			startActivity(ChangePasswordActivity.class);
			break;
		case R.id.my_score:
			startActivity(IntegralActivity.class);
			break;
		case R.id.tv_compact:
			PageUtils.startActivity(getActivity(), CompactActivity.class);
			break;
		case R.id.tv_help:
			PageUtils.startActivity(getActivity(), HelpActivity.class);
			break;
		case R.id.tv_version:
			new GetCurentVersionTask(getActivity(), R.string.attention,
					R.string.getting_new_version).execute();
			break;
		case R.id.tv_logout:
			logout();
			break;
		default:
			break;
		}
	}

	/**
	 * Decides by comparing the shown label with the login_or_registe string rather than asking
	 * TakeAway, so the choice follows whichever mode changeMode applied last.
	 */
	private void startLoginOrCentre() {
		if (tvLogin.getText().toString()
				.equals(getString(R.string.login_or_registe))) {
			startActivity(LoginActivity.class);
		} else {
			startActivity(UserCentreActivity.class);
		}
	}

	/**
	 * TakeAway is logged out before changeMode, so isLogin reports false and the logged-out layout
	 * is shown; the preference flag is cleared so WelraDorActivity.onCreate does not restore the
	 * session on the next start.
	 */
	private void logout() {
		TakeAway.getInstance(getActivity()).logout();
		changeMode();
		SharedPreferenceUtils.setLogin(getActivity(), false);
	}

	private void startActivity(Class<?> activity) {
		Intent in = new Intent(getActivity(), activity);
		startActivity(in);
	}

	private void setUserScore() {
		// A null result means no score is cached, and the current text is left as it is.
		Integer score = SharedPreferenceUtils.getUserScore(getActivity());
		if (score != null) {
			tvScore.setText(new StringBuilder(String.valueOf(score)));
		}
	}

	/**
	 * 取得用户积分
	 */
	class GetScoreTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			Integer score = null;
			// For a logged-out user no server call is made, and the null result means
			// onPostExecute caches nothing.
			if (TakeAway.getInstance(getActivity()).isLogin()) {
				try {
					score = TakeAway
							.getInstance(getActivity().getApplicationContext())
							.getUserScore();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return score;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// The fragment may already be detached when the result arrives, which makes
			// getActivity() null; in that case the score is dropped.
			if (result != null && getActivity() != null) {
				SharedPreferenceUtils.setUserScore(getActivity(), result);
				setUserScore();
			}
		}

	}

	/**
	 * Static, so it keeps no reference to the fragment; it works only through the context passed
	 * to the constructor.
	 */
	static class GetCurentVersionTask extends
			ProgressDialogAsyncTask<Void, Void, String> {

		private Context context;

		public GetCurentVersionTask(Context context, int resIdTitle,
				int resIdMsg) {
			super(context, resIdTitle, resIdMsg);
			this.context = context;
		}

		@Override
		protected String doInBackground(Void... params) {
			String level = null;

			try {
				level = TakeAway.getInstance(context.getApplicationContext())
						.getCurrentSoftLevel();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return level;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A null result means the server call threw or returned nothing, and it is reported as
			// a network error.
			if (result == null) {
				DialogUtils.showToast(context, R.string.net_error,
						Toast.LENGTH_SHORT);
			} else {
				String version = SharedPreferenceUtils.getSoftLevel(context);
				// Any difference from the stored level triggers the update dialog, not only a
				// newer server value.
				if (!version.equals(result)) {
					DialogUtils.buildUpdateDialog(context);
				} else {
					DialogUtils.showToast(context, R.string.using_new_version,
							Toast.LENGTH_SHORT);
				}
			}
		}

	}
}
