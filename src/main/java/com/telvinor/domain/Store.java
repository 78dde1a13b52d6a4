/*
 * Serializable store record created with an id and a name, with every other detail filled in later
 * through setters. Identity rests on the id alone: hashCode returns it and equals compares only
 * ids, so instances with the same id act as one key in hash-based collections whatever their other
 * fields hold. The three list fields start empty and have no setters, so callers add to them
 * through their getters.
 */
package com.telvinor.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Store implements Serializable{
	private static final long serialVersionUID = 1L;
	private String orderCompleteRadio;// 订单准时完成率
	private int commentCount;// 评论数量
	private int minArriveTime;// 返回最小的时间
	private List<Common> tags = new ArrayList<Common>();// 商家标签
	/**
	 * Both time fields are kept as raw JSON text, and nothing in this class parses them into
	 * orderTimes or orderSendTimes, so the strings and the lists are set independently.
	 */
	private String orderTimeJsonArray;// 订单时间json数组
	private String sendTimeJsonArray;// 配送时间json数组
	private int id;// id
	private String storeName;// 店名
	private String mobilePhoneNum;// 商家手机号
	private String address;// 商家地址
	private String category;// 菜系
	private int level; // 档次
	private String logoUrl;// 图标地址
	private String remark; // 简介
	/**
	 * Both prices start at 0, so a price that is never set reads as 0 rather than as a missing
	 * value.
	 */
	private float sendPrice = 0;// 配送费
	private float startSendPrice = 0;// 起送价
	private int consumption;// 人均消费
	private int startSendCount = 1;// 起送数量,默认值是1
	/**
	 * Has no initial map, so getGifts returns null until setGifts is called, unlike tags and the
	 * time lists.
	 */
	private Map<Dishes, Integer> gifts;// 商家赠送
	/**
	 * A store whose flag is never set counts as supporting net orders.
	 */
	private boolean isSupportNetOrder = true;// 该商家是否支持网络订餐
	private String sendRange;// 送餐范围
	private List<BusinessTime> orderTimes = new ArrayList<BusinessTime>();
	private List<BusinessTime> orderSendTimes = new ArrayList<BusinessTime>();
	private String storeMessage;// 商家公告
	/**
	 * Null until setPromises is called; the same array reference is stored and returned, so a
	 * caller's changes to it show through.
	 */
	private String[] promises;// 商家承诺

	/**
	 * Sets only id and storeName; every other field keeps its initializer or the Java default of
	 * 0, false or null.
	 */
	public Store(int storeId, String storeName) {
		super();
		this.id = storeId;
		this.storeName = storeName;
	}

	public String getOrderCompleteRadio() {
		return orderCompleteRadio;
	}

	public void setOrderCompleteRadio(String orderCompleteRadio) {
		this.orderCompleteRadio = orderCompleteRadio;
	}

	public String[] getPromises() {
		return promises;
	}

	public void setPromises(String[] promises) {
		this.promises = promises;
	}

	public boolean isSupportNetOrder() {
		return isSupportNetOrder;
	}

	public void setSupportNetOrder(boolean isSupportNetOrder) {
		this.isSupportNetOrder = isSupportNetOrder;
	}

	public List<Common> getTags() {
		return tags;
	}

	public String getOrderTimeJsonArray() {
		return orderTimeJsonArray;
	}

	public void setOrderTimeJsonArray(String orderTimeJsonArray) {
		this.orderTimeJsonArray = orderTimeJsonArray;
	}

	public String getSendTimeJsonArray() {
		return sendTimeJsonArray;
	}

	public void setSendTimeJsonArray(String sendTimeJsonArray) {
		this.sendTimeJsonArray = sendTimeJsonArray;
	}

	public int getMinArriveTime() {
		return minArriveTime;
	}

	public void setMinArriveTime(int minArriveTime) {
		this.minArriveTime = minArriveTime;
	}

	public List<BusinessTime> getOrderTimes() {
		return orderTimes;
	}

	public List<BusinessTime> getOrderSendTimes() {
		return orderSendTimes;
	}

	public int getConsumption() {
		return consumption;
	}

	public void setConsumption(int consumption) {
		this.consumption = consumption;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getLogoUrl() {
		return logoUrl;
	}

	public void setLogoUrl(String logoUrl) {
		this.logoUrl = logoUrl;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public String getsendRange() {
		return sendRange;
	}

	public void setsendRange(String sendRange) {
		this.sendRange = sendRange;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(int comentCount) {
		this.commentCount = comentCount;
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getStoreMessage() {
		return storeMessage;
	}

	public void setStoreMessage(String storeMessage) {
		this.storeMessage = storeMessage;
	}

	public float getSendPrice() {
		return sendPrice;
	}

	public void setSendPrice(float sendPrice) {
		this.sendPrice = sendPrice;
	}

	public float getStartSendPrice() {
		return startSendPrice;
	}

	public void setStartSendPrice(float startSendPrice) {
		this.startSendPrice = startSendPrice;
	}

	public Map<Dishes, Integer> getGifts() {
		return gifts;
	}

	public void setGifts(Map<Dishes, Integer> gifts) {
		this.gifts = gifts;
	}

	public int getId() {
		return id;
	}

	/**
	 * The id drives hashCode and equals, so a Store's id must not change while it sits in a
	 * hash-based set or serves as a map key.
	 */
	public void setId(int storeId) {
		this.id = storeId;
	}

	public String getStoreName() {
		return storeName;
	}

	public void setStoreName(String storeName) {
		this.storeName = storeName;
	}

	public String getMobilePhoneNum() {
		return mobilePhoneNum;
	}

	public void setMobilePhoneNum(String mobilePhoneNum) {
		this.mobilePhoneNum = mobilePhoneNum;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getStartSendCount() {
		return startSendCount;
	}

	public void setStartSendCount(int startSendCount) {
		this.startSendCount = startSendCount;
	}

	@Override
	public int hashCode() {
		// The hash is the id itself, consistent with equals; for example Store(5, "A") and
		// Store(5, "B") both hash to 5 and are equal.
		return id;
	}

	@Override
	public boolean equals(Object o) {
		// instanceof is false for null, so equals(null) returns false without a cast; an instance
		// of a subclass with the same id still compares equal.
		if (!(o instanceof Store)) {
			return false;
		}
		Store s = (Store) o;
		return id == s.getId();
	}
}
