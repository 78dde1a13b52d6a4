/*
 * Serializable record of one review. The author nickname, text and time are fixed by the
 * constructor, while the three scores are set afterwards. The Date is stored as passed, so the
 * caller and this object share one mutable instance.
 */
package com.telvinor.domain;

import java.io.Serializable;
import java.util.Date;

public class Comment implements Serializable{
	private static final long serialVersionUID = 1L;
	private String userName;// 评论人昵称
	private String content;// 评论内容
	private Date commentDate;// 评论时间
	/**
	 * Each score stays 0 until its setter runs, so an unset score and a score of 0 look the same.
	 */
	private int speedScore;// 速度评分
	private int tasteScore;// 口味评分
	private int serviceScore;// 服务评分

	public Comment(String userName, String content, Date commentDate) {
		super();
		this.userName = userName;
		this.content = content;
		this.commentDate = commentDate;
	}

	public String getUserName() {
		return userName;
	}

	public String getContent() {
		return content;
	}

	public Date getCommentDate() {
		return commentDate;
	}

	public int getSpeedScore() {
		return speedScore;
	}

	public void setSpeedScore(int speedScore) {
		this.speedScore = speedScore;
	}

	public int getTasteScore() {
		return tasteScore;
	}

	public void setTasteScore(int tasteScore) {
		this.tasteScore = tasteScore;
	}

	public int getServiceScore() {
		return serviceScore;
	}

	public void setServiceScore(int serviceScore) {
		this.serviceScore = serviceScore;
	}
}
