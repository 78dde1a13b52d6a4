/*
 * Its fixed getMessage text is identical to two other exceptions', so callers must tell it apart
 * by type.
 */
package com.telvinor.exception;

/**
 * 密码错误
 *
 */
public class PasswordWrongException extends Exception{

	private static final long serialVersionUID = 1L;

	@Override
	public String getMessage() {
		return "User has already registed";
	}
}
