/*
 * Checked exception with no fields; getMessage returns one constant text whenever it is called.
 */
package com.telvinor.exception;

/**
 * 送餐地址不支持
 *
 */
public class StoreUnSupportException extends Exception{

	private static final long serialVersionUID = 5373340422464657279L;

	@Override
	public String getMessage() {
		return "store not support this address";
	}
}
