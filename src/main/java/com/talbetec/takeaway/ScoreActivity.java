/*
 * Lets a user rate a finished order on speed, taste and service, add a text comment, and browse
 * earlier comments for the order's store. onCreate reads the Order passed under PARAM_SUBORDER,
 * then builds a list whose header holds the rating bars and text box and whose footer shows
 * loading state. Scrolling to the end starts GetCommentTask, which fetches the next page of
 * comments and appends them to the comments list that CommentAdapter reads. The confirm button
 * checks that all three ratings are set and runs CommitCommentTask, which on success returns
 * RESULT_COMMONT_SUCCESS with the order id and closes the screen.
 */
package com.talbetec.takeaway;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talbetec.takeaway.utils.DialogUtils;
import com.talbetec.takeaway.utils.ErrorUtils;
import com.talbetec.takeaway.utils.ViewUtils;
import com.telvinor.api.TakeAway;
import com.telvinor.domain.Comment;
import com.telvinor.domain.Dishes;
import com.telvinor.domain.Order;
import com.telvinor.domain.Store;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class ScoreActivity extends BaseActivity implements View.OnClickListener {
	public static final String PARAM_ORDER = "order";
	/**
	 * 订单ID
	 */
	public static final String PARAM_ORDER_ID = "order_id";
	/**
	 * 订单ID
	 */
	public static final String RESULT_PARAM_ORDERID = "resultorderid";
	/**
	 * 订单对象
	 */
	public static final String PARAM_SUBORDER = "suborder";
	/**
	 * Result code sent to the caller after a successful comment; the order id travels with it
	 * under RESULT_PARAM_ORDERID.
	 */
	public static final int RESULT_COMMONT_SUCCESS = 101;
	/**
	 * Number of comments asked for per request; also the test for whether another page exists.
	 */
	private static final int COMMENT_PAGE_SIZE = 20;
	private TextView tvStoreName;
	private ListView lvComment;
	private View listHeaderView;
	private View footerView;
	private RatingBar ratingSpeed;
	private RatingBar ratingService;
	private RatingBar ratingTaste;
	private EditText etComment;
	private LinearLayout linearCommentDishes;
	private List<Dishes> dishes;
	private Store store;
	private CommentAdapter adapter;
	/**
	 * Comments loaded so far, in fetch order; CommentAdapter reads this list directly and
	 * GetCommentTask appends to it.
	 */
	private List<Comment> comments = new ArrayList<Comment>();
	/**
	 * Count of pages already fetched, so the next request starts at page * COMMENT_PAGE_SIZE.
	 */
	private int page = 0;
	/**
	 * Cleared once a page comes back shorter than COMMENT_PAGE_SIZE, which stops further loads
	 * from scrolling.
	 */
	private boolean hasNextPage = true;
	/**
	 * Last comment-loading task started; checked so that only one load runs at a time, and
	 * cancelled in onDestroy.
	 */
	private AsyncTask getCommentTask;
	private Order order;
	private RelativeLayout contentView;

	private int orderId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		contentView = (RelativeLayout) getLayoutInflater().inflate(
				R.layout.score, null);
		setContentView(contentView);
		setPageName(R.string.comment);
		initData();
		initView();
	}

	private void initData() {
		// The intent must carry an Order under PARAM_SUBORDER; its id, store and dishes feed the
		// commit request, the title and the dish rows.
		order = (Order) getIntent().getSerializableExtra(PARAM_SUBORDER);
		orderId = order.getId();
		store = order.getStore();

		dishes = order.getDishes();

	}

	private void initView() {
		listHeaderView = getLayoutInflater().inflate(R.layout.score_list_title,
				null);

		initTitleButton();
		setConfirmButtonText(R.string.commit);
		setBackButtonText(R.string.back);
		showBackButton();
		showConfirmButton();
		getBackButton().setOnClickListener(this);
		getConfirmButton().setOnClickListener(this);

		// The ratings, dish rows and comment box live in the separately inflated list header, so
		// they are looked up there rather than in the activity layout.
		linearCommentDishes = (LinearLayout) listHeaderView
				.findViewById(R.id.linear_comment_dishes);
		tvStoreName = (TextView) findViewById(R.id.tv_store_name);
		tvStoreName.setText(store.getStoreName());
		lvComment = (ListView) findViewById(R.id.lv_comment);

		ratingSpeed = (RatingBar) listHeaderView.findViewById(R.id.rating_speed);
		ratingService = (RatingBar) listHeaderView.findViewById(R.id.rating_service);
		ratingTaste = (RatingBar) listHeaderView.findViewById(R.id.rating_taste);

		etComment = (EditText) listHeaderView.findViewById(R.id.et_comment);

		// Header and footer are added before setAdapter, which older ListView versions require.
		lvComment.addHeaderView(listHeaderView);

		footerView = getLayoutInflater().inflate(R.layout.loading, null);
		lvComment.addFooterView(footerView);
		adapter = new CommentAdapter();
		lvComment.setAdapter(adapter);
		lvComment.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// load the next page when the end of the list is reached and no load is running
				if (hasNextPage
						&& view.getLastVisiblePosition() == adapter.getCount() - 1) {

					// A new task starts only when none exists or the previous one has finished, so
					// a burst of scroll events cannot start overlapping requests for the same
					// page.
					if (getCommentTask == null
							|| (getCommentTask != null && getCommentTask
									.getStatus() == AsyncTask.Status.FINISHED)) {
						getCommentTask = new GetCommentTask()
								.execute(page);
					}

				}

			}
		});
	}

	/**
	 * Adds one row per ordered dish to the header; touching a row's comment field opens a
	 * full-screen input overlay for that dish on top of contentView.
	 */
	private void buildCommentDishes() {
		for (final Dishes d : dishes) {
			View dishesView = getLayoutInflater().inflate(
					R.layout.dishes_comment_item, null);
			LinearLayout.LayoutParams ps = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			ps.setMargins(0, 0, 0, 10);
			dishesView.setLayoutParams(ps);
			TextView tvDishesName = (TextView) dishesView
					.findViewById(R.id.tv_dishes_name);
			tvDishesName.setText(d.getName());

			linearCommentDishes.addView(dishesView);

			TextView tvDishesComment = (TextView) dishesView
					.findViewById(R.id.tv_dishes_comment);
			tvDishesComment.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					showCommentInputView(d);
					// Returning false leaves the touch unconsumed, so the text field still handles
					// it normally.
					return false;
				}

				private void showCommentInputView(Dishes d) {
					final View commentView = getLayoutInflater().inflate(
							R.layout.dishes_comment, null);
					initCommentView(commentView);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.FILL_PARENT,
							RelativeLayout.LayoutParams.FILL_PARENT);
					params.addRule(RelativeLayout.CENTER_VERTICAL);
					commentView.setLayoutParams(params);
					contentView.addView(commentView);
				}

				private void initCommentView(final View commentView) {
					// The overlay consumes every touch, so nothing beneath it reacts while it is
					// open.
					commentView.setOnTouchListener(new View.OnTouchListener() {

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							return true;
						}
					});
					ImageButton ibClose = (ImageButton) commentView
							.findViewById(R.id.ib_close);
					ibClose.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							contentView.removeView(commentView);
						}
					});
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Retry after a failed load: fetches the same page again, because page is only advanced
		// after getComments returns.
		case R.id.btn_again:
			getCommentTask = new GetCommentTask().execute(page);
			break;
		case R.id.btn_navigation_left:
			finish();
			break;
		case R.id.btn_navigation_right:
			checkScoreAndCommit();
			break;

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only a running task is cancelled; cancel(true) also interrupts its worker thread.
		if (getCommentTask != null
				&& getCommentTask.getStatus() == AsyncTask.Status.RUNNING) {
			getCommentTask.cancel(true);
		}
	}

	private void checkScoreAndCommit() {
		// Ratings are truncated to whole numbers, so 2.5 stars is sent as 2 and 0.5 counts as 0;
		// each of the three must be at least 1 before the commit task starts.
		int speedScore = (int) ratingSpeed.getRating();
		int tastScore = (int) ratingTaste.getRating();
		int serviceScore = (int) ratingService.getRating();
		if (speedScore == 0 || tastScore == 0 || serviceScore == 0) {
			DialogUtils.showToast(this,
					R.string.please_score,
					Toast.LENGTH_SHORT);
		} else {
			new CommitCommentTask().execute();
		}
	}

	/**
	 * Supplies only the loaded comments; header and footer are added by the ListView itself. Rows
	 * are recycled through convertView, and each date is formatted as year-month-day hour:minute.
	 */
	class CommentAdapter extends BaseAdapter {
		private SimpleDateFormat mDateFormat;
		{
			mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		}

		@Override
		public int getCount() {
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
				convertView = getLayoutInflater().inflate(R.layout.comment_item,
						null);
			}
			TextView tvNickName = (TextView) convertView
					.findViewById(R.id.tv_name);

			TextView tvTime = (TextView) convertView.findViewById(R.id.tv_date);
			TextView tvContent = (TextView) convertView
					.findViewById(R.id.tv_content);
			TextView tvSpeed = (TextView) convertView
					.findViewById(R.id.tv_speed);
			TextView tvTaste = (TextView) convertView
					.findViewById(R.id.tv_taste);
			TextView tvService = (TextView) convertView
					.findViewById(R.id.tv_service);

			Comment c = comments.get(position);
			tvNickName.setText(c.getUserName());
			tvContent.setText(c.getContent());
			tvService.setText(getString(R.string.service) + c.getServiceScore());
			tvSpeed.setText(getString(R.string.speed) + c.getSpeedScore());
			tvTaste.setText(getString(R.string.taste) + c.getTasteScore());
			tvTime.setText(mDateFormat.format(c.getCommentDate()));
			return convertView;
		}

	}

	class CommitCommentTask extends AsyncTask<Void, Void, String> {
		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = DialogUtils.buildProgressDialog(
					context,
					dialog,
					R.string.attention,
					R.string.commiting, this);
		}

		@Override
		protected String doInBackground(Void... params) {
			int speedScore = (int) ratingSpeed.getRating();
			int tasteScore = (int) ratingTaste.getRating();
			int serviceScore = (int) ratingService.getRating();
			String comment = etComment.getText().toString().trim();

			TakeAway takeAway = TakeAway.getInstance(ScoreActivity.this);
			// The result is either the server's reply or one of two localized error strings;
			// onPostExecute tells them apart by comparing against those same strings.
			String s = "";
			try {
				s = takeAway.commentOrder(speedScore, tasteScore,
						serviceScore, comment, orderId,
						takeAway.getUser().getId());
			} catch (JSONException e) {
				e.printStackTrace();
				s = getString(R.string.system_error);
			} catch (IOException e) {
				e.printStackTrace();
				s = getString(R.string.net_error);
			}
			return s;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}

			// Local failures are shown as they are; otherwise ErrorUtils decides success, and any
			// other reply text is shown to the user as the message.
			if (result.equals(getString(R.string.system_error))
					|| result.equals(getString(R.string.net_error))) {
				DialogUtils.showToast(
						context, result,
						Toast.LENGTH_SHORT);
			} else if (ErrorUtils.isRequestSuccess(result)) {
				DialogUtils.showToast(context, R.string.comment_success, Toast.LENGTH_SHORT);
				Intent in = new Intent();
				in.putExtra(RESULT_PARAM_ORDERID, order.getId());
				setResult(RESULT_COMMONT_SUCCESS,in);
				finish();
			} else {
				DialogUtils.showToast(context, result, Toast.LENGTH_SHORT);
			}
		}
	}

	class GetCommentTask extends AsyncTask<Integer, Void, String> {
		private List<Comment> cs;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The footer is reset to its loading look before each fetch, including retries after
			// an error.
			ViewUtils.resetToLoading(footerView);
			footerView.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(Integer... params) {
			String s = "";
			try {
				// The offset comes from the page field: after two successful fetches page is 2 and
				// start is 40.
				int start = 0;
				if (page > 0) {
					start = page * COMMENT_PAGE_SIZE;
				}
				cs = TakeAway.getInstance(getApplicationContext())
						.getComments(
								store.getId(), start, COMMENT_PAGE_SIZE);
				// These fields change on the worker thread. The rows join the list in onPostExecute,
				// with notifyDataSetChanged.
				page++;
				// A full page of 20 means more may follow; a page of 13 rows marks the last one.
				hasNextPage = cs.size() == COMMENT_PAGE_SIZE;
				s = TakeAway.SUCCESS;
			} catch (IOException e) {
				e.printStackTrace();
				s = getString(R.string.net_error);
			} catch (JSONException e) {
				e.printStackTrace();
				s = getString(R.string.system_error);
			}
			return s;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// On success the new rows are appended and the footer hidden; on failure the footer
			// shows the error and is passed this activity, whose onClick handles btn_again.
			if (ErrorUtils.isRequestSuccess(result)) {
				footerView.setVisibility(View.GONE);
				comments.addAll(cs);
				adapter.notifyDataSetChanged();
			} else {
				ViewUtils.listViewLoadingError(ScoreActivity.this,
						footerView, result, ScoreActivity.this);
			}
		}

	}
}
