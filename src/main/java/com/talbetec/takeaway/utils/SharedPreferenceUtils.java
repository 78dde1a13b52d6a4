/*
 * Persists the takeaway app's per-device state in one private SharedPreferences file named by
 * DEFAULT. It holds the chosen building and detailed address, the logged-in user and login flag,
 * and the user's city. It also holds the remembered screening choices (order mode, tag and store
 * keywords), a random mobile token, the soft level string, the score and a first-launch flag.
 * Every method opens the same file and writes with commit, which blocks until the value is on
 * disk. Readers turn a missing or zero id into null or a default, so callers cannot tell "never
 * saved" from "cleared".
 */
package com.talbetec.takeaway.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.talbetec.takeaway.R;
import com.talbetec.takeaway.ScreeningActivity;
import com.talbetec.takeaway.domain.OrderMode;
import com.telvinor.domain.Building;
import com.telvinor.domain.Common;
import com.telvinor.domain.DetailAddress;
import com.telvinor.domain.User;

import java.util.UUID;

public class SharedPreferenceUtils {
	/**
	 * The key strings below are the names already stored on devices, so changing one, odd
	 * spellings included, leaves earlier saved values unreachable.
	 */
	public static final String USER_BUILDING_NAME = "building_name";
	public static final String USER_BUILDING = "building_id";
	
	public static final String USER_RECEIVE_TIME = "send_time";
	
	/**
	 * The detailed address text only belongs with the building stored alongside it, which is why
	 * setBuilding removes it.
	 */
	private static final String RESERVATIONED_ADDRESS = "reservation_address";
	
	private static final String DEFAULT = "default";

	private final static String USER_ID = "userid";

	private final static String USER_NAME = "username";

	private final static String USER_LASTNAME = "lastname";

	private final static String USER_FIRSTNAME = "firstname";

	private final static String USER_PASSWORD = "password";

	private final static String USER_MOBILEPHONE = "mobilephone";

	private final static String USER_SEX = "sex";

	private final static String IS_LOGIN = "islogin";
	
	private final static String ORDER_MODE_ID = "ordermodeid";
	private final static String ORDER_MODE_NAME = "ordermodename";
	
	private final static String TAG_ID = "tagid";
	private final static String TAG_NAME = "tagname";
	
	private final static String STORE_KEYWORDS = "storekeywrods";
	
	private final static String MOBILE_TOKEN = "mobiletoken";
	
	private final static String SOFR_LEVEL = "softlevel";
	
	private final static String SCORE = "score";
	
	private final static String FIRST_TIME = "fitsttime";
	
	private final static String USER_CITY_ID = "usercityid";
	
	private final static String USER_CITY_NAME = "usercityname";

	/**
	 * Storing a building drops any saved detailed address, since that address went with the
	 * previous building; saveDetailAddress relies on this removal happening before it writes its
	 * own address.
	 */
	public static void setBuilding(Context context, int id, String name) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				DEFAULT, Context.MODE_PRIVATE);
		sharedPreferences.edit().putInt(USER_BUILDING, id).commit();
		sharedPreferences.edit().putString(USER_BUILDING_NAME, name).commit();

		sharedPreferences.edit().remove(RESERVATIONED_ADDRESS).commit();
	}

	public static Building getBuilding(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				DEFAULT, Context.MODE_PRIVATE);
		Building b = new Building(sharedPreferences.getInt(USER_BUILDING, 0),
				sharedPreferences.getString(USER_BUILDING_NAME, null));

		// An id of 0 means no building was stored: on a fresh install getInt returns its default 0
		// and the method returns null.
		return b.getId() == 0 ? null : b;
	}

	/**
	 * 保存用户登陆信息
	 * @param context
	 * @param user
	 */
	public static void saveUser(Context context, User user) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				DEFAULT, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();

		// The email is stored under the username key, and getUser passes it back as the second
		// User constructor argument.
		editor.putInt(USER_ID, user.getId());
		editor.putString(USER_NAME, user.getEmail());
		editor.putString(USER_LASTNAME, user.getLastName());
		editor.putString(USER_FIRSTNAME, user.getFirstName());
		// Any stored password is removed instead of written, so getUser reads null for the
		// password afterwards.
		editor.remove(USER_PASSWORD);
		editor.putString(USER_MOBILEPHONE, user.getMobilePhoneNumber());
		editor.putInt(USER_SEX, user.getSex());

		// A single commit writes all the fields together.
		editor.commit();
	}

	/**
	 * 获取用户登陆信息
	 * @param context
	 * @return
	 */
	public static User getUser(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				DEFAULT, Context.MODE_PRIVATE);
		User user = null;
		// A stored id of 0, or no id at all, means no user was saved, and null is returned.
		int id = sharedPreferences.getInt(USER_ID, 0);
		if (id != 0) {
			user = new User(id, sharedPreferences.getString(USER_NAME, null),
					sharedPreferences.getString(USER_PASSWORD, null),
					sharedPreferences.getString(USER_MOBILEPHONE, null),
					sharedPreferences.getString(USER_LASTNAME, null));
			// Sex falls back to 1 when the key is missing.
			user.setSex(sharedPreferences.getInt(USER_SEX, 1));
			user.setFirstName(sharedPreferences.getString(USER_FIRSTNAME, null));
		}

		return user;
	}

	/**
	 * 保存用户登陆状态
	 * @param context
	 * @param isLogin
	 */
	public static void setLogin(Context context, boolean isLogin) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				DEFAULT, Context.MODE_PRIVATE);
		// The login flag is kept apart from the user fields, so saveUser and setLogin are separate
		// calls.
		sharedPreferences.edit().putBoolean(IS_LOGIN, isLogin).commit();
	}

	/**
	 * 取得用户的登陆状态
	 * @param context
	 */
	public static boolean isLogin(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				DEFAULT, Context.MODE_PRIVATE);
		// Returns false until setLogin(true) has been stored.
		return sharedPreferences.getBoolean(IS_LOGIN, false);
	}

	public static void saveUserCity(Context context, Common city) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				DEFAULT, Context.MODE_PRIVATE);
		// Id and name go into one commit, so both are written together.
		sharedPreferences.edit().putInt(USER_CITY_ID, city.getId()).putString(USER_CITY_NAME, city.getName()).commit();
	}

	/**
	 * 保存外卖地址详情（楼宇和详细地址）
	 * @param context
	 * @param detailAddress
	 */
	public static void saveDetailAddress(Context context, DetailAddress detailAddress) {
		Building b = detailAddress.getBuilding();
		// setBuilding must run first because it removes RESERVATIONED_ADDRESS; writing the address
		// before it would lose the new value.
		setBuilding(context, b.getId(), b.getName());
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				DEFAULT, Context.MODE_PRIVATE);
		sharedPreferences.edit()
				.putString(RESERVATIONED_ADDRESS, detailAddress.getAddress())
				.commit();
	}

	public static DetailAddress getDetailAddress(Context context) {
		DetailAddress detailAddress = null;
		Building b = getBuilding(context);
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				DEFAULT, Context.MODE_PRIVATE);
		String address = sharedPreferences.getString(RESERVATIONED_ADDRESS,
				null);
		// The address key decides the result: with no address, null is returned even when a
		// building is stored. With an address present, the building can still be null when the
		// stored building id is 0.
		if (address != null) {
			detailAddress = new DetailAddress();
			detailAddress.setBuilding(b);
			detailAddress.setAddress(address);
		}
		return detailAddress;
	}
	
	/**
	 * 保存记住的送货方式
	 * @param context
	 * @param orderMode
	 */
	public static void setOrderMode(Context context, Common orderMode) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				DEFAULT, Context.MODE_PRIVATE);
		sharedPreferences.edit().putInt(ORDER_MODE_ID, orderMode.getId()).putString(ORDER_MODE_NAME, orderMode.getName()).commit();
	}
	
	/**
	 * 获取记住的送货方式
	 * @param context
	 * @return
	 */
	public static Common getOrderMode(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				DEFAULT, Context.MODE_PRIVATE);;
		int id = sharedPreferences.getInt(ORDER_MODE_ID, 0);
		Common orderMode;
		// Id 0 means nothing is remembered, for example after clearScreeningMessage, so the first
		// entry of OrderMode.getOrderModes() is used.
		if (id == 0) {
			/**
			 * 取发货方式为默认配送时间
			 */
			orderMode = OrderMode.getOrderModes().get(0);
		} else {
			String name = sharedPreferences.getString(ORDER_MODE_NAME, null);
			orderMode = new Common(id, name);
		}
		return orderMode;
	}
	
	/**
	 * 保存记住的标签
	 * @param context
	 * @param tag
	 */
	public static void setTag(Context context, Common tag) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				DEFAULT, Context.MODE_PRIVATE);
		// Id 0 stands for the all-tags choice, so both keys are removed rather than saved, and
		// getTag then rebuilds that choice from the select_all_tag string.
		if (tag.getId() == 0) {
			sharedPreferences.edit().remove(TAG_ID).remove(TAG_NAME).commit();
		} else {
			sharedPreferences.edit().putInt(TAG_ID, tag.getId()).putString(TAG_NAME, tag.getName()).commit();
		}
	}
	
	/**
	 * 获取记住的标签
	 * @param context
	 * @return
	 */
	public static Common getTag(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				DEFAULT, Context.MODE_PRIVATE);;
		int id = sharedPreferences.getInt(TAG_ID, 0);
		Common tag;
		if (id == 0) {
			/**
			 * 未记住标签时取全部标签
			 */
			tag = new Common(0, context.getString(R.string.select_all_tag));
		} else {
			String name = sharedPreferences.getString(TAG_NAME, null);
			tag = new Common(id, name);
		}
		return tag;
	}
	
	public static void setStoreKeyWords(Context context, String keyWord) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				DEFAULT, Context.MODE_PRIVATE);
		sharedPreferences.edit().putString(STORE_KEYWORDS, keyWord).commit();
	}
	
	public static void clearStoreKeyWords(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				DEFAULT, Context.MODE_PRIVATE);
		sharedPreferences.edit().remove(STORE_KEYWORDS).commit();
	}
	
	public static String getStoreKeyWords(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				DEFAULT, Context.MODE_PRIVATE);
		return sharedPreferences.getString(STORE_KEYWORDS, null);
	}
	
	public static void clearScreeningMessage(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				DEFAULT, Context.MODE_PRIVATE);
		// Keywords, tag and order mode are removed in one commit, so getTag and getOrderMode fall
		// back to their defaults afterwards.
		sharedPreferences.edit()
		.remove(STORE_KEYWORDS)
		.remove(TAG_ID)
		.remove(TAG_NAME)
		.remove(ORDER_MODE_ID)
		.remove(ORDER_MODE_NAME)
		.commit();
		
		// The two static ScreeningActivity flags are reset as well, so the screening state is
		// cleared in memory as well as on disk.
		ScreeningActivity.orderByCanOrder = false;
		ScreeningActivity.orderByHasDiscount = false;
	}
	
	/**
	 * 保存本次安装随机生成的 UUID 的 MD5 值作为 MOBILE_TOKEN（Android 6 起 WiFi MAC 地址对应用是同一个固定值）
	 * @param context
	 */
	public static void setMobileToken(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				DEFAULT, Context.MODE_PRIVATE);
		// Each call makes a new random value and overwrites the previous token. getMobileToken
		// returns null before the first call and a different value after every later call.
		String mobileToken = UUID.randomUUID().toString();
		sharedPreferences.edit().putString(MOBILE_TOKEN, MessageUtils.getMd5String(mobileToken)).commit();
	}
	
	/**
	 * 获取MOBILE_TOKEN
	 * @param context
	 * @return
	 */
	public static String getMobileToken(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				DEFAULT, Context.MODE_PRIVATE);
		return sharedPreferences.getString(MOBILE_TOKEN, null);
	}
	
	public static String getSoftLevel(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				DEFAULT, Context.MODE_PRIVATE);
		return sharedPreferences.getString(SOFR_LEVEL, null);
	}
	
	public static void setSoftLevel(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				DEFAULT, Context.MODE_PRIVATE);
		// Copies the current R.string.soft_level resource into storage; getSoftLevel returns that
		// copy, or null before the first call.
		sharedPreferences.edit().putString(SOFR_LEVEL, context.getString(R.string.soft_level)).commit();
	}
	
	public static void setUserScore(Context context, int score) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				DEFAULT, Context.MODE_PRIVATE);
		sharedPreferences.edit().putInt(SCORE, score).commit();
	}
	
	public static Integer getUserScore(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				DEFAULT, Context.MODE_PRIVATE);
		int score = sharedPreferences.getInt(SCORE, 0);
		// A score of 0 cannot be told apart from no score, and both return null.
		return score == 0 ? null : score;
	}
	
	public static boolean isFirstTime(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				DEFAULT, Context.MODE_PRIVATE);
		// Defaults to true until setFirstTime stores false.
		return sharedPreferences.getBoolean(FIRST_TIME, true);
	}
	
	public static void setFirstTime(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				DEFAULT, Context.MODE_PRIVATE);
		sharedPreferences.edit().putBoolean(FIRST_TIME, false).commit();
	}
 
}
