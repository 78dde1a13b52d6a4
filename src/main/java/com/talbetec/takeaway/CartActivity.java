/*
 * Shows the shopping cart as a list grouped by store, built from the local cart database. The user
 * can change dish counts, delete dishes or whole stores, add remarks, and have the cart checked by
 * the server before checkout opens. onResume reloads the orders map from CartDao and rebuilds
 * OrderAdapter, which has one StoreMealAdapter section per store. Each edit writes to the
 * database, updates orders in memory, then calls cartDataChange to refresh totals, minimum-order
 * messages and the pay buttons. The orders, msgStores, discountInfos, discountPrices and isEdit
 * fields are shared by the fragment and both adapters, and AsyncTasks do the network work for
 * verification, reopening a store's menu and refreshing stale data.
 */
package com.talbetec.takeaway;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talbetec.takeaway.adapter.CateAdapter;
import com.talbetec.takeaway.adapter.CateAdapter.Category;
import com.talbetec.takeaway.db.CartDao;
import com.talbetec.takeaway.handler.MainHandler;
import com.talbetec.takeaway.utils.DialogUtils;
import com.talbetec.takeaway.utils.ErrorUtils;
import com.talbetec.takeaway.utils.MessageUtils;
import com.talbetec.takeaway.utils.PriceUtils;
import com.talbetec.takeaway.utils.SharedPreferenceUtils;
import com.telvinor.api.TakeAway;
import com.telvinor.domain.CartDiscountInfo;
import com.telvinor.domain.Dishes;
import com.telvinor.domain.ErrorInfo;
import com.telvinor.domain.Store;
import com.telvinor.domain.VerificationResult;
import com.telvinor.exception.StoreUnSupportException;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class CartActivity extends BaseFragment {
	/**
	 * Request code used when RemarkActivity is opened for a store.
	 */
	private static final int REQUEST_TO_REMARK = 0;
	private TextView tvCartPrice;
	private ListView lvOrder;
	private TextView tvSendPrice;
	private Button btnEdit;
	private Button btnPay;
	private Button btnPayLong;
	private TextView tvRemark;
	/**
	 * Set by initData to the last store the database returns. The footer remark, footer send
	 * price, remark tap and checkout all use this one store.
	 */
	private Store store;
	private SQLiteDatabase db;
	/**
	 * Edit mode, toggled by the left navigation button. Both adapters read it while binding rows
	 * to show or hide the delete buttons.
	 */
	private boolean isEdit;
	private View emptyView;
	private View errorView;
	private View footerView;
	private TextView tvErrors;
	/**
	 * Dishes per store, in the order CartDao.selectStores returns them. The LinkedHashMap keeps
	 * that order, so the key list given to OrderAdapter lines up with the sections added from the
	 * same map.
	 */
	private Map<Store, List<Dishes>> orders = new LinkedHashMap<Store, List<Dishes>>();
	/**
	 * Checked dish count, refreshed by setCartPriceAndCount. Zero hides the pay and edit buttons
	 * and makes cartDataChange rebuild the adapter.
	 */
	private int cartCount;
	/**
	 * Per-store text saying why a store's order falls short of its minimum price or count. While
	 * this map is non-empty, both pay buttons stay disabled.
	 */
	private Map<Store, StringBuilder> msgStores = new HashMap<Store, StringBuilder>();
	/**
	 * Both maps are keyed by store id and read with containsKey. A missing key means no extra
	 * discount rows and a discount shown as 0.0.
	 */
	private Map<Integer, List<String>> discountInfos = new HashMap<Integer, List<String>>(); 
	private Map<Integer, Float> discountPrices = new HashMap<Integer, Float>();
	/**
	 * Request code used when CheckOrderActivity is started after a successful verification.
	 */
	public static final int REQUEST_CHECK_ORDER = 10;

	private OrderAdapter orderAdapter;
	/**
	 * Kept so onDestroy can cancel a verification that is still running.
	 */
	private AsyncTask verificationTask;
	/**
	 * Joined error text from the last failed verification. VerificationTask resets it to null when
	 * it starts, and setErrorMessage shows it next to the minimum-order messages.
	 */
	private String errorMessages;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		db = ((TakeAwayApplication) getActivity().getApplication()).getDatabase();
		View view = inflater.inflate(R.layout.cart, container, false);
		setPageName(view, R.string.cart);
		initTitleButton(view);

		errorView = view.findViewById(R.id.error);
		tvErrors = (TextView) errorView.findViewById(R.id.tv_error_msg);

		// The footer holds the totals, remark and long pay button. addFooterView places it below
		// the orders, and it runs here, before onResume calls setAdapter.
		footerView = getActivity().getLayoutInflater().inflate(R.layout.cart_list_footer, null);
		// right button
		btnPay = getConfirmButton();
		btnEdit = getBackButton();
		btnEdit.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_right));
		btnEdit.setText(R.string.edit);
		btnEdit.setVisibility(View.VISIBLE);

		btnPay.setText(R.string.pay_bill);

		// footerView
		btnPayLong = (Button) footerView.findViewById(R.id.btn_pay);
		btnPayLong.setOnClickListener(mOnClickListener);

		tvRemark = (TextView) footerView.findViewById(R.id.tv_remark);
		tvRemark.setOnClickListener(mOnClickListener);

		lvOrder = (ListView) view.findViewById(R.id.lv_order);
		tvCartPrice = (TextView) footerView.findViewById(R.id.tv_cart_price);
		tvSendPrice = (TextView) footerView.findViewById(R.id.tv_send_price);
		emptyView = view.findViewById(R.id.empty);
		ImageView iv = (ImageView) emptyView.findViewById(R.id.iv_empty);
		iv.setImageDrawable(getResources().getDrawable(R.drawable.cart_no_data));
		lvOrder.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Object o = orderAdapter.getItem(position);
				// Only a Store item opens remarks. Section titles, and dish positions where
				// StoreMealAdapter.getItem returns null, are ignored.
				if (o != null && !(o instanceof Category) && o instanceof Store) {
					Store s = (Store) o;
					startRemarkActivity(s);
				}
			}
		});
		btnPay.setOnClickListener(mOnClickListener);
		btnEdit.setOnClickListener(mOnClickListener);
		lvOrder.addFooterView(footerView);
		return view;
	}

	/**
	 * Verification needs a logged-in user; otherwise only the login dialog is shown and nothing is
	 * sent.
	 */
	private void verificationAndPay() {
		if (!TakeAway.getInstance(getActivity()).isLogin()) {
			DialogUtils.buildLoginDialog(getActivity());
		} else {
			verificationTask = new VerificationTask().execute();
		}
	}
	/**
	 * True only when every store meets its minimum order price and count.
	 */
	private boolean isCanPay() {
		return msgStores.size() == 0;
	}

	/**
	 * Hands the server's discount info and the store field to checkout; the result returns under
	 * REQUEST_CHECK_ORDER.
	 */
	private void startCheckOrderActivity(CartDiscountInfo discountInfo) {
		Intent in = new Intent(getActivity(), CheckOrderActivity.class);
		in.putExtra(CheckOrderActivity.PARAM_DISCOUNT_INFO, discountInfo);
		in.putExtra(CheckOrderActivity.PARAM_STORE, store);
		startActivityForResult(in, REQUEST_CHECK_ORDER);
	}

	/**
	 * Marks every cart dish as checked in the database and redraws. The orders map is not reloaded
	 * here.
	 */
	private void selectAllOrders() {
		CartDao.checkedDishes(((TakeAwayApplication) getActivity().getApplication()).getDatabase());
		orderAdapter.notifyDataSetChanged();
	}

	/**
	 * Unchecks every cart dish in the database and redraws, without reloading orders.
	 */
	private void cancelAllOrders() {
		CartDao.cancelDishes(((TakeAwayApplication) getActivity().getApplication()).getDatabase());
		orderAdapter.notifyDataSetChanged();
	}

	private void startRemarkActivity(Store s) {
		Intent in = new Intent(getActivity(), RemarkActivity.class);
		// The store is passed under the fragment's TAG as the extra key.
		in.putExtra(TAG, s);
		startActivityForResult(in, REQUEST_TO_REMARK);
	}

	@Override
	public void onResume() {
		super.onResume();
		initData();
		initAdapter();
	}

	private void setCartPriceAndCount() {
		int color = getResources().getColor(R.color.orange);
		int defaultColor = getResources().getColor(R.color.white);
		getString(R.string.cart_totle_count);
		// cartCount is refreshed here first; cartDataChange and initAdapter then read it.
		cartCount = CartDao.selectCartCheckedTotleCount(((TakeAwayApplication) getActivity().getApplication()).getDatabase());

		float price = CartDao.selectCartCheckedTotlePrice(((TakeAwayApplication) getActivity().getApplication()).getDatabase());
		// Every store's send price is added to the checked dishes' price. For example, dishes
		// worth 30 from two stores with send prices 2 and 3 give 35.
		for (Store s : orders.keySet()) {
			price = PriceUtils.plus(price, s.getSendPrice());
		}
		String data = getString(R.string.totle_price, MessageUtils.priceFormat(price));

		// The colour span starts at character 3, so the first three characters of the formatted
		// text keep the default colour.
		tvCartPrice.setText(MessageUtils.getColorString(data, 3, data.length(), color, defaultColor));
	}

	private void initData() {
		if (db == null) {
			db = ((TakeAwayApplication) getActivity().getApplication()).getDatabase();
		}
		// With an empty cart the loop never runs, so store keeps whatever value it had before.
		List<Store> stores = CartDao.selectStores(db);
		orders.clear();
		// Cleared here and rebuilt by checkCartStoreMsg inside cartDataChange.
		msgStores.clear();
		for (Store s : stores) {
			store = s;
			orders.put(s, CartDao.select(db, s.getId()));
		}
		// When the cart is empty, cartDataChange already calls initAdapter; onResume then builds
		// the adapter once more.
		cartDataChange();
		setMessage();

	}

	/**
	 * Footer remark and send price refer only to the store field, and are left unchanged when it
	 * is null.
	 */
	private void setMessage() {
		setRemark();
		if (store != null) {
			tvSendPrice.setText(getString(R.string.send_price_text, MessageUtils.priceFormat(store.getSendPrice())));
		}
	}

	private void setRemark() {
		if (store != null) {
			String remark = CartDao.selectRemark(db, store.getId());
			// A null or whitespace-only remark shows the add-remark placeholder instead.
			if (remark != null && !TextUtils.isEmpty(remark.trim())) {
				tvRemark.setText(remark);
			} else {
				tvRemark.setText(R.string.add_remark);
			}
		}
	}

	/**
	 * Shared click handler for the title buttons, footer views and list rows. Row buttons carry
	 * their data in the view tag.
	 */
	private OnClickListener mOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tv_remark:
				startRemarkActivity(store);
				break;
			case R.id.btn_pay:
				verificationAndPay();
				break;
			case R.id.btn_delete_dishes:
				// getDishesView tags dish delete buttons with {store, dish}, in that order.
				Object[] objs = (Object[]) v.getTag();
				Dishes d = (Dishes) objs[1];
				Store s = (Store) objs[0];
				deleteDishes(s, d);
				// deleteDishes may remove the whole store section. The list is redrawn first, then
				// totals and messages are recomputed.
				orderAdapter.notifyDataSetChanged();
				cartDataChange();
				break;
			case R.id.btn_delete_store:
				// This local store hides the field of the same name for this case only.
				Store store = (Store) v.getTag();
				// Database row, map entry and adapter section are all dropped. The adapter then
				// gets a fresh store list so title indexes match the remaining sections.
				CartDao.deleteStore(db, store.getId());
				orders.remove(store);
				orderAdapter.removeCategory(store.getStoreName());
				orderAdapter.setData(new ArrayList<Store>(orders.keySet()));
				orderAdapter.notifyDataSetChanged();
				cartDataChange();
				break;
			case R.id.btn_navigation_left:
				// Switching mode relabels the button; the redraw shows or hides the delete buttons
				// on every row.
				if (!isEdit) {
					btnEdit.setText(R.string.complete);
					isEdit = true;
				} else {
					btnEdit.setText(R.string.edit);
					isEdit = false;
				}
				orderAdapter.notifyDataSetChanged();
				break;
			case R.id.btn_navigation_right:
				verificationAndPay();
				break;
			}

		}
	};

	private void startPointMealActivity(Store store) {
		Intent in = new Intent(getActivity(), PointMealActivity.class);
		// Started with FLAG_ACTIVITY_NEW_TASK, with TAG put in as both the extra's key and its
		// value.
		in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		in.putExtra(PointMealActivity.PARAM_STORE, store);
		in.putExtra(TAG, TAG);
		startActivity(in);
	}

	/**
	 * Sums price times count, and the count, over each store's in-memory dishes, and records one
	 * message per unmet minimum. Example: a start price of 20 with 2×6.5 = 13 gives a shortfall of
	 * 7; a start count of 3 with 2 dishes gives a shortfall of 1.
	 */
	private void checkCartStoreMsg() {
		msgStores.clear();
		for (Store s : orders.keySet()) {
			float storePrice = 0;
			int count = 0;
			List<Dishes> dishes = orders.get(s);
			for (Dishes d : dishes) {
				storePrice = PriceUtils.plus(storePrice, PriceUtils.multiply(d.getPrice(), d.getCount()));
				count += d.getCount();
			}
			if (storePrice < s.getStartSendPrice()) {
				// If the store already has a message, the new one is added after a line break.
				if (msgStores.containsKey(s)) {
					msgStores.get(s).append("\r\n")
							.append(getString(R.string.unenough_price_to_send, MessageUtils.priceFormat(s.getStartSendPrice()), MessageUtils.priceFormat(PriceUtils.reduce(s.getStartSendPrice(), storePrice))));

				} else {
					msgStores.put(
							s,
							new StringBuilder().append(getString(R.string.unenough_price_to_send, MessageUtils.priceFormat(s.getStartSendPrice()), MessageUtils.priceFormat(PriceUtils.reduce(
									s.getStartSendPrice(), storePrice)))));
				}
			}
			if (count < s.getStartSendCount()) {
				if (msgStores.containsKey(s)) {
					msgStores.get(s).append("\r\n").append(getString(R.string.unenough_count_to_send, s.getStartSendCount(), s.getStartSendCount() - count));
				} else {
					msgStores
							.put(s,
									new StringBuilder().append(getString(R.string.unenough_count_to_send, s.getStartSendCount(), s.getStartSendCount() - count)));
				}
			}
		}
	}

	/**
	 * A store with no minimum price and a minimum count of 1 passes without any database query.
	 * Otherwise the checked price from the database must reach the minimum price before the
	 * checked count is compared.
	 */
	private boolean isStoreCanSend(Store s) {
		float startSendPrice = s.getStartSendPrice();
		if (startSendPrice == 0 && s.getStartSendCount() == 1) {
			return true;
		}
		float storePrice = CartDao.selectStoreCheckedTotlePrice(((TakeAwayApplication) getActivity().getApplication()).getDatabase(), s);
		if (storePrice >= startSendPrice) {
			int storeCount = CartDao.selectStoreCheckedDishesCount(db, s.getId());
			if (storeCount >= s.getStartSendCount()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.i(TAG, "verification task will cancel");
	}

	private void clearZeroCountDishes() {
		CartDao.clearZeroCountDishes(((TakeAwayApplication) getActivity().getApplication()).getDatabase());
	}

	private void initAdapter() {
		// Each call makes a new adapter. Each StoreMealAdapter gets the same list object held in
		// orders, so edits to those lists show after notifyDataSetChanged.
		orderAdapter = new OrderAdapter(new ArrayList<Store>(orders.keySet()));
		for (Store store : orders.keySet()) {
			orderAdapter.addCategory(store.getStoreName(), new StoreMealAdapter(orders.get(store), store));
		}
		// The empty view is attached once; the ListView shows it whenever the adapter has no rows.
		if (lvOrder.getEmptyView() == null) {
			lvOrder.setEmptyView(emptyView);
		}
		lvOrder.setAdapter(orderAdapter);
		orderAdapter.notifyDataSetChanged();
		// The title pay and edit buttons are visible only while checked dishes exist.
		if (cartCount > 0) {
			btnPay.setVisibility(View.VISIBLE);
			btnEdit.setVisibility(View.VISIBLE);
		} else {
			btnPay.setVisibility(View.GONE);
			btnEdit.setVisibility(View.GONE);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		lvOrder.setAdapter(null);
		// A verification still running would open checkout from a fragment that is gone.
		if (verificationTask != null) {
			verificationTask.cancel(true);
		}
	}

	private void deleteDishes(Store s, Dishes d) {
		// Removes the dish from the database and from the store's list. If that list becomes
		// empty, the store leaves orders and its section is removed, so no empty title is left.
		// Callers redraw and call cartDataChange.
		CartDao.deleteDishes(db, d.getId(), s.getId());
		orders.get(s).remove(d);
		if (orders.get(s).size() == 0) {
			orders.remove(s);
			orderAdapter.removeCategory(s.getStoreName());
			orderAdapter.setData(new ArrayList<Store>(orders.keySet()));
		}
	}

	/**
	 * Section adapter whose titles are the stores. getTitleView picks from stores by the index it
	 * is given, so stores must follow the order in which the sections were added.
	 */
	private class OrderAdapter extends CateAdapter {
		private List<Store> stores;

		/**
		 * Replaces the store list and redraws at once; callers use it after removing a section.
		 */
		public void setData(List<Store> stores) {
			this.stores = stores;
			notifyDataSetChanged();
		}

		public OrderAdapter(List<Store> stores) {
			this.stores = stores;
		}

		@Override
		protected View getTitleView(String caption, final int index, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.cart_title_item, null);
			}
			final Store s = stores.get(index);
			TextView tv = (TextView) convertView.findViewById(R.id.tv_store_name);
			tv.setText(s.getStoreName());
			Button btnContinue = (Button) convertView.findViewById(R.id.btn_continue_point);
			// Continue fetches the store from the server again before reopening its menu, through
			// GetStoreTask.
			btnContinue.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					new GetStoreTask().execute(s.getId());
				}
			});
			ImageButton btnDelete = (ImageButton) convertView.findViewById(R.id.btn_delete_store);
			// The store delete button is shown and wired only in edit mode, tagged with its store.
			if (!isEdit) {
				btnDelete.setVisibility(View.GONE);
			} else {
				btnDelete.setVisibility(View.VISIBLE);
				btnDelete.setTag(s);
				btnDelete.setOnClickListener(mOnClickListener);
			}
			return convertView;
		}

	}

	/**
	 * Rows for one store: one per dish, plus one per discount line when discountInfos has the
	 * store's id.
	 */
	private class StoreMealAdapter extends BaseAdapter {
		private List<Dishes> ds;
		private Store store;

		public StoreMealAdapter(List<Dishes> ds, Store store) {
			this.ds = ds;
			this.store = store;
		}

		public int getDishesCount() {
			return ds.size();
		}

		@Override
		public int getCount() {
			int totle = 0;
			if (discountInfos.containsKey(store.getId())) {
				// Example: 3 dishes and 2 discount lines give 5 rows.
				totle = getBasicCount() + discountInfos.get(store.getId()).size();
			} else {
				totle = getBasicCount();
			}
			return totle;
		}

		private int getBasicCount() {
			return ds.size();
		}

		@Override
		public Object getItem(int position) {
			// Only the second-to-last position returns the store, which the item click turns into
			// opening remarks. With 3 dishes and no discounts that is position 1; all other
			// positions give null.
			if (position == getCount() - 2) {
				return store;
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycles convertView or inflates cart_item, and binds it through getDishesView.
			return getDishesView(position, convertView == null ? getActivity().getLayoutInflater().inflate(R.layout.cart_item, null) : convertView, parent);
		}

		/**
		 * Turns cart_item into a totals row: the dish and remark parts are hidden, and the store
		 * total, checked count and send and discount text are shown.
		 */
		private View getTotleMsgView(int position, View convertView, ViewGroup parent) {
			convertView.findViewById(R.id.iv_right).setVisibility(View.GONE);
			convertView.findViewById(R.id.rela_normal).setVisibility(View.GONE);
			convertView.findViewById(R.id.tv_remark).setVisibility(View.GONE);
			convertView.findViewById(R.id.rela_totle).setVisibility(View.VISIBLE);
			TextView tv = (TextView) convertView.findViewById(R.id.tv_totle_price);
			tv.setVisibility(View.VISIBLE);
			tv.setText(getString(R.string.totle_price, MessageUtils.priceFormat(getTotlePrice())));
			TextView tvCount = (TextView) convertView.findViewById(R.id.tv_totle_count);
			tvCount.setText(new StringBuilder().append(getTotleCount()).append(getString(R.string.part)).toString());
			TextView tvOther = (TextView) convertView.findViewById(R.id.tv_other_price);
			setOtherPrice(tvOther);
			return convertView;
		}

		private View getDishesView(int position, View convertView, ViewGroup parent) {
			// position indexes ds directly, so it must be below ds.size().
			final Dishes d = ds.get(position);
			// A recycled view may have been set up as another row type, so the visibility of every
			// part is reset.
			convertView.findViewById(R.id.rela_normal).setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.rela_totle).setVisibility(View.GONE);
			convertView.findViewById(R.id.tv_remark).setVisibility(View.GONE);
			convertView.findViewById(R.id.iv_right).setVisibility(View.GONE);

			TextView tvName = (TextView) convertView.findViewById(R.id.tv_dishes_name);
			tvName.setText(d.getName());
			TextView tvPrice = (TextView) convertView.findViewById(R.id.tv_dishes_price);
			TextView tvTotlePrice = (TextView) convertView.findViewById(R.id.tv_dishes_totleprice);
			tvTotlePrice.setText(getString(R.string.dishes_totle_price, MessageUtils.priceFormat(PriceUtils.multiply(d.getPrice(), d.getCount()))));
			tvPrice.setText(new StringBuilder().append(MessageUtils.priceFormat(d.getPrice())).append(getString(R.string.price)));
			TextView tvCount = (TextView) convertView.findViewById(R.id.tv_dishes_count);
			// The count shown is read from the database, not from d.getCount().
			tvCount.setText(new StringBuilder().append(getDishesCount(d)).toString());

			Button btnR = (Button) convertView.findViewById(R.id.btn_reduction);
			// Minus is disabled at a count of 1, so this row cannot take a dish below one.
			if (d.getCount() == 1) {
				btnR.setEnabled(false);
			} else {
				btnR.setEnabled(true);
			}
			Button btnP = (Button) convertView.findViewById(R.id.btn_plus);
			// Listeners are set again on each bind because a recycled view may have shown another
			// dish.
			btnP.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					plus(d);
				}
			});
			btnR.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					reduction(d, store);
				}
			});
			if (getStoreDishesCount(d) == 0) {
				btnR.setVisibility(View.GONE);
			} else {
				btnR.setVisibility(View.VISIBLE);
			}
			Button btnDeleteDishes = (Button) convertView.findViewById(R.id.btn_delete_dishes);
			if (isEdit) {
				// The tag carries both objects that the shared handler needs to delete this dish.
				btnDeleteDishes.setTag(new Object[] { store, d });
				btnDeleteDishes.setOnClickListener(mOnClickListener);
				btnDeleteDishes.setVisibility(View.VISIBLE);
			} else {
				btnDeleteDishes.setVisibility(View.GONE);
			}
			return convertView;
		}

		private void reduction(Dishes d, Store s) {
			// Takes one off in both the database and memory. If the count would reach zero, the
			// dish is deleted instead; the list and totals refresh in either case.
			int newCount = d.getCount() - 1;
			if (newCount == 0) {
				deleteDishes(s, d);
			} else {
				CartDao.updateDishesCount(((TakeAwayApplication) getActivity().getApplication()).getDatabase(), d, store, -1);
				d.setCount(newCount);
			}
			orderAdapter.notifyDataSetChanged();
			cartDataChange();
		}

		private void plus(Dishes d) {
			// One CartDao.save per tap; the in-memory count is raised to match before the redraw.
			CartDao.save(((TakeAwayApplication) getActivity().getApplication()).getDatabase(), d, store);
			d.setCount(d.getCount() + 1);
			orderAdapter.notifyDataSetChanged();
			cartDataChange();
		}

		private int getStoreDishesCount(Dishes d) {

			return d.getCount();
		}

		/**
		 * Remark row with the right arrow shown. The remark is checked without trimming, so a
		 * remark of only spaces is shown as it is.
		 */
		private View getRemarkView(int position, View convertView, ViewGroup parent) {
			convertView.findViewById(R.id.rela_normal).setVisibility(View.GONE);
			convertView.findViewById(R.id.rela_totle).setVisibility(View.GONE);
			convertView.findViewById(R.id.tv_msg);
			TextView tv = (TextView) convertView.findViewById(R.id.tv_remark);
			tv.setVisibility(View.VISIBLE);
			tv.setTextColor(getResources().getColor(R.color.black));
			String remark = CartDao.selectRemark(((TakeAwayApplication) getActivity().getApplication()).getDatabase(), store.getId());
			if (remark != null && !TextUtils.isEmpty(remark)) {
				tv.setText(remark);
			} else {
				tv.setText(getString(R.string.add_remark));
			}
			tv.setGravity(Gravity.LEFT);
			convertView.findViewById(R.id.iv_right).setVisibility(View.VISIBLE);
			return convertView;
		}

		/**
		 * Shows the store's minimum-order text in orange. The click listener is cleared because a
		 * recycled view may still have one.
		 */
		private View getMsgView(int position, View convertView, ViewGroup parent) {
			convertView.findViewById(R.id.rela_normal).setVisibility(View.GONE);
			convertView.findViewById(R.id.rela_totle).setVisibility(View.GONE);
			convertView.findViewById(R.id.iv_right).setVisibility(View.GONE);
			TextView tv = (TextView) convertView.findViewById(R.id.tv_remark);
			tv.setTextColor(getResources().getColor(R.color.orange));
			tv.setOnClickListener(null);
			tv.setText(msgStores.get(store));
			tv.setGravity(Gravity.LEFT);
			tv.setVisibility(View.VISIBLE);

			return convertView;
		}

		private View getDiscountView(int position, View convertView, ViewGroup parent) {
			convertView.findViewById(R.id.iv_right).setVisibility(View.GONE);
			convertView.findViewById(R.id.rela_normal).setVisibility(View.GONE);
			convertView.findViewById(R.id.rela_totle).setVisibility(View.GONE);
			TextView tv = (TextView) convertView.findViewById(R.id.tv_remark);
			tv.setTextColor(getResources().getColor(R.color.orange));
			tv.setOnClickListener(null);
			String msg;
			if (msgStores.containsKey(store)) {
				msg = discountInfos.get(store.getId()).get(position - ds.size() - 1);
			} else {
				msg = discountInfos.get(store.getId()).get(position - ds.size());
			}
			tv.setText(msg);
			tv.setGravity(Gravity.LEFT);
			tv.setVisibility(View.VISIBLE);
			return convertView;
		}

		/**
		 * Two lines of text: the store's send price and its discount, with "0.0" when no discount
		 * is recorded.
		 */
		private void setOtherPrice(TextView tvOtherPrice) {
			String sendPriceText = getString(R.string.send_price);
			sendPriceText = String.format(sendPriceText, MessageUtils.priceFormat(store.getSendPrice()));
			String discountPriceText = getString(R.string.discount_prie);
			if (discountPrices.containsKey(store.getId())) {
				discountPriceText = String.format(discountPriceText, MessageUtils.priceFormat(discountPrices.get(store.getId())));
			} else {
				discountPriceText = String.format(discountPriceText, "0.0");
			}
			tvOtherPrice.setText(new StringBuilder().append(sendPriceText).append("\r\n").append(discountPriceText));
		}

		private int getDishesCount(Dishes d) {
			return CartDao.selectDishesCount(db, store.getId(), d.getId());
		}

		/**
		 * Counts only the store's checked dishes, read from the database.
		 */
		private int getTotleCount() {
			return CartDao.selectStoreCheckedDishesCount(((TakeAwayApplication) getActivity().getApplication()).getDatabase(), store.getId());
		}

		/**
		 * Checked price of this store plus the send price of every store in orders, minus this
		 * store's discount. Example: 25 checked, send prices 2 and 3, discount 4 → 26.
		 */
		private float getTotlePrice() {
			float totle = CartDao.selectStoreCheckedTotlePrice(((TakeAwayApplication) getActivity().getApplication()).getDatabase(), store);
			for (Store s : orders.keySet()) {
				// new BigDecimal(float) takes the exact binary value of the float, and the sum is
				// turned back into a float.
				totle = new BigDecimal(totle).add(new BigDecimal(s.getSendPrice())).floatValue();
			}
			if (discountPrices.containsKey(store.getId())) {
				totle = new BigDecimal(totle).subtract(new BigDecimal(discountPrices.get(store.getId()))).floatValue();
			}
			return totle;
		}
	}

	/**
	 * Order matters. setCartPriceAndCount refreshes cartCount, checkCartStoreMsg rebuilds
	 * msgStores, and setErrorMessage reads msgStores to set the pay buttons. initAdapter runs only
	 * when the cart has become empty.
	 */
	private void cartDataChange() {
		setCartPriceAndCount();
		// Tells the MainHandler singleton to update its cart count.
		MainHandler.getInstance().setCartCount();
		checkCartStoreMsg();
		setErrorMessage(errorMessages);
		if (cartCount == 0) {
			initAdapter();
		}
	}

	/**
	 * Any minimum-order message disables both pay buttons and shows the error view, with the
	 * server errors added after each store's text. Without such messages pay is enabled, and the
	 * view shows the server errors or is hidden when there are none.
	 */
	private void setErrorMessage(String errorMessages) {
		if (msgStores.size() > 0) {
			btnPay.setEnabled(false);
			btnPayLong.setEnabled(false);
			errorView.setVisibility(View.VISIBLE);
			// tvErrors is set once per store, so the text left showing is that of the last store
			// the map yields.
			for (Store s : msgStores.keySet()) {
				StringBuilder sbStore = msgStores.get(s);
				if(errorMessages != null){
					sbStore.append("\r\n").append(errorMessages);
				}
				tvErrors.setText(msgStores.get(s).toString());
			}
			return;
		}
		if (errorMessages != null) {
			btnPay.setEnabled(true);
			btnPayLong.setEnabled(true);
			errorView.setVisibility(View.VISIBLE);
			tvErrors.setText(errorMessages);
		}else{
			btnPay.setEnabled(true);
			btnPayLong.setEnabled(true);
			errorView.setVisibility(View.GONE);
		}
	}

	/**
	 * Refreshes stale stores and dishes after verification errors. Each ErrorInfo names a dish
	 * when dishesId is set, and otherwise a store.
	 */
	public static class UpdateTask extends AsyncTask<Map<Integer, List<ErrorInfo>>, Void, Boolean> {

		private ProgressDialog dialog;
		private Activity context;

		public UpdateTask(Activity context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = DialogUtils.buildProgressDialog(context, dialog, R.string.attention, R.string.updating, this);

		}

		@Override
		protected Boolean doInBackground(Map<Integer, List<ErrorInfo>>... params) {
			// Ids are joined with commas and the trailing comma is cut off; dishes 4 and 9 give
			// "4,9". Each kind is fetched only if at least one id of that kind was collected.
			StringBuilder sbStoreIds = new StringBuilder();
			StringBuilder dishesIds = new StringBuilder();
			for (List<ErrorInfo> errors : params[0].values()) {
				for (ErrorInfo e : errors) {
					if (e.getDishesId() != null) {
						dishesIds.append(e.getDishesId()).append(",");
					} else {
						sbStoreIds.append(e.getStoreId()).append(",");
					}
				}
			}
			List<Dishes> dishes = null;
			List<Store> stores = null;
			try {
				if (sbStoreIds.length() > 0) {
					stores = TakeAway.getInstance(context).getStores(sbStoreIds.substring(0, sbStoreIds.length() - 1));
				}

				if (dishesIds.length() > 0) {
					dishes = TakeAway.getInstance(context).getDishes(dishesIds.substring(0, dishesIds.length() - 1));
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			if (stores != null) {

				CartDao.updateStores(((TakeAwayApplication) context.getApplicationContext()).getDatabase(), stores);
			}
			if (dishes != null) {

				CartDao.updateDishes(((TakeAwayApplication) context.getApplicationContext()).getDatabase(), dishes);
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			if (result) {
				// On success every caller except WelraDorActivity is closed; there the cart tab is
				// shown afresh from the updated database.
				if (!context.getClass().getName().equals(WelraDorActivity.class.getName())) {
					context.finish();
				} else {
					((WelraDorActivity) context).setFragment(new CartActivity());
				}
			} else {
				DialogUtils.showToast(context, R.string.net_error, Toast.LENGTH_SHORT);
			}
		}
	}

	/**
	 * Inner task that sends the building stored in preferences and the whole orders map for
	 * server-side checking.
	 */
	class VerificationTask extends AsyncTask<Void, String, VerificationResult> {
		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = DialogUtils.buildProgressDialog(getActivity(), progressDialog, R.string.attention, R.string.verificationing, this);
			// Reset so setErrorMessage does not show errors from an earlier attempt.
			errorMessages = null;
		}

		/**
		 * Runs instead of onPostExecute after cancel from onDestroy, so only the dialog is closed.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			Log.i(TAG, "verification task excute is canceled");
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

		}

		@Override
		protected VerificationResult doInBackground(Void... params) {
			try {
				Log.i(TAG, "verification task excute isrun");
				// On an IO or JSON error a toast is published and null is returned; onPostExecute
				// then does nothing.
				return TakeAway.getInstance(getActivity()).verificationCart(SharedPreferenceUtils.getBuilding(getActivity()), orders);
			} catch (IOException e) {
				e.printStackTrace();
				publishProgress(getString(R.string.net_error));
			} catch (JSONException e) {
				e.printStackTrace();
				publishProgress(getString(R.string.system_error));
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			DialogUtils.showToast(getActivity(), values[0], Toast.LENGTH_SHORT);
		}

		@Override
		protected void onPostExecute(VerificationResult result) {
			super.onPostExecute(result);
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (result != null) {
				if (result.getVerificationState() == VerificationResult.VERIFICATION_ERROR) {
					Map<Integer, List<ErrorInfo>> errorMessage = result.getErrors();
					// Turns the server's error map into display strings, checked against the
					// current orders.
					List<String> errorInfos = ErrorUtils.analyticErrors(getActivity(), errorMessage, orders, new CartDiscountInfo());
					StringBuilder sb = new StringBuilder();
					for (String msg : errorInfos) {
						sb.append(msg).append("\r\n");
					}
					// Every message ends with \r\n, and the last two characters are cut so no
					// trailing break remains.
					errorMessages = sb.toString().substring(0, sb.length() - 2);
					setErrorMessage(errorMessages);
					DialogUtils.buildUpdateDialog(getActivity(), errorMessage, errorMessages);
				} else {
					Log.i(TAG, "verification task excute ok");
					CartDiscountInfo info = result.getDiscountInfo();
					// A passing verification goes straight to checkout with the server's discount
					// info.
					startCheckOrderActivity(info);
				}
			}
		}

	}

	/**
	 * Fetches one store by id for the user's building. Each error becomes a toast and a null
	 * result, so the menu opens only when a store comes back.
	 */
	class GetStoreTask extends AsyncTask<Integer, String, Store> {
		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = DialogUtils.buildProgressDialog(getActivity(), dialog, R.string.attention, R.string.loading, this);
		}

		@Override
		protected Store doInBackground(Integer... params) {
			Store s = null;
			try {
				s = TakeAway.getInstance(getActivity().getApplicationContext()).searchStore(params[0], SharedPreferenceUtils.getBuilding(getActivity()).getId());
			} catch (IOException e) {
				e.printStackTrace();
				publishProgress(getString(R.string.net_error));
			} catch (JSONException e) {
				e.printStackTrace();
				publishProgress(getString(R.string.system_error));
			} catch (StoreUnSupportException e) {
				e.printStackTrace();
				// StoreUnSupportException gets its own message about the delivery location.
				publishProgress(getString(R.string.connot_send_location));
			}
			return s;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			DialogUtils.showToast(getActivity(), values[0], Toast.LENGTH_SHORT);
		}

		@Override
		protected void onPostExecute(Store result) {
			super.onPostExecute(result);
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			if (result != null) {
				startPointMealActivity(result);
			}
		}
	}
}
