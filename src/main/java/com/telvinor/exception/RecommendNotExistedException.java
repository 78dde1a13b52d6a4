/*
 * Checked exception with no fields; getMessage returns one constant text on every call.
 */
package com.telvinor.exception;

/**
 * 收藏不存在异常
 *
 */
public class RecommendNotExistedException extends Exception{

	private static final long serialVersionUID = 5373340422464657279L;

	@Override
	public String getMessage() {
		return "recommend is not existed";
	}
}
