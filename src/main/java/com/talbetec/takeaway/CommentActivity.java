/*
 * Lists a store's comments, starting with those passed in the intent and loading further pages of
 * PAGE_SIZE as the list is scrolled to its loading footer. onCreate reads the intent through
 * initData before initView, which needs the store and the total count. GetCommentTask fetches from
 * offset page × PAGE_SIZE, then raises page, and appends the result to the shared comments list on
 * the UI thread. onScroll starts a load only when none has started or the last one finished, while
 * a btn_again click starts one directly.
 */
package com.talbetec.takeaway;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talbetec.takeaway.utils.ErrorUtils;
import com.talbetec.takeaway.utils.ViewUtils;
import com.telvinor.api.TakeAway;
import com.telvinor.domain.Comment;
import com.telvinor.domain.Store;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class CommentActivity extends BaseActivity implements View.OnClickListener,
		AbsListView.OnScrollListener {
	public static final String PARAM_STORE = "store";
	/**
	 * Total comment count for the store, compared with the list size to decide whether more pages
	 * exist.
	 */
	public static final String PARAM_TOTLE_COUNT = "totle_count";
	public static final int PAGE_SIZE = 20;

	private TextView tvCount, tvStoreName;
	private ListView lvComment;
	private List<Comment> comments;
	private CommentAdapter mAdapter;
	/**
	 * Cleared when the intent list already holds the total or when a page comes back short.
	 */
	private boolean hasNextPage = true;
	private int totleCount;
	private Store store;
	private AsyncTask getCommentTask;
	private View footerView;

	/**
	 * Number of pages already held; the next load starts at page × PAGE_SIZE, so page 1 starts at
	 * item 20.
	 */
	private int page = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		comments = new ArrayList<Comment>();
		setContentView(R.layout.comment);
		setPageName(R.string.comment);
		initData();
		initView();
	}

	/**
	 * Re-reads the intent on every resume; the list it carries also holds the pages loaded since,
	 * so page keeps counting them.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		initData();
	}

	private void initData() {
		comments = (List<Comment>) getIntent().getSerializableExtra(
				StoreDetailActivity.class.getName());
		totleCount = getIntent().getIntExtra(PARAM_TOTLE_COUNT, 0);
		store = (Store) getIntent().getSerializableExtra(PARAM_STORE);

		// For example, a first list of 20 out of 45 leaves more to load, while 45 out of 45 does
		// not.
		hasNextPage = totleCount != comments.size();
		// A non-empty intent list counts as the first page; page is set only while still 0, so
		// later resumes keep the count.
		if (comments.size() > 0 && page == 0) {
			page = 1;
		}

	}

	private void initView() {
		initTitleButton();
		hideConfirmButton();
		setBackButtonText(R.string.back);
		showBackButton();
		setConfirmButtonText(R.string.comment);
		getBackButton().setOnClickListener(this);
		getConfirmButton().setOnClickListener(this);

		footerView = getLayoutInflater().inflate(R.layout.loading, null);

		tvCount = (TextView) findViewById(R.id.tv_count);
		tvStoreName = (TextView) findViewById(R.id.tv_store_name);
		lvComment = (ListView) findViewById(R.id.lv_comment);
		// The footer is added before setAdapter, which older Android versions require for it to
		// appear.
		lvComment.addFooterView(footerView);
		mAdapter = new CommentAdapter();
		lvComment.setAdapter(mAdapter);
		lvComment.setOnScrollListener(this);

		tvStoreName.setText(store.getStoreName());
		tvCount.setText(getString(R.string.totle_comment_count, totleCount));

		// With nothing more to load the footer is removed at once.
		if (!hasNextPage) {
			lvComment.removeFooterView(footerView);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_again:
			getCommentTask = new GetCommentTask().execute();
			break;
		case R.id.btn_navigation_left:
			finish();
			break;
		case R.id.btn_navigation_right:
			startRemarkActivity();
			break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Cancelling a running load means its onPostExecute never runs, so no views are touched
		// after the activity is gone.
		if (getCommentTask != null
				&& getCommentTask.getStatus() == AsyncTask.Status.RUNNING) {
			getCommentTask.cancel(true);
		}
		super.onDestroy();
	}

	private void startRemarkActivity() {
		Intent in = new Intent(this, RemarkActivity.class);
		in.putExtra(TAG, new Store(23, "\u95f9\u9b3c\u5c0f\u5e97"));
		startActivity(in);
	}

	class CommentAdapter extends BaseAdapter {
		private SimpleDateFormat mDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm");

		@Override
		public int getCount() {
			// Counts comments only, not the footer, which is why onScroll compares the last
			// visible position with this count.
			return comments.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.comment_item, null);
			}
			TextView tvName = (TextView) convertView.findViewById(R.id.tv_name);
			TextView tvDate = (TextView) convertView.findViewById(R.id.tv_date);
			TextView tvContent = (TextView) convertView
					.findViewById(R.id.tv_content);
			TextView tvSpeed = (TextView) convertView
					.findViewById(R.id.tv_speed);
			TextView tvTaste = (TextView) convertView
					.findViewById(R.id.tv_taste);
			TextView tvService = (TextView) convertView
					.findViewById(R.id.tv_service);

			Comment c = comments.get(position);
			// Scores are shown as text labels; the row view is inflated only when the list has
			// none to reuse.
			tvService.setText(getString(R.string.service) + " "
					+ c.getServiceScore() + " ");
			tvSpeed.setText(getString(R.string.speed) + " " + c.getSpeedScore()
					+ " ");
			tvTaste.setText(getString(R.string.taste) + " " + c.getTasteScore()
					+ " ");
			tvName.setText(c.getUserName());
			tvDate.setText(mDateFormat.format(c.getCommentDate()));
			tvContent.setText(c.getContent());
			return convertView;
		}

		/**
		 * Replaces the layout's children with one star image per score point; a score of 0 or less
		 * leaves it empty.
		 */
		private void setScore(LinearLayout linearLayout, int score) {
			linearLayout.removeAllViews();
			for (int i = 0; i < score; ++i) {
				ImageView iv = new ImageView(CommentActivity.this);
				iv.setImageDrawable(getResources().getDrawable(
						R.drawable.score_star));
				iv.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				linearLayout.addView(iv);
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// the footer became visible: load the next page
		if (hasNextPage
				&& view.getLastVisiblePosition() == mAdapter.getCount()
				&& (getCommentTask == null || (getCommentTask != null && getCommentTask
						.getStatus() == AsyncTask.Status.FINISHED))) {
			getCommentTask = new GetCommentTask().execute(1);
		}
	}

	class GetCommentTask extends AsyncTask<Integer, Void, String> {
		private List<Comment> cs;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Returns the footer to its loading state, which a previous failure may have changed.
			ViewUtils.resetToLoading(footerView);
			footerView.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(Integer... params) {
			String result = null;
			try {
				int start = 0;
				// For page 0 the start stays 0; page 2 asks for items from offset 40.
				if (page > 0) {
					start = page * PAGE_SIZE;
				}

				cs = TakeAway
						.getInstance(getApplicationContext()).getComments(
								store.getId(), start, PAGE_SIZE);
				// page and hasNextPage change on the worker thread before onPostExecute appends
				// cs.
				page++;
				// A short page ends paging, as the total may have changed since it was read.
				hasNextPage = cs.size() == PAGE_SIZE;
				result = TakeAway.SUCCESS;
			} catch (JSONException e) {
				e.printStackTrace();
				result = getString(R.string.system_error);
			} catch (IOException e) {
				e.printStackTrace();
				result = getString(R.string.net_error);
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (ErrorUtils.isRequestSuccess(result)) {
				footerView.setVisibility(View.GONE);
				// The page joins the shown list on the UI thread, with the notice.
				comments.addAll(cs);
				mAdapter.notifyDataSetChanged();
			} else {
				// On failure page is unchanged, so a retry requests the same offset again.
				ViewUtils.listViewLoadingError(context, footerView, result,
						CommentActivity.this);
			}
		}
	}
}
