/*
 * Serializable id and name of a delivery building, fixed at construction and referenced by
 * DetailAddress and Order.
 */
package com.telvinor.domain;

import java.io.Serializable;

public class Building implements Serializable{
	private static final long serialVersionUID = 1L;
	private int id;// 楼宇id
	private String name;// 楼宇名称

	public Building(int id, String name) {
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
}
