/*
 * Serializable pair of a delivery Building and a free-text address inside it. It is built empty
 * and filled through setters, so both fields may be null.
 */
package com.telvinor.domain;

import java.io.Serializable;

public class DetailAddress implements Serializable{
	private static final long serialVersionUID = 1L;
	private Building building;// 楼宇
	private String address;// 详细地址

	public Building getBuilding() {
		return building;
	}

	public void setBuilding(Building building) {
		this.building = building;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}
}
