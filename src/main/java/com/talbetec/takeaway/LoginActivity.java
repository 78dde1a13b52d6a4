/*
 * Signs a user in with an email and password and links to registration and password recovery.
 * login trims and lowercases the email, checkInfoComplete validates both fields, and LoginTask
 * sends them to TakeAway.userLogin off the UI thread. A user with state 1 is saved to shared
 * preferences, flagged as logged in and passed to TakeAway.login before the task returns. Failures
 * become toasts through publishProgress. The page closes after any non-null user whose state is
 * not 2, or when registration reports success.
 */
package com.talbetec.takeaway;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.talbetec.takeaway.utils.DialogUtils;
import com.talbetec.takeaway.utils.PageUtils;
import com.talbetec.takeaway.utils.ProgressDialogAsyncTask;
import com.talbetec.takeaway.utils.SharedPreferenceUtils;
import com.telvinor.api.TakeAway;
import com.telvinor.domain.User;
import com.telvinor.exception.PasswordWrongException;
import com.telvinor.exception.UserNotExistedException;

import java.io.IOException;

import org.json.JSONException;

/**
 * 
 * 功能描述：登录页面
 *
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    public static final String ACCOUNT_FORMAT = 
            "^\\s*\\w+(?:\\.{0,1}[\\w-]+)*@[a-zA-Z0-9]+(?:[-.][a-zA-Z0-9]+)*\\.[a-zA-Z]+\\s*$";
    
    /**
     * Request code for the registration screen; onActivityResult matches it.
     */
    public static final int REQUEST_CODE_REGISTE = 10;

    public static final int OLD_USER_UPDATE = 1;

    private Button btnLogin, btnForget;
    
    private EditText etEmail, etPassword;
    
    /**
     * Progress dialog shared with LoginTask. onPreExecute passes the current one to
     * DialogUtils.buildProgressDialog and stores the one it returns, and onPostExecute dismisses
     * that dialog.
     */
    private ProgressDialog dialog;
    
    private AsyncTask loginTask;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        initView();
    }
    
    private void initView() {
        initTitleButton();
        showBackButton();
        showConfirmButton();
        
        setPageName(R.string.login_short);
        setBackButtonText(R.string.back);
        setConfirmButtonText(R.string.registe);
        getBackButton().setOnClickListener(this);
        getConfirmButton().setOnClickListener(this);
        btnLogin = (Button) findViewById(R.id.btn_login);
        btnLogin.setOnClickListener(this);
        btnForget = (Button) findViewById(R.id.btn_get_password);
        btnForget.setOnClickListener(this);
        etEmail = (EditText) findViewById(R.id.et_account);
        // Prefills the email of the last saved user, if one exists.
        User user = SharedPreferenceUtils.getUser(context);
        if (user != null) {
            etEmail.setText(user.getEmail());
        }
        etPassword = (EditText) findViewById(R.id.et_password);
        
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_navigation_left:
            finish();
            break;
        case R.id.btn_navigation_right:// 注册按钮
            startRegisteActivity();
            break;
        case R.id.btn_get_password:// 找回密码按钮
            PageUtils.startActivity(context,
                    ForgetPasswordActivity.class);
            break;
        case R.id.btn_login:// 登陆按钮
            login();
            break;
        default:
            break;
        }
    }

    /**
     * desc: 登陆方法<br>

     */
    private void login() {
        // Lowercasing happens before validation, so both the pattern check and the login request
        // see the lowercased email.
        String email = etEmail.getText().toString().trim().toLowerCase();// 获取填入的邮箱
        String password = etPassword.getText().toString().trim();// 获取填入的密码

        // 检查是否填写信息
        if (checkInfoComplete(email, password)) {
            loginTask = new LoginTask().execute(email, password);
        }
    }

    /**
     * desc: 检测登录框信息是否已经输入<br>
     * 
     */
    private boolean checkInfoComplete(String email, String password) {
        // The checks run in order, and only the first failing one shows its toast. For example, a
        // valid email with password 12345 passes the first two checks and fails the length check
        // with input_password.
        boolean isValid = false; // 默认信息不全
        if (email.equals("")) { // 用户名为空

            DialogUtils.showToast(this, R.string.input_account, Toast.LENGTH_SHORT);
        } else if (!email.matches(ACCOUNT_FORMAT)) {
            DialogUtils.showToast(context, R.string.input_email, Toast.LENGTH_SHORT);
        } else if (password.equals("") || password.length() < 6) { // 密码为空或位数小于6
            DialogUtils.showToast(this, R.string.input_password, Toast.LENGTH_SHORT);
        } else {
            isValid = true;
        }
        return isValid;
    }        

    /**
     * desc: 转入注册页面
     */
    private void startRegisteActivity() {
        Intent intent = new Intent(this, RegisteActivity.class);
        startActivityForResult(intent, REQUEST_CODE_REGISTE);
    }
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Registration was started from here and reported REGISTE_SUCCESS, so the login page
        // closes as well.
        if (requestCode == REQUEST_CODE_REGISTE
                && resultCode == RegisteActivity.REGISTE_SUCCESS) {
            finish();
        }
    }

    /**
     * 
     * 功能描述：获取注册所需的最小积分<br>
     *
     */
    class GetRegisteScoreTask extends
            ProgressDialogAsyncTask<Void, Void, int[]> {

        public GetRegisteScoreTask(int resIdTitle, int resIdMsg) {
            super(LoginActivity.this.context, resIdTitle, resIdMsg);
        }

        /**
         * Any exception, not only network ones, yields null, and onPostExecute shows null as a
         * network error dialog.
         */
        @Override
        protected int[] doInBackground(Void... params) {
            int[] registeScore;
            try {
                registeScore = TakeAway.getInstance(
                        getApplicationContext()).getRegisteScore();
            } catch (Exception e) {
                e.printStackTrace();
                registeScore = null;
            }
            return registeScore;
        }

        @Override
        protected void onPostExecute(int[] result) {
            super.onPostExecute(result);
            if (result == null) {
                DialogUtils.buildNetworkErrorDialog(LoginActivity.this.context);
            } else {
                int score = result[0];
            }
        }
    }

    /**
     * Runs the login request off the UI thread. Errors are posted as progress values because
     * onProgressUpdate runs on the UI thread, where the toast is shown; the method then returns
     * null.
     */
    class LoginTask extends AsyncTask<String, String, User> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // 显示progress
            dialog = DialogUtils.buildProgressDialog(LoginActivity.this, dialog, R.string.attention,
                    R.string.logining, this);
        }

        @Override
        protected User doInBackground(String... params) {
            try {
                User user = TakeAway.getInstance(
                        getApplicationContext()).userLogin(params[0], params[1]);
                // Only state 1 is saved to preferences and registered with TakeAway as the
                // logged-in user; users with any other state are still returned to onPostExecute.
                if (user.getState() == 1) {
                    SharedPreferenceUtils.saveUser(context, user);
                    SharedPreferenceUtils.setLogin(context, true);
                    TakeAway.getInstance(getApplicationContext()).login(
                            user);
                }
                return user;
            } catch (IOException e) {
                // An IOException maps to the network error text; an unknown user and a wrong
                // password both show the same login_info_error text.
                e.printStackTrace();
                publishProgress(getString(R.string.net_error));
            } catch (JSONException e) {
                e.printStackTrace();
                publishProgress(getString(R.string.system_error));
            } catch (UserNotExistedException e) {
                e.printStackTrace();
                publishProgress(getString(R.string.login_info_error));
            } catch (PasswordWrongException e) {
                e.printStackTrace();
                publishProgress(getString(R.string.login_info_error));
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            DialogUtils.showToast(context, values[0], Toast.LENGTH_SHORT);
        }

        @Override
        protected void onPostExecute(User result) {
            super.onPostExecute(result);
            // The dialog is dismissed in every case, including a null result after an error.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            // A null result or state 2 leaves the page open for another try. Any other state
            // closes it, even though only state 1 was saved in doInBackground.
            if (result != null && result.getState() != 2) {
                finish();
            }
        }

    }

}
