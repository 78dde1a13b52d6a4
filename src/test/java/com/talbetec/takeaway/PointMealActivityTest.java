/*
 * Checks the store menu screen, reached the way a user reaches it. startMain saves a building and
 * opens the main screen's store list, openMenu clicks a store there and builds the menu from the
 * intent that click started, and rows reads back what a list's rows display. The tests cover the
 * category and dish lists, the folding store announcement, stores that take no orders, the
 * phone-order button and the cart button. The three helpers are static so other tests can reuse
 * them, and each step that may post work is followed by idle().
 */
package com.talbetec.takeaway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.talbetec.takeaway.db.CartDao;
import com.talbetec.takeaway.handler.MainHandler;
import com.talbetec.takeaway.utils.SharedPreferenceUtils;
import com.telvinor.domain.Dishes;
import com.telvinor.domain.Store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class PointMealActivityTest extends ServerTestCase {

	/** The main screen with the building saved, showing its store list as the reservation's start does. */
	static ActivityController<WelraDorActivity> startMain(int buildingId, String buildingName) {
		// MainHandler keeps the first main screen it was given; drop one of an earlier start in this test.
		if (MainHandler.getInstance() != null) {
			MainHandler.getInstance().uninstall();
		}
		// The building is saved before the main screen is built, so the store list it opens
		// belongs to that building.
		SharedPreferenceUtils.setBuilding(RuntimeEnvironment.getApplication(), buildingId, buildingName);
		ActivityController<WelraDorActivity> main = Robolectric.buildActivity(WelraDorActivity.class).setup();
		idle();
		// startStoresActivity uses the MainHandler that building the main screen installed. The
		// idle() calls let the screen and then its store list load before anything reads them.
		MainHandler.getInstance().startStoresActivity();
		idle();
		return main;
	}

	/** Picks the store in the main screen's store list and opens the menu it starts. */
	static ActivityController<PointMealActivity> openMenu(WelraDorActivity main, int storeId) {
		ListView stores = (ListView) main.findViewById(R.id.lv_stores);
		// Every row is scanned and each matching one is clicked. If no store matches, nothing is
		// started and the intent read below is null.
		for (int i = 0; i < stores.getCount(); i++) {
			Store s = (Store) stores.getItemAtPosition(i);
			if (s != null && s.getId() == storeId) {
				stores.performItemClick(null, i, i);
			}
		}
		// In Robolectric the click only records an intent, so the menu is built from that intent
		// here.
		Intent in = shadowOf(main).getNextStartedActivity();
		ActivityController<PointMealActivity> menu = Robolectric.buildActivity(PointMealActivity.class, in).setup();
		idle();
		return menu;
	}

	/** The texts that the list's rows show in the view of the given id. */
	static List<String> rows(ListView list, int id) {
		List<String> texts = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Header and footer rows carry no dish view, so they are skipped.
			if (adapter.getItemViewType(i) != ListView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER) {
				// getView with no view to reuse inflates a fresh row, so each text comes from the
				// adapter's data rather than from rows already on screen.
				texts.add(text(adapter.getView(i, null, list), id));
			}
		}
		return texts;
	}

	@Test
	public void menuShowsCategoriesDishesAndFoldingAnnouncement() {
		PointMealActivity menu = openMenu(startMain(101, "创业大厦").get(), 1).get();
		View root = menu.getWindow().getDecorView();
		ListView cates = (ListView) menu.findViewById(R.id.lv_cate);
		ListView dishes = (ListView) menu.findViewById(R.id.lv_menu);

		assertEquals("老王家常菜", text(root, R.id.tv_navigation_title));
		assertEquals(Arrays.asList("热菜", "主食", "汤"), rows(cates, R.id.tv_cate));
		assertEquals(Arrays.asList("宫保鸡丁", "鱼香肉丝", "麻婆豆腐"), rows(dishes, R.id.tv_name));
		// Clicks the second category (position 1). The dish list then shows only that category's
		// dishes and prices.
		cates.performItemClick(null, 1, 12);
		assertEquals(Arrays.asList("米饭", "蛋炒饭"), rows(dishes, R.id.tv_name));
		assertEquals(Arrays.asList("2.00元", "12.50元"), rows(dishes, R.id.tv_price));

		TextView ann = (TextView) menu.findViewById(R.id.tv_store_announcement);
		assertEquals("20.00元起送,配送费5.00元\r\n满30减5\r\n满60减12", ann.getText().toString());
		// The announcement has three lines but shows one. A click on the fold box lifts the limit
		// to Integer.MAX_VALUE, and a second click folds it back to one line.
		assertEquals(1, ann.getMaxLines());
		menu.findViewById(R.id.cb_ann).performClick();
		assertEquals(Integer.MAX_VALUE, ann.getMaxLines());
		menu.findViewById(R.id.cb_ann).performClick();
		assertEquals(1, ann.getMaxLines());
		// Nothing is in the cart yet, so the count and the total start at zero.
		assertEquals("0 份", text(root, R.id.tv_count));
		assertEquals("0.00元", text(root, R.id.tv_totle_price));
	}

	@Test
	public void storeNotOpenOrWithoutNetOrderShowsItsStateAndTakesNoDish() {
		PointMealActivity closed = openMenu(startMain(101, "创业大厦").get(), 3).get();
		assertEquals(View.VISIBLE, closed.findViewById(R.id.linear_state).getVisibility());
		// Store 3 at building 101 takes no orders. Its state bar is visible, and a click on a dish
		// starts nothing.
		assertEquals(closed.getString(R.string.not_support_order), text(closed.findViewById(R.id.show_state), R.id.tv_speek));
		((ListView) closed.findViewById(R.id.lv_menu)).performItemClick(null, 0, 3001);
		idle();
		assertNull(shadowOf(closed).getNextStartedActivity());

		// A fresh startMain is needed because store 4 is listed under building 102. For that store
		// the price area is hidden as well.
		PointMealActivity noNet = openMenu(startMain(102, "科技园A座").get(), 4).get();
		assertEquals(noNet.getString(R.string.not_support_net_order), text(noNet.findViewById(R.id.show_state), R.id.tv_speek));
		assertEquals(View.GONE, noNet.findViewById(R.id.price).getVisibility());
		((ListView) noNet.findViewById(R.id.lv_menu)).performItemClick(null, 0, 4001);
		idle();
		assertNull(shadowOf(noNet).getNextStartedActivity());
	}

	@Test
	public void callOrderRecordsTheCallAndOpensTheDialer() throws InterruptedException {
		PointMealActivity menu = openMenu(startMain(101, "创业大厦").get(), 1).get();
		menu.findViewById(R.id.btn_order_call).performClick();

		// ACTION_DIAL only shows the number in the dialer; it does not place the call.
		Intent dial = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:010-62000001", dial.getDataString());
		String call = SharedPreferenceUtils.getMobileToken(menu) + " -> store 1";
		// The server records the call from another thread, so the loop polls for up to 50 × 100 ms
		// (five seconds) before the whole list is compared. Each record pairs the device's mobile
		// token with the store.
		for (int i = 0; i < 50 && !server.recordedCalls().contains(call); i++) {
			Thread.sleep(100);
		}
		assertEquals(Arrays.asList(call), server.recordedCalls());
	}

	@Test
	public void cartButtonSaysEmptyOrShowsTheCartTab() {
		ActivityController<WelraDorActivity> main = startMain(101, "创业大厦");
		ActivityController<PointMealActivity> controller = openMenu(main.get(), 1);
		PointMealActivity menu = controller.get();
		menu.findViewById(R.id.btn_cart).performClick();
		// With an empty cart the button only shows a toast and starts nothing.
		assertEquals(menu.getString(R.string.cart_is_empty), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(menu).getNextStartedActivity());

		Store store = (Store) menu.getIntent().getSerializableExtra(PointMealActivity.PARAM_STORE);
		// Saves the list's first dish straight into the cart, bypassing the screen.
		CartDao.save(db(), (Dishes) ((ListView) menu.findViewById(R.id.lv_menu)).getItemAtPosition(0), store);
		// The badge only shows 1 after a pause and resume, so the count is read when the screen
		// resumes.
		controller.pause().resume();
		assertEquals("1", text(menu.getWindow().getDecorView(), R.id.tv_cart_count));
		menu.findViewById(R.id.btn_cart).performClick();
		Intent in = shadowOf(menu).getNextStartedActivity();
		assertEquals(WelraDorActivity.class.getName(), in.getComponent().getClassName());
		// The intent goes to the main screen that is already open instead of building a new one.
		// It must switch that screen to the cart tab and show the cart fragment.
		main.newIntent(in);
		idle();
		assertTrue(((RadioButton) main.get().findViewById(R.id.rb_cart)).isChecked());
		Fragment shown = main.get().getSupportFragmentManager().findFragmentById(R.id.content);
		assertTrue(shown instanceof CartActivity);
	}

	@Test
	public void announcementNamesAMinimumCountAndFoldsOnlyMoreThanOneLine() {
		WelraDorActivity main = startMain(102, "科技园A座").get();
		PointMealActivity byCount = openMenu(main, 2).get();
		// Store 2 sets a minimum count rather than a minimum amount. Its announcement has two
		// lines, so the fold box stays visible.
		assertEquals("2份起送,配送费3.00元\r\n满50减10", text(byCount.getWindow().getDecorView(), R.id.tv_store_announcement));
		assertEquals(View.VISIBLE, byCount.findViewById(R.id.cb_ann).getVisibility());

		PointMealActivity oneLine = openMenu(main, 4).get();
		assertEquals("40.00元起送,配送费0.00元", text(oneLine.getWindow().getDecorView(), R.id.tv_store_announcement));
		// A one-line announcement has nothing to fold, so the box is gone.
		assertEquals(View.GONE, oneLine.findViewById(R.id.cb_ann).getVisibility());
	}
}
