/*
 * Serializable holder of two maps keyed by Integer: one Float per key, and per key a map from
 * String to Float. The getters return the maps themselves, so callers fill them in place.
 */
package com.telvinor.domain;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class CartDiscountInfo implements Serializable{
	private static final long serialVersionUID = 1L;
	private Map<Integer, Float> discountPrices = new HashMap<Integer, Float>();
	
	private Map<Integer, Map<String, Float>> discountMessages = new HashMap<Integer, Map<String,Float>>();

	public Map<Integer, Float> getDiscountPrices() {
		return discountPrices;
	}
	
	public Map<Integer, Map<String, Float>> getDiscountMessages() {
		return discountMessages;
	}
}
