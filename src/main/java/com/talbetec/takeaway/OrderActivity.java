/*
 * Shows the signed-in user's orders in two lists, today's and history, switched by a radio group.
 * Each list is filled by a GetOrderTask that fetches super orders from TakeAway on a background
 * thread and indexes their sub-orders by id. Back on the UI thread it appends both to the shared
 * collections and rebuilds a SuperOrderAdapter whose categories are OrderAdapters over each super
 * order's sub-orders. History loads pageSize entries at a time as the list is scrolled to its end,
 * and refresh clears and reloads the selected list. Tapping an order opens its bill, and each
 * row's button either starts rating or confirms receipt through ConfirmReceiveTask.
 */
package com.talbetec.takeaway;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.talbetec.takeaway.adapter.CateAdapter;
import com.talbetec.takeaway.utils.DialogUtils;
import com.talbetec.takeaway.utils.ErrorUtils;
import com.talbetec.takeaway.utils.MessageUtils;
import com.talbetec.takeaway.utils.ViewUtils;
import com.telvinor.api.TakeAway;
import com.telvinor.domain.Dishes;
import com.telvinor.domain.Order;
import com.telvinor.domain.Store;
import com.telvinor.domain.SuperOrder;
import com.telvinor.domain.User;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class OrderActivity extends BaseFragment implements View.OnClickListener {
	/**
	 * Request code for ScoreActivity, matched in onActivityResult before the rated order is marked
	 * COMMENTED.
	 */
	private static final int REQUEST_SCORE_ACTIVITY = 110;
	private SuperOrderAdapter adapter,historyAdapter;
	private ListView lvOrders,lvHistoryOrders;
	private View viewLoading,historyViewLoading,emptyView;
	private RadioGroup rg;
	/**
	 * Sub-orders keyed by id; super orders carry only sub-order ids, which getSubOrders resolves
	 * against this map.
	 */
	private Map<Integer,Order> todayOrders=new LinkedHashMap<Integer, Order>();
	private List<SuperOrder> todaySuperOrders=new ArrayList<SuperOrder>();
	private Map<Integer,Order> historyOrders=new LinkedHashMap<Integer, Order>();
	private List<SuperOrder> historySuperOrders=new ArrayList<SuperOrder>();
	/**
	 * historyPage counts history pages loaded so far; the next request starts at
	 * historyPage*pageSize, e.g. after two pages it starts at 40.
	 */
	private int historyPage=0,pageSize=20;;
	/**
	 * Their status is checked before starting another load of the same kind, so scrolling and
	 * refresh do not stack requests.
	 */
	private AsyncTask todayTask,historyTask;
	/**
	 * todayOrderRequestSuccess is set once a today fetch returned, and until then setEmptyView
	 * keeps the empty image hidden; hasNextPage turns false when a history page comes back short.
	 */
	private boolean todayOrderRequestSuccess=false,hasNextPage=true;
	private User user;
	/**
	 * Today's titles show only the time, history titles the date and time.
	 */
	private SimpleDateFormat todayDateFormat=new SimpleDateFormat("HH:mm"),historyDateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm");
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.order,container,false);
		setPageName(view,R.string.order);
		initView(view);
		return view;
	}
	@Override
	public void onPause() {
		super.onPause();
	}
	/**
	 * 获取今天的已下订单
	 */
	private void refreshTodayOrders()
	{
		/*清空已保存的订单ui数据*/ 
		todayOrders.clear();
		todaySuperOrders.clear();
		adapter.clearCategory();
		adapter.notifyDataSetChanged();
		// todayTask is set in initView only when logged in, and the refresh button is hidden
		// otherwise.
		if(todayTask.getStatus()==Status.FINISHED)
			todayTask=new GetOrderTask(GetOrderTask.MODE_TODAY).execute(1);
	}
	/**
	 * 获取历史订单
	 */
	private void initHistoryOrders()
    {
		// historyTask is null until the history tab is first chosen, because history loads lazily.
		if(historyTask==null||historyTask.getStatus()==Status.FINISHED)
    	{
    	historyOrders.clear();
    	historySuperOrders.clear();
    	historyAdapter.clearCategory();
		historyAdapter.notifyDataSetChanged();
    	// The execute argument is not read by doInBackground; the page offset comes from
    	// historyPage.
    	historyTask=new GetOrderTask(GetOrderTask.MODE_HISTORY).execute(0);
    	}
    }
	
	private void initView(View view)
	{
		initTitleButton(view);
		setConfirmButtonText(R.string.refresh);
		showConfirmButton();
		getConfirmButton().setOnClickListener(this);
		lvOrders=(ListView) view.findViewById(R.id.lv_orders);
		lvHistoryOrders=(ListView) view.findViewById(R.id.lv_history_orders);
		rg=(RadioGroup) view.findViewById(R.id.rg_orders);
		// Checked before the listener is attached, so the initial selection does not run
		// changeListData.
		rg.check(R.id.rb_today_orders);
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				changeListData(checkedId);
			}
		});
		/*加载更多*/
		viewLoading=getActivity().getLayoutInflater().inflate(R.layout.loading,null);
		historyViewLoading=getActivity().getLayoutInflater().inflate(R.layout.loading,null);
		lvOrders.setOnItemClickListener(mOnItemClickListener);
		lvHistoryOrders.setOnItemClickListener(mOnItemClickListener);
		// Footers are added before setAdapter, which older Android versions of ListView require.
		lvOrders.addFooterView(viewLoading);
		lvHistoryOrders.addFooterView(historyViewLoading);
		adapter=new SuperOrderAdapter(todaySuperOrders,todayDateFormat);
		historyAdapter=new SuperOrderAdapter(historySuperOrders,historyDateFormat);
		// These loops rebuild categories from orders already held in the lists, which matters when
		// the fragment's view is recreated.
		for(SuperOrder s:todaySuperOrders)
			adapter.addCategory(s.getOrderCode(), new OrderAdapter(getSubOrders(s,todayOrders)));
		for(SuperOrder s:historySuperOrders)
			historyAdapter.addCategory(s.getOrderCode(), new OrderAdapter(getSubOrders(s,historyOrders)));
		emptyView=view.findViewById(R.id.empty);
		lvOrders.setAdapter(adapter);
		lvHistoryOrders.setAdapter(historyAdapter);
		/**
		 * ListView历史订单的滚动监听器
		 */
		lvHistoryOrders.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState){}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if(hasNextPage)
				{
					// Loads the next page once the last adapter row is visible;
					// getLastVisiblePosition is -1 before layout. Because onScroll fires
					// repeatedly, the FINISHED check keeps one page request at a time.
					if(view.getLastVisiblePosition()!=-1&&view.getLastVisiblePosition()==historyAdapter.getCount()-1
							&&historyTask.getStatus()==Status.FINISHED){
						historyTask=new GetOrderTask(GetOrderTask.MODE_HISTORY).execute(1);
				}
			}
		}}
			);
		// Not logged in: shows the not_login image, hides tabs and refresh, and starts no task, so
		// todayTask stays null.
		if(!TakeAway.getInstance(getActivity().getApplicationContext()).isLogin())
		{
			emptyView.setVisibility(View.VISIBLE);
			ImageView ivEmpty=(ImageView) emptyView.findViewById(R.id.iv_empty);
			ivEmpty.setImageDrawable(getResources().getDrawable(R.drawable.not_login));
			rg.setVisibility(View.GONE);
			lvOrders.removeFooterView(viewLoading);
			hideConfirmButton();
		}else
		{
			todayTask=new GetOrderTask(GetOrderTask.MODE_TODAY).execute(1);
		}
	}
	/**
	 * History is first fetched here, the first time its tab is shown while its list is still
	 * empty.
	 */
	private synchronized void changeListData(int checkedId)
	{
		// Passing false means the history empty image appears only after a history task has
		// finished.
		setEmptyView(false);
			switch(checkedId)
			{
			case R.id.rb_today_orders:
				lvOrders.setVisibility(View.VISIBLE);
				lvHistoryOrders.setVisibility(View.GONE);
				break;
			case R.id.rb_history_orders:
				lvHistoryOrders.setVisibility(View.VISIBLE);
				lvOrders.setVisibility(View.GONE);
				if(historySuperOrders.size()==0)
					initHistoryOrders();
				break;
			}
	}
	/**
	 * Resolves sub-order ids in the super order's order; an id absent from the map yields a null
	 * entry.
	 */
	private List<Order> getSubOrders(SuperOrder s, Map<Integer, Order> orders) {
		List<Order> os=new ArrayList<Order>();
		for(Integer integer:s.getSubOrderIds())
			 os.add(orders.get(integer));
		return os;
	}
	/**
	 * Cancels tasks that are still running and detaches both adapters from their lists.
	 */
	@Override
	public void onDestroy() {super.onDestroy();
		if(todayTask!=null&&todayTask.getStatus()==Status.RUNNING)
			todayTask.cancel(true);
		if(historyTask!=null&&historyTask.getStatus()==Status.RUNNING)
			historyTask.cancel(true);
		 lvHistoryOrders.setAdapter(null);
		lvOrders.setAdapter(null);
	}
	/**
	 * The rating result comes back through onActivityResult with REQUEST_SCORE_ACTIVITY.
	 */
	private void startScoreActivity(Order order)
	{
		Intent in=new Intent(getActivity(),ScoreActivity.class);
		in.putExtra(ScoreActivity.PARAM_SUBORDER, order);
		startActivityForResult(in,REQUEST_SCORE_ACTIVITY);
	}
	/**
	 * Builds a one-entry map of store to dishes, sent to CheckBillActivity under TAG.
	 */
	private HashMap<Store,List<Dishes>> getDetailOrders(Order order)
	{
		HashMap<Store,List<Dishes>> dishes=new LinkedHashMap<Store, List<Dishes>>();
		dishes.put(order.getStore(),order.getDishes());
		return dishes;
	}
	/**
	 * 
	 * @param isInTask 是否由订单请求任务调用
	 */
	private void setEmptyView(boolean isInTask)
	{
		ImageView iv=(ImageView) emptyView.findViewById(R.id.iv_empty);
		emptyView.setVisibility(View.VISIBLE);
		if(rg.getCheckedRadioButtonId()==R.id.rb_today_orders&&todayOrders.size()==0)
		{
			iv.setImageDrawable(getResources().getDrawable(R.drawable.today_no_order));
			if(!todayOrderRequestSuccess) 
			emptyView.setVisibility(View.GONE);
		}else if(rg.getCheckedRadioButtonId()==R.id.rb_history_orders&&historyOrders.size()==0
				&&historyTask!=null&&(historyTask.getStatus()==Status.FINISHED||isInTask))
		{
			iv.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.history_no_order));
		}else 
			emptyView.setVisibility(View.GONE);
	}
	
	/**
	 * Shared by both lists; the adapter is chosen by the checked tab, because the adapter fields
	 * are replaced after each load.
	 */
	private AdapterView.OnItemClickListener mOnItemClickListener=new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			SuperOrderAdapter shown=(rg.getCheckedRadioButtonId()==R.id.rb_today_orders?adapter:historyAdapter);
			// A position equal to the adapter count is the footer loading row.
			if(position==(shown.getCount()))
				return;
			Object o=shown.getItem(position);
			Order order;
			// Items that are not an Order are ignored, so only order rows open a bill.
			if(o==null||!(o instanceof Order))
				return;
			order = (Order) o;
			Intent in=new Intent(getActivity(),CheckBillActivity.class);
			in.putExtra(TAG, getDetailOrders(order));
			in.putExtra(CheckBillActivity.PARAM_ORDER_CODE, order.getOrderCode());
			in.putExtra(CheckBillActivity.PARAM_SEND_TIME, order.getReceiveDate().getTime());
			in.putExtra(CheckBillActivity.PARAM_RECEIVE_ADDRESS, order.getBuilding());
			in.putExtra(CheckBillActivity.PARAM_RECEIVE_ADDRESS_DETAIL, order.getAddress());
			in.putExtra(CheckBillActivity.PARAM_PHONE_NUMBER, order.getMobilePhoneNumber());
			in.putExtra(CheckBillActivity.PARAM_STORE, order.getStore());
			in.putExtra(CheckBillActivity.PARAM_CALL, order.getCall());
			in.putExtra(CheckBillActivity.PARAM_SEX, order.getSex());
			in.putExtra(CheckBillActivity.PARAM_DISCOUNT_INFO, order.getDiscountInfo());
			// The fail reason is sent only for refused orders.
			if(order.getOrderState().equals("REFUSED"))
				in.putExtra(CheckBillActivity.PARAM_FAIL_REASON, order.getFailReason());
			startActivity(in);
			};
	};
	/**
	 * Fetches one batch of orders for its mode; the result string is TakeAway.SUCCESS or an error
	 * text, which ErrorUtils checks in onPostExecute.
	 */
	class GetOrderTask extends AsyncTask<Integer, Void, String>{
		public static final int MODE_TODAY=0,MODE_HISTORY=1;
		public static final String RESULT_NOT_LOGIN="logout";
		private int mode;
		private List<SuperOrder> supOrders;
		/**
		 * Sub-orders from this batch only, merged into the fragment's map in setAdapterData.
		 */
		private Map<Integer, Order> subOrders = new HashMap<>();
		public GetOrderTask(int mode)
		{
			this.mode=mode;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			emptyView.setVisibility(View.GONE);
			if(mode==MODE_TODAY)
			{
				ViewUtils.resetToLoading(viewLoading);
				viewLoading.setVisibility(View.VISIBLE);
			}else
			{
				ViewUtils.resetToLoading(historyViewLoading);
				historyViewLoading.setVisibility(View.VISIBLE);
			}
		}
		@Override
		protected String doInBackground(Integer... params) {
			User user = TakeAway.getInstance(getActivity()).getUser();
			String result = TakeAway.SUCCESS;
			try {
				if(mode==MODE_HISTORY)
				{
					// Offset from historyPage, e.g. page 0 gives 0 and page 3 gives 60 with
					// pageSize 20.
					int start=0;
					if(historyPage>0)
					start=historyPage*pageSize;
					supOrders=TakeAway.getInstance(getActivity().getApplicationContext()).getHistoryOrders(user.getId(),start,pageSize);
				}else
				{
					supOrders=TakeAway.getInstance(getActivity().getApplicationContext()).getTodayOrders(user.getId());
					// Stays true after later refreshes; it is never reset to false.
					todayOrderRequestSuccess=true;//已经成功请求了今天订单
				}
				
				// Flattens every super order's sub-order details into one id-keyed map.
				for(SuperOrder s:supOrders)
					for(Order o:s.getSubOrderDetails())
						subOrders.put(o.getId(),o);
			} catch (IOException e) {
				e.printStackTrace();
				result = getString(R.string.net_error);
			} catch(JSONException e){
				e.printStackTrace();
				result=getString(R.string.system_error);
			}
			return result;
		}
		/**
		 * Runs on the UI thread from onPostExecute, so a task cancelled by a refresh adds nothing,
		 * and builds a new adapter over the shared lists, which the list shows at once.
		 */
		private synchronized void setAdapterData(List<SuperOrder> superOrders,Map<Integer,Order> orders)
		{
			/*合并请求来的订单数据*/ 
			if(mode==MODE_TODAY)
			{
				// Appended to the existing lists; refreshTodayOrders clears them beforehand.
				todaySuperOrders.addAll(superOrders);
				todayOrders.putAll(orders);
				// A new adapter over the same lists; onPostExecute sets it on the list and
				// restores the scroll position.
				adapter=new SuperOrderAdapter(todaySuperOrders,todayDateFormat);
				for(SuperOrder s:todaySuperOrders)
					adapter.addCategory("123", new OrderAdapter(getSubOrders(s,todayOrders)));
			}else
			{
				// A page shorter than pageSize ends paging, e.g. 13 results gives hasNextPage
				// false. historyPage advances only after a page arrived, so a failed page is
				// requested again on retry.
				hasNextPage=(superOrders.size()==pageSize);
				historyPage++;
				historySuperOrders.addAll(superOrders);
				historyOrders.putAll(orders);
				historyAdapter=new SuperOrderAdapter(historySuperOrders,historyDateFormat);
				for(SuperOrder s:historySuperOrders)
					historyAdapter.addCategory("123", new OrderAdapter(getSubOrders(s,historyOrders)));
			}
			
		}
		@Override
		protected synchronized void onPostExecute(String result) {
			super.onPostExecute(result);
			if(!ErrorUtils.isRequestSuccess(result))
			{
				View loadingView;
				if(mode==MODE_HISTORY)
					loadingView=historyViewLoading;
				else
					loadingView=viewLoading;
				ViewUtils.listViewLoadingError(getActivity(),loadingView,result, OrderActivity.this);
			}else
			{
				setAdapterData(supOrders,subOrders);
				setEmptyView(true);
				if(mode==MODE_HISTORY){
					historyViewLoading.setVisibility(View.GONE);
					// setAdapter scrolls back to the top, so the first visible position is saved
					// and restored after it.
					int potition=lvHistoryOrders.getFirstVisiblePosition();
					lvHistoryOrders.setAdapter(historyAdapter);
					lvHistoryOrders.setSelection(potition);
					
					
				}else if(mode==MODE_TODAY)
				{
					viewLoading.setVisibility(View.GONE);
					int potition=lvOrders.getFirstVisiblePosition();
					lvOrders.setAdapter(adapter);
					lvOrders.setSelection(potition);
					
				}
			}
		}
	}
	@Override
	public void onClick(View v) {
			// Retry goes to the selected tab; history retries with historyPage, which a failed
			// load left unchanged, so the same page is requested again.
			switch(v.getId())
			{
			case R.id.btn_again:if(rg.getCheckedRadioButtonId()==R.id.rb_history_orders)
								historyTask=new GetOrderTask(GetOrderTask.MODE_HISTORY).execute(historyPage);
								else
								todayTask=new GetOrderTask(GetOrderTask.MODE_TODAY).execute(1);
							break;
			// The right title button, set up as refresh in initView.
			case R.id.btn_navigation_right://refresh
				if(rg.getCheckedRadioButtonId()==R.id.rb_today_orders)
					refreshTodayOrders();
				else
					refreshHistoryOrders();
				break;
			}
		}
	private void refreshHistoryOrders() {
		// A page still loading belongs to the old list: cancelled, it adds nothing.
		if(historyTask!=null&&historyTask.getStatus()!=Status.FINISHED)
			historyTask.cancel(true);
		// Paging is reset so the reload starts again from page 0 with more pages expected.
		historySuperOrders.clear();
		historyPage=0;
		hasNextPage=true;
		historyOrders.clear();
		historyAdapter.clearCategory();
		historyAdapter.notifyDataSetChanged();
		/**重置下翻动的页面数，从0开始**/ 
		historyTask=new GetOrderTask(GetOrderTask.MODE_HISTORY).execute(historyPage);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		/**101为评分成功的结果码**/ 
		if(requestCode==REQUEST_SCORE_ACTIVITY&&resultCode==ScoreActivity.RESULT_COMMONT_SUCCESS)
		{
			int orderId=data.getIntExtra(ScoreActivity.RESULT_PARAM_ORDERID, 0);
			/**判断是不是历史订单**/ 
			if(rg.getCheckedRadioButtonId()==R.id.rb_history_orders)
				refreshCommentSuccess(historyAdapter,historyOrders.get(orderId));
			else
				refreshCommentSuccess(adapter,todayOrders.get(orderId));
		
		}
	}
	/**
	 * Changes the same Order object the adapter shows, so notifyDataSetChanged redraws the row
	 * with its new state.
	 */
	private void refreshCommentSuccess(SuperOrderAdapter adapter,Order order)
	{
		order.setOrderState("COMMENTED");
		adapter.notifyDataSetChanged();
	}
	/**
	 * 构建收货确认框
	 * @param order
	 */
	private void buildConfirmDialog(final Order order)
	{
		// Cancel only dismisses; confirm starts ConfirmReceiveTask for this order.
		DialogUtils.buildAlertDialog(getActivity(),R.string.attention,R.string.is_order_receive,R.string.cancel,R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				new ConfirmReceiveTask().execute(order);
			}
		});
	}
	/**
	 * Sends the receipt confirmation. On success today's list is reloaded from the server, while
	 * history only changes local state: BUSINESS_CONFIRMED becomes BOTH_CONFIRMED, any other state
	 * CUSTOMER_CONFIRMED.
	 */
	class ConfirmReceiveTask extends AsyncTask<Order,Void,String>{
		private ProgressDialog dialog;
		private Order o;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The progress dialog is built with this task passed to DialogUtils.
			dialog=DialogUtils.buildProgressDialog(getActivity(),dialog, R.string.attention, R.string.commiting,this);
		}
		@Override
		protected String doInBackground(Order... params) {
			TakeAway t=TakeAway.getInstance(getActivity().getApplicationContext());
			o=params[0];
			// The string returned by confirmOrder becomes the task result and is checked by
			// ErrorUtils.
			String s="";
			try {
				s = t.confirmOrder(t.getUser().getId(), o.getId());
			} catch (JSONException e){
				e.printStackTrace();
				s=getString(R.string.system_error);
			} catch (IOException e) {
				e.printStackTrace();
				s=getString(R.string.net_error);
			}
			return s;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(dialog!=null&&dialog.isShowing())
				dialog.dismiss();
			if(ErrorUtils.isRequestSuccess(result))
			{
				DialogUtils.showToast(getActivity(), R.string.commit_success, Toast.LENGTH_SHORT);
				if(rg.getCheckedRadioButtonId()==R.id.rb_today_orders)
					refreshTodayOrders();
				else
				{
					/**历史订单只更改本地状态**/ 
					if(o.getOrderState().equals("BUSINESS_CONFIRMED"))
						o.setOrderState("BOTH_CONFIRMED");
					else
						o.setOrderState("CUSTOMER_CONFIRMED");
					historyAdapter.notifyDataSetChanged();;
				}
			}else
				DialogUtils.showToast(getActivity(), result,Toast.LENGTH_SHORT);
		}
	}
	/**
	 * One row per sub-order, showing store, dish count, price, state and an action button.
	 */
	class OrderAdapter extends BaseAdapter{
		private List<Order> orders;
		private SimpleDateFormat mDateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm");
		public OrderAdapter(List<Order> orders)
		{
			this.orders=orders;
		}
		@Override
		public int getCount() {return orders.size();}
		@Override
		public Object getItem(int position) {return orders.get(position);}
		@Override
		public long getItemId(int position) {return 0;}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Views are recycled, so every field and the click listener are set on each bind to
			// match the current order.
			if(convertView==null)
				convertView=getActivity().getLayoutInflater().inflate(R.layout.order_item,null);
			
			final Order order=orders.get(position);
			TextView tvName=(TextView) convertView.findViewById(R.id.tv_store_name),tvPrice=(TextView) convertView.findViewById(R.id.tv_price_count),
					tvCount=(TextView) convertView.findViewById(R.id.tv_count),tvState=(TextView) convertView.findViewById(R.id.tv_state);
			setOrderState(tvState,order.getOrderState());
			tvCount.setText(dishesCount(order)+getString(R.string.piece));
			tvName.setText(order.getStore().getStoreName());
			tvPrice.setText(MessageUtils.priceFormat(order.getPrice())+getString(R.string.price));
			final Button btnComment=(Button) convertView.findViewById(R.id.btn_comment);
			btnComment.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The button's text picks the action: the comment label starts rating, any
					// other label asks to confirm receipt.
					if(btnComment.getText().equals(getString(R.string.comment)))
						startScoreActivity(order);
					else
						buildConfirmDialog(order);
				}
			});
			// A recycled row may have been disabled for a COMMENTED order, so the button is
			// enabled again first.
			btnComment.setEnabled(true);
			// BOTH_CONFIRMED offers rating; REFUSED, NEW and CUSTOMER_CONFIRMED hide the button
			// but keep its space; COMMENTED shows a disabled label; every other state offers
			// receipt confirmation.
			if(order.getOrderState().equals("BOTH_CONFIRMED"))
			{
				btnComment.setText(R.string.comment);
				btnComment.setVisibility(View.VISIBLE);
			}
			else if(order.getOrderState().equals("REFUSED")||order.getOrderState().equals("NEW")||order.getOrderState().equals("CUSTOMER_CONFIRMED"))
				btnComment.setVisibility(View.INVISIBLE);
			else if(order.getOrderState().equals("COMMENTED"))
			{
				btnComment.setText(R.string.order_state_commented);
				btnComment.setEnabled(false);
				btnComment.setVisibility(View.VISIBLE);
			}
			else
				{
					btnComment.setText(R.string.confirm_order);
					btnComment.setVisibility(View.VISIBLE);
				}
			return convertView;
		}
		/**
		 * Sums dish quantities, e.g. dishes with counts 2 and 1 give 3.
		 */
		private int dishesCount(Order order) {
			int count=0;
			for(Dishes d:order.getDishes())
				count+=d.getCount();
			return count;
		}

		/**
		 * COMMENTED and BOTH_CONFIRMED show the same text; a state matching none of these leaves
		 * the text from the row's previous bind.
		 */
		private void setOrderState(TextView tv,String state)
		{
			 if(state.equals("BUSINESS_CONFIRMED"))
					tv.setText(R.string.order_state_business_confirm);
				else if(state.equals("COMMENTED"))
					tv.setText(R.string.order_state_over);
				else if(state.equals("NEW"))
					tv.setText(R.string.order_state_info_received);
				else if(state.equals("REFUSED"))
					tv.setText(R.string.order_state_fail);
				else if(state.equals("BOTH_CONFIRMED"))
					tv.setText(R.string.order_state_over);
				else if(state.equals("SENDING"))
					tv.setText(R.string.order_state_sending);
				else if(state.equals("NEW"))
					tv.setText(R.string.order_state_accepted);
				else if(state.equals("CUSTOMER_CONFIRMED"))
					tv.setText(R.string.order_state_user_confirmed);
				else if(state.equals("ACCEPT"))
					tv.setText(R.string.order_state_store_accept);
		}

	}
	/**
	 * Category adapter with one title per super order; spOrders is the fragment's own list, so
	 * appended orders appear without copying.
	 */
	class SuperOrderAdapter extends CateAdapter{
		private List<SuperOrder> spOrders;
		private SimpleDateFormat mDateFormat;
		
		
		public void setData(List<SuperOrder> spOrders) {
			this.spOrders = spOrders;
		}
		public SuperOrderAdapter(List<SuperOrder> spOrders,SimpleDateFormat dateFormat)
		{
			this.spOrders=spOrders;
			mDateFormat=dateFormat;
		}
		@Override
		protected View getTitleView(String caption, int index,View convertView, ViewGroup parent) {
			if(convertView==null)
				convertView=getActivity().getLayoutInflater().inflate(R.layout.order_title_item, null);
			TextView tv=(TextView) convertView.findViewById(R.id.tv_order_code);
			tv.setText(getString(R.string.order_code_short,spOrders.get(index).getOrderCode()));
			TextView tvDate=(TextView) convertView.findViewById(R.id.tv_create_date);
			tvDate.setText(mDateFormat.format(spOrders.get(index).getCreateDate()));
			return convertView;
		}

	}
	
}
