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

import com.talbetec.takeaway.db.CartDao;
import com.talbetec.takeaway.utils.SharedPreferenceUtils;
import com.telvinor.api.TakeAway;
import com.telvinor.domain.CartDiscountInfo;
import com.telvinor.domain.Store;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The order detail opened from the orders tab: contact, dishes, call, store menu, order again. */
public class CheckBillActivityTest extends ServerTestCase {
	private WelraDorActivity main;

	/** Opens the detail of the first sub-order of today's orders. */
	private CheckBillActivity detail() {
		main = ordersTab();
		ListView lv = (ListView) main.findViewById(R.id.lv_orders);
		lv.performItemClick(row(lv, 1), 1, 0);
		return next(main);
	}

	@Test
	public void detailShowsContactDishesFeeDiscountAndFailReason() throws Exception {
		Map<String, Float> discounts = new HashMap<String, Float>();
		discounts.put("满30减5", 5f);
		order(login(), discounts, dish("宫保鸡丁", 1001, 22f, 2));
		server.setOrderStatus(1, "REFUSED", "今日食材已售完");
		CheckBillActivity bill = detail();
		assertEquals("订单详情", text(bill.findViewById(R.id.navigation), R.id.tv_navigation_title));
		assertEquals("失败原因：今日食材已售完", text(bill.findViewById(R.id.error), R.id.tv_error_msg));
		ListView lv = (ListView) bill.findViewById(R.id.lv_bill);
		View header = row(lv, 0);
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
		TakeAway t = login();
		order(t);
		SharedPreferenceUtils.setBuilding(RuntimeEnvironment.getApplication(), 102, "科技园A座");
		Store store = t.searchStore(1, 102);
		CartDao.saveDishes(db(), dish("米饭", 1011, 2f, 1), store);
		CheckBillActivity bill = detail();
		bill.findViewById(R.id.btn_business_detail).performClick();
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("购物车中有原地址商家的菜品，更换地址将清空购物车，是否继续？", shadowOf(dialog).getMessage().toString());
		assertNull(shadowOf(bill).peekNextStartedActivity());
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
		assertTrue(checkout.hasExtra(CheckBillActivity.class.getName()));
		assertEquals("3号楼502室", checkout.getStringExtra(CheckBillActivity.PARAM_RECEIVE_ADDRESS_DETAIL));
		// the server's verification offers 满30减5 for 44 yuan
		CartDiscountInfo info = (CartDiscountInfo) checkout.getSerializableExtra(CheckBillActivity.PARAM_DISCOUNT_INFO);
		assertEquals(Float.valueOf(5f), info.getDiscountMessages().get(1).get("满30减5"));
	}

	// ------------------------------------------------------------ rules and error paths

	@Test
	public void openMenuInTheSameBuildingKeepsTheCart() throws Exception {
		TakeAway t = login();
		order(t);
		SharedPreferenceUtils.setBuilding(RuntimeEnvironment.getApplication(), 101, "创业大厦");
		CartDao.saveDishes(db(), dish("米饭", 1011, 2f, 1), t.searchStore(1, 101));
		CheckBillActivity bill = detail();
		bill.findViewById(R.id.btn_business_detail).performClick();
		idle();
		// no question asked: the menu opens at once and the cart stays
		assertEquals(PointMealActivity.class.getName(), shadowOf(bill).getNextStartedActivity().getComponent().getClassName());
		assertTrue(CartDao.hasDishes(db()));
	}
}
