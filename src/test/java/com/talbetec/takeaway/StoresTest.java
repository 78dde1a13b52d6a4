/*
 * Checks the store list that the main screen's start button opens for a building saved in
 * preferences. The list is checked row by row with its counts and backgrounds, rows open the menu,
 * and Back returns to the reservation screen. The screening screen is driven through its check
 * boxes and the tag and order-mode pickers, with each child's result handed back to its parent by
 * hand. The keyword changes are checked to reload stores from the server.
 */
package com.talbetec.takeaway;

import static com.talbetec.takeaway.ReservationTest.atHour;
import static com.talbetec.takeaway.ReservationTest.click;
import static com.talbetec.takeaway.ReservationTest.startMain;
import static com.talbetec.takeaway.ReservationTest.storeNames;
import static com.talbetec.takeaway.ReservationTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.talbetec.takeaway.utils.SharedPreferenceUtils;
import com.telvinor.domain.Common;
import com.telvinor.domain.Store;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The store list that start opens on the main screen, its screening and tag choice. */
public class StoresTest extends ServerTestCase {

	@After
	public void closeMain() {
		// The two screening flags are static fields and outlive the activity, so they go back to
		// false for the next test.
		ReservationTest.closeMainScreen();
		ScreeningActivity.orderByCanOrder = false;
		ScreeningActivity.orderByHasDiscount = false;
	}

	/** The main screen with the store list of the building chosen on an earlier start. */
	private static WelraDorActivity storesOf(int buildingId, String buildingName) {
		// Saving the building first makes the main screen open as if that building had been chosen
		// on an earlier start.
		SharedPreferenceUtils.setBuilding(RuntimeEnvironment.getApplication(), buildingId, buildingName);
		WelraDorActivity main = startMain();
		click(main, R.id.btn_start);
		return main;
	}

	/** Hands the result {@code child} finished with back to {@code parent}, as the system does. */
	private static void returnResult(Activity parent, Activity child) {
		// Robolectric finds the request code by the intent the parent started. child.getIntent()
		// is that intent only because next() built the child with it.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
		idle();
	}

	private static void clickRow(Activity screen, int listId, int position) {
		// This calls the list's item-click listener as a tap would. idle() then runs whatever the
		// click posted.
		shadowOf((ListView) screen.findViewById(listId)).performItemClick(position);
		idle();
	}

	/** The check box of a screening row (the screen renumbers the boxes' ids). */
	private static CheckBox checkBox(Activity screening, int rowId) {
		return (CheckBox) ((ViewGroup) screening.findViewById(rowId)).getChildAt(1);
	}

	@Test
	public void storeListShowsStoresAndOpensMenuAndBackReturnsToReservation() {
		WelraDorActivity main = storesOf(101, "创业大厦");
		ListView list = (ListView) main.findViewById(R.id.lv_stores);
		// The ListView has not been laid out in the test, so populateItems creates its rows from
		// the adapter before getChildAt can return them.
		shadowOf(list).populateItems();
		View open = list.getChildAt(0);
		assertEquals("老王家常菜", text(open, R.id.tv_store_name));
		assertEquals("送餐费5.00元", text(open, R.id.tv_send_price));
		assertEquals("起送条件：满20.00元起送", text(open, R.id.tv_start_send_info));
		assertEquals("送餐时间：00:00-23:59", text(open, R.id.tv_send_time));
		assertEquals("准时完成率：96%", text(open, R.id.tv_complete_percent));
		assertEquals("满30减5", text(open, R.id.tv_store_coupon));
		assertEquals("中餐 快餐", text(open, R.id.tv_store_cate));
		assertEquals(2, ((ViewGroup) open.findViewById(R.id.linear_promise)).getChildCount());
		assertEquals(R.drawable.store_item_bg, shadowOf(open.getBackground()).getCreatedFromResId());
		// The third store, which cannot take orders now, gets the unusable background instead of
		// store_item_bg.
		View closed = list.getChildAt(2);
		assertEquals("粤味茶餐厅", text(closed, R.id.tv_store_name));
		assertEquals(R.drawable.store_item_unuseable, shadowOf(closed.getBackground()).getCreatedFromResId());
		assertEquals("共找到3家商家", text(main.findViewById(R.id.show_tag), R.id.tv_speek));

		clickRow(main, R.id.lv_stores, 0);
		Intent menu = shadowOf(main).getNextStartedActivity();
		assertEquals(PointMealActivity.class.getName(), menu.getComponent().getClassName());
		assertEquals(1, ((Store) menu.getSerializableExtra(PointMealActivity.PARAM_STORE)).getId());

		click(main, R.id.btn_navigation_left);
		assertNull(main.findViewById(R.id.lv_stores));
		assertEquals("创业大厦", text(main.findViewById(R.id.content), R.id.et_location));
	}

	@Test
	public void screeningByFlagsOrderModeAndServerTagReScreensList() {
		// The counts below depend on which stores take orders at the hour set here.
		atHour(12);
		WelraDorActivity main = storesOf(103, "科技园B座");
		assertEquals("老王家常菜 粤味茶餐厅 披萨工坊", storeNames(main));
		click(main, R.id.btn_navigation_right);
		ScreeningActivity screening = next(main);

		checkBox(screening, R.id.view_order).performClick();
		// From the three stores, keeping those that can order leaves 2, and keeping only those
		// with a discount too leaves 1.
		assertEquals("共找到2家商家", text(screening.getWindow().getDecorView(), R.id.tv_attention));
		checkBox(screening, R.id.view_discount).performClick();
		assertEquals("共找到1家商家", text(screening.getWindow().getDecorView(), R.id.tv_attention));

		click(screening, R.id.view_price);
		TagsActivity orderModes = next(screening);
		// Row 1 picks the low-to-high price order. Its id, 1, is checked in preferences at the
		// end.
		clickRow(orderModes, R.id.lv_tags, 1);
		returnResult(screening, orderModes);
		assertEquals("排序方式(价格由低到高)", text(screening.findViewById(R.id.view_price), R.id.tv_more_name));

		click(screening, R.id.view_tags);
		TagsActivity tags = next(screening);
		ListView tagList = (ListView) tags.findViewById(R.id.lv_tags);
		// Footer rows are taken off the adapter count, which leaves only the 7 tags.
		assertEquals(7, tagList.getAdapter().getCount() - tagList.getFooterViewsCount());
		assertEquals("快餐", ((Common) tagList.getAdapter().getItem(3)).getName());
		// Row 3 is the 快餐 tag, whose id 3 is then saved as the chosen tag.
		clickRow(tags, R.id.lv_tags, 3);
		returnResult(screening, tags);
		assertEquals("选择分类(快餐)", text(screening.findViewById(R.id.view_tags), R.id.tv_more_name));

		click(screening, R.id.btn_navigation_right);
		// Confirming returns the screening's result to the main screen, which re-screens its list
		// down to the one store left.
		returnResult(main, screening);
		assertEquals("老王家常菜", storeNames(main));
		assertEquals(3, SharedPreferenceUtils.getTag(main).getId());
		assertEquals(1, SharedPreferenceUtils.getOrderMode(main).getId());
	}

	@Test
	public void changedKeywordReloadsStoresFromServerAndKeepsScreeningWhenNoneFound() {
		WelraDorActivity main = storesOf(101, "创业大厦");
		click(main, R.id.btn_navigation_right);
		ScreeningActivity screening = next(main);
		((TextView) screening.findViewById(R.id.et_keyword)).setText("川");
		// Changing the keyword warns that the stores will be reloaded, instead of showing a count.
		assertEquals(main.getString(R.string.keyword_changed), text(screening.getWindow().getDecorView(), R.id.tv_attention));
		click(screening, R.id.btn_navigation_right);
		returnResult(main, screening);
		// Of the stores for building 101, only 川香小馆 matches "川".
		assertEquals("川香小馆", storeNames(main));
		assertEquals("川", SharedPreferenceUtils.getStoreKeyWords(main));

		click(main, R.id.btn_navigation_right);
		screening = next(main);
		((TextView) screening.findViewById(R.id.et_keyword)).setText("火锅");
		click(screening, R.id.btn_navigation_right);
		returnResult(main, screening);
		// "火锅" matches nothing. The list empties but the screening button stays visible, so a new
		// keyword can still be tried.
		assertEquals("", storeNames(main));
		assertEquals(main.getString(R.string.no_business), text(main.findViewById(R.id.show_tag), R.id.tv_speek));
		assertEquals(View.VISIBLE, main.findViewById(R.id.btn_navigation_right).getVisibility());
	}
}
