/*
 * Checks the store detail page and the paged comment list that it opens. Comments are seeded
 * through the app's own API against the server: an order is placed, the server marks it received
 * on both sides, and the order is commented. The detail page is then opened from the menu of store
 * 1, and the expected counts add those comments to the three that the seed already holds.
 */
package com.talbetec.takeaway;

import static com.talbetec.takeaway.PointMealActivityTest.openMenu;
import static com.talbetec.takeaway.PointMealActivityTest.rows;
import static com.talbetec.takeaway.PointMealActivityTest.startMain;
import static com.talbetec.takeaway.PointMealActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.telvinor.api.TakeAway;
import com.telvinor.domain.Dishes;
import com.telvinor.domain.Store;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class StoreDetailActivityTest extends ServerTestCase {

	/** Comments store 1 through the server: orders of the seeded customer, confirmed, then commented. */
	private void seedComments(int count) throws Exception {
		TakeAway api = TakeAway.getInstance(RuntimeEnvironment.getApplication());
		Store store = api.getStores("1").get(0);
		Map<Store, List<Dishes>> cart = new LinkedHashMap<Store, List<Dishes>>();
		cart.put(store, Arrays.asList(new Dishes("宫保鸡丁", 1001, 22f, 1)));
		// After the server reset, sub-order ids start at 1. Each order here has one store, hence
		// one sub-order, so the loop counter is that order's sub-order id.
		for (int suborder = 1; suborder <= count; suborder++) {
			// The test requires order to return an empty list, taken here as the order going
			// through.
			assertEquals(0, api.order(1, "张", "13800000000", 101, "3层", 0, "M", cart,
					new HashMap<String, Float>(), "token").size());
			// storeComment accepts only sub-orders in CUSTOMER_CONFIRMED or BOTH_CONFIRMED, so the
			// status is set before commenting.
			server.setOrderStatus(suborder, "BOTH_CONFIRMED");
			api.commentOrder(5, 4, 5, "还会再点。", suborder, 1);
		}
	}

	/** The detail page of store 1, opened from its menu, after count commented orders. */
	private StoreDetailActivity detailWithComments(int count) throws Exception {
		seedComments(count);
		PointMealActivity menu = openMenu(startMain(101, "创业大厦").get(), 1).get();
		menu.findViewById(R.id.btn_navigation_right).performClick();
		StoreDetailActivity detail = next(menu);
		// Lets the detail page's tasks deliver the store and its comments before anything is read.
		idle();
		return detail;
	}

	@Test
	public void detailShowsStoreAndLatestCommentAndAllCommentsPage() throws Exception {
		StoreDetailActivity detail = detailWithComments(18);
		View root = detail.getWindow().getDecorView();

		assertEquals("老王家常菜", text(root, R.id.tv_name));
		assertEquals("创业大厦一层102号", text(root, R.id.tv_address));
		assertEquals("商家电话：010-62000001", text(root, R.id.tv_phone));
		assertEquals("20.00元起送\r\n配送费：5.00元", text(root, R.id.tv_send_price));
		assertEquals("满30减5\r\n满60减12", text(root, R.id.tv_announcement));
		assertEquals(2, ((LinearLayout) detail.findViewById(R.id.linear_promise)).getChildCount());
		// 18 comments from this test plus the 3 in the seed make 21.
		assertEquals("共21条评价", text(root, R.id.tv_comment_count));
		View latest = detail.findViewById(R.id.layout_comment_item);
		// Comments come newest first. The test's comments were made just now, so the latest one is
		// the seeded customer's.
		assertEquals("张先生", text(latest, R.id.tv_name));
		assertEquals("还会再点。", text(latest, R.id.tv_content));

		detail.findViewById(R.id.rela_comment).performClick();
		CommentActivity comments = next(detail);
		ListView list = (ListView) comments.findViewById(R.id.lv_comment);
		assertEquals("共21条评价", text(comments.getWindow().getDecorView(), R.id.tv_count));
		// The first load holds exactly one page, and the rest waits for the footer.
		assertEquals(CommentActivity.PAGE_SIZE, rows(list, R.id.tv_content).size());
		// Scrolling to the footer loads the next page.
		list.setSelection(list.getCount() - 1);
		idle();
		List<String> names = rows(list, R.id.tv_name);
		assertEquals(21, names.size());
		assertEquals(18, Collections.frequency(names, "张先生"));
		// After the 18 new comments come the three seeded ones, in their own newest-first order.
		assertEquals(Arrays.asList("赵先生", "王先生", "李女士"), names.subList(18, 21));
	}

	@Test
	public void commentsPageAfterPauseAndResumeFollowsTheLoadedOnes() throws Exception {
		// 38 new comments plus 3 seeded make 41.
		StoreDetailActivity detail = detailWithComments(38);
		detail.findViewById(R.id.rela_comment).performClick();
		ActivityController<CommentActivity> comments = Robolectric.buildActivity(CommentActivity.class,
				shadowOf(detail).getNextStartedActivity()).setup();
		ListView list = (ListView) comments.get().findViewById(R.id.lv_comment);
		// the footer shows: the layout loads the second page, which then joins the list
		list.setSelection(list.getCount() - 1);
		// Single tasks are run instead of idle(), so only the page load and its delivery run
		// before the count is taken.
		shadowOf(Looper.getMainLooper()).runOneTask();
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals(41, list.getAdapter().getCount());
		comments.pause().resume();
		list.setSelection(list.getCount() - 1);
		idle();
		// 41 comments, each once, and the footer
		assertEquals(42, list.getAdapter().getCount());
	}

	@Test
	public void storeWithoutCommentsSaysSoAndOpensNoList() {
		// Store 4, reached from building 102, has no comments in the seed.
		PointMealActivity menu = openMenu(startMain(102, "科技园A座").get(), 4).get();
		menu.findViewById(R.id.btn_navigation_right).performClick();
		StoreDetailActivity detail = next(menu);
		idle();

		View latest = detail.findViewById(R.id.layout_comment_item);
		assertEquals(detail.getString(R.string.no_comment), text(latest, R.id.tv_content));
		assertEquals(View.GONE, latest.findViewById(R.id.linear_star).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.iv_support_net).getVisibility());
		detail.findViewById(R.id.rela_comment).performClick();
		// Tapping the comment row on a store without comments starts nothing.
		assertNull(shadowOf(detail).getNextStartedActivity());
	}
}
