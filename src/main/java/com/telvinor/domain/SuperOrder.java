/*
 * Built in two steps: the constructor fixes id and code, then setters fill in the shared creation
 * time, delivery place and contact data. Only the order code, creation date and the two lists can
 * be read back, because the delivery and contact fields have setters only. Unlike Order it is not
 * Serializable, so it cannot be passed whole as a Serializable extra.
 */
package com.telvinor.domain;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The order as the customer placed it, grouping one sub-order (Order) per store. It holds only
 * what its sub-orders share.
 */
public class SuperOrder {
	private int id;// 订单id
	private String orderCode;// 订单号
	private Date createDate;// 下单时间
	private Building building;// 送餐楼宇
	private String address;// 详细地址
	private String call;// 称呼
	private String sex;// 性别,M或F
	private String mobilePhoneNumber;// 联系电话
	/**
	 * Both lists start empty and have no setters. Callers add the sub-orders' ids and the
	 * sub-orders themselves, in the same order.
	 */
	private List<Integer> subOrderIds = new ArrayList<Integer>();
	/**
	 * Index i here matches index i in subOrderIds, so a removal from one list needs the same
	 * removal from the other.
	 */
	private List<Order> subOrderDetails = new ArrayList<Order>();

	public SuperOrder(int id, String orderCode) {
		super();
		this.id = id;
		this.orderCode = orderCode;
	}

	public String getOrderCode() {
		return orderCode;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public void setBuilding(Building building) {
		this.building = building;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setCall(String call) {
		this.call = call;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public void setMobilePhoneNumber(String mobilePhoneNumber) {
		this.mobilePhoneNumber = mobilePhoneNumber;
	}

	public List<Integer> getSubOrderIds() {
		return subOrderIds;
	}

	public List<Order> getSubOrderDetails() {
		return subOrderDetails;
	}
}
