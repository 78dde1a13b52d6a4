/*
 * Shows the checkout form for a pending order, fills it from the cart database or from intent
 * extras depending on which screen opened it, and submits the order in the background. onCreate
 * runs initData before initView, because setSendMessage reads the address, contact fields, receive
 * time and totals that initData computed. Submitting stays blocked while no receive time exists,
 * and onReceiveTimeConfirm turns both order buttons on or off as the time dialog returns a date or
 * null. PayTask sends the typed fields with the orders map and one store's discount messages, and
 * on success clears the cart on the cart path only and finishes.
 */
package com.talbetec.takeaway;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talbetec.takeaway.db.CartDao;
import com.talbetec.takeaway.utils.DialogUtils;
import com.talbetec.takeaway.utils.DomainUtils;
import com.talbetec.takeaway.utils.ErrorUtils;
import com.talbetec.takeaway.utils.MessageUtils;
import com.talbetec.takeaway.utils.PriceUtils;
import com.talbetec.takeaway.utils.SharedPreferenceUtils;
import com.telvinor.api.TakeAway;
import com.telvinor.domain.Building;
import com.telvinor.domain.CartDiscountInfo;
import com.telvinor.domain.DetailAddress;
import com.telvinor.domain.Dishes;
import com.telvinor.domain.ErrorInfo;
import com.telvinor.domain.Store;
import com.telvinor.domain.User;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class CheckOrderActivity extends BaseActivity implements View.OnClickListener,
		DialogUtils.ReceiveTimeConfirmListener {
	/**
	 * Intent extra keys read in initData; the orders map itself travels under the starting
	 * activity's class name, not under one of these keys.
	 */
	public static final String PARAM_STORE = "store";
	public static final String PARAM_RECEIVE_ADDRESS = "receive_address";
	public static final String PARAM_PHONE_NUMBER = "mobile_phonenumber";
	public static final String PARAM_CALL = "call";
	public static final String PARAM_RECEIVE_ADDRESS_DETAIL = "detail_address";
	public static final String PARAM_SEND_TIME = "send_time";
	public static final String PARAM_SEX = "sex";
	public static final String PARAM_DISCOUNT_INFO = "discountinfo";
	/**
	 * Result code set only when an order placed from the cart succeeds, right after the cart table
	 * is cleared.
	 */
	public static final int RESULT_PAY_SUCCESS = 11;

	private Button btnOrder;
	private RelativeLayout contentView;
	private View errorView;
	private TextView tvReceiveBuilding, tvDiscountMessage, tvError,
			tvReceiveTime, tvCartPrice, tvDiscountPrice, tvPayPrice;
	private EditText etMobilePhoneNum, etCall, etAddress;
	private Building building;
	private RadioGroup rgSex;

	/**
	 * Values that seed the form; order() reads its own values back from the views, so later edits
	 * never flow into these fields.
	 */
	private String address, mobilePhoneNumber, sex, call, pageFrom,
			detailAddress;
	/**
	 * Chosen delivery time in epoch milliseconds; 0 means no time yet, which keeps both order
	 * buttons disabled.
	 */
	private long receiveTime;

	/**
	 * Dishes to pay for, grouped by store; both price sums iterate over its keys.
	 */
	private Map<Store, List<Dishes>> orders;
	private Store store;
	private CartDiscountInfo mDiscountInfo;
	/**
	 * Both maps are keyed by store id: one holds each store's discount message texts with their
	 * amounts, the other the store's total discount.
	 */
	private Map<Integer, Map<String, Float>> discountMessages;
	private Map<Integer, Float> discountPrices;
	private float cartPrice, discountPrice, payPrice;

	private User user;

	/**
	 * Class names used as markers: from() checks the intent for extras under these names to tell
	 * which screen opened this one.
	 */
	private final String CART = CartActivity.class.getName();
	private final String CHECKBILL = CheckBillActivity.class.getName();
	private PopupWindow mPopupWindow;
	/**
	 * The kk pattern gives the hour as 1 to 24, so midnight shows as 24:00 rather than 00:00.
	 */
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("kk:mm");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The root is kept in contentView because showTimeChoose passes it to the time-choice
		// popup.
		contentView = (RelativeLayout) getLayoutInflater().inflate(
				R.layout.check_order, null);
		setContentView(contentView);

		// initData must run first, since initView ends in setSendMessage, which reads every field
		// it fills.
		initData();
		initView();
	}

	/**
	 * Binds the views, wires both the title confirm button and the pay button to order(), then
	 * fills the form through setSendMessage.
	 */
	private void initView() {
		setPageName(R.string.pay_bill);
		initTitleButton();

		showBackButton();
		showConfirmButton();
		setBackButtonText(R.string.back);
		setConfirmButtonText(R.string.pay_order);

		getBackButton().setOnClickListener(this);
		getConfirmButton().setOnClickListener(this);

		btnOrder = (Button) findViewById(R.id.btn_pay_order);
		btnOrder.setOnClickListener(this);
		errorView = findViewById(R.id.error);
		tvError = (TextView) findViewById(R.id.tv_error_msg);

		rgSex = (RadioGroup) findViewById(R.id.rg_sex);
		etMobilePhoneNum = (EditText) findViewById(R.id.tv_phone_num);
		tvReceiveBuilding = (TextView) findViewById(R.id.tv_send_address);
		tvReceiveTime = (TextView) findViewById(R.id.tv_receive_time);
		etCall = (EditText) findViewById(R.id.et_call);
		etAddress = (EditText) findViewById(R.id.et_detail_address);
		tvCartPrice = (TextView) findViewById(R.id.tv_cart_price);
		tvDiscountPrice = (TextView) findViewById(R.id.tv_discount_price);
		tvPayPrice = (TextView) findViewById(R.id.tv_need_pay);
		tvDiscountMessage = (TextView) findViewById(R.id.tv_discount_msg);

		tvReceiveTime.setClickable(true);
		tvReceiveTime.setOnClickListener(this);
		// With no initial time both submit paths stay off until onReceiveTimeConfirm receives a
		// non-null date.
		if (receiveTime == 0) {
			getConfirmButton().setEnabled(false);
			btnOrder.setEnabled(false);
		}
		setSendMessage();
	}

	private void initData() {
		// Decided once here; PayTask reuses it to decide whether to clear the cart.
		pageFrom = from();
		user = TakeAway.getInstance(getApplicationContext()).getUser();
		mDiscountInfo = (CartDiscountInfo) getIntent().getSerializableExtra(
				PARAM_DISCOUNT_INFO);
		// A default object is used when the extra is absent, so the two getters below always have
		// an object to call.
		if (mDiscountInfo == null) {
			mDiscountInfo = new CartDiscountInfo();
		}
		discountMessages = mDiscountInfo.getDiscountMessages();
		discountPrices = mDiscountInfo.getDiscountPrices();

		store = (Store) getIntent().getSerializableExtra(PARAM_STORE);
		// The store must be present in the intent, because its send times are read directly to
		// pick the default receive time.
		receiveTime = DialogUtils.getFirstTime(store, DomainUtils.getTodaySendTime(store.getOrderSendTimes()));
		// The cart path reads orders, building, address and sex from the database, preferences and
		// user profile; the check-bill and order paths read them from the intent.
		if (pageFrom.equals(CART)) {
			orders = CartDao.selectPayDishes(((TakeAwayApplication) this
					.getApplication()).getDatabase());
			building = SharedPreferenceUtils.getBuilding(this);
			address = building.getName();

			call = user.getLastName();
			DetailAddress d = SharedPreferenceUtils.getDetailAddress(context);
			if (d != null) {
				detailAddress = d.getAddress();
			}
			mobilePhoneNumber = user.getMobilePhoneNumber();
			// Profile sex code 2 maps to "F"; every other code maps to "M".
			if (user.getSex() == 2) {
				sex = "F";
			} else {
				sex = "M";
			}
		} else {
			// The orders map is stored under the key equal to pageFrom, the starting activity's
			// class name.
			orders = (Map<Store, List<Dishes>>) getIntent()
					.getSerializableExtra(pageFrom);
			building = (Building) getIntent().getSerializableExtra(
					PARAM_RECEIVE_ADDRESS);
			address = building.getName();

			detailAddress = getIntent()
					.getStringExtra(PARAM_RECEIVE_ADDRESS_DETAIL);
			mobilePhoneNumber = getIntent().getStringExtra(PARAM_PHONE_NUMBER);
			sex = getIntent().getStringExtra(PARAM_SEX);
			call = getIntent().getStringExtra(PARAM_CALL);
		}
		// Totals are computed once here; later edits to the form never change them.
		cartPrice = getCartPrice();
		discountPrice = getDiscountPrice();
		payPrice = PriceUtils.reduce(cartPrice, discountPrice);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_receive_time:
			// When opened from OrderActivity the receive time cannot be changed here.
			if (!getIntent().hasExtra(OrderActivity.class.getName())) {
				showTimeChoose();
			}
			break;
		// The pay button and the title confirm button both submit through order().
		case R.id.btn_pay_order:
			order();
			break;
		case R.id.btn_navigation_left:
			finish();
			break;
		case R.id.btn_navigation_right:
			order();
			break;
		}
	}

	/**
	 * Checks the typed address, name and phone in that order, shows a toast for the first that
	 * fails, and only then starts PayTask; returns whether a task was started. Sex comes from the
	 * radio group, where anything but the male button counts as "F".
	 */
	private boolean order() {
		boolean isOrder = false;
		String address = etAddress.getText().toString().trim();
		String call = etCall.getText().toString().trim();
		String mobilePhoneNumber = etMobilePhoneNum.getText().toString().trim();

		if (TextUtils.isEmpty(address)) {
			DialogUtils.showToast(this, R.string.input_detail_address,
					Toast.LENGTH_SHORT);
		} else if (TextUtils.isEmpty(call)) {
			DialogUtils.showToast(this, R.string.input_firstname,
					Toast.LENGTH_SHORT);
		} else if (!MessageUtils.isMobilePhoneNumberRight(mobilePhoneNumber)) {
			DialogUtils.showToast(this, R.string.input_phonenumber,
					Toast.LENGTH_SHORT);
		} else {
			String sex;
			if (rgSex.getCheckedRadioButtonId() == R.id.rb_male) {
				sex = "M";
			} else {
				sex = "F";
			}
			// Argument order matters: doInBackground reads params[0] as address, [1] as name, [2]
			// as phone and [3] as sex.
			new PayTask().execute(address, call, mobilePhoneNumber, sex);
			isOrder = true;
		}

		return isOrder;
	}

	/**
	 * OrderActivity takes precedence over CheckBillActivity, and with neither extra present the
	 * cart path is assumed.
	 */
	private String from() {
		return getIntent().hasExtra(OrderActivity.class.getName()) ? OrderActivity.class
				.getName()
				: (getIntent().hasExtra(CHECKBILL) ? CHECKBILL
						: CART);
	}

	/**
	 * Copies the state prepared by initData into the form and price rows; the discount section is
	 * hidden when there are no messages to show.
	 */
	private void setSendMessage() {
		tvReceiveBuilding.setText(address);
		if (detailAddress != null) {
			etAddress.setText(detailAddress);
		}
		if (receiveTime != 0) {
			setSendTime(new Date(receiveTime));
		} else {
			setSendTime(null);
		}
		tvReceiveBuilding.setText(address);
		etMobilePhoneNum.setText(mobilePhoneNumber);
		etCall.setText(call);

		// Any value other than "M" checks the female button.
		if (sex.equals("M")) {
			rgSex.check(R.id.rb_male);
		} else {
			rgSex.check(R.id.rb_famale);
		}

		tvCartPrice.setText(getString(R.string.how_mucu,
				MessageUtils.priceFormat(cartPrice)));
		// A zero discount leaves the discount row with its layout text.
		if (discountPrice > 0) {
			tvDiscountPrice.setText(getString(R.string.how_mucu, "-"
					+ MessageUtils.priceFormat(discountPrice)));
		}
		tvPayPrice.setText(getString(R.string.how_mucu,
				MessageUtils.priceFormat(payPrice)));

		// Messages from all stores are joined one per line; for example, the two messages a and b
		// give "a\r\nb" once the trailing break is cut.
		if (discountMessages.size() > 0) {
			StringBuilder sb = new StringBuilder();
			for (Integer id : discountMessages.keySet()) {
				Map<String, Float> msgs = discountMessages.get(id);
				for (String msg : msgs.keySet()) {
					sb.append(msg).append("\r\n");
				}
			}
			if (sb.length() > 0) {
				// drop the trailing line break
				tvDiscountMessage.setText(sb.toString().substring(0,
						sb.length() - 2));
			} else {
				// A map that has entries but holds no message texts hides the section too.
				findViewById(R.id.linear_discount).setVisibility(View.GONE);
			}
		} else {
			findViewById(R.id.linear_discount).setVisibility(View.GONE);
		}
	}

	/**
	 * A null date shows the cannot-send text and leaves receiveTime as it was; a real date updates
	 * both the label and receiveTime, which PayTask sends.
	 */
	private void setSendTime(Date date) {
		if (date == null) {
			tvReceiveTime.setText(getString(R.string.receive_time,
					getString(R.string.connot_send_time)));
		} else {
			String data = getString(R.string.receive_time);
			String dateStr = mDateFormat.format(date);
			data = String.format(data, dateStr);
			tvReceiveTime.setText(data);
			receiveTime = date.getTime();
		}
	}

	/**
	 * Adds each store's send price once, plus price times count for each dish; for example, a send
	 * price of 2 with dishes 10×2 and 5×1 gives 27.
	 */
	private float getCartPrice() {
		float price = 0;
		for (Store store : orders.keySet()) {
			price = PriceUtils.plus(price, store.getSendPrice());
			for (Dishes d : orders.get(store)) {
				price = PriceUtils.plus(price,
						PriceUtils.multiply(d.getPrice(), d.getCount()));
			}
		}
		return price;
	}

	/**
	 * Adds the discount recorded for each ordered store id; stores without an entry add nothing.
	 */
	private float getDiscountPrice() {
		float price = 0;
		for (Store store : orders.keySet()) {
			if (discountPrices.containsKey(store.getId())) {
				price = PriceUtils.plus(price,
						discountPrices.get(store.getId()));
			}
		}
		return price;
	}

	private void showTimeChoose() {
		// The popup is kept so onDestroy can dismiss it, and the chosen time comes back through
		// onReceiveTimeConfirm.
		mPopupWindow = DialogUtils.buildTimeChooseDialog(this, contentView,
				null, this, store);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps the popup from outliving the activity's window.
		if (mPopupWindow != null && mPopupWindow.isShowing()) {
			mPopupWindow.dismiss();
		}
	}

	@Override
	public void onReceiveTimeConfirm(Date date) {
		setSendTime(date);
		// A null date disables both submit buttons again.
		btnOrder.setEnabled(date != null);
		getConfirmButton().setEnabled(date != null);
	}

	/**
	 * Runs the order call off the UI thread; its result is null on success and otherwise the text
	 * to show.
	 */
	class PayTask extends AsyncTask<String, Void, String> {
		private ProgressDialog dialog;
		private Map<Integer, List<ErrorInfo>> errorInfos;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = DialogUtils.buildProgressDialog(context, dialog,
					R.string.attention, R.string.commiting, this);
			// Hides the error from an earlier attempt while the new one runs.
			errorView.setVisibility(View.INVISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			Map<String, Float> dis;
			// Only the discount messages of the store from the intent are sent; with no entry for
			// it, an empty map goes instead.
			if (discountMessages.containsKey(store.getId())) {
				dis = discountMessages.get(store.getId());
			} else {
				dis = new HashMap<String, Float>();
			}

			TakeAway takeAway = TakeAway
					.getInstance(getApplicationContext());
			try {
				errorInfos = takeAway.order(takeAway
						.getUser().getId(), params[1], params[2], building.getId(),
						params[0], receiveTime, params[3], orders,
						dis, SharedPreferenceUtils.getMobileToken(context));
				// A non-empty map means error entries came back; ErrorUtils turns them into lines,
				// which are joined without the trailing break.
				if (errorInfos.size() != 0) {
					List<String> errorMessages = ErrorUtils.analyticErrors(
							context, errorInfos, orders, mDiscountInfo);
					StringBuilder sb = new StringBuilder();
					for (String s : errorMessages) {
						sb.append(s).append("\r\n");
					}
					result = sb.toString().substring(0, sb.length() - 2);
				} else {
					result = null;
				}
			} catch (IOException e) {
				e.printStackTrace();
				// Network and parse failures become fixed strings, which onPostExecute recognises
				// and shows as a toast.
				result = getString(R.string.net_error);
			} catch (JSONException e) {
				e.printStackTrace();
				result = getString(R.string.system_error);
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			if (result == null) {
				DialogUtils.showToast(context, R.string.order_success,
						Toast.LENGTH_SHORT);
				// On success only the cart path clears the cart table and reports
				// RESULT_PAY_SUCCESS; the screen closes in either case.
				if (pageFrom.equals(CART)) {
					CartDao.deleteAll(((TakeAwayApplication) CheckOrderActivity.this
							.getApplication()).getDatabase());
					setResult(RESULT_PAY_SUCCESS);
				}
				finish();
			} else {
				// Network and system errors become a toast, while order-specific messages stay in
				// the error view above the form.
				if (result != null
						&& (result.equals(getString(R.string.net_error)) || result
								.equals(getString(R.string.system_error)))) {
					DialogUtils.showToast(context, result, Toast.LENGTH_SHORT);
				} else {
					tvError.setText(result);
					errorView.setVisibility(View.VISIBLE);
				}
			}
		}
	}
}
