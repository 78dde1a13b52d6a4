/*
 * Price arithmetic on floats: each operand goes through its decimal text into BigDecimal, the
 * result is computed exactly, then rounded to two places and parsed back to float.
 */
package com.talbetec.takeaway.utils;

import java.math.BigDecimal;
import java.util.Locale;

public class PriceUtils {
	
	/**
	 * 对价格进行加法
	 * 
	 * @param p1
	 * @param p2
	 * @return
	 */
	public static float plus(float p1, float p2) {
		// Building from the float's printed text rather than its binary value keeps 0.1f as 0.1.
		// So plus(0.1f, 0.2f) computes 0.3, formats it as "0.30" and returns 0.3f.
		BigDecimal b1 = new BigDecimal(new StringBuilder().append(p1).toString());
		BigDecimal b2 = new BigDecimal(new StringBuilder().append(p2).toString());
		// Locale.US forces a dot as the decimal separator, so Float.parseFloat can read the text
		// back in any device locale.
		String result = String.format(Locale.US, "%.2f", b1.add(b2).floatValue());
		return Float.parseFloat(result);
	}
	
	/**
	 * 价格减法
	 * 
	 * @param p1
	 * @param p2
	 * @return
	 */
	public static float reduce(float p1, float p2) {
		BigDecimal b1 = new BigDecimal(new StringBuilder().append(p1).toString());
		BigDecimal b2 = new BigDecimal(new StringBuilder().append(p2).toString());
		String result = String.format(Locale.US, "%.2f", b1.subtract(b2).floatValue());
		return Float.parseFloat(result);
	}

	/**
	 * 价格乘法
	 * 
	 * @param p1
	 * @param count
	 * @return
	 */
	public static float multiply(float p1, int count) {
		BigDecimal b1 = new BigDecimal(new StringBuilder().append(p1).toString());
		BigDecimal b2 = new BigDecimal(new StringBuilder().append(count).toString());
		String result = String.format(Locale.US, "%.2f", b1.multiply(b2).floatValue());
		return Float.parseFloat(result);
	}
}
