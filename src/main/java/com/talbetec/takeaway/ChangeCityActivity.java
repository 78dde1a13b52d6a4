/*
 * Shows a list of cities, and tapping one stores it as the user's city through
 * SharedPreferenceUtils before closing the screen. Cities arrive through GetCityTask, whose
 * results are appended to the shared citys list and shown by TextAdapter. A footer row under the
 * list asks for more. GetCityTask swaps that footer for a loading row while it runs and swaps it
 * back when done. The activity keeps a single task reference, which the item click handler and
 * onDestroy both check before starting a load or cancelling one.
 */
package com.talbetec.takeaway;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talbetec.takeaway.utils.SharedPreferenceUtils;
import com.talbetec.takeaway.utils.ViewUtils;
import com.telvinor.domain.Common;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 切换城市时显示的页面
 *
 */
public class ChangeCityActivity extends BaseActivity{
	
	private TextAdapter adapter;
	private ListView lvCitys;
	private LinkedList<Common> citys = new LinkedList<Common>();
	private int page = 0;
	/**
	 * Always holds the most recent load task; its status decides whether a footer tap may start
	 * another load.
	 */
	private AsyncTask task;
	private View loadingFooter;
	private TextView tvFooter;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_city);
		initView();
	}
	
	/**
	 * 初始化页面
	 */
	private void initView(){
		initTitleButton();
		getBackButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		//显示后退按钮
		setBackButtonText(R.string.back);
		showBackButton();
		lvCitys = (ListView) findViewById(R.id.lv_citys);
		lvCitys.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Footer rows come after the adapter's items, so position equal to citys.size()
				// means the footer was tapped. With two cities loaded, positions 0 and 1 are
				// cities and position 2 is the footer.
				if(position == citys.size()){
					// A new load starts only after the previous one has finished, so repeated taps
					// while a load runs are ignored.
					if (task != null && task.getStatus() == AsyncTask.Status.FINISHED) {
						task = new GetCityTask().execute(page);
					}
				}else{
					Common c = citys.get(position);
					SharedPreferenceUtils.saveUserCity(ChangeCityActivity.this, c);
					finish();
				}
			}
		});
		//初始化底部加载条
		loadingFooter = getLayoutInflater().inflate(R.layout.loading, null);
		tvFooter = ViewUtils.getLoadingItem(this);
		tvFooter.setText(R.string.other);
		// The footer is added before setAdapter because older platform versions reject
		// addFooterView once an adapter is set.
		lvCitys.addFooterView(tvFooter);
		adapter = new TextAdapter();
		lvCitys.setAdapter(adapter);
		task = new GetCityTask().execute(page);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// cancel(true) interrupts the worker's sleep; a cancelled task gets onCancelled instead of
		// onPostExecute, so the list is not touched after the activity is gone.
		if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
			task.cancel(true);
		}
	}

	private TextView getTextView(){
		TextView tv = new TextView(this);
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
		tv.setLayoutParams(params);
		// Padding is scaled from the list's width: a 480-pixel-wide list gives 48 pixels of left
		// padding and 24 pixels above and below.
		tv.setPadding(lvCitys.getWidth() / 10, lvCitys.getWidth() / 20, 0, lvCitys.getWidth() / 20);
		tv.setTextColor(getResources().getColor(R.color.black));
		return tv;
	}
	
	class GetCityTask extends AsyncTask<Integer, Void, List<Common>>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Swapping the footer means a tap on the loading row still lands at position
			// citys.size(), where the RUNNING status check ignores it.
			lvCitys.removeFooterView(tvFooter);
			lvCitys.addFooterView(loadingFooter);
		}

		@Override
		protected List<Common> doInBackground(Integer... params) {
			try {
				// Sleeps five seconds, then builds a fixed two-entry list; an interrupt from
				// cancel is caught and printed, and the list is still built.
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			List<Common> cs = new ArrayList<Common>();
			cs.add(new Common(1, "北京"));
			cs.add(new Common(2, "天津"));
			return cs;
		}

		@Override
		protected void onPostExecute(List<Common> result) {
			super.onPostExecute(result);
			// Each finished load appends to the existing entries rather than replacing them.
			citys.addAll(result);
			lvCitys.removeFooterView(loadingFooter);
			lvCitys.addFooterView(tvFooter);
			// The footer is swapped back before the adapter is notified, so the refreshed list
			// ends with the tappable row again.
			adapter.notifyDataSetChanged();
		}
	}
	
	class TextAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return citys.size();
		}

		@Override
		public Object getItem(int position) {
			return citys.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports the same id, so callers should use the position, as the click
			// handler does.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused and only their text changes, so the width-based padding is
			// computed once per created row.
			if (convertView == null) {
				convertView = getTextView();
			}
			((TextView)convertView).setText(citys.get(position).getName());
			return convertView;
		}
		
	}
	
}
