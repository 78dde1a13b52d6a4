/*
 * The stores a screening returns, held as one list that callers fill in place. Unlike Order, it is
 * not Serializable.
 */
package com.telvinor.domain;

import java.util.ArrayList;
import java.util.List;

public class StoreScreeningResult {
	/**
	 * Starts empty and has no setter. Callers add to the list returned by getStores.
	 */
	private List<Store> stores = new ArrayList<Store>();

	public List<Store> getStores() {
		return stores;
	}
}
