/*
 * Checks checkout (`CheckOrderActivity`) as the cart's pay opens it for a logged-in customer at
 * building 101 with 宫保鸡丁 and 1002 of store 1 in the cart. The clock is controlled by replacing the
 * default time zone so that local time is a chosen hour; the delivery-time wheel and the first
 * offered slot depend on it. `openCheckout` goes through the main screen's cart tab and pay, so
 * the server's verification and discounts reach checkout as in use. `close` restores the zone and
 * destroys the main screen.
 */
package com.talbetec.takeaway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.talbetec.takeaway.db.CartDao;
import com.talbetec.takeaway.utils.SharedPreferenceUtils;
import com.telvinor.api.TakeAway;
import com.telvinor.domain.Building;
import com.telvinor.domain.DetailAddress;
import com.telvinor.domain.Dishes;
import com.telvinor.domain.Order;
import com.telvinor.domain.Store;
import com.telvinor.domain.SuperOrder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Checkout (CheckOrderActivity) reached from the cart's pay, with the delivery-time wheel and submit. */
public class CheckOrderActivityTest extends ServerTestCase {
	private TimeZone zone;
	private ActivityController<WelraDorActivity> controller;
	private WelraDorActivity main;
	private CheckOrderActivity checkout;

	@Before
	public void cartOfTheLoggedInCustomer() throws Exception {
		// a zone where it is 10:00 now, so that the stores' hours and the slots never depend on
		// the hour the tests run at
		zone = TimeZone.getDefault();
		// The offset is 10:00 minus the current UTC time of day cut to whole minutes, so local
		// time becomes 10:00 plus the seconds. At 03:25:40 UTC, for example, the offset is 6 h 35
		// min and local time is 10:00:40. After 10:00 UTC the offset is negative.
		TimeZone.setDefault(new SimpleTimeZone((int) (10 * 3600000L - System.currentTimeMillis() % 86400000L / 60000 * 60000), "10:00"));
		TakeAwayApplication app = (TakeAwayApplication) RuntimeEnvironment.getApplication();
		// The cart helpers read this static field, and `CartActivityTest`'s `@Before` does not run
		// here.
		CartActivityTest.app = app;
		DetailAddress address = new DetailAddress();
		address.setBuilding(new Building(101, "创业大厦"));
		address.setAddress("3层301室");
		// The detail address is saved before login and before filling the cart, so checkout shows
		// it as 创业大厦 and 3层301室.
		SharedPreferenceUtils.saveDetailAddress(app, address);
		CartActivityTest.login();
		CartActivityTest.addToCart("1001", "1002");
	}

	@After
	public void close() {
		TimeZone.setDefault(zone);
		if (controller != null) {
			controller.pause().stop().destroy();
		}
	}

	/** The cart tab's pay, verified by the server, opens checkout. */
	private void openCheckout() {
		// Reuses a main screen a test has already built, so the tab state it set up stays in
		// place.
		if (controller == null) {
			controller = Robolectric.buildActivity(WelraDorActivity.class).setup();
			main = controller.get();
		}
		main.findViewById(R.id.rb_cart).performClick();
		idle();
		// The title bar's right button is pay; the server verifies the cart before checkout
		// starts.
		main.findViewById(R.id.btn_navigation_right).performClick();
		idle();
		checkout = next(main);
	}

	/** A zone where it is hour:minute now. */
	static void at(int hour, int minute) {
		// Milliseconds from the current UTC time of day, cut to whole minutes, to hour:minute;
		// this lies between minus one day and plus one day.
		long offset = (hour * 60 + minute) * 60000L - System.currentTimeMillis() % 86400000L / 60000 * 60000;
		// Adding 36 h, taking the rest of a day and subtracting 12 h keeps the same time of day
		// but moves the offset into −12 h to +12 h. For `at(23, 40)` at 01:00 UTC: 22 h 40 min +
		// 36 h = 58 h 40 min, rest 10 h 40 min, minus 12 h gives −1 h 20 min, so local time is
		// 23:40.
		TimeZone.setDefault(new SimpleTimeZone((int) ((offset + 36 * 3600000L) % 86400000L - 12 * 3600000L), "now"));
	}

	private String text(int id) {
		return ((TextView) checkout.findViewById(id)).getText().toString();
	}

	private void type(int id, String text) {
		((EditText) checkout.findViewById(id)).setText(text);
	}

	/**
	 * A down event at time t and an up event 50 ms later at x = 10 and height y, so the view sees
	 * a short tap at that point.
	 */
	static void tap(View v, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, y, 0));
	}

	@Test
	public void showsTheAddressContactFirstSlotAndPricesWithDiscounts() {
		openCheckout();
		assertEquals("创业大厦", text(R.id.tv_send_address));
		assertEquals("3层301室", text(R.id.et_detail_address));
		assertEquals("张", text(R.id.et_call));
		assertEquals("13800000000", text(R.id.tv_phone_num));
		assertTrue(((RadioButton) checkout.findViewById(R.id.rb_male)).isChecked());
		// 10:00 and the store's 40 minutes give 10:40, the next quarter 10:45
		assertEquals("送达时间：10:45", text(R.id.tv_receive_time));
		assertEquals("满30减5", text(R.id.tv_discount_msg));
		assertEquals("47.00元", text(R.id.tv_cart_price));
		assertEquals("-5.00元", text(R.id.tv_discount_price));
		assertEquals("42.00元", text(R.id.tv_need_pay));
	}

	@Test
	public void theTimeWheelOffersTodaysSlotsAndSetsTheChosenOne() {
		openCheckout();
		checkout.findViewById(R.id.tv_receive_time).performClick();
		idle();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		View wheel = popup.getContentView().findViewById(R.id.wv_hours);
		// Cancel closes the wheel and keeps the slot already chosen.
		popup.getContentView().findViewById(R.id.btn_cancel).performClick();
		assertFalse(popup.isShowing());
		assertEquals("送达时间：10:45", text(R.id.tv_receive_time));

		checkout.findViewById(R.id.tv_receive_time).performClick();
		idle();
		popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		wheel = popup.getContentView().findViewById(R.id.wv_hours);
		// four rows show; the tap on the last one turns it (two rows below the middle) to the middle
		tap(wheel, wheel.getHeight() - 2);
		popup.getContentView().findViewById(R.id.btn_confirm).performClick();
		assertFalse(popup.isShowing());
		// 10:45 moved two slots on at 15 minutes each is 11:15.
		assertEquals("送达时间：11:15", text(R.id.tv_receive_time));
	}

	@Test
	public void emptyFieldsAndAWrongPhoneNumberAreRefused() throws Exception {
		openCheckout();
		// A detail address of only a space counts as empty.
		type(R.id.et_detail_address, " ");
		checkout.findViewById(R.id.btn_pay_order).performClick();
		assertEquals("请输入详细地址", ShadowToast.getTextOfLatestToast());
		type(R.id.et_detail_address, "3层301室");
		type(R.id.et_call, "");
		checkout.findViewById(R.id.btn_navigation_right).performClick();
		assertEquals("请输入您的姓氏", ShadowToast.getTextOfLatestToast());
		type(R.id.et_call, "张");
		// Ten digits, where 11 are required.
		type(R.id.tv_phone_num, "1380000000");
		checkout.findViewById(R.id.btn_pay_order).performClick();
		idle();
		assertEquals("请输入11位手机号码", ShadowToast.getTextOfLatestToast());
		// None of the refused tries reached the server: there is no order for user 1 today.
		assertTrue(TakeAway.getInstance(checkout).getTodayOrders(1).isEmpty());
		assertFalse(checkout.isFinishing());
	}

	@Test
	public void submitPlacesTheOrderClearsTheCartAndShowsTheOrdersTab() throws Exception {
		openCheckout();
		// `rb_famale` makes the order's sex "F".
		checkout.findViewById(R.id.rb_famale).performClick();
		checkout.findViewById(R.id.btn_pay_order).performClick();
		idle();
		assertEquals("下单成功", ShadowToast.getTextOfLatestToast());
		assertTrue(checkout.isFinishing());
		assertFalse(CartDao.hasDishes(((TakeAwayApplication) checkout.getApplication()).getDatabase()));
		List<SuperOrder> orders = TakeAway.getInstance(checkout).getTodayOrders(1);
		assertEquals(1, orders.size());
		Order order = orders.get(0).getSubOrderDetails().get(0);
		assertEquals("3层301室", order.getAddress());
		assertEquals("F", order.getSex());
		// The placed order carries the discounted price, 47 − 5 = 42, and the first slot.
		assertEquals(42f, order.getPrice(), 0.001);
		assertEquals("10:45", new SimpleDateFormat("HH:mm").format(order.getReceiveDate()));

		// Hands checkout's result back to the main screen as the reply to the request that started
		// it, which switches the main screen to the orders tab.
		shadowOf(main).receiveResult(checkout.getIntent(), shadowOf(checkout).getResultCode(), null);
		idle();
		assertTrue(((RadioButton) main.findViewById(R.id.rb_order)).isChecked());
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content) instanceof OrderActivity);
	}

	@Test
	public void afterSubmitFromTheStoreListsCartReservationTabShowsOnlyTheStoreList() {
		controller = Robolectric.buildActivity(WelraDorActivity.class).setup();
		main = controller.get();
		// The store list is opened from the main screen before the cart, so the reservation tab is
		// checked after that path.
		main.findViewById(R.id.btn_start).performClick();
		idle();
		openCheckout();
		checkout.findViewById(R.id.btn_pay_order).performClick();
		idle();
		shadowOf(main).receiveResult(checkout.getIntent(), shadowOf(checkout).getResultCode(), null);
		idle();
		main.findViewById(R.id.rb_reservation).performClick();
		idle();
		// After the result, the reservation tab holds just one view, the store list fragment.
		assertEquals(1, ((ViewGroup) main.findViewById(R.id.content)).getChildCount());
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content) instanceof StoresActivity);
	}

	@Test
	public void lateInTheEveningTheFirstSlotIsMidnight() {
		at(23, 10);
		openCheckout();
		// 23:10 and the store's 40 minutes give 23:50, the next quarter midnight
		assertEquals("送达时间：24:00", text(R.id.tv_receive_time));
	}

	@Test
	public void aTimePickedAfterTheLastSlotOfTheDayEnablesOrderingAgain() {
		at(23, 40);
		openCheckout();
		// At 23:40 no slot is left today, so both pay buttons start disabled.
		assertFalse(checkout.findViewById(R.id.btn_pay_order).isEnabled());
		// the page is still open the next morning, when the wheel offers slots again
		at(10, 0);
		checkout.findViewById(R.id.tv_receive_time).performClick();
		idle();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_confirm).performClick();
		assertTrue(checkout.findViewById(R.id.btn_pay_order).isEnabled());
		assertTrue(checkout.findViewById(R.id.btn_navigation_right).isEnabled());
	}

	@Test
	public void openedForAnOrderShowsItsDishesAndContact() throws Exception {
		TakeAway api = TakeAway.getInstance(RuntimeEnvironment.getApplication());
		LinkedHashMap<Store, List<Dishes>> orders = new LinkedHashMap<Store, List<Dishes>>();
		Store store = api.searchStore(1, 101);
		orders.put(store, new ArrayList<Dishes>(Arrays.asList(OrderActivityTest.dish("宫保鸡丁", 1001, 22f, 2))));
		Intent in = new Intent(RuntimeEnvironment.getApplication(), CheckOrderActivity.class);
		// Dishes handed in under `OrderActivity`'s class name fill checkout directly, without the
		// cart and without discount info.
		in.putExtra(OrderActivity.class.getName(), orders);
		in.putExtra(CheckOrderActivity.PARAM_STORE, store);
		in.putExtra(CheckOrderActivity.PARAM_RECEIVE_ADDRESS, new Building(101, "创业大厦"));
		in.putExtra(CheckOrderActivity.PARAM_RECEIVE_ADDRESS_DETAIL, "3号楼502室");
		in.putExtra(CheckOrderActivity.PARAM_PHONE_NUMBER, "13800000000");
		in.putExtra(CheckOrderActivity.PARAM_CALL, "李");
		in.putExtra(CheckOrderActivity.PARAM_SEX, "F");
		checkout = Robolectric.buildActivity(CheckOrderActivity.class, in).setup().get();
		assertEquals("创业大厦", text(R.id.tv_send_address));
		assertEquals("3号楼502室 李", text(R.id.et_detail_address) + " " + text(R.id.et_call));
		assertTrue(((RadioButton) checkout.findViewById(R.id.rb_famale)).isChecked());
		// 44 and the fee of 5
		assertEquals("49.00元", text(R.id.tv_cart_price));
	}

	// ------------------------------------------------------------ rules and error paths

	@Test
	public void anOrderTheServerRefusesShowsWhyAndKeepsTheCart() {
		// the store no longer delivers to the saved building
		SharedPreferenceUtils.setBuilding(RuntimeEnvironment.getApplication(), 105, "望京花园");
		openCheckout();
		type(R.id.et_detail_address, "1号楼");
		checkout.findViewById(R.id.btn_pay_order).performClick();
		idle();
		assertEquals(View.VISIBLE, checkout.findViewById(R.id.error).getVisibility());
		assertEquals("该地址不在商家配送范围内", text(R.id.tv_error_msg));
		assertFalse(checkout.isFinishing());
		// The refused order shows the server's reason in the error bar, keeps the page open and
		// leaves the cart's dishes in the database.
		assertTrue(CartDao.hasDishes(((TakeAwayApplication) checkout.getApplication()).getDatabase()));
	}
}
