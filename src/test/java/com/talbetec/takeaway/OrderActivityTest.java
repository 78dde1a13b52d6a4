/*
 * Tests of the orders tab against the test server. Each test logs in and places orders through the
 * API, then opens the tab and reads rows through row. Between steps the tests change the server's
 * order status to make the list show each state. Every order takes two list positions, a code row
 * and then a detail row, and the adapter has one more item besides. That is why counts subtract
 * one and detail rows sit at odd positions.
 */
package com.talbetec.takeaway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.telvinor.api.TakeAway;
import com.telvinor.domain.Comment;
import com.telvinor.domain.Dishes;
import com.telvinor.domain.Store;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The orders tab: today's and history lists, confirm receipt, comment through ScoreActivity. */
public class OrderActivityTest extends ServerTestCase {

	/** Logs the seeded customer in through the app's API, as the login screen does. */
	static TakeAway login() throws Exception {
		TakeAway api = TakeAway.getInstance(RuntimeEnvironment.getApplication());
		api.login(api.userLogin("demo@example.com", "123456"));
		return api;
	}

	static Dishes dish(String name, int id, float price, int count) {
		// The fourth constructor argument is always 1 here; the ordered count comes from setCount.
		Dishes d = new Dishes(name, id, price, 1);
		d.setCount(count);
		return d;
	}

	/** Places an order of store 1 to building 101 through the app's TakeAway.order. */
	static void order(TakeAway api, Map<String, Float> discounts, Dishes... dishes) throws Exception {
		Map<Store, List<Dishes>> products = new LinkedHashMap<Store, List<Dishes>>();
		// The single entry pairs store 1, found for building 101, with its dishes.
		products.put(api.searchStore(1, 101), Arrays.asList(dishes));
		// The test treats an empty result from order as a successful order.
		assertTrue(api.order(1, "张", "13800000000", 101, "3号楼502室", 0, "M", products, discounts, "token").isEmpty());
	}

	static void order(TakeAway api) throws Exception {
		// The default order is two of dish 1001 at 22.00 and one rice at 2.00, which is 3 portions
		// and 46.00. The list shows 51.00 for it, the same 5.00 delivery fee the menu adds.
		order(api, new HashMap<String, Float>(), dish("宫保鸡丁", 1001, 22f, 2), dish("米饭", 1011, 2f, 1));
	}

	/**
	 * Starts the main screen and opens the orders tab. The tab is clicked before the screen first
	 * shows, so the reservation tab never resumes: its location task waits 10 s, in line here.
	 */
	static WelraDorActivity ordersTab() {
		ActivityController<WelraDorActivity> controller = Robolectric.buildActivity(WelraDorActivity.class).create();
		controller.get().findViewById(R.id.rb_order).performClick();
		// The rest of the lifecycle runs only after the tab switch, so the orders tab is the one
		// that comes up.
		WelraDorActivity main = controller.start().postCreate(null).resume().visible().get();
		idle();
		return main;
	}

	/** The row at an adapter position of the list, scrolled into view when it is not shown. */
	static View row(ListView lv, int position) {
		// Only positions on screen have child views, so a position outside them is scrolled to
		// first. For example, with position 7 and first visible position 5, the row is child 2.
		if (position < lv.getFirstVisiblePosition() || position > lv.getLastVisiblePosition()) {
			lv.setSelection(position);
			idle();
		}
		return lv.getChildAt(position - lv.getFirstVisiblePosition());
	}

	@Test
	public void notLoggedInShowsLoginPicture() {
		WelraDorActivity main = ordersTab();
		View empty = main.findViewById(R.id.empty);
		assertEquals(View.VISIBLE, empty.getVisibility());
		ImageView iv = (ImageView) empty.findViewById(R.id.iv_empty);
		assertEquals(R.drawable.not_login, shadowOf(iv.getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, main.findViewById(R.id.rg_orders).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.btn_navigation_right).getVisibility());
	}

	@Test
	public void todayListsOrdersWithStateCountAndPrice() throws Exception {
		order(login());
		ListView lv = (ListView) ordersTab().findViewById(R.id.lv_orders);
		// One order gives its code row and detail row, with the one extra item left out of the
		// count.
		assertEquals(2, lv.getAdapter().getCount() - 1);
		assertTrue(text(row(lv, 0), R.id.tv_order_code).matches("订单号：\\d{12}"));
		View sub = row(lv, 1);
		assertEquals("老王家常菜", text(sub, R.id.tv_store_name));
		assertEquals("3份", text(sub, R.id.tv_count));
		assertEquals("51.00元", text(sub, R.id.tv_price_count));
		assertEquals("订单已提交", text(sub, R.id.tv_state));
		// A newly submitted order has no action, so the button is invisible but keeps its space.
		assertEquals(View.INVISIBLE, sub.findViewById(R.id.btn_comment).getVisibility());
	}

	@Test
	public void refreshReloadsTodayOrders() throws Exception {
		order(login());
		WelraDorActivity main = ordersTab();
		// The tab still shows the old state until the right navigation button reloads today's
		// orders.
		server.setOrderStatus(1, "ACCEPT");
		main.findViewById(R.id.btn_navigation_right).performClick();
		idle();
		View sub = row((ListView) main.findViewById(R.id.lv_orders), 1);
		assertEquals("商家已接单", text(sub, R.id.tv_state));
		assertEquals("确认收货", text(sub, R.id.btn_comment));
	}

	@Test
	public void historyListsOrdersAndLoadsTheNextPage() throws Exception {
		TakeAway api = login();
		// Twenty-one orders are one more than the first history page shows.
		for (int i = 0; i < 21; i++)
			order(api);
		WelraDorActivity main = ordersTab();
		main.findViewById(R.id.rb_history_orders).performClick();
		idle();
		ListView lv = (ListView) main.findViewById(R.id.lv_history_orders);
		assertEquals(View.VISIBLE, lv.getVisibility());
		// The first page holds 20 orders, which is 40 rows.
		assertEquals(40, lv.getAdapter().getCount() - 1);
		// scrolled until the last order of the page just shows at the bottom
		lv.setSelectionFromTop(39, lv.getHeight() - 10);
		idle();
		assertEquals(42, lv.getAdapter().getCount() - 1);
	}

	@Test
	public void confirmReceiptIsRecordedByTheServer() throws Exception {
		order(login());
		server.setOrderStatus(1, "SENDING");
		WelraDorActivity main = ordersTab();
		ListView lv = (ListView) main.findViewById(R.id.lv_orders);
		row(lv, 1).findViewById(R.id.btn_comment).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您确认已收到外卖了吗？", shadowOf(dialog).getMessage().toString());
		// The negative button confirms receipt in this dialog.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
		// the today list reloads from the server, which now has the receipt
		assertEquals("已确认收货", text(row(lv, 1), R.id.tv_state));
		assertEquals(View.INVISIBLE, row(lv, 1).findViewById(R.id.btn_comment).getVisibility());
	}

	@Test
	public void commentSendsScoresAndShowsCommented() throws Exception {
		TakeAway api = login();
		order(api);
		server.setOrderStatus(1, "BOTH_CONFIRMED");
		WelraDorActivity main = ordersTab();
		ListView lv = (ListView) main.findViewById(R.id.lv_orders);
		assertEquals("已完成", text(row(lv, 1), R.id.tv_state));
		Button comment = (Button) row(lv, 1).findViewById(R.id.btn_comment);
		assertEquals("评价", comment.getText().toString());
		comment.performClick();
		ScoreActivity score = next(main);
		assertEquals("老王家常菜", text(score.findViewById(R.id.tv_store_name), R.id.tv_store_name));
		((RatingBar) score.findViewById(R.id.rating_speed)).setRating(5);
		((RatingBar) score.findViewById(R.id.rating_service)).setRating(4);
		((RatingBar) score.findViewById(R.id.rating_taste)).setRating(3);
		((TextView) score.findViewById(R.id.et_comment)).setText("  很好吃 ");
		score.findViewById(R.id.btn_navigation_right).performClick();
		idle();
		assertEquals("评价成功", ShadowToast.getTextOfLatestToast());
		assertTrue(score.isFinishing());
		// The result is not delivered on its own, so receiveResult hands ScoreActivity's result
		// back to the main screen as a return would.
		shadowOf(main).receiveResult(score.getIntent(), shadowOf(score).getResultCode(), shadowOf(score).getResultIntent());
		idle();
		comment = (Button) row(lv, 1).findViewById(R.id.btn_comment);
		assertEquals("已评价", comment.getText().toString());
		assertFalse(comment.isEnabled());
		Comment c = api.getComments(1, 0, 20).get(0);
		assertEquals("很好吃", c.getContent());
		// The scores are read as speed, taste, service, so 5, 3, 4 match the bars set above. The
		// comment comes back trimmed.
		assertEquals(Arrays.asList(5, 3, 4), Arrays.asList(c.getSpeedScore(), c.getTasteScore(), c.getServiceScore()));
	}

	// ------------------------------------------------------------ rules and error paths

	@Test
	public void eachServerStateShowsItsTextAndButton() throws Exception {
		TakeAway api = login();
		// Order i + 1 gets states[i], so the last order placed is the refused one.
		String[] states = { "NEW", "ACCEPT", "BUSINESS_CONFIRMED", "CUSTOMER_CONFIRMED", "REFUSED" };
		for (int i = 0; i < states.length; i++) {
			order(api);
			server.setOrderStatus(i + 1, states[i]);
		}
		ListView lv = (ListView) ordersTab().findViewById(R.id.lv_orders);
		// newest first: REFUSED, CUSTOMER_CONFIRMED, BUSINESS_CONFIRMED, ACCEPT, NEW
		String[] texts = { "订餐失败", "已确认收货", "商家已确认", "商家已接单", "订单已提交" };
		// Only ACCEPT and BUSINESS_CONFIRMED show a button, which is confirm receipt.
		boolean[] button = { false, false, true, true, false };
		for (int i = 0; i < texts.length; i++) {
			// Detail rows sit at positions 1, 3, 5 and so on, newest first, so position 1 holds
			// order 5.
			View sub = row(lv, 2 * i + 1);
			assertEquals(texts[i], text(sub, R.id.tv_state));
			assertEquals(button[i], sub.findViewById(R.id.btn_comment).getVisibility() == View.VISIBLE);
		}
	}

	@Test
	public void noOrdersShowsTheNoOrderPictures() throws Exception {
		login();
		WelraDorActivity main = ordersTab();
		ImageView iv = (ImageView) main.findViewById(R.id.iv_empty);
		assertEquals(View.VISIBLE, main.findViewById(R.id.empty).getVisibility());
		// The today and history lists show different pictures in the same empty view.
		assertEquals(R.drawable.today_no_order, shadowOf(iv.getDrawable()).getCreatedFromResId());
		main.findViewById(R.id.rb_history_orders).performClick();
		idle();
		assertEquals(View.VISIBLE, main.findViewById(R.id.empty).getVisibility());
		assertEquals(R.drawable.history_no_order, shadowOf(iv.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void confirmInHistoryOfBusinessConfirmedOffersComment() throws Exception {
		order(login());
		server.setOrderStatus(1, "BUSINESS_CONFIRMED");
		WelraDorActivity main = ordersTab();
		main.findViewById(R.id.rb_history_orders).performClick();
		idle();
		ListView lv = (ListView) main.findViewById(R.id.lv_history_orders);
		row(lv, 1).findViewById(R.id.btn_comment).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		// Confirming an order the business already confirmed makes it finished, and the button
		// then offers a comment.
		assertEquals("已完成", text(row(lv, 1), R.id.tv_state));
		assertEquals("评价", text(row(lv, 1), R.id.btn_comment));
	}

	@Test
	public void confirmRefusedByTheServerShowsItsMessage() throws Exception {
		order(login());
		server.setOrderStatus(1, "ACCEPT");
		ListView lv = (ListView) ordersTab().findViewById(R.id.lv_orders);
		// The status changes after the list has loaded, so the row still shows ACCEPT with its
		// confirm button, while the server now refuses the confirmation.
		server.setOrderStatus(1, "REFUSED");
		row(lv, 1).findViewById(R.id.btn_comment).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals("订单不可确认", ShadowToast.getTextOfLatestToast());
		// A refused confirmation leaves the row's state as it was.
		assertEquals("商家已接单", text(row(lv, 1), R.id.tv_state));
	}

	@Test
	public void commentWithoutAllScoresIsNotSent() throws Exception {
		TakeAway api = login();
		order(api);
		server.setOrderStatus(1, "BOTH_CONFIRMED");
		WelraDorActivity main = ordersTab();
		row((ListView) main.findViewById(R.id.lv_orders), 1).findViewById(R.id.btn_comment).performClick();
		ScoreActivity score = next(main);
		((RatingBar) score.findViewById(R.id.rating_speed)).setRating(5);
		((RatingBar) score.findViewById(R.id.rating_taste)).setRating(5);
		// Only two of the three bars have a rating when sending.
		score.findViewById(R.id.btn_navigation_right).performClick();
		idle();
		assertEquals("请为商家打分", ShadowToast.getTextOfLatestToast());
		assertFalse(score.isFinishing());
		// The count is still 3, so no comment reached the server.
		assertEquals(3, api.getComments(1, 0, 20).size());
	}

	@Test
	public void rowOfACommentedOrderReusedForAnotherOrderStillConfirms() throws Exception {
		TakeAway api = login();
		order(api);
		order(api);
		server.setOrderStatus(1, "BOTH_CONFIRMED");
		server.setOrderStatus(2, "SENDING");
		WelraDorActivity main = ordersTab();
		ListView lv = (ListView) main.findViewById(R.id.lv_orders);
		// Newest first: order 2 takes positions 0 and 1, so position 3 is the detail row of order
		// 1, the confirmed one.
		row(lv, 3).findViewById(R.id.btn_comment).performClick();
		ScoreActivity score = next(main);
		// The result is the one ScoreActivity gives on success, naming order 1.
		shadowOf(main).receiveResult(score.getIntent(), ScoreActivity.RESULT_COMMONT_SUCCESS, new Intent().putExtra(ScoreActivity.RESULT_PARAM_ORDERID, 1));
		idle();
		View commented = row(lv, 3);
		assertFalse(commented.findViewById(R.id.btn_comment).isEnabled());
		// the list hands the commented order's row view to the other order's row
		Button reused = (Button) lv.getAdapter().getView(1, commented, lv).findViewById(R.id.btn_comment);
		assertEquals("确认收货", reused.getText().toString());
		assertTrue(reused.isEnabled());
	}

}
