/*
 * Edits a free-text remark for one store, opened from either the cart screen or the comment
 * screen. onCreate reads the Store from whichever caller's class name is present as an intent
 * extra, remembers that caller, and fills the text box with the store's existing remark. On commit
 * from the cart, the remark is saved through CartDao and handed back with the store under
 * RESULT_TO_CARTACTIVITY. From the comment screen the activity just closes.
 */
package com.talbetec.takeaway;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talbetec.takeaway.db.CartDao;
import com.telvinor.domain.Store;

public class RemarkActivity extends BaseActivity implements View.OnClickListener{
	public static final String STORE = "store";
	private String callerName;
	public static final int RESULT_TO_CARTACTIVITY = 4;
	private Store store;
	private TextView tvStoreName;
	private EditText etRemark;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.remark);
		setPageName(R.string.title_remark);
		etRemark = (EditText) findViewById(R.id.et_remark);
		// The extra key also marks the caller; the comment caller additionally gets a comment
		// hint.
		if (getIntent().hasExtra(CartActivity.class.getName())) {
			store = (Store) getIntent().getSerializableExtra(CartActivity.class.getName());
			callerName = CartActivity.class.getName();
		} else if (getIntent().hasExtra(CommentActivity.class.getName())) {
			store = (Store) getIntent().getSerializableExtra(CommentActivity.class.getName());
			callerName = CommentActivity.class.getName();
			etRemark.setHint(R.string.input_comment);
		}
		etRemark.setText(store.getRemark());
		tvStoreName = (TextView) findViewById(R.id.tv_store_name);
		tvStoreName.setText(store.getStoreName());
		
		initTitleButton();
		getConfirmButton().setText(getString(R.string.commit));
		showConfirmButton();
		getConfirmButton().setOnClickListener(this);
		showBackButton();
		setBackButtonText(R.string.back);
		getBackButton().setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_navigation_left:
			finish();
			break;
		case R.id.btn_navigation_right:
			// Trimmed before saving, so whitespace-only input is stored as an empty remark.
			String remark = etRemark.getText().toString().trim();
			if (callerName.equals(CartActivity.class.getName())) {
				CartDao.saveRemark(((TakeAwayApplication)getApplication()).getDatabase(), remark, store.getId());
				Intent intent = new Intent();
				intent.putExtra(TAG, remark);
				intent.putExtra(STORE, store);
				setResult(RESULT_TO_CARTACTIVITY,intent);
				finish();
			} else {
				finish();
			}
			break;
		}
	}
}
