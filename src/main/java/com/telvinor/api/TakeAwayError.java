/*
 * Integer result codes kept as constants in three numeric bands: 101–121 for account and
 * authentication results, 711–734 for problems found when confirming an order (store hours,
 * delivery time and place, product price or availability, minimums and discounts), and 791–792 for
 * comment results.
 */
package com.telvinor.api;

public class TakeAwayError {
	public static final int ERROR_NO_ACCOUNT = 101;
	
	public static final int ERROR_ACCOUNT_EXISTED = 102;
	
	/**
	 * Declared between 102 and 111 but numbered 121; only the value matters, not where the
	 * constant sits in the class.
	 */
	public static final int ERROR_AUTHCODE_ERROR = 121;
	
	public static final int ERROR_PASSWORD_ERROR = 111;
	
	//订单不可确认
	public static final int ERROR_ORDER_CONNOT_CONFIRM = 711;
	//订单中商户不营业,无法送达所选时间
	public static final int ERROR_CONNOT_ORDER_TIME = 721;
	public static final int ERROR_CONNOT_SEND_TIME = 722;
	public static final int ERROR_PRODUCT_PRICE_CHANGE = 723;
	public static final int ERROR_PRODUCT_NOT_SELLING = 724;
	public static final int ERROR_PRODUCT_REMOVED = 725;
	public static final int ERROR_STORE_CLOSE = 726;
	public static final int ERROR_CONNOT_SEND_LOCATION = 727;
	public static final int ERROR_SEND_PRICE_CHANGE = 728;
	public static final int ERROR_CONNOT_SEND_PRODUCT_COUNT = 729;
	public static final int ERROR_CONNOT_SEND_PRICE = 730;
	public static final int ERROR_STORE_UNSUPPORT_NET = 732;
	public static final int ERROR_STORE_UNSUPPORT_TAKEAWAY = 733;
	public static final int ERROR_DISCOUNT_OVER_TIME = 734;
	//已经评价过了
	public static final int ERROR_COMMENTED = 791;
	//不能评价
	public static final int ERROR_CONNOT_COMMENT = 792;
	
}
