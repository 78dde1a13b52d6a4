/*
 * Lets the signed-in user change their password: three fields are read, checked locally and, if
 * valid, sent through ChangePasswordTask. One onClick handles both the back button and the commit
 * button by view id. The task calls TakeAway.changePassword in the background and, on success,
 * writes the new password into the cached User and saves it with SharedPreferenceUtils. It returns
 * either TakeAway.SUCCESS or a localized error message. onPostExecute runs that string back
 * through ErrorUtils.isRequestSuccess to decide between closing the screen and showing the error
 * as a toast.
 */
package com.talbetec.takeaway;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.talbetec.takeaway.utils.DialogUtils;
import com.talbetec.takeaway.utils.ErrorUtils;
import com.talbetec.takeaway.utils.ProgressDialogAsyncTask;
import com.talbetec.takeaway.utils.SharedPreferenceUtils;
import com.telvinor.api.TakeAway;
import com.telvinor.domain.User;

import java.io.IOException;

import org.json.JSONException;

/**
 * 该Activity用于用户更改密码的页面
 * 包含三个EditText，分别让用户输入原始密码、新密码和新密码确认
 * 包含一个提交按钮，提交更改密码事件
 */
public class ChangePasswordActivity extends BaseActivity implements View.OnClickListener{

	private EditText etOldPassword;
	private EditText etNewPassword;
	private EditText etNewPasswordConfirm;
	private Button btnCommit;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_password);
		initView();
	}
	
	/**
	 * 初始化页面
	 */
	private void initView(){
		
		setPageName(R.string.change_password);
		initTitleButton();
		setBackButtonText(R.string.back);
		showBackButton();
        // The activity itself is the listener, so the back button is told apart from commit by its
        // view id in onClick.
        getBackButton().setOnClickListener(this);
        
		etOldPassword = (EditText) findViewById(R.id.et_old_password);
		etNewPassword = (EditText) findViewById(R.id.et_new_password);
		etNewPasswordConfirm = (EditText) findViewById(R.id.et_new_password_confirm);
		btnCommit = (Button) findViewById(R.id.btn_commit);
		btnCommit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.btn_navigation_left:
				finish();
				break;
			case R.id.btn_commit:
				//获取输入密码
                String oldPassword = etOldPassword.getText().toString().trim();
                String newPassword = etNewPassword.getText().toString().trim();
                String newPasswordConfirm = etNewPasswordConfirm.getText().toString().trim();
                //判断密码设置是否成功
                if (isPasswordInputValid(oldPassword, newPassword, newPasswordConfirm)) {
                	// Only the old and new passwords go to the task, as params[0] and params[1];
                	// the confirmation is needed only for local validation.
                	new ChangePasswordTask(R.string.attention, R.string.commiting).
                		execute(new String[]{oldPassword, newPassword});
                }
				break;
		}
	}
	
	/**
	 * 判断能否成功设置密码
	 * @param oldPassword 原始密码
	 * @param newPassword 新密码
	 * @param newPasswordConfirm 新密码确认
	 * @return 是否成功进行的密码设置
	 */
	private boolean isPasswordInputValid(String oldPassword, String newPassword, String newPasswordConfirm){
		// Rules run in a fixed order and only the first one that fails shows a toast. "abc123" as
		// the old password, with "abc1234" typed twice, passes every rule. "abc12" as the old
		// password stops at the first rule.
		boolean isOk = true;
		//判断原始密码是否符合标准
        if (TextUtils.isEmpty(oldPassword) || oldPassword.length() < 6) {
        	DialogUtils.showToast(context, R.string.input_password, Toast.LENGTH_SHORT);
        	isOk = false;    
        } else {
        	//判断新密码是否符合验证标准
        	if(TextUtils.isEmpty(newPassword) || newPassword.length() < 6){
        		DialogUtils.showToast(context, R.string.input_new_password, Toast.LENGTH_SHORT);
    			isOk = false;
        	//判断新密码与新密码的确认是否一致
        	}else if(!newPassword.equals(newPasswordConfirm)){
        		DialogUtils.showToast(context, R.string.confirm_new_password_error, Toast.LENGTH_SHORT);
        		isOk = false;
        	//判断新旧密码是否一致
        	}else if(newPassword.equals(oldPassword)){
        		DialogUtils.showToast(context, R.string.new_old_same, Toast.LENGTH_SHORT);
        		isOk = false;
        	}
        }
        return isOk;
	}
	
	/**
	 * 后台执行修改密码操作的异步线程类
	 */
	class ChangePasswordTask extends ProgressDialogAsyncTask<String, Void, String>{

		public ChangePasswordTask(int resIdTitle, int resIdMsg) {
			super(context, resIdTitle, resIdMsg);
		}

		@Override
		protected String doInBackground(String... params) {
			String errorString;
			try {
				//从API得到返回结果
				String result = TakeAway.getInstance(getApplicationContext()).changePassword(params[0], params[1]);
				//获取通用的接口调用状态
				boolean isOk = ErrorUtils.isRequestSuccess(result);
				//如果调用成功，将新密码保存到用户对象再将xml更新到本地
				if(isOk){
					// The new password is stored locally only after the server accepts it, so the
					// saved credentials keep matching the server.
					User user = TakeAway.getInstance(getApplicationContext()).getUser();
					user.setPassword(params[1]);
					SharedPreferenceUtils.saveUser(context, user);
					// The success marker shares one String return with the error messages, and
					// onPostExecute tells them apart only by passing the string to
					// isRequestSuccess.
					errorString = TakeAway.SUCCESS;
				}else{
					// Any unsuccessful response is reported as a wrong old password, whatever the
					// server's reason.
					errorString = getString(R.string.old_password_error);
				}
			} catch (IOException e) {
				e.printStackTrace();
				//网络错误
				errorString = getString(R.string.net_error);
			} catch (JSONException e) {
				e.printStackTrace();
				//系统错误
				errorString = getString(R.string.system_error);
			}
			return errorString;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			//如果返回成功，提示成功，关闭页面
			if(ErrorUtils.isRequestSuccess(result)){
				DialogUtils.showToast(context, R.string.commit_success, Toast.LENGTH_SHORT);
				finish();
			}else{//否则提示错误信息
				DialogUtils.showToast(context, result, Toast.LENGTH_SHORT);
			}
		}
		
	}
	
}
