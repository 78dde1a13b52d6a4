/*
 * Shows one store's menu as two linked lists: categories on the left and the dishes of the
 * selected category on the right. The menu is fetched from the TakeAway API by a background task
 * and kept in two ordered maps keyed by category id. The store comes from the launching Intent or
 * from saved state, and onResume rereads the local SQLite cart to refresh the cart badge, the
 * store total and whether ordering is allowed. Tapping a dish loads its detail in the background
 * unless the Dishes object already holds it, then opens the detail screen. When the screen was
 * opened from the store list or main screen, it registers itself with the MainHandler singleton
 * and clears that registration when left by the back button or back key.
 */
package com.talbetec.takeaway;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talbetec.takeaway.db.CartDao;
import com.talbetec.takeaway.handler.MainHandler;
import com.talbetec.takeaway.utils.AsyncImageLoader;
import com.talbetec.takeaway.utils.DialogUtils;
import com.talbetec.takeaway.utils.DomainUtils;
import com.talbetec.takeaway.utils.MessageUtils;
import com.talbetec.takeaway.utils.PageUtils;
import com.talbetec.takeaway.utils.PriceUtils;
import com.talbetec.takeaway.utils.SharedPreferenceUtils;
import com.talbetec.takeaway.utils.TakeAwayAsyncTask;
import com.telvinor.api.TakeAway;
import com.telvinor.domain.Dishes;
import com.telvinor.domain.DishesCategory;
import com.telvinor.domain.Store;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

public class PointMealActivity extends BaseActivity implements AbsListView.OnScrollListener{
	/**
	 * Key under which the Store travels in the Intent extras and in the saved instance state.
	 */
	public static final String PARAM_STORE = "store";
	/**
	 * 直接点餐
	 */
	private Button btnOrderByNet;
	/**
	 * 电话点餐
	 */
	private Button btnOrderByCall;
	/**
	 * 左侧菜类
	 */
	private ListView lvCate;
	/**
	 * 右侧菜单
	 */
	private ListView lvMenu;
	
	/**
	 * Set in initData before initView runs, because initView reads its name, flags and
	 * announcement.
	 */
	private Store store;
	/**
	 * 购物车中的店铺
	 */
	private Store cartStore;
	
	private Button btnBack;
	
	/**
	 * 购物车总数量
	 */
	private TextView tvCartCount;
	
	/**
	 * Starts true and is recomputed by checkStoreCanOrder on each onResume; while false, tapping a
	 * dish does nothing.
	 */
	private boolean isCanOrder = true;
	
	private SQLiteDatabase db;
	
	private TextView tvCount;
	private TextView tvTotlePrice;
	private TextView tvStoreAnn;
	private String ann;
	/**
	 * Category id to name; LinkedHashMap keeps the order the API returned, which becomes the order
	 * of the left list.
	 */
	private LinkedHashMap<Integer, String> mealCates = new LinkedHashMap<Integer, String>();
	/**
	 * Category id to its dishes, filled together with mealCates in GetMealTask.onPostExecute.
	 */
	private LinkedHashMap<Integer, List<Dishes>> cateMenu = new LinkedHashMap<Integer, List<Dishes>>();
	/**
	 * Zero means nothing is selected yet; setListViewData then picks the first category, and only
	 * a positive id makes it refill the adapters.
	 */
	private int currentCateId;
	/**
	 * 展开/收缩公告按钮
	 */
	private CheckBox cbAnn;
	private ProgressDialog dialog;
	private View linearState;
	private TextView tvState;
	
	/**
	 * 标题栏加公告的高度
	 */
	private int titleHeight;
	/**
	 * Static, so the last measured values are shared by every instance; they are set by the timer
	 * in onCreate and used as the end point of the fly-to-cart animation.
	 */
	private static float animStopLocationX;
	private static float animStopLocationY;
	
	/**
	 * 跟新餐点的任务类
	 */
	private AsyncTask getMealTask;
	/**
	 * 获取餐点详情的任务类
	 */
	private AsyncTask<Dishes, Integer, String> getDetailTask;
	/**
	 * 在程序stop活finish的时候，把该Activity保存的handle设置为空
	 */
	private MainHandler mHandler;
	
	private CateAdapter mCateAdapter;
	private MenuAdapter mMenuAdapter;
	
	private View contentView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application's shared database, used by every CartDao call here.
		db = ((TakeAwayApplication) getApplication()).getDatabase();
		contentView = getLayoutInflater().inflate(R.layout.point_meal, null);
		setContentView(contentView);
		// Must run before initView, which reads store and ann.
		initData(savedInstanceState);
		// Has to be set before initView, which registers this activity with the handler when it
		// was opened from a store.
		mHandler = MainHandler.getInstance();
		initView();
		/**
		 * 跟新数据
		 */
		getMealTask = new GetMealTask(this).execute(1);
		// Waits 500 ms so layout has run and getLocationInWindow and getHeight return real sizes;
		// the TimerTask runs on the Timer's own thread.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The single task ends the timer's thread.
				timer.cancel();
				int[] location = new int[2];
				btnOrderByNet.getLocationInWindow(location);
				// Stop point sits a third of the button's width left of it, e.g. button at x=600
				// with width 90 gives 600-30=570.
				animStopLocationX = location[0]-btnOrderByNet.getWidth()/3;
				animStopLocationY = location[1];
				// Navigation bar plus announcement height, used in showAnimation to turn window
				// coordinates into a margin inside the content layout.
				titleHeight = findViewById(R.id.navigation).getHeight()+tvStoreAnn.getHeight();
			}
		}, 500);
	}

	private void initData(Bundle saveInstanceState) {
		// Saved state wins over the Intent, so a recreated activity keeps the store it had.
		if(saveInstanceState != null){
			store = (Store) saveInstanceState.getSerializable(PARAM_STORE);
		}else{
			store = (Store) getIntent().getSerializableExtra(PARAM_STORE);
		}
		// Built once here; initView decides from it whether the announcement row and its expand
		// checkbox are shown.
		this.ann = buildStoreAnn(store);
	}
	
	private void setCartStore(){
		// Only the first store CartDao returns becomes cartStore; an empty result leaves it null.
		List<Store> cartStores = CartDao.selectStores(db);
		if(cartStores.size() > 0){
			 cartStore = cartStores.get(0);
		}else{
			cartStore = null;
		}
	}
	
	private void checkStoreCanOrder(){
		// Ordering needs both an open ordering time and net-order support; the message shown names
		// which one failed, and the price row is hidden only when net ordering is unsupported.
		isCanOrder = DomainUtils.isStoreCanOrderNow(store.getOrderTimes())
				&& store.isSupportNetOrder();
		if(!isCanOrder){
			linearState.setVisibility(View.VISIBLE);
			if(!store.isSupportNetOrder()){
				tvState.setText(R.string.not_support_net_order);
				findViewById(R.id.price).setVisibility(View.GONE);
			}else{
				tvState.setText(R.string.not_support_order);
			}
		}else{
			linearState.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// cartStore is refreshed first because GetMealTask and the detail screen read it.
		setCartStore();
		resetPointMealActivityState();
		setListViewData();
		setTotlePriceAndCount();
		setCartCountAndPrice();
		checkStoreCanOrder();
	}
	
	private void resetPointMealActivityState(){
		// Only screens opened from the store list or main screen are tracked by the handler.
		if(isFromStore() && mHandler != null){
			mHandler.setPointMealActivityFinish();
		}
	}
	
	/**
	 * 跳到餐点详情Activity
	 */
	private void startDishesDetailActivity(Dishes d){
		// Both the cart's store and this store are passed so the detail screen can see whether
		// they differ.
		Intent in = new Intent(this, DishDetailActivity.class);
		in.putExtra(DishDetailActivity.LAST_STORE, cartStore);
		in.putExtra(DishDetailActivity.CURRENT_STORE, store);
		in.putExtra(DishDetailActivity.DISHES, d);
		startActivity(in);
	}
	
	/**
	 * Places the flying image over the tapped image, moved up by titleHeight, then translates it
	 * toward the cart button and hides it when the 500 ms run ends.
	 */
	private void showAnimation(ImageView iv, View itemView, AdapterView<?> adapterView, int position){
		int[] location = new int[2];
		iv.getLocationInWindow(location);
		final ImageView ivAnim = (ImageView) contentView.findViewById(R.id.iv_anim);
		ivAnim.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(location[0], location[1] - titleHeight, 0, 0);
		
		ivAnim.setLayoutParams(params);
		ivAnim.setImageDrawable(getResources().getDrawable(R.drawable.anim_image));
		float fromx = 0;
		float fromy = 0;
		float tox = animStopLocationX;
		// Vertical delta from the tapped image to the stop point, less the badge height, e.g.
		// image at y=400, stop y=1200, badge 30 gives 1200-400-30=770.
		float toy = animStopLocationY - location[1] - tvCartCount.getHeight();
		Animation anim  = new TranslateAnimation(fromx, tox, fromy, toy);
		anim.setDuration(500);
		anim.setRepeatCount(0);
		anim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				ivAnim.setVisibility(View.GONE);
			}
		});
		ivAnim.startAnimation(anim);
	}

	/**
	 * 获取点击项与第一个可见项之间的高度差
	 */
	public float getListViewPositionHeightSpan(View itemView, int firstVisibleIndex, int position){
		// Assumes rows of equal height, e.g. position 7, first visible 4, height 120 gives
		// (7-4)*120=360.
		return (position - firstVisibleIndex) * itemView.getHeight();
	}
	
	public float getAnimationTranslateHeight(View itemView){
		int[] location = new int[2];
		itemView.getLocationInWindow(location);
		// Positive when the item lies above the stop point.
		return animStopLocationY - location[1];
	}
	
	private void restartMainActivity(){
		Intent in = new Intent(this, WelraDorActivity.class);
		// REORDER_TO_FRONT brings an existing WelraDorActivity in the task to the front instead of
		// stacking a new one.
		in.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(in);
	}
	
	/**
	 * 清除Handler里的pointMealActivity
	 */
	private void finishPointMeal(){
		// Mirrors resetPointMealActivityState: only a screen opened from a store was registered,
		// so only it is removed.
		if(isFromStore() && mHandler != null){
			mHandler.removePointMealActivity();
		}
	}
	
	private void saveToCart(Dishes d){
		// Writes the dish to the cart tagged with this store.
		CartDao.save(((TakeAwayApplication)getApplication()).getDatabase(), d, store);
	}
	
	private void initView() {
		initLoadingView();
		// 保存该Activity的handle
		if(isFromStore()){
			// Registration happens only when launched from the store list or main screen, matching
			// finishPointMeal.
			mHandler.savePointMealActivity(this, store);
		}
		linearState = findViewById(R.id.linear_state);
		tvState = (TextView) findViewById(R.id.show_state).findViewById(R.id.tv_speek);
		initTitleButton();
		setPageName(store.getStoreName());
		lvCate = (ListView) findViewById(R.id.lv_cate);
		lvMenu = (ListView) findViewById(R.id.lv_menu);
		tvCartCount = (TextView) findViewById(R.id.tv_cart_count);
		
		// Category list takes a quarter of the screen width, e.g. 1080 px gives 270.
		int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		lvCate.getLayoutParams().width = screenWidth/4;
		// mealCates is still empty here because the menu fetch has not run yet, so both lists
		// start empty.
		List<Integer> cateIds = new ArrayList<Integer>(mealCates.keySet());
		
		mCateAdapter = new CateAdapter(cateIds);
		mMenuAdapter = new MenuAdapter(new ArrayList<Dishes>());
		lvCate.setAdapter(mCateAdapter);
		lvMenu.setAdapter(mMenuAdapter);
		lvMenu.setOnScrollListener(this);
		btnBack = getBackButton();
		btnOrderByCall = (Button) findViewById(R.id.btn_order_call);
		btnOrderByCall.setOnClickListener(mOnClickListener);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setText(getString(R.string.back));
		btnBack.setOnClickListener(mOnClickListener);
		// 行点击事件
		lvMenu.setOnItemClickListener(mOnItemClickListener);
		lvCate.setOnItemClickListener(mOnItemClickListener);

		tvCount = (TextView) findViewById(R.id.tv_count);
		tvTotlePrice = (TextView) findViewById(R.id.tv_totle_price);
		btnOrderByNet = (Button) findViewById(R.id.btn_cart);
		btnOrderByNet.setOnClickListener(mOnClickListener);
		// Stores without net ordering get different text on the cart button.
		if(!store.isSupportNetOrder()){
			btnOrderByNet.setText(getString(R.string.order_by_net));
		}
		showConfirmButton();
		setConfirmButtonText(R.string.store_detail);
		getConfirmButton().setOnClickListener(mOnClickListener);
		tvStoreAnn = (TextView) findViewById(R.id.tv_store_announcement);
		// A null or empty announcement hides the whole announcement row.
		if (ann != null && ! TextUtils.isEmpty(ann)) {
			tvStoreAnn .setText(ann);
		}else {
			findViewById(R.id.announcement).setVisibility(View.GONE);
		}
		cbAnn = (CheckBox) findViewById(R.id.cb_ann);
		cbAnn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked){
					annOpen();
				}else{
					annClose();
				}
				
			}
		});
		// Splits on the same "\r\n" that buildStoreAnn uses; with a single line there is nothing
		// to expand, so the checkbox is hidden.
		if(ann != null && ann.split("\r\n").length == 1){
			cbAnn.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The first line depends on the store: a positive minimum price, else a minimum count above 1,
	 * else the delivery fee alone, each ending in "\r\n".
	 */
	private String buildStoreAnn(Store store){
		Log.i(TAG, String.valueOf(getIntent().hasExtra(StoresActivity.class.getName())));
		Log.i(TAG, String.valueOf(getIntent().hasExtra(WelraDorActivity.class.getName())));
		StringBuilder sbAnn = new StringBuilder();
		if(store.getStartSendPrice() > 0){
			sbAnn.append(getString(R.string.start_send_price, MessageUtils.priceFormat(store.getStartSendPrice()))).append(",")
			.append(getString(R.string.send_price, MessageUtils.priceFormat(store.getSendPrice()))).append("\r\n");
		}else{
			// 如果有起送量
			if(store.getStartSendCount() > 1){
				sbAnn.append(getString(R.string.start_send_count, store.getStartSendCount())).append(",")
				.append(getString(R.string.send_price, MessageUtils.priceFormat(store.getSendPrice()))).append("\r\n");
			}else{
				sbAnn.append(getString(R.string.send_price, MessageUtils.priceFormat(store.getSendPrice()))).append("\r\n");
			}
		}
		// Without a store message the trailing "\r\n" (two characters) is cut off; with one, the
		// message follows on the next line.
		return store.getStoreMessage() == null && sbAnn.length() > 0 ? sbAnn.toString().substring(0, sbAnn.length()-2) : 
			(store.getStoreMessage() == null && sbAnn.length() == 0 ? null : sbAnn.append(store.getStoreMessage()).toString());
	}
	
	private void annOpen(){
		// Multi-line shows the whole announcement; annClose folds it back to one line.
		tvStoreAnn.setSingleLine(false);
	}
	
	private void annClose(){
		tvStoreAnn.setSingleLine(true);
	}
	
	/**
	 * 跟新设置购物车提示数量和价格的TextView<br>
	 */
	private void setCartCountAndPrice() {
		// Total over the whole cart, not only this store; the click handler treats a hidden badge
		// as an empty cart.
		int cartCount = CartDao.selectCartTotleCount(db);
		if (cartCount > 0) {
			tvCartCount.setText(cartCount + "");
			tvCartCount.setVisibility(View.VISIBLE);
		} else {
			tvCartCount.setVisibility(View.GONE);
		}
	}

	/**
	 * 跟新设置商店总价和件数的textView<br>
	 * 如果件数大于0，总价加上配送费<br>
	 * 设置格式{xx件，商品总价:xx （配送费：xx元）}<br>
	 */
	private void setTotlePriceAndCount() {
		// Only this store's dishes are counted here.
		int count = CartDao.selectStoreDishesCount(db, store.getId());
		
		String data = getString(R.string.chosen_product_count, count);
		// The coloured span stops two characters before the end of the formatted string.
		tvCount.setText(MessageUtils.getColorString(
				data, 0, data.length()-2, getResources().getColor(R.color.orange),
				getResources().getColor(R.color.white)));
		float price = CartDao.selectStoreTotlePrice(db, store);
		// The fee is added only when something from this store is chosen, e.g. dishes 25.5 and fee
		// 3 give 28.5 with the fee noted after it.
		if(count > 0){
			price = PriceUtils.plus(price, store.getSendPrice());
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append(MessageUtils.priceFormat(price)).append(getString(R.string.price));
		if(count > 0 && store.getSendPrice() > 0){
			sb.append(getString(R.string.contain_send_price, MessageUtils.priceFormat(store.getSendPrice())));
		}
		tvTotlePrice.setText(sb.toString());
	}
	
	/**
	 * Also called from onResume before the fetch finishes; with empty maps it only asks the
	 * adapters to redraw.
	 */
	private void setListViewData(){
		List<Integer> cateIds = new ArrayList<Integer>(mealCates.keySet());
		if(currentCateId == 0 && cateIds.size() > 0){
			currentCateId = cateIds.get(0);
		}
		if(currentCateId > 0){
			mCateAdapter.setData(cateIds);
			mMenuAdapter.setDishes(cateMenu.get(currentCateId));
		}
		mCateAdapter.notifyDataSetChanged();
		mMenuAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "pointmealActivity destroy");
		// Only running tasks are cancelled; with cancel(true) their onPostExecute is skipped, so
		// they do not open screens from a destroyed activity.
		if(getMealTask != null && getMealTask.getStatus() == AsyncTask.Status.RUNNING){
			getMealTask.cancel(true);
		}
		if(getDetailTask != null && getDetailTask.getStatus() == AsyncTask.Status.RUNNING){
			getDetailTask.cancel(true);
		}
		// A detail load may still be showing its progress dialog.
		dismissDialog(dialog);
	}
	
	private boolean isFromStore(){
		// The caller marks the origin with an extra keyed by that activity's class name; only the
		// key's presence counts.
		return getIntent().hasExtra(StoresActivity.class.getName()) || getIntent().hasExtra(WelraDorActivity.class.getName());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The handler is cleared before the default handling finishes the activity.
		if(KeyEvent.KEYCODE_BACK == keyCode){
			finishPointMeal();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/**
	 * Holds category ids; getItemId returns the id, which the click listener uses to find the
	 * dishes.
	 */
	private class CateAdapter extends BaseAdapter{
		
		private List<Integer> cateIds;
		
		public void setData(List<Integer> cateIds){
			this.cateIds = cateIds;
			notifyDataSetChanged();
		}
		
		public CateAdapter(List<Integer> cateIds) {
			this.cateIds = cateIds;
		}
		
		@Override
		public int getCount() {
			return cateIds.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return cateIds.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a new row on every call and highlights the row whose id equals
			// currentCateId.
			View view = getLayoutInflater().inflate(R.layout.meal_cate_item, null);
			if(currentCateId == cateIds.get(position)){
				view.setBackgroundDrawable(getResources().getDrawable(R.drawable.list_cate_p));
			}else{
				view.setBackgroundDrawable(getResources().getDrawable(R.drawable.list_cate_n));
			}
			TextView tv = (TextView) view.findViewById(R.id.tv_cate);
			tv.setText(mealCates.get(cateIds.get(position)));
			return view;
		}
	}
	
	/**
	 * Keeps its own list and copies the given dishes into it, so setDishes can clear it without
	 * touching the list stored in cateMenu.
	 */
	class MenuAdapter extends BaseAdapter{
		
		private List<Dishes> dishes = new ArrayList<Dishes>();
		
		public MenuAdapter(List<Dishes> dishes){
			this.dishes.addAll(dishes); 
		}
		
		public void setDishes(List<Dishes> dishes){
			this.dishes.clear();
			this.dishes.addAll(dishes);
			notifyDataSetChanged();
		}
		@Override
		public int getCount() {
			return dishes.size();
		}

		@Override
		public Object getItem(int position) {
			return dishes.get(position);
		}

		@Override
		public long getItemId(int position) {
			return dishes.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = getLayoutInflater().inflate(R.layout.menu_item, parent, false);
			}
			final Dishes d = dishes.get(position);
			TextView tvName = (TextView) convertView.findViewById(R.id.tv_name);
			TextView tvPrice = (TextView) convertView.findViewById(R.id.tv_price);
			tvPrice.setText(MessageUtils.priceFormat(d.getPrice()) + getString(R.string.price));
			tvName.setText(d.getName());
			return convertView;
		}
		
		/**
		 * New count is the database count minus one, e.g. 3 becomes 2 and the row is changed by
		 * -1; at 0 the row is deleted and the count editor hidden.
		 */
		private void reduction(TextView countView, Dishes d, View linearEditCount){
			int count = getDishesCount(d.getId()) - 1;
			if(count == 0){
				linearEditCount.setVisibility(View.GONE);
				CartDao.deleteDishes(db, d.getId(), store.getId());
			}else{
				countView.setText(count+"");
				d.setCount(count);
				CartDao.updateDishesCount(((TakeAwayApplication)getApplication()).getDatabase(), d, store, -1);
			}
			// Badge and store total are refreshed after every change.
			setCartCountAndPrice();
			setTotlePriceAndCount();
		}
	}
	
	class GetMealTask extends TakeAwayAsyncTask<Integer, Void, Boolean> {
		private List<DishesCategory> dcs;

		public GetMealTask(BaseActivity activity) {
			// The listener passed up is the one whose ib_again case starts a fresh GetMealTask.
			super(activity, mOnClickListener);
		}
		@Override
		protected Boolean doInBackground(Integer... params) {
			try {
				// Runs off the UI thread; the result stays in dcs until onPostExecute.
				dcs = TakeAway.getInstance(context).getStoreDishes(SharedPreferenceUtils.getMobileToken(context), store.getId());
				/**
				 * 如果购物车里有外卖和商品，则需要更新，遍历整个菜单
				 */
				if (cartStore != null && cartStore.getId() == store.getId()) {
					for (DishesCategory dc : dcs) {
						CartDao.updateDishes(db, dc.getDishes());
					}
					CartDao.updateStore(db, store);
				}
				setRequestSuccess();
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if(result){
				// The maps are filled here on the UI thread, which also reads them.
				for (DishesCategory dc : dcs) {
					// put replaces entries with the same id, so a repeated fetch does not
					// duplicate categories.
					mealCates.put(dc.getId(), dc.getName());
					cateMenu.put(dc.getId(), dc.getDishes());
				}
				setListViewData();
				setTotlePriceAndCount();
				setCartCountAndPrice();
			}
		}
	}
	
	/**
	 * Loads one dish's detail text; an IO error shows the network message, a JSON error the system
	 * message, and a cancelled or failed load opens nothing.
	 */
	private class GetDishesDetailTask extends AsyncTask<Dishes, Integer, String>{
		private Dishes dishes;
		@Override
		protected String doInBackground(Dishes... params) {
			String result = null;
			dishes = params[0];
			try {
				
				result = TakeAway.getInstance(getApplicationContext()).getDishesDetail(dishes.getId());
				// A load cancelled during the request drops its result.
				if(isCancelled()){
					result = null;
				}
			} catch (IOException e) {
				e.printStackTrace();
				publishProgress(R.string.net_error);
				result = null;
			} catch (JSONException e) {
				e.printStackTrace();
				publishProgress(R.string.system_error);
				result = null;
			}
			return result;
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// An error toast also closes the progress dialog, since onPostExecute then gets null.
			dismissDialog(dialog);
			DialogUtils.showToast(context, values[0], Toast.LENGTH_SHORT);
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			dismissDialog(dialog);
			if(result != null){
				// The detail is stored on the Dishes object, so a later tap opens the screen
				// without another request.
				dishes.setDishesDetail(result);
				startDishesDetailActivity(dishes);
			}
		}
	}

	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Both lists share this listener and are told apart by view id.
			switch (parent.getId()) {
			// 菜类列表
			case R.id.lv_cate:
				Integer cateId = new Integer((int) mCateAdapter.getItemId(position));
				mMenuAdapter.setDishes(cateMenu.get(cateId));
				// Set before the redraw so CateAdapter highlights the new category.
				currentCateId = cateId;
				mCateAdapter.notifyDataSetChanged();
				break;
			case R.id.lv_menu:
				// While ordering is closed, dish taps are ignored.
				if (isCanOrder) {
					Dishes dish = (Dishes) mMenuAdapter.getItem(position);
					if (dish.getDishesDetail() == null) {
						getDetailTask = new GetDishesDetailTask();
						// Kept in the field so onDestroy and the task's callbacks can dismiss it.
						dialog = DialogUtils.buildProgressDialog(context,
								null, R.string.attention, R.string.loading,
								getDetailTask);
						getDetailTask.execute(dish);
					} else {
						startDishesDetailActivity(dish);
					}
				}
				break;
			}
		}

		private void addDishes(Dishes dishes, View itemView) {
			// Saves, refreshes badge and total, then redraws the dish list.
			saveToCart(dishes);
			setCartCountAndPrice();
			setTotlePriceAndCount();
			mMenuAdapter.notifyDataSetChanged();
		}
	};

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ib_again:
				getMealTask = new GetMealTask(PointMealActivity.this)
						.execute(1);
				break;
			case R.id.btn_navigation_left:
				finishPointMeal();
				finish();
				break;
			case R.id.btn_navigation_right:
				PageUtils.startStoreDetailActivity(context, store);
				break;
			case R.id.btn_order_call:
				// The call is recorded with the API before the dialer opens.
				TakeAway
						.getInstance(getApplicationContext())
						.recordCall(
								SharedPreferenceUtils.getMobileToken(context),
								store.getId());
				PageUtils.call(context, store.getMobilePhoneNum());
				break;
			case R.id.btn_cart:
				// A hidden badge means the cart is empty.
				if (tvCartCount.getVisibility() == View.GONE) {
					DialogUtils.showToast(context, R.string.cart_is_empty,
							Toast.LENGTH_SHORT);
				} else {
					/**
					 * 如果是从storesActivity或mainActivity过来，则需要重启Activity
					 */
					if (isFromStore()) {
						restartMainActivity();
					} else {
						// When opened from the bill screen, the main screen is brought forward
						// carrying that extra with the string value "null".
						if (getIntent().hasExtra(
								CheckBillActivity.class.getName())) {
							Intent in = new Intent(PointMealActivity.this,
									WelraDorActivity.class);
							in.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							in.putExtra(
									CheckBillActivity.class.getName(),
									String.valueOf((Object) null));
							startActivity(in);
						}
						// Every path that does not return to the store list ends by finishing this
						// screen.
						finish();
					}
				}
				break;
			}
		}
	};

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 快速滑动时暂停加载图片
		AsyncImageLoader.getInstance(context).setPause(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING);
	}
	
	/**
	 * Cancel only closes the dialog; confirm empties the whole cart, makes this store the cart
	 * store and refreshes the badge.
	 */
	private void buildClearCartDialog(){
		DialogUtils.buildAlertDialog(context, R.string.prompt,
				R.string.store_error_msg, R.string.cancel,
				R.string.clear_cart_insert, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						CartDao.deleteAll(db);
						cartStore = store;
						setCartCountAndPrice();
					}
				});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved under PARAM_STORE so initData can restore it.
		outState.putSerializable(PARAM_STORE, store);
	}

	private int getDishesCount(int dishesId){
		// How many of one dish from this store are in the cart.
		return CartDao.selectDishesCount(db, store.getId(), dishesId);
	}
	
}
