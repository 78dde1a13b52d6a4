/*
 * Lets the user narrow a store list by keyword, a tag, an ordering mode and two checkboxes for
 * discount and current orderability, and shows how many stores match. The caller passes all
 * stores, the stores currently shown and the keyword; checkbox and tag changes re-run
 * DomainUtils.storesScreening and refill showStores, but only while the keyword equals the one
 * passed in. The two checkbox states are static fields shared across instances: back restores the
 * values saved on entry, while confirm keeps them, saves tag, order mode and keyword through
 * SharedPreferenceUtils, and returns the screened stores with RESULT_CHANGE.
 */
package com.talbetec.takeaway;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talbetec.takeaway.utils.DomainUtils;
import com.talbetec.takeaway.utils.MessageUtils;
import com.talbetec.takeaway.utils.SharedPreferenceUtils;
import com.telvinor.domain.Common;
import com.telvinor.domain.Store;

import java.util.ArrayList;
import java.util.List;

public class ScreeningActivity extends BaseActivity implements
		CompoundButton.OnCheckedChangeListener, View.OnClickListener {
	public static final String PARAM_STORES = "stores";
	public static final String PARAM_SHOW_STORES = "showstores";
	public static final String PARAM_KEYWORDS = "keywords";
	public static final String PARAM_RESULT_TAG = "resulttag";
	public static final String PARAM_RESULT_KEYWORD = "resultkeyword";
	public static final String PARAM_RESULT_SCREENINGED_STORES = "screeingedstores";

	private static final int REQUEST_ORDER = 200;
	private static final int REQUEST_TAGS = 201;

	public static final int RESULT_CHANGE = 202;

	private EditText etKeyWord;
	private CheckBox cbOrderHasDiscount;
	private CheckBox cbOrderCanOrder;

	private List<Store> stores;// 所有商户
	private LinearLayout contentView;
	/**
	 * Set while the edited keyword differs from the one passed in; while set, stores are not
	 * re-screened.
	 */
	private boolean isKeyWordChange = false;
	private String keyWord;
	/**
	 * Stores currently matching; the list from the intent is refilled in place by setShowStores.
	 */
	private List<Store> showStores;
	private TextView tvAttention;
	private TextView tvOrderMode;
	private TextView tvDiscount;
	private TextView tvCanOrder;
	private TextView tvTags;
	private Common orderMode;
	private View viewOrder;
	private View viewTag;
	private Common tag;
	/**
	 * Checkbox values captured on entry, restored if the user backs out.
	 */
	private boolean isLastOrderByCanOrder;
	private boolean isLastOrderByHasDiscount;

	/**
	 * Static, so the checkbox state persists between openings of this screen.
	 */
	public static boolean orderByHasDiscount = false;
	public static boolean orderByCanOrder = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		contentView = (LinearLayout) getLayoutInflater().inflate(
				R.layout.screening, null);
		setContentView(contentView);
		setPageName(R.string.screening);

		initData();
		initView();
	}

	private void setShowStores(List<Store> stores, Common tag) {
		// Replaces the contents rather than the list object, then updates the summary using the
		// original keyword and the new count.
		showStores.clear();
		showStores.addAll(stores);
		tvAttention.setText(MessageUtils.buildStoresAttentionMessage(context,
				keyWord, showStores.size(), tag));

	}

	private void initData() {
		stores = (List<Store>) getIntent().getSerializableExtra(PARAM_STORES);
		showStores = (List<Store>) getIntent().getSerializableExtra(
				PARAM_SHOW_STORES);
		keyWord = getIntent().getStringExtra(PARAM_KEYWORDS);
		if (keyWord == null) {
			keyWord = "";
		}

		orderMode = SharedPreferenceUtils.getOrderMode(context);
		tag = SharedPreferenceUtils.getTag(context);

		isLastOrderByCanOrder = orderByCanOrder;
		isLastOrderByHasDiscount = orderByHasDiscount;
	}

	private void initView() {
		initTitleButton();
		showBackButton();
		getBackButton().setOnClickListener(this);
		setBackButtonText(R.string.back);
		showConfirmButton();
		getConfirmButton().setOnClickListener(this);
		setConfirmButtonText(R.string.confirm);
		etKeyWord = (EditText) findViewById(R.id.et_keyword);
		etKeyWord.setText(keyWord);

		viewOrder = findViewById(R.id.view_price);
		viewTag = findViewById(R.id.view_tags);
		viewTag.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.text_boarder_top));
		viewOrder.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.text_boarder_bottom));
		((LinearLayout.LayoutParams) viewOrder.getLayoutParams()).setMargins(0, -5, 0, 0);
		tvAttention = (TextView) findViewById(R.id.tv_attention);
		tvOrderMode = (TextView) viewOrder.findViewById(R.id.tv_more_name);
		tvDiscount = (TextView) findViewById(R.id.view_discount).findViewById(
				R.id.tv_screen_name);
		tvCanOrder = (TextView) findViewById(R.id.view_order).findViewById(
				R.id.tv_screen_name);
		tvOrderMode.setText(R.string.orderby);
		tvDiscount.setText(R.string.have_discount);
		tvCanOrder.setText(R.string.current_cannot_order);
		tvTags = (TextView) viewTag.findViewById(R.id.tv_more_name);
		tvTags.setText(R.string.choose_tag);

		cbOrderCanOrder = (CheckBox) findViewById(R.id.view_order)
				.findViewById(R.id.cb_screen);
		// Both checkboxes come from rows that share the id cb_screen, so each gets its own id, 2
		// or 3, for onCheckedChanged to tell them apart.
		cbOrderCanOrder.setId(2);
		// Initial states are set before the listeners are attached, so restoring them does not
		// trigger a re-screening.
		cbOrderCanOrder.setChecked(orderByCanOrder);

		cbOrderHasDiscount = (CheckBox) findViewById(R.id.view_discount)
				.findViewById(R.id.cb_screen);
		cbOrderHasDiscount.setId(3);
		cbOrderHasDiscount.setChecked(orderByHasDiscount);

		cbOrderCanOrder.setOnCheckedChangeListener(this);
		cbOrderHasDiscount.setOnCheckedChangeListener(this);
		viewTag.setOnClickListener(this);
		viewOrder.setOnClickListener(this);
		etKeyWord.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Only a real difference after trimming counts: with keyword "rice", typing "rice
				// " is still unchanged and the stores are re-screened, while "rices" just shows
				// the keyword_changed notice.
				String newKeyWord = s.toString().trim();
				isKeyWordChange = !newKeyWord.equals(keyWord);
				if (!isKeyWordChange) {
					setShowStores(
							DomainUtils.storesScreening(context, stores, tag),
							tag);
				} else {
					tvAttention.setText(getString(R.string.keyword_changed));
				}
			}
		});
		setTags();
		tvAttention.setText(MessageUtils.buildStoresAttentionMessage(context,
				keyWord, showStores.size(), tag));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_navigation_left:
			// Cancelling puts the static flags back to their values on entry, so a box ticked here
			// is forgotten.
			orderByCanOrder = isLastOrderByCanOrder;
			orderByHasDiscount = isLastOrderByHasDiscount;
			finish();
			break;
		case R.id.btn_navigation_right:
			commit();
			break;
		case R.id.view_tags:
			startTagsActivity(REQUEST_TAGS);
			break;
		case R.id.view_price:
			startTagsActivity(REQUEST_ORDER);
			break;
		}
	}

	private void commit() {
		Intent in = new Intent();
		// Copied into an ArrayList, which is Serializable, before being put in the intent.
		in.putExtra(PARAM_RESULT_SCREENINGED_STORES, new ArrayList<Store>(
				showStores));
		// A null tag or order mode leaves the stored value as it was.
		if (tag != null) {
			SharedPreferenceUtils.setTag(context, tag);
		}
		if (orderMode != null) {
			SharedPreferenceUtils.setOrderMode(context, orderMode);
		}
		String newKeywords = etKeyWord.getText().toString().trim();

		// 如果搜索关键词不为空，则记录
		if (!TextUtils.isEmpty(newKeywords)) {
			SharedPreferenceUtils.setStoreKeyWords(context, newKeywords);
			in.putExtra(PARAM_RESULT_KEYWORD, newKeywords);
		} else {
			// 如果搜索关键词为空，则清空搜索关键词数据
			SharedPreferenceUtils.clearStoreKeyWords(context);
		}
		setResult(RESULT_CHANGE, in);
		finish();
	}

	private void startTagsActivity(int mode) {
		Intent in = new Intent(this, TagsActivity.class);
		// The mode doubles as the request code; an extra with an empty value marks which kind of
		// choice TagsActivity is asked for, and the current choice is passed along.
		if (mode == REQUEST_ORDER) {
			in.putExtra(TagsActivity.PARAM_REQUEST_MODE_ORDER, "");
			in.putExtra(TagsActivity.PARAM_CURRENT_TAG, orderMode);

		} else {
			in.putExtra(TagsActivity.PARAM_REQUEST_MODE_TAG, "");
			in.putExtra(TagsActivity.PARAM_CURRENT_TAG, tag);
		}
		startActivityForResult(in, mode);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {

		case 2:
			orderByCanOrder = isChecked;
			if (!isKeyWordChange) {
				setShowStores(
						DomainUtils.storesScreening(context, stores, tag), tag);
			}
			break;
		case 3:
			orderByHasDiscount = isChecked;
			if (!isKeyWordChange) {
				setShowStores(
						DomainUtils.storesScreening(context, stores, tag), tag);
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_CHANGE is handled, and then data must hold the chosen item under
		// PARAM_RESULT_TAG.
		if (resultCode == TagsActivity.RESULT_CHANGE) {
			// This local tag shadows the field; the REQUEST_TAGS branch copies it into this.tag.
			Common tag = (Common) data.getSerializableExtra(TagsActivity.PARAM_RESULT_TAG);
			switch (requestCode) {
			case REQUEST_ORDER:
				// A new order mode is only stored and shown here; it does not re-screen the
				// stores.
				orderMode = tag;
				break;
			case REQUEST_TAGS:
				this.tag = tag;
				if (!isKeyWordChange) {
					setShowStores(DomainUtils.storesScreening(context, stores,
							this.tag), tag);
				}
			}
			// Labels are refreshed after either kind of choice.
			setTags();
		}

	}

	private void setTags() {
		// A null selection keeps the plain label; otherwise its name is appended in parentheses.
		if (orderMode != null) {
			tvOrderMode.setText(getString(R.string.orderby) + "("
					+ orderMode.getName() + ")");
		}
		if (tag != null) {
			tvTags.setText(getString(R.string.choose_tag) + "("
					+ tag.getName() + ")");
		}
	}
}
