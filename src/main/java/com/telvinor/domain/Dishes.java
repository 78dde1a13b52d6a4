/*
 * Serializable dish as used in menus and orders. Name, id, unit price and owning store are fixed
 * at construction, while count, image address and detail are filled in later. count starts at 0
 * until set.
 */
package com.telvinor.domain;

import java.io.Serializable;

public class Dishes implements Serializable{
	private static final long serialVersionUID = 1L;
	private String name;// 菜名
	private int id;// id
	private float price;// 单价
	private int storeId;// 所属商家id
	private int count;// 数量
	/**
	 * Write-only here, since only a setter is shown for it.
	 */
	private String imageUrl;// 图片地址
	/**
	 * Null until the detail has been fetched from the server.
	 */
	private String dishesDetail;// 菜品详情

	public Dishes(String name, int id, float price, int storeId) {
		super();
		this.name = name;
		this.id = id;
		this.price = price;
		this.storeId = storeId;
	}

	public String getName() {
		return name;
	}

	public int getId() {
		return id;
	}

	public float getPrice() {
		return price;
	}

	public int getStoreId() {
		return storeId;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getDishesDetail() {
		return dishesDetail;
	}

	public void setDishesDetail(String dishesDetail) {
		this.dishesDetail = dishesDetail;
	}
}
