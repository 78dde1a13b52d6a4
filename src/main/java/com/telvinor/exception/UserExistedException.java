/*
 * Its getMessage text matches PasswordWrongException's and UserNotExistedException's; callers must
 * tell them apart by type.
 */
package com.telvinor.exception;

/**
 * 用户已经存在
 *
 */
public class UserExistedException extends Exception{

	private static final long serialVersionUID = 1L;

	@Override
	public String getMessage() {
		return "User has already registed";
	}
}
