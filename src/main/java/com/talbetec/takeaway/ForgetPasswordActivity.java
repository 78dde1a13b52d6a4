/*
 * Lets a user request a password reset by entering an 11-character phone number. commit checks
 * only the trimmed length and then runs ResetPasswordTast with the number. That task calls
 * TakeAway.resetPassword off the UI thread while ProgressDialogAsyncTask shows a dialog built from
 * the given title and message resources. The background step turns each outcome into one string,
 * either TakeAway.SUCCESS or a localized error. onPostExecute then either shows a confirmation
 * dialog that closes the page or shows that error as a toast.
 */
package com.talbetec.takeaway;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.talbetec.takeaway.utils.DialogUtils;
import com.talbetec.takeaway.utils.ErrorUtils;
import com.talbetec.takeaway.utils.ProgressDialogAsyncTask;
import com.telvinor.api.TakeAway;
import com.telvinor.exception.UserNotExistedException;

import java.io.IOException;

import org.json.JSONException;

/**
 * 
 * 功能描述：忘记密码页面
 *
 */
public class ForgetPasswordActivity extends BaseActivity implements View.OnClickListener {
    
    private Button btnCommit;

    private EditText etAcount;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forget_password);
        initView();
    }
    
    private void initView() {
        setPageName(R.string.find_password);
        initTitleButton();
        showBackButton();
        setBackButtonText(R.string.back);
        getBackButton().setOnClickListener(this);
        btnCommit = (Button) findViewById(R.id.btn_commit);
        etAcount = (EditText) findViewById(R.id.et_account);
        btnCommit.setOnClickListener(this);
    }
    
    @Override
    public void onClick(View v) {
        // The left navigation button is the back button, registered in initView with this activity
        // as its listener.
        switch (v.getId()) {
        case R.id.btn_navigation_left:
            finish();
            break;
        case R.id.btn_commit:
            commit();
            break;
        default:
            break;
        }
    }

    private void commit() {
        // Only the length is checked after trimming, so any 11 characters, digits or not, are sent
        // on to the server.
        String account = etAcount.getText().toString().trim();//获取输入的手机号的码
        // 如果输入的手机号不符合要求
         if (account.length() != 11) {
            DialogUtils.showToast(context, R.string.input_phonenumber, Toast.LENGTH_SHORT);
            return;
        }
        // 开始异步请求重置密码
        new ResetPasswordTast(R.string.attention, R.string.commiting).execute(account);
    }
    
    /**
     * 
     * 功能描述：重置密码访问地址Task<br>
     *
     */
    class ResetPasswordTast extends
            ProgressDialogAsyncTask<String, Void, String> {

        /**
         * Both arguments are string resource ids for the progress dialog shown while the task
         * runs.
         */
        public ResetPasswordTast(int resIdTitle, int resIdMsg) {
            super(ForgetPasswordActivity.this.context, resIdTitle, resIdMsg);
        }

        @Override
        protected String doInBackground(String... params) {
            // Every branch below assigns message, so the method returns either TakeAway.SUCCESS or
            // a user-facing text. A false result and a JSON failure both map to system_error, an
            // IOException to net_error, and an unknown user to the not-registered text.
            String message;
            try {
                boolean isOk = TakeAway.getInstance(getApplicationContext())
                        .resetPassword(params[0]);
                //服务器返回信息成功
                if (isOk) {
                    message = TakeAway.SUCCESS;
                } else {
                    message = getString(R.string.system_error);
                }
            } catch (IOException e) {
                e.printStackTrace();
                message = getString(R.string.net_error);
            } catch (JSONException e) {
                e.printStackTrace();
                message = getString(R.string.system_error);
            } catch (UserNotExistedException e) { //用户不存在
                e.printStackTrace();
                message = getString(R.string.mobilephonenumber_not_registe);
            }
            return message;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            //密码重置成功
            if (ErrorUtils.isRequestSuccess(result)) {
                // ErrorUtils.isRequestSuccess picks this branch for a successful result. The
                // dialog's confirm button dismisses it and closes the page; any other result
                // string is shown as it is in a short toast.
                DialogUtils.buildAlertDialog(ForgetPasswordActivity.this.context,
                        R.string.attention, R.string.password_reset_success,
                        R.string.confirm, 0, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                                finish();
                            }
                        }, null);
            } else {
                //密码重置失败
                DialogUtils.showToast(ForgetPasswordActivity.this.context, result, Toast.LENGTH_SHORT);
            }
        }
    }
    
    
}
