/*
 * Checks the main screen's reservation tab against the test server. It covers typing or picking a
 * delivery address, verifying it when start is pressed, and offering nearby buildings from a
 * location fix or addresses of earlier orders. It also covers the greeting and the change-city
 * button. startMain keeps the screen in a static controller, so that closeMainScreen can destroy
 * it and restore the default time zone that atHour moves; it runs after each test and other tests
 * can call it too. The helpers idle the main looper wherever the screen may load from the server,
 * so the assertions see finished results.
 */
package com.talbetec.takeaway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.talbetec.takeaway.db.CartDao;
import com.talbetec.takeaway.utils.SharedPreferenceUtils;
import com.telvinor.api.TakeAway;
import com.telvinor.domain.Building;
import com.telvinor.domain.DetailAddress;
import com.telvinor.domain.Dishes;
import com.telvinor.domain.Store;
import com.telvinor.domain.User;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The reservation tab (the main screen's first tab): delivery address, greeting, start, change city. */
public class ReservationTest extends ServerTestCase {
	/**
	 * Static so that the static closeMainScreen can reach it; null while no main screen is open.
	 */
	private static ActivityController<WelraDorActivity> mainScreen;

	/** Starts the main screen as the launcher's path does; the reservation tab shows first. */
	static WelraDorActivity startMain() {
		mainScreen = Robolectric.buildActivity(WelraDorActivity.class).setup();
		return mainScreen.get();
	}

	@After
	public void closeMain() {
		closeMainScreen();
	}

	static void closeMainScreen() {
		if (mainScreen != null) {
			mainScreen.pause().stop().destroy();
			mainScreen = null;
		}
		// Null restores the JVM's own default time zone, which undoes atHour.
		TimeZone.setDefault(null);
	}

	/** Moves the default time zone so that the local hour is now {@code hour} (undone by closeMainScreen). */
	static void atHour(int hour) {
		int utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		// Brings the difference into -12..11 hours. The +36 keeps the operand positive, because
		// Java's % can return a negative value. For hour 12 at 20 UTC: (12 - 20) % 24 = -8, (-8 +
		// 36) % 24 = 4, and 4 - 12 = -8. At 3 UTC: 9, then 45 % 24 = 21, and 21 - 12 = 9.
		int offset = ((hour - utc) % 24 + 36) % 24 - 12;
		// %+03d writes a sign and two digits, giving zone ids such as GMT-08:00 or GMT+09:00.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
	}

	static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		idle();
	}

	/** Types into the address field; the server's suggestions drop down under it. */
	static AutoCompleteTextView type(WelraDorActivity main, String typed) {
		AutoCompleteTextView address = (AutoCompleteTextView) main.findViewById(R.id.et_location);
		// The field needs focus to filter and show its suggestions.
		address.requestFocus();
		address.setText(typed);
		// Lets the server's suggestions arrive before the drop-down is opened.
		idle();
		address.showDropDown(); // a device shows it on its own once the window has focus
		idle();
		return address;
	}

	/** Picks the suggestion at {@code position} from the address field's drop-down. */
	static void pick(AutoCompleteTextView address, int position) {
		// Selecting a row and then completing picks it, just as a tap on that row would.
		address.setListSelection(position);
		address.performCompletion();
		idle();
	}

	/** The store list that start opened: its store names. */
	static String storeNames(WelraDorActivity main) {
		ListView stores = (ListView) main.findViewById(R.id.lv_stores);
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < stores.getAdapter().getCount(); i++) {
			names.append(((Store) stores.getAdapter().getItem(i)).getStoreName()).append(' ');
		}
		return names.toString().trim();
	}

	/** The items of the building chooser that shows. */
	static CharSequence[] chooserItems() {
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		// Fails unless the latest dialog is still showing, so the items of a dismissed chooser are
		// never read.
		assertTrue(chooser.isShowing());
		return shadowOf(chooser).getItems();
	}

	@Test
	public void typedBuildingShowsServerSuggestionsAndPickingOneSetsTheAddress() {
		WelraDorActivity main = startMain();
		AutoCompleteTextView address = type(main, "科技");
		// The typed fragment brings back two suggestions, and the second one is picked.
		assertEquals(2, address.getAdapter().getCount());
		assertEquals("科技园A座", address.getAdapter().getItem(0));
		pick(address, 1);
		assertEquals("科技园B座", address.getText().toString());

		click(main, R.id.btn_start);
		// The picked suggestion is saved as building 103, and start opens that building's store
		// list.
		assertEquals(103, SharedPreferenceUtils.getBuilding(main).getId());
		assertEquals("老王家常菜 粤味茶餐厅 披萨工坊", storeNames(main));
	}

	@Test
	public void typedAddressIsVerifiedWithServerAndEmptyOneRefused() {
		WelraDorActivity main = startMain();
		click(main, R.id.btn_start);
		// An empty field is refused before any server call is made.
		assertEquals(main.getString(R.string.need_receive_address), ShadowToast.getTextOfLatestToast());

		AutoCompleteTextView address = (AutoCompleteTextView) main.findViewById(R.id.et_location);
		address.setText("火星基地1号");
		idle();
		click(main, R.id.btn_start);
		AlertDialog notSupported = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(notSupported.isShowing());
		assertTrue(((TextView) shadowOf(notSupported).getView()).getText().toString().startsWith("抱歉，您所在的地址暂未开通"));
		// An address that no building matches shows the not-open dialog, and the store list never
		// appears.
		assertNull(main.findViewById(R.id.lv_stores));

		address.setText("科技园A座5层");
		idle();
		click(main, R.id.btn_start);
		DetailAddress saved = SharedPreferenceUtils.getDetailAddress(main);
		// The server resolves the typed text to building 102, and the text after the building name
		// is kept as the detail address.
		assertEquals(102, saved.getBuilding().getId());
		assertEquals("5层", saved.getAddress());
		assertEquals("老王家常菜 川香小馆 披萨工坊", storeNames(main));
	}

	@Test
	public void currentLocationWithFixOffersNearbyBuildings() throws Exception {
		WelraDorActivity main = startMain();
		LocationManager settings = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
		// With GPS off, the screen asks the user to turn on the location service instead of
		// waiting for a fix.
		shadowOf(settings).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		click(main, R.id.btn_current_location);
		assertEquals(main.getString(R.string.please_open_location_service),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		shadowOf(settings).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		click(main, R.id.btn_current_location); // the wait ends without a fix
		assertEquals(main.getString(R.string.location_fail), ShadowToast.getTextOfLatestToast());

		// The API client asks the location manager of the context it was first given (a singleton).
		Context client = ReflectionHelpers.getField(TakeAway.getInstance(main), "context");
		final ShadowLocationManager device = shadowOf((LocationManager) client.getSystemService(Context.LOCATION_SERVICE));
		// Counts the GPS requests before the click. The thread below waits for one more, so the
		// fix arrives after the app has asked for it and not before.
		final int requests = device.getLocationRequests(LocationManager.GPS_PROVIDER).size();
		// The device gets a GPS fix while the app waits for one.
		Thread gps = new Thread() {
			@Override
			public void run() {
				// This busy-wait has no timeout of its own. join(1000) limits how long the test
				// waits for it, and the daemon flag keeps it from holding the JVM.
				while (device.getLocationRequests(LocationManager.GPS_PROVIDER).size() <= requests) {
					Thread.yield();
				}
				Location fix = new Location(LocationManager.GPS_PROVIDER);
				fix.setLongitude(116.3165);
				fix.setLatitude(39.9840);
				device.simulateLocation(fix);
			}
		};
		gps.setDaemon(true);
		gps.start();
		click(main, R.id.btn_current_location);
		gps.join(1000);
		// The thread is no longer alive, which proves the fix was sent within the second.
		assertFalse(gps.isAlive());

		// The fix's coordinates give these four buildings, in the order the chooser lists them.
		assertEquals("[创业大厦, 科技园A座, 科技园B座, 知春里小区]", Arrays.toString(chooserItems()));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		// Picking the first building fills the address field inside the tab's content view.
		assertEquals("创业大厦", text(main.findViewById(R.id.content), R.id.et_location));
	}

	@Test
	public void nearbyChooserOffersOnlyBuildingsNearTheFixNotEarlierSuggestions() {
		WelraDorActivity main = startMain();
		type(main, "望京");
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(116.3165);
		fix.setLatitude(39.9840);
		shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		((ReservationActivity) main.getSupportFragmentManager().findFragmentById(R.id.content)).onGetLocationSuccess(fix);
		// The fix was handed to the tab directly. The button must then list the buildings near it,
		// not the suggestions typed earlier.
		click(main, R.id.btn_current_location);
		assertEquals("[创业大厦, 科技园A座, 科技园B座, 知春里小区]", Arrays.toString(chooserItems()));
	}

	@Test
	public void leavingWhileMyAddressesLoadShowsNothingLater() {
		WelraDorActivity main = startMain();
		main.findViewById(R.id.btn_my_location).performClick();
		// The screen is destroyed before the pending load finishes, and the idle that follows must
		// not show a toast for it.
		closeMainScreen();
		idle();
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void myAddressesOffersAddressesOfThisClientsEarlierOrders() throws Exception {
		WelraDorActivity main = startMain();
		click(main, R.id.btn_my_location);
		// This client has placed no orders yet.
		assertEquals(main.getString(R.string.no_used_address), ShadowToast.getTextOfLatestToast());

		// An earlier order of this client, placed through the app's API client
		TakeAway api = TakeAway.getInstance(main);
		String token = SharedPreferenceUtils.getMobileToken(main);
		Store store = api.getStores(new Building(101, "创业大厦"), null, token, null).getStores().get(0);
		Map<Store, List<Dishes>> dishes = new HashMap<Store, List<Dishes>>();
		dishes.put(store, Collections.singletonList(new Dishes("宫保鸡丁", 1001, 22, store.getId())));
		// Places an order through the API client with this device's token. The test only goes on
		// when the returned collection is empty.
		assertTrue(api.order(1, "张", "13800000000", 101, "8层801", 0, "M", dishes,
				new HashMap<String, Float>(), token).isEmpty());

		click(main, R.id.btn_my_location);
		// Each choice joins the building name with the detail address of an earlier order.
		assertEquals("创业大厦8层801", chooserItems()[0]);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		// Pressing start after picking saves both parts of that address.
		click(main, R.id.btn_start);
		DetailAddress saved = SharedPreferenceUtils.getDetailAddress(main);
		assertEquals(101, saved.getBuilding().getId());
		assertEquals("8层801", saved.getAddress());
	}

	@Test
	public void greetingFollowsTimeOfDayAndLoggedInUser() throws Exception {
		User user = TakeAway.getInstance(RuntimeEnvironment.getApplication()).userLogin("demo@example.com", "123456");
		SharedPreferenceUtils.saveUser(RuntimeEnvironment.getApplication(), user);
		SharedPreferenceUtils.setLogin(RuntimeEnvironment.getApplication(), true);
		// Local hour 12 selects the noon greeting. The screen reads the user and the clock when it
		// starts, so both are set before startMain.
		atHour(12);
		WelraDorActivity main = startMain();
		assertEquals("张先生,中午好", text(main.findViewById(R.id.hello), R.id.tv_speek));
	}

	@Test
	public void startAsksToClearCartWhenBuildingChangedAndOpensStoresOfKeyword() {
		SharedPreferenceUtils.setBuilding(RuntimeEnvironment.getApplication(), 101, "创业大厦");
		Store store = new Store(1, "老王家常菜");
		CartDao.save(((TakeAwayApplication) RuntimeEnvironment.getApplication()).getDatabase(),
				new Dishes("宫保鸡丁", 1001, 22, 1), store);
		WelraDorActivity main = startMain();
		// Picks the first suggestion for the typed text, a building other than the saved 101,
		// whose cart holds a dish. A store keyword is typed as well.
		pick(type(main, "知春里"), 0);
		((TextView) main.findViewById(R.id.et_search_store)).setText("披萨");
		click(main, R.id.btn_start);

		AlertDialog clearCart = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.building_error_msg), shadowOf(clearCart).getMessage());
		// The negative button clears the cart and goes on with the new building.
		clearCart.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(CartDao.hasDishes(((TakeAwayApplication) main.getApplication()).getDatabase()));
		assertEquals(View.GONE, main.findViewById(R.id.tv_cartcount).getVisibility());
		// After the cart is cleared, building 104 is saved, and the keyword filters the store list
		// down to one store.
		assertEquals(104, SharedPreferenceUtils.getBuilding(main).getId());
		assertEquals("披萨工坊", storeNames(main));
	}

	@Test
	public void titleBarRightButtonChangesCity() {
		WelraDorActivity main = startMain();
		Button changeCity = (Button) main.findViewById(R.id.btn_navigation_right);
		assertEquals(View.VISIBLE, changeCity.getVisibility());
		assertEquals(main.getString(R.string.change_city), changeCity.getText().toString());
		changeCity.performClick();
		// next builds the change-city screen from the intent the click started, and idle() lets
		// its city list load.
		ChangeCityActivity cities = next(main);
		idle();

		ListView list = (ListView) cities.findViewById(R.id.lv_citys);
		assertEquals("天津", ((com.telvinor.domain.Common) list.getAdapter().getItem(1)).getName());
		// Picking the second city stores its name in the default preferences and closes the city
		// screen.
		shadowOf(list).performItemClick(1);
		assertEquals("天津", cities.getSharedPreferences("default", Context.MODE_PRIVATE).getString("usercityname", null));
		assertTrue(cities.isFinishing());
	}

	@Test
	public void editingPickedBuildingNameForcesVerification() {
		WelraDorActivity main = startMain();
		AutoCompleteTextView address = type(main, "科技园");
		pick(address, 0);
		// Overwrites the picked name with another building's name. Start must then verify the text
		// with the server instead of keeping the building that was picked.
		address.setText("科技园B座");
		idle();
		click(main, R.id.btn_start);
		assertEquals(103, SharedPreferenceUtils.getBuilding(main).getId());
		// The text is only a building name, so no detail address is saved.
		assertNull(SharedPreferenceUtils.getDetailAddress(main));
	}

	@Test
	public void roomTypedAfterSavedBuildingKeepsCartOfSameBuilding() {
		SharedPreferenceUtils.setBuilding(RuntimeEnvironment.getApplication(), 101, "创业大厦");
		CartDao.save(((TakeAwayApplication) RuntimeEnvironment.getApplication()).getDatabase(),
				new Dishes("宫保鸡丁", 1001, 22, 1), new Store(1, "老王家常菜"));
		WelraDorActivity main = startMain();
		((TextView) main.findViewById(R.id.et_location)).append("8层");
		idle();
		click(main, R.id.btn_start);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(CartDao.hasDishes(((TakeAwayApplication) main.getApplication()).getDatabase()));
		assertEquals("8层", SharedPreferenceUtils.getDetailAddress(main).getAddress());
		// The list is building 101's, the same three stores whatever the detail address.
		assertEquals("老王家常菜 川香小馆 粤味茶餐厅", storeNames(main));
	}
}
