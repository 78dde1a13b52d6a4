/*
 * Checked exception with no state; getMessage returns a constant text on every call.
 */
package com.telvinor.exception;

/**
 * authcode unCreate
 *
 */
public class AuthcodeUnCreateException extends Exception{

	private static final long serialVersionUID = 1L;

	@Override
	public String getMessage() {
		return "Authcode unCreate";
	}
}
