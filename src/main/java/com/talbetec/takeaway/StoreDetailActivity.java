/*
 * Shows the details of one Store, passed in the intent under PARAM_STORE, and loads the first page
 * of its comments in the background to fill a single preview comment item. onCreate must look up
 * the views, then read the store, then fill the fields, and only then start GetFirstPageTask. The
 * fetched comments pile up in the comments list. Tapping the comment area hands that list, the
 * total count and the store to CommentActivity. Retry buttons on the error view and the back
 * button all come through onClick, and onDestroy cancels a fetch that is still running.
 */
package com.talbetec.takeaway;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talbetec.takeaway.utils.AsyncImageLoader;
import com.talbetec.takeaway.utils.DomainUtils;
import com.talbetec.takeaway.utils.MessageUtils;
import com.talbetec.takeaway.utils.TakeAwayAsyncTask;
import com.telvinor.api.TakeAway;
import com.telvinor.domain.Comment;
import com.telvinor.domain.Store;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/***
 * 商家详情页面
 * 
 */
public class StoreDetailActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Intent extra key for the Store. initData reads it and startCommentActivity passes it on to
	 * CommentActivity.
	 */
	public static final String PARAM_STORE = "store";
	private Store store;

	private TextView tvName, tvAnn, tvAnnouncement, tvAddress, tvBusinessTime,
			tvIntro, tvPhone, tvSendPrice, tvCate, tvCommentCount,
			tvCompletePercent, tvSendTime;
	/** 总评论数 */
	private int commentTotleCount;
	/**
	 * Each successful GetFirstPageTask appends to this list rather than replacing it. The whole
	 * list is handed to CommentActivity under the key TAG.
	 */
	private ArrayList<Comment> comments = new ArrayList<Comment>();

	private LinearLayout llPromises;

	/**
	 * viewComment is the single preview item filled by initCommentView. relaComment is the
	 * clickable area that opens the full comment list.
	 */
	private View viewComment, relaComment;

	/**
	 * Kept so onDestroy can cancel the fetch while it is still running.
	 */
	private AsyncTask getCommentTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_detail);
		// initView must find the views and initData must set store before setInfo writes store
		// fields into those views.
		initView();
		initData();
		setInfo();
		// This activity is also passed as the error-button listener, so retry taps from the task's
		// error view arrive in onClick.
		getCommentTask = new GetFirstPageTask(this, this).execute();
	}

	private void setInfo() {
		tvCommentCount.setText(this.getString(R.string.totle_comment_count,
				store.getCommentCount()));
		tvName.setText(store.getStoreName());
		tvAddress.setText(store.getAddress());
		// The short message line is hidden when the store has no message.
		if (store.getStoreMessage() != null) {
			tvAnn.setText(store.getStoreMessage());
		} else {
			tvAnn.setVisibility(View.GONE);
		}
		tvCompletePercent.setText(this.getString(
				R.string.order_complete_percent, store.getOrderCompleteRadio()));
		tvAnnouncement.setText(store.getStoreMessage());
		tvBusinessTime.setText(DomainUtils.businessTimeAnalytic(
				StoreDetailActivity.this, store.getOrderTimes()));
		tvIntro.setText(getString(R.string.detail_send_locations)
				+ store.getsendRange());
		tvSendPrice.setText(getSendInfo());
		tvPhone.setText(getString(R.string.detail_store_phone)
				+ store.getMobilePhoneNum());
		tvCate.setText(DomainUtils.getStoreTags(store));
		tvSendTime.setText(DomainUtils.businessTimeAnalytic(this,
				store.getOrderSendTimes()));
		relaComment.setOnClickListener(this);

		// Promise icons are built only when the store has a promise list. Their images load
		// through the shared AsyncImageLoader.
		if (store.getPromises() != null) {
			DomainUtils.buildStorePromises(context, store, llPromises,
					AsyncImageLoader.getInstance(getApplicationContext()));
		}
		if (!store.isSupportNetOrder()) {
			findViewById(R.id.iv_support_net).setVisibility(View.GONE);
		}
	}

	/**
	 * Builds an optional minimum line followed by the delivery fee line. A positive start price
	 * takes precedence over a count. For example, price 0 with count 3 gives the count line and
	 * then the fee, and price 0 with count 1 gives the fee line alone.
	 */
	private String getSendInfo() {
		StringBuilder sb = new StringBuilder();
		if (store.getStartSendPrice() > 0) {
			sb.append(
					getString(R.string.start_send_price,
							MessageUtils.priceFormat(store.getStartSendPrice())))
					.append("\r\n");
		} else if (store.getStartSendCount() > 1) {
			sb.append(
					getString(R.string.start_send_count,
							store.getStartSendCount())).append("\r\n");
		}
		sb.append(getString(R.string.send_price_simple,
				MessageUtils.priceFormat(store.getSendPrice())));
		return sb.toString();
	}

	private void setLevel(TextView tv) {
		StringBuilder sb = new StringBuilder();
		// Writes one "￥ " per level, so level 3 gives "￥ ￥ ￥ " and a level of 0 or below gives an
		// empty string.
		for (int i = 0; i < store.getLevel(); i++) {
			sb.append("￥").append(" ");
		}
		tv.setText(sb.toString());
	}

	private void initView() {
		setPageName(R.string.store_detail);
		initLoadingView();
		initTitleButton();
		setBackButtonText(R.string.back);
		showBackButton();
		getBackButton().setOnClickListener(this);
		tvName = (TextView) findViewById(R.id.tv_name);

		tvCompletePercent = (TextView) findViewById(R.id.tv_complete_percent);
		tvAnn = (TextView) findViewById(R.id.tv_ann);
		tvAddress = (TextView) findViewById(R.id.tv_address);
		tvAnnouncement = (TextView) findViewById(R.id.tv_announcement);
		tvBusinessTime = (TextView) findViewById(R.id.tv_businesshour);
		tvIntro = (TextView) findViewById(R.id.tv_introduction);
		tvSendPrice = (TextView) findViewById(R.id.tv_send_price);
		tvPhone = (TextView) findViewById(R.id.tv_phone);
		tvCate = (TextView) findViewById(R.id.tv_cate);
		tvSendTime = (TextView) findViewById(R.id.tv_send_time);
		relaComment = findViewById(R.id.rela_comment);
		tvCommentCount = (TextView) findViewById(R.id.tv_comment_count);
		viewComment = findViewById(R.id.layout_comment_item);
		llPromises = (LinearLayout) findViewById(R.id.linear_promise);
	}

	private void initData() {
		// The Store must arrive as a Serializable extra under PARAM_STORE, since setInfo reads it
		// directly.
		store = (Store) getIntent().getSerializableExtra(PARAM_STORE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Both retry buttons of the error view start a new first-page fetch and replace the stored
		// task reference.
		case R.id.ib_again:
			getCommentTask = new GetFirstPageTask(this, this).execute();
			break;
		case R.id.btn_again:
			getCommentTask = new GetFirstPageTask(this, this).execute();
			break;
		case R.id.btn_navigation_left:
			finish();
			break;
		case R.id.rela_comment:
			// The comment list opens only when the store's own comment count is above zero,
			// whatever the fetched list holds.
			if (store.getCommentCount() > 0) {
				startCommentActivity();
			}
			break;
		}
	}

	private void startCommentActivity() {
		Intent in = new Intent(this, CommentActivity.class);
		// The fetched comments go under TAG, together with the total count and the store, so
		// CommentActivity can continue paging.
		in.putExtra(TAG, comments);
		in.putExtra(CommentActivity.PARAM_TOTLE_COUNT, store.getCommentCount());
		in.putExtra(StoreDetailActivity.PARAM_STORE, store);
		startActivity(in);
	}

	private void initCommentView(Comment c) {
		// Minute precision on a 24-hour clock.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// The child views are looked up inside the preview item; this local tvName hides the field
		// of the same name.
		TextView tvName = (TextView) viewComment.findViewById(R.id.tv_name);
		TextView tvDate = (TextView) viewComment.findViewById(R.id.tv_date);
		TextView tvSpeed = (TextView) viewComment.findViewById(R.id.tv_speed);
		TextView tvTaste = (TextView) viewComment.findViewById(R.id.tv_taste);
		TextView tvService = (TextView) viewComment
				.findViewById(R.id.tv_service);
		TextView tvContent = (TextView) viewComment
				.findViewById(R.id.tv_content);

		tvName.setText(c.getUserName());

		tvDate.setText(dateFormat.format(c.getCommentDate()));

		tvService.setText(getString(R.string.service) + " " + c.getServiceScore() + " ");
		tvSpeed.setText(getString(R.string.speed) + " " + c.getSpeedScore() + " ");
		tvTaste.setText(getString(R.string.taste) + " " + c.getTasteScore() + " ");

		tvContent.setText(c.getContent());
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// cancel(true) interrupts a running fetch, so onPostExecute does not touch views of a
		// destroyed activity.
		AsyncImageLoader.getInstance(context).destroy();
		if ((getCommentTask != null)
				&& (getCommentTask.getStatus() == AsyncTask.Status.RUNNING)) {
			getCommentTask.cancel(true);
		}
		super.onDestroy();
	}

	/**
	 * Loads one page of comments for the current store. The base class receives this activity and
	 * the error listener and is told the outcome through setRequestSuccess and setSystemError.
	 */
	class GetFirstPageTask extends TakeAwayAsyncTask<Void, Void, Boolean> {
		private List<Comment> cs;

		public GetFirstPageTask(BaseActivity activity,
				View.OnClickListener errorButtonOnClickListener) {
			super(activity, errorButtonOnClickListener);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// Requests the first page of comments, starting from offset 0.
				cs = TakeAway
						.getInstance(getApplicationContext()).getComments(
								store.getId(), 0, CommentActivity.PAGE_SIZE);
				setRequestSuccess();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			} catch (JSONException e) {
				e.printStackTrace();
				setSystemError(true);
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The base class handles the result first, and the list is used only on success.
			super.onPostExecute(result);
			if (result) {
				// Added here on the UI thread, which also hands the list to CommentActivity.
				comments.addAll(cs);
				if (comments.size() > 0) {
					initCommentView(comments.get(0));

				} else {
					TextView tvContent = (TextView) viewComment
							.findViewById(R.id.tv_content);
					viewComment.findViewById(R.id.linear_star).setVisibility(
							View.GONE);
					tvContent.setText(R.string.no_comment);
				}
			}
		}
	}

}
