/*
 * Ties a progress dialog to an AsyncTask. The dialog is built in the constructor from title and
 * message resources, with this task passed along, and dismissed in onPostExecute if it is still
 * showing. Subclasses must implement doInBackground and call super when overriding onPostExecute.
 */
package com.talbetec.takeaway.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

/**
 * 用于需要加载dialog的异步加载
 * 
 * @param <Params>
 * @param <Progress>
 * @param <Result>
 */
public abstract class ProgressDialogAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
	private ProgressDialog dialog;

	public ProgressDialogAsyncTask(Context context, int resIdTitle, int resIdMsg) {
		dialog = DialogUtils.buildProgressDialog(context, dialog, resIdTitle, resIdMsg, this);
	}
	
	@Override
	protected abstract Result doInBackground(Params... params);

	@Override
	protected void onPostExecute(Result result) {
		if(dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

}
