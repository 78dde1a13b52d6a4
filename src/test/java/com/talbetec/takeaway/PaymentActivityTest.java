/*
 * Drives the payment screen in Robolectric against the test server from ServerTestCase. payment()
 * logs in, fills the cart in the app's database and starts the screen with the delivery details as
 * intent extras. Each test then reads views, clicks the commit button and checks what the server
 * recorded through the API client kept in api. The commit finishes asynchronously, so every click
 * on it is followed by idle() before the toast or the server's orders are read.
 */
package com.talbetec.takeaway;

import static com.talbetec.takeaway.OrderActivityTest.dish;
import static com.talbetec.takeaway.OrderActivityTest.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.CheckBox;
import android.widget.TextView;

import com.talbetec.takeaway.db.CartDao;
import com.talbetec.takeaway.utils.SharedPreferenceUtils;
import com.telvinor.api.TakeAway;
import com.telvinor.domain.Dishes;
import com.telvinor.domain.Order;
import com.telvinor.domain.Store;
import com.telvinor.domain.SuperOrder;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The payment mode screen, opened by an explicit intent (nothing in the app starts it). */
public class PaymentActivityTest extends ServerTestCase {
	/**
	 * Set by payment(). The tests ask the server through it for customer 1's orders of the day, to
	 * see what the commit placed.
	 */
	private TakeAway api;

	/**
	 * The logged-in customer at building 101 with 2 宫保鸡丁 (at the given price) checked and 1 米饭
	 * unchecked in the cart; opens the screen for 李女士 at 3号楼502室.
	 */
	private PaymentActivity payment(float price) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		api = login();
		SharedPreferenceUtils.setBuilding(app, 101, "创业大厦");
		SharedPreferenceUtils.setMobileToken(app);
		SQLiteDatabase db = ((TakeAwayApplication) app).getDatabase();
		Store store = api.searchStore(1, 101);
		CartDao.saveDishes(db, dish("宫保鸡丁", 1001, price, 2), store);
		CartDao.saveDishes(db, dish("米饭", 1011, 2f, 1), store);
		// Unchecks the second dish, so the tests can show that only checked dishes are counted and
		// ordered.
		CartDao.cancelDishes(db, 1, 1011);
		Intent in = new Intent(app, PaymentActivity.class);
		in.putExtra(PaymentActivity.PARAM_DETAIL_ADDRESS, "3号楼502室");
		in.putExtra(PaymentActivity.PARAM_SEX, "F");
		in.putExtra(PaymentActivity.PARAM_CALL, "李");
		// setup() takes the screen through create, start and resume, so the views already show the
		// cart when the tests read them.
		return Robolectric.buildActivity(PaymentActivity.class, in).setup().get();
	}

	private static String text(PaymentActivity p, int id) {
		return ((TextView) p.findViewById(id)).getText().toString();
	}

	@Test
	public void cashAndPointsExcludeEachOtherAndTheChosenModeShows() throws Exception {
		PaymentActivity p = payment(22f);
		assertEquals("老王家常菜", text(p, R.id.tv_store_name));
		// Only the checked dish counts: 2 × 22.00 = 44.00. The unchecked side dish adds neither to
		// the count nor to the price.
		assertEquals("共2份，合计44.00元", text(p, R.id.tv_totle));
		assertEquals("已选支付方式：", text(p, R.id.tv_chosen_mode));
		CheckBox cash = (CheckBox) p.findViewById(R.id.cb_cash);
		CheckBox points = (CheckBox) p.findViewById(R.id.cb_pay_integral);
		cash.performClick();
		assertEquals("已选支付方式：货到付款", text(p, R.id.tv_chosen_mode));
		// the points box is disabled (isEnoughToPay is false); checked, it takes the cash box's place
		assertFalse(points.isEnabled());
		points.setChecked(true);
		assertFalse(cash.isChecked());
		assertEquals("已选支付方式：积分支付", text(p, R.id.tv_chosen_mode));
		// Clicking cash again must clear points, so the exclusion works in both directions.
		cash.performClick();
		assertFalse(points.isChecked());
		assertEquals("已选支付方式：货到付款", text(p, R.id.tv_chosen_mode));
	}

	@Test
	public void commitPlacesTheOrderOfTheCheckedDishes() throws Exception {
		PaymentActivity p = payment(22f);
		p.findViewById(R.id.btn_navigation_right).performClick();
		idle();
		assertEquals("下单成功", ShadowToast.getTextOfLatestToast());
		List<SuperOrder> orders = api.getTodayOrders(1);
		assertEquals(1, orders.size());
		Order o = orders.get(0).getSubOrderDetails().get(0);
		assertEquals("李 F 13800000000 101 3号楼502室", o.getCall() + " " + o.getSex() + " " + o.getMobilePhoneNumber()
				+ " " + o.getBuilding().getId() + " " + o.getAddress());
		assertEquals(1, o.getDishes().size());
		Dishes d = o.getDishes().get(0);
		assertEquals("宫保鸡丁 2", d.getName() + " " + d.getCount());
		// 49 = 44.00 for the dishes plus the 5.00 delivery fee named in store 1's announcement, as
		// PointMealActivityTest shows it.
		assertEquals(49f, o.getPrice(), 0.001f);
	}

	@Test
	public void commitPlacesTheDishesOfEveryStore() throws Exception {
		PaymentActivity p = payment(22f);
		// This dish is saved after the screen was created and is still ordered. So the commit
		// reads the whole cart when it is pressed and places one sub-order per store.
		CartDao.saveDishes(db(), dish("担担面", 2011, 15f, 2), api.searchStore(2, 101));
		p.findViewById(R.id.btn_navigation_right).performClick();
		idle();
		assertEquals("下单成功", ShadowToast.getTextOfLatestToast());
		assertEquals(2, api.getTodayOrders(1).get(0).getSubOrderDetails().size());
	}

	@Test
	public void commitWithAStalePriceShowsTheUpdateDialog() throws Exception {
		// The cart holds 20.00 while the server lists the dish at 22.00, so the commit finds that
		// the price has changed.
		PaymentActivity p = payment(20f);
		p.findViewById(R.id.btn_navigation_right).performClick();
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("购物车有过期信息", shadowOf(dialog).getTitle().toString());
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("宫保鸡丁价格已变化"));
		assertEquals("更新", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		// The dialog stops the commit before any order reaches the server.
		assertTrue(api.getTodayOrders(1).isEmpty());
	}
}
