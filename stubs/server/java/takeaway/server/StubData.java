/*
 * Replacement, written for this project, of the app's server that can't be had: the in-memory data
 * (loaded from seed.json) and the work of each endpoint under /1.0/. StubServer routes the HTTP
 * requests here. Answers are {"data": ...} or {"error": {"<code>": ...}} as JsonToDomainUtils reads
 * them. Every public method is synchronized: requests arrive on several threads.
 */
package takeaway.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class StubData {

	/** Code of the answers for a store, product, metadata name or address that does not exist. */
	static final int NOT_FOUND = 404;

	static class Building {
		int id;
		String name;
		double longitude, latitude;
	}

	static class Period {
		int startDay, endDay, startHour, startMinute, endHour, endMinute;
	}

	static class Promotion {
		String description;
		double over, minus;
	}

	static class Product {
		int id, storeId;
		String name, description, imageUri;
		double price;
		boolean selling;
	}

	static class Category {
		int id;
		String name;
		List<Product> products = new ArrayList<Product>();
	}

	static class Comment {
		String nickname, comment;
		int speedScore, tasteScore, serviceScore;
		long createTime;
	}

	static class Store {
		int id;
		JSONObject seed;
		String name;
		double sendTip, minAmountLimit;
		int minSetLimit, minArriveTime;
		boolean provideWebOrder;
		List<Integer> tags = new ArrayList<Integer>();
		List<Integer> buildings = new ArrayList<Integer>();
		List<Period> acceptPeriods, sendPeriods;
		List<Promotion> promotions = new ArrayList<Promotion>();
		List<Category> categories = new ArrayList<Category>();
		List<Comment> comments = new ArrayList<Comment>();
	}

	static class Customer {
		int id, totalPoints;
		String email, password, lastName, firstName, gender, mobileNumber;
	}

	static class Item {
		int id, productId, quantity;
		double price;
	}

	static class Term {
		String description;
		double amount;
	}

	static class SubOrder {
		int id;
		String number, status = "NEW", rejectReason, comment;
		Store store;
		long createTime;
		double sendTip, amount, preferentialAmount;
		boolean commented;
		List<Item> items = new ArrayList<Item>();
		List<Term> terms = new ArrayList<Term>();
		Order order;
	}

	static class Order {
		int id, customerId, addressUnitId, expectArriveHour, expectArriveMinute;
		String number, clientToken, addressUnitName, address, phoneNumber, callName, gender;
		long createTime;
		List<SubOrder> subOrders = new ArrayList<SubOrder>();
	}

	static class UsedAddress {
		int addressUnitId;
		String addressUnitName, address;
	}

	private final Random random = new Random();

	private Map<Integer, Building> buildings;
	private JSONArray tags;
	private Map<String, String> metadata;
	private Map<Integer, Store> stores;
	private Map<Integer, Product> products;
	private Map<Integer, Customer> customers;
	private Map<String, String> codes;
	private List<Order> orders;
	private Map<Integer, SubOrder> subOrders;
	private Map<String, List<UsedAddress>> addresses;
	private List<String> calls;
	private int customerSeq, orderSeq, subOrderSeq, itemSeq;

	StubData() {
		reset();
	}

	// ---------------------------------------------------------------- seed

	synchronized void reset() {
		JSONObject seed;
		try {
			seed = new JSONObject(readSeed());
		} catch (JSONException e) {
			throw new IllegalStateException("seed.json is not valid JSON", e);
		}
		buildings = new LinkedHashMap<Integer, Building>();
		stores = new LinkedHashMap<Integer, Store>();
		products = new LinkedHashMap<Integer, Product>();
		customers = new LinkedHashMap<Integer, Customer>();
		metadata = new HashMap<String, String>();
		codes = new HashMap<String, String>();
		orders = new ArrayList<Order>();
		subOrders = new HashMap<Integer, SubOrder>();
		addresses = new HashMap<String, List<UsedAddress>>();
		calls = new ArrayList<String>();
		orderSeq = 0;
		subOrderSeq = 0;
		itemSeq = 0;
		customerSeq = 0;
		try {
			JSONArray array = seed.getJSONArray("buildings");
			for (int i = 0; i < array.length(); i++) {
				JSONObject j = array.getJSONObject(i);
				Building b = new Building();
				b.id = j.getInt("id");
				b.name = j.getString("name");
				b.longitude = j.getDouble("longitude");
				b.latitude = j.getDouble("latitude");
				buildings.put(b.id, b);
			}
			tags = seed.getJSONArray("tags");
			JSONObject meta = seed.getJSONObject("metadata");
			JSONArray names = meta.names();
			for (int i = 0; i < names.length(); i++) {
				metadata.put(names.getString(i), meta.getString(names.getString(i)));
			}
			array = seed.getJSONArray("customers");
			for (int i = 0; i < array.length(); i++) {
				JSONObject j = array.getJSONObject(i);
				Customer c = new Customer();
				c.id = j.getInt("id");
				c.email = j.getString("email");
				c.password = j.getString("password");
				c.lastName = j.getString("lastName");
				c.firstName = j.optString("firstName", "");
				c.gender = j.getString("gender");
				c.mobileNumber = j.optString("mobileNumber", null);
				c.totalPoints = j.optInt("totalPoints", 0);
				customers.put(c.id, c);
				customerSeq = Math.max(customerSeq, c.id);
			}
			array = seed.getJSONArray("stores");
			for (int i = 0; i < array.length(); i++) {
				Store s = readStore(array.getJSONObject(i));
				stores.put(s.id, s);
			}
		} catch (JSONException e) {
			throw new IllegalStateException("seed.json lacks a field", e);
		}
	}

	private String readSeed() {
		InputStream in = StubData.class.getResourceAsStream("seed.json");
		if (in == null) {
			throw new IllegalStateException("takeaway/server/seed.json is not on the class path");
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
			return new String(out.toByteArray(), "UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException("cannot read seed.json", e);
		}
	}

	private Store readStore(JSONObject j) throws JSONException {
		Store s = new Store();
		s.seed = j;
		s.id = j.getInt("id");
		s.name = j.getString("fullDisplayName");
		s.sendTip = j.getDouble("sendTip");
		s.minAmountLimit = j.getDouble("minAmountLimit");
		s.minSetLimit = j.getInt("minSetLimit");
		s.minArriveTime = j.getInt("minArriveTime");
		s.provideWebOrder = j.getBoolean("provideWebOrder");
		s.tags = ints(j.getJSONArray("tags"));
		s.buildings = ints(j.getJSONArray("buildings"));
		s.acceptPeriods = periods(j.getJSONArray("orderAcceptTimePeriods"));
		s.sendPeriods = periods(j.getJSONArray("orderSendTimePeriods"));
		JSONArray array = j.getJSONArray("promotions");
		for (int i = 0; i < array.length(); i++) {
			JSONObject jp = array.getJSONObject(i);
			Promotion p = new Promotion();
			p.description = jp.getString("description");
			p.over = jp.getDouble("over");
			p.minus = jp.getDouble("minus");
			s.promotions.add(p);
		}
		array = j.getJSONArray("classifications");
		for (int i = 0; i < array.length(); i++) {
			JSONObject jc = array.getJSONObject(i);
			Category c = new Category();
			c.id = jc.getInt("id");
			c.name = jc.getString("name");
			JSONArray ps = jc.getJSONArray("products");
			for (int k = 0; k < ps.length(); k++) {
				JSONObject jp = ps.getJSONObject(k);
				Product p = new Product();
				p.id = jp.getInt("id");
				p.storeId = s.id;
				p.name = jp.getString("name");
				p.price = jp.getDouble("price");
				p.description = jp.getString("description");
				p.imageUri = jp.getString("imageUri");
				p.selling = jp.optBoolean("selling", true);
				c.products.add(p);
				products.put(p.id, p);
			}
			s.categories.add(c);
		}
		array = j.getJSONArray("comments");
		for (int i = 0; i < array.length(); i++) {
			JSONObject jc = array.getJSONObject(i);
			Comment c = new Comment();
			c.nickname = jc.getString("nickname");
			c.comment = jc.getString("comment");
			c.speedScore = jc.getInt("speedScore");
			c.tasteScore = jc.getInt("tasteScore");
			c.serviceScore = jc.getInt("serviceScore");
			c.createTime = jc.getLong("createTime");
			s.comments.add(c);
		}
		return s;
	}

	private static List<Integer> ints(JSONArray array) throws JSONException {
		List<Integer> list = new ArrayList<Integer>();
		for (int i = 0; i < array.length(); i++) {
			list.add(array.getInt(i));
		}
		return list;
	}

	private static List<Period> periods(JSONArray array) throws JSONException {
		List<Period> list = new ArrayList<Period>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject j = array.getJSONObject(i);
			Period p = new Period();
			p.startDay = j.getInt("startDay");
			p.endDay = j.getInt("endDay");
			p.startHour = j.getInt("startHour");
			p.startMinute = j.getInt("startMinute");
			p.endHour = j.getInt("endHour");
			p.endMinute = j.getInt("endMinute");
			list.add(p);
		}
		return list;
	}

	// ---------------------------------------------------------------- answers

	static JSONObject data(Object value) throws JSONException {
		JSONObject answer = new JSONObject();
		answer.put("data", value);
		return answer;
	}

	static JSONObject error(int code, Object value) throws JSONException {
		JSONObject error = new JSONObject();
		error.put(String.valueOf(code), value);
		JSONObject answer = new JSONObject();
		answer.put("error", error);
		return answer;
	}

	private static JSONObject errors(Map<Integer, JSONArray> errors) throws JSONException {
		JSONObject error = new JSONObject();
		for (Integer code : errors.keySet()) {
			error.put(String.valueOf(code), errors.get(code));
		}
		JSONObject answer = new JSONObject();
		answer.put("error", error);
		return answer;
	}

	private static void addError(Map<Integer, JSONArray> errors, int code, Object value) {
		JSONArray array = errors.get(code);
		if (array == null) {
			array = new JSONArray();
			errors.put(code, array);
		}
		array.put(value);
	}

	private static double round(double value) {
		return Math.round(value * 100) / 100.0;
	}

	// ---------------------------------------------------------------- time periods

	/** The app's own reading of periods (DomainUtils.isStoreCanOrder): weekday 1 = Monday. */
	static boolean covers(List<Period> periods, Calendar c) {
		int weekDay = c.get(Calendar.DAY_OF_WEEK) - 1;
		if (weekDay == 0) {
			weekDay = 7;
		}
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		for (Period p : periods) {
			if (weekDay < p.startDay || weekDay > p.endDay) {
				continue;
			}
			if (hour == p.startHour) {
				if (minute >= p.startMinute) {
					return true;
				}
			} else if (hour > p.startHour && hour < p.endHour) {
				return true;
			} else if (hour == p.endHour && minute <= p.endMinute) {
				return true;
			}
		}
		return false;
	}

	/** When the food is to arrive: now plus the store's least time, or today at the asked time. */
	private static Calendar arrival(JSONObject cart, Store s) {
		Calendar c = Calendar.getInstance();
		if (cart.optBoolean("sendASAP", true) || !cart.has("expectArriveHour")) {
			c.add(Calendar.MINUTE, s.minArriveTime);
			return c;
		}
		int hour = cart.optInt("expectArriveHour");
		if (hour >= 24) {
			c.add(Calendar.DATE, 1);
			hour -= 24;
		}
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, cart.optInt("expectArriveMinute"));
		return c;
	}

	// ---------------------------------------------------------------- JSON of the data

	private JSONObject storeJson(Store s, String base) throws JSONException {
		JSONObject j = new JSONObject();
		j.put("id", s.id);
		j.put("fullDisplayName", s.name);
		j.put("address", s.seed.getString("address"));
		j.put("contactPhoneNumber", s.seed.getString("contactPhoneNumber"));
		j.put("tag", s.seed.getString("category"));
		j.put("consumptionLevel", s.seed.getInt("consumptionLevel"));
		j.put("minArriveTime", s.minArriveTime);
		j.put("sendTipDouble", s.sendTip);
		j.put("minAmountLimitDouble", s.minAmountLimit);
		j.put("minSetLimit", s.minSetLimit);
		j.put("commentNumber", s.comments.size());
		j.put("orderSuccessRadio", s.seed.getInt("orderSuccessRadio"));
		j.put("provideWebOrder", s.provideWebOrder);
		j.put("sendRange", s.seed.getString("sendRange"));
		j.put("imageUri", base + s.seed.getString("imageUri"));
		JSONArray promises = new JSONArray();
		JSONArray seedPromises = s.seed.getJSONArray("promises");
		for (int i = 0; i < seedPromises.length(); i++) {
			JSONObject p = new JSONObject();
			p.put("pictureUri", base + seedPromises.getString(i));
			promises.put(p);
		}
		j.put("promises", promises);
		JSONArray storeTags = new JSONArray();
		for (int i = 0; i < tags.length(); i++) {
			if (s.tags.contains(tags.getJSONObject(i).getInt("id"))) {
				storeTags.put(tags.getJSONObject(i));
			}
		}
		j.put("tags", storeTags);
		JSONArray terms = new JSONArray();
		for (Promotion p : s.promotions) {
			terms.put(p.description);
		}
		j.put("preferentialTerms", terms);
		j.put("orderAcceptTimePeriods", s.seed.getJSONArray("orderAcceptTimePeriods"));
		j.put("orderSendTimePeriods", s.seed.getJSONArray("orderSendTimePeriods"));
		return j;
	}

	private static JSONObject productJson(Product p, String base) throws JSONException {
		JSONObject j = new JSONObject();
		j.put("id", p.id);
		j.put("name", p.name);
		j.put("priceDouble", p.price);
		j.put("storeId", p.storeId);
		j.put("imageUri", base + p.imageUri);
		return j;
	}

	private static JSONObject customerJson(Customer c) throws JSONException {
		JSONObject j = new JSONObject();
		j.put("id", c.id);
		j.put("email", c.email);
		j.put("lastName", c.lastName);
		j.put("firstName", c.firstName);
		j.put("gender", c.gender);
		j.put("mobileNumber", c.mobileNumber);
		j.put("totalPoints", c.totalPoints);
		return j;
	}

	private static JSONArray buildingsJson(List<Building> list) throws JSONException {
		JSONArray array = new JSONArray();
		for (Building b : list) {
			JSONObject j = new JSONObject();
			j.put("id", b.id);
			j.put("name", b.name);
			array.put(j);
		}
		return array;
	}

	/** The shape JsonToDomainUtils.jsonToOrder reads: orders, suborders, suborderItems, products. */
	private JSONObject ordersJson(List<Order> list) throws JSONException {
		JSONArray jsonOrders = new JSONArray();
		JSONObject jsonSubOrders = new JSONObject();
		JSONObject jsonItems = new JSONObject();
		JSONObject jsonProducts = new JSONObject();
		for (Order o : list) {
			JSONObject jo = new JSONObject();
			jo.put("id", o.id);
			jo.put("orderNumber", o.number);
			jo.put("createTime", o.createTime);
			jo.put("expectArriveHour", o.expectArriveHour);
			jo.put("expectArriveMinute", o.expectArriveMinute);
			JSONObject contact = new JSONObject();
			contact.put("addressUnitId", o.addressUnitId);
			contact.put("addressUnitName", o.addressUnitName);
			contact.put("address", o.address);
			contact.put("phoneNumber", o.phoneNumber);
			contact.put("customerCallName", o.callName);
			contact.put("customerGender", o.gender);
			jo.put("contactInfo", contact);
			JSONArray ids = new JSONArray();
			for (SubOrder so : o.subOrders) {
				ids.put(so.id);
				JSONObject js = new JSONObject();
				js.put("id", so.id);
				js.put("suborderNumber", so.number);
				js.put("createTime", so.createTime);
				js.put("status", so.status);
				js.put("commented", so.commented);
				js.put("rejectReason", so.rejectReason);
				js.put("comment", so.comment);
				js.put("sendTipDouble", so.sendTip);
				js.put("amountDouble", so.amount);
				js.put("preferentialAmountDouble", so.preferentialAmount);
				JSONArray terms = new JSONArray();
				for (Term t : so.terms) {
					JSONObject jt = new JSONObject();
					jt.put("description", t.description);
					jt.put("amountDouble", t.amount);
					terms.put(jt);
				}
				js.put("preferentialTerms", terms);
				JSONObject store = new JSONObject();
				store.put("id", so.store.id);
				store.put("fullDisplayName", so.store.name);
				store.put("contactPhoneNumber", so.store.seed.getString("contactPhoneNumber"));
				js.put("store", store);
				JSONArray itemIds = new JSONArray();
				for (Item item : so.items) {
					itemIds.put(item.id);
					JSONObject ji = new JSONObject();
					ji.put("id", item.id);
					ji.put("productId", item.productId);
					ji.put("quantity", item.quantity);
					ji.put("priceDouble", item.price);
					jsonItems.put(String.valueOf(item.id), ji);
					JSONObject jp = new JSONObject();
					jp.put("id", item.productId);
					jp.put("name", products.get(item.productId).name);
					jsonProducts.put(String.valueOf(item.productId), jp);
				}
				js.put("suborderItems", itemIds);
				jsonSubOrders.put(String.valueOf(so.id), js);
			}
			jo.put("suborders", ids);
			jsonOrders.put(jo);
		}
		JSONObject data = new JSONObject();
		data.put("orders", jsonOrders);
		data.put("suborders", jsonSubOrders);
		data.put("suborderItems", jsonItems);
		data.put("products", jsonProducts);
		return data(data);
	}

	// ---------------------------------------------------------------- addresses

	synchronized JSONObject searchAddressUnits(String keyword) throws JSONException {
		List<Building> found = new ArrayList<Building>();
		for (Building b : buildings.values()) {
			if (keyword == null || b.name.contains(keyword)) {
				found.add(b);
			}
		}
		return data(buildingsJson(found));
	}

	/** Buildings within NEARBY_METRES of the point, nearest first. */
	static final double NEARBY_METRES = 3000;

	synchronized JSONObject nearbyAddressUnits(final double longitude, final double latitude) throws JSONException {
		List<Building> found = new ArrayList<Building>();
		for (Building b : buildings.values()) {
			if (distance(longitude, latitude, b) <= NEARBY_METRES) {
				found.add(b);
			}
		}
		Collections.sort(found, new Comparator<Building>() {
			@Override
			public int compare(Building lhs, Building rhs) {
				return Double.compare(distance(longitude, latitude, lhs), distance(longitude, latitude, rhs));
			}
		});
		return data(buildingsJson(found));
	}

	private static double distance(double longitude, double latitude, Building b) {
		double lat1 = Math.toRadians(latitude), lat2 = Math.toRadians(b.latitude);
		double dLat = lat2 - lat1, dLon = Math.toRadians(b.longitude - longitude);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** The building whose name the typed address holds (the longest such name). */
	synchronized JSONObject extractAddressUnit(String address) throws JSONException {
		Building found = null;
		for (Building b : buildings.values()) {
			if (address != null && address.contains(b.name)
					&& (found == null || b.name.length() > found.name.length())) {
				found = b;
			}
		}
		if (found == null) {
			return error(NOT_FOUND, "无法识别的地址");
		}
		JSONObject j = new JSONObject();
		j.put("id", found.id);
		j.put("name", found.name);
		return data(j);
	}

	synchronized JSONObject clientAddresses(String clientToken) throws JSONException {
		JSONArray array = new JSONArray();
		List<UsedAddress> list = addresses.get(clientToken);
		if (list != null) {
			for (UsedAddress a : list) {
				JSONObject j = new JSONObject();
				j.put("addressUnitId", a.addressUnitId);
				j.put("addressUnitName", a.addressUnitName);
				j.put("address", a.address);
				array.put(j);
			}
		}
		return data(array);
	}

	// ---------------------------------------------------------------- stores and products

	/** Stores delivering to the building whose name, kind, tags or selling dishes hold the keyword. */
	synchronized JSONObject searchStores(int addressUnitId, String keyword, String base) throws JSONException {
		JSONArray array = new JSONArray();
		for (Store s : stores.values()) {
			if (s.buildings.contains(addressUnitId) && matches(s, keyword)) {
				array.put(storeJson(s, base));
			}
		}
		return data(array);
	}

	private boolean matches(Store s, String keyword) throws JSONException {
		if (keyword == null || keyword.length() == 0 || s.name.contains(keyword)
				|| s.seed.getString("category").contains(keyword)) {
			return true;
		}
		for (int i = 0; i < tags.length(); i++) {
			JSONObject tag = tags.getJSONObject(i);
			if (s.tags.contains(tag.getInt("id")) && tag.getString("name").contains(keyword)) {
				return true;
			}
		}
		for (Category c : s.categories) {
			for (Product p : c.products) {
				if (p.selling && p.name.contains(keyword)) {
					return true;
				}
			}
		}
		return false;
	}

	synchronized JSONObject storesById(String ids, String base) throws JSONException {
		JSONArray array = new JSONArray();
		for (String id : ids.split(",")) {
			Store s = stores.get(Integer.valueOf(id.trim()));
			if (s != null) {
				array.put(storeJson(s, base));
			}
		}
		return data(array);
	}

	synchronized JSONObject store(int storeId, int addressId, String base) throws JSONException {
		Store s = stores.get(storeId);
		if (s == null) {
			return error(NOT_FOUND, "商家不存在");
		}
		if (!s.buildings.contains(addressId)) {
			return error(727, "该商家不能送达此地址");
		}
		return data(storeJson(s, base));
	}

	/** The store's menu: the dishes on sale, in their categories. */
	synchronized JSONObject storeProducts(int storeId, String base) throws JSONException {
		Store s = stores.get(storeId);
		if (s == null) {
			return error(NOT_FOUND, "商家不存在");
		}
		JSONObject jsonProducts = new JSONObject();
		JSONArray classifications = new JSONArray();
		for (Category c : s.categories) {
			JSONArray ids = new JSONArray();
			for (Product p : c.products) {
				if (p.selling) {
					ids.put(p.id);
					jsonProducts.put(String.valueOf(p.id), productJson(p, base));
				}
			}
			JSONObject jc = new JSONObject();
			jc.put("id", c.id);
			jc.put("name", c.name);
			jc.put("products", ids);
			classifications.put(jc);
		}
		JSONObject j = new JSONObject();
		j.put("products", jsonProducts);
		j.put("classifications", classifications);
		return data(j);
	}

	synchronized JSONObject productsById(String ids, String base) throws JSONException {
		JSONArray array = new JSONArray();
		for (String id : ids.split(",")) {
			Product p = products.get(Integer.valueOf(id.trim()));
			if (p != null) {
				array.put(productJson(p, base));
			}
		}
		return data(array);
	}

	synchronized JSONObject product(int productId, String base) throws JSONException {
		Product p = products.get(productId);
		if (p == null) {
			return error(NOT_FOUND, "商品不存在");
		}
		JSONObject j = productJson(p, base);
		j.put("description", p.description);
		return data(j);
	}

	/** The store's comments, newest first, from start, at most number of them. */
	synchronized JSONObject comments(int storeId, int start, int number) throws JSONException {
		Store s = stores.get(storeId);
		if (s == null) {
			return error(NOT_FOUND, "商家不存在");
		}
		List<Comment> sorted = new ArrayList<Comment>(s.comments);
		Collections.sort(sorted, new Comparator<Comment>() {
			@Override
			public int compare(Comment lhs, Comment rhs) {
				return Long.compare(rhs.createTime, lhs.createTime);
			}
		});
		JSONArray array = new JSONArray();
		for (int i = start; i < sorted.size() && i < start + number; i++) {
			Comment c = sorted.get(i);
			JSONObject j = new JSONObject();
			j.put("nickname", c.nickname);
			j.put("comment", c.comment);
			j.put("speedScore", c.speedScore);
			j.put("tasteScore", c.tasteScore);
			j.put("serviceScore", c.serviceScore);
			j.put("createTime", c.createTime);
			array.put(j);
		}
		return data(array);
	}

	synchronized JSONObject tags() throws JSONException {
		return data(tags);
	}

	synchronized JSONObject recordCall(String clientToken, String storeId) throws JSONException {
		calls.add(clientToken + " -> store " + storeId);
		System.out.println("[StubServer] client " + clientToken + " called store " + storeId);
		return data("SUCCESS");
	}

	synchronized JSONObject metadata(String name) throws JSONException {
		String value = metadata.get(name);
		if (value == null) {
			return error(NOT_FOUND, "没有此项设置");
		}
		JSONObject j = new JSONObject();
		j.put("name", name);
		j.put("value", value);
		return data(j);
	}

	synchronized void setMetadata(String name, String value) {
		metadata.put(name, value);
	}

	// ---------------------------------------------------------------- accounts

	private Customer customerByEmail(String email) {
		for (Customer c : customers.values()) {
			if (c.email.equals(email)) {
				return c;
			}
		}
		return null;
	}

	private Customer customerByMobile(String mobile) {
		for (Customer c : customers.values()) {
			if (c.mobileNumber != null && c.mobileNumber.equals(mobile)) {
				return c;
			}
		}
		return null;
	}

	synchronized JSONObject signin(String email, String password) throws JSONException {
		Customer c = customerByEmail(email);
		if (c == null) {
			return error(101, "用户不存在");
		}
		if (!c.password.equals(password)) {
			return error(111, "密码错误");
		}
		return data(customerJson(c));
	}

	/** Checks a verification code sent to the mobile: null when right, else the error answer. */
	private JSONObject checkCode(String mobile, String code) throws JSONException {
		String sent = codes.get(mobile);
		if (sent == null) {
			return error(122, "没有向该手机号发送过验证码");
		}
		if (!sent.equals(code)) {
			return error(121, "验证码错误");
		}
		return null;
	}

	synchronized JSONObject signup(Map<String, String> p) throws JSONException {
		if (customerByEmail(p.get("email")) != null) {
			return error(102, "该邮箱已注册");
		}
		JSONObject wrongCode = checkCode(p.get("mobileNumber"), p.get("mobileVerificationCode"));
		if (wrongCode != null) {
			return wrongCode;
		}
		String referrerMobile = p.get("referrerMobileNumber");
		Customer referrer = null;
		if (referrerMobile != null && referrerMobile.length() > 0) {
			referrer = customerByMobile(referrerMobile);
			if (referrer == null) {
				return error(130, "推荐人不存在");
			}
		}
		int award = Integer.parseInt(metadata.get("AWARD_POINT_FOR_SIGNUP"));
		Customer c = new Customer();
		c.id = ++customerSeq;
		c.email = p.get("email");
		c.password = p.get("password");
		c.lastName = p.get("lastName");
		c.firstName = p.get("firstName") == null ? "" : p.get("firstName");
		c.gender = p.get("gender");
		c.mobileNumber = p.get("mobileNumber");
		c.totalPoints = award;
		customers.put(c.id, c);
		if (referrer != null) {
			referrer.totalPoints += award;
		}
		codes.remove(c.mobileNumber);
		JSONObject j = new JSONObject();
		j.put("customerId", c.id);
		return data(j);
	}

	/** Makes a six-digit code for the number; the SMS gateway is not rebuilt: the code is printed. */
	synchronized JSONObject mobileVerificationCode(String mobile) throws JSONException {
		String code = String.format("%06d", random.nextInt(1000000));
		codes.put(mobile, code);
		System.out.println("[StubServer] SMS to " + mobile + ": verification code " + code);
		return data("SUCCESS");
	}

	synchronized String lastVerificationCode(String mobile) {
		return codes.get(mobile);
	}

	synchronized JSONObject bindMobileNumber(int customerId, Map<String, String> p) throws JSONException {
		Customer c = customers.get(customerId);
		if (c == null) {
			return error(101, "用户不存在");
		}
		JSONObject wrongCode = checkCode(p.get("mobileNumber"), p.get("mobileVerificationCode"));
		if (wrongCode != null) {
			return wrongCode;
		}
		c.mobileNumber = p.get("mobileNumber");
		c.lastName = p.get("callName");
		c.gender = p.get("gender");
		codes.remove(c.mobileNumber);
		return data("SUCCESS");
	}

	synchronized JSONObject updatePassword(int customerId, String oldPassword, String newPassword) throws JSONException {
		Customer c = customers.get(customerId);
		if (c == null) {
			return error(101, "用户不存在");
		}
		if (!c.password.equals(oldPassword)) {
			return error(111, "原密码错误");
		}
		c.password = newPassword;
		return data("SUCCESS");
	}

	synchronized JSONObject updateCustomer(int customerId, Map<String, String> p) throws JSONException {
		Customer c = customers.get(customerId);
		if (c == null) {
			return error(101, "用户不存在");
		}
		c.lastName = p.get("lastName");
		c.firstName = p.get("firstName");
		c.gender = p.get("gender");
		return data("SUCCESS");
	}

	/** Sets a new six-digit password and "sends" it: the SMS gateway is not rebuilt, it is printed. */
	synchronized JSONObject resetPassword(String mobile) throws JSONException {
		Customer c = customerByMobile(mobile);
		if (c == null) {
			return error(103, "该手机号未注册");
		}
		c.password = String.format("%06d", random.nextInt(1000000));
		System.out.println("[StubServer] SMS to " + mobile + ": new password " + c.password);
		return data("SUCCESS");
	}

	synchronized JSONObject customer(int customerId) throws JSONException {
		Customer c = customers.get(customerId);
		if (c == null) {
			return error(101, "用户不存在");
		}
		return data(customerJson(c));
	}

	// ---------------------------------------------------------------- carts and orders

	/** The cart's stores: TakeAway sends one object under "store"; an array of them is read too. */
	private static List<JSONObject> cartStores(JSONObject cart, String key) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray array = cart.optJSONArray(key);
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				list.add(array.getJSONObject(i));
			}
		} else if (cart.optJSONObject(key) != null) {
			list.add(cart.getJSONObject(key));
		}
		return list;
	}

	/** 725 for a product that is not the store's, 724 for one off sale, 723 for a changed price. */
	private void checkProducts(JSONObject jsonStore, Map<Integer, JSONArray> errors) throws JSONException {
		int storeId = jsonStore.optInt("id");
		JSONArray array = jsonStore.optJSONArray("products");
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject jp = array.getJSONObject(i);
			Product p = products.get(jp.optInt("id"));
			int code;
			if (p == null || p.storeId != storeId) {
				code = 725;
			} else if (!p.selling) {
				code = 724;
			} else if (Math.abs(p.price - jp.optDouble("price", -1)) > 0.001) {
				code = 723;
			} else {
				continue;
			}
			JSONObject e = new JSONObject();
			e.put("productId", jp.optInt("id"));
			e.put("storeId", storeId);
			addError(errors, code, e);
		}
	}

	/** The sum of the store's products at the server's prices (quantity 1 when not given). */
	private double subtotal(JSONObject jsonStore) throws JSONException {
		double sum = 0;
		JSONArray array = jsonStore.optJSONArray("products");
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject jp = array.getJSONObject(i);
			Product p = products.get(jp.optInt("id"));
			if (p != null) {
				sum += p.price * jp.optInt("quantity", 1);
			}
		}
		return round(sum);
	}

	private static int count(JSONObject jsonStore) throws JSONException {
		int count = 0;
		JSONArray array = jsonStore.optJSONArray("products");
		for (int i = 0; array != null && i < array.length(); i++) {
			count += array.getJSONObject(i).optInt("quantity", 1);
		}
		return count;
	}

	/** "满N减M" tiers: the highest tier the sum reaches applies (none below the lowest). */
	private static List<Promotion> applicable(Store s, double subtotal) {
		Promotion best = null;
		for (Promotion p : s.promotions) {
			if (subtotal >= p.over && (best == null || p.over > best.over)) {
				best = p;
			}
		}
		List<Promotion> list = new ArrayList<Promotion>();
		if (best != null) {
			list.add(best);
		}
		return list;
	}

	synchronized JSONObject possiblePromotion(String shoppingCartData) throws JSONException {
		JSONObject cart = new JSONObject(shoppingCartData);
		Map<Integer, JSONArray> errors = new LinkedHashMap<Integer, JSONArray>();
		List<JSONObject> cartStores = cartStores(cart, "store");
		for (JSONObject jsonStore : cartStores) {
			checkProducts(jsonStore, errors);
		}
		if (!errors.isEmpty()) {
			return errors(errors);
		}
		JSONObject data = new JSONObject();
		for (JSONObject jsonStore : cartStores) {
			Store s = stores.get(jsonStore.optInt("id"));
			if (s == null) {
				continue;
			}
			JSONArray terms = new JSONArray();
			double total = 0;
			for (Promotion p : applicable(s, subtotal(jsonStore))) {
				JSONObject jt = new JSONObject();
				jt.put("description", p.description);
				jt.put("amountDouble", p.minus);
				terms.put(jt);
				total += p.minus;
			}
			JSONObject j = new JSONObject();
			j.put("preferentialTerms", terms);
			j.put("preferentialAmountDouble", total);
			data.put(String.valueOf(s.id), j);
		}
		return data(data);
	}

	/** 721 when a store takes no orders now, 722 when it does not deliver at the asked time. */
	private void checkTimes(JSONObject cart, Store s, Map<Integer, JSONArray> errors) {
		if (!covers(s.acceptPeriods, Calendar.getInstance())) {
			addError(errors, 721, s.id);
		}
		if (!covers(s.sendPeriods, arrival(cart, s))) {
			addError(errors, 722, s.id);
		}
	}

	synchronized JSONObject storeTimeVerify(String shoppingCartData) throws JSONException {
		JSONObject cart = new JSONObject(shoppingCartData);
		Map<Integer, JSONArray> errors = new LinkedHashMap<Integer, JSONArray>();
		for (JSONObject jsonStore : cartStores(cart, "stores")) {
			Store s = stores.get(jsonStore.optInt("id"));
			if (s == null) {
				addError(errors, 726, jsonStore.optInt("id"));
			} else {
				checkTimes(cart, s, errors);
			}
		}
		if (!errors.isEmpty()) {
			return errors(errors);
		}
		return data("SUCCESS");
	}

	/**
	 * Checks the cart as possiblePromotion and storeTimeVerify do, plus net ordering (732), delivery
	 * to the building (727), the send fee (728), the least count (729) and price (730) and the
	 * promotions claimed (734: one that no longer applies); then keeps the order with one sub-order
	 * per store, and the address for the client token.
	 */
	synchronized JSONObject order(int customerId, String shoppingCartData, String clientToken) throws JSONException {
		Customer customer = customers.get(customerId);
		if (customer == null) {
			return error(101, new JSONArray());
		}
		JSONObject cart = new JSONObject(shoppingCartData);
		int addressUnitId = cart.optInt("addressUnitId");
		Building building = buildings.get(addressUnitId);
		List<JSONObject> cartStores = cartStores(cart, "store");
		Map<Integer, JSONArray> errors = new LinkedHashMap<Integer, JSONArray>();
		List<List<Term>> claimed = new ArrayList<List<Term>>();
		for (JSONObject jsonStore : cartStores) {
			checkProducts(jsonStore, errors);
			List<Term> terms = new ArrayList<Term>();
			claimed.add(terms);
			Store s = stores.get(jsonStore.optInt("id"));
			if (s == null) {
				continue;
			}
			if (!s.provideWebOrder) {
				addError(errors, 732, s.id);
			}
			checkTimes(cart, s, errors);
			if (building == null || !s.buildings.contains(addressUnitId)) {
				addError(errors, 727, s.id);
			}
			if (Math.abs(jsonStore.optDouble("sendTip", 0) - s.sendTip) > 0.001) {
				addError(errors, 728, s.id);
			}
			if (count(jsonStore) < s.minSetLimit) {
				addError(errors, 729, s.id);
			}
			double subtotal = subtotal(jsonStore);
			if (subtotal < s.minAmountLimit) {
				addError(errors, 730, s.id);
			}
			List<Promotion> valid = applicable(s, subtotal);
			JSONArray jsonTerms = jsonStore.optJSONArray("preferentialTerms");
			for (int i = 0; jsonTerms != null && i < jsonTerms.length(); i++) {
				JSONObject jt = jsonTerms.getJSONObject(i);
				Promotion match = null;
				for (Promotion p : valid) {
					if (p.description.equals(jt.optString("description"))
							&& (!jt.has("amountDouble") || Math.abs(jt.optDouble("amountDouble") - p.minus) < 0.001)) {
						match = p;
					}
				}
				if (match == null) {
					addError(errors, 734, s.id);
					break;
				}
				Term t = new Term();
				t.description = match.description;
				t.amount = match.minus;
				terms.add(t);
			}
		}
		if (!errors.isEmpty()) {
			return errors(errors);
		}

		long now = System.currentTimeMillis();
		Order o = new Order();
		o.id = ++orderSeq;
		o.number = new SimpleDateFormat("yyyyMMdd").format(new Date(now)) + String.format("%04d", o.id);
		o.customerId = customerId;
		o.clientToken = clientToken;
		o.createTime = now;
		o.addressUnitId = addressUnitId;
		o.addressUnitName = building.name;
		o.address = cart.optString("address", "");
		o.phoneNumber = cart.optString("phoneNumber", "");
		o.callName = cart.optString("customerCallName", "");
		o.gender = cart.optString("customerGender", "");
		for (int k = 0; k < cartStores.size(); k++) {
			JSONObject jsonStore = cartStores.get(k);
			Store s = stores.get(jsonStore.optInt("id"));
			if (k == 0) {
				Calendar arrival = arrival(cart, s);
				o.expectArriveHour = cart.optBoolean("sendASAP", true) ? arrival.get(Calendar.HOUR_OF_DAY)
						: cart.optInt("expectArriveHour");
				o.expectArriveMinute = arrival.get(Calendar.MINUTE);
			}
			SubOrder so = new SubOrder();
			so.id = ++subOrderSeq;
			so.number = o.number + String.format("%02d", k + 1);
			so.store = s;
			so.order = o;
			so.createTime = now;
			so.comment = jsonStore.optString("comment", null);
			so.sendTip = s.sendTip;
			JSONArray array = jsonStore.getJSONArray("products");
			for (int i = 0; i < array.length(); i++) {
				JSONObject jp = array.getJSONObject(i);
				Item item = new Item();
				item.id = ++itemSeq;
				item.productId = jp.getInt("id");
				item.quantity = jp.optInt("quantity", 1);
				item.price = products.get(item.productId).price;
				so.items.add(item);
			}
			so.terms = claimed.get(k);
			for (Term t : so.terms) {
				so.preferentialAmount += t.amount;
			}
			so.amount = round(subtotal(jsonStore) - so.preferentialAmount + so.sendTip);
			o.subOrders.add(so);
			subOrders.put(so.id, so);
		}
		orders.add(o);
		rememberAddress(clientToken, o);
		JSONObject j = new JSONObject();
		j.put("orderId", o.id);
		j.put("orderNumber", o.number);
		return data(j);
	}

	private void rememberAddress(String clientToken, Order o) {
		List<UsedAddress> list = addresses.get(clientToken);
		if (list == null) {
			list = new ArrayList<UsedAddress>();
			addresses.put(clientToken, list);
		}
		for (int i = list.size() - 1; i >= 0; i--) {
			UsedAddress a = list.get(i);
			if (a.addressUnitId == o.addressUnitId && a.address.equals(o.address)) {
				list.remove(i);
			}
		}
		UsedAddress a = new UsedAddress();
		a.addressUnitId = o.addressUnitId;
		a.addressUnitName = o.addressUnitName;
		a.address = o.address;
		list.add(0, a);
	}

	/** The customer's orders, newest first; only those of today when todayOnly. */
	private List<Order> customerOrders(int customerId, boolean todayOnly) {
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		List<Order> list = new ArrayList<Order>();
		for (int i = orders.size() - 1; i >= 0; i--) {
			Order o = orders.get(i);
			if (o.customerId == customerId
					&& (!todayOnly || today.equals(new SimpleDateFormat("yyyyMMdd").format(new Date(o.createTime))))) {
				list.add(o);
			}
		}
		return list;
	}

	synchronized JSONObject todayOrders(int customerId) throws JSONException {
		if (!customers.containsKey(customerId)) {
			return error(101, "用户不存在");
		}
		return ordersJson(customerOrders(customerId, true));
	}

	/** All the customer's orders, newest first, paged by start and number. */
	synchronized JSONObject historyOrders(int customerId, int start, int number) throws JSONException {
		if (!customers.containsKey(customerId)) {
			return error(101, "用户不存在");
		}
		List<Order> all = customerOrders(customerId, false);
		List<Order> page = new ArrayList<Order>();
		for (int i = start; i < all.size() && i < start + number; i++) {
			page.add(all.get(i));
		}
		return ordersJson(page);
	}

	private SubOrder customerSubOrder(int customerId, int suborderId) {
		SubOrder so = subOrders.get(suborderId);
		return so != null && so.order.customerId == customerId ? so : null;
	}

	/** Receipt confirmed by the customer: from ACCEPT or SENDING, or BUSINESS_CONFIRMED (then both). */
	synchronized JSONObject confirmOrder(int customerId, int suborderId) throws JSONException {
		SubOrder so = customerSubOrder(customerId, suborderId);
		if (so == null || !("ACCEPT".equals(so.status) || "SENDING".equals(so.status)
				|| "BUSINESS_CONFIRMED".equals(so.status))) {
			return error(711, "订单不可确认");
		}
		so.status = "BUSINESS_CONFIRMED".equals(so.status) ? "BOTH_CONFIRMED" : "CUSTOMER_CONFIRMED";
		return data("SUCCESS");
	}

	/** A comment on a received sub-order (confirmed by the customer), once; it joins the store's. */
	synchronized JSONObject storeComment(int customerId, Map<String, String> p) throws JSONException {
		Customer customer = customers.get(customerId);
		SubOrder so = customerSubOrder(customerId, Integer.parseInt(p.get("suborderId")));
		if (customer == null || so == null) {
			return error(792, "该订单不能评价");
		}
		if (so.commented) {
			return error(791, "已经评价过了");
		}
		if (!"CUSTOMER_CONFIRMED".equals(so.status) && !"BOTH_CONFIRMED".equals(so.status)) {
			return error(792, "订单确认收货后才能评价");
		}
		Comment c = new Comment();
		c.nickname = customer.lastName + ("M".equals(customer.gender) ? "先生" : "女士");
		c.comment = p.get("comment");
		c.speedScore = Integer.parseInt(p.get("speedScore"));
		c.tasteScore = Integer.parseInt(p.get("tasteScore"));
		c.serviceScore = Integer.parseInt(p.get("serviceScore"));
		c.createTime = System.currentTimeMillis();
		so.store.comments.add(c);
		so.commented = true;
		return data("SUCCESS");
	}

	// ---------------------------------------------------------------- the store's side

	static final List<String> STATUSES = Arrays.asList("NEW", "ACCEPT", "SENDING",
			"BUSINESS_CONFIRMED", "CUSTOMER_CONFIRMED", "BOTH_CONFIRMED", "REFUSED");

	/**
	 * Moves a sub-order's status as the store would; BUSINESS_CONFIRMED on a sub-order the customer
	 * has confirmed makes BOTH_CONFIRMED. Returns the status it now has, or null when there is no
	 * such sub-order or status.
	 */
	synchronized String setOrderStatus(int suborderId, String status, String rejectReason) {
		SubOrder so = subOrders.get(suborderId);
		if (so == null || !STATUSES.contains(status)) {
			return null;
		}
		if ("BUSINESS_CONFIRMED".equals(status) && "CUSTOMER_CONFIRMED".equals(so.status)) {
			status = "BOTH_CONFIRMED";
		}
		so.status = status;
		if (rejectReason != null) {
			so.rejectReason = rejectReason;
		}
		return status;
	}
}
