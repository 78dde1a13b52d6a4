/*
 * Static helpers turn server JSON response strings into the app's domain objects (orders, stores,
 * menus, users, comments, cart checks), using org.json for parsing. A response carries an "error"
 * object, a "data" value, or both, and most public methods check for "error" first, then either
 * return its text, raise a matching checked exception, or go on to read "data". Order parsing
 * first builds id-keyed lookup maps of items, products and sub-orders, then puts the sub-orders
 * under each top-level order. No mutable state is shared between calls, so the methods can be
 * called in any order.
 */
package com.telvinor.api;

import com.telvinor.domain.Building;
import com.telvinor.domain.BusinessTime;
import com.telvinor.domain.CartDiscountInfo;
import com.telvinor.domain.Comment;
import com.telvinor.domain.Common;
import com.telvinor.domain.DetailAddress;
import com.telvinor.domain.DiscountInfo;
import com.telvinor.domain.Dishes;
import com.telvinor.domain.DishesCategory;
import com.telvinor.domain.ErrorInfo;
import com.telvinor.domain.Order;
import com.telvinor.domain.Store;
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

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonToDomainUtils {

	//基本信息
	private static final String ERROR = "error";
	private static final String DATA = "data";
	
	//订单信息
	private final static String ORDER_ERROR = "order_error";
	/**
	 * Missing sub-order creation times fall back to this, so new Date(0) gives the epoch instead
	 * of failing.
	 */
	private final static long DEFAULT_CREATE_TIME = 0;
	
	private static JSONObject getJsonObject(String obj)throws JSONException{
		return new JSONObject(obj);
	}
	
	/**
	 * Joins the value of every key in the "error" object with commas, in the order keys() returns
	 * them, and cuts the trailing comma. For {"error":{"a":"x","b":"y"}} the builder holds "x,y,"
	 * and the result is "x,y". An empty error object leaves the builder empty, so substring(0,-1)
	 * throws StringIndexOutOfBoundsException.
	 */
	private static String defaultErrorAnalytic(JSONObject jObject)throws JSONException{
		final JSONObject jsonObject = jObject.getJSONObject(ERROR);
		Iterator<String> keys = jsonObject.keys();
		StringBuilder sbErrors = new StringBuilder();
		while(keys.hasNext()){
			String key = keys.next();
			sbErrors.append(jsonObject.getString(key)).append(",");
		}
		return sbErrors.toString().substring(0,sbErrors.length()-1);
	}
	
	/**
	 * Parses an order list in four passes over "data". Sub-order items and products go into maps
	 * keyed by their JSON keys, sub-orders are built from them into a third map, and the "orders"
	 * array then groups sub-orders by id into SuperOrder objects. Each later pass looks up ids the
	 * earlier passes stored, so an id that has no entry gives null and a NullPointerException.
	 */
	public static List<SuperOrder> jsonToOrder(String json)throws JSONException{
		final JSONObject jsonObject = getJsonObject(json);
		final JSONObject jsonData = jsonObject.getJSONObject(DATA);
		final Map<Integer, Dishes> products = new HashMap<Integer, Dishes>();
		final Map<Integer,Common> items = new HashMap<Integer,Common>();
		
		//解析商品信息
		JSONObject jsonItems = jsonData.getJSONObject("suborderItems");
		Iterator<String> itItemIds = jsonItems.keys();
		while(itItemIds.hasNext()){
			String id = itItemIds.next();
			JSONObject jsonItem = jsonItems.getJSONObject(id);
			int productId = jsonItem.optInt("productId", 0);
			int count = jsonItem.optInt("quantity", 0);
			// Common is used only as a carrier here: its id holds the product id and its name
			// holds the quantity as text, which is parsed back to an int when dishes are built
			// below. A missing quantity becomes "0".
			Common c = new Common(productId,count+"");
			c.setPrice((float)jsonItem.getDouble("priceDouble"));
			// Item keys must be decimal integers, or parseInt throws NumberFormatException. The
			// same holds for product and sub-order keys.
			items.put(Integer.parseInt(id), c);
		}
		
		JSONObject jsonProducts = jsonData.getJSONObject("products");
		Iterator<String> itProductIds = jsonProducts.keys();
		while(itProductIds.hasNext()){
			String id = itProductIds.next();
			JSONObject jsonProduct = jsonProducts.getJSONObject(id);
			
			String name = jsonProduct.optString("name", ORDER_ERROR);
			int productId = Integer.parseInt(id);
			// Only name and id matter in this map. Price and store id are left at 0 because each
			// dish's price is taken from its sub-order item when the order's dishes are built.
			Dishes d = new Dishes(name,productId,0,0);
			products.put(productId, d);	
		}
		
		
		
		final Map<Integer, Order> subOrders = new HashMap<Integer, Order>();
		//解析子订单信息
		JSONObject jsonSubOrders = jsonData.getJSONObject("suborders");
		Iterator<String> itSuborderIds = jsonSubOrders.keys();
		while(itSuborderIds.hasNext()){
			String id = itSuborderIds.next();
			JSONObject jsonSubOrder = jsonSubOrders.getJSONObject(id);
			JSONObject jsonStore = jsonSubOrder.getJSONObject("store");
			// A missing store id becomes 0. That value is also the key of this sub-order's
			// discount maps below.
			Store s = new Store(jsonStore.optInt("id",0),jsonStore.optString("fullDisplayName",ORDER_ERROR));
			s.setMobilePhoneNum(jsonStore.optString("contactPhoneNumber", "010-00000000"));
			int orderId = Integer.parseInt(id); 
			Date createTime = new Date(jsonSubOrder.optLong("createTime",DEFAULT_CREATE_TIME));
			String orderCode = jsonSubOrder.optString("suborderNumber",ORDER_ERROR);		
			float sendPrice = (float)jsonSubOrder.optDouble("sendTipDouble",0.0);
			boolean isComment = jsonSubOrder.optBoolean("commented",false);
			float price = (float)jsonSubOrder.optDouble("amountDouble", 0.0);
			
			Order order = new Order(orderId,orderCode,price,s);
			
			
			// A commented sub-order gets the state "COMMENTED" whatever its server status.
			// "status" is read, and must be present, only when "commented" is false or missing.
			if(isComment){
				order.setOrderState("COMMENTED");
			}else{
				order.setOrderState(jsonSubOrder.getString("status"));
			}
			
			// Each sub-order gets its own DiscountInfo, so the message and price maps each hold
			// one entry, keyed by this sub-order's store id.
			DiscountInfo info = new DiscountInfo();
			JSONArray arrayDiscount = jsonSubOrder.getJSONArray("preferentialTerms");
			ArrayList<String> discounts = new ArrayList<String>();
			for(int j = 0;j<arrayDiscount.length();j++){
				JSONObject jsonDis = arrayDiscount.getJSONObject(j);
				String discount = jsonDis.getString("description");
				
				discounts.add(discount);
				
			}
			
			info.getDiscountMessages().put(s.getId(), discounts);
			
			float discountPrice = (float) jsonSubOrder.optDouble("preferentialAmountDouble",0.0);
			
			info.getDiscountPrices().put(s.getId(), discountPrice);
			
			order.setDiscountInfo(info);
			
			order.setDate(createTime);
			order.setFailReason(jsonSubOrder.optString("rejectReason", ""));
			order.getStore().setSendPrice(sendPrice);
			//解析商品信息
			JSONArray arrayItemIds = jsonSubOrder.getJSONArray("suborderItems");
			
			// Each entry is a sub-order item id. It resolves to an item, whose Common id resolves
			// to a product, and the new Dishes takes its name and id from the product and its
			// price from the item. For example, item {productId:7, quantity:2, priceDouble:3.5}
			// with product 7 named "Rice" yields Rice, price 3.5, count 2.
			for(int i = 0;i < arrayItemIds.length();i++){
				final Common c = items.get(arrayItemIds.getInt(i));
				final Dishes d = products.get(c.getId());
				Dishes dishes = new Dishes(d.getName(),d.getId(),c.getPrice(),d.getStoreId());
				dishes.setCount(Integer.parseInt(c.getName()));
				order.getDishes().add(dishes);
			}
			
			
			subOrders.put(orderId, order);
		}
		
		// One Calendar is reused for every order. set() keeps the year, month and day of the
		// moment of parsing and replaces only the hour and minute. An expected arrival of 12 and
		// 30 therefore becomes 12:30 on the parsing day, with seconds and milliseconds left over
		// from getInstance().
		final Calendar calendar = Calendar.getInstance();
		final List<SuperOrder> superOrders = new ArrayList<SuperOrder>();
		final JSONArray arrayOrders = jsonData.getJSONArray("orders");
		for(int i = 0;i < arrayOrders.length();i++){
			final JSONObject jsonOrder = arrayOrders.getJSONObject(i);
			final SuperOrder superOrder = new SuperOrder(jsonOrder.optInt("id",0),jsonOrder.optString("orderNumber",ORDER_ERROR));
			final JSONObject jsonContact = jsonOrder.getJSONObject("contactInfo");
			final String address = jsonContact.getString("address");
			final String mobilePhone = jsonContact.getString("phoneNumber");
			final String call = jsonContact.optString("customerCallName","");
			final String sex = jsonContact.getString("customerGender");
			final Building b = new Building (jsonContact.getInt("addressUnitId"),jsonContact.getString("addressUnitName"));
			
			
			final int sendHour = jsonOrder.getInt("expectArriveHour");
			final int sendMinute = jsonOrder.getInt("expectArriveMinute");
			calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), sendHour, sendMinute);
			Date sendDate = calendar.getTime();
			//可以看出superOrder的属性只是这几个存在一起的订单公用的属性
			superOrder.setAddress(address);
			superOrder.setSex(sex);
			superOrder.setBuilding(b);
			superOrder.setCall(call);
			superOrder.setMobilePhoneNumber(mobilePhone);
			//解析子订单id
			final JSONArray arraySubOrderIds = jsonOrder.getJSONArray("suborders");
			// Each listed sub-order id must be a key of the "suborders" object parsed above. The
			// order's contact details, building and expected arrival time are copied onto every
			// sub-order, so each Order stands on its own.
			for(int j = 0,id;j < arraySubOrderIds.length();j++){
				id = arraySubOrderIds.getInt(j);
				superOrder.getSubOrderIds().add(id);
				Order o = subOrders.get(id);
				//每个子订单的属性除了superOrder的属性还拥有自己的属性
				o.setAddress(address);
				o.setBuilding(b);
				o.setCall(call);
				o.setSex(sex);
				o.setMobilePhoneNumber(mobilePhone);
				o.setReceiveDate(sendDate);
				superOrder.getSubOrderDetails().add(o);
			}
			
			// Unlike the sub-order time, the order's "createTime" is required, and getLong throws
			// if it is missing.
			superOrder.setCreateDate(new Date(jsonOrder.getLong("createTime")));
			
			
			
			superOrders.add(superOrder);
			
			
			
		}
		
		return superOrders;
		
	
	}
	
	
	/**
	 * If "error" is present, returns a result in the error state carrying the parsed per-code
	 * errors, and "data" is not read. Otherwise it reads the per-store discounts from "data" and
	 * marks the result successful. When both keys are present, "error" takes precedence.
	 */
	public static VerificationResult verificationCart(String json)throws JSONException{
		final JSONObject jObj = getJsonObject(json);
		final VerificationResult result = new VerificationResult();
		
		if(jObj.has(ERROR)){
			final Map<Integer,List<ErrorInfo>> errors = analyticVerificaionError(jObj);
			result.setVerificationState(VerificationResult.VERIFICATION_ERROR);
			result.getErrors().putAll(errors);
		}else{
			result.setDiscountInfo(analyticDiscountInfo(jObj));
			result.setVerificationState(VerificationResult.VERIFICATION_SUCCESS);
		}
		
		
		
		return result;
		
	}
	
	/**
	 * Returns only the error map. It is empty when the response has "data" and no "error". A
	 * response with neither key throws JSONException with an empty message.
	 */
	public static Map<Integer,List<ErrorInfo>> verficationError(String json)throws JSONException{
		final JSONObject jObj = getJsonObject(json);
		
		final Map<Integer,List<ErrorInfo>> errors = new HashMap<Integer,List<ErrorInfo>>();
		if(jObj.has(ERROR)){
			errors.putAll(analyticVerificaionError(jObj));
		}else if(!jObj.has(DATA)){
			throw new JSONException("");
		}
		
		return errors;
		
	}
	
	
	/**
	 * Each key of the "error" object must parse as an int code. Each code maps to a list of
	 * ErrorInfo built from that key's array.
	 */
	private static Map<Integer,List<ErrorInfo>> analyticVerificaionError(JSONObject jObj)throws JSONException{
		final Map<Integer,List<ErrorInfo>> errors = new HashMap<Integer,List<ErrorInfo>>();
		
		final JSONObject jsonError = jObj.getJSONObject(ERROR);
		final Iterator<String> itCodes = jsonError.keys();
		while(itCodes.hasNext()){
			final String code = itCodes.next();
			final int errorCode = Integer.parseInt(code);
			
			List<ErrorInfo> es = new ArrayList<ErrorInfo>();
			// This code gets an empty list and its value is never read, so it need not be an
			// array.
			if(errorCode == TakeAwayError.ERROR_DISCOUNT_OVER_TIME){
				errors.put(errorCode, es);
				continue;
			}
			
			final JSONArray array = jsonError.getJSONArray(code);
			ErrorInfo e;
			JSONObject j;
			// Array elements come in two forms. An object with productId and storeId sets both
			// fields. For any other element, such as a bare int, the catch sets both dishes id and
			// store id to that int: for [12], getJSONObject(0) throws, and the ErrorInfo gets 12
			// for both. If the element is neither form, getInt in the catch throws out of the
			// method.
			for(int i = 0 ;i < array.length();i++){
				e = new ErrorInfo();
				try{
					j = array.getJSONObject(i);
					e.setDishesId(j.getInt("productId"));
					e.setStoreId(j.getInt("storeId"));
				}catch(Exception e1){
					e1.printStackTrace();
					e.setDishesId(array.getInt(i));
					e.setStoreId(array.getInt(i));
				}
				
				es.add(e);
			}
			errors.put(errorCode, es);
		}
		
		
		
		return errors;
	}
	
	/**
	 * Every key of "data" is a store id. For each store it maps each term's description to its
	 * amount (0 when absent) and records the store's total discount, which is required. Terms are
	 * keyed by description, so two terms with the same description keep only the later amount.
	 */
	public static CartDiscountInfo analyticDiscountInfo(JSONObject jObj)throws JSONException{
		CartDiscountInfo info = new CartDiscountInfo();
		
		final Map<Integer,Map<String,Float>> msgs = new HashMap<Integer,Map<String,Float>>();
		
		final Map<Integer,Float> discountPrices = new HashMap<Integer,Float>();
		
		
		JSONObject jsonData = jObj.getJSONObject(DATA);
		JSONObject jsonStoreDiscount;
		JSONArray arrayMsg;
		JSONObject jsonDiscount;
		Iterator<String> keys = jsonData.keys();
		while(keys.hasNext()){
			String key = keys.next();
			jsonStoreDiscount = jsonData.getJSONObject(key);
			Map<String,Float> discount = new HashMap<String,Float>();
			arrayMsg = jsonStoreDiscount.getJSONArray("preferentialTerms");
			for(int i = 0;i < arrayMsg.length();i++){
				jsonDiscount = arrayMsg.getJSONObject(i);
				String discountDes = jsonDiscount.getString("description");
				float discountPrice = (float)jsonDiscount.optDouble("amountDouble",0.0);
				discount.put(discountDes, discountPrice);
			}
			float discountPrice = (float) jsonStoreDiscount.getDouble("preferentialAmountDouble");
			
			msgs.put(Integer.parseInt(key), discount);
			
			discountPrices.put(Integer.parseInt(key), discountPrice);
		}
		
		info.getDiscountMessages().putAll(msgs);
		info.getDiscountPrices().putAll(discountPrices);
		
		return info;
	}
	
	/**
	 * "data" must be an array. A missing nickname becomes "XX" and missing text becomes "", but
	 * the three scores and "createTime" are required, and any gap throws JSONException for the
	 * whole list.
	 */
	public static List<Comment> jsonToComments(String json)throws JSONException{
		JSONObject jsonComment;
		
		final JSONArray arrayComments = getJsonObject(json).getJSONArray(DATA);
		List<Comment> comments = new ArrayList<Comment>();
		for(int i = 0;i < arrayComments.length();i++){
			jsonComment = arrayComments.getJSONObject(i);
			String nickName = jsonComment.optString("nickname", "XX");
			String content = jsonComment.optString("comment", "");
			int speedScore = jsonComment.getInt("speedScore");
			int tasteScore = jsonComment.getInt("tasteScore");
			int	serviceScore = jsonComment.getInt("serviceScore");
			Date commentDate = new Date(jsonComment.getLong("createTime"));
			
			Comment c = new Comment(nickName,content,commentDate);
			c.setSpeedScore(speedScore);
			c.setTasteScore(tasteScore);
			c.setServiceScore(serviceScore);
			
			comments.add(c);
			
		}
		
		return comments;
	}
	
	/**
	 * Returns either the comma-joined error text or the "data" string, so a caller gets a plain
	 * String in both cases and must tell them apart by content.
	 */
	public static String simpleJsonAnalytic(String json)throws JSONException{
		JSONObject jObj = getJsonObject(json);
		
		if(jObj.has(ERROR)){
			return defaultErrorAnalytic(jObj);
		}
		
		return jObj.getString(DATA);
	}
	
	/**
	 * All six fields are required in each element, and missing ones throw. Store parsing calls
	 * this for both the order-accept and the send periods.
	 */
	public static List<BusinessTime> jsonToBusinessTime(JSONArray array)throws JSONException{
		final List<BusinessTime> times = new ArrayList<BusinessTime>();	
		
		
		for(int i = 0;i < array.length();i++){
			JSONObject jsonObject = array.getJSONObject(i);
			int startHour = jsonObject.getInt("startHour");
			int endHour = jsonObject.getInt("endHour");
			int startMinute = jsonObject.getInt("startMinute");
			int endMinute = jsonObject.getInt("endMinute");
			int startWeekDay = jsonObject.getInt("startDay");
			int endWeekDay = jsonObject.getInt("endDay");
			
			BusinessTime b = new BusinessTime();
			b.setStartHour(startHour);
			b.setEndHour(endHour);
			b.setStartMinute(startMinute);
			b.setEndMinute(endMinute);
			b.setStartWeekDay(startWeekDay);
			b.setEndWeekDay(endWeekDay);
			
			times.add(b);
			
		}
		
		return times;
	}
	
	/**
	 * Parses each element of the "data" array with the same field rules and defaults as
	 * analyticStore, repeated inline. A change to store parsing needs to be made in both places to
	 * keep the two results alike.
	 */
	public static List<Store> jsonToStores(String json)throws JSONException{
		final JSONObject jsonObject = getJsonObject(json);
		
		final List<Store> stores = new ArrayList<Store>();
		
		final JSONArray array = jsonObject.getJSONArray(DATA);
		for(int i = 0;i < array.length();i++){
			final JSONObject jsonStore  = array.getJSONObject(i);
			int id = jsonStore.getInt("id");
			
			final JSONArray arrayOrderTime = jsonStore.getJSONArray("orderAcceptTimePeriods");
			final List<BusinessTime> orderTimes = jsonToBusinessTime(arrayOrderTime);
			
			
			
			final JSONArray arraySendTime = jsonStore.getJSONArray("orderSendTimePeriods");
			final List<BusinessTime> sendTimes = jsonToBusinessTime(arraySendTime);
			
			String name = jsonStore.optString("fullDisplayName","error");
			String address = jsonStore.optString("address","error");
			float startSendPrice = (float)jsonStore.optDouble("minAmountLimitDouble", 0);
			int minCount = jsonStore.optInt("minSetLimit", 0);
			int commentCount = jsonStore.optInt("commentNumber", 0);
			float sendPrice = (float)jsonStore.optDouble("sendTipDouble", 0);
			int level = jsonStore.optInt("consumptionLevel",0);
			int minArriveTime = jsonStore.optInt("minArriveTime", 60);
			String phoneNumber = jsonStore.optString("contactPhoneNumber", "000000");
			
			final JSONArray arrayPrefer = jsonStore.getJSONArray("preferentialTerms");
			StringBuilder sbPrefer = new StringBuilder();
			//商家信息目前只有优惠这一条
			for(int j = 0;j<arrayPrefer.length();j++){
				// Each term is followed by CRLF. The setter below cuts the last two characters, so
				// ["A","B"] becomes "A\r\nB". With no terms, the store message is never set.
				sbPrefer.append(arrayPrefer.getString(j)).append("\r\n");
			}
			//商家承诺
			final JSONArray arrayPromises = jsonStore.getJSONArray("promises");
			final String[] promises = new String[arrayPromises.length()];
			for(int j = 0;j <arrayPromises.length();j++){
				promises[j] = arrayPromises.getJSONObject(j).getString("pictureUri");
			}
			
			//商家类别,当取不到时,返回空串
			final String cate = jsonStore.optString("tag","");
			
			final String sendRange = jsonStore.optString("sendRange","error");
			
			//取不到logo,默认
			final String url = jsonStore.optString("imageUri", "null");
			
			//完成率,当取不到的时候默认为0
			final int complete = jsonStore.optInt("orderSuccessRadio", 0);
			final NumberFormat numformat = NumberFormat.getPercentInstance();
			
			// The rate arrives as a whole percent and is scaled to a fraction for the percent
			// formatter, so 95 becomes 0.95 and then "95%" in the default locale's style. A
			// missing rate gives "0%".
			final String completePercent = numformat.format(complete/100.0);
			
			Store s = new Store(id,name);
			s.setStartSendCount(minCount);
			
			s.setMobilePhoneNum(phoneNumber);
			s.setSendPrice(sendPrice);
			s.setStartSendPrice(startSendPrice);
			s.getOrderTimes().addAll(orderTimes);
			s.getOrderSendTimes().addAll(sendTimes);
			s.setCommentCount(commentCount);
			s.setAddress(address);
			s.setsendRange(sendRange);
			s.setMinArriveTime(minArriveTime);
			s.setLevel(level);
			// The raw period arrays are kept as JSON text alongside the parsed lists.
			s.setSendTimeJsonArray(arraySendTime.toString());
			s.setOrderTimeJsonArray(arrayOrderTime.toString());
			// Stores that omit "provideWebOrder" count as supporting web orders.
			s.setSupportNetOrder(jsonStore.optBoolean("provideWebOrder", true));
			s.setPromises(promises);
			s.setOrderCompleteRadio(completePercent);
			
			//设置优惠信息
			if(sbPrefer.length() > 0){
				s.setStoreMessage(sbPrefer.substring(0, sbPrefer.length()-2));
			}
			s.setLogoUrl(url);
			
			s.setCategory(cate);
			//设置商家标签
			final JSONArray arrayTags = jsonStore.getJSONArray("tags");
			for(int j = 0;j < arrayTags.length();j++){
				final JSONObject jsonTag = arrayTags.getJSONObject(j);
				s.getTags().add(new Common(jsonTag.getInt("id"),jsonTag.getString("name")));
			}
			
			stores.add(s);
		}
		
		
		return stores;
	}
	
	/**
	 * Missing ids and names become 0 and "error", so a malformed entry still produces a Building
	 * and does not throw.
	 */
	public static List<Building> jsonToBuildings(String json)throws JSONException{
		final JSONObject jsonObject = getJsonObject(json);
		
		final JSONArray buildingArray = jsonObject.getJSONArray(DATA);
		
		List<Building> buildings = new ArrayList<Building>();
		
		for(int i = 0;i <buildingArray.length();i++){
			final JSONObject jsonBuilding = buildingArray.getJSONObject(i);
			
			Building b = new Building(jsonBuilding.optInt("id", 0),jsonBuilding.optString("name","error"));
			
			buildings.add(b);
		}
		
		return buildings;
	}
	
	/**
	 * Each address requires a unit name and a unit id. A missing street address becomes an empty
	 * string.
	 */
	public static List<DetailAddress> jsonToDetailAddress(String json)throws JSONException{
		final JSONArray array  = getJsonObject(json).getJSONArray(DATA);
		List<DetailAddress> addresses = new ArrayList<DetailAddress>();
		
		for(int i = 0;i < array.length();i++){
			DetailAddress a = new DetailAddress();
			final JSONObject jsonAddress = array.getJSONObject(i);
			
			final String buildingName = jsonAddress.getString("addressUnitName");
			final int buildingId = jsonAddress.getInt("addressUnitId");
			final Building b = new Building(buildingId,buildingName);
			a.setBuilding(b);
			
			a.setAddress(jsonAddress.optString("address", ""));
			
			addresses.add(a);
		}
		
		return addresses;
	}
	
	/**
	 * Dishes are stored under their JSON key, but each Dishes object takes its id from the
	 * product's "id" field. The category lists look dishes up by key, so a listed product id with
	 * no matching key adds null to the category. The storeId argument is stamped on every dish.
	 */
	public static List<DishesCategory> jsonToMeal(String json,int storeId)throws JSONException{
		List<DishesCategory> dcs = new ArrayList<DishesCategory>();
		final JSONObject jsonObject = getJsonObject(json);
		
		Map<Integer,Dishes> dishes = new HashMap<Integer,Dishes>();
		final JSONObject jsonData = jsonObject.getJSONObject(DATA);
		final JSONObject jsonProducts = jsonData.getJSONObject("products");
		Iterator<String> keys = jsonProducts.keys();
		while(keys.hasNext()){
			String key = keys.next();
			JSONObject jsonProduct = jsonProducts.getJSONObject(key);
			
			Dishes d = new Dishes(jsonProduct.optString("name", "error"),jsonProduct.optInt("id", 0),(float)jsonProduct.optDouble("priceDouble", 0.0),storeId);
			d.setImageUrl(jsonProduct.optString("imageUri", "null"));
			
			dishes.put(Integer.parseInt(key), d);
		}
		
		
		JSONArray array = jsonData.getJSONArray("classifications");
		for(int i = 0;i < array.length();i++){
			JSONObject jsonCate = array.getJSONObject(i);
			DishesCategory dc = new DishesCategory();
			dc.setId(jsonCate.getInt("id"));
			dc.setName(jsonCate.getString("name"));
			
			JSONArray arrayIds = jsonCate.getJSONArray("products");
			for(int j = 0;j<arrayIds.length();j++){
				int id = arrayIds.getInt(j);
				dc.getDishes().add(dishes.get(id));
			}
			
			dcs.add(dc);
		}
		
		return dcs;
		
		
	}
	
	/**
	 * Error key "101" raises UserNotExistedException and "111" raises PasswordWrongException. Any
	 * other error falls through to reading "data", which throws JSONException if "data" is absent.
	 * The email and password are not in the response and are passed in to be stored on the User.
	 */
	public static User jsonToUser(String json,String email,String password)throws JSONException,UserNotExistedException,PasswordWrongException{
		JSONObject jsonObject = getJsonObject(json);
		if(jsonObject.has(ERROR)){
			JSONObject jsonError = jsonObject.getJSONObject(ERROR);
			if(jsonError.has("101")){
				throw new UserNotExistedException();
			}else if(jsonError.has("111")){
				throw new PasswordWrongException();
			}
		}
		JSONObject jsonData = jsonObject.getJSONObject(DATA);
		int userId = jsonData.getInt("id");
		String lastName = jsonData.getString("lastName");
		String firstName = jsonData.optString("firstName","");
		String gender = jsonData.optString("gender");
		String mobilePhoneNumber = jsonData.optString("mobileNumber", null);
		User user;
		// Without a mobile number the user is built with no phone or name and given state 2.
		// Otherwise it gets name and phone, and sex 1 for gender "M" and 2 for anything else,
		// including a missing gender, which optString turns into "".
		if(mobilePhoneNumber == null){
			user = new User(userId,email,password,null,null);
			user.setState(2);
		}else{
			user = new User(userId,email,password,mobilePhoneNumber,lastName);
			user.setFirstName(firstName);
			if(gender.equals("M")){
				user.setSex(1);
			}else{
				user.setSex(2);
			}	
		}
		

		return user;
	}
	
	/**
	 * Each listed error key raises its own exception, checked in the order shown. An unlisted
	 * error falls through to the "data" lookup, which throws JSONException when "data" is absent.
	 */
	public static int jsonToUserId(String json)throws JSONException, UserExistedException, MobileAuthCodeErrorException, AuthcodeUnCreateException, RecommendNotExistedException{
		final JSONObject jsonObject = getJsonObject(json);
		if(jsonObject.has(ERROR)){
			JSONObject jsonError = jsonObject.getJSONObject(ERROR);
			if(jsonError.has("102")){
				throw new UserExistedException();
			}else if(jsonError.has("121")){
				throw new MobileAuthCodeErrorException();
			}else if(jsonError.has("122")){
				throw new AuthcodeUnCreateException();
			}else if(jsonError.has("130")){
				throw new RecommendNotExistedException();
			}
		}
		
		return jsonObject.getJSONObject(DATA).getInt("customerId");
	}
	
	public static List<Dishes> jsonToDishes(String json)throws JSONException{
		final JSONArray arrayDishes = getJsonObject(json).getJSONArray(DATA);
		List<Dishes> ds = new ArrayList<Dishes>();
		for(int i = 0 ;i < arrayDishes.length(); i++){
			JSONObject jsonDishes = arrayDishes.getJSONObject(i);
			// Name, id and price are required, and a missing store id becomes 0.
			Dishes d = new Dishes(jsonDishes.getString("name"),jsonDishes.getInt("id"),(float)jsonDishes.getDouble("priceDouble"),jsonDishes.optInt("storeId", 0));
			ds.add(d);
		}
		
		return ds;
	}
	
	public static List<Common> jsonToTags(String json)throws JSONException{
		final JSONArray arrayTags = getJsonObject(json).getJSONArray(DATA);
		List<Common> tags = new ArrayList<Common>();
		for(int i = 0;i < arrayTags.length();i++){
			JSONObject jsonTag = arrayTags.getJSONObject(i);
			int id = jsonTag.getInt("id");
			String name= jsonTag.getString("name");
			tags.add(new Common(id,name));
		}
		
		return tags;
	}
	
	/**
	 * Any "error" key raises AddressErrorException, whatever its contents.
	 */
	public static Building jsonToBuilding(String json)throws JSONException,AddressErrorException{
		JSONObject jsonObject = getJsonObject(json);
		if(jsonObject.has(ERROR)){
			throw new AddressErrorException();
		}
		JSONObject jsonData = jsonObject.getJSONObject(DATA);
		
		
		return new Building(jsonData.getInt("id"),jsonData.getString("name"));
	}
	
	/**
	 * Because "error" is checked first, a response carrying both keys reports "error". One with
	 * neither key throws.
	 */
	public static String jsonToResult(String json)throws JSONException{
		
		JSONObject jsonObject = getJsonObject(json);
		if(jsonObject.has(ERROR)){
			return ERROR;
		}else if(jsonObject.has(DATA)){
			return TakeAway.SUCCESS;
		}
		throw new JSONException("no data");
		
	}
	
	/**
	 * "data" takes precedence over "error". Error key "103" raises UserNotExistedException, and
	 * any other error returns false.
	 */
	public static boolean jsonResetPassword(String json)throws JSONException,UserNotExistedException{
		JSONObject jsonObject = getJsonObject(json);
		boolean result = false;
		if(jsonObject.has(DATA)){
			result = true;
		}else if(jsonObject.has(ERROR)){
			JSONObject jsonError = jsonObject.getJSONObject(ERROR);
			if(jsonError.has("103")){
				throw new UserNotExistedException();
			}
		}
		return result;
		
	}
	
	public static int jsonToScore(String json)throws JSONException{
		
		final JSONObject jsonObject = getJsonObject(json);
		
		return jsonObject.getJSONObject(DATA).getInt("totalPoints");
		
	}
	

	public static String jsonToVersion(String json)throws JSONException{
		
		final JSONObject jsonObject = getJsonObject(json);
		return jsonObject.getJSONObject(DATA).getString("value");
		
	}
	
	
	/**
	 * The "value" string must be a decimal integer, or parseInt throws NumberFormatException. The
	 * result is always a one-element array.
	 */
	public static int[] jsonToRegisteScores(String json)throws JSONException{
		final JSONObject jsonObject = getJsonObject(json);
		
		final String score = jsonObject.getJSONObject(DATA).getString("value");
		return new int[] {Integer.parseInt(score)};
	}
	
	/**
	 * Error key "727" raises StoreUnSupportException. Other errors fall through to the "data"
	 * read, which throws JSONException if it is missing.
	 */
	public static Store jsonToStore(String json)throws JSONException,StoreUnSupportException{
		final JSONObject jsonObject = getJsonObject(json);
		if(jsonObject.has(ERROR)){
			JSONObject jsonError = jsonObject.getJSONObject(ERROR);
			if(jsonError.has("727")){
				throw new StoreUnSupportException();
			}
		}
		
		final JSONObject jsonStore = jsonObject.getJSONObject(DATA);
		
		return analyticStore(jsonStore);
		
	}
	
	/**
	 * Builds one Store with the same field rules and defaults used inside jsonToStores. Missing
	 * id, period arrays, "preferentialTerms", "promises" or "tags" throw JSONException, while the
	 * scalar fields fall back to the defaults shown.
	 */
	private static Store analyticStore(JSONObject jsonStore)throws JSONException{
		int id = jsonStore.getInt("id");
		
		final JSONArray arrayOrderTime = jsonStore.getJSONArray("orderAcceptTimePeriods");
		final List<BusinessTime> orderTimes = jsonToBusinessTime(arrayOrderTime);
		
		
		
		final JSONArray arraySendTime = jsonStore.getJSONArray("orderSendTimePeriods");
		final List<BusinessTime> sendTimes = jsonToBusinessTime(arraySendTime);
		
		String name = jsonStore.optString("fullDisplayName","error");
		String address = jsonStore.optString("address","error");
		float startSendPrice = (float)jsonStore.optDouble("minAmountLimitDouble", 0);
		int minCount = jsonStore.optInt("minSetLimit", 0);
		int commentCount = jsonStore.optInt("commentNumber", 0);
		float sendPrice = (float)jsonStore.optDouble("sendTipDouble", 0);
		int level = jsonStore.optInt("consumptionLevel",0);
		int minArriveTime = jsonStore.optInt("minArriveTime", 60);
		String phoneNumber = jsonStore.optString("contactPhoneNumber", "000000");
		
		final JSONArray arrayPrefer = jsonStore.getJSONArray("preferentialTerms");
		StringBuilder sbPrefer = new StringBuilder();
		//商家信息目前只有优惠这一条
		for(int j = 0;j<arrayPrefer.length();j++){
			sbPrefer.append(arrayPrefer.getString(j)).append("\r\n");
		}
		//商家承诺
		final JSONArray arrayPromises = jsonStore.getJSONArray("promises");
		final String[] promises = new String[arrayPromises.length()];
		for(int j = 0;j <arrayPromises.length();j++){
			promises[j] = arrayPromises.getJSONObject(j).getString("pictureUri");
		}
		
		//商家类别,当取不到时,返回空串
		final String cate = jsonStore.optString("tag","");
		
		final String sendRange = jsonStore.optString("sendRange","error");
		
		//取不到logo,默认
		final String url = jsonStore.optString("imageUri", "null");
		
		//完成率,当取不到的时候默认为0
		final int complete = jsonStore.optInt("orderSuccessRadio", 0);
		final NumberFormat numformat = NumberFormat.getPercentInstance();
		
		final String completePercent = numformat.format(complete/100.0);
		
		Store s = new Store(id,name);
		s.setStartSendCount(minCount);
		
		s.setMobilePhoneNum(phoneNumber);
		s.setSendPrice(sendPrice);
		s.setStartSendPrice(startSendPrice);
		s.getOrderTimes().addAll(orderTimes);
		s.getOrderSendTimes().addAll(sendTimes);
		s.setCommentCount(commentCount);
		s.setAddress(address);
		s.setsendRange(sendRange);
		s.setMinArriveTime(minArriveTime);
		s.setLevel(level);
		s.setSendTimeJsonArray(arraySendTime.toString());
		s.setOrderTimeJsonArray(arrayOrderTime.toString());
		s.setSupportNetOrder(jsonStore.optBoolean("provideWebOrder", true));
		s.setPromises(promises);
		s.setOrderCompleteRadio(completePercent);
		
		//设置优惠信息
		if(sbPrefer.length() > 0){
			s.setStoreMessage(sbPrefer.substring(0, sbPrefer.length()-2));
		}
		s.setLogoUrl(url);
		
		s.setCategory(cate);
		//设置商家标签
		final JSONArray arrayTags = jsonStore.getJSONArray("tags");
		for(int j = 0;j < arrayTags.length();j++){
			final JSONObject jsonTag = arrayTags.getJSONObject(j);
			s.getTags().add(new Common(jsonTag.getInt("id"),jsonTag.getString("name")));
		}
		
		return s;
	}

	/**
	 * Requires a "data" object with a "description" string. Anything else throws JSONException.
	 */
	public static String jsonToDishesDetail(String json) throws JSONException {
		
		return getJsonObject(json).getJSONObject(DATA).getString("description");
	}

}
