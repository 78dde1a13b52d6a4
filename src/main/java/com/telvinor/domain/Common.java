/*
 * Serializable id and name pair fixed at construction. Price is the only mutable field and stays 0
 * unless setPrice is called.
 */
package com.telvinor.domain;

import java.io.Serializable;

/**
 * A plain id and name pair: store tags, order modes, cities. JsonToDomainUtils.jsonToOrder also
 * uses it to hold an order item, with the price set separately.
 */
public class Common implements Serializable{
	private static final long serialVersionUID = 1L;
	private int id;// id
	private String name;// 名称
	/**
	 * The price has meaning only when the pair stands for an order item.
	 */
	private float price;// 价格

	public Common(int id, String name) {
		super();
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public float getPrice() {
		return price;
	}

	public void setPrice(float price) {
		this.price = price;
	}
}
