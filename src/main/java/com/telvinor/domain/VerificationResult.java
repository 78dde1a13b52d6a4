/*
 * Result of a verification: an int state, a CartDiscountInfo, and lists of ErrorInfo keyed by
 * Integer. The state is 0 until set, which matches neither constant. errors starts empty and is
 * filled through getErrors.
 */
package com.telvinor.domain;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerificationResult {
	public static final int VERIFICATION_SUCCESS = 1;
	public static final int VERIFICATION_ERROR= 2;
	
	private int verificationState;
	private CartDiscountInfo discountInfo;
	private Map<Integer, List<ErrorInfo>> errors = new HashMap<Integer, List<ErrorInfo>>();
	
	
	public void setVerificationState(int verificationState) {
		this.verificationState = verificationState;
	}
	
	public CartDiscountInfo getDiscountInfo() {
		return discountInfo;
	}
	
	public void setDiscountInfo(CartDiscountInfo discountInfo) {
		this.discountInfo = discountInfo;
	}
	
	public int getVerificationState() {
		return verificationState;
	}
	
	public Map<Integer, List<ErrorInfo>> getErrors() {
		return errors;
	}
}
