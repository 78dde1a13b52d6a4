/*
 * Lets the user pick a payment mode for the checked cart items and submits the order in the
 * background. onCreate reads the address, sex and call extras, fills the count, price and store
 * labels from CartDao, and wires two check boxes that setChosenMode keeps mutually exclusive. The
 * confirm button starts PayTask, which loads the dishes to pay from the database and sends them
 * through TakeAway.order. Any returned error map becomes text that onPostExecute shows as a toast
 * or an update dialog.
 */
package com.talbetec.takeaway;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.talbetec.takeaway.db.CartDao;
import com.talbetec.takeaway.utils.DialogUtils;
import com.talbetec.takeaway.utils.ErrorUtils;
import com.talbetec.takeaway.utils.SharedPreferenceUtils;
import com.telvinor.api.TakeAway;
import com.telvinor.domain.CartDiscountInfo;
import com.telvinor.domain.Dishes;
import com.telvinor.domain.ErrorInfo;
import com.telvinor.domain.Store;
import com.telvinor.domain.User;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PaymentActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Intent extra keys read by initData; an absent extra leaves its field null, and PayTask
	 * passes that null on to order.
	 */
	public static final String PARAM_DETAIL_ADDRESS = "detail_address";
	public static final String PARAM_SEX = "sex";
	public static final String PARAM_CALL = "call";
	private TextView tvTotleMsg, tvCode, tvStoreName,tvChosen;
	private CheckBox cbPayIntegral, cbCash;
	private boolean isEnough;
	private String detailAddress, sex, call;
	CompoundButton.OnCheckedChangeListener mOnChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// Both boxes share this listener, so the view id decides which box's change is
			// forwarded.
			switch (buttonView.getId()) {
			case R.id.cb_cash:
				setChosenMode(R.id.cb_cash,isChecked);
				break;
			case R.id.cb_pay_integral:
				setChosenMode(R.id.cb_pay_integral,isChecked);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.payment_mode);
		setPageName(R.string.payment_mode);
		// This must run before initView, which reads isEnough to decide whether the integral box
		// is disabled.
		isEnough = isEnoughToPay();
		initData();
		initView();
	}

	private void initData() {
		detailAddress = getIntent().getStringExtra(PARAM_DETAIL_ADDRESS);
		sex = getIntent().getStringExtra(PARAM_SEX);
		call = getIntent().getStringExtra(PARAM_CALL);
	}

	private void initView() {
		initTitleButton();
		setBackButtonText(R.string.back);
		getBackButton().setOnClickListener(this);
		showBackButton();
		setConfirmButtonText(R.string.commit);
		getConfirmButton().setOnClickListener(this);
		showConfirmButton();

		tvChosen = (TextView)findViewById(R.id.tv_chosen_mode);
		tvStoreName = (TextView) findViewById(R.id.tv_store_name);
		tvTotleMsg = (TextView) findViewById(R.id.tv_totle);
		// Count and price both come from CartDao over the checked cart rows and are formatted into
		// the cart_count_price template.
		tvTotleMsg.setText(String.format(
				getString(R.string.cart_count_price),
				CartDao.selectCartCheckedTotleCount(((TakeAwayApplication) getApplication())
						.getDatabase()), CartDao
						.selectCartCheckedTotlePrice(((TakeAwayApplication) getApplication())
								.getDatabase())));
		tvStoreName.setText(CartDao
				.selectCheckedStoreName(((TakeAwayApplication) getApplication())
						.getDatabase()));

		cbPayIntegral = (CheckBox) findViewById(R.id.cb_pay_integral);
		if (!isEnough) {
			cbPayIntegral.setEnabled(false);
		}
		cbCash = (CheckBox) findViewById(R.id.cb_cash);

		cbCash.setOnCheckedChangeListener(mOnChangeListener);
		cbPayIntegral.setOnCheckedChangeListener(mOnChangeListener);
		// Id 0 with false matches neither box, so this call only sets the label to the bare
		// chosen_payment text.
		setChosenMode(0, false);
	}
	/**
	 * Keeps at most one box checked and relabels tvChosen. Example: checking cash while integral
	 * is checked unchecks integral, which fires the listener again with (integral, false). That
	 * nested call changes no box and only relabels, and then this call sets the label to
	 * chosen_payment plus pay_cash.
	 */
	private void setChosenMode(int id,boolean checked){
		if(id == cbCash.getId() && checked){
			cbPayIntegral.setChecked(false);
		}else if(checked){
			cbCash.setChecked(false);
		}
		if(cbPayIntegral.isChecked()){
			tvChosen.setText(new StringBuilder(getString(R.string.chosen_payment)).append(getString(R.string.pay_integral)).toString());
		}else if(cbCash.isChecked()){
			tvChosen.setText(new StringBuilder(getString(R.string.chosen_payment)).append(getString(R.string.pay_cash)).toString());
		}else{
			tvChosen.setText(getString(R.string.chosen_payment));
		}
	}
	private boolean isEnoughToPay() {
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_navigation_left:
			finish();
			break;
		case R.id.btn_navigation_right:
			(new PayTask()).execute();
			break;
		}
	}

	class PayTask extends AsyncTask<Void, Void, String> {
		/**
		 * Set by doInBackground and read on the UI thread by onPostExecute for the update dialog.
		 */
		private Map<Integer, List<ErrorInfo>> errorInfos;
		private ProgressDialog dialog;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = DialogUtils.buildProgressDialog(context, dialog, R.string.attention,
					R.string.ordering, this);
		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
			// A null return means the order went through with no errors, and onPostExecute relies
			// on that.
			String error = null;
			Map<Store, List<Dishes>> dishes = CartDao
					.selectPayDishes(((TakeAwayApplication) getApplication())
							.getDatabase());
			TakeAway takeAway = TakeAway.getInstance(getApplicationContext());
			try {
				User user = takeAway.getUser();
				// As soon as possible (time 0), with no promotions claimed.
				errorInfos = takeAway.order(user.getId(), call, user.getMobilePhoneNumber(),
						SharedPreferenceUtils.getBuilding(context).getId(), detailAddress, 0, sex,
						dishes, new HashMap<String, Float>(), SharedPreferenceUtils.getMobileToken(context));
				// A non-empty map means the server rejected something; ErrorUtils turns it into
				// messages that are joined with CRLF, one per line.
				if (errorInfos.size() != 0) {
					StringBuilder builder = new StringBuilder();
					List<String> errors = ErrorUtils.analyticErrors(context,errorInfos,dishes,new CartDiscountInfo());
					for (String err : errors) {
						builder.append(err).append("\r\n");
					}
					error = builder.toString();
				} 
			} catch (Exception ex) {
				ex.printStackTrace();
				// Any exception from loading the user or placing the order collapses to the
				// net_error text, which onPostExecute recognises by string equality.
				error = getString(R.string.net_error);
			}
			return error;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			// There are three outcomes: null is success, the exact net_error text gets a toast,
			// and anything else is the joined error list, shown with errorInfos in an update
			// dialog.
			if (result == null) {
				DialogUtils.showToast(context, R.string.order_success, Toast.LENGTH_SHORT);
			} else if (result != null && result.equals(getString(R.string.net_error))) {
				DialogUtils.showToast(PaymentActivity.this, result, Toast.LENGTH_SHORT);
			} else {
				DialogUtils.buildUpdateDialog(PaymentActivity.this, errorInfos, result);
			}
		}
	}
}
