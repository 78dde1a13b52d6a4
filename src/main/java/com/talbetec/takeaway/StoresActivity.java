/*
 * Fragment that lists takeaway stores for the saved building and keyword, and applies a local
 * screening and ordering chosen in ScreeningActivity. GetStoreTask fetches the full result once
 * into stores. From stores it rebuilds showStores, which is the only list the adapter reads, by
 * filtering with the saved tag and, unless the order mode is the default, ordering the result.
 * When ScreeningActivity returns a change with the same keyword, showStores is rebuilt locally; a
 * different keyword triggers a new fetch. While a fetch runs, the screening views and confirm
 * button are hidden and the loading view is shown. Retry buttons on the error view rerun the last
 * task with its state.
 */
package com.talbetec.takeaway;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talbetec.takeaway.domain.OrderMode;
import com.talbetec.takeaway.handler.MainHandler;
import com.talbetec.takeaway.utils.AsyncImageLoader;
import com.talbetec.takeaway.utils.DomainUtils;
import com.talbetec.takeaway.utils.MessageUtils;
import com.talbetec.takeaway.utils.PageUtils;
import com.talbetec.takeaway.utils.SharedPreferenceUtils;
import com.talbetec.takeaway.utils.ViewUtils;
import com.telvinor.api.TakeAway;
import com.telvinor.domain.Common;
import com.telvinor.domain.DetailAddress;
import com.telvinor.domain.Store;
import com.telvinor.domain.StoreScreeningResult;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

public class StoresActivity extends BaseFragment implements AbsListView.OnScrollListener,
		View.OnClickListener {

	/** 请求筛选页 */
	public static final int REQUEST_SCREENING = 119;

	public static final String PARAM_SEARCH_KEY_WORD = "keyword";
	private static final int PAGE_SIZE = 20;

	public static final String PARAM_TAG = "tag";

	public static final String PARAM_ORDER_BY = "orderby";
	private ListView lvStores;

	/**
	 * Reads showStores directly, so any change to that list must be followed by
	 * notifyDataSetChanged.
	 */
	private StoreAdapter mAdapter;

	private View loadingView;
	/** 上次搜索的关键字 */
	private String keyWord;
	/** 上次选择的标签 */
	private Common tag;
	/** 底部的提示信息部分-用于筛选后的相关信息显示 */
	private TextView tvShowTags;
	/**
	 * Container of tvShowTags. Both are hidden while loading and shown once a result arrives.
	 */
	private View viewShowTag;
	/** 搜索到的商家 */
	private ArrayList<Store> stores = new ArrayList<Store>();

	/** 用于用户筛选的商家集合 */
	private ArrayList<Store> showStores = new ArrayList<Store>();

	/** 是否有更多商家没有加载完 */
	private boolean hasNextPage = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i(TAG, "stores is creating");
		View view = inflater.inflate(R.layout.stores, container, false);
		// Data must load first, because initView may start a fetch that sends keyWord and filters
		// by tag.
		initData();
		initView(view, inflater);
		return view;
	}

	private void initData() {
		// keyWord is sent with each fetch, while tag only filters the fetched list locally.
		keyWord = SharedPreferenceUtils.getStoreKeyWords(getActivity());
		tag = SharedPreferenceUtils.getTag(getActivity());
		// initial screening values.
	}

	private Button btnBack;
	/**
	 * These fields outlive a recreated view, which lets initView tell a first load from a pending
	 * or finished one.
	 */
	private GetStoreTask getStoreTask;

	private void initView(View view, LayoutInflater inflater) {
		setPageName(view, R.string.takeaway_business_list);
		loadingView = view.findViewById(R.id.loading);
		loadingView.setBackgroundDrawable(null);
		lvStores = (ListView) view.findViewById(R.id.lv_stores);
		viewShowTag = view.findViewById(R.id.show_tag);
		tvShowTags = (TextView) viewShowTag.findViewById(R.id.tv_speek);
		mAdapter = new StoreAdapter(getActivity());
		lvStores.setAdapter(mAdapter);
		lvStores.setOnScrollListener(this);
		lvStores.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Skips a position equal to the item count, which getItem could not index.
				if (position != mAdapter.getCount()) {
					Store s = (Store) mAdapter.getItem(position);
					PageUtils
							.startPointMealActivity(getActivity(), s, TAG);
				}
			}
		});
		initTitleButton(view);
		btnBack = getBackButton();
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setText(R.string.back);
		btnBack.setOnClickListener(this);
		getConfirmButton().setOnClickListener(this);
		showConfirmButton();
		setConfirmButtonText(R.string.screening);

		// hasNextPage stays true until a fetch succeeds. On a new view, no task means start one, a
		// finished or failed task is rerun with its state, and a running task only needs the
		// loading view again.
		if (hasNextPage) {
			if (getStoreTask == null) {
				getStoreTask = new GetStoreTask(GetStoreTask.STATE_SEARCH);
				getStoreTask.execute();
			} else if (getStoreTask != null
					&& getStoreTask.getStatus() != AsyncTask.Status.RUNNING) {
				restartLastTask();
			} else {
				prepareLoading();
			}
		} else {
			loadingView.setVisibility(View.GONE);
			// getStoreTask cannot be null here, because hasNextPage becomes false only inside a
			// task run. The confirm button is hidden when a plain search found nothing.
			if ((stores.size() == 0)
					&& (getStoreTask.getSearchState() == GetStoreTask.STATE_SEARCH)) {
				hideConfirmButton();
			}
		}
	}

	/**
	 * Hides the tag bar and confirm button and resets the full-screen view to its loading look.
	 */
	private void prepareLoading() {
		hidingScreeningViews();
		ViewUtils.fullScreenResetToLoading(loadingView);
	}

	public void finishStores() {
		MainHandler.getInstance().finishStoresActivity();
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i(TAG, "stores is resuming");
		// Refreshes the message on every resume, since showStores may have changed while the
		// fragment was away.
		setAttentionMessage();
	}

	/**
	 * 根据搜索关键字设置提示信息
	 */
	private void setAttentionMessage() {

		// The message is built from the last keyword and the number of stores currently shown; the
		// last argument is passed as null.
		tvShowTags.setText(MessageUtils.buildStoresAttentionMessage(this
				.getActivity(), keyWord, showStores.size(), null));

	}

	@Override
	public void onStop() {
		super.onStop();
		// 清除任务缓存
		AsyncImageLoader.getInstance(getActivity()).destroy();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Image loading pauses only during a fling and resumes on any other scroll state.
		AsyncImageLoader.getInstance(getActivity()).setPause(
				scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "stores is destroy");
		// A running fetch is cancelled so that its callbacks do not touch a destroyed fragment.
		if ((getStoreTask != null)
				&& (getStoreTask.getStatus() == AsyncTask.Status.RUNNING)) {
			getStoreTask.cancel(true);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Both retry buttons from the error view rerun the last task with the same state.
		case R.id.ib_again:
			restartLastTask();
			break;
		case R.id.btn_again:
			restartLastTask();
			break;
		case R.id.btn_navigation_left:
			finishStores();
			break;
		case R.id.btn_navigation_right:
			startScreeningActivity();
			break;
		}
	}

	/**
	 * Sends the keyword, the full list and the currently shown list; the outcome comes back in
	 * onActivityResult under REQUEST_SCREENING.
	 */
	private void startScreeningActivity() {
		Intent in = new Intent(getActivity(), ScreeningActivity.class);
		in.putExtra(ScreeningActivity.PARAM_KEYWORDS, keyWord);
		in.putExtra(ScreeningActivity.PARAM_STORES, stores);
		in.putExtra(ScreeningActivity.PARAM_SHOW_STORES, showStores);
		startActivityForResult(in, REQUEST_SCREENING);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_CHANGE acts, and data is read only in that case. Any other result leaves
		// both lists as they are.
		if (resultCode == ScreeningActivity.RESULT_CHANGE) {
			showStores.clear();
			tag = SharedPreferenceUtils.getTag(getActivity());// 获取最新标签
			String newKeyWords = data
					.getStringExtra(ScreeningActivity.PARAM_RESULT_KEYWORD);
			// True only when the keyword is unchanged: both null, or both equal. Old null with a
			// new word, or an old word with a different or null new one, goes to the else branch.
			if (((keyWord != null) || (newKeyWords == null))
					&& ((keyWord == null) || ((keyWord != null) && (keyWord
							.equals(newKeyWords))))) {
				Common orderMode = SharedPreferenceUtils
						.getOrderMode(getActivity());

				// With a non-zero order mode, stores are screened by tag and then ordered. With
				// mode 0, storeOrder screens the full list by the saved tag, which is tag.
				if (orderMode.getId() != OrderMode.ORDER_BY_DEFAULT) {
					this.showStores.addAll(DomainUtils.storeOrder(getActivity(), DomainUtils
							.storesScreening(getActivity(), stores, tag),
							orderMode));
				} else {
					this.showStores.addAll(DomainUtils.storeOrder(getActivity(), stores,
							orderMode));
				}
				// The adapter is refreshed after showStores is rebuilt from the stores already
				// fetched, with no network call.
				mAdapter.notifyDataSetChanged();
			} else {
				// A changed keyword discards the old result and shows an empty list until the new
				// fetch ends.
				keyWord = newKeyWords;
				stores.clear();
				mAdapter.notifyDataSetChanged();

				// A fetch still running is cancelled before its reference is replaced, so the old
				// result cannot overwrite the new one.
				if ((getStoreTask != null)
						&& (getStoreTask.getStatus() == AsyncTask.Status.RUNNING)) {
					getStoreTask.cancel(true);
				}

				// STATE_SCREENING keeps the confirm button visible even when the new search
				// returns nothing, so the user can screen again.
				getStoreTask = new GetStoreTask(GetStoreTask.STATE_SCREENING);
				getStoreTask.execute();
			}
		}

	}

	private void hidingScreeningViews() {
		tvShowTags.setVisibility(View.GONE);
		viewShowTag.setVisibility(View.GONE);
		hideConfirmButton();
	}

	private void showScreeningViews(int state) {
		tvShowTags.setVisibility(View.VISIBLE);
		viewShowTag.setVisibility(View.VISIBLE);
		// The confirm button returns when there are stores or when the list came from screening.
		// An empty plain search leaves it hidden.
		if ((stores.size() > 0) || (state == GetStoreTask.STATE_SCREENING)) {
			showConfirmButton();
		}
	}

	/**
	 * Needs an earlier task, which the callers provide because the retry buttons appear only after
	 * a task has failed and initView calls it only when one exists.
	 */
	private void restartLastTask() {
		getStoreTask = new GetStoreTask(getStoreTask.getSearchState());
		getStoreTask.execute();
	}

	class GetStoreTask extends AsyncTask<String, Integer, StoreScreeningResult> {
		/**
		 * Tells whether a fetch came from the initial search or from a changed keyword in
		 * screening. showScreeningViews and initView use this state.
		 */
		public static final int STATE_SEARCH = 0x01;
		public static final int STATE_SCREENING = 0x02;

		private int state;

		public GetStoreTask(int state) {
			this.state = state;
		}

		public int getSearchState() {
			return state;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Set true before loading, so a view recreated during the fetch sees that a load is
			// pending.
			hasNextPage = true;
			loadingView.setVisibility(View.VISIBLE);
			prepareLoading();
		}

		@Override
		protected StoreScreeningResult doInBackground(String... params) {
			String address = null;
			try {
				// The saved detailed address is optional; without it, null is sent as the address.
				DetailAddress d = SharedPreferenceUtils
						.getDetailAddress(getActivity());
				
				if (d != null) {
					address = d.getAddress();
				}
				StoreScreeningResult result = TakeAway.getInstance(
						getActivity().getApplicationContext()).getStores(
						SharedPreferenceUtils.getBuilding(getActivity()),
						keyWord, SharedPreferenceUtils
								.getMobileToken(getActivity()), address);

				// Cleared only after a successful call; a failed call leaves it true, so a
				// recreated view reruns the task.
				hasNextPage = false;
				return result;
			} catch (IOException e) {
				e.printStackTrace();
				// Passes the error background drawable id as progress, and onProgressUpdate shows
				// it on the UI thread with retry buttons wired to this fragment.
				publishProgress(R.drawable.net_error_bg);
			} catch (JSONException e) {
				e.printStackTrace();
				publishProgress(R.drawable.system_error_bg);
			}
			// A null result makes onPostExecute do nothing, so the error screen stays visible.
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// The fragment may already be detached when the error arrives, and then the error view
			// is skipped.
			if ((getActivity() != null)) {
				ViewUtils.fullScreenLoadingError(getActivity(), loadingView,
						StoresActivity.this, values[0]);
			}
		}

		@Override
		protected void onPostExecute(StoreScreeningResult result) {
			super.onPostExecute(result);
			if (result != null) {
				// The adapter's lists change here on the UI thread, right before it is notified.
				StoresActivity.this.stores.clear();
				StoresActivity.this.stores.addAll(result.getStores());
				showStores.clear();
				Common orderMode = SharedPreferenceUtils
						.getOrderMode(getActivity());
				// The default mode only filters by tag; any other mode filters by tag and then
				// orders the filtered stores.
				if (orderMode.getId() == OrderMode.ORDER_BY_DEFAULT) {
					showStores.addAll(DomainUtils.storesScreening(getActivity(), StoresActivity.this.stores, tag));
				} else {
					showStores.addAll(DomainUtils.storeOrder(getActivity(), DomainUtils
							.storesScreening(getActivity(), StoresActivity.this.stores,
									tag), orderMode));
				}
				// Shows the tag bar again and decides on the confirm button from the new result
				// and this task's state.
				showScreeningViews(state);
				mAdapter.notifyDataSetChanged();
				setAttentionMessage();
				// Hidden only on success; a failed fetch keeps the error screen.
				loadingView.setVisibility(View.GONE);
			}
		}
	}

	private class StoreAdapter extends BaseAdapter {
		/**
		 * The context argument is not kept; views are inflated through getActivity().
		 */
		public StoreAdapter(Context context) {
		}

		@Override
		public int getCount() {
			return showStores.size();
		}

		@Override
		public Object getItem(int position) {
			return showStores.get(position);
		}

		@Override
		public long getItemId(int position) {
			return showStores.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are reused, so every branch below sets each child view, including visibility
			// and background, to avoid showing values left from another store.
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.store_item, null);
			}
			Store s = showStores.get(position);
			// Stores that cannot take orders at this moment, judged by their order times, get the
			// unusable background.
			if (!DomainUtils.isStoreCanOrderNow(s.getOrderTimes())) {
				convertView.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.store_item_unuseable));
			} else {
				convertView.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.store_item_bg));
			}

			ImageView ivNet = (ImageView) convertView
					.findViewById(R.id.iv_support_net);
			if (s.isSupportNetOrder()) {
				ivNet.setVisibility(View.VISIBLE);
			} else {
				ivNet.setVisibility(View.GONE);
			}
			TextView tvName = (TextView) convertView
					.findViewById(R.id.tv_store_name);
			TextView tvSendPrice = (TextView) convertView
					.findViewById(R.id.tv_send_price);
			TextView tvSendInfo = (TextView) convertView
					.findViewById(R.id.tv_start_send_info);

			TextView tvCompletePercent = (TextView) convertView
					.findViewById(R.id.tv_complete_percent);

			TextView tvCoupon = (TextView) convertView
					.findViewById(R.id.tv_store_coupon);
			TextView tvCate = (TextView) convertView
					.findViewById(R.id.tv_store_cate);

			TextView tvSendTime = (TextView) convertView
					.findViewById(R.id.tv_send_time);

			LinearLayout linearPromises = (LinearLayout) convertView
					.findViewById(R.id.linear_promise);

			setStoreStartSendInfo(tvSendInfo, s);
			tvCate.setText(DomainUtils.getStoreTags(s));
			tvSendTime.setText(getString(R.string.send_time,
					DomainUtils.todayBusinessTimeAnalytic(getActivity(), s
							.getOrderSendTimes())));
			tvSendPrice.setText(getString(R.string.send_price_text, MessageUtils
					.priceFormat(s.getSendPrice())));
			tvCompletePercent.setText(getString(
					R.string.order_complete_percent, s.getOrderCompleteRadio()));
			tvName.setText(s.getStoreName());
			if (s.getStoreMessage() != null) {
				// Shows only the first line of the store message. For example, "a\r\nb" shows "a",
				// and a null message clears the text.
				tvCoupon.setText(s.getStoreMessage().split("\r\n")[0]);
			} else {
				tvCoupon.setText(null);
			}

			// Without a promise list, icons left in a reused row are removed.
			if (s.getPromises() != null) {
				DomainUtils
						.buildStorePromises(getActivity(), s, linearPromises,
								AsyncImageLoader.getInstance(getActivity()
										.getApplicationContext()));
			} else {
				linearPromises.removeAllViews();
			}
			return convertView;
		}

		/**
		 * A minimum count above 1 takes precedence, then a positive start price, then the no-info
		 * text. For example, count 2 with price 15 shows the count, and count 1 with price 0 shows
		 * no-info.
		 */
		private void setStoreStartSendInfo(TextView tvSendInfo, Store s) {
			if (s.getStartSendCount() > 1) {
				tvSendInfo
						.setText(getString(R.string.send_info, getString(
								R.string.start_send_count,
								s.getStartSendCount())));
			} else if (s.getStartSendPrice() > 0) {
				tvSendInfo.setText(getString(
						R.string.send_info,
						getString(R.string.detail_start_send,
								MessageUtils.priceFormat(s.getStartSendPrice()))));
			} else {
				tvSendInfo.setText(getString(R.string.send_info,
						getString(R.string.no_send_info)));
			}
		}
	}
}
