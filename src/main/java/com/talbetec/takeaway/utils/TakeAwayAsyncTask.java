/*
 * Base AsyncTask that shows the activity's full-screen loading view before the background work.
 * Afterwards it either hides that view or switches it to an error image with a retry listener.
 * Subclasses report the outcome from their work by calling setRequestSuccess, and call
 * setSystemError(true) to choose the system error image over the network one.
 */
package com.talbetec.takeaway.utils;

import android.os.AsyncTask;
import android.view.View;

import com.talbetec.takeaway.BaseActivity;
import com.talbetec.takeaway.R;

/**
 * 抽象到能够使整个activity的异步任务处理一致
 * 
 * @param <Params>
 * @param <Progress>
 * @param <Result>
 */
public abstract class TakeAwayAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
	
	private BaseActivity activity;
	
	/**
	 * Stays false unless setRequestSuccess is called, so a task that never reports success ends on
	 * the error screen.
	 */
	private boolean requestSuccess = false;
	
	private View.OnClickListener errorButtonClickListener;
	
	private boolean isSystemError = false;
	
	public TakeAwayAsyncTask(BaseActivity activity, View.OnClickListener errorButtonOnClickListener) {
		this.activity = activity;
		this.errorButtonClickListener = errorButtonOnClickListener;
	}
	
	protected void setRequestSuccess() {
		requestSuccess = true;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		/**
		 * 都是全屏
		 */
		ViewUtils.fullScreenResetToLoading(activity.getLoadingView());
		activity.showLoadingView();
	}

	@Override
	protected void onPostExecute(Result result) {	
		if (requestSuccess) {
			activity.hidingLoadingView();
		} else {
			// Without setSystemError(true), every failure shows the network error image.
			if (isSystemError) {
				/**
				 * 系统错误
				 */
				ViewUtils.fullScreenLoadingError(activity, activity.getLoadingView(), errorButtonClickListener, R.drawable.system_error_bg);
			} else {
				/**
				 * 网络连接错误
				 */
				ViewUtils.fullScreenLoadingError(activity, activity.getLoadingView(), errorButtonClickListener, R.drawable.net_error_bg);
			}
		}
	}
	
	public void setSystemError(boolean isError) {
		isSystemError = isError;
	}
}
