/*
 * Decides whether a store is open from its BusinessTime entries, turns those entries into display
 * text, and filters or sorts store lists. All weekday logic numbers days from Monday=1 to
 * Sunday=7: the open check and the today filter derive that number from Calendar, and the weekday
 * labels use the same numbering. storeOrder is the entry point for lists. Its default mode runs
 * storesScreening with the category tag read from SharedPreferenceUtils and the static flags on
 * ScreeningActivity, and that screening calls the open check; any other mode sorts by store level.
 * buildStorePromises fills a ViewGroup with one icon per promise through an AsyncImageLoader.
 */
package com.talbetec.takeaway.utils;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talbetec.takeaway.R;
import com.talbetec.takeaway.ScreeningActivity;
import com.talbetec.takeaway.domain.OrderMode;
import com.telvinor.domain.BusinessTime;
import com.telvinor.domain.Common;
import com.telvinor.domain.Store;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class DomainUtils {

	/**
	 * 判断商家是否在营业中
	 * 
	 * @param times 营业时间列表
	 * @return 是否在营业中
	 */
	public static boolean isStoreCanOrderNow(List<BusinessTime> times) {
		Calendar c = Calendar.getInstance();
		// DAY_OF_WEEK runs from Sunday=1 to Saturday=7. Subtracting one and turning Sunday's 0
		// into 7 gives Monday=1 to Sunday=7, the numbering weekDayChangeCN also uses; for example,
		// Saturday gives 7-1=6.
		int nowWeekDay = c.get(Calendar.DAY_OF_WEEK) - 1;
		if(nowWeekDay == 0) {
			nowWeekDay = 7;
		}
		
		int nowHour = c.get(Calendar.HOUR_OF_DAY);
		int nowMinute = c.get(Calendar.MINUTE);
		
		boolean isOrderNow = false;
		// Every entry is checked and any match sets the flag, so overlapping entries do no harm;
		// an empty list gives false.
		for (BusinessTime businessTime : times) {
			// Weekday bounds are inclusive, so an entry for 1..5 matches Monday through Friday.
			if(nowWeekDay >= businessTime.getStartWeekDay() 
					&& nowWeekDay <= businessTime.getEndWeekDay()) {
				// Minutes only matter at the boundary hours. For an entry 09:30-14:00, 09:15 fails
				// the start-minute test, 11:05 passes the middle branch, 14:00 passes the end
				// branch since 0 <= 0, and 14:01 fails.
				if(nowHour == businessTime.getStartHour()) {
					// When start and end share an hour, e.g. 09:10-09:40, both minute bounds are
					// checked here, because the end-hour branch below is not reached once this
					// branch is taken.
					if(nowMinute >= businessTime.getStartMinute() && (nowHour != businessTime.getEndHour()
							|| nowMinute <= businessTime.getEndMinute())) {
						isOrderNow = true;
					}
				} else if(nowHour > businessTime.getStartHour()
						&& nowHour < businessTime.getEndHour()) {
					isOrderNow = true;
				} else if (nowHour == businessTime.getEndHour()) {
					if(nowMinute <= businessTime.getEndMinute()) {
						isOrderNow = true;
					}
				}
			}
		}
		
		return isOrderNow;
	}

	/**
	 * 订单提交时对店铺营业情况进行判断
	 * 
	 * @param times
	 * @param timeLong
	 * @return
	 */
	public static boolean isStoreCanOrder(List<BusinessTime> times, long timeLong) {
		Calendar c = Calendar.getInstance();
		// Applies the same rule as isStoreCanOrderNow, but at the given epoch-millisecond time in
		// the device's default time zone rather than at the current time.
		c.setTimeInMillis(timeLong);
		int nowWeekDay = c.get(Calendar.DAY_OF_WEEK) - 1;
		if(nowWeekDay == 0) {
			nowWeekDay = 7;
		}
		int nowHour = c.get(Calendar.HOUR_OF_DAY);
		int nowMinute = c.get(Calendar.MINUTE);
		
		boolean isOrderNow = false;
		for (BusinessTime businessTime : times) {
			if(nowWeekDay >= businessTime.getStartWeekDay() 
					&& nowWeekDay <= businessTime.getEndWeekDay()) {
				if(nowHour == businessTime.getStartHour()) {
					if(nowMinute >= businessTime.getStartMinute() && (nowHour != businessTime.getEndHour()
							|| nowMinute <= businessTime.getEndMinute())) {
						isOrderNow = true;
					}
				} else if(nowHour > businessTime.getStartHour()
						&& nowHour < businessTime.getEndHour()) {
					isOrderNow = true;
				} else if (nowHour == businessTime.getEndHour()) {
					if(nowMinute <= businessTime.getEndMinute()) {
						isOrderNow = true;
					}
				}
			}
		}
		
		return isOrderNow;
	}

	/**
	 * 时间为小于10时加'0',不小于10时只添加时间
	 * 
	 * @param time
	 * @return
	 */
	public static String addZero(int time) {
		StringBuilder sb = new StringBuilder();
		// Pads single digits for HH:mm display: 5 becomes "05", and 12 stays "12".
		if(time < 10) {
			sb.append(0).append(time);
		} else {
			sb.append(time);
		}
		return sb.toString();
	}

	/**
	 * 将后台传来的营业时间信息进行转换
	 * 
	 * @param context
	 * @param businessTimes
	 * @return
	 */
	public static String businessTimeAnalytic(Context context, List<BusinessTime> businessTimes) {
		StringBuilder sb = new StringBuilder();
		for (BusinessTime businessTime : businessTimes) {
			String startMinute = addZero(businessTime.getStartMinute());
			String endMinute = addZero(businessTime.getEndMinute());
			String startHour = addZero(businessTime.getStartHour());
			String endHour = addZero(businessTime.getEndHour());
			// The business_time format takes six arguments in this order: start weekday label, end
			// weekday label, start hour, start minute, end hour, end minute. Each line ends with
			// CRLF.
			sb.append(context.getString(R.string.business_time, weekDayChangeCN(context, businessTime.getStartWeekDay()), weekDayChangeCN(context,businessTime.getEndWeekDay()),startHour,startMinute,endHour,endMinute)).append("\r\n");
		}
		// The two characters removed are the last CRLF; an empty list yields the no_business_time
		// text instead.
		return sb.length() == 0 ? context.getString(R.string.no_business_time) : sb.substring(0, sb.length() - 2);
	}

	/**
	 * 将今日营业时间进行转换
	 * 
	 * @param context
	 * @param businessTimes
	 * @return
	 */
	public static String todayBusinessTimeAnalytic(Context context, List<BusinessTime> businessTimes) {
		// Only today's entries are shown, joined by single spaces. The final space is dropped, and
		// if there are no entries today the result is the connot_send_time text.
		List<BusinessTime> todayBusinessTimes = getTodaySendTime(businessTimes);
		StringBuilder sb = new StringBuilder();
		for (BusinessTime businessTime : todayBusinessTimes) {
			String startMinute = addZero(businessTime.getStartMinute());
			String endMinute = addZero(businessTime.getEndMinute());
			String startHour = addZero(businessTime.getStartHour());
			String endHour = addZero(businessTime.getEndHour());
			sb.append(context.getString(R.string.today_business_time,startHour,startMinute,endHour,endMinute)).append(" ");
		}
		return sb.length() == 0 ? context.getString(R.string.connot_send_time) : sb.substring(0, sb.length() - 1);
	}
	
	/**
	 * 将周几转换成中文文字
	 * 
	 * @param weekDay
	 * @return
	 */
	private static String weekDayChangeCN(Context context, int weekDay) {
		// Maps 1..7 to the Monday..Sunday labels; any other value returns null.
		String cnWeekDay = null;
		switch (weekDay) {
		case 1:
			cnWeekDay = context.getString(R.string.monday);
			break;
			
		case 2:
			cnWeekDay = context.getString(R.string.tuesday);
			break;
			
		case 3:
			cnWeekDay = context.getString(R.string.wednesday);
			break;
			
		case 4:
			cnWeekDay = context.getString(R.string.thursday);
			break;
			
		case 5:
			cnWeekDay = context.getString(R.string.friday);
			break;
			
		case 6:
			cnWeekDay = context.getString(R.string.saturday);
			break;
			
		case 7:
			cnWeekDay = context.getString(R.string.sunday);
			break;

		default:
			break;
		}
		return cnWeekDay;
	}
	
	/**
	 * 店铺按级别由低到高排序 
	 * 
	 * @param stores
	 * @return
	 */
	private static List<Store> storesOrderByPriceAsc(List<Store> stores) {
		// Orders stores by level, ascending. For equal levels the comparator returns 1 rather than
		// 0, so the TreeSet never sees two stores as duplicates and keeps each one. A newly added
		// store goes after existing stores of the same level, so input order is preserved within a
		// level.
		Set<Store> results = new TreeSet<Store>(new Comparator<Store>(){
			@Override
			public int compare(Store lhs, Store rhs) {
				if(lhs.getLevel() != rhs.getLevel()) {
					return lhs.getLevel() - rhs.getLevel();
				} else {
					return 1;
				}
			}
		});
		results.addAll(stores);
		return new ArrayList<Store>(results);
	}
	
	/**
	 * 对商家进行筛选，通过多个筛选规则
	 * <p>
	 * 优先级:1.判断是否选择分类;2.判断是否选择仅营业中商家;3.判断是否选择仅优惠商家
	 * 
	 * @param stores
	 * @return 筛选后的商家
	 */
	public static List<Store> storesScreening(Context context, List<Store> stores, Common tag) {
		List<Store> storesScreeningResult = new ArrayList<Store>();
		for (Store store : stores) {
			// No tag, or a tag with id 0, means no category filter; otherwise the store must carry
			// a tag with the same id.
			if(tag != null && tag.getId() != 0) { //选择了筛选分类
				boolean shouldAdd = false;
				for (Common t : store.getTags()) {
					if(t.getId() == tag.getId()) {
						shouldAdd = true;
						break;
					}
				}
				
				if(!shouldAdd) { //筛选条件判断未通过
					continue;
				}
			}
			
			// && binds tighter than ||. A store is therefore dropped when the can-order flag is
			// set and the store is not open now, or when the has-discount flag is set and the
			// store has no store message. Both flags are static fields read at call time.
			if(ScreeningActivity.orderByCanOrder && !(isStoreCanOrderNow(store.getOrderTimes())) // 判断是否营业中
					&& !(isStoreCanOrderNow(store.getOrderTimes()))
					|| ScreeningActivity.orderByHasDiscount && store.getStoreMessage() == null) { //判断是否有优惠活动
				continue;
			}
			storesScreeningResult.add(store);
		}
		
		return storesScreeningResult;
	}
	
	/**
	 * 对商家列表进行排序
	 * 
	 * @param context
	 * @param stores
	 * @param orderMode
	 * @return
	 */
	public static List<Store> storeOrder(Context context, List<Store> stores, Common orderMode) {
		List<Store> resultStores;
		// The default mode filters by the saved tag and the screening flags without sorting; any
		// other mode sorts by level without filtering.
		if(orderMode.getId() == OrderMode.ORDER_BY_DEFAULT) { //选择筛选模式
			Common tag = SharedPreferenceUtils.getTag(context); //获取已选分类
			resultStores = storesScreening(context, stores, tag); //对商家进行筛选
		} else { //按级别由低到高排序
			resultStores = storesOrderByPriceAsc(stores);
		}
		return resultStores;
	}
	
	/**
	 * 获取今日营业时间
	 * 
	 * @param businessTimes
	 * @return
	 */
	public static List<BusinessTime> getTodaySendTime(List<BusinessTime> businessTimes) {
		Calendar c = Calendar.getInstance();
		int nowWeekDay = c.get(Calendar.DAY_OF_WEEK) - 1;
		if(nowWeekDay == 0) {
			nowWeekDay = 7;
		}
		
		List<BusinessTime> times = new ArrayList<BusinessTime>();
		for (BusinessTime businessTime : businessTimes) {
			// Only the weekday range decides here; hours are ignored, so an entry that has already
			// closed today still counts.
			if(nowWeekDay >= businessTime.getStartWeekDay() && nowWeekDay <= businessTime.getEndWeekDay()) {
				times.add(businessTime);
			}
		}
		return times;
	}
	
	/**
	 *  获取商家标签
	 *  
	 * @param store
	 * @return
	 */
	public static String getStoreTags(Store store) {
		StringBuilder sb = new StringBuilder();
		for (Common c : store.getTags()) {
			sb.append(c.getName()).append(" ");
		}
		// Tag names are separated by spaces, with the trailing space removed; no tags gives an
		// empty string.
		return sb.length() > 0 ? sb.substring(0, sb.length() - 1) : "";
	}

	/**
	 * 构建店铺服务列表
	 * 
	 * @param context
	 * @param store
	 * @param vg
	 * @param iol
	 */
	public static void buildStorePromises(Context context, Store store, ViewGroup vg, AsyncImageLoader iol) {
		// Clearing first lets the same view group be rebound without stacking icons from an
		// earlier store.
		vg.removeAllViews();
		int width = context.getResources().getDimensionPixelSize(R.dimen.store_list_image_width);
		for (String promise : store.getPromises()) {
			ImageView iv = new ImageView(context);
			// Each icon is a square whose side is the store_list_image_width dimension, and the
			// right margin of 5 is in raw pixels. The params are of the LinearLayout type, which
			// matches a LinearLayout parent.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);
			params.setMargins(0, 0, 5, 0);
			iv.setLayoutParams(params);
			vg.addView(iv);
			// Each promise string is handed to the loader together with the view it should fill.
			iol.loadImages(promise, iv);
		}
	}

}
