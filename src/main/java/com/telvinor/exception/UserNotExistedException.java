/*
 * Its getMessage text matches UserExistedException's exactly, so callers must tell the two apart
 * by type.
 */
package com.telvinor.exception;

/**
 * 用户不存在
 *
 */
public class UserNotExistedException extends Exception{

	private static final long serialVersionUID = 1L;

	@Override
	public String getMessage() {
		return "User has already registed";
	}
}
