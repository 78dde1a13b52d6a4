/*
 * Points an error at a store and, optionally, at one of its dishes.
 */
package com.telvinor.domain;

public class ErrorInfo {
	public static final int MODE_PRODUCT = 1;
	public static final int MODE_STORE = 2; 
	
	private Integer storeId;
	private Integer dishesId;
	
	public Integer getStoreId() {
		return storeId;
	}
	public void setStoreId(Integer storeId) {
		this.storeId = storeId;
	}
	public Integer getDishesId() {
		return dishesId;
	}
	public void setDishesId(Integer dishesId) {
		this.dishesId = dishesId;
	}
	
	/**
	 * The mode depends only on dishesId: null gives MODE_STORE, any value gives MODE_PRODUCT,
	 * whatever storeId holds.
	 */
	public int getErrorMode(){
		if(dishesId == null){
			return MODE_STORE;
		}
		return MODE_PRODUCT;
	}
}
