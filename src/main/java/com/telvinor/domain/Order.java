/*
 * Serializable sub-order of one store. Id, code, amount and store are fixed by the constructor;
 * everything else is filled in through setters, so those fields may be null. Serializing an Order
 * also serializes its Store, DiscountInfo, Building and dishes, so those types must stay
 * Serializable.
 */
package com.telvinor.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One store's part of an order (a sub-order). The contact fields and the receive date are those
 * of the SuperOrder that groups it.
 */
public class Order implements Serializable{
	private static final long serialVersionUID = 1L;
	private int id;// 子订单id
	private String orderCode;// 子订单号
	/**
	 * This is the amount of this store's part alone, not of the whole SuperOrder.
	 */
	private float price;// 子订单金额
	private Store store;// 商家
	/**
	 * Starts empty and has no setter. Callers add to the list returned by getDishes.
	 */
	private List<Dishes> dishes = new ArrayList<Dishes>();// 菜品
	/**
	 * A raw String, so states must be compared with equals and not ==.
	 */
	private String orderState;// 订单状态,如NEW,ACCEPT,SENDING,COMMENTED
	private Date date;// 下单时间
	private Date receiveDate;// 期望送达时间
	private DiscountInfo discountInfo;// 优惠信息
	/**
	 * Null until set.
	 */
	private String failReason;// 商家拒绝原因
	private Building building;// 送餐楼宇
	private String address;// 详细地址
	private String call;// 称呼
	/**
	 * A letter here, while User.sex is the number 1 or 2, so values must be converted when copied
	 * between them.
	 */
	private String sex;// 性别,M或F
	private String mobilePhoneNumber;// 联系电话

	public Order(int id, String orderCode, float price, Store store) {
		super();
		this.id = id;
		this.orderCode = orderCode;
		this.price = price;
		this.store = store;
	}

	public int getId() {
		return id;
	}

	public String getOrderCode() {
		return orderCode;
	}

	public float getPrice() {
		return price;
	}

	public Store getStore() {
		return store;
	}

	public List<Dishes> getDishes() {
		return dishes;
	}

	public String getOrderState() {
		return orderState;
	}

	public void setOrderState(String orderState) {
		this.orderState = orderState;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public Date getReceiveDate() {
		return receiveDate;
	}

	public void setReceiveDate(Date receiveDate) {
		this.receiveDate = receiveDate;
	}

	public DiscountInfo getDiscountInfo() {
		return discountInfo;
	}

	public void setDiscountInfo(DiscountInfo discountInfo) {
		this.discountInfo = discountInfo;
	}

	public String getFailReason() {
		return failReason;
	}

	public void setFailReason(String failReason) {
		this.failReason = failReason;
	}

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

	public String getCall() {
		return call;
	}

	public void setCall(String call) {
		this.call = call;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getMobilePhoneNumber() {
		return mobilePhoneNumber;
	}

	public void setMobilePhoneNumber(String mobilePhoneNumber) {
		this.mobilePhoneNumber = mobilePhoneNumber;
	}
}
