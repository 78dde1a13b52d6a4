/*
 * Drives the main screen's cart tab under Robolectric against the test server and checks what the
 * cart list, its footer, the error bar and the title buttons show. Static helpers fill the cart
 * database the way the menu would (`addToCart`) and log the seeded customer in (`login`);
 * `CheckOrderActivityTest` calls them too. Each test seeds data first, then calls `openCart`, then
 * queries rows through `row`, `view` and `text`, which lay the list out again on every call, so
 * assertions after a click see the refreshed adapter.
 */
package com.talbetec.takeaway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talbetec.takeaway.db.CartDao;
import com.talbetec.takeaway.utils.SharedPreferenceUtils;
import com.telvinor.api.TakeAway;
import com.telvinor.domain.CartDiscountInfo;
import com.telvinor.domain.Dishes;
import com.telvinor.domain.Store;
import com.telvinor.domain.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The cart tab (CartActivity in WelraDorActivity) with the remark and pay, against the replacement server. */
public class CartActivityTest extends ServerTestCase {
	/**
	 * Static because the static helpers read it; `guest` sets it before each test, and
	 * `CheckOrderActivityTest` assigns it itself before calling those helpers.
	 */
	static TakeAwayApplication app;
	private ActivityController<WelraDorActivity> controller;
	private WelraDorActivity main;

	@Before
	public void guest() {
		app = (TakeAwayApplication) RuntimeEnvironment.getApplication();
		// start at 创业大厦
		SharedPreferenceUtils.setBuilding(app, 101, "创业大厦");
	}

	/** Puts the server's dishes of store 1 into the cart as the menu does, each id once per unit. */
	static Store addToCart(String... ids) throws Exception {
		return addToCart(1, ids);
	}

	/**
	 * Looks the store up for building 101 and saves one cart entry per id. A repeated id raises
	 * that dish's count, so `("1011", "1011")` gives 米饭 a count of 2.
	 */
	static Store addToCart(int storeId, String... ids) throws Exception {
		Store store = TakeAway.getInstance(app).searchStore(storeId, 101);
		for (String id : ids) {
			// Takes the first dish the server returns for the id; an id the server does not know
			// fails here, before any screen opens.
			CartDao.save(app.getDatabase(), TakeAway.getInstance(app).getDishes(id).get(0), store);
		}
		return store;
	}

	/** Logs the seeded customer in as LoginActivity does. */
	static void login() throws Exception {
		// Runs the same steps as the login screen in this order: authenticate against the server,
		// store the user and the logged-in flag in preferences, then hand the user to the API
		// instance so later calls carry it.
		User user = TakeAway.getInstance(app).userLogin("demo@example.com", "123456");
		SharedPreferenceUtils.saveUser(app, user);
		SharedPreferenceUtils.setLogin(app, true);
		TakeAway.getInstance(app).login(user);
	}

	@After
	public void close() {
		// WelraDorActivity.onDestroy frees MainHandler for the next test's main screen
		if (controller != null) {
			controller.pause().stop().destroy();
		}
	}

	/**
	 * Builds and fully sets up the main screen, then switches to the cart tab; `idle` lets the
	 * tab's queued work finish before tests read views.
	 */
	private void openCart() {
		controller = Robolectric.buildActivity(WelraDorActivity.class).setup();
		main = controller.get();
		main.findViewById(R.id.rb_cart).performClick();
		idle();
	}

	/** The main screen back in front after another screen closed. */
	private void resume() {
		// Pausing then resuming makes the cart tab reload, which is how a saved remark or a new
		// login becomes visible.
		controller.pause().resume();
		idle();
	}

	/**
	 * Collects, depth first, the text of every visible `TextView` in the tree, buttons and edit
	 * fields included. A view that is not `VISIBLE` hides its whole subtree, so a gone error bar
	 * or button adds nothing.
	 */
	static List<String> texts(View v) {
		List<String> list = new ArrayList<String>();
		if (v.getVisibility() != View.VISIBLE) {
			return list;
		}
		if (v instanceof TextView) {
			list.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				list.addAll(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return list;
	}

	/** The laid-out list row that shows the text. */
	private View row(String text) {
		ListView lv = (ListView) main.findViewById(R.id.lv_order);
		// Lays the adapter's rows out as child views; without this the `ListView` has no children
		// to search.
		shadowOf(lv).populateItems();
		for (int i = 0; i < lv.getChildCount(); i++) {
			if (texts(lv.getChildAt(i)).contains(text)) {
				return lv.getChildAt(i);
			}
		}
		// Returns null when no row shows the text, which the deletion tests assert on.
		return null;
	}

	/** A view of the list's footer. */
	private View view(int id) {
		// The footer is the row showing "结算"; if the footer is not laid out, `row` returns null
		// and this throws.
		return row("结算").findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	@Test
	public void listsDishesUnderTheirStoreWithTheTotal() throws Exception {
		// Store 1 gets 宫保鸡丁 once and 米饭 twice: 22 + 2 × 2 = 26, plus the delivery fee of 5, gives
		// the total of 31.
		addToCart("1001", "1011", "1011");
		openCart();
		assertTrue(texts(row("老王家常菜")).contains("继续点餐"));
		assertTrue(texts(row("宫保鸡丁")).containsAll(java.util.Arrays.asList("22.00元", "小计：22.00元", "1")));
		assertTrue(texts(row("米饭")).containsAll(java.util.Arrays.asList("2.00元", "小计：4.00元", "2")));
		assertEquals("送餐费5.00元", text(R.id.tv_send_price));
		assertEquals("合计：31.00元", text(R.id.tv_cart_price));
	}

	@Test
	public void plusAndMinusChangeTheCount() throws Exception {
		addToCart("1011");
		openCart();
		row("米饭").findViewById(R.id.btn_plus).performClick();
		assertTrue(texts(row("米饭")).containsAll(java.util.Arrays.asList("2", "小计：4.00元")));
		// One 米饭 becomes two: 4 + the fee of 5 = 9, and the tab's badge shows the total count of
		// 2.
		assertEquals("合计：9.00元", text(R.id.tv_cart_price));
		assertEquals("2", ((TextView) main.findViewById(R.id.tv_cartcount)).getText().toString());
		View minus = row("米饭").findViewById(R.id.btn_reduction);
		assertTrue(minus.isEnabled());
		minus.performClick();
		// Back to one unit in the database; at a count of 1 the minus button is disabled, so a
		// dish cannot reach 0 this way.
		assertEquals(1, CartDao.selectCartTotleCount(app.getDatabase()));
		assertFalse(row("米饭").findViewById(R.id.btn_reduction).isEnabled());
	}

	@Test
	public void editModeDeletesDishesAndStores() throws Exception {
		addToCart("1001", "1011");
		openCart();
		TextView edit = (TextView) main.findViewById(R.id.btn_navigation_left);
		assertEquals("编辑", edit.getText().toString());
		edit.performClick();
		assertEquals("完成", edit.getText().toString());
		row("米饭").findViewById(R.id.btn_delete_dishes).performClick();
		assertNull(row("米饭"));
		// With 米饭 deleted only 宫保鸡丁 is left: 22 + 5 = 27.
		assertEquals("合计：27.00元", text(R.id.tv_cart_price));
		row("老王家常菜").findViewById(R.id.btn_delete_store).performClick();
		// Deleting a store refreshes through the main looper, so the checks below need `idle`
		// first.
		idle();
		assertFalse(CartDao.hasDishes(app.getDatabase()));
		assertEquals(View.VISIBLE, main.findViewById(R.id.empty).getVisibility());
	}

	@Test
	public void emptyCartShowsItsEmptyView() {
		openCart();
		assertEquals(View.VISIBLE, main.findViewById(R.id.empty).getVisibility());
		// With nothing in the cart, neither the edit button nor pay is offered in the title bar.
		assertEquals(View.GONE, main.findViewById(R.id.btn_navigation_left).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.btn_navigation_right).getVisibility());
	}

	@Test
	public void storeShortOfItsMinimumSaysByHowMuchAndDisablesPay() throws Exception {
		addToCart("1011");
		openCart();
		assertEquals(View.VISIBLE, main.findViewById(R.id.error).getVisibility());
		// Store 1 starts delivering at 20; one 米饭 is 2, so 18 is missing. After plus it is 4, so
		// 16 is missing, and pay stays off in the footer and the title bar.
		assertEquals("20.00元起送，还差18.00元", ((TextView) main.findViewById(R.id.tv_error_msg)).getText().toString());
		assertFalse(view(R.id.btn_pay).isEnabled());
		assertFalse(main.findViewById(R.id.btn_navigation_right).isEnabled());
		row("米饭").findViewById(R.id.btn_plus).performClick();
		assertEquals("20.00元起送，还差16.00元", ((TextView) main.findViewById(R.id.tv_error_msg)).getText().toString());
	}

	@Test
	public void savedRemarkShowsInTheCart() throws Exception {
		addToCart("1001");
		openCart();
		view(R.id.tv_remark).performClick();
		// Tapping the remark opens `RemarkActivity`, which names the store it belongs to.
		RemarkActivity remark = next(main);
		assertTrue(texts(remark.getWindow().getDecorView()).contains("老王家常菜"));
		((EditText) remark.findViewById(R.id.et_remark)).setText("不要香菜");
		remark.findViewById(R.id.btn_navigation_right).performClick();
		assertTrue(remark.isFinishing());
		// The remark screen only finishes, so the cart reads the saved remark when the main screen
		// comes back.
		resume();
		assertEquals("不要香菜", text(R.id.tv_remark));
	}

	@Test
	public void continueOrderingOpensTheStoreMenu() throws Exception {
		addToCart("1001");
		openCart();
		row("老王家常菜").findViewById(R.id.btn_continue_point).performClick();
		idle();
		// The intent carries the cart's `Store` as a serializable extra, so the menu opens for
		// that store without a lookup.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(PointMealActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("老王家常菜", ((Store) intent.getSerializableExtra(PointMealActivity.PARAM_STORE)).getStoreName());
	}

	@Test
	public void payAsksAGuestToLogInThenOpensCheckoutWithThePromotions() throws Exception {
		addToCart("1001", "1002");
		openCart();
		view(R.id.btn_pay).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您还没有登录，是否现在登录？", shadowOf(dialog).getMessage().toString());
		// For a guest, pay shows a login question; the negative button is the one that leads to
		// the login screen here.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		LoginActivity login = next(main);
		((EditText) login.findViewById(R.id.et_account)).setText("demo@example.com");
		((EditText) login.findViewById(R.id.et_password)).setText("123456");
		login.findViewById(R.id.btn_login).performClick();
		idle();
		assertTrue(login.isFinishing());
		// After login the cart is resumed, and the second pay goes through the server
		// verification, whose promotions for store 1 (5 off for 满30减5) reach checkout.
		resume();
		view(R.id.btn_pay).performClick();
		idle();
		CheckOrderActivity checkout = next(main);
		CartDiscountInfo info = (CartDiscountInfo) checkout.getIntent().getSerializableExtra(CheckOrderActivity.PARAM_DISCOUNT_INFO);
		assertEquals(Float.valueOf(5f), info.getDiscountPrices().get(1));
		assertTrue(info.getDiscountMessages().get(1).containsKey("满30减5"));
	}

	@Test
	public void verificationErrorsAreListedAndTheUpdateRefreshesThePrice() throws Exception {
		login();
		Store store = addToCart("1011");
		// the cart keeps 宫保鸡丁 at the price it had when it was added; the server now asks 22
		CartDao.save(app.getDatabase(), new Dishes("宫保鸡丁", 1001, 20f, 1), store);
		openCart();
		view(R.id.btn_pay).performClick();
		idle();
		assertEquals("宫保鸡丁价格已变化", ((TextView) main.findViewById(R.id.tv_error_msg)).getText().toString());
		// A failed verification shows its message in the error bar and in a dialog and starts no
		// checkout.
		assertNull(shadowOf(main).getNextStartedActivity());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("宫保鸡丁价格已变化", shadowOf(dialog).getMessage().toString());
		// Confirming takes the server's prices into the cart: 宫保鸡丁 shows 22 again, the error bar
		// hides, and the next pay starts checkout.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(texts(row("宫保鸡丁")).contains("22.00元"));
		assertEquals(View.GONE, main.findViewById(R.id.error).getVisibility());
		view(R.id.btn_pay).performClick();
		idle();
		assertEquals(CheckOrderActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void payVerifiesEveryStoreOfTheCart() throws Exception {
		login();
		addToCart("1001", "1002");
		addToCart(2, "2001", "2001");
		openCart();
		view(R.id.btn_pay).performClick();
		idle();
		// Two stores in the cart, two verifications: store 1 gets 5 off and store 2 gets 10 off,
		// keyed by store id.
		CartDiscountInfo info = (CartDiscountInfo) shadowOf(main).getNextStartedActivity().getSerializableExtra(CheckOrderActivity.PARAM_DISCOUNT_INFO);
		assertEquals(Float.valueOf(5f), info.getDiscountPrices().get(1));
		assertEquals(Float.valueOf(10f), info.getDiscountPrices().get(2));
	}

	@Test
	public void deletingAStoreLeavesTheOthersUnderTheirOwnTitles() throws Exception {
		addToCart("1001");
		addToCart(2, "2001");
		openCart();
		main.findViewById(R.id.btn_navigation_left).performClick();
		row("老王家常菜").findViewById(R.id.btn_delete_store).performClick();
		idle();
		assertNull(row("老王家常菜"));
		assertTrue(texts(row("川香小馆")).contains("继续点餐"));
	}

	@Test
	public void leavingTheCartWhileItIsVerifiedOpensNoCheckout() throws Exception {
		login();
		addToCart("1001");
		openCart();
		view(R.id.btn_pay).performClick();
		// Destroyed right after the click and before `idle`, so the verification answer arrives
		// after the screen is gone; nulling the controller keeps `close` from destroying it a
		// second time.
		controller.pause().stop().destroy();
		controller = null;
		idle();
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void pricesAddUpWhereTheDecimalSeparatorIsAComma() throws Exception {
		Locale locale = Locale.getDefault();
		// In `Locale.GERMANY` the decimal separator is a comma; the total must still be parsed and
		// summed to 31.00. The `finally` restores the locale for the following tests.
		Locale.setDefault(Locale.GERMANY);
		try {
			addToCart("1001", "1011", "1011");
			openCart();
			assertEquals("合计：31.00元", text(R.id.tv_cart_price));
		} finally {
			Locale.setDefault(locale);
		}
	}

	// ------------------------------------------------------------ rules and error paths

	@Test
	public void deletingTheLastDishRemovesItsStore() throws Exception {
		addToCart("1001");
		openCart();
		main.findViewById(R.id.btn_navigation_left).performClick();
		row("宫保鸡丁").findViewById(R.id.btn_delete_dishes).performClick();
		idle();
		assertNull(row("老王家常菜"));
		// The last dish deleted in edit mode takes its store out of the database, and with a count
		// of 0 the tab badge is gone.
		assertTrue(CartDao.selectStores(app.getDatabase()).isEmpty());
		assertEquals(View.GONE, main.findViewById(R.id.tv_cartcount).getVisibility());
	}

	@Test
	public void storeShortOfItsMinimumCountSaysHowManyMore() throws Exception {
		// Store 2 starts delivering at 2 portions, so a single 2011 is 1 portion short and pay is
		// disabled.
		Store store = TakeAway.getInstance(app).searchStore(2, 101);
		CartDao.save(app.getDatabase(), TakeAway.getInstance(app).getDishes("2011").get(0), store);
		openCart();
		assertEquals("2份起送，还差1份", ((TextView) main.findViewById(R.id.tv_error_msg)).getText().toString());
		assertFalse(view(R.id.btn_pay).isEnabled());
	}

	@Test
	public void continueOrderingToABuildingTheStoreDoesNotReachSaysSo() throws Exception {
		addToCart("1001");
		// The cart's store was looked up for building 101; switching to 105 before the cart opens
		// makes continuing to order fail with a toast and no menu.
		SharedPreferenceUtils.setBuilding(app, 105, "望京花园");
		openCart();
		row("老王家常菜").findViewById(R.id.btn_continue_point).performClick();
		idle();
		assertEquals("该地址不在商家配送范围内", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
