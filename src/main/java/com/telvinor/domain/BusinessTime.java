/*
 * Serializable, mutable holder of one business-hours period, with a no-argument constructor and
 * plain accessors. All six fields are 0 until set. Nothing here checks ranges, so callers must
 * keep days in 1..7 and hours and minutes within clock ranges.
 */
package com.telvinor.domain;

import java.io.Serializable;

/**
 * One period of a store's week: from startWeekDay to endWeekDay (1 = Monday to 7 = Sunday), each
 * day from startHour:startMinute to endHour:endMinute.
 */
public class BusinessTime implements Serializable{
	private static final long serialVersionUID = 1L;
	private int startWeekDay;// 开始星期
	/**
	 * Nothing checks that endWeekDay is not before startWeekDay.
	 */
	private int endWeekDay;// 结束星期
	private int startHour;// 开始小时
	private int startMinute;// 开始分钟
	private int endHour;// 结束小时
	private int endMinute;// 结束分钟

	public int getStartWeekDay() {
		return startWeekDay;
	}

	public void setStartWeekDay(int startWeekDay) {
		this.startWeekDay = startWeekDay;
	}

	public int getEndWeekDay() {
		return endWeekDay;
	}

	public void setEndWeekDay(int endWeekDay) {
		this.endWeekDay = endWeekDay;
	}

	public int getStartHour() {
		return startHour;
	}

	public void setStartHour(int startHour) {
		this.startHour = startHour;
	}

	public int getStartMinute() {
		return startMinute;
	}

	public void setStartMinute(int startMinute) {
		this.startMinute = startMinute;
	}

	public int getEndHour() {
		return endHour;
	}

	public void setEndHour(int endHour) {
		this.endHour = endHour;
	}

	public int getEndMinute() {
		return endMinute;
	}

	public void setEndMinute(int endMinute) {
		this.endMinute = endMinute;
	}
}
