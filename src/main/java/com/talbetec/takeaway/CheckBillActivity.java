/*
 * Shows a bill of dishes grouped by store, with delivery details in a list header, and submits it
 * as an order. The mode comes from intent extras. Cart mode loads the dishes from the cart
 * database and the contact details from the user profile. Order mode and the TAG mode take
 * everything from extras, and order mode turns the header read-only. onCreate fills the fields in
 * initData, initView binds the header, and onResume attaches adapters built from the shared orders
 * map and discount maps. Commit validates the header and runs PayTask, while the pay-again button
 * runs VerificationTask, which opens CheckOrderActivity on success.
 */
package com.talbetec.takeaway;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talbetec.takeaway.adapter.CateAdapter;
import com.talbetec.takeaway.db.CartDao;
import com.talbetec.takeaway.handler.MainHandler;
import com.talbetec.takeaway.utils.DialogUtils;
import com.talbetec.takeaway.utils.DomainUtils;
import com.talbetec.takeaway.utils.ErrorUtils;
import com.talbetec.takeaway.utils.MessageUtils;
import com.talbetec.takeaway.utils.PageUtils;
import com.talbetec.takeaway.utils.PriceUtils;
import com.talbetec.takeaway.utils.SharedPreferenceUtils;
import com.telvinor.api.TakeAway;
import com.telvinor.domain.Building;
import com.telvinor.domain.CartDiscountInfo;
import com.telvinor.domain.DetailAddress;
import com.telvinor.domain.DiscountInfo;
import com.telvinor.domain.Dishes;
import com.telvinor.domain.ErrorInfo;
import com.telvinor.domain.Store;
import com.telvinor.domain.User;
import com.telvinor.domain.VerificationResult;
import com.telvinor.exception.StoreUnSupportException;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Listens to its own buttons and the receive-time text through onClick, and to the time chooser
 * through onReceiveTimeConfirm.
 */
public class CheckBillActivity extends BaseActivity implements View.OnClickListener,
		DialogUtils.ReceiveTimeConfirmListener {
	/**
	 * Mode keys returned by from(). ORDER and TAG are also the extra keys under which the orders
	 * map arrives; CART is never read as an extra and is the fallback mode.
	 */
	private static final String CART = CartActivity.class.getName();
	private static final String ORDER = OrderActivity.class.getName();
	/**
	 * Extra keys read in initData and written again when this page hands its data to
	 * CheckOrderActivity or PaymentActivity.
	 */
	public static final String PARAM_SEND_TIME = "send_time";
	public static final String PARAM_RECEIVE_ADDRESS = "receive_address";
	public static final String PARAM_RECEIVE_ADDRESS_DETAIL = "detail_address";
	public static final String PARAM_PHONE_NUMBER = "mobile_phonenumber";
	public static final String PARAM_SEX = "sex";
	public static final String PARAM_CALL = "call";
	public static final String PARAM_STORE = "store";
	public static final String PARAM_DISCOUNT_INFO = "discountinfo";
	public static final String PARAM_FAIL_REASON = "failreason";
	public static final String PARAM_ORDER_CODE = "order_code";
	public static final int REQUEST_CHOOSE_TIME = 12;
	/**
	 * Set as the result after a cart-mode order succeeds, just before finish.
	 */
	public static final int RESULT_PAY_SUCCESS = 11;
	private ListView lvBill;
	/**
	 * Maps each store to its dishes. Key order sets the section order of the list, and the whole
	 * map is sent by PayTask and VerificationTask; initData and refreshData replace it.
	 */
	private Map<Store, List<Dishes>> orders = new LinkedHashMap<Store, List<Dishes>>();
	private User user;
	private EditText etMobilePhoneNum;
	private EditText etCall;
	private EditText etAddress;
	private TextView tvReceiveBuilding;
	private TextView tvReceiveTime;
	private RadioGroup rgSex;
	private String sex;
	private String call;
	private String address;
	private String detailAddress;
	private String mobilePhoneNumber;
	private int startHour;
	private int startMinute;
	/**
	 * kk is the 1 to 24 hour field, so a time just after midnight formats as 24:05, not 00:05.
	 */
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("kk:mm");
	private String failReason;
	private String pageFrom;
	private View headerView;
	private Button btnBack;
	private Button btnCommit;
	private Button btnPhone;
	private Button btnBusinessDetail;
	private Button btnRePay;
	private Building building;
	private RelativeLayout contentView;
	private int hour;
	private int minute;
	private boolean isCanPay;
	private PopupWindow popupWindow;
	private Store store;
	private TextView tvTotleCount;
	private TextView tvTotlePrice;
	private TextView tvBusinessCount;
	/**
	 * The last verification started by the pay-again button; onPause cancels it while it runs and
	 * onResume starts a new one if it was cancelled.
	 */
	private AsyncTask verificationTask;
	private TextView tvCode;
	private OrderAdapter orderAdapter;
	private TextView tvPayCode;
	private TextView tvPayTime;
	private TextView tvPayMode;
	/**
	 * Delivery time in epoch milliseconds; 0 means none is set, and setSendMessage then leaves the
	 * time text as it is.
	 */
	private long receiveTime;
	private DiscountInfo mDiscountInfo;
	/**
	 * Both maps are keyed by store id and come from mDiscountInfo; the adapters and the price sums
	 * look up each store in them.
	 */
	private Map<Integer, List<String>> discountMessages;
	private Map<Integer, Float> discountPrices;
	private String orderCode;
	private int minSendTimeMinute;
	private AlertDialog verificationDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		contentView = (RelativeLayout) getLayoutInflater().inflate(
				R.layout.check_bill, null);
		setContentView(contentView);
		// Must precede initData, which branches on the mode.
		pageFrom = from();
		user = TakeAway.getInstance(getApplicationContext()).getUser();
		// initData fills the fields that initView shows through setSendMessage, so it runs first.
		initData();
		initView();
		// The header joins the list before onResume sets an adapter; older ListView versions
		// reject headers added after setAdapter.
		lvBill.addHeaderView(headerView);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		stopVerification();
	}
	
	/**
	 * Only a running task is cancelled, and it may be interrupted. The task's onCancelled then
	 * closes its progress dialog, and onResume runs the verification again. Any other task is
	 * forgotten.
	 */
	private void stopVerification(){
		if(verificationTask != null && verificationTask.getStatus() == AsyncTask.Status.RUNNING){
			verificationTask.cancel(true);
		}else{
			verificationTask = null;
		}
	}

	/**
	 * Precedence is ORDER, then TAG, then CART, so an intent carrying both ORDER and TAG extras
	 * opens in order mode.
	 */
	private String from() {
		if (getIntent().hasExtra(ORDER))
			return ORDER;
		else if (getIntent().hasExtra(TAG)) {
			return TAG;
		} else {
			return CART;
		}
	}

	private void initData() {
		mDiscountInfo = (DiscountInfo) getIntent().getSerializableExtra(
				PARAM_DISCOUNT_INFO);
		// Without a discount extra a new DiscountInfo is used, so the two getters below have an
		// object to read from.
		if (mDiscountInfo == null) {
			mDiscountInfo = new DiscountInfo();
		}
		discountMessages = mDiscountInfo.getDiscountMessages();
		discountPrices = mDiscountInfo.getDiscountPrices();
		// Order and TAG modes read the orders map under the mode key itself, plus the building and
		// contact fields; the Building extra must be present because its name is read at once.
		if (!pageFrom.equals(CART)) {
			orders = (Map<Store, List<Dishes>>) getIntent().getSerializableExtra(
					pageFrom);
			building = (Building) getIntent().getSerializableExtra(
					PARAM_RECEIVE_ADDRESS);
			address = building.getName();
			detailAddress = getIntent().getStringExtra(
					PARAM_RECEIVE_ADDRESS_DETAIL);
			mobilePhoneNumber = getIntent().getStringExtra(PARAM_PHONE_NUMBER);
			sex = getIntent().getStringExtra(PARAM_SEX);
			call = getIntent().getStringExtra(PARAM_CALL);
			orderCode = getIntent().getStringExtra(PARAM_ORDER_CODE);
			// Only order mode carries a stored send time and failure reason; the other modes
			// compute the time below.
			if (pageFrom.equals(ORDER)) {
				receiveTime = getIntent().getLongExtra(PARAM_SEND_TIME, 0);
				failReason = getIntent().getStringExtra(PARAM_FAIL_REASON);
			}

		} else {
			// Cart mode takes the dishes marked for payment from the database, the building and
			// detail address from preferences, and the name and phone from the user profile.
			orders = CartDao.selectPayDishes(((TakeAwayApplication) getApplication())
					.getDatabase());
			building = SharedPreferenceUtils.getBuilding(this);
			address = building.getName();
			call = user.getLastName();
			DetailAddress d = SharedPreferenceUtils.getDetailAddress(context);
			if (d != null) {
				detailAddress = d.getAddress();
			}
			mobilePhoneNumber = user.getMobilePhoneNumber();
			// Sex code 2 maps to F; every other code maps to M.
			if (user.getSex() == 2) {
				sex = "F";
			} else {
				sex = "M";
			}
		}
		// Every mode needs a Store extra, since its send times and minimum arrive time are read
		// here.
		store = (Store) getIntent().getSerializableExtra(PARAM_STORE);
		// Outside order mode the delivery time starts at the first slot DialogUtils finds among
		// the store's send times for today.
		if (!pageFrom.equals(ORDER)) {
			receiveTime = DialogUtils.getFirstTime(store,
					DomainUtils.getTodaySendTime(store.getOrderSendTimes()));
		}

		minSendTimeMinute = store.getMinArriveTime();
	}
	
	/**
	 * Returns the largest getMinArriveTime over all stores. Example:
	 * stores with 30, 45 and 20 give 45. An empty map gives 0. Because 0 also marks "nothing seen
	 * yet", a store reporting 0 gets replaced by the next store's value.
	 */
	private int getMinSendTime(){
		int max = 0;
		for(Store s:orders.keySet()){
			if(max == 0){
				max = s.getMinArriveTime();
			}else{
				if(s.getMinArriveTime() > max){
					max = s.getMinArriveTime();
				}
			}
		}
		return max;
	}

	private void initView() {
		initTitleButton();
		if (pageFrom.equals(ORDER))
			setPageName(R.string.order_detail);
		else
			setPageName(R.string.check_bill);
		// Inflated without a parent; onCreate adds it to lvBill as a header.
		headerView = getLayoutInflater().inflate(R.layout.checkbill_header,
				null);
		tvCode = (TextView) headerView.findViewById(R.id.tv_code);
		rgSex = (RadioGroup) headerView.findViewById(R.id.rg_sex);
		etMobilePhoneNum = (EditText) headerView.findViewById(R.id.tv_phone_num);
		tvReceiveBuilding = (TextView) headerView.findViewById(R.id.tv_send_address);
		tvReceiveTime = (TextView) headerView.findViewById(R.id.tv_receive_time);
		tvPayCode = (TextView) headerView.findViewById(R.id.tv_pay_code);
		tvPayTime = (TextView) headerView.findViewById(R.id.tv_pay_time);
		tvPayMode = (TextView) headerView.findViewById(R.id.tv_pay_mode);
		tvTotleCount = (TextView) headerView.findViewById(R.id.tv_totle_count);
		tvTotlePrice = (TextView) headerView.findViewById(R.id.tv_totle_price);
		tvBusinessCount = (TextView) headerView
				.findViewById(R.id.tv_business_count);
		etCall = (EditText) headerView.findViewById(R.id.et_call);
		etAddress = (EditText) headerView.findViewById(R.id.et_detail_address);
		tvReceiveTime.setClickable(true);
		tvReceiveTime.setOnClickListener(this);
		btnBack = (Button) findViewById(R.id.navigation).findViewById(
				R.id.btn_navigation_left);
		btnCommit = (Button) findViewById(R.id.navigation).findViewById(
				R.id.btn_navigation_right);
		btnPhone = (Button) findViewById(R.id.btn_phone);
		btnBusinessDetail = (Button) findViewById(R.id.btn_business_detail);
		btnRePay = (Button) findViewById(R.id.btn_pay_again);
		btnPhone.setOnClickListener(this);
		btnBusinessDetail.setOnClickListener(this);
		btnRePay.setOnClickListener(this);
		btnBack.setText(R.string.back);
		btnCommit.setText(R.string.commit);
		btnBack.setVisibility(View.VISIBLE);
		btnCommit.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(this);
		btnCommit.setOnClickListener(this);
		lvBill = (ListView) findViewById(R.id.lv_bill);
		// Fills the header from the fields before the mode-specific visibility changes below.
		setSendMessage();
		// Order mode turns the header into a read-only summary: contact fields are disabled, the
		// payment info, input hint and totals are hidden, and the function bar and order code are
		// shown.
		if (pageFrom.equals(ORDER)) {
			findViewById(R.id.linear_function).setVisibility(View.VISIBLE);
			headerView.findViewById(R.id.linear_payinfo).setVisibility(
					View.GONE);
			rgSex.setVisibility(View.GONE);
			headerView.findViewById(R.id.linear_checkbill_header)
					.setBackgroundDrawable(
							getResources().getDrawable(
									R.drawable.store_detail_msg_boarder));
			etCall.setEnabled(false);
			etCall.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			etAddress.setEnabled(false);
			etMobilePhoneNum.setEnabled(false);
			tvCode.setVisibility(View.VISIBLE);
			headerView.findViewById(R.id.text_input_detail).setVisibility(
					View.GONE);
			headerView.findViewById(R.id.linear_totle).setVisibility(
					View.GONE);
			hideConfirmButton();
		} else {
			tvReceiveBuilding.setTextColor(getResources().getColor(
					R.color.gray_text));
		}
	}

	/**
	 * Non-cart modes sum the counts in orders, so dishes with counts 2 and 3 give 5; cart mode
	 * asks the database for the total of checked cart items instead.
	 */
	private int getTotleCount() {
		int count = 0;
		if (!pageFrom.equals(CART)) {
			for (Store s : orders.keySet()) {
				for (Dishes d : orders.get(s)) {
					count += d.getCount();
				}
			}
		} else {
			count = CartDao.selectCartCheckedTotleCount(((TakeAwayApplication) getApplication())
					.getDatabase());
		}
		return count;
	}

	/**
	 * For each store this adds dish price times count and the delivery fee, then subtracts the
	 * store's discount if any. Example: dishes 12.5 x 2 and 8 x 1, fee 3 and discount 5 give 25 +
	 * 8 + 3 - 5 = 31.
	 */
	private float getTotlePrice() {
		float price = 0;
		for (Store s : orders.keySet()) {
			for (Dishes d : orders.get(s)) {
				price = PriceUtils.plus(price,
						PriceUtils.multiply(d.getPrice(), d.getCount()));
			}
			price = PriceUtils.plus(price, s.getSendPrice());
			if (discountPrices.containsKey(s.getId())) {
				price = PriceUtils.reduce(price, discountPrices.get(s.getId()));
			}
		}
		return price;
	}

	private void setSendMessage() {
		if (detailAddress != null) {
			etAddress.setText(detailAddress);
		}

		// A zero time is skipped, leaving the receive time text unchanged.
		if (receiveTime != 0)
			setSendTime(new Date(receiveTime));
		tvReceiveBuilding.setText(address);
		etMobilePhoneNum.setText(mobilePhoneNumber + "");
		tvTotleCount.setText(getString(R.string.checkbill_totle_count,
				getTotleCount()));
		tvTotlePrice.setText(getString(R.string.totle_price,
				MessageUtils.priceFormat(getTotlePrice())));
		// Order mode shows the name with an honorific chosen by sex, and other modes show the bare
		// name because that field is edited and submitted. sex must be set in every mode, as
		// equals is called on it.
		if (pageFrom.equals(ORDER)) {
			if (sex.equals("F")) {
				etCall.setText(call + getString(R.string.miss));
			} else {
				etCall.setText(call + getString(R.string.sir));
			}
		} else {
			etCall.setText(call);
		}
		// Only M checks the male button; any other value checks the female one.
		if (sex.equals("M")) {
			rgSex.check(R.id.rb_male);
		} else {
			rgSex.check(R.id.rb_famale);
		}
		tvBusinessCount.setText(getString(R.string.business_count, orders
				.keySet().size()));
		// The error panel appears only for a non-empty failure reason, which only order mode
		// reads.
		if (failReason != null && !TextUtils.isEmpty(failReason)) {
			findViewById(R.id.error).setVisibility(View.VISIBLE);
			TextView tvFailReason = (TextView) findViewById(R.id.error)
					.findViewById(R.id.tv_error_msg);
			tvFailReason.setText(getString(R.string.fail_reason, failReason));
		}
		// Same condition as order mode, since from() gives the ORDER extra precedence.
		if (getIntent().hasExtra(ORDER)) {
			tvCode.setText(orderCode);
			etCall.setEnabled(false);
		}

	}

	private void setCurrentTime() {
		Date date = new Date();
		String[] ts = mDateFormat.format(date).split(":");
		hour = Integer.parseInt(ts[0]);
		minute = Integer.parseInt(ts[1]);
		startHour = hour;
		startMinute = minute;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_pay_again:
			// Kept in verificationTask so onPause can cancel it.
			verificationTask = new VerificationTask().execute();
			break;
		case R.id.btn_business_detail:
			// A store without a logo URL is fetched in full first, and GetStoreTask then opens the
			// meal page with the loaded store.
			if(store.getLogoUrl() == null){
				new GetStoreTask(GetStoreTask.PAGE_POINTMEAL).execute(store.getId());
			}else{
				startPointMealActivity(store);
			}
			break;
		case R.id.btn_phone:
			// The call is recorded through TakeAway with the mobile token before the dialer is
			// opened.
			TakeAway.getInstance(getApplicationContext()).recordCall(SharedPreferenceUtils.getMobileToken(context),store.getId());
			PageUtils.call(context, store.getMobilePhoneNum());
			break;
		case R.id.tv_receive_time:
			// Order mode keeps the recorded time fixed.
			if (getIntent().hasExtra(ORDER))
				return;
			showTimeChoose();
			break;
		case R.id.btn_navigation_left:
			finish();
			break;
		case R.id.btn_navigation_right:
			// Its boolean result is not needed here, because failures are reported by toast
			// inside.
			isInfoEnouth();
			break;

		default:
			break;
		}
	}
	
	/**
	 * Opens the meal page for store, first reconciling the saved building with this bill's
	 * building. When DialogUtils says the cart must be cleared, the work runs in the dialog's
	 * click listener: it empties the cart table, saves the detail address, resets reservations and
	 * registers this activity with MainHandler before navigating. When only the location changed,
	 * the address is saved and reservations reset without asking.
	 */
	private void startPointMealActivity(final Store store){
		if(DialogUtils.isNeedToClearCart(context, SharedPreferenceUtils.getBuilding(context), building)){//如果改变小区，清空购物车
			DialogUtils.buildClearCartDialog(context, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					CartDao.deleteAll(((TakeAwayApplication) getApplication())
							.getDatabase());
					saveDetailAddress();
					MainHandler.getInstance().resetReservation();//重置预约信息
					MainHandler.getInstance().saveCheckBillActivity(CheckBillActivity.this);
					PageUtils.startPointMealActivity(CheckBillActivity.this.context, store, TAG);
				}
			});
		}else {
			if(DialogUtils.isLocationChange(context, SharedPreferenceUtils.getBuilding(context), building)){//如果改变小区，保存详细地址并更新预约信息
				saveDetailAddress();
				MainHandler.getInstance().resetReservation();//重置预约信息
			}
			PageUtils.startPointMealActivity(context, store, TAG);
			MainHandler.getInstance().saveCheckBillActivity(this);//保存结算页面
		}
		
	}
	/**
	 * Saves this bill's building with the detailAddress field, not the text currently in the
	 * address box.
	 */
	private void saveDetailAddress(){
		DetailAddress d = new DetailAddress();
		d.setBuilding(building);
		d.setAddress(detailAddress);
		SharedPreferenceUtils.saveDetailAddress(context, d);
	}
	/**
	 * Checks the detail address, name and phone in that order and toasts the first failure. On
	 * success it starts PayTask with address, name, phone and sex, which doInBackground reads as
	 * params 0 to 3. The locals shadow the fields, so edited values are sent but never stored
	 * back.
	 */
	private boolean isInfoEnouth() {
		boolean isInfoEnouth = false;
		String address = etAddress.getText().toString().trim();
		String call = etCall.getText().toString().trim();
		String mobilePhoneNumber = etMobilePhoneNum.getText().toString().trim();
		if (TextUtils.isEmpty(address)) {
			DialogUtils.showToast(this, R.string.input_detail_address,
					Toast.LENGTH_SHORT);
		} else if (TextUtils.isEmpty(call)) {
			DialogUtils.showToast(this, R.string.input_nickname,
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
			new PayTask().execute(address, call, mobilePhoneNumber,sex);
			isInfoEnouth = true;
		}
		return isInfoEnouth;
	}
	/**
	 * Passes a copy of orders under the TAG key and a send time of 0; the contact values are the
	 * fields from initData, not the edited header text.
	 */
	private void startCheckOrderActivity(Store store,CartDiscountInfo info){
		Intent in = new Intent(this, CheckOrderActivity.class);
		in.putExtra(TAG, new LinkedHashMap<Store, List<Dishes>>(orders));
		in.putExtra(PARAM_SEND_TIME, 0L);
		in.putExtra(PARAM_RECEIVE_ADDRESS, building);
		in.putExtra(PARAM_RECEIVE_ADDRESS_DETAIL, detailAddress);
		in.putExtra(PARAM_PHONE_NUMBER, mobilePhoneNumber);
		in.putExtra(PARAM_CALL, call);
		in.putExtra(PARAM_SEX, sex);
		in.putExtra(PARAM_STORE, store);
		in.putExtra(PARAM_DISCOUNT_INFO, info);
		startActivity(in);
	}

	private void startPaymentActivity() {
		Intent in = new Intent(this, PaymentActivity.class);
		String sex;
		if (rgSex.getCheckedRadioButtonId() == R.id.rb_famale) {
			sex = "F";
		} else {
			sex = "M";
		}
		in.putExtra(PARAM_SEX, sex);
		in.putExtra(PARAM_RECEIVE_ADDRESS_DETAIL, etAddress.getText().toString()
				.trim());
		in.putExtra(PARAM_CALL, etCall.getText().toString().trim());
		startActivity(in);
	}

	/**
	 * Updates the shown time and receiveTime together, so PayTask submits what the header shows.
	 */
	private void setSendTime(Date date) {
		String dateStr = mDateFormat.format(date);
		tvReceiveTime.setText(dateStr);
		receiveTime = date.getTime();
	}
	private int getStoreDishesCount(Store s){
		List<Dishes> storeDishes = orders.get(s);
		int count = 0;
		for(Dishes d:storeDishes){
			count += d.getCount();
		}
		return count;
	}
	/**
	 * Same per-store sum as getTotlePrice, but the discount is taken off before the fee is added:
	 * dishes 33, discount 5 and fee 3 give 31.
	 */
	private float getStorePrice(Store s){
		List<Dishes> storeDishes = orders.get(s);
		float price = 0;
		for(Dishes d:storeDishes){
			price = PriceUtils.plus(price,PriceUtils.multiply(d.getPrice(), d.getCount()));
		}
		if(discountPrices.containsKey(s.getId())){
			price = PriceUtils.reduce(price,discountPrices.get(s.getId()));
		}
		price = PriceUtils.plus(price,s.getSendPrice());
		return price;
	}
	private int getDishesCount(Store s,Dishes d){
		return d.getCount();
	}
	/**
	 * Reloads the dishes from the cart database regardless of mode and rebuilds the adapter.
	 */
	public void refreshData(){
		orders = CartDao.selectPayDishes(((TakeAwayApplication) getApplication())
				.getDatabase());
		initAdapter();
	}
	/**
	 * One section per store. The stores list and the added categories both follow keySet order, so
	 * they line up by position. Each BillAdapter gets its own copy of the dish list.
	 */
	private void initAdapter(){
		orderAdapter = new OrderAdapter(new ArrayList<Store>(orders.keySet()));
		for(Store s:orders.keySet()){
			orderAdapter.addCategory(s.getStoreName(), new BillAdapter(s,new ArrayList<Dishes>(orders.get(s))));
		}
		lvBill.setAdapter(orderAdapter);
	}
	class OrderAdapter extends CateAdapter{
		private List<Store> stores;
		public OrderAdapter(List<Store> stores){
			this.stores = stores;
		}
		@Override
		protected View getTitleView(String caption, int index, View convertView, ViewGroup parent) {
			// Reuses a recycled title row when one is given; each of its three texts is rewritten
			// below.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.checkbill_title_item, null);
			}
			Store s = stores.get(index);
			TextView tvStoreName = (TextView) convertView
					.findViewById(R.id.tv_store_name);
			TextView tvCount = (TextView) convertView.findViewById(R.id.tv_count);
			TextView tvPrice = (TextView) convertView.findViewById(R.id.tv_price);
			int count = getStoreDishesCount(s);
			float price = getStorePrice(s);
			tvStoreName.setText(s.getStoreName());
			tvCount.setText(count + getString(R.string.piece));
			tvPrice.setText(MessageUtils.priceFormat(price)+ getString(R.string.price));
			return convertView;
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilt on every resume so the list matches the current orders map.
		initAdapter();
		// Only a task that stopVerification cancelled is restarted.
		if (verificationTask != null && verificationTask.isCancelled()) {
			verificationTask = new VerificationTask().execute();
		}
	}

	/**
	 * Rows for one store: dishes at 0 to n-1, the delivery fee at n when the fee is positive, then
	 * one discount row last. Example: 3 dishes, a fee and two discount messages give 5 rows, with
	 * dishes at 0 to 2, the fee at 3 and the discount at 4.
	 */
	class BillAdapter extends BaseAdapter {
		private List<Dishes> dishes;
		private Store store;

		public BillAdapter(Store s,List<Dishes> d) {
			this.store = s;
			dishes = d;
		}
		/**
		 * Adds one row for the discount messages, all shown in it, on top of the dish and fee rows.
		 */
		@Override
		public int getCount() {
			int count;
			if(discountMessages.containsKey(store.getId())){
				count = getBasicCount() + Math.min(1, discountMessages.get(store.getId()).size());
			}else{
				count = getBasicCount();
			}
			return count;
		}
		// Dishes rows, plus one row for the delivery fee when there is one
		private int getBasicCount(){
			if (store.getSendPrice() > 0){
				return dishes.size() + 1;
			}else{
				return dishes.size();
			}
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
						R.layout.checkbill_item, null);
			}
			// Recycled rows are reset to white.
			convertView.setBackgroundColor(getResources().getColor(R.color.white));
			TextView tvName = (TextView) convertView
					.findViewById(R.id.tv_name);
			TextView tvPrice = (TextView) convertView
					.findViewById(R.id.tv_price);
			TextView tvCount = (TextView) convertView
					.findViewById(R.id.tv_count);
			Log.i(TAG, position+"...."+(getCount()-1));
			// The fee test comes first, so without a fee the discount row sits at n.
			if(store.getSendPrice() > 0 && position == dishes.size()){
				tvName.setText(R.string.send_price_text_single);
				tvCount.setVisibility(View.INVISIBLE);
				tvPrice.setText(MessageUtils.priceFormat(store.getSendPrice())
						+ getString(R.string.price));
				tvPrice.setTextColor(getResources().getColor(R.color.black));
				convertView.findViewById(R.id.tv_multiply).setVisibility(View.GONE);
			}else if(discountMessages.containsKey(store.getId())
					&& discountMessages.get(store.getId()).size() > 0
					&& position == getCount() - 1){
				StringBuilder sb = new StringBuilder();
				for(String msg:discountMessages.get(store.getId())){
					sb.append(msg).append("\r\n");
				}
				// Drops the trailing two-character separator so the messages are joined by line
				// breaks.
				tvName.setText(sb.substring(0, sb.length() - 2));
				tvCount.setVisibility(View.INVISIBLE);
				convertView.findViewById(R.id.tv_multiply).setVisibility(View.GONE);
				// Unboxed directly, so a store with discount messages needs an entry in
				// discountPrices.
				float p = discountPrices.get(store.getId());
				// A zero or negative amount leaves the price blank; a positive one shows in red.
				if(p > 0){
					tvPrice.setText(MessageUtils.priceFormat(p)
							+ getString(R.string.price));
					tvPrice.setTextColor(getResources().getColor(R.color.red));
				}else{
					tvPrice.setText("");
				}
			}else{
				// Restores views that the fee or discount branch may have hidden on a recycled
				// row, together with the black price color below.
				tvPrice.setVisibility(View.VISIBLE);
				tvCount.setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.tv_multiply).setVisibility(View.VISIBLE);
				Dishes d = dishes.get(position);
				tvName.setText(d.getName());
				int count = getDishesCount(store, d);
				String data = MessageUtils.priceFormat(PriceUtils.multiply(d.getPrice(), d.getCount())) + getString(R.string.price);
				tvPrice.setText(data);
				tvPrice.setTextColor(getResources().getColor(R.color.black));
				tvCount.setText(count + getString(R.string.piece));
			}
			
			return convertView;
		}
	}

	class PayTask extends AsyncTask<String, Void, String> {
		private ProgressDialog dialog;
		private Map<Integer, List<ErrorInfo>> errorInfos;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			dialog = DialogUtils.buildProgressDialog(context, dialog,
					R.string.attention, R.string.commiting, this);
		}

		@Override
		protected String doInBackground(String... params) {
			TakeAway takeAway = TakeAway.getInstance(getApplicationContext());
			String error = null;
			// This page keeps only the store's discount texts, so each is claimed without an amount.
			Map<String, Float> discounts = new HashMap<String, Float>();
			if (discountMessages.containsKey(store.getId())) {
				for (String msg : discountMessages.get(store.getId())) {
					discounts.put(msg, 0f);
				}
			}
			try {
				// The building id comes from saved preferences, not from the building field. An
				// empty result map means the order went through.
				errorInfos = takeAway
						.order(takeAway.getUser().getId(),params[1],params[2],SharedPreferenceUtils.getBuilding(CheckBillActivity.this).getId(), params[0],receiveTime,params[3],orders,discounts,SharedPreferenceUtils.getMobileToken(context));
				if (errorInfos.size() != 0) {
					// Server errors are turned into messages and joined by line breaks; a non-null
					// string marks failure.
					List<String> errorMessages = ErrorUtils.analyticErrors(context, errorInfos, orders,
							new CartDiscountInfo());
					StringBuilder sb = new StringBuilder();
					for(String s:errorMessages){
						sb.append(s).append("\r\n");
					}
					error = sb.toString();
				}
			} catch (IOException e) {
				e.printStackTrace();
				error = getString(R.string.net_error);
			} catch (JSONException e) {
				e.printStackTrace();
				error = getString(R.string.system_error);
			}
			return error;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (dialog != null && dialog.isShowing())
				dialog.dismiss();
			// Null means success: in cart mode the cart table is cleared and RESULT_PAY_SUCCESS
			// set before closing.
			if(result == null){
				DialogUtils
				.showToast(context, R.string.order_success, Toast.LENGTH_SHORT);
				if(pageFrom.equals(CART)){
					CartDao.deleteAll(((TakeAwayApplication) getApplication())
							.getDatabase());
					setResult(RESULT_PAY_SUCCESS);
				}
				finish();
			}else if(result != null && (result.equals(getString(R.string.net_error)) || result.equals(getString(R.string.system_error)))){
				DialogUtils.showToast(CheckBillActivity.this, result, Toast.LENGTH_SHORT);
			}else{
				DialogUtils.buildUpdateDialog(CheckBillActivity.this, errorInfos,result);
			}
		}

	}

	/**
	 * Single-button alert whose button only closes it; the tasks use it for their errors.
	 */
	private void createErrorDialog(String message) {
		DialogUtils.buildAlertDialog(context,
				getString(R.string.attention), message, R.string.confirm, 0,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}, null);
	}

	/**
	 * Checks the cart on the server before moving on to CheckOrderActivity. It is cancelled in
	 * onPause and started again in onResume.
	 */
	class VerificationTask extends AsyncTask<Void, String, VerificationResult> {
		private ProgressDialog progressDialog;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = DialogUtils
					.buildProgressDialog(context, progressDialog,
							R.string.attention, R.string.verificationing, this);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Log.i(TAG, "verification task excute is canceled");
			// Closes the progress dialog after onPause cancels the task.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}

		@Override
		protected VerificationResult doInBackground(Void... params) {
			VerificationResult result = null;
			try {
				Log.i(TAG, "verification task excute isrun");
				// A store without a logo URL is reloaded for the current building first, and the
				// store field is replaced from the background thread.
				if(store.getLogoUrl() == null){
					store = TakeAway.getInstance(getApplicationContext()).searchStore(store.getId(),building.getId());
				}
				result = TakeAway.getInstance(getApplicationContext())
						.verificationCart(building, orders);
			} catch (IOException e) {
				e.printStackTrace();
				publishProgress(getString(R.string.net_error));
			} catch (JSONException e) {
				e.printStackTrace();
				publishProgress(getString(R.string.system_error));
			} catch (StoreUnSupportException e) {
				e.printStackTrace();
				publishProgress(getString(R.string.connot_send_location));
			}
			return result;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			createErrorDialog(values[0]);
		}

		@Override
		protected void onPostExecute(VerificationResult result) {
			super.onPostExecute(result);
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			// Moves on only with a result whose state is not VERIFICATION_ERROR; other outcomes
			// end here with the dialog closed.
			if (result != null) {
				if(result.getVerificationState() != VerificationResult.VERIFICATION_ERROR){
					Log.i(TAG, "verification task excute ok");
					CartDiscountInfo info = result.getDiscountInfo();
					startCheckOrderActivity(store, info);
				}
				
			}
		}

	}


	/**
	 * Loads a store by id for the current building, then opens the page named by openPage. Only
	 * PAGE_POINTMEAL leads anywhere; other values only load the store.
	 */
	class GetStoreTask extends AsyncTask<Integer, String,Store >{
		public static final int PAGE_CHECKBILL = 1;
		public static final int PAGE_POINTMEAL = 2;
		private ProgressDialog dialog;
		private int openPage;
		public GetStoreTask(int page){
			this.openPage = page;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = DialogUtils.buildProgressDialog(context, dialog, R.string.attention, R.string.loading, this);
		}
		@Override
		protected Store doInBackground(Integer...params) {
			try {
				// Also replaces the store field, so later clicks see the loaded store and skip
				// this task.
				store =  TakeAway.getInstance(getApplicationContext()).searchStore(params[0],building.getId());
				return store;
			} catch (IOException e) {
				publishProgress(getString(R.string.net_error));
			} catch (JSONException e) {
				e.printStackTrace();
				publishProgress(getString(R.string.system_error));
			} catch (StoreUnSupportException e) {
				e.printStackTrace();
				publishProgress(getString(R.string.connot_send_location));
			}
			return null;
		}
		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			createErrorDialog(values[0]);
		}
		@Override
		protected void onPostExecute(Store result) {
			super.onPostExecute(result);
			if(dialog != null && dialog.isShowing()){
				dialog.dismiss();
			}
			// A null store means the error alert was already shown, so nothing opens.
			if(result != null ){
				switch (openPage) {
				case PAGE_POINTMEAL:
					startPointMealActivity(result);
					break;
				default:
					break;
				}
			}
			
		}
		
	}
	@Override
	public void onReceiveTimeConfirm(Date date) {
		// A null date means the store has no slot left; the time shown and ordered stays.
		if (date != null) {
			setSendTime(date);
		}
	}
	private void showTimeChoose(){
		// A new chooser is built only when none is showing, so repeated taps don't stack popups.
		if(popupWindow == null || !popupWindow.isShowing()){
			popupWindow = DialogUtils.buildTimeChooseDialog(this,contentView,popupWindow,this,store);
		}
	}
	@Override
	protected void onDestroy() {
		// Closing a showing popup before the activity goes avoids a leaked window.
		if(popupWindow != null && popupWindow.isShowing()){
			popupWindow.dismiss();
		}
		super.onDestroy();
	}
	
}
