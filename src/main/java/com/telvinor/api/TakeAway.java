/*
 * Wraps the takeaway service's HTTP endpoints as blocking calls. Each method builds query
 * parameters or a form body, often a JSON string under "shoppingCartData", and sends it through a
 * new HttpTakeAwayClient with the stored Context. The response text goes to JsonToDomainUtils,
 * which builds domain objects or raises the declared exceptions. One shared instance, made through
 * getInstance, holds the Context, the current User and the handler used by the location task.
 * Methods that read the user's id need login or getInstance with a user to have run first.
 * Delivery times are sent as local hour and minute taken from epoch milliseconds, where zero means
 * as soon as possible.
 */
package com.telvinor.api;

import android.content.Context;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.telvinor.domain.Building;
import com.telvinor.domain.Comment;
import com.telvinor.domain.Common;
import com.telvinor.domain.DetailAddress;
import com.telvinor.domain.Dishes;
import com.telvinor.domain.DishesCategory;
import com.telvinor.domain.ErrorInfo;
import com.telvinor.domain.Store;
import com.telvinor.domain.StoreScreeningResult;
import com.telvinor.domain.SuperOrder;
import com.telvinor.domain.User;
import com.telvinor.domain.VerificationResult;
import com.telvinor.exception.AddressErrorException;
import com.telvinor.exception.AuthcodeUnCreateException;
import com.telvinor.exception.MobileAuthCodeErrorException;
import com.telvinor.exception.PasswordWrongException;
import com.telvinor.exception.RecommendNotExistedException;
import com.telvinor.exception.StoreUnSupportException;
import com.telvinor.exception.UserExistedException;
import com.telvinor.exception.UserNotExistedException;
import com.telvinor.listener.GetLocationListener;
import com.telvinor.task.GetLocationTask;
import com.telvinor.utility.HeaderFactory;
import com.telvinor.utility.HttpTakeAwayClient;
import com.telvinor.utility.HttpUtils;
import com.telvinor.utility.NetWorkAPIUrl;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TakeAway {

	/**
	 * Tag for the Log.i calls that print request JSON, URLs and some responses.
	 */
	private static final String TAG = "takeaway_api";// 日志tag

	/**
	 * The process-wide instance is set on the first getInstance call and never cleared here, so
	 * its context stays whichever Context was passed first.
	 */
	private static TakeAway takeAway;

	private Context context;

	public static final String SUCCESS = "SUCCESS";

	/**
	 * Holds the most recently started location task so stopGetLocation can cancel it; starting
	 * again overwrites this reference and leaves the earlier task running.
	 */
	private AsyncTask getLocationTask;

	/**
	 * Both constructors create the handler, because startGetCurrentLocation reads it without a
	 * null check.
	 */
	private TakeAway(User user, Context context) {
		this.user = user;
		takeAwayHandler = new TakeAwayHandler();
		this.context = context;
	}
	/**
	 * After this, isLogin returns false, and methods that build URLs from user.getId() need login
	 * to run again before they are called.
	 */
	public void logout(){
		user = null;
	}

	private TakeAway(Context context) {
		this.context = context;
		takeAwayHandler = new TakeAwayHandler();
	}

	public void login(User user) {
		this.user = user;
	}


	/**
	 * If the instance already exists, only its user is replaced, even with null, and the Context
	 * passed here is ignored.
	 */
	public static TakeAway getInstance(User user, Context context) {
		if (takeAway == null) {
			takeAway = new TakeAway(user, context);
		} else {
			takeAway.user = user;
		}
		return takeAway;
	}

	/**
	 * Leaves any stored user as it is, so a user set by an earlier call stays logged in.
	 */
	public static TakeAway getInstance(Context context) {
		if (takeAway == null) {
			takeAway = new TakeAway(context);
		}
		return takeAway;
	}
	
	/**
	 * The listener goes onto the shared handler before the task starts, so what the task reports
	 * through that handler reaches it; wait is passed to GetLocationTask unchanged and "" is the
	 * task's only argument.
	 */
	public void startGetCurrentLocation(GetLocationListener listener,int wait) {
		takeAwayHandler.setGetLocationListener(listener);
		getLocationTask = new GetLocationTask(context, takeAwayHandler,
				(LocationManager) context
						.getSystemService(Context.LOCATION_SERVICE), wait).execute("");
	}

	/**
	 * cancel(true) lets AsyncTask interrupt the running work; if no task was ever started, nothing
	 * happens.
	 */
	public void stopGetLocation() {
		if (getLocationTask != null) {
			getLocationTask.cancel(true);
		}
	}

	private TakeAwayHandler takeAwayHandler;

	private User user;

	public User getUser() {
		return user;
	}
	/**
	 * 判断用户是否登录
	 * @return
	 */
	public boolean isLogin(){
		return user!=null;
	}
	/**
	 * 获取附近楼宇信息
	 * @param longtitude
	 * @param latitude
	 * @return
	 * @throws IOException
	 * @throws JSONException
	 */
	public List<Building> getNearBuilding(double longtitude,
			double latitude) throws IOException, JSONException {
		// Coordinates are sent in their String.valueOf form under "longitude" and "latitude"; for
		// example 116.3 goes out as "116.3".
		Map<String, String> params = new HashMap<String, String>();
		params.put("longitude", String.valueOf(longtitude));
		params.put("latitude", String.valueOf(latitude));
		String json = getClient().get(HttpUtils.buildGetParams(
				NetWorkAPIUrl.NEAR_BUILDING, params), context);
		return JsonToDomainUtils.jsonToBuildings(json);
	}
	/**
	 * 获取关键字提供的地址
	 * @param keyWord
	 * @return
	 * @throws IOException
	 * @throws JSONException
	 */
	public List<Building> searchBuilding(String keyWord) throws IOException, JSONException {
		Map<String, String> params = new HashMap<String, String>();
		params.put("keyword", keyWord);
		String json = getClient().get(HttpUtils.buildGetParams(
				NetWorkAPIUrl.SEARCH_BUILDING, params), context);
		return JsonToDomainUtils.jsonToBuildings(json);
	}
	/**
	 * 获取店铺列表
	 * @param building
	 * @param keyWord
	 * @param mobileToken
	 * @param address
	 * @return
	 * @throws IOException
	 * @throws JSONException
	 */
	public StoreScreeningResult getStores(Building building, String keyWord,
			String mobileToken,String address) throws IOException, JSONException {
		Map<String, String> params = new HashMap<String, String>();
		// building must be non-null; its id, turned into text, becomes "addressUnitId".
		params.put("addressUnitId", new StringBuilder().append(
				building.getId()).toString());
		// keyword and address are optional and are left out when null, while clientToken is always
		// put, even when it is null.
		if (keyWord != null) {
			params.put("keyword", keyWord);
		}
		params.put("clientToken", mobileToken);
		if (address != null) {
			params.put("address", address);
		}
		String json = getClient().get(HttpUtils.buildGetParams(
				NetWorkAPIUrl.STORES, params), context);
		Log.i(TAG, json);
		List<Store> stores = JsonToDomainUtils.jsonToStores(json);
		// Only the parsed store list is added to the new result; no other part of
		// StoreScreeningResult is set here.
		StoreScreeningResult result = new StoreScreeningResult();
		result.getStores().addAll(stores);
		return result;
	}
	/**
	 * 获取店铺产品信息
	 * @param mobileToken
	 * @param storeId
	 * @return
	 * @throws IOException
	 * @throws JSONException
	 */
	public List<DishesCategory> getStoreDishes(String mobileToken,
			int storeId) throws IOException, JSONException {
		Map<String, String> params = new HashMap<String, String>();
		params.put("clientToken", mobileToken);
		// storeId fills the STORE_DISHES URL template through String.format and is also handed to
		// jsonToMeal along with the response.
		String url = String.format(NetWorkAPIUrl.STORE_DISHES, storeId);
		String json = getClient().get(
				HttpUtils.buildGetParams(url, params), context);
		return JsonToDomainUtils.jsonToMeal(json,storeId);
	}
	
	/**
	 * 
	 * 获取产品信息
	 * @param ids
	 * @return
	 * @throws IOException
	 * @throws JSONException
	 *List<Dishes>
	 */
	public List<Dishes> getDishes(String ids) throws IOException, JSONException {
		Map<String, String> ps = new HashMap<String, String>();
		// ids is passed unchanged as a single "productId" value.
		ps.put("productId", ids);
		String url = HttpUtils.buildGetParams(NetWorkAPIUrl.DISHES, ps);
		String json = getClient().get(url, context);
		return JsonToDomainUtils.jsonToDishes(json);
	}
	/**
	 * 
	 * 获取评论列表
	 * @param storeId
	 * @param start
	 * @param pageSize
	 * @return
	 * @throws IOException
	 * @throws JSONException
	 *List<Comment>
	 */
	public List<Comment> getComments(int storeId, int start, int pageSize)
			throws IOException, JSONException {
		Map<String, String> params = new HashMap<String, String>();
		// Paging goes out as "start" and "number"; for example, start 20 with pageSize 10 sends
		// start "20" and number "10".
		params.put("start", new StringBuilder().append(start).toString());
		params.put("number", new StringBuilder().append(pageSize).toString());
		String json = getClient().get(
				HttpUtils.buildGetParams(
						String.format(NetWorkAPIUrl.COMMENTS, storeId),
						params), context);
		return JsonToDomainUtils.jsonToComments(json);
	}
	/**
	 * 
	 * 获取今日订单
	 * @param userId
	 * @return
	 * @throws IOException
	 * @throws JSONException
	 *List<SuperOrder>
	 */
	public List<SuperOrder> getTodayOrders(int userId) throws IOException,
			JSONException {
		// userId is only formatted into the URL; no query parameters are added.
		String json = getClient().get(
				String.format(NetWorkAPIUrl.TODAY_ORDERS, userId), context);
		return JsonToDomainUtils.jsonToOrder(json);
	}
	/**
	 * 
	 * 获取历史订单
	 * @param userId
	 * @param start
	 * @param pageSize
	 * @return
	 * @throws IOException
	 * @throws JSONException
	 *List<SuperOrder>
	 */
	public List<SuperOrder> getHistoryOrders(int userId, int start, int pageSize)
			throws IOException, JSONException {
		// Uses the same paging parameters as getComments, with userId placed into the
		// HISTORY_ORDERS template.
		Map<String, String> params = new HashMap<String, String>();
		params.put("start", new StringBuilder().append(start).toString());
		params.put("number", new StringBuilder().append(pageSize).toString());
		String url = HttpUtils.buildGetParams(
				String.format(NetWorkAPIUrl.HISTORY_ORDERS, userId), params);
		String json = getClient().get(url, context);
		return JsonToDomainUtils.jsonToOrder(json);
	}
	/**
	 * 
	 * @param phoneNum
	 * 电话号码
	 * @return 接受验证码
	 * @throws JSONException
	 * @throws IOException
	 *String
	 */
	public String getMobileAuthCode(String phoneNum) throws JSONException,
			IOException {
		// The phone number is put into the URL by String.format, and simpleJsonAnalytic reduces
		// the reply to one string.
		String json = getClient().get(
				String.format(NetWorkAPIUrl.MOBILEAUTH_CODE, phoneNum), context);
		return JsonToDomainUtils.simpleJsonAnalytic(json);
	}
	
	/**
	 * 
	 * 检查购物车商铺是否营业
	 * @param stores
	 * @param time
	 * @return
	 * @throws JSONException
	 * @throws IOException
	 *Map<Integer,List<ErrorInfo>>
	 */
	public Map<Integer, List<ErrorInfo>> verificationTime(Collection<Store> stores, long time)
			throws JSONException, IOException {
		// This is computed even when time is 0, but its result is only read when time is not zero.
		int[] times = getHourAndMinute(time);
		JSONArray array = new JSONArray();
		// Only each store's id is sent; the dishes in the cart are not part of this check.
		for (Store s : stores) {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("id", s.getId());
			array.put(jsonObject);
		}
		Map<String, Integer> timeMap = new LinkedHashMap<String, Integer>();
		// A time of 0 means deliver as soon as possible and leaves the map empty. Otherwise a time
		// at 18:45 local adds hour 18 and minute 45; an hour of 0 is sent as 0 here, not remapped
		// as in order.
		if(time!=0){
			timeMap.put("expectArriveHour", times[0]);
			timeMap.put("expectArriveMinute", times[1]);
		}
		JSONObject jObj;
		if(timeMap.size()>0){
			jObj = new JSONObject(timeMap);
			jObj.put("sendASAP", false);
		}else{
			jObj = new JSONObject();
			jObj.put("sendASAP", true);
		}
		// The body then holds the optional hour and minute, sendASAP and a "stores" array such as
		// [{"id":3}], and is posted as the form field shoppingCartData.
		jObj.put("stores", array);
		Log.i(TAG, jObj.toString());
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("shoppingCartData", jObj.toString()));
		String json = getClient()
				.post(NetWorkAPIUrl.VERIFICATION_TIME, context, params,
						HeaderFactory.getDefaultHeader());
		// The reply is parsed by the same error parser that order uses, giving lists of ErrorInfo
		// keyed by integer.
		return JsonToDomainUtils.verficationError(json);
	}

	/**
	 * 
	 * 获取购物车可用优惠最大
	 * @param b
	 * @param dishes
	 * @return
	 * @throws JSONException
	 * @throws IOException
	 *VerificationResult
	 */
	public VerificationResult verificationCart(Building b, Map<Store, List<Dishes>> dishes)
			throws JSONException, IOException {
		JSONObject jsonParams = new JSONObject();

		// b must be non-null; its id becomes "addressUnitId".
		jsonParams.put("addressUnitId", b.getId());
		JSONArray arrayStore = new JSONArray();
		// Stores are visited in the order of the map passed in, and each store's dish list must be
		// non-null for the inner loop.
		for (Store store : dishes.keySet()) {
			JSONObject jsonStore = new JSONObject();
			jsonStore.put("id", store.getId());
			JSONArray arratProducts = new JSONArray();
			List<Dishes> ds = dishes.get(store);
			for (Dishes d : ds) {
				JSONObject jsonProduct = new JSONObject();
				jsonProduct.put("id", d.getId());
				// The price goes through its string form into BigDecimal, so the JSON number
				// carries the digits the price prints as; for example, 12.5 stays 12.5.
				jsonProduct.put("price", new BigDecimal(new StringBuilder().append(
						d.getPrice()).toString()));
				// Unlike order, quantity is always sent here, including a count of 1.
				jsonProduct.put("quantity", d.getCount());
				arratProducts.put(jsonProduct);
			}
			jsonStore.put("products", arratProducts);
			arrayStore.put(jsonStore);
		}
		// The store array sits under "store" here, while verificationTime puts its array under
		// "stores".
		jsonParams.put("store", arrayStore);
		Log.i(TAG,jsonParams.toString());
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("shoppingCartData", jsonParams
				.toString()));
		String json = getClient().post(NetWorkAPIUrl.VERIFICATION_CART, context, params, HeaderFactory.getDefaultHeader());
		Log.i(TAG,json);
		return JsonToDomainUtils.verificationCart(json);
	}

	/**
	 * 
	 * 订单
	 * @param userId
	 * @param nickName
	 * @param mobilePhoneNumber
	 * @param buildingId
	 * @param detailAddress
	 * @param time
	 * @param sex
	 * @param products
	 * @param discounts
	 * @param mobileToken
	 * @return
	 * @throws JSONException
	 * @throws IOException
	 *Map<Integer,List<ErrorInfo>>
	 */
	public Map<Integer, List<ErrorInfo>> order(int userId, String nickName,
			String mobilePhoneNumber, int buildingId, String detailAddress,
			long time, String sex, Map<Store, List<Dishes>> products,
			Map<String, Float> discounts, String mobileToken)
			throws JSONException, IOException {
		// One JSON object is built per store, carrying its send price, dishes, optional remark and
		// the shared discount list.
		JSONArray arrayStore = new JSONArray();
		for (Store store : products.keySet()) {
			JSONObject jsonStore = new JSONObject();
			jsonStore.put("id", store.getId());
			// The send price uses the same string-to-BigDecimal conversion as dish prices and is
			// sent as "sendTip".
			BigDecimal sendPrice = new BigDecimal(new StringBuilder().append(
					store.getSendPrice()).toString());
			jsonStore.put("sendTip", sendPrice);
			List<Dishes> ds = products.get(store);
			JSONArray arrayProduct = new JSONArray();
			for (Dishes d : ds) {
				JSONObject jsonProduct = new JSONObject();
				jsonProduct.put("id", d.getId());
				jsonProduct.put("price", new BigDecimal(new StringBuilder().append(
						d.getPrice()).toString()));
				// quantity is only written for counts above 1, so a dish with count 1 or 0 goes
				// out with just its id and price.
				if (d.getCount() > 1) {
					jsonProduct.put("quantity", d.getCount());
				}
				arrayProduct.put(jsonProduct);
			}
			jsonStore.put("products", arrayProduct);
			// The remark is sent as "comment" only when it is non-null.
			if (store.getRemark() != null) {
				jsonStore.put("comment", store.getRemark());
			}
			// The same discounts map is copied into every store's object; an empty map leaves
			// "preferentialTerms" out entirely.
			if (discounts.size() > 0) {
				JSONArray arrayDiscount = new JSONArray();
				for (String des : discounts.keySet()) {
					JSONObject jsonDiscount = new JSONObject();
					jsonDiscount.put("description", des);
					// A discount whose amount is 0 or less is sent with only its description; each
					// key must map to a non-null Float, or unboxing throws.
					if(discounts.get(des)>0){
						jsonDiscount.put("amountDouble", discounts.get(des));
					}
					arrayDiscount.put(jsonDiscount);
				}
				jsonStore.put("preferentialTerms", arrayDiscount);
			}
			arrayStore.put(jsonStore);
		}
		JSONObject jsonOrder = new JSONObject();
		jsonOrder.put("addressUnitId", buildingId);
		jsonOrder.put("address", detailAddress);
		jsonOrder.put("customerCallName", nickName);
		jsonOrder.put("customerGender", sex);
		jsonOrder.put("phoneNumber", mobilePhoneNumber);
		// A time of 0 selects ASAP and sends no hour or minute.
		if(time == 0){
			jsonOrder.put("sendASAP", true);
		}else{
			jsonOrder.put("sendASAP", false);
			int[] times = getHourAndMinute(time);
			int hour = times[0];
			// Midnight hours are sent as 24: a time at 00:30 local becomes expectArriveHour 24 and
			// expectArriveMinute 30, while hours 1 to 23 pass through unchanged.
			if (hour == 0) {
				hour = 24;
			}
			jsonOrder.put("expectArriveHour", hour);
			jsonOrder.put("expectArriveMinute", times[1]);
		}
		jsonOrder.put("store", arrayStore);
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("shoppingCartData", jsonOrder
				.toString()));
		// Besides the JSON body, the client token is a separate form field, and userId fills the
		// ORDER URL template.
		params.add(new BasicNameValuePair("clientToken", mobileToken));
		String url = String.format(NetWorkAPIUrl.ORDER, userId);
		Log.i(TAG, url);
		Log.i(TAG, jsonOrder.toString());
		String json = getClient().post(url, context,
				params, HeaderFactory.getDefaultHeader());
		return JsonToDomainUtils.verficationError(json);
	}

	/**
	 * Formats epoch milliseconds as "HH:mm" in the device's default time zone and splits on the
	 * colon, so hour is 0 to 23 and minute 0 to 59; for example, 18:05 gives {18, 5}. A new
	 * SimpleDateFormat is made on each call, so no formatter is shared between threads.
	 */
	private int[] getHourAndMinute(long time) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
		String[] times = dateFormat.format(new Date(time)).split(":");
		int hour = Integer.parseInt(times[0]);
		int minute = Integer.parseInt(times[1]);
		return new int[] { hour, minute };
	}
	
	/**
	 * 
	 * 评论订单
	 * @param speedScore
	 * @param tasteScore
	 * @param serviceScore
	 * @param content
	 * @param orderId
	 * @param userId
	 * @return
	 * @throws IOException
	 * @throws JSONException
	 *String
	 */
	public String commentOrder(int speedScore, int tasteScore,
			int serviceScore, String content, int orderId, int userId)
			throws IOException, JSONException {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// The three scores are sent as decimal strings with no range check here; orderId goes out
		// as "suborderId" and userId fills the COMMENT_ORDER template.
		params.add(new BasicNameValuePair("speedScore", new StringBuilder().append(speedScore).toString()));
		params.add(new BasicNameValuePair("serviceScore", new StringBuilder().append(serviceScore).toString()));
		params.add(new BasicNameValuePair("tasteScore", new StringBuilder().append(tasteScore).toString()));
		params.add(new BasicNameValuePair("comment", content));
		params.add(new BasicNameValuePair("suborderId", new StringBuilder().append(orderId).toString()));
		String json = getClient().post(String.format(NetWorkAPIUrl.COMMENT_ORDER, userId), context, params, HeaderFactory.getDefaultHeader());
		return JsonToDomainUtils.simpleJsonAnalytic(json);
	}
	
	/**
	 * 
	 * 确定订单
	 * @param userId
	 * @param orderId
	 * @return
	 * @throws IOException
	 * @throws JSONException
	 *String
	 */
	public String confirmOrder(int userId,int orderId) throws IOException, JSONException{
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("suborderId", new StringBuilder().append(orderId).toString()));
		String json = getClient().post(String.format(NetWorkAPIUrl.CONFIRM_ORDER, userId), context, params, HeaderFactory.getDefaultHeader());
		return JsonToDomainUtils.simpleJsonAnalytic(json);
	}

	/**
	 * Each request gets a new client object, so nothing from this class's client is reused between
	 * calls.
	 */
	private HttpTakeAwayClient getClient() {
		return new HttpTakeAwayClient();
	}
	
	/**
	 * Sends the id string as "storeId" and parses the reply with the same store-list parser used
	 * by the Building-based getStores.
	 */
	public List<Store> getStores(String id) throws IOException, JSONException {
		Map<String, String> params = new HashMap<String, String>();
		params.put("storeId", id);
		String url = HttpUtils.buildGetParams(NetWorkAPIUrl.STORE,
				params);
		String json = getClient().get(url, context);
		return JsonToDomainUtils.jsonToStores(json);
	}
	
	/**
	 * Sends name, gender, phone number and verification code as form fields, with userId formatted
	 * into the UPDATE_USER URL.
	 */
	public String updateUser(String mobileAuthCode, String mobilePhoneNumber,
			String sex, String nickName, int userId) throws IOException,
			JSONException {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("callName", nickName));
		params.add(new BasicNameValuePair("gender", sex));
		params.add(new BasicNameValuePair("mobileNumber", mobilePhoneNumber));
		params.add(new BasicNameValuePair("mobileVerificationCode",
				mobileAuthCode));
		String json = getClient().post(
				String.format(NetWorkAPIUrl.UPDATE_USER, userId), context,
				params, HeaderFactory.getDefaultHeader());
		return JsonToDomainUtils.simpleJsonAnalytic(json);
	}
	/**
	 * 
	 * 获得某一个用户的地址
	 * @param mobileToken
	 * @return
	 * @throws IOException
	 * @throws JSONException
	 *List<DetailAddress>
	 */
	public List<DetailAddress> getDetailAddresses(String mobileToken)
			throws IOException, JSONException {
		// The token is put into the ADDRESSES URL itself, not sent as a query parameter.
		String json = getClient().get(
				String.format(NetWorkAPIUrl.ADDRESSES, mobileToken),
				context);
		return JsonToDomainUtils.jsonToDetailAddress(json);
	}
	/**
	 * 
	 * 用户登陆
	 * @param email
	 * @param password
	 * @return
	 * @throws IOException
	 * @throws JSONException
	 * @throws UserNotExistedException
	 * @throws PasswordWrongException
	 *User
	 */
	public User userLogin(String email, String password)
			throws IOException, JSONException, UserNotExistedException,
			PasswordWrongException {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("password", password));
		params.add(new BasicNameValuePair("mobileType", "ANDROID"));
		// Each login makes a new random UUID as mobileToken, so the token differs on every call.
		// This method does not store the returned user; login must be called for isLogin to become
		// true.
		params.add(new BasicNameValuePair("mobileToken", UUID.randomUUID()
				.toString()));
		String json = getClient().post(NetWorkAPIUrl.LOGIN, context,
				params, HeaderFactory.getDefaultHeader());
		// Email and password are passed to jsonToUser along with the response, which decides
		// between a User and the two declared exceptions.
		return JsonToDomainUtils.jsonToUser(json, email, password);
	}	
	/**
	 * 
	 * 用户注册
	 * @param params
	 * @return
	 * @throws IOException
	 * @throws JSONException
	 * @throws UserExistedException
	 * @throws MobileAuthCodeErrorException
	 * @throws AuthcodeUnCreateException
	 * @throws RecommendNotExistedException
	 *Integer
	 */
	
	public Integer registe(String... params) throws IOException, JSONException,
			UserExistedException, MobileAuthCodeErrorException,
			AuthcodeUnCreateException, RecommendNotExistedException {
		// params is positional and needs at least eight entries: email, password, last name, first
		// name, gender, phone, verification code and referrer phone. Fewer throws
		// ArrayIndexOutOfBoundsException.
		String email = params[0];
		String password = params[1];
		String lastName = params[2];
		String firstName = params[3];
		String sex = params[4]; // M male,F famale
		String mobilePhoneNumber = params[5];
		String authCode = params[6];
		String recommend = params[7];
		
		List<BasicNameValuePair> ps = new ArrayList<BasicNameValuePair>();
		ps.add(new BasicNameValuePair("email", email));
		ps.add(new BasicNameValuePair("password", password));
		ps.add(new BasicNameValuePair("lastName", lastName));
		ps.add(new BasicNameValuePair("firstName", firstName));
		ps.add(new BasicNameValuePair("gender", sex));
		ps.add(new BasicNameValuePair("mobileNumber", mobilePhoneNumber));
		ps.add(new BasicNameValuePair("mobileVerificationCode", authCode));
		ps.add(new BasicNameValuePair("mobileType", "ANDROID"));
		ps.add(new BasicNameValuePair("mobileToken",UUID.randomUUID().toString()));
		// The referrer phone is sent only when it is non-null and non-empty.
		if(!TextUtils.isEmpty(recommend)){
			ps.add(new BasicNameValuePair("referrerMobileNumber", recommend));
		}
		String json = getClient().post(NetWorkAPIUrl.REGISTE, context, ps,
				HeaderFactory.getDefaultHeader());
		return JsonToDomainUtils.jsonToUserId(json);
	}
	/**
	 * 
	 * 验证地址是否合格
	 * @param address
	 * @return
	 * @throws IOException
	 * @throws JSONException
	 * @throws AddressErrorException
	 *Building
	 */
	public Building verificationAddress(String address) throws IOException, JSONException, AddressErrorException{ 
		Map<String, String> params = new HashMap<String, String>();
		params.put("address", address);
		String url = HttpUtils.buildGetParams(NetWorkAPIUrl.VERIFICATION_ADDRESS,
				params);
		String json = getClient().get(url, context);
		return JsonToDomainUtils.jsonToBuilding(json);
	}
	/**
	 * 
	 * 获取优惠的种类
	 * @return
	 * @throws IOException
	 * @throws JSONException
	 *List<Common>
	 */
	public List<Common> getTage() throws IOException,JSONException{
		String json = getClient().get(NetWorkAPIUrl.TAGS, context);
		return JsonToDomainUtils.jsonToTags(json);
	}
	/**
	 * 
	 * 修改用户密码
	 * @param oldPassword
	 * @param newPassword
	 * @return
	 * @throws IOException
	 * @throws JSONException
	 *String
	 */
	public String changePassword(String oldPassword,String newPassword) throws IOException,JSONException{
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("oldPassword", oldPassword));
		params.add(new BasicNameValuePair("newPassword", newPassword));
		// Needs a logged-in user, since the URL is built from user.getId(); the reply goes through
		// jsonToResult, not simpleJsonAnalytic.
		String json = getClient().post(String.format(NetWorkAPIUrl.CHANGE_PASSWORD, user.getId()),context,params,HeaderFactory.getDefaultHeader());
		return JsonToDomainUtils.jsonToResult(json);
	}
	/**
	 * 
	 * 用户资料修改
	 * @param lastName
	 * @param firstName
	 * @param sex
	 * @return
	 * @throws IOException
	 * @throws JSONException
	 *String
	 */
	public String changeUserInfo(String lastName,String firstName,int sex) throws IOException,JSONException{
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("lastName", lastName));
		params.add(new BasicNameValuePair("firstName", firstName));
		// sex 2 maps to "F", and every other value, including 0 and 1, maps to "M".
		String genter = "M";
		if(sex==2){
			genter = "F";
		}
		params.add(new BasicNameValuePair("gender", genter));
		// Also reads the stored user's id for the URL, so a user must be logged in.
		String json = getClient().post(String.format(NetWorkAPIUrl.CHANGE_USERINFO, user.getId()), context, params, HeaderFactory.getDefaultHeader());
		return JsonToDomainUtils.simpleJsonAnalytic(json);
	}
	/**
	 * The request runs on a new background thread and the caller gets nothing back; an IOException
	 * is only printed.
	 */
	public void recordCall(final String mobileToken,final int storeId){
		Thread thread = new Thread(){

			@Override
			public void run() {
				// Thread.run with no Runnable does nothing, so this call has no effect on the
				// request below.
				super.run();
				Map<String, String> ps = new HashMap<String, String>();
				ps.put("storeId", new StringBuilder().append(storeId).toString());
				// The token fills the RECORD_CALL template, and the store id is added as a
				// "storeId" query parameter.
				String url = HttpUtils.buildGetParams(String.format(NetWorkAPIUrl.RECORD_CALL, mobileToken), ps);
				try {
					new HttpTakeAwayClient().get(url, context);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
		};
		thread.start();
	}
	/**
	 * 
	 * 获得用户积分
	 * @return
	 * @throws IOException
	 * @throws JSONException
	 *int
	 */
	public int getUserScore() throws IOException,JSONException{
		// The score is read for the stored user's id, so a user must be logged in.
		String url = String.format(NetWorkAPIUrl.USER_SCORE, user.getId());
		String json = getClient().get(url, context);
		return JsonToDomainUtils.jsonToScore(json);
	}
	/**
	 * 
	 * 忘记密码
	 * @param mobilePhoneNumber
	 * @return 返回密码是否修改
	 * @throws IOException
	 * @throws JSONException
	 * @throws UserNotExistedException
	 *boolean
	 */
	public boolean resetPassword(String mobilePhoneNumber) throws IOException,JSONException,UserNotExistedException{
		// The phone number is appended straight onto the URL text, without going through
		// buildGetParams.
		String url = NetWorkAPIUrl.RESET_PASSWORD+mobilePhoneNumber;
		String json = getClient().get(url, context);
		return JsonToDomainUtils.jsonResetPassword(json);
	}
	/**
	 *
	 * 获取当前软件版本
	 * @return
	 * @throws IOException
	 * @throws JSONException
	 *String
	 */
	public String getCurrentSoftLevel() throws IOException,JSONException{
		String json = getClient().get(NetWorkAPIUrl.CURRENT_SOFT_LEVEL, context);
		return JsonToDomainUtils.jsonToVersion(json);
	}
	/**
	 * 
	 * 注册和邀请分别获得积分
	 * @return
	 * @throws IOException
	 * @throws JSONException
	 *int[]
	 */
	public int[] getRegisteScore() throws IOException,JSONException{
		// The two scores come back as an int array built by jsonToRegisteScores.
		String json = getClient().get(NetWorkAPIUrl.REGISTE_SCORE, context);
		return JsonToDomainUtils.jsonToRegisteScores(json);
	}
	/**
	 * 
	 * 搜索商铺
	 * @param storeId
	 * @param addressId
	 * @return
	 * @throws IOException
	 * @throws JSONException
	 * @throws StoreUnSupportException
	 *Store
	 */
	public Store searchStore(int storeId,int addressId) throws IOException,JSONException,StoreUnSupportException{
		Map<String, String> params = new HashMap<String, String>();
		// Both ids are turned into text for "storeId" and "addressId", and jsonToStore turns the
		// reply into one Store.
		params.put("storeId", new StringBuilder().append(storeId).toString());
		params.put("addressId", new StringBuilder().append(addressId).toString());
		String json = getClient().get(HttpUtils.buildGetParams(NetWorkAPIUrl.SEARCH_STORE, params), context);
		return JsonToDomainUtils.jsonToStore(json);
	}
	/**
	 * 
	 * 获取产品详情
	 * @param dishesId
	 * @return
	 * @throws IOException
	 * @throws JSONException
	 *String
	 */
	public String getDishesDetail(int dishesId) throws IOException,JSONException{
		Map<String, String> params = new HashMap<String, String>();
		params.put("productId", new StringBuilder().append(dishesId).toString());
		// The product id is sent as "productId", and the detail is returned as a plain string.
		String json = getClient().get(HttpUtils.buildGetParams(NetWorkAPIUrl.DISHES_DETAIL, params), context);
		return JsonToDomainUtils.jsonToDishesDetail(json);
	}
	
}
