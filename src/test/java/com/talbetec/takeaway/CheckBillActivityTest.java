/*
 * Checks the order detail screen (`CheckBillActivity`) under Robolectric against the test server.
 * It is reached in one of two ways. `detail` places an order through `OrderActivityTest` helpers
 * and taps its row in the orders tab. `bill` builds the screen's intent directly with a store 1
 * order, contact data and discount texts. Tests then read the header and rows of the bill list,
 * press call, store menu or order again, or pick a delivery time on the wheel and submit. Server
 * state such as an order's status or recorded calls is set or read through `server`.
 */
package com.talbetec.takeaway;

import static com.talbetec.takeaway.OrderActivityTest.dish;
import static com.talbetec.takeaway.OrderActivityTest.login;
import static com.talbetec.takeaway.OrderActivityTest.order;
import static com.talbetec.takeaway.OrderActivityTest.ordersTab;
import static com.talbetec.takeaway.OrderActivityTest.row;
import static com.talbetec.takeaway.OrderActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.talbetec.takeaway.db.CartDao;
import com.talbetec.takeaway.utils.SharedPreferenceUtils;
import com.telvinor.api.TakeAway;
import com.telvinor.domain.Building;
import com.telvinor.domain.CartDiscountInfo;
import com.telvinor.domain.DiscountInfo;
import com.telvinor.domain.Dishes;
import com.telvinor.domain.Order;
import com.telvinor.domain.Store;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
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

/** The order detail opened from the orders tab: contact, dishes, call, store menu, order again. */
public class CheckBillActivityTest extends ServerTestCase {
	private WelraDorActivity main;

	/** Opens the detail of the first sub-order of today's orders. */
	private CheckBillActivity detail() {
		// Row 0 of the orders list is not an order, so position 1 is the first sub-order; the
		// click starts the detail screen.
		main = ordersTab();
		ListView lv = (ListView) main.findViewById(R.id.lv_orders);
		lv.performItemClick(row(lv, 1), 1, 0);
		return next(main);
	}

	/**
	 * The bill of 2 宫保鸡丁 of store 1 with the discount texts (5 yuan in all), handed to the page under its own
	 * key, for the logged-in customer at building 101.
	 */
	private CheckBillActivity bill(String... discounts) throws Exception {
		TakeAway api = login();
		SharedPreferenceUtils.setBuilding(RuntimeEnvironment.getApplication(), 101, "创业大厦");
		// A mobile token is set before the page opens.
		SharedPreferenceUtils.setMobileToken(RuntimeEnvironment.getApplication());
		Store store = api.searchStore(1, 101);
		LinkedHashMap<Store, List<Dishes>> orders = new LinkedHashMap<Store, List<Dishes>>();
		orders.put(store, new ArrayList<Dishes>(Arrays.asList(dish("宫保鸡丁", 1001, 22f, 2))));
		DiscountInfo info = new DiscountInfo();
		// Discount texts and the discount sum are keyed by store id 1, the id of the store in the
		// orders map.
		info.getDiscountMessages().put(1, new ArrayList<String>(Arrays.asList(discounts)));
		info.getDiscountPrices().put(1, 5f);
		Intent in = new Intent(RuntimeEnvironment.getApplication(), CheckBillActivity.class);
		// The orders map travels under the activity's class name as its key, not under a `PARAM_`
		// constant.
		in.putExtra(CheckBillActivity.class.getName(), orders);
		in.putExtra(CheckBillActivity.PARAM_RECEIVE_ADDRESS, new Building(101, "创业大厦"));
		in.putExtra(CheckBillActivity.PARAM_RECEIVE_ADDRESS_DETAIL, "3号楼502室");
		in.putExtra(CheckBillActivity.PARAM_PHONE_NUMBER, "13800000000");
		in.putExtra(CheckBillActivity.PARAM_CALL, "张");
		in.putExtra(CheckBillActivity.PARAM_SEX, "M");
		in.putExtra(CheckBillActivity.PARAM_STORE, store);
		in.putExtra(CheckBillActivity.PARAM_DISCOUNT_INFO, info);
		return Robolectric.buildActivity(CheckBillActivity.class, in).setup().get();
	}

	@Test
	public void detailShowsContactDishesFeeDiscountAndFailReason() throws Exception {
		Map<String, Float> discounts = new HashMap<String, Float>();
		discounts.put("满30减5", 5f);
		order(login(), discounts, dish("宫保鸡丁", 1001, 22f, 2));
		// The refused status and its reason appear as the error bar text "失败原因：…".
		server.setOrderStatus(1, "REFUSED", "今日食材已售完");
		CheckBillActivity bill = detail();
		assertEquals("订单详情", text(bill.findViewById(R.id.navigation), R.id.tv_navigation_title));
		assertEquals("失败原因：今日食材已售完", text(bill.findViewById(R.id.error), R.id.tv_error_msg));
		ListView lv = (ListView) bill.findViewById(R.id.lv_bill);
		View header = row(lv, 0);
		// The order code is shown as exactly 14 digits.
		assertTrue(text(header, R.id.tv_code).matches("\\d{14}"));
		assertEquals("创业大厦", text(header, R.id.tv_send_address));
		assertEquals("3号楼502室", text(header, R.id.et_detail_address));
		assertEquals("张先生", text(header, R.id.et_call));
		assertEquals("13800000000", text(header, R.id.tv_phone_num));
		assertFalse(header.findViewById(R.id.et_call).isEnabled());
		// store title: 44 - 5 + 5 fee; then the dish, the fee and the discount
		assertEquals("老王家常菜 2份 44.00元", text(row(lv, 1), R.id.tv_store_name) + " "
				+ text(row(lv, 1), R.id.tv_count) + " " + text(row(lv, 1), R.id.tv_price));
		assertEquals("宫保鸡丁 2份 44.00元", text(row(lv, 2), R.id.tv_name) + " " + text(row(lv, 2), R.id.tv_count) + " "
				+ text(row(lv, 2), R.id.tv_price));
		assertEquals("配送费 5.00元", text(row(lv, 3), R.id.tv_name) + " " + text(row(lv, 3), R.id.tv_price));
		assertEquals("满30减5 5.00元", text(row(lv, 4), R.id.tv_name) + " " + text(row(lv, 4), R.id.tv_price));
		assertEquals(View.VISIBLE, bill.findViewById(R.id.linear_function).getVisibility());
	}

	@Test
	public void callStoreIsRecordedAndOpensTheDialer() throws Exception {
		order(login());
		CheckBillActivity bill = detail();
		bill.findViewById(R.id.btn_phone).performClick();
		Intent dial = shadowOf(bill).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:010-62000001", dial.getDataString());
		// recordCall posts from a thread of its own
		for (int i = 0; i < 100 && server.recordedCalls().isEmpty(); i++)
			Thread.sleep(50);
		assertEquals(SharedPreferenceUtils.getMobileToken(bill) + " -> store 1", server.recordedCalls().get(0));
	}

	@Test
	public void openMenuFromAnotherBuildingAsksToClearTheCart() throws Exception {
		TakeAway api = login();
		order(api);
		SharedPreferenceUtils.setBuilding(RuntimeEnvironment.getApplication(), 102, "科技园A座");
		Store store = api.searchStore(1, 102);
		// The cart holds a dish of store 1 as found for building 102, while the order to be
		// reopened was placed at 101.
		CartDao.saveDishes(db(), dish("米饭", 1011, 2f, 1), store);
		CheckBillActivity bill = detail();
		bill.findViewById(R.id.btn_business_detail).performClick();
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("购物车中有原地址商家的菜品，更换地址将清空购物车，是否继续？", shadowOf(dialog).getMessage().toString());
		// `peek` checks that nothing has started yet without taking the intent off the queue.
		assertNull(shadowOf(bill).peekNextStartedActivity());
		// Confirming clears the cart, moves the saved building back to the order's 101 and then
		// opens the store's menu.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(CartDao.hasDishes(db()));
		assertEquals(101, SharedPreferenceUtils.getDetailAddress(bill).getBuilding().getId());
		PointMealActivity menu = next(bill);
		idle();
		assertEquals("老王家常菜", text(menu.findViewById(R.id.navigation), R.id.tv_navigation_title));
	}

	@Test
	public void orderAgainVerifiesAndOpensCheckout() throws Exception {
		Map<String, Float> none = new HashMap<String, Float>();
		order(login(), none, dish("宫保鸡丁", 1001, 22f, 2));
		CheckBillActivity bill = detail();
		bill.findViewById(R.id.btn_pay_again).performClick();
		idle();
		Intent checkout = ((CheckOrderActivity) next(bill)).getIntent();
		// Checkout gets the reordered dishes under the same class-name key.
		assertTrue(checkout.hasExtra(CheckBillActivity.class.getName()));
		assertEquals("3号楼502室", checkout.getStringExtra(CheckBillActivity.PARAM_RECEIVE_ADDRESS_DETAIL));
		// the server's verification offers 满30减5 for 44 yuan
		CartDiscountInfo info = (CartDiscountInfo) checkout.getSerializableExtra(CheckBillActivity.PARAM_DISCOUNT_INFO);
		assertEquals(Float.valueOf(5f), info.getDiscountMessages().get(1).get("满30减5"));
	}

	@Test
	public void orderAgainLeftWhileVerifyingGoesOnWhenTheDetailShowsAgain() throws Exception {
		order(login());
		main = ordersTab();
		ListView lv = (ListView) main.findViewById(R.id.lv_orders);
		lv.performItemClick(row(lv, 1), 1, 0);
		// Built by hand from the started intent so the test holds the controller and can pause the
		// detail screen.
		ActivityController<CheckBillActivity> c = Robolectric.buildActivity(CheckBillActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		c.get().findViewById(R.id.btn_pay_again).performClick();
		// Paused before `idle`, so the verification answer arrives while the screen is not in
		// front and must not start checkout yet.
		c.pause();
		idle();
		assertNull(shadowOf(c.get()).getNextStartedActivity());
		// On resume the pending result is used and checkout starts.
		c.resume();
		idle();
		assertEquals(CheckOrderActivity.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void commitSendsTheChosenTimeAndTheDiscount() throws Exception {
		CheckBillActivity bill = bill("满30减5");
		View header = row((ListView) bill.findViewById(R.id.lv_bill), 0);
		header.findViewById(R.id.tv_receive_time).performClick();
		idle();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		View wheel = popup.getContentView().findViewById(R.id.wv_hours);
		// 12:00 and 40 minutes give 12:45 first; the tap turns the wheel two rows on
		CheckOrderActivityTest.tap(wheel, wheel.getHeight() - 2);
		popup.getContentView().findViewById(R.id.btn_confirm).performClick();
		// 12:45 is the first slot; two rows on, at 15-minute steps, is 13:15.
		assertEquals("13:15", text(header, R.id.tv_receive_time));
		bill.findViewById(R.id.btn_navigation_right).performClick();
		idle();
		assertEquals("下单成功", ShadowToast.getTextOfLatestToast());
		Order o = TakeAway.getInstance(bill).getTodayOrders(1).get(0).getSubOrderDetails().get(0);
		assertEquals("13:15", new SimpleDateFormat("HH:mm").format(o.getReceiveDate()));
		// 44 - 5 + the fee of 5
		assertEquals(44f, o.getPrice(), 0.001f);
	}

	@Test
	public void twoDiscountTextsShareTheDiscountRow() throws Exception {
		ListView lv = (ListView) bill("满30减5", "新客立减").findViewById(R.id.lv_bill);
		// Several discount texts of one store share a single row, joined by "\r\n", with the
		// store's one discount sum beside them.
		assertEquals("满30减5\r\n新客立减 5.00元", text(row(lv, 4), R.id.tv_name) + " " + text(row(lv, 4), R.id.tv_price));
	}

	@Test
	public void confirmingTheTimeChooserWithNoSlotLeftKeepsTheBill() throws Exception {
		// 23:40 and 40 minutes are past the store's last slot of the day
		CheckOrderActivityTest.at(23, 40);
		CheckBillActivity bill = bill("满30减5");
		row((ListView) bill.findViewById(R.id.lv_bill), 0).findViewById(R.id.tv_receive_time).performClick();
		idle();
		// With no slot left, confirming the chooser does not close the bill screen.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_confirm).performClick();
		assertFalse(bill.isFinishing());
	}

	// ------------------------------------------------------------ rules and error paths

	@Test
	public void openMenuInTheSameBuildingKeepsTheCart() throws Exception {
		TakeAway api = login();
		order(api);
		SharedPreferenceUtils.setBuilding(RuntimeEnvironment.getApplication(), 101, "创业大厦");
		CartDao.saveDishes(db(), dish("米饭", 1011, 2f, 1), api.searchStore(1, 101));
		CheckBillActivity bill = detail();
		bill.findViewById(R.id.btn_business_detail).performClick();
		idle();
		// no question asked: the menu opens at once and the cart stays
		assertEquals(PointMealActivity.class.getName(), shadowOf(bill).getNextStartedActivity().getComponent().getClassName());
		assertTrue(CartDao.hasDishes(db()));
	}
}
