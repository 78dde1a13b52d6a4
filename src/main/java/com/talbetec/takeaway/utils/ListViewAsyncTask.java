/*
 * Swaps a ListView's footer while a background task runs: the loading footer replaces the other
 * footer before the work starts, and the other footer comes back afterwards. Subclasses supply
 * doInBackground and must call super in any override of these hooks to keep the swap.
 */
package com.talbetec.takeaway.utils;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;

/**
 * 用于ListView的异步加载
 * 
 * @param <Params>
 * @param <Progress>
 * @param <Result>
 */
public abstract class ListViewAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	private ListView lv;
	private View loadingFooter; //正在载入项
	private View otherFooter; //其它项目

	public ListViewAsyncTask(ListView lv, View otherFooter, View loadView) {
		this.lv = lv;
		this.loadingFooter = loadView;
		this.otherFooter = otherFooter;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		lv.removeFooterView(otherFooter);
		lv.addFooterView(loadingFooter);
	}

	@Override
	protected void onPostExecute(Result result) {
		lv.removeFooterView(loadingFooter);
		lv.addFooterView(otherFooter);
	}
}
