/*
 * Checked exception carrying no data; getMessage returns one fixed text every time.
 */
package com.telvinor.exception;

/**
 * 地址错误
 *
 */
public class AddressErrorException extends Exception{

	private static final long serialVersionUID = 5373340422464657279L;

	@Override
	public String getMessage() {
		return "address is error";
	}
}
