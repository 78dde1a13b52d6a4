/*
 * Turns the error map from an order submission into strings for the user. analyticErrors asks
 * getErrorInfo for one message per error code. Product-related codes go through errorProduct,
 * which looks up each failing dish's name among the cart's dishes; the discount code picks its
 * text from how many discount entries the cart's discount info holds. Each piece ends in CRLF, and
 * getErrorInfo trims the final one. isRequestSuccess checks a raw server result against
 * TakeAway.SUCCESS.
 */
package com.talbetec.takeaway.utils;

import android.content.Context;

import com.talbetec.takeaway.R;
import com.telvinor.api.TakeAway;
import com.telvinor.api.TakeAwayError;
import com.telvinor.domain.CartDiscountInfo;
import com.telvinor.domain.Dishes;
import com.telvinor.domain.ErrorInfo;
import com.telvinor.domain.Store;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class ErrorUtils {
	
	/**
	 * 返回下单时的错误信息
	 * 
	 * @param context
	 * @param errors
	 * @param dishes 
	 * @param discount 
	 * @return 错误信息列表
	 */
	public static List<String> analyticErrors(Context context, Map<Integer, List<ErrorInfo>> errors, Map<Store, List<Dishes>> dishes, CartDiscountInfo discount) {
		List<String> errorMessages = new ArrayList<String>();
		// Produces one string per error code, in the map's key iteration order; an empty map gives
		// an empty list.
		for (Integer errorCode : errors.keySet()) {
			errorMessages.add(getErrorInfo(context, errorCode, errors.get(errorCode), dishes, discount));
		}
		return errorMessages;
	}
	
	/**
	 * 对错误代码进行转换
	 * 
	 * @param context
	 * @param errorCode
	 * @param errorInfos
	 * @param dishes 
	 * @param discount 
	 * @return
	 */
	public static String getErrorInfo(Context context, int errorCode, List<ErrorInfo> errorInfos, Map<Store, List<Dishes>> dishes, CartDiscountInfo discount){
		StringBuilder sb = new StringBuilder();
		
		// A code not listed here leaves the builder empty, so the result is an empty string.
		switch (errorCode) {
		case TakeAwayError.ERROR_CONNOT_ORDER_TIME:
			sb.append(context.getString(R.string.connot_order_time)).append("\r\n");
			break;
			
		case TakeAwayError.ERROR_CONNOT_SEND_TIME:
			sb.append(context.getString(R.string.connot_send_time)).append("\r\n");
			break;
			
		// The three product codes share errorProduct and differ only in the message resource
		// appended after each dish name.
		case TakeAwayError.ERROR_PRODUCT_PRICE_CHANGE:
			sb.append(errorProduct(context, errorInfos, dishes.values(), R.string.product_price_change));
			break;
			
		case TakeAwayError.ERROR_PRODUCT_NOT_SELLING:
			sb.append(errorProduct(context, errorInfos, dishes.values(), R.string.product_already_sellout));
			break;
			
		case TakeAwayError.ERROR_PRODUCT_REMOVED:
			sb.append(errorProduct(context, errorInfos, dishes.values(), R.string.product_removed));
			break;
			
		case TakeAwayError.ERROR_STORE_CLOSE:
			sb.append(context.getString(R.string.store_close)).append("\r\n");
			break;
			
		case TakeAwayError.ERROR_CONNOT_SEND_LOCATION:
			sb.append(context.getString(R.string.connot_send_location)).append("\r\n");
			break;
			
		case TakeAwayError.ERROR_SEND_PRICE_CHANGE:
			sb.append(context.getString(R.string.send_price_change)).append("\r\n");
			break;
			
		case TakeAwayError.ERROR_CONNOT_SEND_PRODUCT_COUNT:
			sb.append(context.getString(R.string.unenough_count)).append("\r\n");
			break;
			
		case TakeAwayError.ERROR_CONNOT_SEND_PRICE:
			sb.append(context.getString(R.string.unenough_price)).append("\r\n");
			break;
			
		case TakeAwayError.ERROR_STORE_UNSUPPORT_NET:
			sb.append(context.getString(R.string.store_unsupport_net)).append("\r\n");
			break;
			
		case TakeAwayError.ERROR_STORE_UNSUPPORT_TAKEAWAY:
			sb.append(context.getString(R.string.store_unsupport_takeaway)).append("\r\n");
			break;
		case TakeAwayError.ERROR_DISCOUNT_OVER_TIME:
			// A count above zero selects discount_over_time, and zero selects discount_created.
			// discount must be non-null here because getDiscountCount dereferences it.
			int count = getDiscountCount(discount);
			if(count > 0) {
				sb.append(context.getString(R.string.discount_over_time)).append("\r\n");
			} else {
				sb.append(context.getString(R.string.discount_created)).append("\r\n");
			}
			break;
		}
		
		// 去掉末尾的换行符
		return sb.length() >= 2 ? sb.substring(0, sb.length() - 2) : sb.toString();
	}

	/**
	 * 获取优惠中的项目数量
	 * 
	 * @param discount
	 * @return
	 */
	private static int getDiscountCount(CartDiscountInfo discount) {
		int count = 0;
		
		// Sums the sizes of the inner maps across all ids, so {1:{a,b}, 2:{c}} gives 3.
		Map<Integer, Map<String, Float>> msgs = discount.getDiscountMessages();
		for (Integer id : msgs.keySet()) {
			count += msgs.get(id).size();
		}
		
		return count;
	}
	
	/**
	 * 返回店铺信息
	 * 
	 * @param context
	 * @param errorInfos
	 * @param stores 
	 * @param errorMessageResId 
	 * @return
	 */
	private static String errorStore(Context context, List<ErrorInfo> errorInfos, Collection<Store> stores, int errorMessageResId) {
		StringBuilder sb = new StringBuilder();
		for (ErrorInfo e : errorInfos) {
			Store store = null;
			for (Store s : stores) {
				if(s.getId() == e.getStoreId().intValue()) {
					store = s;
				} 
			}
			
			sb.append(store.getStoreName() + context.getString(errorMessageResId)).append("\r\n");
		}
		
		return sb.toString().substring(0, sb.length());
	}

	/**
	 * 商品错误代码转换
	 * 
	 * @param context
	 * @param errorInfos
	 * @param products
	 * @param errorMessageResId
	 * @return
	 */
	private static String errorProduct(Context context, List<ErrorInfo> errorInfos, Collection<List<Dishes>> products, int errorMessageResId) {
		StringBuilder sb = new StringBuilder();
		// Each ErrorInfo's dish id is searched in every store's list, and the last matching dish
		// wins. A match must exist, because its name is read directly.
		for (ErrorInfo errorInfo : errorInfos) {
			Dishes d = null;
			for (List<Dishes> ds : products) {
				for (Dishes dish : ds) {
					if(dish.getId() == errorInfo.getDishesId().intValue()){
						d = dish;
					}
				}
			}
			
			sb.append(d.getName() + context.getString(errorMessageResId)).append("\r\n");
		}
		
		// Returns the whole string, including its final CRLF; getErrorInfo removes that CRLF.
		return sb.toString().substring(0, sb.length());
	}
	

	/**
	 * 返回是否请求成功
	 * 
	 * @param result
	 * @return
	 */
	public static boolean isRequestSuccess(String result) {
		// result must be non-null, since equals is called on it.
		return result.equals(TakeAway.SUCCESS);
	}

}
