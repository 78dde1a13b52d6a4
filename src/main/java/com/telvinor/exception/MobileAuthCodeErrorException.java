/*
 * Checked exception carrying no data; getMessage always returns the same fixed text.
 */
package com.telvinor.exception;

/**
 * 手机验证码错误
 *
 */
public class MobileAuthCodeErrorException extends Exception{

	private static final long serialVersionUID = 1L;

	@Override
	public String getMessage() {
		return "Mobile auth code is Error";
	}
}
