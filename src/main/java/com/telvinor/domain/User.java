/*
 * Serializable account data. Id and email are fixed by the constructor, while the other fields
 * have setters. firstName starts null and sex starts at 0, which is neither 1 nor 2, until they
 * are set.
 */
package com.telvinor.domain;

import java.io.Serializable;

public class User implements Serializable{
	private static final long serialVersionUID = 1L;
	private int id;// 用户id
	private String email;// 账号(邮箱)
	private String password;// 密码
	private String mobilePhoneNumber;// 手机号
	private String lastName;// 姓
	private String firstName;// 名
	/**
	 * A number here, unlike the M or F letters that Order and SuperOrder use, so values must be
	 * converted when copied between them. A value of 0 means unset.
	 */
	private int sex;// 性别,1男 2女
	/**
	 * 1 for a usable account, which every user is unless set otherwise. jsonToUser sets 2 for an
	 * account that has no mobile number yet; LoginActivity saves and logs in only state 1.
	 */
	private int state = 1;// 用户状态

	public User(int id, String email, String password,
			String mobilePhoneNumber, String lastName) {
		super();
		this.id = id;
		this.email = email;
		this.password = password;
		this.mobilePhoneNumber = mobilePhoneNumber;
		this.lastName = lastName;
	}

	public int getId() {
		return id;
	}

	public String getEmail() {
		return email;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getMobilePhoneNumber() {
		return mobilePhoneNumber;
	}

	public void setMobilePhoneNumber(String mobilePhoneNumber) {
		this.mobilePhoneNumber = mobilePhoneNumber;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}
}
