/*
 * Shows a pick list of tags, or of order modes when the starting intent carries the "order" extra,
 * and returns the tapped item to the caller under "resulttag" with result code 300. In tag mode
 * the list starts with a local "all" entry and a loading footer. GetTagsTask then fetches tags in
 * the background, appends them to the activity's tags list and copies that list into the adapter.
 * initView must run before any fetch, because it sets isRequestOrder, footerView and adapter,
 * which onCreate and the task rely on.
 */
package com.talbetec.takeaway;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talbetec.takeaway.domain.OrderMode;
import com.talbetec.takeaway.utils.ErrorUtils;
import com.talbetec.takeaway.utils.ViewUtils;
import com.telvinor.api.TakeAway;
import com.telvinor.domain.Common;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class TagsActivity extends BaseActivity implements OnClickListener {

	public static final int RESULT_CHANGE = 300;
	public static final String PARAM_CURRENT_TAG = "currentTag";
	public static final String PARAM_RESULT_TAG = "resulttag";
	public static final String PARAM_REQUEST_MODE_TAG = "tag";
	public static final String PARAM_REQUEST_MODE_ORDER = "order";

	/**
	 * Activity-side list, seeded with the "all" entry and extended by GetTagsTask. The adapter
	 * keeps its own copy, so additions here show only after setTags.
	 */
	private List<Common> tags = new ArrayList<Common>();

	private ListView lvTags;
	private View footerView;
	private TagAdapter adapter;

	/**
	 * Selected-row marking in getView compares ids against this item, read from the starting
	 * intent.
	 */
	private Common currentTag;

	/**
	 * Kept so onDestroy can cancel the latest fetch, including one started by a retry.
	 */
	private AsyncTask getTagTask;
	private boolean isRequestOrder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tags);
		initView();
		// Order mode shows a fixed list, so there is nothing to fetch.
		if (!isRequestOrder) {
			getTagTask = new GetTagsTask().execute();
		}
	}

	private void initView() {
		setPageName(R.string.tag);
		initTitleButton();
		showBackButton();
		setBackButtonText(R.string.back);
		getBackButton().setOnClickListener(this);
		// Must be set before the branches below and before onCreate tests it.
		isRequestOrder = isRequestOrder();

		if (!isRequestOrder) {
			initLoadingView();
			getLoadingView().setBackgroundDrawable(null);
		}
		lvTags = (ListView) findViewById(R.id.lv_tags);

		currentTag = (Common) getIntent().getSerializableExtra(PARAM_CURRENT_TAG);

		if (isRequestOrder) {
			adapter = new TagAdapter(OrderMode.getOrderModes());
		} else {
			// Placed first with id 0, so it stays selectable even when the fetch fails.
			tags.add(new Common(0, getString(R.string.select_all_tag)));
			// The footer exists only in tag mode and is the only place GetTagsTask shows progress
			// or errors.
			footerView = getLayoutInflater().inflate(R.layout.loading, null);
			lvTags.addFooterView(footerView);
			adapter = new TagAdapter(tags);
		}
		lvTags.setAdapter(adapter);

		lvTags.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// With one footer and no header, the footer row's position equals the adapter
				// count. For example, with only the "all" entry the count is 1, so a tap at
				// position 1 is the footer and is ignored.
				if (position != adapter.getCount()) {
					Common tag = (Common) adapter.getItem(position);
					Intent data = new Intent();
					data.putExtra(PARAM_RESULT_TAG, tag);
					setResult(RESULT_CHANGE, data);
					finish();
				}
			}
		});
	}

	private boolean isRequestOrder() {
		return getIntent().hasExtra(PARAM_REQUEST_MODE_ORDER);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_navigation_left:
			finish();
			break;
		case R.id.btn_again:
			// Replaces the reference so onDestroy cancels this newest task rather than a finished
			// one.
			getTagTask = new GetTagsTask().execute();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// cancel(true) interrupts the background work, and a cancelled AsyncTask skips
		// onPostExecute, so the destroyed activity's views are not touched.
		if (getTagTask != null && getTagTask.getStatus() == Status.RUNNING) {
			getTagTask.cancel(true);
		}
	}

	class GetTagsTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Resets the footer before every attempt, so a retry after an error shows loading
			// again.
			ViewUtils.resetToLoading(footerView);
			footerView.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(Void... params) {
			String status = null;
			try {
				// The fetched tags are appended after the "all" entry. On success the status is
				// TakeAway.SUCCESS; otherwise it is a localized error message that onPostExecute
				// shows.
				tags.addAll(TakeAway.getInstance(getApplicationContext()).getTage());
				status = TakeAway.SUCCESS;
			} catch (IOException e) {
				e.printStackTrace();
				status = getString(R.string.net_error);
			} catch (JSONException e) {
				e.printStackTrace();
				status = getString(R.string.system_error);
			}
			return status;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (ErrorUtils.isRequestSuccess(result)) {
				// The adapter copies the list here, which is the point where fetched tags become
				// visible.
				adapter.setTags(tags);
				footerView.setVisibility(View.GONE);
			} else {
				// A non-success result is the error text set in doInBackground and is shown inside
				// the footer.
				ViewUtils.listViewLoadingError(TagsActivity.this, footerView, result, TagsActivity.this);
			}
		}

	}

	/**
	 * Holds its own copy of the items it is given, and serves both the tag list and the order-mode
	 * list.
	 */
	private class TagAdapter extends BaseAdapter {

		private List<Common> tags = new ArrayList<Common>();

		public TagAdapter(List<Common> tags) {
			this.tags.addAll(tags);
		}

		@Override
		public int getCount() {
			return tags.size();
		}

		@Override
		public Object getItem(int position) {
			return tags.get(position);
		}

		@Override
		public long getItemId(int position) {
			return tags.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are safe to reuse because both branches below set the check mark's
			// visibility.
			if (convertView == null)
				convertView = getLayoutInflater().inflate(R.layout.more_item, null);
			Common common = tags.get(position);

			TextView tv = (TextView) convertView.findViewById(R.id.tv_more_name);
			tv.setText(common.getName());

			ImageView ivSelected = (ImageView) convertView.findViewById(R.id.iv_right);
			// For example, a current tag with id 0 marks the "all" row.
			if (currentTag.getId() == common.getId()) {
				ivSelected.setVisibility(View.VISIBLE);
				ivSelected.setImageDrawable(getResources().getDrawable(R.drawable.selected));
			} else {
				ivSelected.setVisibility(View.GONE);
			}
			return convertView;
		}

		public void setTags(List<Common> tags) {
			this.tags.clear();
			this.tags.addAll(tags);
			notifyDataSetChanged();
		}
	}
}
