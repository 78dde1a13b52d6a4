/*
 * Builds a fixed list of two sort modes once, each made from an int code and a label, and hands
 * out that same list to every caller of getOrderModes.
 */
package com.talbetec.takeaway.domain;

import com.telvinor.domain.Common;

import java.util.ArrayList;
import java.util.List;

public class OrderMode {
	public static final int ORDER_BY_DEFAULT = 0;
	public static final int ORDER_BY_PRICE_ASC = 1;
	private static List<Common> orderModes = new ArrayList<Common>();
	
	/**
	 * 初始化对象
	 */
	static {
		orderModes.add(new Common(ORDER_BY_DEFAULT, "默认排序"));
		orderModes.add(new Common(ORDER_BY_PRICE_ASC, "价格由低到高"));
	}

	/**
	 * 获取排序的模式
	 * @return 排序模式列表
	 */
	public static List<Common> getOrderModes() {
		return orderModes;
	}
}
