/*
 * Serializable holder of two maps keyed by Integer: one Float per key, and per key a list of
 * String. The getters return the maps themselves, so callers fill them in place.
 */
package com.telvinor.domain;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DiscountInfo implements Serializable{
	private static final long serialVersionUID = 1L;
	private Map<Integer, Float> discountPrices = new HashMap<Integer, Float>();
	
	private Map<Integer, List<String>> discountMessages = new HashMap<Integer, List<String>>();

	public Map<Integer, Float> getDiscountPrices() {
		return discountPrices;
	}
	
	public Map<Integer, List<String>> getDiscountMessages() {
		return discountMessages;
	}
}
