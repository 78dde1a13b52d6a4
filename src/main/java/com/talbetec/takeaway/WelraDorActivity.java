/*
 * Hosts the main tabs, where the checked RadioGroup button picks the fragment that fills
 * R.id.content. It tracks currentFragment and storeFragment, a store list opened from the
 * reservation tab. storeFragment is detached and reattached instead of being recreated, so the
 * reservation tab can return to it. PointMealActivity and CheckBillActivity register themselves
 * here through the save/remove methods; the saved store and the started flag let the reservation
 * tab bring PointMealActivity back to the front. On creation the activity records the soft level,
 * ensures a mobile token exists, sets up MainHandler, restores a stored login into TakeAway and
 * checks the server version in the background.
 */
package com.talbetec.takeaway;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.talbetec.takeaway.db.CartDao;
import com.talbetec.takeaway.handler.MainHandler;
import com.talbetec.takeaway.utils.DialogUtils;
import com.talbetec.takeaway.utils.SharedPreferenceUtils;
import com.telvinor.api.TakeAway;
import com.telvinor.domain.Store;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 主页面显示
 * 
 */
public class WelraDorActivity extends FragmentActivity {
	TabHost mTabHost;
	private RadioGroup rg;

	private PointMealActivity mPointMealActivity;
	private CheckBillActivity mCheckBillActivity;
	/**
	 * True while PointMealActivity is live; it is set by setPointMealActivityStart or onNewIntent
	 * and cleared by resetReservation, removePointMaelActivity and setPointMealActivityFinish.
	 */
	private boolean isPointMealActivityStart = false;
	private TextView tvCartCount;
	private Fragment currentFragment;

	/**
	 * Non-null only from startStoreActivity until finishStoresFragment or resetReservation.
	 */
	private Fragment storeFragment;

	/**
	 * The store passed back to PointMealActivity when restartPointMealActivity relaunches it.
	 */
	private Store store;

	private AsyncTask checkLevelTask;
	private RadioGroup.OnCheckedChangeListener mOnChangeListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (checkedId) {
			case R.id.rb_reservation:
				// While PointMealActivity is running, the reservation tab shows the store list and
				// brings that activity forward instead of opening a new reservation page.
				if (isPointMealActivityStart) {
					restartPointMealActivity();
				} else {
					// setCurrentFragment swaps this new instance for the kept storeFragment when
					// one exists.
					setCurrentFragment(new ReservationActivity());
				}
				break;

			case R.id.rb_cart:
				setCurrentFragment(new CartActivity());
				break;
			case R.id.rb_order:
				setCurrentFragment(new OrderActivity());
				break;
			case R.id.rb_more:
				setCurrentFragment(new MoreActivity());
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// The result is compared with the stored level in GetCurrentLevelTask.onPostExecute.
		checkLevelTask = new GetCurrentLevelTask().execute();
		// A touch anywhere in the window hides the soft keyboard; returning false leaves the event
		// to other handlers.
		getWindow().getDecorView().setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hidingKeyboard(v);
				return false;
			}
		});

		// Stores the soft level that MoreActivity and both version tasks later read with
		// getSoftLevel.
		SharedPreferenceUtils.setSoftLevel(this);

		// The token is generated only when none is saved, so it persists across launches.
		if (SharedPreferenceUtils.getMobileToken(this) == null) {
			SharedPreferenceUtils.setMobileToken(this);
		}
		MainHandler.setup(this);
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		tvCartCount = (TextView) findViewById(R.id.tv_cartcount);

		rg = (RadioGroup) findViewById(R.id.rg_main);
		rg.setOnCheckedChangeListener(mOnChangeListener);
		// The listener is attached before check, so this initial check loads the reservation
		// fragment through onCheckedChanged.
		rg.check(R.id.rb_reservation);

		// Restores the TakeAway instance with the saved user when the preferences say the user is
		// logged in.
		if (SharedPreferenceUtils.isLogin(this)) {
			TakeAway.getInstance(SharedPreferenceUtils.getUser(this),
					getApplicationContext());
		}
	}

	private void hidingKeyboard(View v) {
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(v.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
	}

	@Override
	protected void onResume() {
		// Recounts on every return so the badge reflects cart changes made in other screens.
		setCartCount();

		super.onResume();
	}

	public void setCartCount() {
		int count = CartDao.selectCartTotleCount(((TakeAwayApplication) getApplication())
				.getDatabase());
		// A count of zero or less hides the badge.
		if (count > 0) {
			tvCartCount.setText(new StringBuilder(String.valueOf(count)));
			tvCartCount.setVisibility(View.VISIBLE);
		} else {
			tvCartCount.setVisibility(View.GONE);
		}
	}

	/**
	 * commitAllowingStateLoss lets this run even after the activity's state has been saved.
	 */
	public void resetReservation() {
		if (isPointMealActivityStart) {
			mPointMealActivity.finish();
			mPointMealActivity = null;
			store = null;
			isPointMealActivityStart = false;
		}
		if (storeFragment != null) {
			getSupportFragmentManager().beginTransaction()
					.remove(storeFragment).commitAllowingStateLoss();
			storeFragment = null;
		}

	}

	private void restartPointMealActivity() {
		// Shows the kept store list, then relaunches PointMealActivity with the saved store;
		// REORDER_TO_FRONT brings an existing instance forward.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content, storeFragment).commit();
		currentFragment = storeFragment;
		Intent in = new Intent(this, PointMealActivity.class);
		in.putExtra(WelraDorActivity.class.getName(), 1);
		in.putExtra(PointMealActivity.PARAM_STORE, store);
		in.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(in);

	}

	/**
	 * Has three cases. Leaving the store list for any fragment other than a StoresActivity
	 * detaches it, keeping it for later, and replaces it. Returning to reservation while a store
	 * list exists removes the current fragment and reattaches the store list. Anything else is a
	 * plain replace. For example, with the store list open, tapping cart takes the first case and
	 * tapping reservation afterwards takes the second.
	 */
	private void setCurrentFragment(Fragment fragment) {
		if (currentFragment != null && currentFragment == storeFragment
				&& !fragment.getClass().getName().equals(StoresActivity.class.getName())) {
			getSupportFragmentManager().beginTransaction()
					.detach(currentFragment)
					.replace(R.id.content, fragment).commit();
			currentFragment = fragment;
		} else if (fragment.getClass().getName()
				.equals(ReservationActivity.class.getName())
				&& storeFragment != null) {
			getSupportFragmentManager().beginTransaction()
					.remove(currentFragment).attach(storeFragment).commit();
			currentFragment = storeFragment;
		} else {
			currentFragment = fragment;
			getSupportFragmentManager().beginTransaction()
			.replace(R.id.content, fragment).commit();
		}
		
	}

	public void startStoreActivity() {
		storeFragment = new StoresActivity();
		currentFragment = storeFragment;
		// Because currentFragment is already storeFragment and the fragment is a StoresActivity,
		// both special cases fail and a plain replace shows it.
		setCurrentFragment(currentFragment);
	}

	public void startCartActivity() {
		rg.check(R.id.rb_cart);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Unhooks the MainHandler that onCreate set up.
		MainHandler.getInstance().uninstall();
		isPointMealActivityStart = false;
		if (checkLevelTask != null
				&& checkLevelTask.getStatus() == AsyncTask.Status.RUNNING) {
			checkLevelTask.cancel(true);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.i("MAIN", "click back");
			// Back on the store list returns to the reservation page; anywhere else it also
			// finishes PointMealActivity and closes this activity.
			if (currentFragment == storeFragment) {
				finishStoresFragment();
			} else {
				Log.i("MAIN", "main key down back");
				if (mPointMealActivity != null) {
					mPointMealActivity.finish();
				}
				mPointMealActivity = null;
				store = null;
				finish();
			}

			// The back key is always consumed here.
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// The listener is removed while checking cart so onCheckedChanged does not add a second
		// CartActivity; the fragment is replaced by hand below.
		rg.setOnCheckedChangeListener(null);
		rg.check(R.id.rb_cart);
		rg.setOnCheckedChangeListener(mOnChangeListener);
		Fragment f = new CartActivity();
		
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content, f).commitAllowingStateLoss();
		currentFragment = f;
		// An intent carrying the CheckBillActivity key closes the registered CheckBillActivity;
		// any other new intent marks PointMealActivity as running.
		if (intent.hasExtra(CheckBillActivity.class.getName())) {
			mCheckBillActivity.finish();
			removeCheckBillActivity();
		} else {
			isPointMealActivityStart = true;
		}
	}

	public void resumeStoreFragment() {
		// Acts only when a store list exists and is not already on screen.
		if (storeFragment != null && currentFragment != storeFragment) {
			getSupportFragmentManager().beginTransaction()
					.remove(currentFragment).attach(storeFragment).commit();
			currentFragment = storeFragment;
		}
	}

	public void setPointMealActivityStart() {
		this.isPointMealActivityStart = true;
	}

	public void setPointMealActivityFinish() {
		this.isPointMealActivityStart = false;
	}

	public void savePointMealActivity(PointMealActivity pointMealActivity,
			Store store) {
		mPointMealActivity = pointMealActivity;
		this.store = store;
	}

	public void removePointMaelActivity() {
		mPointMealActivity = null;
		store = null;
		isPointMealActivityStart = false;
	}

	public void finishStoresFragment() {
		currentFragment = new ReservationActivity();
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content, currentFragment).commit();
		storeFragment = null;
	}

	public void saveCheckBillActivity(CheckBillActivity checkBillActivity) {
		mCheckBillActivity = checkBillActivity;
	}

	public void removeCheckBillActivity() {
		mCheckBillActivity = null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == CheckOrderActivity.RESULT_PAY_SUCCESS) {
			// After a successful payment it switches to the orders tab without firing the
			// listener, the same pattern as onNewIntent.
			rg.setOnCheckedChangeListener(null);
			rg.check(R.id.rb_order);
			currentFragment = new OrderActivity();
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.content, currentFragment).commitAllowingStateLoss();
			rg.setOnCheckedChangeListener(mOnChangeListener);
		}
	}

	public void setFragment(Fragment fragment) {
		setCurrentFragment(fragment);
	}
	
	
	private void changePartAfterWhile(final Runnable runable) {
		// Runs the runnable on the UI thread after 500 ms, using a new Timer on each call.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
            public void run() {
				runOnUiThread(runable);
			}
		}, 500);
	}
	
	/**
	 * Runs the same server level check as MoreActivity's version task but stays silent on failure
	 * or a match.
	 */
	class GetCurrentLevelTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			String level = null;
			try {
				level = TakeAway.getInstance(getApplicationContext())
						.getCurrentSoftLevel();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return level;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A null result from a failed fetch is ignored; only a differing level shows the
			// update dialog.
			if (result != null) {
				String version = SharedPreferenceUtils
						.getSoftLevel(WelraDorActivity.this);
				if (!version.equals(result)) {
					DialogUtils.buildUpdateDialog(WelraDorActivity.this);
				}
			}
		}

	}
}
