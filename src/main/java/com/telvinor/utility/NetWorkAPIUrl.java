/*
 * Holds the API endpoint URLs, all built once at class load from a base URL. The base URL comes
 * from the takeaway.api system property, or a default when that property is unset. Entries
 * containing %1$d or %1$s are String.format templates: %1$d takes an integer id and %1$s takes any
 * string. The other entries are used as they are or with a query value appended, as RESET_PASSWORD
 * expects.
 */
package com.telvinor.utility;

public class NetWorkAPIUrl {
	/**
	 * Read only once, when the class initialises, so changing the property later leaves every URL
	 * below unchanged. The value must end with a slash, because paths are appended to it directly.
	 */
	private static final String BASE_URL = System.getProperty("takeaway.api", "https://api.takeaway.example/1.0/");
	public static final int TIMEOUT =15000;
	//登陆
	public static final String LOGIN = BASE_URL + "signin";
	//注册
	public static final String REGISTE = BASE_URL + "signup";
	//修改密码
	public static final String CHANGE_PASSWORD = BASE_URL + "customer/%1$d/updatePassword";
	//修改信息
	public static final String CHANGE_USERINFO = BASE_URL + "customer/%1$d/update";
	//重置密码
	public static final String RESET_PASSWORD = BASE_URL + "resetPassword?mobileNumber=";
	//绑定手机号
	public static final String UPDATE_USER = BASE_URL + "%1$d/bindMobileNumber";
	/**
	 * For example, String.format(SCORE, 7) gives BASE_URL followed by customer/7.
	 */
	public static final String SCORE = BASE_URL + "customer/%1$d";
	//查询店铺
	public static final String SEARCH_STORE = BASE_URL + "store";
	
	//想要店里状况的url
	//店铺详细信息
	public static final String STORE = BASE_URL + "stores";
	//店铺的评论列表
	public static final String COMMENTS = BASE_URL + "store/%1$d/comments";
	//店铺的菜品列表
	public static final String DISHES = BASE_URL + "products";
	//招牌菜详情
	public static final String DISHES_DETAIL = BASE_URL + "product";
	//店铺列表
	public static final String STORES = BASE_URL + "store/search";
	//店铺下菜单列表
	public static final String STORE_DISHES = BASE_URL + "store/%1$d/products";
	public static final String TAGS = BASE_URL + "tag/all";
	
	//想要下单的url
	//验证门牌号
	public static final String VERIFICATION_ADDRESS = BASE_URL + "extractAddressUnit";
	//验证订单内容
	public static final String VERIFICATION_CART = BASE_URL + "shoppingCart/possiblePromotion";
	//验证送货时间
	public static final String VERIFICATION_TIME = BASE_URL + "storeTimeVerify";
	//查找附近的门楼号
	public static final String NEAR_BUILDING = BASE_URL + "nearbyAddressUnits";
	//搜索门楼号
	public static final String SEARCH_BUILDING = BASE_URL + "searchAddressUnits";
	
	//想要获得订单状况的
	public static final String HISTORY_ORDERS = BASE_URL + "customer/%1$d/orders";
	//评论店铺
	public static final String COMMENT_ORDER = BASE_URL + "customer/%1$d/storeComment";
	public static final String CONFIRM_ORDER = BASE_URL + "customer/%1$d/confirmOrder";
	public static final String TODAY_ORDERS = BASE_URL + "customer/%1$d/todayOrders";	//获得今日的订单列表
	public static final String ORDER = BASE_URL + "customer/%1$d/order";	//更新或下单
	
	/**
	 * %1$s inserts the given string unchanged, with no URL escaping.
	 */
	public static final String ADDRESSES = BASE_URL + "client/%1$s/addresses";//获得常用地址
	public static final String RECORD_CALL = BASE_URL + "client/%1$s/call";
	/**
	 * These metadata URLs carry a fixed query and need no formatting.
	 */
	public static final String CURRENT_SOFT_LEVEL = BASE_URL + "metadata?name=ANDROID_CLIENT_VERSION";
	public static final String REGISTE_SCORE = BASE_URL + "metadata?name=AWARD_POINT_FOR_SIGNUP";
	/**
	 * The formatted value goes directly after the base URL, before /mobileVerificationCode.
	 */
	public static final String MOBILEAUTH_CODE = BASE_URL +"%1$s/mobileVerificationCode";
	
	/**
	 * Same template as SCORE, so both constants format to the same URL for a given id.
	 */
	public static final String USER_SCORE = BASE_URL + "customer/%1$d";
}
