/*
 * Robolectric tests of the dish detail page opened from a store's menu. They press the count
 * buttons, commit the dish to the cart, and then check both the cart rows in the database and the
 * menu's totals. The helper openFirstDish clicks the menu's first row and waits for the test
 * server's description before taking the started page. The last two tests first put another
 * store's dish into the cart, so committing brings up the clear-cart question, and they check each
 * of its buttons.
 */
package com.talbetec.takeaway;

import static com.talbetec.takeaway.PointMealActivityTest.openMenu;
import static com.talbetec.takeaway.PointMealActivityTest.startMain;
import static com.talbetec.takeaway.PointMealActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.talbetec.takeaway.db.CartDao;
import com.telvinor.api.TakeAway;
import com.telvinor.domain.Dishes;
import com.telvinor.domain.Store;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class DishDetailActivityTest extends ServerTestCase {

	/** Clicks the menu's first dish and opens the detail page once its description has come. */
	private static DishDetailActivity openFirstDish(PointMealActivity menu) {
		((ListView) menu.findViewById(R.id.lv_menu)).performItemClick(null, 0, 1001);
		// No activity is queued yet, because the click first fetches the description; only after
		// idle runs the posted work does the detail page start.
		assertNull(shadowOf(menu).peekNextStartedActivity());
		idle();
		return next(menu);
	}

	@Test
	public void countChangesAndAddingPutsTheDishIntoTheCart() {
		ActivityController<PointMealActivity> controller = openMenu(startMain(101, "创业大厦").get(), 1);
		PointMealActivity menu = controller.get();
		DishDetailActivity detail = openFirstDish(menu);
		View root = detail.getWindow().getDecorView();
		Button minus = (Button) detail.findViewById(R.id.btn_reduction);
		Button plus = (Button) detail.findViewById(R.id.btn_plus);

		assertEquals("鸡丁配花生米，微辣，下饭首选。", text(root, R.id.tv_dishes_detail));
		assertEquals("22.00元", text(root, R.id.tv_dishes_price));
		// The count starts at 1, and minus stays disabled at 1, so the count can never drop to
		// zero.
		assertEquals("1", text(root, R.id.tv_dishes_count));
		assertFalse(minus.isEnabled());
		plus.performClick();
		assertTrue(minus.isEnabled());
		// After one plus the count is 2, so the button shows 2 × 22.00 = 44.00.
		assertEquals("加入购物车（44.00元）", text(root, R.id.btn_commit));
		minus.performClick();
		assertEquals("1", text(root, R.id.tv_dishes_count));
		assertFalse(minus.isEnabled());
		plus.performClick();
		detail.findViewById(R.id.btn_commit).performClick();

		assertTrue(detail.isFinishing());
		// The cart row for store 1 and dish 1001 holds the committed count of 2.
		assertEquals(2, CartDao.selectDishesCount(db(), 1, 1001));
		// Pausing and resuming makes the menu read the cart again: 2 × 22.00 + 5.00 delivery fee
		// gives the 49.00 shown below.
		controller.pause().resume();
		View menuRoot = menu.getWindow().getDecorView();
		assertEquals("2 份", text(menuRoot, R.id.tv_count));
		assertEquals("49.00元（含配送费5.00元）", text(menuRoot, R.id.tv_totle_price));
		assertEquals("2", text(menuRoot, R.id.tv_cart_count));
		// The description is kept: the second click opens the page at once, and the same store's
		// dish adds to the cart without asking.
		((ListView) menu.findViewById(R.id.lv_menu)).performItemClick(null, 0, 1001);
		assertNotNull(shadowOf(menu).peekNextStartedActivity());
		DishDetailActivity again = next(menu);
		// Committing at the default count of 1 adds to the 2 already in the cart, giving 3.
		again.findViewById(R.id.btn_commit).performClick();
		assertTrue(again.isFinishing());
		assertEquals(3, CartDao.selectDishesCount(db(), 1, 1001));
	}

	@Test
	public void dishOfAnotherStoreAsksToClearTheCartFirst() throws Exception {
		Store other = TakeAway.getInstance(RuntimeEnvironment.getApplication()).getStores("2").get(0);
		// A single dish of store 2 in the cart is enough to make store 1's dish a conflict on
		// commit.
		CartDao.save(db(), new Dishes("水煮鱼", 2001, 38f, 2), other);
		DishDetailActivity detail = openFirstDish(openMenu(startMain(101, "创业大厦").get(), 1).get());

		detail.findViewById(R.id.btn_commit).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(detail.getString(R.string.store_error_msg), shadowOf(dialog).getMessage().toString());
		assertFalse(detail.isFinishing());
		// The negative button is the one that clears the cart here, and the page finishes only
		// after idle runs the posted work.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();

		assertTrue(detail.isFinishing());
		// Only store 1 is left in the cart, holding the new dish with count 1.
		assertEquals(1, CartDao.selectStores(db()).size());
		assertEquals(0, CartDao.selectDishesCount(db(), 2, 2001));
		assertEquals(1, CartDao.selectDishesCount(db(), 1, 1001));
	}

	@Test
	public void cancellingTheClearCartQuestionKeepsTheCartAndThePage() throws Exception {
		Store other = TakeAway.getInstance(RuntimeEnvironment.getApplication()).getStores("2").get(0);
		CartDao.save(db(), new Dishes("水煮鱼", 2001, 38f, 2), other);
		DishDetailActivity detail = openFirstDish(openMenu(startMain(101, "创业大厦").get(), 1).get());

		detail.findViewById(R.id.btn_commit).performClick();
		// The positive button cancels here: the other store's dish stays and the page remains
		// open.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		assertFalse(detail.isFinishing());
		assertEquals(1, CartDao.selectDishesCount(db(), 2, 2001));
		assertEquals(0, CartDao.selectDishesCount(db(), 1, 1001));
	}
}
